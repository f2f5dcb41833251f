/*
 * String keys for stored settings: sync and check times, a history upload flag, a serial number,
 * visitor and video display switches, a Bluetooth address, and domain id, name and type.
 */
package com.velderex.machine.logic;

public interface IPropsKeys {

    String PROPS_LAST_SYNC = "props_lastsync";
    String PROPS_LATEST_CHECK_TIME = "latest_checkTime";
    String PROPS_LATEST_TASK_TIME = "latest_task_checkTime";

    String PROPS_HISTORY_UPLOADED = "history_uploaded";

    String PROPS_SERIAL_NO = "props_serialno";

    String PROPS_SHOW_VISITOR = "show_visitor";
    String PROPS_SHOW_VIDEO = "show_video";
    String PROPS_BLUETOOTH_ADDRESS = "bluetooh_address";

    String PROPS_DOMAIN_ID = "domain_id";
    String PROPS_DOMAIN_NAME = "domain_name";
    String PROPS_DOMAIN_TYPE = "domain_type";


}
