/*
 * Holds one picture slot for a task form: a name, phone, pid, local image path, optional raw image
 * bytes and two flags, with index giving the slot's position in a caller's array. The class only
 * stores values; each setter overwrites one field and no method checks or derives anything.
 */
package com.quaroren.zima.data.entity;

public class AddTaskPicData {

    private String pic_name;
    private String phone;
    private String pid;
    private String img_path; // 图片Path
    private boolean isOk;
    private int index; // 用于数组下标，方便操作
    private boolean isUpload;
    /**
     * Only setImg fills this; no constructor does, so it stays null until a caller supplies bytes.
     */
    private byte[] img;



    public AddTaskPicData() {

    }


    /**
     * Creates a slot that knows only its position; the strings stay null and both flags false
     * until set.
     */
    public AddTaskPicData(int index) {
        this.index = index;
    }

    /**
     * Fills every field except img; the argument list starts with the isUpload flag, not the name.
     */
    public AddTaskPicData(boolean isUpload, String pic_name, String phone, String pid, String img_path, boolean isOk, int index) {
        this.isUpload = isUpload;
        this.pic_name = pic_name;
        this.phone = phone;
        this.pid = pid;
        this.img_path = img_path;
        this.isOk = isOk;
        this.index = index;
    }

    public byte[] getImg() {
        return img;
    }

    public String getImg_path() {
        return img_path;
    }

    public int getIndex() {
        return index;
    }

    public String getPhone() {
        return phone;
    }

    public String getPic_name() {
        return pic_name;
    }

    public String getPid() {
        return pid;
    }

    public boolean isOk() {
        return isOk;
    }

    public boolean isUpload() {
        return isUpload;
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public void setImg_path(String img_path) {
        this.img_path = img_path;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPic_name(String pic_name) {
        this.pic_name = pic_name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setUpload(boolean upload) {
        isUpload = upload;
    }

    /**
     * Prints pic_name, phone, pid, img_path, isOk and index, so isUpload and the byte array never
     * appear in log output.
     */
    @Override
    public String toString() {
        return "AddTaskPicData{" +
                "pic_name='" + pic_name + '\'' +
                ", phone='" + phone + '\'' +
                ", pid='" + pid + '\'' +
                ", img_path='" + img_path + '\'' +
                ", isOk=" + isOk +
                ", index=" + index +
                '}';
    }
}
