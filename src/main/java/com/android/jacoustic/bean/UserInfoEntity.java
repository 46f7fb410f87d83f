package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * The signed-in user's account.
 */
public class UserInfoEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private UserInfoBean Data;

	public UserInfoBean getData() {
		return Data;
	}

	public void setData(UserInfoBean data) {
		Data = data;
	}

	/**
	 * The account: Balance is the coins left, a number as text.
	 */
	public class UserInfoBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String Balance;

		public String getBalance() {
			return Balance;
		}

		public void setBalance(String balance) {
			Balance = balance;
		}
	}
}
