/*
 * Mutable record holding a boxed Integer id and four string numbers: auth operator, key, company
 * and tree. It has plain getters and setters and a toString that quotes each string field.
 */
package com.quaroren.zima.data.entity;

public class KeyDist {
    /**
     * Boxed, so getId returns null until an id is assigned.
     */
    public Integer id;
    public String authOperNo;
    public String keyNo;
    public String companyNo;
    public String treeNo;

    public String getAuthOperNo() {
        return authOperNo;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getId() {
        return id;
    }

    public String getKeyNo() {
        return keyNo;
    }

    public String getTreeNo() {
        return treeNo;
    }

    public void setAuthOperNo(String authOperNo) {
        this.authOperNo = authOperNo;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setKeyNo(String keyNo) {
        this.keyNo = keyNo;
    }

    public void setTreeNo(String treeNo) {
        this.treeNo = treeNo;
    }

    /**
     * An unset string field prints as 'null' inside its quotes, for example keyNo='null'.
     */
    @Override
    public String toString() {
        return "KeyDist{" +
                "id=" + id +
                ", authOperNo='" + authOperNo + '\'' +
                ", keyNo='" + keyNo + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", treeNo='" + treeNo + '\'' +
                '}';
    }
}
