/*
 * Holds a saved contact as a type code and two string values, with key names for type, name, phone
 * and creation-time columns.
 */
package com.calrenix.myfami.model;

public class HistoryUserBean {

    /**
     * Codes are not unique across groups: TYPE_S2S_TO and TYPE_LAUNDRY are both 1.
     */
    public static final int TYPE_S2S_TO = 1;
    public static final int TYPE_S2S_FROM = 2;
    public static final int TYPE_LAUNDRY = 1;
    public static final int TYPE_TICKET = 4;

    public static final String COL_TYPE = "_TYPE";
    public static final String COL_NAME = "_NAME";
    public static final String COL_PHONE = "_PHONE";
    public static final String COL_CREATE_TIME = "_CREATE_TIME";

    public int type = TYPE_S2S_TO;
    public String value1 = "";
    public String value2 = "";
}
