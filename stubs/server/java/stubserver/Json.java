package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * JSON in and out: the app sends most requests as json_info = Base64(JSON).
 */
final class Json {

    static final Gson GSON = new Gson();

    private Json() {
    }

    /** the request's json_info, decoded; an empty object when there is none */
    static JsonObject info(StubServer.Request req) {
        String b64 = req.params.get("json_info");
        if (b64 == null || b64.isEmpty()) {
            return new JsonObject();
        }
        String text = new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static StubServer.Reply reply(Object body) {
        return StubServer.Reply.text("application/json", GSON.toJson(body));
    }

    /** {STATUS_CODE, STATUS_DESC} plus the given fields */
    static StubServer.Reply status(String code, String desc, Map<String, ?> fields) {
        return described("STATUS_CODE", code, desc, fields);
    }

    /** {STATUS ("S"/"F"), STATUS_DESC} plus the given fields, as the payment screens read it */
    static StubServer.Reply outcome(String status, String desc, Map<String, ?> fields) {
        return described("STATUS", status, desc, fields);
    }

    private static StubServer.Reply described(String key, String value, String desc, Map<String, ?> fields) {
        JsonObject o = fields == null ? new JsonObject() : GSON.toJsonTree(fields).getAsJsonObject();
        o.addProperty(key, value);
        o.addProperty("STATUS_DESC", desc);
        return StubServer.Reply.text("application/json", GSON.toJson(o));
    }
}
