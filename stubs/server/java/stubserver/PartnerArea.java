package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Partner apps: the FunPro binding (P0009/BINDING: a logged-in member gets an access token and
 * the partner's user id, the same id on every binding) and the FMBook pages (fmbook, opened with
 * the member's encrypted details: they name the member, or ask for a new login when the details
 * don't decrypt; bookkeep/qr and paybill/qr show the code the app sent).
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
        server.route("/fmbook", req -> {
            String member = fmbookMember(server, req.params.getOrDefault("Trans_info", req.params.getOrDefault("Trans_info2", "")));
            if (member == null) {
                return StubServer.Reply.text("text/html", WebArea.page("FMBook", "<p>請重新登入</p><a href='needlogin'>登入</a>"));
            }
            String code = WebArea.esc(req.params.getOrDefault("code", ""));
            String body = req.path.endsWith("/bookkeep/qr") ? "<p>記帳條碼：" + code + "</p>"
                    : req.path.endsWith("/paybill/qr") ? "<p>繳費條碼：" + code + "</p>"
                    : "<a href='bookkeep/cam'>掃描記帳</a> <a href='paybill/cam'>掃描繳費</a>";
            return StubServer.Reply.text("text/html", WebArea.page("FMBook", "<p>會員：" + member + "</p>" + body));
        });
    }

    /**
     * The member code in Trans_info as the app encrypts it (AES/CBC with its Src as the key and its
     * secret as the IV, Base64), null when it doesn't decrypt to a known member.
     */
    static String fmbookMember(StubServer server, String trans) {
        for (String src : new String[]{"YOUR_SRC_ENV1", "YOUR_SRC_DEFAULT"}) {
            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(src.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                        new IvParameterSpec(Arrays.copyOf("YOUR_SECRET_KEY".getBytes(StandardCharsets.UTF_8), 16)));
                JsonObject info = JsonParser.parseString(new String(c.doFinal(Base64.getMimeDecoder().decode(trans)), StandardCharsets.UTF_8)).getAsJsonObject();
                if (src.equals(Json.str(info, "Src")) && server.members.members.containsKey(Json.str(info, "MEMBER_CODE"))) {
                    return Json.str(info, "MEMBER_CODE");
                }
            } catch (Exception e) {
                // not this key, or not the app's Trans_info
            }
        }
        return null;
    }
}
