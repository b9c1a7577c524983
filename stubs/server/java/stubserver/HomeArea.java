package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The home tab: the function search over the menus' names (config 00001) and the limited-time
 * bonus exchange (config P0011), which spends the member's points and adds a bill.
 */
class HomeArea {

    private final StubServer server;

    HomeArea(StubServer server) {
        this.server = server;
        server.route("/api/SYS00/W0010_001", req -> search(Json.str(Json.info(req), "CONTENT").trim()));
        server.route("/api/P0011/ACT_EXCHANGE_UX", req -> exchange(Json.info(req)));
    }

    private JsonArray config(String id) throws Exception {
        return JsonParser.parseString(server.config.content(id)).getAsJsonArray();
    }

    StubServer.Reply search(String keyword) throws Exception {
        if (keyword.isEmpty()) {
            return Json.status("0002", "請輸入關鍵字", null);
        }
        JsonArray detail = new JsonArray();
        for (JsonElement e : config("00001")) {
            JsonObject m = e.getAsJsonObject();
            String flag = m.get("MNU_FLAG").getAsString();
            if (!"M".equals(flag) && m.get("MNU_NODE_NAME").getAsString().contains(keyword)) {
                JsonObject d = new JsonObject();
                d.addProperty("APP_ID", m.get("MNU_APP_ID").getAsString());
                d.addProperty("APP_NAME", m.get("MNU_NODE_NAME").getAsString());
                detail.add(d);
            }
        }
        if (detail.size() == 0) {
            return Json.status("0001", "查無「" + keyword + "」相關功能^請換個關鍵字試試", null);
        }
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("DETAIL", detail);
        return Json.status("0000", "", f);
    }

    StubServer.Reply exchange(JsonObject info) throws Exception {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        JsonObject act = null;
        for (JsonElement e : config("P0011")) {
            if (e.getAsJsonObject().get("SN").getAsString().equals(Json.str(info, "SN"))) {
                act = e.getAsJsonObject();
            }
        }
        if (act == null) {
            return Json.status("0003", "活動已結束", null);
        }
        int cost = act.get("P_AMT").getAsInt();
        synchronized (m) {
            int points = m.get("ACT_QTY").getAsInt();
            if (points < cost) {
                return Json.status("0002", "點數不足，目前點數 " + points + " 點", null);
            }
            m.addProperty("ACT_QTY", points - cost);
            MemberArea.addBills(m, 1, info);
        }
        return Json.status("0000", "兌換成功", null);
    }
}
