package com.velderex.machine.storage;

/**
 * 年级（班级）信息，对应 grade 表
 */
public class Grade {

    private int gradeId;
    private String name;
    private int status;

    public int getGradeId() {
        return gradeId;
    }

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
