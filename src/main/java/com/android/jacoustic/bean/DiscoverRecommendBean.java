package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * One item of the discover feed (a circle, anchor, activity, news item or show). StatNum is
 * the count shown beside it; UpdateRemindTime, a number as text, is compared with the time last
 * seen (UpdateRecord) to show a "new" badge.
 */
public class DiscoverRecommendBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String ID;
	private String Title;
	private String Content;
	private String Image;
	private String Url;
	private String ContentID;
	private String ContentChildID;
	private String StatNum;
	private String UpdateRemindTime;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		Image = image;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getContentID() {
		return ContentID;
	}

	public void setContentID(String contentID) {
		ContentID = contentID;
	}

	public String getContentChildID() {
		return ContentChildID;
	}

	public void setContentChildID(String contentChildID) {
		ContentChildID = contentChildID;
	}

	public String getStatNum() {
		return StatNum;
	}

	public void setStatNum(String statNum) {
		StatNum = statNum;
	}

	public String getUpdateRemindTime() {
		return UpdateRemindTime;
	}

	public void setUpdateRemindTime(String updateRemindTime) {
		UpdateRemindTime = updateRemindTime;
	}
}
