/*
 * Pairs BaseEntity with a list of CommentBean items held in Data.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class CommentEntity extends BaseEntity {

	private List<CommentBean> Data;

	public List<CommentBean> getData() {
		return Data;
	}

	public void setData(List<CommentBean> data) {
		Data = data;
	}

}
