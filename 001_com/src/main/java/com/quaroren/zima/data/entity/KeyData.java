/*
 * Mutable key record made of string identifiers, mkey, remark and name, plus an int cap. KeyMap
 * pairs one KeyData with its list of KeyLock links. The fields are public and also have plain
 * getters and setters.
 */
package com.quaroren.zima.data.entity;

/**
 * 钥匙数据
 *
 */
public class KeyData {
    public String uniqueId;
    public String mkey;
    public String remark;
    public String keyId;
    /**
     * Primitive, so cap reads 0 when it has never been set.
     */
    public int cap;
    public String keyName;

    public int getCap() {
        return cap;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getMkey() {
        return mkey;
    }

    public String getRemark() {
        return remark;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
