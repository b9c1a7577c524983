package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The laundry partner (P0005): XML in (xml_info), JSON {"Doc":{ErrorCode, ErrorMessage, ...}} out.
 * Products and prices; a voucher gives its package price (Newmoney) and is spent by the order;
 * the fee is the garments' cost times their quantities (at most 9 each); the order must charge
 * that fee, or the minimum (config LIMIT_L, 200) when it is less, and pick up at a known store or
 * the sending one. Its FAMI_ORDER log adds a bill for the member, once.
 */
public class LaundryArea {

    static final int MINIMUM = 200;
    static final String[][] PRODUCTS = {{"L01", "襯衫", "60"}, {"L02", "西裝褲", "80"}, {"L03", "毛衣", "100"},
            {"L04", "外套", "150"}, {"L05", "大衣", "250"}, {"L06", "棉被", "350"}};
    static final Map<String, Integer> VOUCHERS = new LinkedHashMap<String, Integer>();

    static {
        VOUCHERS.put("WASH299", 299);
        VOUCHERS.put("WASH499", 499);
    }

    private final StubServer server;
    public final Set<String> usedVouchers = ConcurrentHashMap.newKeySet();
    /** order number -> its pick-up store id ("" for the sending store) */
    public final Map<String, String> orders = new ConcurrentHashMap<String, String>();
    private final Set<String> logged = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sequence = new AtomicInteger(5000);

    LaundryArea(StubServer server) {
        this.server = server;
        server.route("/api/P0005/SHIPDATE", req -> {
            JsonArray list = new JsonArray();
            for (String[] p : PRODUCTS) {
                JsonObject o = new JsonObject();
                o.addProperty("ProductId", p[0]);
                o.addProperty("ProductName", p[1]);
                o.addProperty("Cost", p[2]);
                list.add(o);
            }
            JsonObject products = new JsonObject();
            products.add("Product", list);
            JsonObject doc = doc("000", "");
            doc.getAsJsonObject("Doc").add("Products", products);
            return Json.reply(doc);
        });
        server.route("/api/P0005/VOUCHERCHK", req -> voucher(xml(req)));
        server.route("/api/P0005/WASHMONEY", req -> fee(xml(req)));
        server.route("/api/P0005/ORDER", req -> order(xml(req)));
        server.route("/api/P0005/FAMI_ORDER", req -> log(Json.info(req)));
    }

    private static Element xml(StubServer.Request req) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(req.params.getOrDefault("xml_info", "<Doc/>").getBytes(StandardCharsets.UTF_8)));
        return d.getDocumentElement();
    }

    private static String text(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }

    private static JsonObject doc(String code, String message) {
        JsonObject d = new JsonObject();
        d.addProperty("ErrorCode", code);
        d.addProperty("ErrorMessage", message);
        JsonObject o = new JsonObject();
        o.add("Doc", d);
        return o;
    }

    private static StubServer.Reply error(String code, String message) {
        return Json.reply(doc(code, message));
    }

    StubServer.Reply voucher(Element doc) {
        String no = text(doc, "voucherNumber");
        Integer money = VOUCHERS.get(no);
        if (money == null) {
            return error("001", "查無此活動序號");
        }
        if (usedVouchers.contains(no)) {
            return error("002", "此活動序號已使用");
        }
        JsonObject o = doc("000", "");
        o.getAsJsonObject("Doc").addProperty("Verification", "Y");
        o.getAsJsonObject("Doc").addProperty("Newmoney", money);
        return Json.reply(o);
    }

    /** the garments' cost, or -1 when a product is unknown or a quantity out of 1..9 */
    private static int cost(Element doc) {
        NodeList products = doc.getElementsByTagName("Product");
        if (products.getLength() == 0) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < products.getLength(); i++) {
            Element p = (Element) products.item(i);
            String[] known = null;
            for (String[] k : PRODUCTS) {
                if (k[0].equals(text(p, "ProductId"))) {
                    known = k;
                }
            }
            int qty;
            try {
                qty = Integer.parseInt(text(p, "Quantity"));
            } catch (NumberFormatException e) {
                qty = 0;
            }
            if (known == null || qty < 1 || qty > 9) {
                return -1;
            }
            sum += qty * Integer.parseInt(known[2]);
        }
        return sum;
    }

    StubServer.Reply fee(Element doc) {
        int cost = cost(doc);
        if (cost < 0 || !text(doc, "Washway").matches("[123]")) {
            return error("003", "送洗衣物資料有誤");
        }
        JsonObject o = doc("000", "");
        o.getAsJsonObject("Doc").addProperty("Money", Math.max(cost, MINIMUM));
        return Json.reply(o);
    }

    StubServer.Reply order(Element doc) throws Exception {
        int cost = cost(doc);
        if (cost < 0) {
            return error("003", "送洗衣物資料有誤");
        }
        if (!text(doc, "SenderPhone").matches("09\\d{8}") || text(doc, "SenderName").isEmpty()) {
            return error("004", "送洗人姓名或手機號碼有誤");
        }
        if (!String.valueOf(Math.max(cost, MINIMUM)).equals(text(doc, "OrderAmount"))) {
            return error("005", "訂單金額不符");
        }
        String store = text(doc, "ReceiverStoreId");
        if (!store.isEmpty() && !server.config.content("00002").contains("\"" + store + "\"")) {
            return error("006", "查無取貨店舖");
        }
        String voucher = text(doc, "voucherNumber");
        if (!voucher.isEmpty() && (!VOUCHERS.containsKey(voucher) || !usedVouchers.add(voucher))) {
            return error("002", "此活動序號無法使用");
        }
        String no = "L" + sequence.incrementAndGet();
        orders.put(no, store);
        JsonObject o = doc("000", "");
        o.getAsJsonObject("Doc").addProperty("OrderNo", no);
        return Json.reply(o);
    }

    StubServer.Reply log(JsonObject info) {
        JsonObject m = server.members.member(info);
        if (m == null) {
            return Json.status("2000", "請先登入會員", null);
        }
        if (!orders.containsKey(Json.str(info, "ORDER_NO")) || !logged.add(Json.str(info, "ORDER_NO"))) {
            return Json.status("0005", "查無訂單", null);
        }
        MemberArea.addBills(m, 1, info);
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("ORDER_NO", Json.str(info, "ORDER_NO"));
        return Json.status("0000", "", f);
    }
}
