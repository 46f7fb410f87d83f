/*
 * Holds the user's purchase records as ResumeBean entries, each naming the book, its price, the
 * way it was paid and the creation date, all as plain strings.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The user's consume records.
 */
public class ResumeEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until setData is called.
	 */
	private List<ResumeBean> Data;

	public List<ResumeBean> getData() {
		return Data;
	}

	public void setData(List<ResumeBean> data) {
		Data = data;
	}

	/**
	 * One purchase: the book, its price, how it was paid and when.
	 */
	public class ResumeBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String BookName;
		/**
		 * Text, not a number, so it must be parsed before any arithmetic, and the caller must
		 * handle a blank or non-numeric value.
		 */
		private String Price;
		private String PayWay;
		private String CreateDate;

		public String getBookName() {
			return BookName;
		}

		public void setBookName(String bookName) {
			BookName = bookName;
		}

		public String getPrice() {
			return Price;
		}

		public void setPrice(String price) {
			Price = price;
		}

		public String getPayWay() {
			return PayWay;
		}

		public void setPayWay(String payWay) {
			PayWay = payWay;
		}

		public String getCreateDate() {
			return CreateDate;
		}

		public void setCreateDate(String createDate) {
			CreateDate = createDate;
		}
	}
}
