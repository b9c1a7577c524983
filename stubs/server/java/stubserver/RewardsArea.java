package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Member rewards: bonus gifts for points (P0021: a gift is 3 "can exchange" when the member has
 * its points, 1 when not, 4 once exchanged, which spends the points and adds a bill); HAPPY GO
 * campaigns and card points by card and ID (P0007); campaigns of the E menus (EXXXX: the rule of a
 * campaign, and one prize per member for a receipt's two barcodes, the second of which must be the
 * first's check: its digit sum modulo 10 at the end).
 */
public class RewardsArea {

    /** SN, name, points, fm code */
    static final String[][] GIFTS = {{"G01", "環保購物袋", "30"}, {"G02", "保溫杯", "500"}};
    /** card|ID -> name, points */
    static final Map<String, String[]> HAPPY_GO = new HashMap<String, String[]>();
    static final Map<String, String> CAMPAIGNS = new HashMap<String, String>();

    static {
        HAPPY_GO.put("9881000012345674|A123456789", new String[]{"王小明", "1234"});
        CAMPAIGNS.put("ACT001", "限時活動：單筆消費滿 100 元，輸入發票上兩組條碼即可抽獎。");
    }

    private final StubServer server;
    /** member id -> gifts exchanged */
    public final Map<String, Set<String>> exchanged = new ConcurrentHashMap<String, Set<String>>();
    /** campaign|member id -> prize given */
    public final Map<String, String> prizes = new ConcurrentHashMap<String, String>();

    RewardsArea(StubServer server) {
        this.server = server;
        for (String key : new String[]{"ACT_ADMIT", "ACT_LIST", "ACT_EXCHANGE"}) {
            server.route("/api/P0021/" + key, req -> member(Json.info(req), key));
        }
        server.route("/api/P0007/ACT_QRY", req -> {
            JsonArray list = new JsonArray();
            String[][] acts = {{"20200101", "20991231", "2", "hg_2"}, {"20200101", "", "1", "hg_1"}, {"20200101", "20200131", "3", "hg_old"}};
            for (String[] a : acts) {
                JsonObject o = new JsonObject();
                o.addProperty("HG_ACT_BDT", a[0]);
                o.addProperty("HG_ACT_EDT", a[1]);
                o.addProperty("DISPLAY_SORT", a[2]);
                o.addProperty("ICON_URL", server.getBaseUrl() + "img/" + a[3] + ".png");
                list.add(o);
            }
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("DETAIL", list);
            return Json.status("0000", "", f);
        });
        server.route("/api/P0007/POINT_QRY", req -> {
            JsonObject info = Json.info(req);
            String[] card = HAPPY_GO.get(Json.str(info, "CARD_NO") + "|" + Json.str(info, "ID_NO").toUpperCase());
            if (server.members.member(info) == null || card == null) {
                return Json.outcome("F", "查無此卡號或身分證字號不符", null);
            }
            Map<String, Object> d = new HashMap<String, Object>();
            d.put("NAME", card[0]);
            d.put("BALANCE_AMOUT", card[1]);
            d.put("MODIFY_DATETIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("DETAIL", d);
            return Json.outcome("S", "", f);
        });
        server.route("/api/EXXXX/EC_RULE", req -> {
            JsonObject info = Json.info(req);
            String rule = CAMPAIGNS.get(Json.str(info, "ACT_ID"));
            if (rule == null) {
                return Json.status("0004", "活動已結束", null);
            }
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("ACT_RULE", "<p>" + rule + "</p>");
            return Json.status("0000", "", f);
        });
        server.route("/api/EXXXX/EC_VALID", req -> campaign(Json.info(req)));
    }

    private StubServer.Reply member(JsonObject info, String key) {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        synchronized (m) {
            Set<String> mine = exchanged.computeIfAbsent(m.get("ID").getAsString(), k -> ConcurrentHashMap.newKeySet());
            if ("ACT_EXCHANGE".equals(key)) {
                String[] gift = null;
                for (String[] g : GIFTS) {
                    gift = g[0].equals(Json.str(info, "SN")) ? g : gift;
                }
                if (gift == null || mine.contains(gift[0])) {
                    return Json.status("0003", "此好禮已兌換", null);
                }
                int points = m.get("ACT_QTY").getAsInt();
                if (points < Integer.parseInt(gift[2])) {
                    return Json.status("0002", "點數不足，目前點數 " + points + " 點", null);
                }
                m.addProperty("ACT_QTY", points - Integer.parseInt(gift[2]));
                MemberArea.addBills(m, 1, info);
                mine.add(gift[0]);
                return Json.status("0000", "兌換成功", null);
            }
            JsonArray list = new JsonArray();
            for (String[] g : GIFTS) {
                JsonObject o = new JsonObject();
                o.addProperty("ACT_ICON_URL", server.getBaseUrl() + "img/gift_" + g[0] + ".png");
                o.addProperty("ACT_NAME", g[1]);
                o.addProperty("P_AMT", g[2]);
                o.addProperty("ACT_EDT", "20271231");
                o.addProperty("ACT_EC_STATUS", mine.contains(g[0]) ? "4" : m.get("ACT_QTY").getAsInt() >= Integer.parseInt(g[2]) ? "3" : "1");
                o.addProperty("SN", g[0]);
                o.addProperty("P_FMCODE", "FM" + g[0]);
                o.addProperty("ACT_TYPE", "1");
                list.add(o);
            }
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("DETAIL", list);
            return Json.status("0000", "", f);
        }
    }

    private StubServer.Reply campaign(JsonObject info) {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        String act = Json.str(info, "ACT_ID");
        String b1 = Json.str(info, "BON_BARCODE1");
        String b2 = Json.str(info, "BON_BARCODE2");
        if (!CAMPAIGNS.containsKey(act) || !b1.matches("[0-9A-Z]{8,}") || !b2.matches("\\d+")) {
            return Json.status("0001", "條碼資料有誤^請確認後再輸入", null);
        }
        int sum = 0;
        for (char c : b1.toCharArray()) {
            sum += Character.isDigit(c) ? c - '0' : 0;
        }
        if (b2.charAt(b2.length() - 1) - '0' != sum % 10) {
            return Json.status("0001", "條碼資料有誤^請確認後再輸入", null);
        }
        if (prizes.putIfAbsent(act + "|" + m.get("ID").getAsString(), b1) != null) {
            return Json.status("0002", "您已參加過本活動", null);
        }
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("ACT_ICON_URL", server.getBaseUrl() + "img/prize_" + act + ".png");
        f.put("ACT_INFO", "恭喜獲得^美式咖啡兌換券一張");
        return Json.status("0000", "", f);
    }
}
