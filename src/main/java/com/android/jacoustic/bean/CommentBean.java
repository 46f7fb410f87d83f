package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * A comment or a reply (Type "book", "circle"... or "re" + that type; a reply names the comment
 * it answers in CommentTo, "0" when none). A voice comment has ContentType "voice", its audio in
 * Content and its length in seconds in ContentSize. Time is a timestamp in seconds; PraiseFlag
 * "1" when the user has praised it.
 */
public class CommentBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String CommentID;
	private String CommentTo;
	private String Type;
	private String ModelType;
	private String Name;
	private String Headimg;
	private String Content;
	private String ContentType;
	private String ContentSize;
	private String Time;
	private String PraiseNum;
	private String PraiseFlag;

	public String getCommentID() {
		return CommentID;
	}

	public void setCommentID(String commentID) {
		CommentID = commentID;
	}

	public String getCommentTo() {
		return CommentTo;
	}

	public void setCommentTo(String commentTo) {
		CommentTo = commentTo;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getModelType() {
		return ModelType;
	}

	public void setModelType(String modelType) {
		ModelType = modelType;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getHeadimg() {
		return Headimg;
	}

	public void setHeadimg(String headimg) {
		Headimg = headimg;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getContentType() {
		return ContentType;
	}

	public void setContentType(String contentType) {
		ContentType = contentType;
	}

	public String getContentSize() {
		return ContentSize;
	}

	public void setContentSize(String contentSize) {
		ContentSize = contentSize;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

	public String getPraiseNum() {
		return PraiseNum;
	}

	public void setPraiseNum(String praiseNum) {
		PraiseNum = praiseNum;
	}

	public String getPraiseFlag() {
		return PraiseFlag;
	}

	public void setPraiseFlag(String praiseFlag) {
		PraiseFlag = praiseFlag;
	}
}
