package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * The envelope of every answer: State 1 for success, 0 with a Message for a refusal. The entity
 * classes add the answer's Data.
 */
public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private int State;
	private String Message;

	public int getState() {
		return State;
	}

	public void setState(int state) {
		State = state;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}
}
