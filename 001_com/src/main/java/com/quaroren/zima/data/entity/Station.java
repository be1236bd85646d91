/*
 * Holds one station as plain mutable values: string identifiers stationNo, companyNo, sno and
 * sno2, two names, a Short state and Double values lng, lat and alt. Every field is a reference or
 * boxed type, so any of them can be null, and each setter stores its argument unchecked. Station2
 * wraps an instance of it together with selection state.
 */
package com.quaroren.zima.data.entity;

public class Station {
    private String stationNo;
    private String companyNo;
    private String stationName;
    private String stationAb;
    /**
     * Boxed Short, so a caller that unboxes getState() into a short gets a NullPointerException
     * while it is unset.
     */
    private Short state;
    /**
     * Boxed Doubles follow the same rule: an unset value reads as null, not 0.0.
     */
    private Double lng;
    private Double lat;
    private Double alt;
    private String sno;
    private String sno2;

    public Double getAlt() {
        return alt;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getSno() {
        return sno;
    }

    public String getSno2() {
        return sno2;
    }

    public Short getState() {
        return state;
    }

    public String getStationAb() {
        return stationAb;
    }

    public String getStationName() {
        return stationName;
    }

    public String getStationNo() {
        return stationNo;
    }

    public void setAlt(Double alt) {
        this.alt = alt;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setSno(String sno) {
        this.sno = sno;
    }

    public void setSno2(String sno2) {
        this.sno2 = sno2;
    }

    public void setState(Short state) {
        this.state = state;
    }

    public void setStationAb(String stationAb) {
        this.stationAb = stationAb;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    @Override
    public String toString() {
        return "Station{" +
                "stationNo='" + stationNo + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", stationName='" + stationName + '\'' +
                ", stationAb='" + stationAb + '\'' +
                ", state=" + state +
                ", lng=" + lng +
                ", lat=" + lat +
                ", alt=" + alt +
                ", sno='" + sno + '\'' +
                '}';
    }
}
