package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The wallet (P0032): per member a balance (EMONEY_AMT), a payment password (PAY_PWD), credit
 * cards (CARDS: CARD_STATUS "1" is the default card, OPEN "0" a card still to be opened) and
 * transactions. The app's calls (api/P0032/<key>, json_info in) and the wallet's web pages
 * (web/P0032/<key>, opened with the member's token) work on them: add value from an opened card,
 * transfer or give to another member, which needs the password and enough balance.
 */
class WalletArea {

    private static final String[][] PAGES = {{"FLOW_11", "My FamiPay 錢包"}, {"FLOW_4", "設定交易密碼"}, {"FLOW_8", "重設交易密碼"},
            {"FLOW_9", "付款條碼"}, {"WALLET_ADDVALUE1", "錢包儲值"}, {"WALLET_TRANSFER", "錢包轉贈"}, {"WALLET_GIFT", "送禮"},
            {"TRAN_QRY", "交易明細"}, {"CARD_EDIT", "編輯卡片"}, {"CATHAYBK", "銀行服務"}};

    private final StubServer server;

    WalletArea(StubServer server) {
        this.server = server;
        server.route("/api/P0032/", req -> {
            JsonObject info = Json.info(req);
            JsonObject m = server.members.member(info);
            if (m == null) {
                return Json.status("2000", "請先登入會員", null);
            }
            synchronized (m) {
                return api(req.path.substring("/api/P0032/".length()), m, info);
            }
        });
        server.route("/web/P0032/", req -> page(req.path.substring("/web/P0032/".length()), req.params));
    }

    private static JsonArray cards(JsonObject m) {
        if (!m.has("CARDS")) {
            m.add("CARDS", new JsonArray());
        }
        return m.getAsJsonArray("CARDS");
    }

    private static JsonObject card(JsonObject m, String id, String open) {
        for (JsonElement e : cards(m)) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("CARD_ID").getAsString().equals(id) && c.get("OPEN").getAsString().equals(open)) {
                return c;
            }
        }
        return null;
    }

    private static int amount(JsonObject info) {
        try {
            return Integer.parseInt(Json.str(info, "AMOUNT"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void record(JsonObject m, String kind, int amount, String note) {
        if (!m.has("TRANS")) {
            m.add("TRANS", new JsonArray());
        }
        int balance = m.get("EMONEY_AMT").getAsInt() + amount;
        m.addProperty("EMONEY_AMT", balance);
        JsonObject t = new JsonObject();
        t.addProperty("DATE", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
        t.addProperty("KIND", kind);
        t.addProperty("AMOUNT", amount);
        t.addProperty("BALANCE", balance);
        t.addProperty("NOTE", note);
        m.getAsJsonArray("TRANS").add(t);
    }

    StubServer.Reply api(String key, JsonObject m, JsonObject info) {
        Map<String, Object> f = new HashMap<String, Object>();
        String pwd = m.has("PAY_PWD") ? m.get("PAY_PWD").getAsString() : "";
        switch (key) {
            case "P0032_113":
                f.put("PWD_SET", pwd.isEmpty() ? "0" : "1");
                return Json.status("0000", "", f);
            case "PWD_SET":
                if (!Json.str(info, "PWD").matches("\\d{6}")) {
                    return Json.status("0001", "交易密碼須為 6 位數字", null);
                }
                m.addProperty("PAY_PWD", Json.str(info, "PWD"));
                return Json.status("0000", "交易密碼設定完成", null);
            case "P0032_100":
                return pwd.isEmpty() ? Json.status("0002", "請先設定交易密碼", null) : Json.status("0000", "", null);
            case "CARD_QRY": {
                JsonArray list = new JsonArray();
                for (JsonElement e : cards(m)) {
                    if (e.getAsJsonObject().get("OPEN").getAsString().equals("12".equals(Json.str(info, "TYPE")) ? "0" : "1")) {
                        list.add(e);
                    }
                }
                f.put("CARDS", list);
                f.put("BALANCE", m.get("EMONEY_AMT").getAsInt());
                return Json.status("0000", "", f);
            }
            case "CARD_DEFAULT":
            case "CARD_DELETE":
            case "CARD_UPDATE":
            case "CARD_OPEN": {
                JsonObject c = card(m, Json.str(info, "CARD_ID"), "CARD_OPEN".equals(key) ? "0" : "1");
                if (c == null) {
                    return Json.status("0003", "查無此卡片", null);
                }
                if ("CARD_DEFAULT".equals(key)) {
                    for (JsonElement e : cards(m)) {
                        e.getAsJsonObject().addProperty("CARD_STATUS", e == c ? "1" : "0");
                    }
                } else if ("CARD_DELETE".equals(key)) {
                    cards(m).remove(c);
                } else if ("CARD_OPEN".equals(key)) {
                    c.addProperty("OPEN", "1");
                } else if (Json.str(info, "CARD_COLOR").matches("#[0-9a-fA-F]{6}")) {
                    c.addProperty("CARD_COLOR", Json.str(info, "CARD_COLOR"));
                } else {
                    return Json.status("0001", "顏色格式有誤", null);
                }
                return Json.status("0000", "設定完成", null);
            }
            case "ADD_VALUE": {
                int amount = amount(info);
                JsonObject c = card(m, Json.str(info, "CARD_ID"), "1");
                if (c == null) {
                    return Json.status("0003", "查無此卡片", null);
                }
                if (amount < 100 || amount > 10000 || amount % 100 != 0) {
                    return Json.status("0001", "儲值金額須為 100 至 10000 元，以 100 元為單位", null);
                }
                String no = c.get("CARD_NO").getAsString();
                record(m, "儲值", amount, c.get("BANK_NAME").getAsString() + " " + no.substring(no.length() - 4));
                return Json.status("0000", "儲值成功，餘額 " + m.get("EMONEY_AMT").getAsInt() + " 元", null);
            }
            case "TRANSFER":
            case "GIFT": {
                int amount = amount(info);
                JsonObject to = server.members.members.get(Json.str(info, "TO_PHONE"));
                if (to == null || to == m) {
                    return Json.status("0004", "查無受贈會員", null);
                }
                if (pwd.isEmpty() || !pwd.equals(Json.str(info, "PWD"))) {
                    return Json.status("0005", "交易密碼錯誤", null);
                }
                if (amount <= 0 || amount > m.get("EMONEY_AMT").getAsInt()) {
                    return Json.status("0006", "餘額不足，目前餘額 " + m.get("EMONEY_AMT").getAsInt() + " 元", null);
                }
                String kind = "GIFT".equals(key) ? "送禮" : "轉贈";
                record(m, kind, -amount, to.get("ID").getAsString() + " " + Json.str(info, "MESSAGE"));
                synchronized (to) {
                    record(to, "受贈", amount, m.get("ID").getAsString() + " " + Json.str(info, "MESSAGE"));
                }
                return Json.status("0000", kind + "成功，餘額 " + m.get("EMONEY_AMT").getAsInt() + " 元", null);
            }
            case "TRANS":
                f.put("TRANS", m.has("TRANS") ? m.get("TRANS") : new JsonArray());
                return Json.status("0000", "", f);
            default:
                return StubServer.Reply.notFound();
        }
    }

    /** the wallet's pages: a form whose script calls the api above with the member's token */
    StubServer.Reply page(String key, Map<String, String> params) {
        String title = null;
        for (String[] p : PAGES) {
            if (p[0].equals(key)) {
                title = p[1];
            }
        }
        if (title == null) {
            return StubServer.Reply.notFound();
        }
        String token = params.getOrDefault("TOKEN", "");
        JsonObject m = server.members.members.get(server.members.tokens.getOrDefault(token, ""));
        if (m == null) {
            return StubServer.Reply.text("text/html", WebArea.page(title, "<p>請先登入會員</p>"));
        }
        String body;
        switch (key) {
            case "FLOW_11":
                body = "<p>餘額 " + m.get("EMONEY_AMT").getAsInt() + " 元</p><p><a href='WALLET_ADDVALUE1?TOKEN=" + esc(token) + "'>儲值</a> "
                        + "<a href='WALLET_TRANSFER?TOKEN=" + esc(token) + "'>轉贈</a> <a href='WALLET_GIFT?TOKEN=" + esc(token) + "'>送禮</a> "
                        + "<a href='TRAN_QRY?TOKEN=" + esc(token) + "'>交易明細</a> "
                        + "<a href='#' onclick=\"NativeCodeFactory.mfpSetAction('P0032_ACT','2')\">信用卡管理</a></p>";
                break;
            case "FLOW_4":
            case "FLOW_8":
                body = field("PWD", "6 位數字交易密碼") + button("PWD_SET", "{PWD:PWD.value}", "NativeCodeFactory.mfpSetAction('P0032_ACT','1')");
                break;
            case "FLOW_9":
                body = "<p>付款條碼 " + esc(m.get("CODE").getAsString()) + "</p>";
                break;
            case "WALLET_ADDVALUE1":
                body = cardChoice(m) + field("AMOUNT", "儲值金額") + button("ADD_VALUE", "{CARD_ID:CARD_ID.value,AMOUNT:AMOUNT.value}", null);
                break;
            case "WALLET_TRANSFER":
            case "WALLET_GIFT":
                body = field("TO_PHONE", "受贈會員手機") + field("AMOUNT", "金額") + field("MESSAGE", "留言") + field("PWD", "交易密碼")
                        + "<button onclick=\"NativeCodeFactory.getBarcode('1','scanned')\">掃描</button><script>function scanned(c){TO_PHONE.value=c;}</script>"
                        + button("WALLET_GIFT".equals(key) ? "GIFT" : "TRANSFER", "{TO_PHONE:TO_PHONE.value,AMOUNT:AMOUNT.value,MESSAGE:MESSAGE.value,PWD:PWD.value}", null);
                break;
            case "TRAN_QRY": {
                StringBuilder rows = new StringBuilder("<table>");
                if (m.has("TRANS")) {
                    for (JsonElement e : m.getAsJsonArray("TRANS")) {
                        JsonObject t = e.getAsJsonObject();
                        rows.append("<tr><td>").append(esc(t.get("DATE").getAsString())).append("</td><td>").append(esc(t.get("KIND").getAsString()))
                                .append("</td><td>").append(t.get("AMOUNT").getAsInt()).append("</td><td>").append(t.get("BALANCE").getAsInt()).append("</td></tr>");
                    }
                }
                body = rows.append("</table>").toString();
                break;
            }
            case "CARD_EDIT":
                body = "<input id='CARD_ID' type='hidden' value='" + esc(params.getOrDefault("CARD_ID", "")) + "'>" + field("CARD_COLOR", "卡片顏色 #RRGGBB")
                        + button("CARD_UPDATE", "{CARD_ID:CARD_ID.value,CARD_COLOR:CARD_COLOR.value}", "NativeCodeFactory.mfpSetAction('P0032_ACT','2')");
                break;
            default:
                body = "<p>" + esc(title) + "</p>";
        }
        return StubServer.Reply.text("text/html", WebArea.page(title, body + "<p id='msg'></p><script>var T='" + esc(token)
                + "';function call(k,o,done){o.TOKEN=T;fetch('" + server.getBaseUrl() + "api/P0032/'+k,{method:'POST',headers:{'Content-Type':"
                + "'application/x-www-form-urlencoded'},body:'json_info='+encodeURIComponent(btoa(unescape(encodeURIComponent(JSON.stringify(o)))))})"
                + ".then(r=>r.json()).then(j=>{msg.textContent=j.STATUS_DESC;if(j.STATUS_CODE=='0000'&&done)done();});}</script>"));
    }

    private static String esc(String s) {
        return WebArea.esc(s).replace("'", "&#39;");
    }

    private static String field(String id, String label) {
        return "<p>" + label + " <input id='" + id + "'></p>";
    }

    private static String button(String key, String fields, String done) {
        return "<button onclick=\"call('" + key + "'," + fields + "," + (done == null ? "null" : "()=>" + done) + ")\">確定</button>";
    }

    private static String cardChoice(JsonObject m) {
        StringBuilder s = new StringBuilder("<p>信用卡 <select id='CARD_ID'>");
        for (JsonElement e : cards(m)) {
            JsonObject c = e.getAsJsonObject();
            if ("1".equals(c.get("OPEN").getAsString())) {
                String no = c.get("CARD_NO").getAsString();
                s.append("<option value='").append(esc(c.get("CARD_ID").getAsString())).append("'>")
                        .append(esc(c.get("BANK_NAME").getAsString())).append(' ').append(no.substring(no.length() - 4)).append("</option>");
            }
        }
        return s.append("</select></p>").toString();
    }
}
