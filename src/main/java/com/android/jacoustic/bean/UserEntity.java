/*
 * Holds a list of user profiles in Data, each a UserBean with id, names, sex, contact details,
 * avatar, register time and device and login fields, all as strings. Unlike the other Data
 * wrappers shown, UserEntity does not extend BaseEntity and implements Serializable directly.
 * UserBean is a non-static inner class, so each one is bound to an enclosing UserEntity.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

public class UserEntity implements Serializable {
    /**
     * The fixed serial version keeps saved instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The list is stored by reference, so changes made through the list passed to setData show
     * through getData.
     */
    private List<UserBean> Data;

    public List<UserBean> getData() {
        return Data;
    }

    public void setData(List<UserBean> data) {
        Data = data;
    }

    /**
     * As an inner class, a UserBean is built as outer.new UserBean() and keeps a reference to that
     * UserEntity.
     */
    public class UserBean implements Serializable {
        private static final long serialVersionUID = 1L;
        private String ID;
        private String UserName;
        private String RegisterTime;

        private String NickName;
        private String Sex;

        private String Phone;
        private String Email;
        private String HeadImg;
        private String LastLogindevice;
        /**
         * LostLoginDate and LastLogindevice are spelled this way in the fields and accessors
         * alike; keep both in step when renaming.
         */
        private String LostLoginDate;
        private String CreateDevice;

        public String getPhone() {
            return Phone;
        }

        public void setPhone(String phone) {
            Phone = phone;
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getUserName() {
            return UserName;
        }

        public void setUserName(String userName) {
            UserName = userName;
        }

        public String getRegisterTime() {
            return RegisterTime;
        }

        public void setRegisterTime(String registerTime) {
            RegisterTime = registerTime;
        }

        public String getHeadImg() {
            return HeadImg;
        }

        public void setHeadImg(String headImg) {
            HeadImg = headImg;
        }

        public String getLastLogindevice() {
            return LastLogindevice;
        }

        public void setLastLogindevice(String lastLogindevice) {
            LastLogindevice = lastLogindevice;
        }

        public String getNickName() {
            return NickName;
        }

        public void setNickName(String nickName) {
            NickName = nickName;
        }

        public String getSex() {
            return Sex;
        }

        public void setSex(String sex) {
            Sex = sex;
        }

        public String getLostLoginDate() {
            return LostLoginDate;
        }

        public void setLostLoginDate(String lostLoginDate) {
            LostLoginDate = lostLoginDate;
        }

        public String getCreateDevice() {
            return CreateDevice;
        }

        public void setCreateDevice(String createDevice) {
            CreateDevice = createDevice;
        }

        public String getEmail() {
            return Email;
        }

        public void setEmail(String email) {
            Email = email;
        }
    }
}
