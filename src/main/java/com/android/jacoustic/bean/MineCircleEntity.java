package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The user's circles, in a "create" and a "join" group.
 */
public class MineCircleEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private List<MineCircleBean> Data;

	public List<MineCircleBean> getData() {
		return Data;
	}

	public void setData(List<MineCircleBean> data) {
		Data = data;
	}

	/**
	 * One group of circles: Type "create" or "join".
	 */
	public class MineCircleBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String Type;
		private List<CircleBean> Data;

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public List<CircleBean> getData() {
			return Data;
		}

		public void setData(List<CircleBean> data) {
			Data = data;
		}
	}
}
