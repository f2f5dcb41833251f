/*
 * Holds the fields read from a visitor's identity card and writes them to the visitor record
 * table. persist inserts a row, keeps the returned row id, then passes itself to UploadManager.
 * updateUploadStatus later uses that id to mark the row as uploaded. The label methods turn stored
 * dash-separated dates and the sex flag into display text. The photo path is built from the card
 * number.
 */
package com.velderex.machine.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.velderex.machine.application.MachineApplication;
import com.velderex.machine.constants.IMachine;
import com.velderex.machine.helper.UploadManager;
import com.velderex.machine.utils.FileUtils;

import java.io.File;

public class IdCardVisitor {

    /**
     * A shared StorageManager instance, used by persist for its write handle.
     */
    private static StorageManager storageManager = StorageManager.getInstance();

    /**
     * id
     */
    private long id;
    /**
     * 姓名
     */
    private String name;

    /**
     * 性别 1为男 , 0为女
     */
    private int sex;

    /**
     * 民族
     */
    private String nation;

    /**
     * 出生日期
     */
    private String birthday;

    /**
     * 地址
     */
    private String address;

    /**
     * 证件号
     */
    private String idNumber;

    /**
     * 签发机关
     */
    private String visaOffice;

    /**
     * 有效期起始日期
     */
    private String effectTimeStart;

    /**
     * 有效期终止日期
     */
    private String effectTimeEnd;


    /**
     * 最新租赁地址
     */
    private String newestAddress;

    /**
     * 访问日期
     */
    private String visitorDate;

    /**
     * 保存入库
     */
    public long persist(MachineApplication machineApplication) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("sex", sex);
        values.put("nation", nation);
        values.put("birthday", birthday);
        values.put("address", address);
        values.put("idNumber", idNumber);
        values.put("visaOffice", visaOffice);
        values.put("effectTimeStart", effectTimeStart);
        values.put("effectTimeEnd", effectTimeEnd);
        values.put("newestAddress", newestAddress);
        values.put("visitorDate", visitorDate);
        long ret = storageManager.getWriteDb().insert(IMachine.TABLE_VISITOR_RECORD, null, values);
        // SQLiteDatabase.insert returns the new row id, or -1 on error. The id is stored before
        // the upload call, so the uploader and updateUploadStatus can find the row.
        this.id = ret;
        // 添加上传
        UploadManager
                .getInstance()
                .syncUploadVisitor(this);
        return ret;
    }

    public void updateUploadStatus(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", IMachine.VISITOR_STATUS_UPLOAD);
        // Matches the row by id, so persist or setId must have set the id first. An id of 0
        // matches no row, because autoincrement ids start at 1.
        db.update(IMachine.TABLE_VISITOR_RECORD, values, "id=?", new String[]{String.valueOf(id)});
    }
    /**
     * 照片文件
     */
    public File getPhotoFile() {
        return new File(getPhotoPath());
    }

    /**
     * 照片路径
     */
    public String getPhotoPath() {
        // For example, a card number of X123 gives <visitor folder>/X123.jpg. The photo is keyed
        // by card number, not by row id.
        return FileUtils.getVisitorFolder() + File.separator +  this.idNumber  +".jpg";
    }

    /**
     * 获取性别
     */
    public String getSexLabel() {
        return (this.sex == 1) ? "男" : "女";
    }

    /**
     * 获取效期
     */
    public String getEffectiveLabel() {
        String ret;
        // The "长期" case is checked first because that value has no dashes. Indexing end[1] on it
        // would throw ArrayIndexOutOfBoundsException.
        if (this.isLongEffective()) {
            ret = "长期";
        } else {
            // Both dates must split into at least three dash-separated parts. For example,
            // "2015-03-01" and "2035-03-01" give "2015.03.01-2035.03.01".
            String[] start = this.effectTimeStart.split("-");
            String[] end = this.effectTimeEnd.split("-");
            String startLabel = start[0] + "." + start[1] + "." + start[2];
            String endLabel = end[0] + "." + end[1] + "." + end[2];
            ret = startLabel + "-" + endLabel;
        }
        return ret;
    }

    /**
     * 是否是长期有效
     */
    public boolean isLongEffective() {
        // effectTimeEnd must be non-null here, or this comparison throws a NullPointerException.
        return this.effectTimeEnd.equals("长期");
    }

    /**
     * 获取生日
     */
    public String getBirthdayLabel() {
        // For example, "1990-05-12" becomes "1990年05月12日". A birthday with fewer than three parts
        // throws.
        String[] date = this.birthday.split("-");
        return date[0] + "年" +  date[1] + "月" + date[2] + "日";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getVisaOffice() {
        return visaOffice;
    }

    public void setVisaOffice(String visaOffice) {
        this.visaOffice = visaOffice;
    }

    public String getEffectTimeStart() {
        return effectTimeStart;
    }

    public void setEffectTimeStart(String effectTimeStart) {
        this.effectTimeStart = effectTimeStart;
    }

    public String getEffectTimeEnd() {
        return effectTimeEnd;
    }

    public void setEffectTimeEnd(String effectTimeEnd) {
        this.effectTimeEnd = effectTimeEnd;
    }

    public String getNewestAddress() {
        return newestAddress;
    }

    public void setNewestAddress(String newestAddress) {
        this.newestAddress = newestAddress;
    }

    public String getVisitorDate() {
        return visitorDate;
    }

    public void setVisitorDate(String visitorDate) {
        this.visitorDate = visitorDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
