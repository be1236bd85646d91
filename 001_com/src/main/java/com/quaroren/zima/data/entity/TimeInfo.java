/*
 * Holds a time as a Long timestamp, a text form, a dst value and a time zone value; fields are
 * public and also have accessors.
 */
package com.quaroren.zima.data.entity;

public class TimeInfo {
    /**
     * Boxed, so it is null until set, while dst and timeZone start at 0.
     */
    public Long timestamp;
    public String time;
    public int dst;
    public int timeZone;

    public int getDst() {
        return dst;
    }

    public String getTime() {
        return time;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
