/*
 * Extends SimpleBookBean with a book's counts, recommendation text, publisher data, purchase and
 * status flags, audition chapter IDs and chapter lists. Three accessor pairs, for Press, IsSale
 * and UpdateDate, are overridden to use this class's own private fields. On a BookBean these
 * accessors therefore never reach any same-named state in SimpleBookBean. The class adds no logic
 * beyond the accessors.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

public class BookBean extends SimpleBookBean implements Serializable {

	/**
	 * Fixed version ID so serialized instances stay readable across recompiles while the layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String PraiseNum;
	private String ShareNum;
	private String CollectNum;

	/**
	 * An int, defaulting to 0; nothing ties it to the size of AuditionIDS, so the two can
	 * disagree.
	 */
	private int AuditionNum;// 试听数量
	private String collectioninfo;

	private String RecommendInfo;// 推荐语

	private String Press;// 出版社
	private String PressDate;// 出版时间

	/**
	 * Defaults to "0" so the flag has a value even when it is never set; other flags start as
	 * null.
	 */
	private String IsBuyed = "0";

	/**
	 * Null until set; callers must check before iterating.
	 */
	private List<String> AuditionIDS;// 试听章节ids

	private String BookType;
	private String BookTypeName;
	/**
	 * An int, so it is 0 when unset, unlike the String counts, which are null.
	 */
	private int DownLoadNum;

	private String IsSale;
	private String IsRecommend;
	private String IsNewBook;
	private String Popularity;
	private String IsEnd;
	private String CreateDate;
	private String UpdateDate;

	/**
	 * Kept apart from mTestChapters; no code here copies between the two lists.
	 */
	private List<ChapterBean> Chapters;

	private String Tag;
	private String ColumnBookStatus;
	private String Type;

	public String getPraiseNum() {
		return PraiseNum;
	}

	public void setPraiseNum(String praiseNum) {
		PraiseNum = praiseNum;
	}

	public String getShareNum() {
		return ShareNum;
	}

	public void setShareNum(String shareNum) {
		ShareNum = shareNum;
	}

	public String getCollectNum() {
		return CollectNum;
	}

	public void setCollectNum(String collectNum) {
		CollectNum = collectNum;
	}

	public List<String> getAuditionIDS() {
		return AuditionIDS;
	}

	public void setAuditionIDS(List<String> auditionIDS) {
		AuditionIDS = auditionIDS;
	}

	public int getAuditionNum() {
		return AuditionNum;
	}

	public void setAuditionNum(int auditionNum) {
		AuditionNum = auditionNum;
	}

	public String getCollectioninfo() {
		return collectioninfo;
	}

	public void setCollectioninfo(String collectioninfo) {
		this.collectioninfo = collectioninfo;
	}

	public String getRecommendInfo() {
		return RecommendInfo;
	}

	public void setRecommendInfo(String recommendInfo) {
		RecommendInfo = recommendInfo;
	}

	/**
	 * Returns this class's Press field, shadowing the superclass accessor.
	 */
	@Override
	public String getPress() {
		return Press;
	}

	/**
	 * Writes only this class's field, not any Press state the superclass keeps.
	 */
	@Override
	public void setPress(String press) {
		Press = press;
	}

	public String getPressDate() {
		return PressDate;
	}

	public void setPressDate(String pressDate) {
		PressDate = pressDate;
	}

	public String getIsBuyed() {
		return IsBuyed;
	}

	public void setIsBuyed(String isBuyed) {
		IsBuyed = isBuyed;
	}

	public String getBookType() {
		return BookType;
	}

	public void setBookType(String bookType) {
		BookType = bookType;
	}

	public String getBookTypeName() {
		return BookTypeName;
	}

	public void setBookTypeName(String bookTypeName) {
		BookTypeName = bookTypeName;
	}

	public int getDownLoadNum() {
		return DownLoadNum;
	}

	public void setDownLoadNum(int downLoadNum) {
		DownLoadNum = downLoadNum;
	}

	/**
	 * Like Press, IsSale lives in this class's own field.
	 */
	@Override
	public String getIsSale() {
		return IsSale;
	}

	@Override
	public void setIsSale(String isSale) {
		IsSale = isSale;
	}

	public String getIsRecommend() {
		return IsRecommend;
	}

	public void setIsRecommend(String isRecommend) {
		IsRecommend = isRecommend;
	}

	public String getIsNewBook() {
		return IsNewBook;
	}

	public void setIsNewBook(String isNewBook) {
		IsNewBook = isNewBook;
	}

	public String getPopularity() {
		return Popularity;
	}

	public void setPopularity(String popularity) {
		Popularity = popularity;
	}

	public String getIsEnd() {
		return IsEnd;
	}

	public void setIsEnd(String isEnd) {
		IsEnd = isEnd;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	/**
	 * UpdateDate is overridden the same way; getCreateDate, by contrast, is not marked as an
	 * override.
	 */
	@Override
	public String getUpdateDate() {
		return UpdateDate;
	}

	@Override
	public void setUpdateDate(String updateDate) {
		UpdateDate = updateDate;
	}

	public List<ChapterBean> getChapters() {
		return Chapters;
	}

	public void setChapters(List<ChapterBean> chapters) {
		Chapters = chapters;
	}

	public String getTag() {
		return Tag;
	}

	public void setTag(String tag) {
		Tag = tag;
	}

	public String getColumnBookStatus() {
		return ColumnBookStatus;
	}

	public void setColumnBookStatus(String columnBookStatus) {
		ColumnBookStatus = columnBookStatus;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	/**
	 * A second chapter list, independent of Chapters and set only through its own setter.
	 */
	private List<ChapterBean> mTestChapters;

	public List<ChapterBean> getmTestChapters() {
		return mTestChapters;
	}

	public void setmTestChapters(List<ChapterBean> mTestChapters) {
		this.mTestChapters = mTestChapters;
	}

}
