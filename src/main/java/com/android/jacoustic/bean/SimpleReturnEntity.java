package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * An answer that returns only the ID of what it created.
 */
public class SimpleReturnEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private SimpleReturnBean Data;

	public SimpleReturnBean getData() {
		return Data;
	}

	public void setData(SimpleReturnBean data) {
		Data = data;
	}

	/**
	 * The created item.
	 */
	public class SimpleReturnBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String ID;

		public String getID() {
			return ID;
		}

		public void setID(String iD) {
			ID = iD;
		}
	}
}
