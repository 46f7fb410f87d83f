/*
 * Pairs BaseEntity with a list of ActivityBean items held in Data.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class ActivityEntity extends BaseEntity {

	private List<ActivityBean> Data;

	public List<ActivityBean> getData() {
		return Data;
	}

	public void setData(List<ActivityBean> data) {
		Data = data;
	}

}
