/*
 * Wraps a list of TroubleDetail records, stored by reference; with no empty constructor, each
 * instance starts from the list its caller passes, possibly null.
 */
package com.quaroren.zima.data.entity;

import java.util.List;

public class UpTroubleList {
    private List<TroubleDetail> troubles;

    public UpTroubleList(List<TroubleDetail> troubles) {
        this.troubles = troubles;
    }

    public List<TroubleDetail> getTroubles() {
        return troubles;
    }

    public void setTroubles(List<TroubleDetail> troubles) {
        this.troubles = troubles;
    }
}
