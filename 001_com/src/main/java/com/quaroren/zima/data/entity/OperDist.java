/*
 * Links a site user to the operator who authorized it, together with its company and area site, as
 * a bean of private fields and plain accessors.
 */
package com.quaroren.zima.data.entity;

/**
 * 站点用户关系表
 */

public class OperDist {

    private Integer id;
    private String authOperNo;   //授权操作员id
    private String operatorNo;   //站点用户ID
    private String companyNo; //所属单位

    /**
     * Leaves all five fields null.
     */
    public OperDist() {
    }

    /**
     * treeNo comes last in the argument list even though its field is declared after this
     * constructor; Java resolves fields anywhere in the class body, so the assignment is valid.
     */
    public OperDist(Integer id, String authOperNo, String operatorNo, String companyNo, String treeNo) {
        this.id = id;
        this.authOperNo = authOperNo;
        this.operatorNo = operatorNo;
        this.companyNo = companyNo;
        this.treeNo = treeNo;
    }

    private String treeNo; //区域站点

    public String getAuthOperNo() {
        return authOperNo;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getId() {
        return id;
    }

    public String getOperatorNo() {
        return operatorNo;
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

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setTreeNo(String treeNo) {
        this.treeNo = treeNo;
    }
}
