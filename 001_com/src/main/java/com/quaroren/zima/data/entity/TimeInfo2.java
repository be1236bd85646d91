/*
 * Stores two parallel groups of the same four time values, one per side, plus a ticker string. It
 * only holds them: any comparison or offset between the two sides is worked out by its callers,
 * and every field is private behind a getter and setter.
 */
package com.quaroren.zima.data.entity;

public class TimeInfo2 {
    // 手机时区信息
    private int zone;
    // 手机夏令时标志
    private int dst;
    // 手机时间字符串
    private String time;
    // 手机时间戳
    private Long timestamp;

    // 服务器时区信息
    private int cloudZone;
    // 服务器夏令时信息
    private int cloudDst;
    // 服务器时间字符串
    private String cloudTime;
    // 服务器时间戳
    private Long cloudTimestamp;

    // 时间戳对应的标识符
    private String ticker;

    public int getCloudDst() {
        return cloudDst;
    }

    public String getCloudTime() {
        return cloudTime;
    }

    /**
     * Timestamps are boxed Longs and return null until set, while the int zone and dst fields read
     * 0 when unset, the same as a real 0.
     */
    public Long getCloudTimestamp() {
        return cloudTimestamp;
    }

    public int getCloudZone() {
        return cloudZone;
    }

    public int getDst() {
        return dst;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTime() {
        return time;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public int getZone() {
        return zone;
    }

    public void setCloudDst(int cloudDst) {
        this.cloudDst = cloudDst;
    }

    public void setCloudTime(String cloudTime) {
        this.cloudTime = cloudTime;
    }

    public void setCloudTimestamp(Long cloudTimestamp) {
        this.cloudTimestamp = cloudTimestamp;
    }

    public void setCloudZone(int cloudZone) {
        this.cloudZone = cloudZone;
    }

    public void setDst(int dst) {
        this.dst = dst;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
