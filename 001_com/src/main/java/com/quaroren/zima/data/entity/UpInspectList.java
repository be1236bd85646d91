/*
 * Wraps a list of InspectDetail records; the list is stored by reference, not copied, and the
 * empty constructor leaves it null.
 */
package com.quaroren.zima.data.entity;

import java.util.List;

public class UpInspectList {
    private List<InspectDetail> inspects;

    public UpInspectList(){}

    public UpInspectList(List<InspectDetail> inspects) {
        this.inspects = inspects;
    }

    public List<InspectDetail> getInspects() {
        return inspects;
    }

    public void setInspects(List<InspectDetail> inspects) {
        this.inspects = inspects;
    }
}
