package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * One chapter of a book: its audio address (VideoName), size and length as shown, and
 * whether it is already chosen for download on this device (kept locally, not sent by the server).
 */
public class ChapterBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private String ID;
	private String ChapterName;
	private String VideoName;
	private String VideoSize;
	private String VideoTime;
	private boolean downloaded;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getChapterName() {
		return ChapterName;
	}

	public void setChapterName(String chapterName) {
		ChapterName = chapterName;
	}

	public String getVideoName() {
		return VideoName;
	}

	public void setVideoName(String videoName) {
		VideoName = videoName;
	}

	public String getVideoSize() {
		return VideoSize;
	}

	public void setVideoSize(String videoSize) {
		VideoSize = videoSize;
	}

	public String getVideoTime() {
		return VideoTime;
	}

	public void setVideoTime(String videoTime) {
		VideoTime = videoTime;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
}
