/*
 * Serializable circle member holding only a nickname and a head image address, set and read
 * through plain getters and setters.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * A member of a circle.
 */
public class CircleMemberBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String NickName;
	private String HeadImg;

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getHeadImg() {
		return HeadImg;
	}

	public void setHeadImg(String headImg) {
		HeadImg = headImg;
	}
}
