package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Store-to-store parcels (P0001, and P0035 whose receiver pays the goods' price at the store) and
 * gift-card printing (P0043). An order is checked against the request (names, mobile numbers, a
 * store of config 00002, and for P0035 the amount and a bank of BANK_LIST) and kept per member;
 * its FAMI_ORDER log adds a bill. The fee is 60, plus for P0035 1% of the amount (at least 10).
 * The parcel reaches the store two days later. A known gift card gets a new print code, valid for
 * three days.
 */
public class ParcelArea {

    static final String[][] BANKS = {{"004", "臺灣銀行"}, {"005", "土地銀行"}, {"012", "台北富邦銀行"}, {"822", "中國信託商業銀行"}};
    static final Map<String, Integer> GIFT_CARDS = new LinkedHashMap<String, Integer>();

    static {
        GIFT_CARDS.put("GC500A0001", 500);
        GIFT_CARDS.put("GC1000B0002", 1000);
    }

    private final StubServer server;
    /** member id -> the orders that member placed, in order */
    public final Map<String, List<JsonObject>> orders = new HashMap<String, List<JsonObject>>();
    /** gift card -> how often a print code was given for it */
    public final Map<String, Integer> prints = new HashMap<String, Integer>();
    private final AtomicInteger sequence = new AtomicInteger(1000);

    ParcelArea(StubServer server) {
        this.server = server;
        for (String app : new String[]{"P0001", "P0035"}) {
            server.route("/api/" + app + "/ORDER", req -> order(app, Json.info(req)));
            server.route("/api/" + app + "/FAMI_ORDER", req -> log(Json.info(req)));
        }
        server.route("/api/P0035/BANK_LIST", req -> {
            JsonArray banks = new JsonArray();
            for (String[] b : BANKS) {
                JsonObject bank = new JsonObject();
                bank.addProperty("BANK_NO", b[0]);
                bank.addProperty("BANK_NAME", b[1]);
                banks.add(bank);
            }
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("BANKS", banks);
            return Json.status("0000", "", f);
        });
        server.route("/api/P0043/PRINT", req -> print(Json.info(req)));
    }

    private JsonObject shop(String id) throws Exception {
        for (JsonElement e : JsonParser.parseString(server.config.content("00002")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("SHOP_ID").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    StubServer.Reply order(String app, JsonObject info) throws Exception {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        for (String who : new String[]{"SEND", "RECV"}) {
            if (Json.str(info, who + "_NAME").trim().isEmpty() || !Json.str(info, who + "_TEL").matches("09\\d{8}")) {
                return Json.status("0001", ("SEND".equals(who) ? "寄件人" : "收件人") + "姓名或手機號碼有誤", null);
            }
        }
        JsonObject shop = shop(Json.str(info, "STORE_ID"));
        if (shop == null) {
            return Json.status("0002", "查無取件店舖", null);
        }
        int fee = 60;
        if ("P0035".equals(app)) {
            int amount;
            try {
                amount = Integer.parseInt(Json.str(info, "AMOUNT"));
            } catch (NumberFormatException ex) {
                amount = 0;
            }
            if (amount < 1 || amount > 20000) {
                return Json.status("0003", "代收金額須為 1 至 20000 元", null);
            }
            boolean bank = false;
            for (String[] b : BANKS) {
                bank |= b[0].equals(Json.str(info, "BANK_NO"));
            }
            if (!bank || !Json.str(info, "BRANCH_NO").matches("\\d{4}") || !Json.str(info, "ACCOUNT_NO").matches("\\d{10,14}")) {
                return Json.status("0004", "匯款帳戶資料有誤", null);
            }
            fee += Math.max(10, amount / 100);
        }
        int n = sequence.incrementAndGet();
        Calendar arrival = Calendar.getInstance();
        arrival.add(Calendar.DATE, 2);
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("ORDER_NO", app + String.format("%08d", n));
        f.put("EC_ORDER_NO", String.format("2%010d", n));
        f.put("WEEKDAY", new SimpleDateFormat("MM/dd").format(arrival.getTime()) + "（週" + "日一二三四五六".charAt(arrival.get(Calendar.DAY_OF_WEEK) - 1) + "）");
        f.put("PRICE", String.valueOf(fee));
        f.put("STORE_NAME", shop.get("SHOP_NM").getAsString());
        JsonObject order = Json.GSON.toJsonTree(f).getAsJsonObject();
        order.addProperty("LOGGED", false);
        synchronized (orders) {
            orders.computeIfAbsent(m.get("ID").getAsString(), k -> new ArrayList<JsonObject>()).add(order);
        }
        return Json.status("0000", "", f);
    }

    /** the order's log: a bill for the member, once per order */
    StubServer.Reply log(JsonObject info) {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        synchronized (orders) {
            for (JsonObject order : orders.getOrDefault(m.get("ID").getAsString(), new ArrayList<JsonObject>())) {
                if (order.get("ORDER_NO").getAsString().equals(Json.str(info, "ORDER_NO")) && !order.get("LOGGED").getAsBoolean()) {
                    order.addProperty("LOGGED", true);
                    MemberArea.addBills(m, 1, info);
                    return Json.status("0000", "", null);
                }
            }
        }
        return Json.status("0005", "查無訂單", null);
    }

    StubServer.Reply print(JsonObject info) {
        if (server.members.member(info) == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        String card = Json.str(info, "CARD_NO").toUpperCase();
        Integer amount = GIFT_CARDS.get(card);
        if (amount == null) {
            return Json.status("0001", "查無此卡號，請確認後再試", null);
        }
        synchronized (prints) {
            prints.merge(card, 1, Integer::sum);
        }
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 3);
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("CARD_NAME", "禮物卡");
        f.put("AMOUNT", String.valueOf(amount));
        f.put("PINCODE", String.format("%012d", Math.abs((long) (card + sequence.incrementAndGet()).hashCode()) % 1000000000000L));
        f.put("VALID_END_DATE", new SimpleDateFormat("yyyy/MM/dd").format(end.getTime()));
        return Json.status("0000", "", f);
    }
}
