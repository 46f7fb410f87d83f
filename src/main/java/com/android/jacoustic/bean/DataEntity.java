/*
 * Pairs BaseEntity with a Data field that is a single String, not a list.
 */
package com.android.jacoustic.bean;

public class DataEntity extends BaseEntity {

	private String Data;

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		Data = data;
	}

}
