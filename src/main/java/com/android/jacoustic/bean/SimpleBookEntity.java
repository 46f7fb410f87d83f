/*
 * Keeps a SimpleBookBean list in Data, returned by the same reference setData was given.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class SimpleBookEntity extends BaseEntity {
    private List<SimpleBookBean> Data;

    public List<SimpleBookBean> getData() {
        return Data;
    }

    public void setData(List<SimpleBookBean> data) {
        Data = data;
    }

}
