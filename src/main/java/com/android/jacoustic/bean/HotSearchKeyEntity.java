/*
 * Carries the hot search keys as a list of plain strings in Data, beside what BaseEntity holds.
 */
package com.android.jacoustic.bean;

import java.util.List;

/**
 * The hot search keys.
 */
public class HotSearchKeyEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private List<String> Data;

	public List<String> getData() {
		return Data;
	}

	public void setData(List<String> data) {
		Data = data;
	}
}
