/*
 * Pairs BaseEntity with a list of AnchorBean items held in Data.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class AnchorEntity extends BaseEntity {

	private List<AnchorBean> Data;

	public List<AnchorBean> getData() {
		return Data;
	}

	public void setData(List<AnchorBean> data) {
		Data = data;
	}

}
