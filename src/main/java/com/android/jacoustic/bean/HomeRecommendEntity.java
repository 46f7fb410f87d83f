package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The recommend groups of the book city.
 */
public class HomeRecommendEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private List<HomeRecommendBean> Data;

	public List<HomeRecommendBean> getData() {
		return Data;
	}

	public void setData(List<HomeRecommendBean> data) {
		Data = data;
	}

	/**
	 * A recommend group and its books. Type "normal" runs without end; any other type ends at
	 * EndTime, a timestamp in seconds.
	 */
	public class HomeRecommendBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String RecommendId;
		private String Name;
		private String Type;
		private String EndTime;
		private List<SimpleBookBean> Books;

		public String getRecommendId() {
			return RecommendId;
		}

		public void setRecommendId(String recommendId) {
			RecommendId = recommendId;
		}

		public String getName() {
			return Name;
		}

		public void setName(String name) {
			Name = name;
		}

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public String getEndTime() {
			return EndTime;
		}

		public void setEndTime(String endTime) {
			EndTime = endTime;
		}

		public List<SimpleBookBean> getBooks() {
			return Books;
		}

		public void setBooks(List<SimpleBookBean> books) {
			Books = books;
		}
	}
}
