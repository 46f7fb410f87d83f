/*
 * Keeps a DiscoverRecommendBean list in Data, returned as the very List reference last set, or
 * null.
 */
package com.android.jacoustic.bean;

import java.util.List;

public class DiscoverRecommendEntity extends BaseEntity {
    private List<DiscoverRecommendBean> Data;

    public List<DiscoverRecommendBean> getData() {
        return Data;
    }

    public void setData(List<DiscoverRecommendBean> data) {
        Data = data;
    }

}
