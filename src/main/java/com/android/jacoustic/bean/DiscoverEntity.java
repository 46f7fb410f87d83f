package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The discover feed, grouped by kind.
 */
public class DiscoverEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private List<DiscoverData> Data;

	public List<DiscoverData> getData() {
		return Data;
	}

	public void setData(List<DiscoverData> data) {
		Data = data;
	}

	/**
	 * One group: Type "circle", "anchor", "activity", "information" or "show", and its items.
	 */
	public class DiscoverData implements Serializable {

		private static final long serialVersionUID = 1L;
		private String Type;
		private List<DiscoverRecommendBean> Data;

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public List<DiscoverRecommendBean> getData() {
			return Data;
		}

		public void setData(List<DiscoverRecommendBean> data) {
			Data = data;
		}
	}
}
