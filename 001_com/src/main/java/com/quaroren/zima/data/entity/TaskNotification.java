/*
 * Holds four per-operator counts next to the operator number. The int counts default to 0, so an
 * object from the empty constructor reports no items in any state until its setters are called.
 */
package com.quaroren.zima.data.entity;

public class TaskNotification {

    //操作员
    private String operatorNo;
    //待处理的数量
    private int pendingSize;
    //审核通过的数量
    private int approvedSize;
    //审核未通过的数量
    private int rejectedSize;
    //审核中的数量
    private int auditSize;

    public TaskNotification(){}

    /**
     * Parameter order differs from field order and four of the parameters are ints, so swapped
     * arguments still compile; new TaskNotification(1, 2, "op", 3, 4) gives rejectedSize 1,
     * auditSize 2, pendingSize 3 and approvedSize 4.
     */
    public TaskNotification(int rejectedSize, int auditSize, String operatorNo, int pendingSize, int approvedSize) {
        this.rejectedSize = rejectedSize;
        this.auditSize = auditSize;
        this.operatorNo = operatorNo;
        this.pendingSize = pendingSize;
        this.approvedSize = approvedSize;
    }

    public int getApprovedSize() {
        return approvedSize;
    }

    public int getAuditSize() {
        return auditSize;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public int getPendingSize() {
        return pendingSize;
    }

    public int getRejectedSize() {
        return rejectedSize;
    }

    public void setApprovedSize(int approvedSize) {
        this.approvedSize = approvedSize;
    }

    public void setAuditSize(int auditSize) {
        this.auditSize = auditSize;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setPendingSize(int pendingSize) {
        this.pendingSize = pendingSize;
    }

    public void setRejectedSize(int rejectedSize) {
        this.rejectedSize = rejectedSize;
    }

    @Override
    public String toString() {
        return "TaskNotification{" +
                "operatorNo='" + operatorNo + '\'' +
                ", pendingSize=" + pendingSize +
                ", approvedSize=" + approvedSize +
                ", rejectedSize=" + rejectedSize +
                ", auditSize=" + auditSize +
                '}';
    }
}
