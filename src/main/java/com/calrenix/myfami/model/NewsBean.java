/*
 * Holds one news item read from a JSON object, keeping its name, dates, sort key, icon, summary,
 * type and picture link as given and turning the caret markers in its content into line breaks.
 */
package com.calrenix.myfami.model;

import org.json.JSONObject;

import tw.com.belnonex.util.Util;

public class NewsBean {

    // DB 資料
    public static final String ACT_SN = "NEWS_SN"; // 活動sn
    public static final String ACT_NAME = "NEWS_NAME"; // 活動名稱
    public static final String ACT_BDT = "NEWS_BDT"; // 活動啟始日期
    public static final String ACT_EDT = "NEWS_EDT"; // 活動結束日期
    public static final String ACT_SORT = "NEWS_SORT"; // 排序
    public static final String ACT_ICON_URL = "NEWS_ICON_URL"; // 活動圖片檔
    public static final String ACT_INFO = "NEWS_INFO"; // 活動簡述
    public static final String ACT_CONTENT = "NEWS_CONTENT"; // 活動內容
    public static final String ACT_NEWS_TYPE = "NEWS_TYPE";
    public static final String ACT_YOUTUBE_PIC_URL = "YOUTUBE_PIC_URL";

    /**
     * All fields are copied as strings; only content is changed after it is read.
     */
    public String sn, name, bDT, eDT, sort, iconUrl, info, content, newsType, youtubePicUrl;

    public NewsBean(JSONObject actData) {
        sn = Util.getJSONValue(actData, ACT_SN);
        name = Util.getJSONValue(actData, ACT_NAME);
        bDT = Util.getJSONValue(actData, ACT_BDT);
        eDT = Util.getJSONValue(actData, ACT_EDT);
        sort = Util.getJSONValue(actData, ACT_SORT);
        iconUrl = Util.getJSONValue(actData, ACT_ICON_URL);
        info = Util.getJSONValue(actData, ACT_INFO);
        // Each ^ becomes a newline, so "A^B" turns into A and B on two lines; the pattern needs
        // \\^ because a bare ^ is a regex anchor that matches only the start of input.
        content = Util.getJSONValue(actData, ACT_CONTENT).replaceAll("\\^", "\n");
        newsType = Util.getJSONValue(actData, ACT_NEWS_TYPE);
        youtubePicUrl = Util.getJSONValue(actData, ACT_YOUTUBE_PIC_URL);
    }
}
