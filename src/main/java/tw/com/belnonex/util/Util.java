/*
 * Static helpers used across the app. request encodes parameters, sends the call, records the
 * status in a per-thread slot and returns the body, which getWebContent wraps in a ResponseBean
 * with its own codes for failures. File helpers resolve every name under getLocalPath(). The AES
 * helpers share one aes method that picks ECB or CBC by whether an IV is given. The dialog helpers
 * build AlertDialogs inside runOnUi and pass button presses to a Handler.
 */
package tw.com.belnonex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calrenix.myfami.model.AppIniHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tw.com.belnonex.InitApplication;

/**
 * Shared helpers of the app: HTTP, JSON/XML, Base64 and AES, local files, dates, barcodes and
 * dialogs. The dialog helpers post to the UI thread themselves, since screens call them from
 * worker threads.
 */
public class Util {

    private static final String TAG = "Util";

    /** getWebContent mode: GET with the parameters in the query string */
    public static final int GET = 1;
    /** getWebContent mode: POST of the parameters as a form */
    public static final int POST = 2;

    /**
     * Given by getWebContent in place of an HTTP status; both are outside the three-digit range
     * HTTP uses, so callers can tell them from server answers.
     */
    public static final int STATUS_TIMEOUT = 9998;
    public static final int STATUS_FAIL = 9999;

    /**
     * Milliseconds, set separately as the connect time-out and as the read time-out.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, with Sunday at index 0.
     */
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    /** the HTTP status of the calling thread's last request */
    private static final ThreadLocal<Integer> lastStatus = new ThreadLocal<Integer>();

    /**
     * Bound to the main looper; runOnUi posts here when it is called from another thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    // ---------------------------------------------------------------- strings, JSON, XML

    public static boolean isBlank(String s) {
        // True for null, "" and text of only whitespace or control characters, since trim removes
        // them.
        return s == null || s.trim().length() == 0;
    }

    /**
     * The value as text, "" when the key is missing or null.
     */
    public static String getJSONValue(JSONObject o, String key) {
        return getJSONValue(o, key, "");
    }

    public static String getJSONValue(JSONObject o, String key, String def) {
        // isNull is checked as well, so an explicit JSON null also gives def rather than the null
        // value's text; a number such as 5 comes back as "5".
        if (o == null || !o.has(key) || o.isNull(key)) {
            return def;
        }
        return o.optString(key, def);
    }

    public static String bean2JSONStr(Map m) throws JSONException {
        // A null map becomes "{}".
        return new JSONObject(m == null ? new HashMap() : m).toString();
    }

    public static String string2Base64(String s) {
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String base642String(String s) {
        return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * The text of the first element named tag, "" when there is none.
     */
    public static String getXMLValue(String xml, String tag) {
        if (xml == null) {
            return "";
        }
        // The tag name is quoted, and attributes must follow whitespace, so tag "a" doesn't match
        // "<ab>"; the lazy group with DOTALL stops at the first closing tag, even across lines.
        // "<r><a x=\"1\"> hi </a></r>" with "a" gives "hi"; a self-closing "<a/>" doesn't match
        // and gives "".
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(2).trim() : "";
    }

    /**
     * The root element as a map entry: an element with children becomes a map, a leaf its text,
     * and siblings of one name a list in their order.
     */
    public static Map<String, Object> convertXml2Map(String xml) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Skips the declaration, comments and whitespace that come before the root element.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            result.put(parser.getName(), readXmlElement(parser));
        } catch (Exception e) {
            // On a parse error the map is returned empty, or as filled before the error.
            Logger.log(Log.ERROR, TAG, "convertXml2Map fail, exception => ", e.toString());
        }
        return result;
    }

    /**
     * Reads events up to the element's own end tag, recursing into each child. Attributes are
     * ignored, and text is kept only for leaves, untrimmed; an empty element gives "".
     * "<r><i>1</i><i>2</i><n>x</n></r>" becomes {r={i=[1, 2], n=x}}.
     */
    private static Object readXmlElement(XmlPullParser parser) throws Exception {
        Map<String, Object> children = new HashMap<String, Object>();
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object child = readXmlElement(parser);
                Object before = children.get(name);
                // A child is always a String or a Map, so a List here can only be a name already
                // seen twice or more.
                if (before instanceof List) {
                    ((List<Object>) before).add(child);
                } else {
                    // A second child of the same name turns the entry into a list of both; later
                    // ones are appended above.
                    children.put(name, before == null ? child : new ArrayList<Object>(Arrays.asList(before, child)));
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return children.isEmpty() ? text.toString() : children;
    }

    public static String getMD5HashString(byte[] data) {
        try {
            // The 16-byte digest becomes 32 lowercase hex characters; "" if MD5 can't be had.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask keeps negative bytes to two digits, e.g. -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- AES

    /**
     * AES/CBC with PKCS5 padding: the key is the first 16 bytes of rawKey, the IV the first 16
     * bytes of iv (both padded with zeros when shorter).
     */
    public static byte[] encryptAES(byte[] rawKey, byte[] iv, byte[] data) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, rawKey, iv, data);
    }

    public static byte[] decryptAES(byte[] rawKey, byte[] iv, byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, rawKey, iv, data);
    }

    private static byte[] aes(int mode, byte[] rawKey, byte[] iv, byte[] data) throws Exception {
        Cipher cipher;
        // copyOf cuts the key to 16 bytes or pads it with zeros, so this is always AES-128: a
        // 32-byte key uses only its first 16 bytes.
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(rawKey, 16), "AES");
        // A null IV selects ECB, which takes no IV; this is the mode both aesEncode(key, plain)
        // and aesDecode use.
        if (iv == null) {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
        } else {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(Arrays.copyOf(iv, 16)));
        }
        return cipher.doFinal(data);
    }

    /**
     * AES/ECB of the UTF-8 text, as Base64; "" when it fails.
     */
    public static String aesEncode(byte[] key, String plain) {
        try {
            // Encrypts the UTF-8 bytes and gives one-line Base64.
            return Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, key, null, plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "aesEncode fail, exception => ", e.toString());
            return "";
        }
    }

    public static String aesDecode(byte[] key, String cipherText) {
        try {
            // Any failure, such as bad Base64 or a padding error from a wrong key, is logged and
            // gives "".
            return new String(aes(Cipher.DECRYPT_MODE, key, null, Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "aesDecode fail, exception => ", e.toString());
            return "";
        }
    }

    /**
     * CBC form with an IV; unlike the ECB form it throws instead of returning "".
     */
    public static String aesEncode(byte[] rawKey, byte[] iv, String plain) throws Exception {
        return Base64.encodeToString(encryptAES(rawKey, iv, plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    // ---------------------------------------------------------------- HTTP

    public static boolean hasNetwork() {
        // Uses the application context; a missing ConnectivityManager or no active network gives
        // false.
        ConnectivityManager cm = (ConnectivityManager) InitApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ResponseBean getWebContent(String url) {
        return getWebContent(GET, url, null, DEFAULT_TIMEOUT);
    }

    public static ResponseBean getWebContent(String url, int timeout) {
        return getWebContent(GET, url, null, timeout);
    }

    public static ResponseBean getWebContent(int method, String url, Map<String, String> params) {
        return getWebContent(method, url, params, DEFAULT_TIMEOUT);
    }

    /**
     * Status 200.. as the server gives it, 9998 on a time-out, 9999 with the message on any other
     * failure. Never null.
     */
    public static ResponseBean getWebContent(int method, String url, Map<String, String> params, int timeout) {
        try {
            // request stores the status in lastStatus on this same thread, so it is read here
            // before another request can replace it, and requests on other threads can't mix it
            // up.
            byte[] body = request(method, url, params, timeout);
            // Error statuses are not failures here: a 404 gives ResponseBean(404, "", error body).
            return new ResponseBean(lastStatus.get(), "", new String(body, StandardCharsets.UTF_8));
        } catch (SocketTimeoutException e) {
            Logger.log(Log.ERROR, TAG, "time out: ", url);
            return new ResponseBean(STATUS_TIMEOUT, e.toString(), "");
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "request fail: ", url, ", exception => ", e.toString());
            return new ResponseBean(STATUS_FAIL, e.toString(), "");
        }
    }

    /**
     * Same as a plain GET with the default time-out; the body comes back decoded as UTF-8 text.
     */
    public static ResponseBean downloadFile(String url) {
        return getWebContent(url);
    }

    /**
     * Gives the raw body bytes whatever the status, so an error page comes back as bytes too; null
     * only when the request throws.
     */
    public static byte[] getWebFile(String url) {
        try {
            return request(GET, url, null, DEFAULT_TIMEOUT);
        } catch (Exception e) {
            Logger.log(Log.ERROR, TAG, "download fail: ", url, ", exception => ", e.toString());
            return null;
        }
    }

    private static byte[] request(int method, String url, Map<String, String> params, int timeout) throws IOException {
        String form = "";
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder writes spaces as "+": {q="a b", n=null} gives "q=a+b&n=", in the
                // map's iteration order.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            form = sb.toString();
        }
        // Any method other than POST is sent as GET, with the form added to the query using "&"
        // when the URL already has "?".
        if (method != POST && form.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        // Both time-outs share one value; the read time-out applies to each read, not to the whole
        // transfer.
        conn.setReadTimeout(timeout);
        try {
            if (method == POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = conn.getResponseCode();
            // Stored before the body is read, so the status is kept for this thread even when
            // reading then fails.
            lastStatus.set(status);
            // For 400 and above the error stream is read, so the server's error body is returned
            // rather than an exception; a missing stream gives an empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? new byte[0] : readAll(in);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads to the end in 8 KB chunks and always closes the stream, even on failure, so callers
     * must not use it afterwards.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bos.toByteArray();
    }

    /**
     * The direct download link of a shared text: the first http(s) URL in it.
     */
    public static String parseShareUrl(String sharedText) {
        Matcher m = Pattern.compile("https?://\\S+").matcher(sharedText);
        return m.find() ? m.group() : sharedText;
    }

    // ---------------------------------------------------------------- local files

    /**
     * The app's storage folder, ending with a separator.
     */
    public static String getLocalPath() {
        Context ctx = InitApplication.getInstance();
        File dir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage isn't available; internal files are
        // used then.
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Writes the stream to getLocalPath()+name (sub folders allowed) and returns its absolute path.
     */
    public static String saveFile(String name, InputStream in) {
        // The whole stream is read into memory first, then written; a file of the same name is
        // replaced.
        File file = new File(getLocalPath() + name);
        try {
            // Creates any sub folders named in name.
            file.getParentFile().mkdirs();
            byte[] data = readAll(in);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.log(Log.ERROR, TAG, "save file fail: ", name, ", exception => ", e.toString());
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The file's bytes, null when it is missing.
     */
    public static byte[] getFile(String name) {
        File file = new File(getLocalPath() + name);
        if (!file.exists()) {
            return null;
        }
        try {
            // Read failures give null as well, the same as a missing file.
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static String getFileText(String name) throws IOException {
        // Unlike getFile this throws, including FileNotFoundException for a missing file.
        return new String(readAll(new FileInputStream(getLocalPath() + name)), StandardCharsets.UTF_8);
    }

    public static boolean fileExsit(String name) {
        return new File(getLocalPath() + name).exists();
    }

    public static void delFile(String name) {
        // The result of delete isn't checked, so a missing file is silently ignored.
        new File(getLocalPath() + name).delete();
    }

    /**
     * A file from assets/, null when there is none.
     */
    public static byte[] getAssestFile(String name) {
        try {
            return readAll(InitApplication.getInstance().getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The file system path of a file: or content: uri; a content uri's document is copied into
     * getLocalPath(). Null when it can't be had.
     */
    public static String getPath(Uri uri) {
        // Only file: and content: are handled; any other scheme gives null.
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Context ctx = InitApplication.getInstance();
            String name = uri.getLastPathSegment();
            // The display name is preferred to the uri's last segment when the provider gives one.
            Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                if (c.moveToFirst() && c.getString(0) != null) {
                    name = c.getString(0);
                }
                c.close();
            }
            try {
                // getName drops any folder parts of the name, so the copy lands directly in
                // getLocalPath(), replacing a file of that name.
                return saveFile(new File(name).getName(), ctx.getContentResolver().openInputStream(uri));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dates

    public static String getTime(String pattern) {
        // Uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String getAfterDay(String pattern, int days) {
        Calendar c = Calendar.getInstance();
        // Calendar carries over month and year ends; a negative count goes back.
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /**
     * yyyyMMdd as yyyy年M月d日; the text unchanged when it is no such date.
     */
    public static String toChtDate(String date) {
        try {
            // Strict parsing rejects impossible values such as month 13 instead of rolling them
            // over.
            Date d = strictFormat("yyyyMMdd").parse(date);
            return new SimpleDateFormat("yyyy年M月d日").format(d);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Only the weekday suffix of the date, e.g. "(一)"; "" when it doesn't parse.
     */
    public static String addWeekDay(String date, SimpleDateFormat format) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(date));
            // DAY_OF_WEEK is 1 for Sunday, so index 0, "日".
            return "(" + WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1] + ")";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The ROC calendar date, e.g. 112/07/01.
     */
    public static String getTWDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The year minus 1911, padded to three digits, so a result of 99 shows as "099"; month is
        // zero-based in Calendar, hence the +1.
        return String.format("%03d/%02d/%02d", c.get(Calendar.YEAR) - 1911, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * True when the text is a real yyyyMMdd calendar date.
     */
    public static boolean checkDate(String date) {
        // The regex is needed because parse accepts text that merely starts with a date, and it
        // also rules out signs and spaces.
        if (date == null || !date.matches("\\d{8}")) {
            return false;
        }
        try {
            strictFormat("yyyyMMdd").parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static SimpleDateFormat strictFormat(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        return sdf;
    }

    // ---------------------------------------------------------------- screen, views, barcodes

    public static int dp2px(int dp) {
        // The +0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dp * InitApplication.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static void setBGColor(Drawable background, String color) {
        // A GradientDrawable keeps its shape and gets the new fill; others are tinted. A colour
        // text parseColor can't read makes it throw.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(Color.parseColor(color));
        } else if (background != null) {
            background.setTint(Color.parseColor(color));
        }
    }

    /**
     * Sets the adapter; the rows swing in from the right.
     */
    public static void addListViewSwingRightInAnim(ListView listView, BaseAdapter adapter) {
        // Each row slides from one parent width to the right into place over 300 ms.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(300);
        // A delay of 0.1 starts each row 30 ms (10% of 300) after the one before; it is set before
        // the adapter so the first layout plays it.
        listView.setLayoutAnimation(new LayoutAnimationController(anim, 0.1f));
        listView.setAdapter(adapter);
    }

    public static Bitmap genBarcode(String content) {
        return genBarcode(content, BarcodeFormat.QR_CODE, 300);
    }

    public static Bitmap genBarcode(String content, BarcodeFormat format, int size) {
        // Non-QR codes are a third as tall as wide, e.g. 300 wide and 100 high.
        return genBarcode(content, format, size, format == BarcodeFormat.QR_CODE ? size : size / 3);
    }

    /**
     * The code drawn black on white, null when it can't be encoded.
     */
    public static Bitmap genBarcode(String content, BarcodeFormat format, int width, int height) {
        try {
            // The matrix may differ from the requested size, so the bitmap takes the matrix's own
            // width and height.
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major order, as setPixels below reads it with stride w.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Logger.log(Log.ERROR, TAG, "genBarcode fail, exception => ", e.toString());
            return null;
        }
    }

    // ---------------------------------------------------------------- apps and screens

    /**
     * The launch intent of an installed app, null when it isn't installed.
     */
    public static Intent getAppStartIntent(Activity activity, String packageName) {
        return activity.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static void changeViewNoBack(Activity activity, Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        // finish removes this screen, so Back doesn't return to it.
        activity.finish();
    }

    public static boolean isFamiClub() {
        // Only the exact value "1" counts; a missing value gives false.
        return "1".equals(AppIniHelper.getValue("SYS00", AppIniHelper.ATTR_FAMICLUB_ENABLE));
    }

    // ---------------------------------------------------------------- dialogs

    public static void showConfirmDialog(Activity activity, int title, int msg, int okText, Handler okHandler, int cancelText, Handler cancelHandler) {
        // The string resources are resolved on the calling thread before the dialog is posted.
        showConfirmDialog(activity, activity.getString(title), activity.getString(msg), activity.getString(okText), okHandler,
                activity.getString(cancelText), cancelHandler);
    }

    /**
     * Two buttons; a button's handler gets a message when it is pressed, a null handler only
     * closes the dialog.
     */
    public static void showConfirmDialog(final Activity activity, final String title, final String msg, final String okText,
                                         final Handler okHandler, final String cancelText, final Handler cancelHandler) {
        runOnUi(new Runnable() {
            public void run() {
                // Not cancelable: Back and outside touches don't close it, so one of the two
                // buttons must be pressed.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                        .setPositiveButton(okText, sender(okHandler))
                        .setNegativeButton(cancelText, sender(cancelHandler)).show();
            }
        });
    }

    public static void showAlertDialog(Activity activity, String title, String msg, String btnText) {
        showAlertDialog(activity, title, msg, btnText, null);
    }

    public static void showAlertDialog(final Activity activity, final String title, final String msg, final String btnText, final Handler handler) {
        runOnUi(new Runnable() {
            public void run() {
                // This one is cancelable, so when Back closes it the handler gets no message.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                        .setPositiveButton(btnText, sender(handler)).show();
            }
        });
    }

    public static void showDialog(Activity activity, int title, int msg, int btnText) {
        showDialog(activity, activity.getString(title), activity.getString(msg), activity.getString(btnText), null);
    }

    public static void showDialog(Activity activity, String title, String msg, String btnText) {
        showDialog(activity, title, msg, btnText, null);
    }

    /**
     * One button; unlike showAlertDialog it can't be dismissed without pressing it.
     */
    public static void showDialog(final Activity activity, final String title, final String msg, final String btnText, final Handler handler) {
        runOnUi(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                        .setPositiveButton(btnText, sender(handler)).show();
            }
        });
    }

    private static DialogInterface.OnClickListener sender(final Handler handler) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The message's what is the button id, BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE
                // (-2), so one handler can serve both buttons.
                dialog.dismiss();
                if (handler != null) {
                    handler.sendEmptyMessage(which);
                }
            }
        };
    }

    private static void runOnUi(Runnable r) {
        // On the main thread the dialog is built at once; from another thread it is posted and
        // shows after the caller has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }
}
