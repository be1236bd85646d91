/*
 * Holds version data as public int and string fields with matching getters and setters: a verType,
 * three related numbers nowVer, minVer and maxVer, an update address, a detail text, and a
 * separate pair appVer and appMinVer. Setters store values without comparing them, so no ordering
 * among the numbers is enforced here.
 */
package com.quaroren.zima.data.entity;

public class VerInfo {
    public int verType;

    public int nowVer;
    public int minVer;
    public int maxVer;
    public String updateUrl;
    public String verDetail;

    /**
     * Kept apart from nowVer, minVer and maxVer; these ints read 0 until set, like every numeric
     * field in this class.
     */
    public int appVer;
    public int appMinVer;

    public int getAppMinVer() {
        return appMinVer;
    }

    public int getAppVer() {
        return appVer;
    }

    public int getMaxVer() {
        return maxVer;
    }

    public int getMinVer() {
        return minVer;
    }

    public int getNowVer() {
        return nowVer;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getVerDetail() {
        return verDetail;
    }

    public int getVerType() {
        return verType;
    }

    public void setAppMinVer(int appMinVer) {
        this.appMinVer = appMinVer;
    }

    public void setAppVer(int appVer) {
        this.appVer = appVer;
    }

    public void setMaxVer(int maxVer) {
        this.maxVer = maxVer;
    }

    public void setMinVer(int minVer) {
        this.minVer = minVer;
    }

    public void setNowVer(int nowVer) {
        this.nowVer = nowVer;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setVerDetail(String verDetail) {
        this.verDetail = verDetail;
    }

    public void setVerType(int verType) {
        this.verType = verType;
    }

    @Override
    public String toString() {
        return "VerInfo{" +
                "verType=" + verType +
                ", nowVer=" + nowVer +
                ", minVer=" + minVer +
                ", maxVer=" + maxVer +
                ", updateUrl='" + updateUrl + '\'' +
                ", verDetail='" + verDetail + '\'' +
                ", appVer=" + appVer +
                ", appMinVer=" + appMinVer +
                '}';
    }
}
