/*
 * Plain data holder for a machine row: an id, a name, a status and a serial number, each written
 * through its own setter without checks.
 */
package com.velderex.machine.storage;

/**
 * 设施（机器）信息，对应 machine 表
 */
public class Machine {

    private int machineId;
    private String name;
    private int status;
    private String serialNo;

    public void setMachineId(int machineId) {
        this.machineId = machineId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
