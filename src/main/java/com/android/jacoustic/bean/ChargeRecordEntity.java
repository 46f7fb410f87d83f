package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The user's coin records.
 */
public class ChargeRecordEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private List<ChargeRecord> Data;

	public List<ChargeRecord> getData() {
		return Data;
	}

	public void setData(List<ChargeRecord> data) {
		Data = data;
	}

	/**
	 * One coin record: Type "0" to "6" (see Constant.CHARGE_TYPE_*), Num coins, Status of gifted coins
	 * ("valiable", "used", "out"), CreateDate as yyyy/MM/dd HH:mm:ss.
	 */
	public class ChargeRecord implements Serializable {

		private static final long serialVersionUID = 1L;
		private String Type;
		private String Num;
		private String Status;
		private String CreateDate;

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public String getNum() {
			return Num;
		}

		public void setNum(String num) {
			Num = num;
		}

		public String getStatus() {
			return Status;
		}

		public void setStatus(String status) {
			Status = status;
		}

		public String getCreateDate() {
			return CreateDate;
		}

		public void setCreateDate(String createDate) {
			CreateDate = createDate;
		}
	}
}
