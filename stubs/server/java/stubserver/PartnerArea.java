package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Partner apps: the FunPro binding (P0009/BINDING: a logged-in member gets an access token and
 * the partner's user id, the same id on every binding) and the FMBook pages (fmbook, opened with
 * the member's encrypted details).
 */
public class PartnerArea {

    static final String FUNPRO_PACKAGE = "com.funpro.app";

    /** member id -> the partner's user id */
    public final Map<String, String> bound = new ConcurrentHashMap<String, String>();

    PartnerArea(StubServer server) {
        server.route("/api/P0009/BINDING", req -> {
            JsonObject info = Json.info(req);
            JsonObject m = server.members.member(info);
            if (m == null) {
                return Json.status("2000", "請先登入會員", null);
            }
            if (!Json.str(info, "OS_TYPE").startsWith("Android-")) {
                return Json.status("0001", "不支援的裝置", null);
            }
            Map<String, Object> f = new HashMap<String, Object>();
            f.put("package_name", FUNPRO_PACKAGE);
            f.put("access_token", UUID.randomUUID().toString());
            f.put("service_user_id", bound.computeIfAbsent(m.get("ID").getAsString(), k -> "FP" + (100000 + bound.size())));
            return Json.status("0000", "", f);
        });
        server.route("/fmbook", req -> StubServer.Reply.text("text/html", WebArea.page("FMBook",
                "<p>" + (req.params.containsKey("transInfo") || !req.params.isEmpty() ? "已帶入會員資料" : "請重新登入") + "</p>")));
    }
}
