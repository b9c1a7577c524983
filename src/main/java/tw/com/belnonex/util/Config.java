/*
 * Process-wide settings and cached device, version and member values held in mutable static
 * fields, read and written directly by other code, so they reset whenever the process restarts.
 */
package tw.com.belnonex.util;

public class Config {

	public static boolean soundPlayEnable = true;
	public static boolean vibrateEnable = true;
	public static int vibrateType = 100;
	public static int neighboringShopDistance = 1000;
	
	// 記錄手機資訊
	public static String imei = null;
	/**
	 * Stays null until set, unlike the string fields below that start empty, so readers must check
	 * for null.
	 */
	public static String versionName = null;
	public static String lastestVersion = "";   // 新版的版本
	public static String limitVersion = "";    // App最低支援版本
	
	// 記錄會員資訊
	public static String userId = "";
	public static String nowAmt = "";
	public static String actValue = "";
	public static String emoneyValue = "";
	public static String couponValue = "";
	public static String packageValue = "";
	public static String billValue = "";
	public static String pasValue = "";
	
}
