/*
 * Holds a named address string with an int type. The empty constructor leaves both strings null
 * and urlType 0, while the three-argument one sets all three at once, in the order name, address,
 * type.
 */
package com.quaroren.zima.data.entity;

public class UrlAddress {
    private String urlName;
    private String urlAddress;
    private int urlType;

    public UrlAddress(){}

    public UrlAddress(String urlName, String urlAddress, int urlType) {
        this.urlName = urlName;
        this.urlAddress = urlAddress;
        this.urlType = urlType;
    }

    public String getUrlAddress() {
        return urlAddress;
    }

    public String getUrlName() {
        return urlName;
    }

    public int getUrlType() {
        return urlType;
    }

    public void setUrlAddress(String urlAddress) {
        this.urlAddress = urlAddress;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public void setUrlType(int urlType) {
        this.urlType = urlType;
    }
}
