/*
 * Pairs BaseEntity with a list of category entries held in Data. Each entry has a parent ID, image
 * URL, name, ID, type and child count.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

public class CategoryEntity extends BaseEntity {

	private List<CategotyBean> Data;

	public List<CategotyBean> getData() {
		return Data;
	}

	public void setData(List<CategotyBean> data) {
		Data = data;
	}

	/**
	 * A non-static inner class, so every instance keeps a hidden reference to an enclosing
	 * CategoryEntity and cannot be constructed without one. Serializing an entry also writes that
	 * outer object.
	 */
	public class CategotyBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String ParentID;

		public String getParentID() {
			return ParentID;
		}

		public void setParentID(String parentID) {
			ParentID = parentID;
		}

		private String ImgUrl;
		private String ClassName;
		private String ID;
		private String Type;
		/**
		 * An int, so it reads 0 when no value was set.
		 */
		private int ChildNum;

		public String getImgUrl() {
			return ImgUrl;
		}

		public void setImgUrl(String imgUrl) {
			ImgUrl = imgUrl;
		}

		public String getClassName() {
			return ClassName;
		}

		public void setClassName(String className) {
			ClassName = className;
		}

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public int getChildNum() {
			return ChildNum;
		}

		public void setChildNum(int childNum) {
			ChildNum = childNum;
		}

	}

}
