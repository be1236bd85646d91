/*
 * Holds a work type code, the plan type it belongs to and a display name. With the no-arg
 * constructor the primitive short fields default to 0, so 0 cannot be told apart from unset; the
 * name stays null.
 */
package com.quaroren.zima.data.entity;

public class WorkType {

    private short type;
    private short planType;
    private String typeName;

    public WorkType() {
    }

    public WorkType(short type, short planType, String typeName) {
        this.type = type;
        this.planType = planType;
        this.typeName = typeName;
    }

    public short getPlanType() {
        return planType;
    }

    public short getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setPlanType(short planType) {
        this.planType = planType;
    }

    public void setType(short type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
