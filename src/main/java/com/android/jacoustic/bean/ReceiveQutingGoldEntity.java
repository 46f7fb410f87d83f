/*
 * Holds one double in Data, which reads 0.0 until setData runs.
 */
package com.android.jacoustic.bean;

public class ReceiveQutingGoldEntity extends BaseEntity {

    private double Data;

    public double getData() {
        return Data;
    }

    public void setData(double Data) {
        this.Data = Data;
    }

}
