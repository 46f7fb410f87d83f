/*
 * Holds a list of CircleBean in Data; unlike the other entity classes shown, it implements
 * Serializable directly instead of extending BaseEntity.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

public class CircleEntity implements Serializable {
	private List<CircleBean> Data;

	public List<CircleBean> getData() {
		return Data;
	}

	public void setData(List<CircleBean> data) {
		Data = data;
	}

}
