/*
 * Holds listening-rank rows as ListenRankBean entries. Each row keeps every value as a String, so
 * a caller must parse ListenNum itself before sorting or summing.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the listening rank (GetListenRank): the listeners in rank order.
 */
public class ListenRankEntity extends BaseEntity {

    /**
     * Null until setData is called.
     */
    private List<ListenRankBean> Data;

    public List<ListenRankBean> getData() {
        return Data;
    }

    public void setData(List<ListenRankBean> data) {
        Data = data;
    }

    /**
     * Declared static, so a row needs no enclosing ListenRankEntity to be created, unlike the
     * nested beans of the other entities in this package.
     */
    public static class ListenRankBean implements Serializable {

        private static final long serialVersionUID = 1L;

        private String UserId;
        private String NickName;
        private String HeadImg;
        /** How many times the user has listened, as text. */
        private String ListenNum;

        public String getUserId() {
            return UserId;
        }

        public void setUserId(String userId) {
            UserId = userId;
        }

        public String getNickName() {
            return NickName;
        }

        public void setNickName(String nickName) {
            NickName = nickName;
        }

        public String getHeadImg() {
            return HeadImg;
        }

        public void setHeadImg(String headImg) {
            HeadImg = headImg;
        }

        public String getListenNum() {
            return ListenNum;
        }

        public void setListenNum(String listenNum) {
            ListenNum = listenNum;
        }
    }
}
