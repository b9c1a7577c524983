package com.dorriza.unimini.module.statistics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the mini-program wrapper's statistics hook (the wrapper SDK is not served).
 */
public interface UniStatistics {
    void init(Context context);

    void onEventStart(String name, String label);

    void onEventEnd(String name, String label, Map<String, String> map);

    void onEventDuration(String name, String label, long duration, Map<String, String> map);

    void onEvent(String name, String label, int count, Map<String, String> map);

    void onPageStart(String page);

    void onPageEnd(String page);
}
