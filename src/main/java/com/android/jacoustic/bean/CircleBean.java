/*
 * Serializable holder for one circle: counts, title, dates, content, creator ID, cover, join flag
 * and an update-reminder time, all kept as Strings.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the computed one changes whenever the fields change.
 */
public class CircleBean implements Serializable {

	private String ID;
	/**
	 * Counts such as MemberNum, PraiseNum and CommentNum are text; null means unset.
	 */
	private String MemberNum;
	private String PraiseNum;
	private String Title;
	private String CreateDate;
	private String IsRecommend;

	private String Content;
	private String CreateMemberID;
	private String CoverImg;

	private String CommentNum;

	/**
	 * Flag kept as a String; nothing here limits its values.
	 */
	private String JoinFlag;
	/**
	 * Time value stored as a String, so any ordering comparison has to parse it first.
	 */
	private String UpdateRemindTime;

	public String getUpdateRemindTime() {
		return UpdateRemindTime;
	}

	public void setUpdateRemindTime(String updateRemindTime) {
		UpdateRemindTime = updateRemindTime;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getMemberNum() {
		return MemberNum;
	}

	public void setMemberNum(String memberNum) {
		MemberNum = memberNum;
	}

	public String getPraiseNum() {
		return PraiseNum;
	}

	public void setPraiseNum(String praiseNum) {
		PraiseNum = praiseNum;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getIsRecommend() {
		return IsRecommend;
	}

	public void setIsRecommend(String isRecommend) {
		IsRecommend = isRecommend;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getCreateMemberID() {
		return CreateMemberID;
	}

	public void setCreateMemberID(String createMemberID) {
		CreateMemberID = createMemberID;
	}

	public String getCoverImg() {
		return CoverImg;
	}

	public String getCommentNum() {
		return CommentNum;
	}

	public void setCommentNum(String commentNum) {
		CommentNum = commentNum;
	}

	public void setCoverImg(String coverImg) {
		CoverImg = coverImg;
	}

	public String getJoinFlag() {
		return JoinFlag;
	}

	public void setJoinFlag(String joinFlag) {
		JoinFlag = joinFlag;
	}

}
