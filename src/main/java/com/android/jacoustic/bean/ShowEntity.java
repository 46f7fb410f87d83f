/*
 * Keeps a ShowBean list in Data, returning the same reference setData received.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class ShowEntity extends BaseEntity {


    private List<ShowBean> Data;

    public List<ShowBean> getData() {
        return Data;
    }

    public void setData(List<ShowBean> data) {
        Data = data;
    }


}
