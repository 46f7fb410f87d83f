package com.android.jacoustic.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The update time last seen for one item, keyed type + "_" + id (e.g. "circle_3"); an item whose
 * server time is later shows a "new" badge.
 */
@DatabaseTable(tableName = "update_record")
public class UpdateRecord {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String key;
	@DatabaseField
	private String time;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
