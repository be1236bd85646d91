package com.quaroren.zima.data.entity;

public class WorkUnit {

    /**
     * unitNo : 用工单位系统号
     * name :用工单位名称
     * phone : 用工单位电话
     * contact :用工单位联系人
     * creator :创建人
     */

    public String unitNo;
    public String name;
    public String phone;
    public String contact;
    public String creator;
}
