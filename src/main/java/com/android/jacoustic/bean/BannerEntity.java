package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The banners of the book city.
 */
public class BannerEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private List<BannerBean> Data;

	public List<BannerBean> getData() {
		return Data;
	}

	public void setData(List<BannerBean> data) {
		Data = data;
	}

	/**
	 * A banner: Type tells what Url names ("1" a web page, "2" to "5" an item the app opens).
	 */
	public class BannerBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String Title;
		private String Img;
		private String Type;
		private String Url;

		public String getTitle() {
			return Title;
		}

		public void setTitle(String title) {
			Title = title;
		}

		public String getImg() {
			return Img;
		}

		public void setImg(String img) {
			Img = img;
		}

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public String getUrl() {
			return Url;
		}

		public void setUrl(String url) {
			Url = url;
		}
	}
}
