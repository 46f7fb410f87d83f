package com.android.jacoustic.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A search history entry: the key searched and when (milliseconds), newest listed first.
 */
@DatabaseTable(tableName = "search_key")
public class SearchKeyBean {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String key;
	@DatabaseField
	private long time;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
