/*
 * Wraps one VersionBean in Data, holding a version code and description as strings; Data stays
 * null until setData is called.
 */
package com.android.jacoustic.bean;

public class VersionEntity extends BaseEntity {
    private VersionBean Data;

    public VersionBean getData() {
        return Data;
    }

    public void setData(VersionBean Data) {
        this.Data = Data;
    }

    public class VersionBean {
        /**
         * VersionCode is text, so comparing codes as strings ranks "9" above "10"; parse them
         * before comparing.
         */
        private String VersionCode;
        private String VersionDESC;

        public String getVersionCode() {
            return VersionCode;
        }

        public void setVersionCode(String VersionCode) {
            this.VersionCode = VersionCode;
        }

        public String getVersionDESC() {
            return VersionDESC;
        }

        public void setVersionDESC(String VersionDESC) {
            this.VersionDESC = VersionDESC;
        }
    }
}
