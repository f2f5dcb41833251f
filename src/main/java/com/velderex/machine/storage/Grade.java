/*
 * Plain data holder for a grade row: an id, a name and a status, each written through its own
 * setter.
 */
package com.velderex.machine.storage;

/**
 * 年级（班级）信息，对应 grade 表
 */
public class Grade {

    private int gradeId;
    private String name;
    private int status;

    public void setGradeId(int gradeId) {
        this.gradeId = gradeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
