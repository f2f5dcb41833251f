/*
 * Holds model constants: a record type, user status and type codes, a school type tag and greeting
 * strings.
 */
package com.velderex.machine.constants;

public interface IModel {
    public static final String MACHINE_RECORD_AUDIO = "audio";
    public static final int USER_STATUS_NORMAL = 0;
    public static final int USER_TYPE_DOMAIN = 1; //机构
    public static final int USER_TYPE_STUDENT = 2;  //学生
    public static final String TYPE_NURSERY = "nurserySchool";//保育学校;

    // 早上好 上午 下午 晚上
    String[] HELLO_MSG_CH = new String[]{"早上好", "上午好","下午好", "晚上好"};
    /**
     * Parallel to HELLO_MSG_CH by index; slots 0 and 1 both read Good Morning.
     */
    String[] HELLO_MSG_EN = new String[]{"Good Morning", "Good Morning","Good Afternoon", "Good Evening"};
}
