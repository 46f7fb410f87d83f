package com.android.jacoustic.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Where listening stopped: the book, the chapter and the position in it (milliseconds), with the
 * book's cover for the play button.
 */
@DatabaseTable(tableName = "play_record")
public class PlayRecord {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String bookId;
	@DatabaseField
	private String chapterId;
	@DatabaseField
	private int currPosition;
	@DatabaseField
	private String image;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public int getCurrPosition() {
		return currPosition;
	}

	public void setCurrPosition(int currPosition) {
		this.currPosition = currPosition;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
