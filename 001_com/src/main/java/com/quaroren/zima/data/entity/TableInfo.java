/*
 * Holds one table record: an Integer id, a table name, a Short type and a java.sql.Timestamp of
 * its update time, all nullable.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class TableInfo {
    private Integer id;
    private String tbName;
    private Short tbType;
    private Timestamp updateTime;

    public Integer getId() {
        return id;
    }

    public String getTbName() {
        return tbName;
    }

    public Short getTbType() {
        return tbType;
    }

    /**
     * Returns the stored Timestamp itself; Timestamp is mutable, so changing the returned object
     * changes this record too.
     */
    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setTbName(String tbName) {
        this.tbName = tbName;
    }

    public void setTbType(Short tbType) {
        this.tbType = tbType;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }
}
