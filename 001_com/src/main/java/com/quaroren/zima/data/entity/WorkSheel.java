/*
 * Carries one work order record as a mutable bean: the owning company, station and device, lock
 * data, the applicant and reviewer, a first-level review, an allocation step, planned start and
 * end times, the completion time and place, a destination, sign-in data, and attached images and
 * workers. Every field is set and read through plain accessors, except four public String fields
 * that are used directly. No method checks a value or relates one field to another. Wrapper types
 * let each value be null when unset, and the two list fields hold whatever list the caller passes
 * in.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;
import java.util.List;

public class WorkSheel {

    /**
     * uid : id
     * companyNo : 拥有企业id
     * stationNo : 拥有站id
     * deviceNo : 拥有设备id
     * kbpwd : 开锁密码
     * lockStatus : 锁状态
     * lockStatusDetail : 锁详细标识
     * applyComNo : 申请人所属企业id
     * applyOperNo : 申请人id
     * applyTime : 申请时间
     * authComNo : 审核人所属企业id
     * authOperNo : 审核人id
     * authTime : 审核时间
     * authResult : 审核结果
     * state : 状态
     * starttime : 预计开始时间
     * endtime : 预计结束时间
     * content : 工作内容描述
     * reason : 原因
     * planType : 计划类型
     * workType : 工作类型
     * finishtime : 完成时间
     * finishB : 完成位置纬度
     * finishL : 完成位置经度
     * finishAddr : 完成位置
     * imgFiles : 图片文件
     * workers : 作业人员
     * firstAuthState : 一级审核状态
     * firstAuthOperNo : 一级审核操作人员
     * firstAuthComNo : 一级审核操作人员所在企业
     * firstAuthTime : 一级审核时间
     *
     * allocatState : 调配状态
     * allocatOperNo : 调配消息发起人的id
     * allocatComNo : 调配消息发起人的所在企业
     * allocatTime : 调配时间
     * allocatRemark : 调配备注
     *
     * carrier : 运输车头编号
     */
    private String uid;
    private String companyNo;
    private String stationNo;
    private String deviceNo;
    private String kbpwd;
    /**
     * Short wrapper rather than short, like the other status and flag fields, so it stays null
     * until set; callers that unbox it must check for null first.
     */
    private Short lockStatus;
    private String lockStatusDetail;
    private String applyComNo;
    private String applyOperNo;
    /**
     * java.sql.Timestamp, like every time field here, and each is null until set; toString prints
     * them in Timestamp's yyyy-mm-dd hh:mm:ss.f form.
     */
    private Timestamp applyTime;
    private String authComNo;
    private String authOperNo;
    private Timestamp authTime;
    private Short authResult;
    private Short state;
    private Timestamp starttime;
    private Timestamp endtime;
    private String content;// 工作内容描述
    private String reason; //原因
    private Integer planType;
    private Integer workType;
    private Timestamp finishtime;
    /**
     * finishB is the completion latitude and finishL the longitude, per the field list above; the
     * second constructor takes them in the order L then B.
     */
    private Double finishB;
    private Double finishL;
    private String finishAddr;
    /**
     * Missing from the field list above and from toString; only its own accessors read or write
     * it.
     */
    private String finishRemark;
    /**
     * The setter stores the caller's list reference and the getter hands that same list back, so
     * changes made on either side show up in this record; null is allowed and nothing is copied.
     */
    private List<ImgFile> imgFiles;
    private List<EntryWorker> workers;

    /**
     * First-level review group: state, operator, that operator's company and time, each set by its
     * own setter and independent of the authXxx fields above.
     */
    private Short firstAuthState;
    private String firstAuthOperNo;
    private String firstAuthComNo;
    private Timestamp firstAuthTime;

    /**
     * Allocation group; toString prints these in a different order, starting with allocatState,
     * then operator, company, time and remark.
     */
    private String allocatComNo;
    private String allocatOperNo;
    private String allocatRemark;
    private Short allocatState;
    private Timestamp allocatTime;

    /**
     * No destination field, and not wasteType, is printed by toString.
     */
    private String destAddr;// 目的地址
    private Double destL;
    private Double destB;
    private String wasteType; //垃圾类型

    /**
     * atHigh, signState and signTime are likewise left out of toString.
     */
    private Short atHigh;// 高空作业
    private Short signState;
    private Timestamp signTime;// 签到时间

    /**
     * Integer, so a missing carrier number is null rather than 0.
     */
    private Integer carrier;

    /**
     * 有新审核结果提醒
     */
    private Short hintFlag;

    /**
     * These four public fields have no accessors and are read and written directly; neither
     * constructor sets them and toString does not print them.
     */
    public String starttimeStamp;//缓存开始时间
    public String endtimeStamp;//缓存结束时间
    public String workerNo;
    public String mac;

    /**
     * entryUnit has accessors but is not printed by toString.
     */
    private String entryUnit;

    /**
     * Leaves every field null; the record is then filled through setters or the public fields.
     */
    public WorkSheel(){}

    /**
     * Sets only uid and the four completion fields, and all others stay null. Longitude comes
     * before latitude: new WorkSheel("a1", addr, 120.15, 30.28, ts) stores 120.15 in finishL and
     * 30.28 in finishB.
     */
    public WorkSheel(String uid, String finishAddr, Double finishL, Double finishB,
                     Timestamp finishtime) {
        this.uid = uid;
        this.finishAddr = finishAddr;
        this.finishL = finishL;
        this.finishB = finishB;
        this.finishtime = finishtime;
    }

    public String getAllocatComNo() {
        return allocatComNo;
    }

    public String getAllocatOperNo() {
        return allocatOperNo;
    }

    public String getAllocatRemark() {
        return allocatRemark;
    }

    public Short getAllocatState() {
        return allocatState;
    }

    public Timestamp getAllocatTime() {
        return allocatTime;
    }

    public String getApplyComNo() {
        return applyComNo;
    }

    public String getApplyOperNo() {
        return applyOperNo;
    }

    public Timestamp getApplyTime() {
        return applyTime;
    }

    public Short getAtHigh() {
        return atHigh;
    }

    public String getAuthComNo() {
        return authComNo;
    }

    public String getAuthOperNo() {
        return authOperNo;
    }

    public Short getAuthResult() {
        return authResult;
    }

    public Timestamp getAuthTime() {
        return authTime;
    }

    public Integer getCarrier() {
        return carrier;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public String getContent() {
        return content;
    }

    public String getDestAddr() {
        return destAddr;
    }

    public Double getDestB() {
        return destB;
    }

    public Double getDestL() {
        return destL;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public Timestamp getEndtime() {
        return endtime;
    }

    public String getEntryUnit() {
        return entryUnit;
    }

    public String getFinishAddr() {
        return finishAddr;
    }

    public Double getFinishB() {
        return finishB;
    }

    public Double getFinishL() {
        return finishL;
    }

    public Timestamp getFinishtime() {
        return finishtime;
    }

    public String getFirstAuthComNo() {
        return firstAuthComNo;
    }

    public String getFirstAuthOperNo() {
        return firstAuthOperNo;
    }

    public Short getFirstAuthState() {
        return firstAuthState;
    }

    public Timestamp getFirstAuthTime() {
        return firstAuthTime;
    }

    public Short getHintFlag() {
        return hintFlag;
    }

    /**
     * Returns the stored list itself, or null if setImgFiles was never called, so check for null
     * before iterating.
     */
    public List<ImgFile> getImgFiles() {
        return imgFiles;
    }

    public String getKbpwd() {
        return kbpwd;
    }

    public Short getLockStatus() {
        return lockStatus;
    }

    public String getLockStatusDetail() {
        return lockStatusDetail;
    }

    public Integer getPlanType() {
        return planType;
    }

    public String getReason() {
        return reason;
    }

    public Short getSignState() {
        return signState;
    }

    public Timestamp getSignTime() {
        return signTime;
    }

    public Timestamp getStarttime() {
        return starttime;
    }

    public String getFinishRemark() {
        return finishRemark;
    }

    /**
     * Returns null when state was never set, so comparing it with == against a short literal would
     * throw on unboxing.
     */
    public Short getState() {
        return state;
    }

    public String getStationNo() {
        return stationNo;
    }

    public String getUid() {
        return uid;
    }

    public String getWasteType() {
        return wasteType;
    }

    public Integer getWorkType() {
        return workType;
    }

    public List<EntryWorker> getWorkers() {
        return workers;
    }

    public void setAllocatComNo(String allocatComNo) {
        this.allocatComNo = allocatComNo;
    }

    public void setAllocatOperNo(String allocatOperNo) {
        this.allocatOperNo = allocatOperNo;
    }

    public void setAllocatRemark(String allocatRemark) {
        this.allocatRemark = allocatRemark;
    }

    public void setAllocatState(Short allocatState) {
        this.allocatState = allocatState;
    }

    public void setAllocatTime(Timestamp allocatTime) {
        this.allocatTime = allocatTime;
    }

    public void setApplyComNo(String applyComNo) {
        this.applyComNo = applyComNo;
    }

    public void setApplyOperNo(String applyOperNo) {
        this.applyOperNo = applyOperNo;
    }

    public void setApplyTime(Timestamp applyTime) {
        this.applyTime = applyTime;
    }

    public void setAtHigh(Short atHigh) {
        this.atHigh = atHigh;
    }

    public void setAuthComNo(String authComNo) {
        this.authComNo = authComNo;
    }

    public void setAuthOperNo(String authOperNo) {
        this.authOperNo = authOperNo;
    }

    public void setAuthResult(Short authResult) {
        this.authResult = authResult;
    }

    public void setAuthTime(Timestamp authTime) {
        this.authTime = authTime;
    }

    public void setCarrier(Integer carrier) {
        this.carrier = carrier;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDestAddr(String destAddr) {
        this.destAddr = destAddr;
    }

    public void setDestB(Double destB) {
        this.destB = destB;
    }

    public void setDestL(Double destL) {
        this.destL = destL;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setEndtime(Timestamp endtime) {
        this.endtime = endtime;
    }

    public void setEntryUnit(String entryUnit) {
        this.entryUnit = entryUnit;
    }

    public void setFinishAddr(String finishAddr) {
        this.finishAddr = finishAddr;
    }

    public void setFinishB(Double finishB) {
        this.finishB = finishB;
    }

    public void setFinishL(Double finishL) {
        this.finishL = finishL;
    }

    public void setFinishRemark(String finishRemark) {
        this.finishRemark = finishRemark;
    }

    public void setFinishtime(Timestamp finishtime) {
        this.finishtime = finishtime;
    }

    public void setFirstAuthComNo(String firstAuthComNo) {
        this.firstAuthComNo = firstAuthComNo;
    }

    public void setFirstAuthOperNo(String firstAuthOperNo) {
        this.firstAuthOperNo = firstAuthOperNo;
    }

    public void setFirstAuthState(Short firstAuthState) {
        this.firstAuthState = firstAuthState;
    }

    public void setFirstAuthTime(Timestamp firstAuthTime) {
        this.firstAuthTime = firstAuthTime;
    }

    public void setHintFlag(Short hintFlag) {
        this.hintFlag = hintFlag;
    }

    public void setImgFiles(List<ImgFile> imgFiles) {
        this.imgFiles = imgFiles;
    }

    /**
     * Stores the unlock password as given; it is one of the fields toString does not print.
     */
    public void setKbpwd(String kbpwd) {
        this.kbpwd = kbpwd;
    }

    public void setLockStatus(Short lockStatus) {
        this.lockStatus = lockStatus;
    }

    public void setLockStatusDetail(String lockStatusDetail) {
        this.lockStatusDetail = lockStatusDetail;
    }

    public void setPlanType(Integer planType) {
        this.planType = planType;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSignState(Short signState) {
        this.signState = signState;
    }

    public void setSignTime(Timestamp signTime) {
        this.signTime = signTime;
    }

    public void setStarttime(Timestamp starttime) {
        this.starttime = starttime;
    }

    public void setState(Short state) {
        this.state = state;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setWasteType(String wasteType) {
        this.wasteType = wasteType;
    }

    public void setWorkType(Integer workType) {
        this.workType = workType;
    }

    public void setWorkers(List<EntryWorker> workers) {
        this.workers = workers;
    }

    /**
     * Prints 34 fields in a fixed order. Not printed: kbpwd, the lock status pair, finishRemark,
     * the destination and waste fields, atHigh, the sign-in pair, hintFlag, entryUnit and the four
     * public fields.
     */
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null string prints as 'null' while a
        // null number or time prints as bare null; the two lists print through their elements' own
        // toString.
        return "WorkSheel{" +
                "uid='" + uid + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", stationNo='" + stationNo + '\'' +
                ", deviceNo='" + deviceNo + '\'' +
                ", applyComNo='" + applyComNo + '\'' +
                ", applyOperNo='" + applyOperNo + '\'' +
                ", applyTime=" + applyTime +
                ", authComNo='" + authComNo + '\'' +
                ", authOperNo='" + authOperNo + '\'' +
                ", authTime=" + authTime +
                ", authResult=" + authResult +
                ", state=" + state +
                ", starttime=" + starttime +
                ", endtime=" + endtime +
                ", content='" + content + '\'' +
                ", reason='" + reason + '\'' +
                ", planType=" + planType +
                ", workType=" + workType +
                ", finishtime=" + finishtime +
                ", finishB=" + finishB +
                ", finishL=" + finishL +
                ", finishAddr='" + finishAddr + '\'' +
                ", imgFiles=" + imgFiles +
                ", workers=" + workers +
                ", firstAuthState=" + firstAuthState +
                ", firstAuthOperNo='" + firstAuthOperNo + '\'' +
                ", firstAuthComNo='" + firstAuthComNo + '\'' +
                ", firstAuthTime=" + firstAuthTime +
                ", allocatState=" + allocatState +
                ", allocatOperNo='" + allocatOperNo + '\'' +
                ", allocatComNo='" + allocatComNo + '\'' +
                ", allocatTime=" + allocatTime +
                ", allocatRemark='" + allocatRemark + '\'' +
                ", carrier=" + carrier +
                '}';
    }
}
