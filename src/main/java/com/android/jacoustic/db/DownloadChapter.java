/*
 * Persists one chapter download as a row of the download_chapter table through ORMLite, and also
 * travels between components as a Serializable object. Each annotated field maps to a column of
 * the same name. id is assigned by the database on insert, so it stays 0 on a new object until the
 * row is created. This class has no getter or setter for id.
 */
package com.android.jacoustic.db;

import java.io.Serializable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chapter chosen for download: where it comes from (url, the row's lookup key), the file it is
 * written to (path), and how far it got (percent, 100 when finished). Passed to DownloadService in
 * an Intent, so it is Serializable.
 */
@DatabaseTable(tableName = "download_chapter")
public class DownloadChapter implements Serializable {

	/**
	 * Kept at 1, so an object serialized before a field was added still deserializes; the fields
	 * it lacks take their default values.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * generatedId lets the database assign this on insert; it is 0 until then.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String bookId;
	@DatabaseField
	private String bookName;
	@DatabaseField
	private String bookActor;
	@DatabaseField
	private String img;
	@DatabaseField
	private String chapterId;
	@DatabaseField
	private String name;
	/**
	 * during and size are stored as text columns, so sorting or summing them needs parsing first.
	 */
	@DatabaseField
	private String during;
	@DatabaseField
	private String size;
	@DatabaseField
	private String url;
	@DatabaseField
	private String path;
	/**
	 * A plain int; setPercent takes any value, so callers keep it in range.
	 */
	@DatabaseField
	private int percent;
	/**
	 * false on a newly built object until setDownloading changes it.
	 */
	@DatabaseField
	private boolean downloading;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookActor() {
		return bookActor;
	}

	public void setBookActor(String bookActor) {
		this.bookActor = bookActor;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getChapterId() {
		return chapterId;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuring() {
		return during;
	}

	public void setDuring(String during) {
		this.during = during;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
