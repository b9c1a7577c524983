/*
 * Holds one saved history record as an integer type code and four text values, with string keys
 * for a type column, four data columns and a creation-time column.
 */
package com.calrenix.myfami.model;

public class HistoryBean {

    /**
     * Type codes run 1, 2 and then 4 to 29, so 3 is not assigned here; a new code must not reuse
     * any value below, since the type is the only thing telling records apart.
     */
    public static final int TYPE_HO_HSIN_START = 1;
    public static final int TYPE_HO_HSIN_END = 2;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_TICKET_ID = 5;
    public static final int TYPE_TICKET_CAR_NO = 6;
    public static final int TYPE_VFT_ID = 7;
    public static final int TYPE_VFT_CAR_NO = 8;
    public static final int TYPE_TT_START = 9;
    public static final int TYPE_TT_END = 10;
    public static final int TYPE_ETAG_PAY = 11;
    public static final int TYPE_ETAG_GET = 12;
    public static final int TYPE_ETAG_SCAN = 13;
    public static final int TYPE_HAPPYGO_CARDNO = 14;
    public static final int TYPE_HAPPYGO_ID = 15;
    public static final int TYPE_CAR_NO = 16;
    public static final int TYPE_4_ID = 17;
    public static final int TYPE_ID = 18;
    public static final int TYPE_BIRTHDAY = 19;
    public static final int TYPE_ID2 = 20;
    public static final int TYPE_TF_TYPE = 21;
    public static final int TYPE_TF_CAR_TYPE = 22;
    public static final int TYPE_EBUS_RSV = 23;
    public static final int TYPE_S2S_GF_ACCOUNT = 24;
    public static final int TYPE_S2S_GF_TYPE = 25;
    public static final int TYPE_LAUNDRY_STORE = 26;
    public static final int TYPE_WATER_KEY = 27;
    public static final int TYPE_ALOHA_START = 28;
    public static final int TYPE_ALOHA_END = 29;

    /**
     * _C1 to _C4 match the four text fields in number, while _CREATE_TIME has no field in this
     * class to hold it.
     */
    public static final String COL_TYPE = "_TYPE";
    public static final String COL_DATA_1 = "_C1";
    public static final String COL_DATA_2 = "_C2";
    public static final String COL_DATA_3 = "_C3";
    public static final String COL_DATA_4 = "_C4";
    public static final String COL_CREATE_TIME = "_CREATE_TIME";

    /**
     * A new bean starts as TYPE_ID (18) with every text field set to an empty string, so unset
     * values read as empty rather than null.
     */
    public int type = TYPE_ID;
    public String text1 = "";
    public String text2 = "";
    public String text3 = "";
    public String text4 = "";
}
