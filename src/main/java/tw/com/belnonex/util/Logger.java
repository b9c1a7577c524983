package tw.com.belnonex.util;

import android.util.Log;

/**
 * Logcat helper: the parts are joined into one message of the given priority (Log.DEBUG, INFO,
 * ERROR...).
 */
public class Logger {

	public static void log(int priority, String tag, Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		Log.println(priority, tag, sb.toString());
	}
}
