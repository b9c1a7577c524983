package com.dorriza.unimini;

import android.app.Activity;
import android.app.Application;

import com.dorriza.unimini.module.statistics.UniStatistics;
import com.dorriza.unimini.support.InitConfigListener;
import com.dorriza.unimini.support.LoginCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Stand-in for the uni-app mini-program wrapper (a mini-program engine, not served). It records
 * what the app gives it (routes, modules, custom params, base URL, statistics class, the pages
 * asked for and the events sent) and runs no mini-program: no mini-program is running, so
 * sendEvent is never delivered.
 */
public class JBUniMini {

    public static boolean loggerEnable;
    public static Class<? extends UniStatistics> statistics;
    public static String baseURL;
    public static String loginUser;
    public static final Map<String, String> customParams = new HashMap<String, String>();
    public static final Map<String, Class<? extends Activity>> routes = new HashMap<String, Class<? extends Activity>>();
    public static final List<Class<? extends UniModule>> modules = new ArrayList<Class<? extends UniModule>>();
    /** the pages asked for, "appId" or "appId path" */
    public static final List<String> openedPages = new ArrayList<String>();
    /** the events sent, "appId event data" */
    public static final List<String> sentEvents = new ArrayList<String>();

    public static void init(Application app, InitConfigListener listener) {
        listener.config(new DCSDKInitConfig.Builder());
    }

    public static void setLoggerEnable(boolean enable) {
        loggerEnable = enable;
    }

    public static void setUniStatistics(Class<? extends UniStatistics> cls) {
        statistics = cls;
    }

    public static void setCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public static void registerRoute(String path, Class<? extends Activity> activity) {
        routes.put(path, activity);
    }

    public static void setBaseURL(String url) {
        baseURL = url;
    }

    public static void registerModule(Class<? extends UniModule> module) {
        modules.add(module);
    }

    public static boolean sendEvent(String appId, String event, JSONObject data) {
        sentEvents.add(appId + " " + event + " " + data);
        return false;
    }

    public static UniApp getUniApp(String appId) {
        return new UniApp(appId);
    }

    public static void toUniPage(Activity activity, String appId) {
        openedPages.add(appId);
    }

    public static void toUniPage(Activity activity, String appId, String path) {
        openedPages.add(appId + " " + path);
    }

    public static void login(String user, LoginCallback callback) {
        loginUser = user;
        callback.callback(0, null);
    }

    public static class UniApp {
        private final String appId;

        UniApp(String appId) {
            this.appId = appId;
        }

        public void showUniMP() {
            openedPages.add(appId);
        }
    }
}
