/*
 * Application entry point that installs the crash handler first and then initialises the JBUniMini
 * framework. Its builder sets logging, analytics, a custom APP_TYPE parameter and a native route
 * for the order-list page. A background thread waits for the ROOTURL setting to appear and only
 * then sets the framework's base URL. The pay and location modules are registered after init
 * returns. The running instance is exposed statically for code that lacks a context.
 */
package tw.com.belnonex;

import android.app.Application;
import android.os.Environment;

import com.dorriza.unimini.JBUniMini;
import com.calrenix.myfami.MyFamiActivity;
import com.calrenix.myfami.model.AppIniHelper;
import com.calrenix.myfami.uni.GAnalytics;
import com.calrenix.myfami.uni.UniLocationModule;
import com.calrenix.myfami.uni.UniPayModule;

import java.util.concurrent.TimeUnit;

import tw.com.belnonex.util.LogFactory;

public class InitApplication extends Application {
    private static InitApplication instance;
    public static InitApplication getInstance() {
        return instance;
    }
    public static final String LOG_TAG = "ThiefApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // Installed before any other setup so failures later in onCreate are handled and restarted
        // by CrashHandler.
        CrashHandler catchHandler = CrashHandler.getInstance();
        catchHandler.init(getApplicationContext());

        // 初始化
        JBUniMini.init(this, (builder) -> {

            // 顯示log
             LogFactory.log("vue","setLoggerEnable true");
            JBUniMini.setLoggerEnable(true);

            // Uni的統計
            LogFactory.log("vue","setUniStatistics GAnalytics");
            JBUniMini.setUniStatistics(GAnalytics.class);

            // vue端獲取自訂輸入的參數
            LogFactory.log("vue","setCustomParam APP_TYPE=MFP");
            JBUniMini.setCustomParam("APP_TYPE", "MFP");

            // 註冊點餐原生頁面
            LogFactory.log("vue","registerRoute /pages/bfood/order/order-list-page");
             JBUniMini.registerRoute("/pages/bfood/order/order-list-page", MyFamiActivity.class);
            // This value is only logged; the base URL actually set comes from the polling thread
            // below.
            String rootURL = "https://api-dev.example/";
            LogFactory.log("vue","setBaseURL:"+rootURL);

            // 等待設定中的ROOTURL可用後再設定BaseURL
            new Thread() {
                @Override
                public void run() {
                    String url = null;
                    // Polls AppIniHelper once per second, always sleeping before the first read,
                    // until ROOTURL is non-null and non-empty. Interrupts are ignored, so the
                    // thread keeps waiting for as long as the setting stays missing.
                    do {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        }catch (InterruptedException e){}
                        url = AppIniHelper.getValue("P0088", "ROOTURL");
                    } while (url == null || url.isEmpty()) ;
                    LogFactory.log("vue", "BaseURL：" + url);
                    JBUniMini.setBaseURL(url);
                }
            }.start();
        });

        // 註冊uniApp的擴展
        JBUniMini.registerModule(UniPayModule.class);
        JBUniMini.registerModule(UniLocationModule.class);
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        // Also true for read-only mounted storage, unlike isExternalStorageWritable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
