/*
 * Grants one function permission to an operator: funcLevel groups the area, funcType picks the
 * function and funcValue carries its value. Every field is a reference type and reads null until
 * set.
 */
package com.quaroren.zima.data.entity;

/**
 * 操作员功能权限表
 */

public class OperFuncAuth {
    private Integer id;
    private String operatorNo;
    private Integer funcType;

    /**
     * funcLevel and funcValue are declared at the end of the class; Java lets the accessors above
     * use them regardless of position.
     */
    public Integer getFuncLevel() {
        return funcLevel;
    }

    public Integer getFuncType() {
        return funcType;
    }

    public String getFuncValue() {
        return funcValue;
    }

    public Integer getId() {
        return id;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public void setFuncLevel(Integer funcLevel) {
        this.funcLevel = funcLevel;
    }

    public void setFuncType(Integer funcType) {
        this.funcType = funcType;
    }

    public void setFuncValue(String funcValue) {
        this.funcValue = funcValue;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public OperFuncAuth() {
    }

    private Integer funcLevel; //0操作员功能 1：站点功能 2：设备管理功能 3：事务管理功能 4：钥匙管理功能 5：系统功能管理 6：维护报警管理 7：APP功能权限
    private String funcValue; //功能数值

    @Override
    public String toString() {

        // Prints all five fields, placing funcLevel after funcType even though it is declared
        // later.
        return "OperFuncAuth{" +
                "id=" + id +
                ", operatorNo='" + operatorNo + '\'' +
                ", funcType=" + funcType +
                ", funcLevel=" + funcLevel +
                ", funcValue='" + funcValue + '\'' +
                '}';
    }
}
