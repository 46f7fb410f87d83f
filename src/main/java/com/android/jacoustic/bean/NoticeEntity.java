/*
 * Holds the notice list as NoticeBean entries, each with a title, an HTML body, an image address
 * and a creation date, all kept as text.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The notices.
 */
public class NoticeEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until setData is called.
	 */
	private List<NoticeBean> Data;

	public List<NoticeBean> getData() {
		return Data;
	}

	public void setData(List<NoticeBean> data) {
		Data = data;
	}

	/**
	 * A notice: Content is HTML, CreateDate yyyy/MM/dd HH:mm:ss.
	 */
	public class NoticeBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String Title;
		private String Content;
		private String ImgUrl;
		/**
		 * Kept as text; TimeToUtil.covertToLong with the pattern "yyyy/MM/dd HH:mm:ss" turns it
		 * into seconds, and gives 0 when the text doesn't match.
		 */
		private String CreateDate;

		public String getTitle() {
			return Title;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public String getContent() {
			return Content;
		}

		public void setContent(String content) {
			Content = content;
		}

		public String getImgUrl() {
			return ImgUrl;
		}

		public void setImgUrl(String imgUrl) {
			ImgUrl = imgUrl;
		}

		public String getCreateDate() {
			return CreateDate;
		}

		public void setCreateDate(String createDate) {
			CreateDate = createDate;
		}
	}
}
