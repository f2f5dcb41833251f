package com.velderex.machine.storage;

/**
 * Holds one clock-in record, as an attendance message carries it.
 */
public class CardRecord {


    private String group; //分组名称

    private long recordId; //记录id

    private String recordTime; //打卡时间

    private int userId; //用户id

    public String getGroup() {
        return group;
    }

    public int getUserId() {
        return userId;
    }
}
