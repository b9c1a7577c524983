/*
 * Runs a native ID-card recognizer over the JPEG bytes of a CGImage and reports the recognized
 * fields as a JSON string through a CGRecognizerCallback. init, given an Activity under the key
 * "activity", initializes the native engine with the app data directory and copies six data files
 * there from assets; initialized becomes true only if every copy succeeds. execute passes the
 * image bytes and configKey to JNIIDCARD, decodes the returned short buffer into IdCardField
 * records and turns them into labelled Name/Content objects through buildFieldList. Missing setup
 * or native classes give code 25001 through callback.error; a negative native result is sent
 * through callback.success with that code.
 */
package core_d;

import android.app.Activity;
import android.content.Context;

import com.changingtec.cgimagerecognitioncore.control.CGImage;
import com.changingtec.cgimagerecognitioncore.control.recognizer.CGRecognizer;
import com.changingtec.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;
import com.changingtec.loggercore.CGLogger;
import com.penpower.idcard.JNIIDCARD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdCardRecognizer extends CGRecognizer {

    public static long key = -6484652864144645678L;
    public boolean initialized = false;
    public String configKey;
    public static short[][] data = new short[][]{{19, -64, 42, 90, 115, 97, 28, -91, 52, 69}, {13, 41, 82, 127, 108, 71, 5, 79, 73, 112}, {11, 107, 35, 97, 15, 100, 10, 104, 16, 44}, {123, 94, -33, 40, 51, 126, -93, 106, 20, 97}, {113, -116, 26, 67, -108, 58, -65, 8, 53, 65}, {11, 29, -21, 48, 84, 118, 49, 112, 120, 64}, {112, 33, 125, 70, 54, -24, 3, 68, 3, 2}, {36, -89, 81, 28, 120, 86, 120, 50, 55, 41}, {39, 5, -79, 8, 62, 47, 35, -17, 115, 114}, {105, 37, 120, 48, 80, 95, 116, 52, 97, 101}};

    public IdCardRecognizer(CGImage image) {
        this.image = image;
        // Computed once per instance from the static table and key and trimmed; execute passes it
        // to the native call as bytes.
        this.configKey = core_e.core_a_2.core_a(data, key).trim();
    }

    /**
     * Copies assets/Data/<old> to the same name in the app data directory, overwriting any
     * existing file, and returns 0 on success or -1 if opening, reading, writing or closing the
     * output fails.
     */
    public final int copyAsset(Context ctx, int mode, String old) {
        //預設會寫入到App的私有目錄
        FileOutputStream myOutput = null;
        InputStream myInput = null;
        File file;
        String outFileName = ctx.getApplicationInfo().dataDir + "/" + old;
        file = new File(outFileName);
        //取得assets裡面的檔案名稱，必須與原檔的名稱相同
        String inFileName = "Data/" + old;
        byte[] buffer = new byte[0xffff];
        int length;
        int result = 0;
        try {
            myOutput = new FileOutputStream(file);
            myInput = ctx.getAssets().open(inFileName);
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes read, up to the 65535-byte buffer.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        } catch (Exception e) {
            CGLogger.e("Client recognizer copy data error : " + e.getMessage());
            result = -1;
        } finally {
            // A failed output close counts as a failed copy, while a failed input close below is
            // only logged.
            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException ioe) {
                    CGLogger.e("Client recognizer copy data error : " + ioe.getMessage());
                    result = -1;
                }
            }
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException ie) {
                    CGLogger.e("Client recognizer copy data error : " + ie.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Builds one Name/Content object per field in order, labelled by the native field id.
     */
    public final JSONArray buildFieldList(IdCardResult result) throws JSONException {
        JSONArray currentFieldList = new JSONArray();
        for (IdCardField item : result.fields) {
            JSONObject field = new JSONObject();
            switch (item.id) {
                case 5051:  //姓名
                    field.put("Name", "姓名");
                    field.put("Content", item.content);
                    break;
                case 6005:
                    field.put("Name", "出生年月日");
                    field.put("Content", item.content);
                    break;
                case 6004:
                    field.put("Name", "性別");
                    field.put("Content", item.content);
                    break;

                case 6011:
                    field.put("Name", "發證資訊");
                    field.put("Content", item.content);

                    String result_str = item.content;
                    // Group 1 is greedy, so it runs to the last opening parenthesis still followed
                    // by text after a closing one, e.g. "A(B)C" gives A, B, C; text with nothing
                    // after ")" does not match and only the combined entry is added.
                    Pattern p = Pattern.compile("(.+)\\((.+)\\)(.+)");
                    Matcher m = p.matcher(result_str);
                    if (m.find()) {
                        //i=0, m.group(0) => 第一個元素整串結果 EX:YYYY/M/D(Place)XXXX
                        //i=1, m.group(1) => YYYY/M/D
                        //i=2, m.group(2) => Place
                        //i=3, m.group(3) => XXXX
                        JSONObject fieldIssueDate = new JSONObject();
                        JSONObject fieldIssuePlace = new JSONObject();
                        JSONObject fieldIssueType = new JSONObject();

                        fieldIssueDate.put("Name", "發證日期");
                        fieldIssueDate.put("Content", m.group(1));
                        fieldIssuePlace.put("Name", "發證地點");
                        fieldIssuePlace.put("Content", m.group(2));
                        fieldIssueType.put("Name", "領補換類別");
                        fieldIssueType.put("Content", m.group(3));

                        //push 3 items for date place and type
                        currentFieldList.put(fieldIssueDate);
                        currentFieldList.put(fieldIssuePlace);
                        currentFieldList.put(fieldIssueType);
                    }
                    break;
                case 6010: //身份証字號
                    field.put("Name", "統一編號");
                    field.put("Content", item.content);
                    break;
                case 6001:
                    field.put("Name", "父");
                    field.put("Content", item.content);
                    break;
                case 6002:
                    field.put("Name", "母");
                    field.put("Content", item.content);
                    break;
                case 6007:
                    field.put("Name", "配偶");
                    field.put("Content", item.content);
                    break;
                case 6008:
                    field.put("Name", "役別");
                    field.put("Content", item.content);
                    break;
                case 6009:
                    field.put("Name", "出生地");
                    field.put("Content", item.content);
                    break;
                case 5054:
                    field.put("Name", "住址");
                    field.put("Content", item.content);
                    break;
                case 6012:
                    field.put("Name", "Barcode");
                    field.put("Content", item.content);
                    break;
                // Ids not listed here still append an object, but with no Name or Content keys.
                default:
                    break;
            }

            currentFieldList.put(field);
        }
        return currentFieldList;
    }

    /**
     * Only logs whether every expected data file is present in the data directory; it does not
     * change initialized or the return codes.
     */
    public final void checkLibraries(Activity activity) {
        String filePath = activity.getApplicationInfo().dataDir;
        File files_list = new File(filePath);
        File[] files = files_list.listFiles();

        ArrayList<String> current_library_list = new ArrayList<String>();
        ArrayList<String> library_list = new ArrayList<String>();
        library_list.add("bphrase1.big");
        library_list.add("cocr_dts");
        library_list.add("cocr_trad");
        library_list.add("cocr_trad1");
        library_list.add("phb5.dat");
        library_list.add("tab_b5.dat");

        for (File f : files) {
            current_library_list.add(f.getName());
        }

        if (current_library_list.containsAll(library_list)) {
            CGLogger.i("[Reco]Library load complete");
        } else {
            CGLogger.i("[Reco]Library load uncompleted");
        }
    }

    @Override
    public void execute(CGRecognizerCallback callback) {
        JSONObject rs = new JSONObject();
        try {
            rs.put("Direction", "");
            rs.put("ImageID", "");
            rs.put("CardType", "IDCard");
            // CardSide is set only for modes 1 and 0; any other mode leaves the key out.
            if (image.getMode() == 1) {
                rs.put("CardSide", "back");
            }
            if (image.getMode() == 0) {
                rs.put("CardSide", "front");
            }

            // init must have succeeded first; otherwise the error is reported and recognition is
            // skipped.
            if (!initialized) {
                rs.put("Code", 25001);
                rs.put("Describe", "辨識核心未初始化，辨識失敗");
                callback.error(25001, rs.toString());
                return;
            }

            int ret;
            // The native call fills at most 1024 shorts; the same size is passed as the limit.
            short[] pResBuf = new short[1024];

            try {
                // NoClassDefFoundError is caught along with exceptions, so absent native classes
                // become a 25001 error instead of a crash.
                ret = JNIIDCARD.IDCard_Understanding_Jpeg_Buffer(image.getByteArray(), image.getByteArray().length, pResBuf, 1024, configKey.getBytes());
            } catch (NoClassDefFoundError | Exception e) {
                //缺少必要元件
                rs.put("Code", 25001);
                rs.put("Describe", "缺少必要元件，辨識失敗");
                callback.error(25001, rs.toString());
                return;
            }
            CGLogger.d("Penpower", "IDCard_Understanding result=" + ret);
            IdCardResult items = new IdCardResult();
            if (ret < 0) {
                // A negative native result still goes to callback.success, with an empty FieldList
                // and that result as Code.
                rs.put("FieldList", buildFieldList(items));
                rs.put("Code", ret);
                rs.put("Describe", "辨識失敗");
            } else {
                int j;
                int i;
                // 每筆資料依序為：欄位ID、字元數、字元內容
                for (i = 0; (i < 1024) && (pResBuf[i] != 0); i++) {
                    IdCardField item = new IdCardField();//new item!!!
                    try {

                        item.id = pResBuf[i];
                        i++;
                        short length = pResBuf[i];
                        String result = "";
                        for (j = 0; j < length; j++) {
                            result = result + (char) pResBuf[++i];
                        }
                        item.content = result.trim();
                        CGLogger.d("Penpower", "result=" + result.trim());
                        items.fields.add(item);
                    } catch (Exception e) {
                        // A length running past index 1023 throws here; the partial item is not
                        // added and i is already at least 1024, so the loop ends.
                        CGLogger.d("Penpower", "Max is 1024------------->i= " + (i + 1));
                    }
                }
                rs.put("FieldList", buildFieldList(items));
                rs.put("Code", 0);
                rs.put("Describe", "辨識成功");
            }

            callback.success(rs.toString());
        } catch (Exception e) {
            // A JSONException or other failure here is only printed; the callback is not called.
            e.printStackTrace();
        }
    }

    @Override
    public int init(Map<String, Object> params) {
        try {
            // Without an Activity the code becomes 25016 and initialized is left unchanged.
            Object obj = params.get("activity");
            if (obj instanceof Activity) {
                Activity activity = (Activity) obj;
                String filePath = activity.getApplicationInfo().dataDir + "/";
                JNIIDCARD.Init(filePath.getBytes());
                // Each copyAsset returns 0 or -1, so OR-ing them leaves 0 only if all six copies
                // succeed, e.g. 0 | -1 | 0 = -1.
                int copyResult = 0;
                copyResult |= copyAsset(activity, 0, "bphrase1.big");
                copyResult |= copyAsset(activity, 0, "cocr_dts");
                copyResult |= copyAsset(activity, 0, "cocr_trad");
                copyResult |= copyAsset(activity, 0, "cocr_trad1");
                copyResult |= copyAsset(activity, 0, "phb5.dat");
                copyResult |= copyAsset(activity, 0, "tab_b5.dat");
                checkLibraries(activity);
                if (copyResult != 0) {
                    CGLogger.e("Recognizer not init complete");
                    this.initialized = false;
                    errorCode = 25016; // Reco not init complete
                    return errorCode;
                }
                this.initialized = true;
                errorCode = 0; // Reco init OK

            } else {
                CGLogger.e("Recognizer not init complete");
                errorCode = 25016; // Reco not init complete
            }

        } catch (NoClassDefFoundError | Exception e) {
            // On an exception, including missing native classes, initialized is not set and
            // errorCode keeps whatever value it held before.
            CGLogger.e("Recognizer init fail: " + e.getMessage());
        }
        return errorCode;

    }
}
