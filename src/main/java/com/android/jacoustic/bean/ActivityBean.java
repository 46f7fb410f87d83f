/*
 * Serializable record of one activity entry, used as the element type of ActivityEntity's Data
 * list. Every field, counts and dates included, is a String, so callers must parse values before
 * comparing or doing arithmetic.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;

public class ActivityBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after the class is recompiled,
	 * as long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Field names mix capitalised (Author, ID) and lower-case (browseNum, isTop) forms; the
	 * getters and setters use camelCase either way.
	 */
	private String Author;
	private String ID;
	private String Title;
	private String Introduction;
	private String Content;
	private String UpdateDate;
	/**
	 * Flag held as a String; nothing here restricts its values.
	 */
	private String IsRecommand;
	private String CreateDate;
	/**
	 * Counts such as PraiseNum, browseNum and ShareNum are text; null means unset.
	 */
	private String PraiseNum;
	private String CoverImg;
	private String Type;
	private String browseNum;
	private String ShareNum;
	/**
	 * Lower-case field, exposed through getIsTop and setIsTop.
	 */
	private String isTop;

	public String getAuthor() {
		return Author;
	}

	public void setAuthor(String author) {
		Author = author;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getIntroduction() {
		return Introduction;
	}

	public void setIntroduction(String introduction) {
		Introduction = introduction;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getUpdateDate() {
		return UpdateDate;
	}

	public void setUpdateDate(String updateDate) {
		UpdateDate = updateDate;
	}

	public String getIsRecommand() {
		return IsRecommand;
	}

	public void setIsRecommand(String isRecommand) {
		IsRecommand = isRecommand;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getPraiseNum() {
		return PraiseNum;
	}

	public void setPraiseNum(String praiseNum) {
		PraiseNum = praiseNum;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getCoverImg() {
		return CoverImg;
	}

	public void setCoverImg(String coverImg) {
		CoverImg = coverImg;
	}

	public String getBrowseNum() {
		return browseNum;
	}

	public void setBrowseNum(String browseNum) {
		this.browseNum = browseNum;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getShareNum() {
		return ShareNum;
	}

	public void setShareNum(String shareNum) {
		ShareNum = shareNum;
	}

	public String getIsTop() {
		return isTop;
	}

	public void setIsTop(String isTop) {
		this.isTop = isTop;
	}

}
