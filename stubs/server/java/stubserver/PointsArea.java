package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Points exchange (UUPON, P0015 and its balance P0022) and bonus PINs (P0017).
 * UUPON: the partner's member number is "UP" + the member's id, given by its login page; the
 * partner keeps points (plain form fields in, XML with SYORI_STS out); products have a stock of
 * QUANTITY of which SURPLUS is used. A deduction past the points or an order past the stock is
 * refused; an order adds a bill.
 * Bonus PINs: PINs travel AES-encrypted with the key the app holds; a member registers known PINs,
 * each worth ACT_EXG units, and exchanges them for its products until they are used (PIN_EXG).
 */
public class PointsArea {

    static final byte[] PIN_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
    static final String AUTHID = "YOUR_AUTH_ID";
    /** code -> name, points, quantity, price */
    static final Map<String, Object[]> PRODUCTS = new LinkedHashMap<String, Object[]>();
    /** PIN -> activity code, name, units */
    static final Map<String, Object[]> PINS = new LinkedHashMap<String, Object[]>();

    static {
        PRODUCTS.put("T01", new Object[]{"大杯美式咖啡兌換券", 300, 20, "45"});
        PRODUCTS.put("T02", new Object[]{"御飯糰兌換券", 250, 2, "35"});
        PINS.put("AB12CD34EF56", new Object[]{"BP01", "咖啡好禮", 2});
        PINS.put("PN1234567890AB", new Object[]{"BP02", "早餐好禮", 3});
    }

    private final StubServer server;
    /** partner member number -> points */
    public final Map<String, Integer> points = new ConcurrentHashMap<String, Integer>();
    /** product code -> units used */
    public final Map<String, Integer> used = new ConcurrentHashMap<String, Integer>();
    /** member id -> registered PINs */
    public final Map<String, List<String>> memberPins = new ConcurrentHashMap<String, List<String>>();
    /** PIN -> units exchanged */
    public final Map<String, Integer> pinUsed = new ConcurrentHashMap<String, Integer>();
    private final AtomicInteger sequence = new AtomicInteger(500000);

    PointsArea(StubServer server) {
        this.server = server;
        for (String app : new String[]{"P0015", "P0022"}) {
            server.route("/web/" + app + "/UUPON_LOGIN", req -> {
                JsonObject m = server.members.members.get(server.members.tokens.getOrDefault(req.params.getOrDefault("TOKEN", ""), ""));
                String js = m == null ? "NativeCodeFactory.setTmpParam('UUPON_ERR_MSG','請先登入會員');"
                        : "NativeCodeFactory.setTmpParam('UUPON_ERR_MSG','');NativeCodeFactory.setTmpParam('UUPON_MEMBERNO','UP" + m.get("ID").getAsString() + "');";
                return StubServer.Reply.text("text/html", WebArea.page("UUPON 會員登入", "<button onclick=\"" + js + "NativeCodeFactory.closeWindow()\">同意並登入</button>"));
            });
            server.route("/api/" + app + "/UUPON_POINT", req -> partnerPoints(req.params.getOrDefault("KAIIN_NO", "")));
        }
        server.route("/web/P0015/UUPON_RULE", req -> StubServer.Reply.text("text/html", "<p>兌換點數一經扣除恕不退還。</p>"));
        server.route("/api/P0015/", req -> {
            JsonObject info = Json.info(req);
            String key = req.path.substring("/api/P0015/".length());
            if ("UUPON_EXCH".equals(key)) {
                return deduct(req.params);
            }
            JsonObject m = server.members.member(info);
            if (m == null) {
                return Json.status("2000", "請先登入會員", null);
            }
            synchronized (this) {
                return uupon(key, m, info);
            }
        });
        server.route("/api/P0017/", req -> {
            String key = req.path.substring("/api/P0017/".length());
            synchronized (this) {
                return bonusPin(key, req.params.getOrDefault("json_info", ""));
            }
        });
    }

    private int balance(String kaiin) {
        return points.computeIfAbsent(kaiin, k -> 3000);
    }

    private static StubServer.Reply xml(String sts, Map<String, Object> fields) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESULT><SYORI_STS>" + sts + "</SYORI_STS>");
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                s.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
            }
        }
        return StubServer.Reply.text("text/xml", s.append("</RESULT>").toString());
    }

    StubServer.Reply partnerPoints(String kaiin) {
        if (!kaiin.startsWith("UP") || !server.members.members.containsKey(kaiin.substring(2))) {
            return xml("101", null);
        }
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        f.put("ZNDK", balance(kaiin));
        f.put("KIKAN_ZNDK", 0);
        return xml("000", f);
    }

    synchronized StubServer.Reply deduct(Map<String, String> p) {
        String kaiin = p.getOrDefault("KAIIN_NO", "");
        int spend;
        try {
            spend = Integer.parseInt(p.getOrDefault("RIYO_PT", ""));
        } catch (NumberFormatException e) {
            spend = 0;
        }
        if (!kaiin.startsWith("UP") || spend <= 0 || p.getOrDefault("DENPYO_NO", "").isEmpty()) {
            return xml("102", null);
        }
        if (spend > balance(kaiin)) {
            return xml("201", Map.of("ERR_KOMOKU_MEI", "RIYO_PT"));
        }
        points.put(kaiin, balance(kaiin) - spend);
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        f.put("ZNDK", balance(kaiin));
        f.put("KIKAN_ZNDK", 0);
        f.put("URIAGE_NO", "U" + p.get("DENPYO_NO"));
        f.put("SYOSAI_CD", "000");
        f.put("CARD_SBT", p.getOrDefault("CARD_SBT", ""));
        f.put("RIYO_PT", spend);
        f.put("KIKAN_RIYO_PT", 0);
        f.put("ERR_KOMOKU_MEI", "");
        f.put("CARD_NO", kaiin);
        return xml("000", f);
    }

    private JsonObject product(String code) {
        Object[] p = PRODUCTS.get(code);
        JsonObject o = new JsonObject();
        o.addProperty("PROD_PIC", server.getBaseUrl() + "img/uupon_" + code + ".png");
        o.addProperty("NAME", (String) p[0]);
        o.addProperty("POINT", (Integer) p[1]);
        o.addProperty("BONUS_FLAG", "1");
        o.addProperty("PAY_PRICE", "0");
        o.addProperty("QUANTITY", (Integer) p[2]);
        o.addProperty("SURPLUS", used.getOrDefault(code, 0));
        o.addProperty("IS_SHOWQTY", "1");
        o.addProperty("TICKET_BONUS_SN", code);
        o.addProperty("EAN13", "2" + String.format("%012d", code.hashCode() & 0xffffff));
        o.addProperty("TICKET_SN", "S" + code);
        o.addProperty("PRICE", (String) p[3]);
        return o;
    }

    StubServer.Reply uupon(String key, JsonObject m, JsonObject info) {
        Map<String, Object> f = new HashMap<String, Object>();
        JsonArray detail = new JsonArray();
        switch (key) {
            case "CATE_QRY": {
                JsonObject c = new JsonObject();
                for (String[] kv : new String[][]{{"ACTIVITE_CODE", "A01"}, {"ACTIVITE_NAME", "點數兌換"}, {"ACTIVITE_PIC", server.getBaseUrl() + "img/uupon_A01.png"},
                        {"D_BEG_DATE", ""}, {"D_BEG_SECT", ""}, {"D_END_DATE", ""}, {"D_END_SECT", ""}, {"D_MSG", ""}, {"BEG_DATE", "2020-01-01"},
                        {"END_DATE", "2020-12-31"}, {"BEG_SECT_FLAG", "N"}, {"BEG_SECT", "0300"}, {"END_SECT", "0400"}, {"MSG", "每日 03:00-04:00 暫停兌換"}}) {
                    c.addProperty(kv[0], kv[1]);
                }
                detail.add(c);
                break;
            }
            case "PROD_QRY":
                for (String code : PRODUCTS.keySet()) {
                    detail.add(product(code));
                }
                break;
            case "PROD_STOCK":
                // the stock of the products asked for
                for (JsonElement e : info.getAsJsonArray("DETAIL")) {
                    if (PRODUCTS.containsKey(Json.str(e.getAsJsonObject(), "TICKET_BONUS_SN"))) {
                        detail.add(product(Json.str(e.getAsJsonObject(), "TICKET_BONUS_SN")));
                    }
                }
                break;
            case "FAMI_GETNO":
                f.put("DENPYO_NO", String.valueOf(sequence.incrementAndGet()));
                break;
            case "FAMI_ORDER": {
                Map<String, Integer> want = new HashMap<String, Integer>();
                for (JsonElement e : info.getAsJsonArray("DETAIL")) {
                    want.merge(Json.str(e.getAsJsonObject(), "TICKET_BONUS_SN"), e.getAsJsonObject().get("QTY").getAsInt(), Integer::sum);
                }
                for (Map.Entry<String, Integer> w : want.entrySet()) {
                    Object[] p = PRODUCTS.get(w.getKey());
                    if (p == null || used.getOrDefault(w.getKey(), 0) + w.getValue() > (Integer) p[2]) {
                        return Json.status("0003", "商品庫存不足", null);
                    }
                }
                want.forEach((code, n) -> used.merge(code, n, Integer::sum));
                MemberArea.addBills(m, 1, info);
                return Json.status("0000", "", null);
            }
            default:
                return StubServer.Reply.notFound();
        }
        f.put("DETAIL", detail);
        return Json.status("0000", "", f);
    }

    static String aes(int mode, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(Arrays.copyOf(PIN_KEY, 16), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private JsonObject pinEntry(String pin) throws Exception {
        Object[] a = PINS.get(pin);
        JsonObject o = new JsonObject();
        o.addProperty("PINCODE", aes(Cipher.ENCRYPT_MODE, pin));
        o.addProperty("ACT_CODE", (String) a[0]);
        o.addProperty("ACT_NAME", (String) a[1]);
        o.addProperty("ACT_CLAUSE", "<p>" + a[1] + "：每組序號限兌換 " + a[2] + " 份。</p>");
        o.addProperty("ACT_END_DATE", "20271231");
        return o;
    }

    private StubServer.Reply pinList(JsonObject m) throws Exception {
        JsonArray list = new JsonArray();
        for (String pin : memberPins.getOrDefault(m.get("ID").getAsString(), List.of())) {
            list.add(pinEntry(pin));
        }
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("DETAIL", list);
        return Json.status("0000", "", f);
    }

    StubServer.Reply bonusPin(String key, String jsonInfo) throws Exception {
        if (key.startsWith("Clause_QRY") || key.startsWith("PROD_QRY")) {
            // these two carry plain JSON, as the app sends them
            JsonObject in = JsonParser.parseString(jsonInfo).getAsJsonObject();
            String pin;
            try {
                pin = aes(Cipher.DECRYPT_MODE, Json.str(in, "PINCODE"));
            } catch (Exception e) {
                pin = "";
            }
            JsonObject out = new JsonObject();
            if (!AUTHID.equals(Json.str(in, "AUTHID")) || !PINS.containsKey(pin) || (pin.length() == 12) == key.endsWith("_N")) {
                out.addProperty("REPLY_CODE", "11");
                out.addProperty("DISPLAY_DESC", "查無此序號");
                return Json.reply(out);
            }
            out = pinEntry(pin);
            out.addProperty("REPLY_CODE", "0");
            out.addProperty("DISPLAY_DESC", "");
            if (key.startsWith("PROD_QRY")) {
                out.addProperty("EXG_LIMIT", 1);
                out.addProperty("EXG_KIND", 1);
                out.addProperty("ACT_EXG", (Integer) PINS.get(pin)[2]);
                out.addProperty("PIN_EXG", pinUsed.getOrDefault(pin, 0));
                JsonArray detail = new JsonArray();
                for (String code : PRODUCTS.keySet()) {
                    JsonObject p = new JsonObject();
                    p.addProperty("PROD_IMAGE", server.getBaseUrl() + "img/bonus_" + code + ".png");
                    p.addProperty("PROD_NAME", (String) PRODUCTS.get(code)[0]);
                    p.addProperty("LIMIT_QTY", (Integer) PINS.get(pin)[2]);
                    p.addProperty("SERIAL_NO", code);
                    p.addProperty("ITEMCODE", "I" + code);
                    p.addProperty("PRICE", (String) PRODUCTS.get(code)[3]);
                    detail.add(p);
                }
                out.add("DETAIL", detail);
            }
            return Json.reply(out);
        }
        JsonObject info = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(jsonInfo), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        switch (key) {
            case "FAMI_QRY":
                return pinList(m);
            case "FAMI_INS": {
                String pin = aes(Cipher.DECRYPT_MODE, Json.str(info, "PINCODE"));
                List<String> mine = memberPins.computeIfAbsent(m.get("ID").getAsString(), k -> new java.util.ArrayList<String>());
                if (PINS.containsKey(pin) && !mine.contains(pin)) {
                    mine.add(pin);
                }
                return pinList(m);
            }
            case "FAMI_ORDER":
            case "FAMI_ORDER_N": {
                String pin = aes(Cipher.DECRYPT_MODE, Json.str(info, "PINCODE"));
                int units = info.getAsJsonArray("DETAIL").size();
                if (!PINS.containsKey(pin) || units == 0 || pinUsed.getOrDefault(pin, 0) + units > (Integer) PINS.get(pin)[2]) {
                    return Json.status("01", "超過可兌換數量", null);
                }
                for (JsonElement e : info.getAsJsonArray("DETAIL")) {
                    if (!PINS.get(pin)[1].equals(Json.str(e.getAsJsonObject(), "ACT_NAME"))) {
                        return Json.status("02", "活動名稱不符", null);
                    }
                }
                pinUsed.merge(pin, units, Integer::sum);
                MemberArea.addBills(m, 1, info);
                return Json.status("00", "", null);
            }
            default:
                return StubServer.Reply.notFound();
        }
    }
}
