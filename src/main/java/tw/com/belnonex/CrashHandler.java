/*
 * Installs itself as the process-wide uncaught-exception handler and, on a crash, schedules the
 * app's launch activity to reopen with a crash message. It then records app version and Build
 * fields together with the full stack trace to a timestamped log file, and ends the process. init
 * must run first, because it stores the context used to build the restart intent and the previous
 * default handler. Device info accumulates in a shared map that the file writer then dumps.
 */
package tw.com.belnonex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.calrenix.myfami.R;
import com.calrenix.myfami.util.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tw.com.belnonex.util.Logger;
import tw.com.belnonex.util.Util;

/**
 * 在UncaughtException處理類,當程序發生Uncaught異常的時候,有該類來接管程序,并記錄發送錯誤報告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
   public static final String TAG = "CrashHandler";
   /**
    * Created eagerly when the class loads, so getInstance never returns null.
    */
   private static CrashHandler INSTANCE = new CrashHandler();
   private Context mContext;
   private Map<String, String> infos = new HashMap<>();
   /**
    * Day of month is not zero-padded ("d"), so the 5th formats as "-5-" in the file name.
    */
   private DateFormat formatter = new SimpleDateFormat("yyyy-MM-d-HH-mm-ss");
   /**
    * Handler that was installed before init; used only when this class declines to handle the
    * crash.
    */
   private Thread.UncaughtExceptionHandler mDefaultHandler;
   public static String saveFolder = "crash";

   private CrashHandler() {
   }

   public static CrashHandler getInstance() {
      return INSTANCE;
   }

   /**
    * Must be called once before any crash; it keeps the previous default handler so it can be
    * delegated to later.
    */
   public void init(Context context) {
      mContext = context;
      mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
   }

   @Override
   public void uncaughtException(Thread thread, Throwable ex) {
      // handleException returns false only for a null throwable. Only then, and only when a
      // previous handler exists, is the crash passed on; otherwise the process is killed after a
      // two-second pause.
      if (!handleException(ex) && mDefaultHandler != null) {
         Log.e(TAG, ex.toString(), ex);
         mDefaultHandler.uncaughtException(thread, ex);
      } else {
         try {
            Thread.sleep(2000L);
         } catch (InterruptedException e) {
            Logger.log(Log.INFO, TAG, "error : " + e.toString());
         }

         Process.killProcess(Process.myPid());
         System.exit(1);
      }

   }

   private boolean handleException(Throwable ex) {
      if (ex == null) {
         return false;
      } else {
         // Use Alarm to restart app
         Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
         Bundle bundle = new Bundle();
         bundle.putString("ToastMsg",  mContext.getResources().getString(R.string.dialog_msg_err_crash));
         intent.putExtras(bundle);

         PendingIntent restartIntent = PendingIntent.getActivity(
                 mContext, 0,
                 intent,
                 PendingIntent.FLAG_IMMUTABLE
         );
         // Flag by API level: S and above use FLAG_MUTABLE, M through R use FLAG_IMMUTABLE, and
         // below M the FLAG_IMMUTABLE intent created just above is kept.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) restartIntent = PendingIntent.getActivity(
                 mContext, 0,
                 intent,
                 PendingIntent.FLAG_MUTABLE
         );
         else
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) restartIntent = PendingIntent.getActivity(
                 mContext, 0,
                 intent,
                 PendingIntent.FLAG_IMMUTABLE
         );

         AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
         // set restart delay 100ms
         mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);

         if(Const.TEST_FLAG) {
         }
         //收集設備參數信息
         collectDeviceInfo(mContext);
         //保存日志文件
         saveCrashInfo2File(ex);
         // Exits right after writing the log, so the restart alarm scheduled above is what reopens
         // the app.
         System.exit(1);

         return true;
      }
   }

   /**
    * 收集設備參數信息
    */
   public void collectDeviceInfo(Context ctx) {
      try {
         PackageManager pm = ctx.getPackageManager();
         PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                 PackageManager.GET_ACTIVITIES);
         if (pi != null) {
            String versionName = pi.versionName == null ? "null"
                    : pi.versionName;
            String versionCode = pi.versionCode + "";
            infos.put("versionName", versionName);
            infos.put("versionCode", versionCode);
         }
      } catch (PackageManager.NameNotFoundException e) {
         Logger.log(Log.INFO, TAG, "an error occured when collect package info" + e.toString());
      }
      Field[] fields = Build.class.getDeclaredFields();
      for (Field field : fields) {
         try {
            field.setAccessible(true);
            infos.put(field.getName(), field.get(null).toString());
            Logger.log(1, TAG, field.getName() + " : " + field.get(null));
         } catch (Exception e) {
            Logger.log(Log.INFO, TAG, "an error occured when collect crash info" + e.toString());
         }
      }
   }

   /**
    * 保存錯誤信息到文件中
    *
    * @return 返回文件名稱
    */
   private String saveCrashInfo2File(Throwable ex) {

      try {
         StringBuffer sb = new StringBuffer();
         for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value).append("\n");
         }

         Writer writer = new StringWriter();
         PrintWriter printWriter = new PrintWriter(writer);
         ex.printStackTrace(printWriter);
         Throwable cause = ex.getCause();
         // Each cause is printed again on its own after the top-level trace, so its stack appears
         // more than once in the file.
         while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
         }
         printWriter.close();
         String result = writer.toString();
         sb.append(result);
         String time = formatter.format(new Date());
         String fileName = "crash-" + time + ".log";
         // The log path is built by appending the file name directly to Util.getLocalPath(), and
         // missing directories are created first.
         File file = new File(Util.getLocalPath());
         if (!Environment.getExternalStorageState().equals(
                 Environment.MEDIA_MOUNTED)) {
            return null;
         }
         if (!file.exists()) {
            file.mkdirs();
         }

         FileOutputStream fos = null;
         try {
            fos = new FileOutputStream(Util.getLocalPath()
                    + fileName);
            fos.write(sb.toString().getBytes());
            fos.flush();
            return fileName;
         } catch (Exception e) {
            Logger.log(Log.INFO, TAG,
                    "an error occured while writing file..." + e.toString());
         } finally {
            try {
               if (fos != null) {
                  fos.close();
               }
            } catch (IOException ignored) {
            }
         }
      } catch (Exception e) {
      }
      return null;
   }
}
