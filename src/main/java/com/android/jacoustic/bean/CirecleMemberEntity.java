/*
 * Pairs BaseEntity with a list of CircleMemberBean items held in Data.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class CirecleMemberEntity extends BaseEntity {

	private List<CircleMemberBean> Data;

	public List<CircleMemberBean> getData() {
		return Data;
	}

	public void setData(List<CircleMemberBean> data) {
		Data = data;
	}

}
