package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The product query (M0017/PLU_QUERY) over data/products.json: products whose barcode contains
 * BARCODE and whose name contains PLU_NAME (either may be empty), five a page (NM_PAGE from 1),
 * with their promotions that haven't ended. No product at all is "not found"; a page past the
 * last is empty.
 */
class ProductArea {

    static final int PAGE_SIZE = 5;

    ProductArea(StubServer server) throws Exception {
        JsonArray products = JsonParser.parseString(new String(Files.readAllBytes(new File(server.dataDir, "products.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        server.route("/api/M0017/PLU_QUERY", req -> query(products, Json.info(req)));
    }

    StubServer.Reply query(JsonArray products, JsonObject info) {
        String barcode = Json.str(info, "BARCODE").trim();
        String name = Json.str(info, "PLU_NAME").trim();
        if (barcode.isEmpty() && name.isEmpty()) {
            return Json.status("0002", "請輸入查詢條件", null);
        }
        int page = Math.max(1, info.has("NM_PAGE") ? info.get("NM_PAGE").getAsInt() : 1);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        JsonArray found = new JsonArray();
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("CD_BARCODE").getAsString().contains(barcode) && p.get("NM_PLU").getAsString().contains(name)) {
                JsonObject copy = p.deepCopy();
                JsonArray mm = new JsonArray();
                for (JsonElement m : p.getAsJsonArray("MM")) {
                    if (m.getAsJsonObject().get("DT_END").getAsString().compareTo(today) >= 0) {
                        mm.add(m);
                    }
                }
                copy.add("MM", mm);
                found.add(copy);
            }
        }
        if (found.size() == 0) {
            return Json.status("0001", "查無符合的商品", null);
        }
        JsonArray plu = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            plu.add(found.get(i));
        }
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("PLU", plu);
        return Json.status("0000", "", f);
    }
}
