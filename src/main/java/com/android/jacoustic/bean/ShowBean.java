/*
 * Describes one book record: names, covers, author, reader, publisher, introduction, Is-prefixed
 * fields, counters, prices and dates, all as plain getter and setter pairs with no logic. Every
 * field is a String, prices and counts included, so any arithmetic or comparison needs parsing by
 * the caller and a null check for fields that were never set. ShowEntity carries a list of these
 * records.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class's members; adding,
 * removing or retyping a member changes it, and instances serialized before such a change fail to
 * deserialize.
 */
public class ShowBean implements Serializable {
    private String ID;
    private String BookName;
    private String Cover;
    private String AnchorID;
    private String BookOrder;
    private String BookType;
    /**
     * isSale begins with a lowercase letter while IsNewBook, IsEnd and IsRecommend are
     * capitalised, though its accessors follow the same getIsSale pattern; renaming the field
     * changes how any by-name mapping finds it.
     */
    private String isSale;
    private String Reader;
    private String BookNumber;
    private String BookAuthor;
    private String IsNewBook;
    private String Introduction;
    /**
     * SerachNum is spelled this way in the field and both accessors; keep the spelling in step if
     * anything reads it by name.
     */
    private String SerachNum;
    private String Press;
    private String PressDate;
    private String CreateDate;
    private String DiscoverCover;
    private String ShowListCover;
    /**
     * PraiseNum holds a count as text, as do SerachNum and DownLoadNum; a numeric sort on these
     * needs Integer.parseInt or similar, which throws on null or non-digit text.
     */
    private String PraiseNum;
    private String RecommendInfo;

    private String DownLoadNum;

    private String IsEnd;
    private String UpdateDate;
    private String Popularity;
    private String IsRecommend;
    /**
     * tryNum is the only lowercase field among these counters; its accessors are getTryNum and
     * setTryNum.
     */
    private String tryNum;

    private String BookStatus;
    /**
     * Column1 and Column2 are only stored and returned unchanged; nothing in this class gives them
     * further meaning.
     */
    private String Column1;
    private String Column2;

    /**
     * Price and OriginalPrice are strings, and comparing them as strings orders "9" after "10", so
     * convert to a number type such as BigDecimal before comparing or subtracting.
     */
    private String Price;
    private String OriginalPrice;

    /**
     * UpdateRemindTime is stored as a string with no format enforced here, like CreateDate,
     * UpdateDate and PressDate.
     */
    private String UpdateRemindTime;

    public String getUpdateRemindTime() {
        return UpdateRemindTime;
    }

    public void setUpdateRemindTime(String updateRemindTime) {
        UpdateRemindTime = updateRemindTime;
    }

    public String getBookNumber() {
        return BookNumber;
    }

    public void setBookNumber(String bookNumber) {
        BookNumber = bookNumber;
    }

    public String getIntroduction() {
        return Introduction;
    }

    public void setIntroduction(String introduction) {
        Introduction = introduction;
    }

    public String getPressDate() {
        return PressDate;
    }

    public void setPressDate(String pressDate) {
        PressDate = pressDate;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getReader() {
        return Reader;
    }

    public void setReader(String reader) {
        Reader = reader;
    }

    public String getPraiseNum() {
        return PraiseNum;
    }

    public void setPraiseNum(String praiseNum) {
        PraiseNum = praiseNum;
    }

    public String getOriginalPrice() {
        return OriginalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        OriginalPrice = originalPrice;
    }

    public String getBookStatus() {
        return BookStatus;
    }

    public void setBookStatus(String bookStatus) {
        BookStatus = bookStatus;
    }

    public String getColumn1() {
        return Column1;
    }

    public void setColumn1(String column1) {
        Column1 = column1;
    }

    public String getColumn2() {
        return Column2;
    }

    public void setColumn2(String column2) {
        Column2 = column2;
    }

    public String getDiscoverCover() {
        return DiscoverCover;
    }

    public void setDiscoverCover(String discoverCover) {
        DiscoverCover = discoverCover;
    }

    public String getShowListCover() {
        return ShowListCover;
    }

    public void setShowListCover(String showListCover) {
        ShowListCover = showListCover;
    }

    public String getAnchorID() {
        return AnchorID;
    }

    public void setAnchorID(String anchorID) {
        AnchorID = anchorID;
    }

    public String getBookOrder() {
        return BookOrder;
    }

    public void setBookOrder(String bookOrder) {
        BookOrder = bookOrder;
    }

    public String getIsSale() {
        return isSale;
    }

    public void setIsSale(String isSale) {
        this.isSale = isSale;
    }

    public String getBookType() {
        return BookType;
    }

    public void setBookType(String bookType) {
        BookType = bookType;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public String getSerachNum() {
        return SerachNum;
    }

    public void setSerachNum(String serachNum) {
        SerachNum = serachNum;
    }

    public String getPress() {
        return Press;
    }

    public void setPress(String press) {
        Press = press;
    }

    public String getRecommendInfo() {
        return RecommendInfo;
    }

    public void setRecommendInfo(String recommendInfo) {
        RecommendInfo = recommendInfo;
    }

    public String getIsRecommend() {
        return IsRecommend;
    }

    public void setIsRecommend(String isRecommend) {
        IsRecommend = isRecommend;
    }

    public String getTryNum() {
        return tryNum;
    }

    public void setTryNum(String tryNum) {
        this.tryNum = tryNum;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getIsEnd() {
        return IsEnd;
    }

    public void setIsEnd(String isEnd) {
        IsEnd = isEnd;
    }

    public String getPopularity() {
        return Popularity;
    }

    public void setPopularity(String popularity) {
        Popularity = popularity;
    }

    public String getUpdateDate() {
        return UpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    public String getDownLoadNum() {
        return DownLoadNum;
    }

    public void setDownLoadNum(String downLoadNum) {
        DownLoadNum = downLoadNum;
    }

    public String getBookAuthor() {
        return BookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        BookAuthor = bookAuthor;
    }

    public String getIsNewBook() {
        return IsNewBook;
    }

    public void setIsNewBook(String isNewBook) {
        IsNewBook = isNewBook;
    }

    /**
     * Like every getter here, getBookName returns the stored reference as is, or null if it was
     * never set; no defaults are filled in.
     */
    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }
}
