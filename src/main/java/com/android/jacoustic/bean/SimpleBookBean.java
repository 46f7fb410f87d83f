/*
 * Holds a reduced book record together with the chapter and last play time of a listening
 * position, as String getter and setter pairs. Every value, prices and play time included, is a
 * String that stays null until it is set.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;

public class SimpleBookBean implements Serializable {
    /**
     * The fixed serial version keeps serialized instances readable after compatible field changes,
     * since the JVM will not derive a new one.
     */
    private static final long serialVersionUID = 1L;
    private String ID;
    private String BookName;
    private String Cover;
    /**
     * IsSale is capitalised here, while ShowBean spells the same field isSale; both classes still
     * expose getIsSale and setIsSale.
     */
    private String IsSale;
    private String Reader;
    private String BookAuthor;
    private String Introduction;
    private String Press;
    /**
     * Price and OriginalPrice are text, so comparing them as strings puts "9" after "10"; convert
     * to a number first.
     */
    private String Price;
    private String OriginalPrice;
    private String UpdateDate;

    private String ChapterName;

    /**
     * ChapterID and ChapterName are independent fields; setting one does not update the other.
     */
    private String ChapterID;
    /**
     * LastPlayTime is kept as an unparsed string, and no unit or format is checked when it is set.
     */
    private String LastPlayTime;


    public String getChapterID() {
        return ChapterID;
    }

    public void setChapterID(String chapterID) {
        ChapterID = chapterID;
    }

    public String getLastPlayTime() {
        return LastPlayTime;
    }

    public void setLastPlayTime(String lastPlayTime) {
        LastPlayTime = lastPlayTime;
    }

    public String getUpdateDate() {
        return UpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        UpdateDate = updateDate;
    }

    public String getChapterName() {
        return ChapterName;
    }

    public void setChapterName(String chapterName) {
        ChapterName = chapterName;
    }

    public String getReader() {
        return Reader;
    }

    public void setReader(String reader) {
        Reader = reader;
    }

    public String getIsSale() {
        return IsSale;
    }

    public void setIsSale(String isSale) {
        this.IsSale = isSale;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public String getIntroduction() {
        return Introduction;
    }

    public void setIntroduction(String introduction) {
        Introduction = introduction;
    }

    public String getPress() {
        return Press;
    }

    public void setPress(String press) {
        Press = press;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getBookAuthor() {
        return BookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        BookAuthor = bookAuthor;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getOriginalPrice() {
        return OriginalPrice;
    }

    public void setOriginalPrice(String originalPrice) {
        OriginalPrice = originalPrice;
    }
}
