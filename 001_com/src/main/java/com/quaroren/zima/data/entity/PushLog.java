/*
 * Records one push message for an operator in a company: its text, creation and push times, a
 * state code and a device code. It is a plain bean of private fields with getters and setters and
 * no checks.
 */
package com.quaroren.zima.data.entity;

public class PushLog {
    /**
     * id, pushState and pushDevice are primitive ints that read 0 until set, so a stored 0 cannot
     * be told apart from an unset value.
     */
    private int id;
    private String companyNo;
    private String operatorNo;
    private String pushText;
    /**
     * createTime and pushTime are Strings, not timestamps, so their format and order are whatever
     * callers store.
     */
    private String createTime;
    private String pushTime;
    private int pushState;//1 :真机离线  2：邮件
    /**
     * pushDevice has no list of codes here, unlike pushState.
     */
    private int pushDevice;



    public String getCompanyNo() {
        return companyNo;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public int getPushDevice() {
        return pushDevice;
    }

    public int getPushState() {
        return pushState;
    }

    public String getPushText() {
        return pushText;
    }

    public String getPushTime() {
        return pushTime;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setPushDevice(int pushDevice) {
        this.pushDevice = pushDevice;
    }

    public void setPushState(int pushState) {
        this.pushState = pushState;
    }

    public void setPushText(String pushText) {
        this.pushText = pushText;
    }

    public void setPushTime(String pushTime) {
        this.pushTime = pushTime;
    }

    @Override
    public String toString() {
        // Prints all eight fields in declaration order, quoting the Strings.
        return "PushLog{" +
                "id=" + id +
                ", companyNo='" + companyNo + '\'' +
                ", operatorNo='" + operatorNo + '\'' +
                ", pushText='" + pushText + '\'' +
                ", createTime='" + createTime + '\'' +
                ", pushTime='" + pushTime + '\'' +
                ", pushState=" + pushState +
                ", pushDevice=" + pushDevice +
                '}';
    }
}
