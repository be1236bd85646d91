/*
 * Carries a result as an int ret, an int errorCode, two text fields and a payload of the generic
 * type T. Every field is public and also has a plain getter and setter, so both paths read and
 * write the same value, and nothing is checked on set.
 */
package com.quaroren.zima.data.entity;

public class RetInfo<T> {
    /**
     * 返回码
     */
    public int ret;
    /**
     * 详细错误码
     */
    public int errorCode;
    /**
     * 返回简短描述
     */
    public String error;
    /**
     * 返回详细描述
     */
    public String detail;
    /**
     * 返回参数
     */
    public T object;

    @Override
    public String toString() {
        return "RetInfo{" +
                "ret=" + ret +
                ", errorCode=" + errorCode +
                ", error='" + error + '\'' +
                ", detail='" + detail + '\'' +
                ", object=" + object +
                '}';
    }

    public String getDetail() {
        return detail;
    }

    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public T getObject() {
        return object;
    }

    public int getRet() {
        return ret;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }
}
