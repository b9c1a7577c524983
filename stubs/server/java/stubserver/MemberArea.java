package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Members: log in (the page and its API, which hand back the member token), the login check,
 * log out, the member summary, plus-pay status, and push registration and switches. Members start
 * from data/members.json; tokens live while the server runs.
 */
public class MemberArea {

    public final Map<String, JsonObject> members = new LinkedHashMap<String, JsonObject>();
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** app ids whose service is stopped: the login check answers DISABLE_CODE 0001 */
    public final Set<String> disabledApps = ConcurrentHashMap.newKeySet();
    /** push id -> disabled push type ids */
    final Map<String, Set<String>> pushOff = new ConcurrentHashMap<String, Set<String>>();
    private final SecureRandom random = new SecureRandom();

    MemberArea(StubServer server) throws Exception {
        String text = new String(Files.readAllBytes(new File(server.dataDir, "members.json").toPath()), StandardCharsets.UTF_8);
        for (com.google.gson.JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            members.put(m.get("ID").getAsString(), m);
        }
        server.route("/web/login", req -> StubServer.Reply.text("text/html", WebArea.page("會員登入",
                "<form onsubmit='login();return false'>手機 <input id='phone'><br>密碼 <input id='pw' type='password'><br>"
                        + "<button>登入</button></form><p id='msg'></p><script>function login(){"
                        + "fetch('" + server.getBaseUrl() + "api/member/login',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},"
                        + "body:'PHONE='+encodeURIComponent(phone.value)+'&PASSWORD='+encodeURIComponent(pw.value)})"
                        + ".then(r=>r.json()).then(j=>{if(j.STATUS_CODE=='0000')window.NativeCodeFactory.setToken(j.TOKEN,j.CODE);"
                        + "else msg.textContent=j.STATUS_DESC;});}</script>")));
        server.route("/api/member/login", req -> login(req.params.get("PHONE"), req.params.get("PASSWORD")));
        server.route("/web/logout", req -> StubServer.Reply.text("text/html", WebArea.page("會員登出",
                "<p>登出中…</p><script>GET_TOKEN('logout');function logout(t){fetch('" + server.getBaseUrl()
                        + "api/member/logout',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},"
                        + "body:'TOKEN='+encodeURIComponent(t)}).then(()=>window.NativeCodeFactory.closeWindow());}</script>")));
        server.route("/api/member/logout", req -> logout(req.params.getOrDefault("TOKEN", ""))
                ? Json.status("0000", "已登出", null) : Json.status("2000", "會員未登入", null));
        server.route("/api/member/login_valid", req -> loginValid(Json.info(req)));
        server.route("/web/SYS00/BILL_UX", req -> billPage(req.params.getOrDefault("TOKEN", "")));
        server.route("/api/member/summary", req -> summary(Json.info(req)));
        server.route("/api/SYS00/W0014_200", req -> {
            JsonObject m = member(Json.info(req));
            if (m == null) {
                return Json.status("2000", "會員未登入", null);
            }
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("STATUS", m.get("PLUS_TYPE").getAsString());
            return Json.status("0000", "", f);
        });
        server.route("/api/W0004/PUSH_REG", req -> pushReg(Json.info(req)));
        server.route("/api/W0004/PUSH_SET", req -> pushSet(Json.info(req)));
    }

    /** the member a request's TOKEN belongs to, null when the server doesn't know the token */
    JsonObject member(JsonObject info) {
        String id = tokens.get(Json.str(info, "TOKEN"));
        return id == null ? null : members.get(id);
    }

    /** puts n more bills into the member's convenience bill; what the app sent (but its token) is the bill page's entry */
    static void addBills(JsonObject m, int n, JsonObject sent) {
        synchronized (m) {
            m.addProperty("BILL_QTY", m.get("BILL_QTY").getAsInt() + n);
            JsonObject entry = sent.deepCopy();
            entry.remove("TOKEN");
            if (!m.has("BILLS")) {
                m.add("BILLS", new JsonArray());
            }
            m.getAsJsonArray("BILLS").add(entry);
        }
    }

    /** the bill page (opened with the member's token): one line for each entry, what the app sent */
    StubServer.Reply billPage(String token) {
        JsonObject m = members.get(tokens.getOrDefault(token, ""));
        StringBuilder list = new StringBuilder("<ul>");
        if (m != null && m.has("BILLS")) {
            synchronized (m) {
                for (com.google.gson.JsonElement e : m.getAsJsonArray("BILLS")) {
                    StringBuilder line = new StringBuilder();
                    for (Map.Entry<String, com.google.gson.JsonElement> f : e.getAsJsonObject().entrySet()) {
                        line.append(line.length() == 0 ? "" : "，").append(f.getKey()).append("：")
                                .append(f.getValue().isJsonPrimitive() ? f.getValue().getAsString() : f.getValue().toString());
                    }
                    list.append("<li>").append(WebArea.esc(line.toString())).append("</li>");
                }
            }
        }
        return StubServer.Reply.text("text/html", WebArea.page("便利帳單", m == null ? "<p>請先登入會員</p>" : list + "</ul>"));
    }

    /** logs a member in as the login page does; the token or null */
    public String tokenFor(String phone, String password) {
        JsonObject reply = JsonParser.parseString(new String(login(phone, password).body, StandardCharsets.UTF_8)).getAsJsonObject();
        return reply.has("TOKEN") ? reply.get("TOKEN").getAsString() : null;
    }

    /** signs the token out; false when the server didn't know it */
    public boolean logout(String token) {
        return tokens.remove(token) != null;
    }

    StubServer.Reply login(String phone, String password) {
        if (phone == null || phone.trim().isEmpty() || password == null || password.isEmpty()) {
            return Json.status("1002", "請輸入手機號碼與密碼", null);
        }
        JsonObject m = members.get(phone.trim());
        if (m == null || !m.get("PASSWORD").getAsString().equals(password)) {
            return Json.status("1001", "手機號碼或密碼錯誤", null);
        }
        // the app reads the member id between the first character and the first space
        String token = "M" + phone.trim() + " " + Long.toHexString(random.nextLong());
        tokens.put(token, phone.trim());
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("TOKEN", token);
        f.put("CODE", m.get("CODE").getAsString());
        return Json.status("0000", "登入成功", f);
    }

    StubServer.Reply loginValid(JsonObject info) {
        if (disabledApps.contains(Json.str(info, "APP_ID"))) {
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("DISABLE_CODE", "0001");
            f.put("DISABLE_DESC", "本服務系統維護中^請稍後再試");
            return Json.status("0000", "", f);
        }
        JsonObject m = member(info);
        if (m == null) {
            return Json.status("2000", "請重新登入", null);
        }
        if (m.has("LOGIN_NOTE") && m.get("LOGIN_NOTE").getAsBoolean()) {
            return Json.status("1000", "請先閱讀會員須知", null);
        }
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("SSNO", m.get("ID").getAsString());
        f.put("SSKEY", Integer.toHexString(Json.str(info, "TOKEN").hashCode()));
        return Json.status("0000", "", f);
    }

    StubServer.Reply summary(JsonObject info) {
        JsonObject m = member(info);
        JsonObject o = new JsonObject();
        if (m != null) {
            for (String key : new String[]{"BILL_QTY", "ACT_QTY", "NOW_AMT", "PAS_QTY", "ECOUPON_QTY", "EMONEY_AMT", "EDC_QTY"}) {
                o.addProperty(key, m.get(key).getAsString());
            }
        }
        return Json.reply(o);
    }

    StubServer.Reply pushReg(JsonObject info) {
        String pushId = Json.str(info, "PUSH_ID");
        if (pushId.isEmpty()) {
            return Json.status("9999", "缺少推播 ID", null);
        }
        Set<String> off = pushOff.computeIfAbsent(pushId, k -> ConcurrentHashMap.newKeySet());
        JsonObject o = new JsonObject();
        o.addProperty("A_VER", "23070101");
        o.addProperty("LIMIT_VER", "23010101");
        JsonArray detail = new JsonArray();
        for (String type : off) {
            JsonObject d = new JsonObject();
            d.addProperty("PUSH_TYPE_ID", type);
            detail.add(d);
        }
        o.addProperty("STATUS_CODE", off.isEmpty() ? "0000" : "0001");
        o.add("DETAIL", detail);
        return Json.reply(o);
    }

    StubServer.Reply pushSet(JsonObject info) {
        String pushId = Json.str(info, "PUSH_ID");
        String type = Json.str(info, "PUSH_TYPE_ID");
        if (pushId.isEmpty() || type.isEmpty()) {
            return new StubServer.Reply(400, "text/plain", "PUSH_ID and PUSH_TYPE_ID are required".getBytes(StandardCharsets.UTF_8));
        }
        Set<String> off = pushOff.computeIfAbsent(pushId, k -> ConcurrentHashMap.newKeySet());
        if ("1".equals(Json.str(info, "PUSH_SET"))) {
            off.remove(type);
        } else {
            off.add(type);
        }
        return Json.status("0000", "", null);
    }

    /** the push types switched off for a push id */
    public Set<String> pushOff(String pushId) {
        return pushOff.getOrDefault(pushId, java.util.Collections.emptySet());
    }
}
