package com.android.jacoustic.bean;

import java.util.List;

public class BookEntity extends BaseEntity {

	private List<BookBean> Data;

	public List<BookBean> getData() {
		return Data;
	}

	public void setData(List<BookBean> data) {
		Data = data;
	}

}
