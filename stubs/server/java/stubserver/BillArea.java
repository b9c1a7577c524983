package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Code and bill payments, replying STATUS "S"/"F" with STATUS_DESC: the 14-character payment code
 * (P0041), prepaid items of config P0003 (P0003), traffic fines by ID and birthday or by ticket and
 * plate (P0006), parking records by area, car type and plate (P0008) and the fuel fee by ID and
 * plate (P0010), from the records below. What is found goes into the member's bill, once per
 * record; a prepaid item goes in each time.
 */
public class BillArea {

    /** code -> PAY_COMP, PAY_TYPE, ORDER_NO, PRD_DESC, ACCOUNT, FEE, DESC1 */
    static final Map<String, String[]> PAY_CODES = new HashMap<String, String[]>();
    /** P-CODE|ID or ticket|birthday or car type|plate -> fines */
    static final Map<String, Integer> FINES = new HashMap<String, Integer>();
    static final String[][] AREAS = {{"T01", "基隆市"}, {"T02", "台北市"}, {"T03", "新北市"}, {"T04", "桃園市"}, {"T05", "新竹市"},
            {"T06", "新竹縣"}, {"T07", "苗栗縣"}, {"T08", "台中市"}, {"T09", "彰化縣"}, {"T10", "南投縣"}, {"T11", "雲林縣"},
            {"T12", "嘉義市"}, {"T13", "嘉義縣"}, {"T14", "台南市"}, {"T15", "高雄市"}, {"T16", "屏東縣"}, {"T17", "宜蘭縣"},
            {"T18", "花蓮縣"}, {"T19", "台東縣"}, {"T20", "澎湖縣"}, {"T21", "金門縣"}, {"T22", "連江縣"}};
    /** area|car type|plate -> parking records */
    static final Map<String, Integer> PARKING = new HashMap<String, Integer>();
    /** ID|plate -> fuel fees due */
    static final Map<String, Integer> FUEL = new HashMap<String, Integer>();

    static {
        PAY_CODES.put("AB123456789012", new String[]{"台灣電力公司", "電費", "EL20261201", "115年11月電費", "1250", "0", "請於期限內繳納"});
        PAY_CODES.put("ZX9876543210PQ", new String[]{"網購商城", "網路購物", "WB88001234", "藍牙耳機", "3990", "15", "繳費後 3 日內出貨"});
        FINES.put("63|A123456789|0790101", 2);
        FINES.put("65|A123456789|0790101", 1);
        FINES.put("66|TA1234567|1|ABC-1234", 1);
        PARKING.put("T02|C|ABC-1234", 3);
        PARKING.put("T03|C|ABC-1234", 1);
        PARKING.put("T02|M|MKB-0123", 2);
        FUEL.put("A123456789|ABC-1234", 1);
        FUEL.put("12345678|KLM-5678", 1);
    }

    private final StubServer server;
    /** member id -> the records already put into the member's bill */
    private final Map<String, Set<String>> billed = new ConcurrentHashMap<String, Set<String>>();

    BillArea(StubServer server) {
        this.server = server;
        server.route("/api/P0041/FAMI_ORDER", req -> member(Json.info(req), this::payCode));
        server.route("/api/P0003/FAMI_BILL_STOCK", req -> member(Json.info(req), this::prepaid));
        server.route("/api/P0006/FAMI_ORDER", req -> member(Json.info(req), this::fine));
        server.route("/api/P0008/AREA_LIST", req -> {
            JsonArray data = new JsonArray();
            for (String[] a : AREAS) {
                JsonObject o = new JsonObject();
                o.addProperty("MMK_ID", a[0]);
                o.addProperty("AREA_NAME", a[1]);
                data.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("DATA", data);
            return Json.reply(o);
        });
        server.route("/api/P0008/FAMI_ORDER", req -> member(Json.info(req), this::parking));
        server.route("/api/P0010/FAMI_ORDER", req -> member(Json.info(req), this::fuel));
    }

    interface Handler {
        StubServer.Reply handle(JsonObject member, JsonObject info) throws Exception;
    }

    private StubServer.Reply member(JsonObject info, Handler handler) throws Exception {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.outcome("F", "請先登入會員", null);
        }
        synchronized (m) {
            return handler.handle(m, info);
        }
    }

    /** puts n bills into the member's bill unless the record is already there */
    private void bill(JsonObject m, String record, int n, JsonObject info) {
        if (billed.computeIfAbsent(m.get("ID").getAsString(), k -> ConcurrentHashMap.newKeySet()).add(record)) {
            MemberArea.addBills(m, n, info);
        }
    }

    StubServer.Reply payCode(JsonObject m, JsonObject info) {
        String code = Json.str(info, "KEY1");
        if (!code.matches("[A-Z0-9]{14}")) {
            return Json.outcome("F", "代碼繳費序號格式錯誤", null);
        }
        String[] pay = PAY_CODES.get(code);
        if (pay == null) {
            return Json.outcome("F", "查無此代碼繳費序號", null);
        }
        JsonObject d = new JsonObject();
        String[] keys = {"PAY_COMP", "PAY_TYPE", "ORDER_NO", "PRD_DESC", "ACCOUNT", "FEE", "DESC1"};
        for (int i = 0; i < keys.length; i++) {
            d.addProperty(keys[i], pay[i]);
        }
        d.addProperty("DESC2", "手續費 " + pay[5] + " 元，合計 " + (Integer.parseInt(pay[4]) + Integer.parseInt(pay[5])) + " 元");
        d.addProperty("DESC3", "");
        d.addProperty("DESC4", "");
        JsonArray detail = new JsonArray();
        detail.add(d);
        bill(m, "P0041|" + code, 1, info);
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("DETAIL", detail);
        return Json.outcome("S", "", f);
    }

    StubServer.Reply prepaid(JsonObject m, JsonObject info) throws Exception {
        int qty = info.has("FM_QTY") ? info.get("FM_QTY").getAsInt() : 0;
        if (qty < 1 || qty > 9) {
            return Json.outcome("F", "請選擇 1 至 9 張", null);
        }
        for (JsonElement t : JsonParser.parseString(server.config.content("P0003")).getAsJsonObject().getAsJsonArray("TYPE")) {
            if (!t.getAsJsonObject().get("ACTPREPAIDTYPE_ID").getAsString().equals(Json.str(info, "TYPE_ID"))) {
                continue;
            }
            for (JsonElement v : t.getAsJsonObject().getAsJsonArray("VENTYPE")) {
                for (JsonElement p : v.getAsJsonObject().getAsJsonArray("ACTPREPAID")) {
                    JsonObject item = p.getAsJsonObject();
                    if (item.get("ACTPREPAID_FMCODE").getAsString().equals(Json.str(info, "FM_CODE"))
                            && item.get("ACTPREPAID_AMT").getAsString().equals(Json.str(info, "FM_PRICE"))) {
                        MemberArea.addBills(m, 1, info);
                        return Json.outcome("S", "", null);
                    }
                }
            }
        }
        return Json.outcome("F", "查無此商品或價格不符", null);
    }

    StubServer.Reply fine(JsonObject m, JsonObject info) {
        String pCode = Json.str(info, "P-CODE");
        String key = "66".equals(pCode)
                ? pCode + "|" + Json.str(info, "TNO").toUpperCase() + "|" + Json.str(info, "CAR_TYPE") + "|" + Json.str(info, "CAR_NO").toUpperCase()
                : pCode + "|" + Json.str(info, "ID_NO").toUpperCase() + "|" + Json.str(info, "BIRTH");
        Integer n = FINES.get(key);
        if (n == null && "66".equals(pCode) && Json.str(info, "CAR_NO").isEmpty()) {
            for (String k : FINES.keySet()) {
                n = k.startsWith(key) ? FINES.get(k) : n;
            }
        }
        if (n == null) {
            return Json.outcome("F", "查無資料", null);
        }
        bill(m, "P0006|" + key, n, info);
        return Json.outcome("S", n + " 筆罰單已加入便利帳單", null);
    }

    StubServer.Reply parking(JsonObject m, JsonObject info) {
        if (!Json.str(info, "CAR_TYPE").matches("[MCB]")) {
            return Json.outcome("F", "車種有誤", null);
        }
        String key = Json.str(info, "MMK_ID") + "|" + Json.str(info, "CAR_TYPE") + "|" + Json.str(info, "CAR_NO").toUpperCase();
        Integer n = PARKING.get(key);
        if (n == null) {
            return Json.outcome("F", "查無資料", null);
        }
        bill(m, "P0008|" + key, n, info);
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("TOTALCOUNT", String.valueOf(n));
        return Json.outcome("S", "", f);
    }

    StubServer.Reply fuel(JsonObject m, JsonObject info) {
        if (!"K20".equals(Json.str(info, "MMK_ID")) || !"61".equals(Json.str(info, "P-CODE"))) {
            return Json.outcome("F", "查詢類別有誤", null);
        }
        String id = Json.str(info, "ID_NO").toUpperCase();
        String plate = Json.str(info, "CAR_NO").toUpperCase();
        int n = 0;
        for (Map.Entry<String, Integer> e : FUEL.entrySet()) {
            if (e.getKey().startsWith(id + "|") && (plate.isEmpty() || e.getKey().equals(id + "|" + plate))) {
                bill(m, "P0010|" + e.getKey(), e.getValue(), info);
                n += e.getValue();
            }
        }
        return n == 0 ? Json.outcome("F", "查無資料", null) : Json.outcome("S", n + " 筆待繳", null);
    }
}
