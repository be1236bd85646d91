/*
 * Tracks one photo by its index, file path, success flag and uuid, and is built either empty or
 * all at once through the four-argument constructor.
 */
package com.quaroren.zima.data.entity;

/**
 * 照片数据
 */

public class PhotoData {
    private int imgIndex;
    private String path;
    private boolean isOk;
    private String uuid;

    public PhotoData() {
    }

    /**
     * Arguments follow field order (index, path, flag, uuid); path and uuid are both Strings, so
     * swapping them still compiles.
     */
    public PhotoData(int imgIndex, String path, boolean isOk, String uuid) {
        this.imgIndex = imgIndex;
        this.path = path;
        this.isOk = isOk;
        this.uuid = uuid;
    }

    public int getImgIndex() {
        return imgIndex;
    }

    public String getPath() {
        return path;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * The boolean field isOk is exposed through isOk() and setOk(), which is the JavaBeans naming
     * for a boolean property called ok.
     */
    public boolean isOk() {
        return isOk;
    }

    public void setImgIndex(int imgIndex) {
        this.imgIndex = imgIndex;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "PhotoData{" +
                "imgIndex=" + imgIndex +
                ", path='" + path + '\'' +
                ", isOk=" + isOk +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
