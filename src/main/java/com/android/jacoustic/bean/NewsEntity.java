/*
 * Holds a list of news items in Data, each a NewsBean with fields for identifiers, counts, dates,
 * source, title, body, link and cover image. Every field, counts included, is a String, so callers
 * parse numbers themselves and must allow for null when a value was never set. NewsBean is a
 * non-static inner class, so each instance is tied to an enclosing NewsEntity.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

public class NewsEntity extends BaseEntity{
    /**
     * The list is kept by reference: the setter does not copy it, so later changes made through
     * the caller's list show through getData.
     */
    private List<NewsBean> Data;

    public List<NewsBean> getData() {
        return Data;
    }

    public void setData(List<NewsBean> data) {
        Data = data;
    }

    /**
     * As an inner class, a NewsBean can only be created from an enclosing NewsEntity instance, as
     * outer.new NewsBean(), and it keeps a hidden reference to that instance.
     */
    public class NewsBean implements Serializable{
        /**
         * Fixing the serial version at 1 stops the JVM from deriving one from the class's shape,
         * so streams stay readable after compatible field changes.
         */
        private static final long serialVersionUID = 1L;
        private String ID;
        private String ContentChildID;
        private String ContentID;
        private String TypeID;
        /**
         * ShareNum, PraiseNum and BrowseNum hold counts as text; Integer.parseInt throws on null
         * or non-digit text, so check before converting.
         */
        private String ShareNum;
        private String PraiseNum;
        private String CreateDate;
        private String Url;
        private String From;
        private String Title;
        private String Content;
        private String UpdateDate;
        /**
         * isRecommend starts with a lowercase letter, unlike its neighbours, yet its accessors are
         * getIsRecommend and setIsRecommend.
         */
        private String isRecommend;
        private String BrowseNum;
        private String CoverImg;

        public String getUrl() {
            return Url;
        }

        public void setUrl(String url) {
            Url = url;
        }

        public String getCreateDate() {
            return CreateDate;
        }

        public void setCreateDate(String createDate) {
            CreateDate = createDate;
        }

        public String getCoverImg() {
            return CoverImg;
        }

        public void setCoverImg(String coverImg) {
            CoverImg = coverImg;
        }

        public String getTypeID() {
            return TypeID;
        }

        public void setTypeID(String typeID) {
            TypeID = typeID;
        }

        public String getContent() {
            return Content;
        }

        public void setContent(String content) {
            Content = content;
        }

        public String getContentChildID() {
            return ContentChildID;
        }

        public void setContentChildID(String contentChildID) {
            ContentChildID = contentChildID;
        }

        public String getContentID() {
            return ContentID;
        }

        public void setContentID(String contentID) {
            ContentID = contentID;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getFrom() {
            return From;
        }

        public void setFrom(String from) {
            From = from;
        }

        public String getTitle() {
            return Title;
        }

        public void setTitle(String title) {
            Title = title;
        }

        public String getShareNum() {
            return ShareNum;
        }

        public void setShareNum(String shareNum) {
            ShareNum = shareNum;
        }

        public String getPraiseNum() {
            return PraiseNum;
        }

        public void setPraiseNum(String praiseNum) {
            PraiseNum = praiseNum;
        }

        public String getIsRecommend() {
            return isRecommend;
        }

        public void setIsRecommend(String isRecommend) {
            this.isRecommend = isRecommend;
        }

        public String getUpdateDate() {
            return UpdateDate;
        }

        public void setUpdateDate(String updateDate) {
            UpdateDate = updateDate;
        }

        public String getBrowseNum() {
            return BrowseNum;
        }

        public void setBrowseNum(String browseNum) {
            BrowseNum = browseNum;
        }
    }
}
