/*
 * Holds a list of SpecialBean entries in Data, each with an id, image, thumbnail, name and
 * description as strings. SpecialBean is a non-static inner class, so each instance needs an
 * enclosing SpecialEntity to be created, as outer.new SpecialBean().
 */
package com.android.jacoustic.bean;

import java.util.List;

public class SpecialEntity extends BaseEntity {
    private List<SpecialBean> Data;

    public List<SpecialBean> getData() {
        return Data;
    }

    public void setData(List<SpecialBean> data) {
        Data = data;
    }

    /**
     * It does not implement Serializable, unlike NewsBean and UserBean.
     */
    public class SpecialBean {

        private String SpecialId;
        private String Img;
        /**
         * NAME is all capitals, and its accessors keep that spelling as getNAME and setNAME.
         */
        private String NAME;

        private String ImgThumb;

        private String Description;

        public String getSpecialId() {
            return SpecialId;
        }

        public void setSpecialId(String specialId) {
            SpecialId = specialId;
        }

        public String getImgThumb() {
            return ImgThumb;
        }

        public void setImgThumb(String imgThumb) {
            ImgThumb = imgThumb;
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public String getImg() {
            return Img;
        }

        public void setImg(String img) {
            Img = img;
        }

        public String getNAME() {
            return NAME;
        }

        public void setNAME(String NAME) {
            this.NAME = NAME;
        }
    }
}
