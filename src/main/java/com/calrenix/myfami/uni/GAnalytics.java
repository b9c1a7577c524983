/*
 * Forwards statistics events to Firebase Analytics. init must run before onEvent, because onEvent
 * logs through the instance that init creates. Each event's label and extra map entries are sent
 * as string parameters.
 */
package com.calrenix.myfami.uni;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorriza.unimini.module.statistics.UniStatistics;

import java.util.Map;

public class GAnalytics implements UniStatistics {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void init(Context context){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Turns collection on each time init runs.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }
    @Override
    public void onEventStart(String s, String s1) {

    }

    @Override
    public void onEventEnd(String s, String s1, Map<String, String> map) {
    }

    @Override
    public void onEventDuration(String s, String s1, long l, Map<String, String> map) {

    }

    @Override
    public void onEvent(String s, String s1, int i, Map<String, String> map) {
        Bundle bundle = new Bundle();
        // Map entries are added after this, so a map key named label overwrites this value.
        bundle.putString("label",s1);
        for (String key:map.keySet()) {
            bundle.putString(key,map.get(key));
        }
        // The first argument becomes the Firebase event name.
        mFirebaseAnalytics.logEvent(s,bundle);
    }

    @Override
    public void onPageStart(String s) {

    }

    @Override
    public void onPageEnd(String s) {

    }
}
