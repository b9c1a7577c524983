package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * eTag (P0018, P0019, P0020, P0026) and cloud print (P0013).
 * eTag: accounts by plate and ID (BALANCE_QRY for MMK_ID KT6/KTD gives the balance, the top-up
 * limits 100..1000 and a transaction number); the top-up (FAMI_ORDER KT6/KTD) must quote that
 * transaction once, an amount within the limits in hundreds, and goes into the bill; unpaid tolls
 * (KT1, plate and the ID's last four) and the tag order (KT9) go into the bill once.
 * Cloud print: UPLOAD_DOC takes the app's multipart body (its separators are commas), refuses an
 * empty file (5002), one over 5 MB (5003) or of a type it can't print (5004), and stores the
 * document under a new 11-digit PINCODE valid from today for three days; FAMI_ORDER logs a stored
 * PINCODE into the bill.
 */
public class TollArea {

    /** plate|ID -> balance, unpaid tolls, tag id */
    static final Map<String, String[]> TAGS = new HashMap<String, String[]>();
    static final String PRINTABLE = ".jpg.bmp.gif.png.tif.doc.docx.ppt.pptx.xls.xlsx.txt.ini.csv.pdf";

    static {
        TAGS.put("ABC-1234|A123456789", new String[]{"350", "128", "OBU0001"});
        TAGS.put("KLM-5678|12345678", new String[]{"1200", "0", "OBU0002"});
    }

    private final StubServer server;
    /** transaction number -> plate|ID, while unused */
    private final Map<String, String> transactions = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> billed = new ConcurrentHashMap<String, Boolean>();
    /** PINCODE -> stored file name */
    public final Map<String, String> documents = new ConcurrentHashMap<String, String>();
    public final Map<String, String> printLog = new ConcurrentHashMap<String, String>();
    private final AtomicInteger sequence = new AtomicInteger(100);

    TollArea(StubServer server) {
        this.server = server;
        for (String app : new String[]{"P0018", "P0019", "P0020", "P0026"}) {
            server.route("/api/" + app + "/BALANCE_QRY", req -> balance(Json.info(req)));
            server.route("/api/" + app + "/FAMI_ORDER", req -> order(Json.info(req)));
        }
        server.route("/api/P0013/UPLOAD_DOC", this::upload);
        server.route("/api/P0013/FAMI_ORDER", req -> {
            JsonObject info = Json.info(req);
            JsonObject m = server.members.member(info);
            if (m == null) {
                return Json.status("1000", "TOKEN 異常", null);
            }
            if (!documents.containsKey(Json.str(info, "PINCODE"))) {
                return Json.status("9001", "查無文件", null);
            }
            printLog.put(Json.str(info, "PINCODE"), Json.str(info, "FILE_NAME"));
            MemberArea.addBills(m, 1, info);
            return Json.status("0000", "", null);
        });
    }

    private static String key(JsonObject info) {
        return Json.str(info, "CAR_NO").toUpperCase() + "|" + Json.str(info, "ID_NO").toUpperCase();
    }

    StubServer.Reply balance(JsonObject info) {
        if (server.members.member(info) == null) {
            return Json.outcome("F", "請先登入會員", null);
        }
        String[] tag = TAGS.get(key(info));
        if (tag == null || !Json.str(info, "MMK_ID").matches("KT6|KTD")) {
            return Json.outcome("F", "查無此 eTag 帳戶", null);
        }
        String tran = String.format("TR%08d", sequence.incrementAndGet());
        transactions.put(tran, key(info));
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("CAR_NO", Json.str(info, "CAR_NO").toUpperCase());
        f.put("ID_NO", Json.str(info, "ID_NO").toUpperCase());
        f.put("FIELD_1", "1000");
        f.put("FIELD_2", tag[0]);
        f.put("FIELD_3", tag[2]);
        f.put("FIELD_4", "100");
        f.put("FIELD_5", Json.str(info, "MMK_ID"));
        f.put("FIELD_7", tag[1] + ";" + tag[0]);
        f.put("TRAN_NO", tran);
        return Json.outcome("S", "", f);
    }

    StubServer.Reply order(JsonObject info) {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.outcome("F", "請先登入會員", null);
        }
        String mmk = Json.str(info, "MMK_ID");
        Map<String, Object> f = new HashMap<String, Object>();
        if (mmk.matches("KT6|KTD")) {
            String account = transactions.remove(Json.str(info, "TRAN_NO"));
            int amount = info.has("AMOUNT") ? info.get("AMOUNT").getAsInt() : 0;
            if (account == null || !account.equals(key(info)) || !TAGS.get(account)[2].equals(Json.str(info, "KEY_1"))) {
                return Json.outcome("F", "交易序號已失效，請重新查詢", null);
            }
            if (amount < 100 || amount > 1000 || amount % 100 != 0) {
                return Json.outcome("F", "儲值金額錯誤", null);
            }
            bill(m, "top-up " + Json.str(info, "TRAN_NO"), info);
            return Json.outcome("S", "", null);
        }
        String[] tag = null;
        for (Map.Entry<String, String[]> e : TAGS.entrySet()) {
            boolean plate = e.getKey().startsWith(Json.str(info, "CAR_NO").toUpperCase() + "|");
            boolean id = "KT1".equals(mmk) ? e.getKey().endsWith(Json.str(info, "ID_NO").toUpperCase()) && Json.str(info, "ID_NO").length() == 4
                    : e.getKey().equals(key(info));
            tag = plate && id ? e.getValue() : tag;
        }
        if ("KT1".equals(mmk)) {
            if (tag == null || "0".equals(tag[1])) {
                return Json.outcome("F", "查無欠費資料", null);
            }
            bill(m, "tolls " + tag[2], info);
            f.put("TOTALAMOUNT", tag[1]);
            return Json.outcome("S", "", f);
        }
        if ("KT9".equals(mmk) && tag != null) {
            bill(m, "tag " + tag[2], info);
            return Json.outcome("S", "已成立 eTag 訂單^請至便利帳單繳費", null);
        }
        return Json.outcome("F", "查無此 eTag 帳戶", null);
    }

    private void bill(JsonObject m, String record, JsonObject info) {
        if (billed.putIfAbsent(m.get("ID").getAsString() + " " + record, true) == null) {
            MemberArea.addBills(m, 1, info);
        }
    }

    private static StubServer.Reply uploadReply(String code, String pincode) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        String start = day.format(c.getTime());
        c.add(Calendar.DATE, 3);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><UPLOAD_DATA><STATUS_CODE>" + code + "</STATUS_CODE>"
                + (pincode == null ? "" : "<PINCODE>" + pincode + "</PINCODE><VALID_START_DATE>" + start
                + "</VALID_START_DATE><VALID_END_DATE>" + day.format(c.getTime()) + "</VALID_END_DATE>") + "</UPLOAD_DATA>";
        return StubServer.Reply.text("text/xml", xml);
    }

    StubServer.Reply upload(StubServer.Request req) {
        String type = req.headers.getOrDefault("Content-Type", java.util.List.of("")).get(0);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String xml = null;
        String fileName = null;
        int size = -1;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String disposition = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            if (disposition.contains("name=\"xml_info\"")) {
                xml = content;
            } else if (disposition.contains("name=\"upd_file\"")) {
                int f = disposition.indexOf("filename=\"") + "filename=\"".length();
                fileName = disposition.substring(f, disposition.indexOf('"', f));
                size = content.length();
            }
        }
        if (xml == null || !xml.matches("(?s).*<FILE_NO>[0-9A-Z]{10}</FILE_NO>.*")) {
            return uploadReply("2001", null);
        }
        if (fileName == null || size <= 0) {
            return uploadReply("5002", null);
        }
        if (size > 5 * 1024 * 1024) {
            return uploadReply("5003", null);
        }
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : "";
        if (ext.length() < 2 || !(PRINTABLE + ".").contains(ext + ".")) {
            return uploadReply("5004", null);
        }
        String pincode = String.format("%011d", 20000000000L + sequence.incrementAndGet());
        documents.put(pincode, fileName);
        return uploadReply("0000", pincode);
    }
}
