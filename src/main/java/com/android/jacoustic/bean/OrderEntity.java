/*
 * Carries one String result in Data, null until setData stores a value.
 */
package com.android.jacoustic.bean;

public class OrderEntity extends BaseEntity{

    private String Data;

    public String getData() {
        return Data;
    }

    public void setData(String Data) {
        this.Data = Data;
    }
}
