/*
 * Serializable holder for an anchor's profile: contact details, check and recommendation flags,
 * avatar, fan count, upload space and a concern flag. Every field is a String.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class shape; adding
 * or removing fields makes previously serialized data incompatible.
 */
public class AnchorBean implements Serializable {

	private String ID;
	private String Phone;
	private String Sex;
	/**
	 * Flags such as IsPassCheck, isRecommand and ConcernFlag are Strings, so callers compare text
	 * rather than booleans.
	 */
	private String IsPassCheck;
	/**
	 * Lower-case field behind getIsRecommand and setIsRecommand.
	 */
	private String isRecommand;
	private String HeadImg;
	private String AnchorName;
	private String Email;
	private String CreateDate;
	private String MemberID;
	private String IdentityNumber;
	/**
	 * Numbers such as fansNum and UploadSpace are kept as text and need parsing before arithmetic.
	 */
	private String fansNum;
	private String TrueName;
	private String UploadSpace;
	private String ConcernFlag;
	

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getSex() {
		return Sex;
	}

	public void setSex(String sex) {
		Sex = sex;
	}

	public String getIsPassCheck() {
		return IsPassCheck;
	}

	public void setIsPassCheck(String isPassCheck) {
		IsPassCheck = isPassCheck;
	}

	public String getIsRecommand() {
		return isRecommand;
	}

	public void setIsRecommand(String isRecommand) {
		this.isRecommand = isRecommand;
	}

	public String getHeadImg() {
		return HeadImg;
	}

	public void setHeadImg(String headImg) {
		HeadImg = headImg;
	}

	public String getAnchorName() {
		return AnchorName;
	}

	public void setAnchorName(String anchorName) {
		AnchorName = anchorName;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getMemberID() {
		return MemberID;
	}

	public void setMemberID(String memberID) {
		MemberID = memberID;
	}

	public String getIdentityNumber() {
		return IdentityNumber;
	}

	public void setIdentityNumber(String identityNumber) {
		IdentityNumber = identityNumber;
	}

	public String getFansNum() {
		return fansNum;
	}

	public void setFansNum(String fansNum) {
		this.fansNum = fansNum;
	}

	public String getTrueName() {
		return TrueName;
	}

	public void setTrueName(String trueName) {
		TrueName = trueName;
	}

	public String getUploadSpace() {
		return UploadSpace;
	}

	public void setUploadSpace(String uploadSpace) {
		UploadSpace = uploadSpace;
	}

	public String getConcernFlag() {
		return ConcernFlag;
	}

	public void setConcernFlag(String concernFlag) {
		ConcernFlag = concernFlag;
	}

}
