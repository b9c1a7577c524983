package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The coach company's SOAP 1.1 service (P0012, soap/P0012?op=...): the operation is the body's
 * element, its children the parameters; the reply's <opResult> carries JSON. Stations in groups,
 * routes between them, departures at 08:00, 12:00 and 17:00 on the next seven sale days, 27 seats a
 * bus; the order (its header must carry the app's password) sells the seats it names, which are
 * then gone for the next order, and its FAMI_ORDER log adds a bill.
 */
public class CoachArea {

    static final String PASSWORD = "YOUR_SOAP_PASSWORD";
    /** id, name, group */
    static final String[][] STATIONS = {{"S1", "台北站", "G1"}, {"S2", "板橋站", "G1"}, {"S3", "台中站", "G2"}, {"S4", "朝馬站", "G2"},
            {"S5", "嘉義站", "G3"}, {"S6", "斗六站", "G3"}};
    static final Map<String, String> ROUTES = new LinkedHashMap<String, String>();
    static final String[] TIMES = {"08:00", "12:00", "17:00"};
    static final int SEATS = 27;

    static {
        ROUTES.put("S1", "S3,S4,S5");
        ROUTES.put("S2", "S3");
        ROUTES.put("S3", "S1,S2");
        ROUTES.put("S4", "S1");
        ROUTES.put("S6", "S3");
    }

    private final StubServer server;
    /** BusScheduleId -> sold seats */
    public final Map<String, Set<String>> sold = new ConcurrentHashMap<String, Set<String>>();
    public final Map<String, String> orders = new ConcurrentHashMap<String, String>();
    private final AtomicInteger sequence = new AtomicInteger(7000);

    CoachArea(StubServer server) {
        this.server = server;
        server.route("/soap/P0012", this::soap);
        server.route("/api/P0012/FAMI_ORDER", req -> {
            JsonObject info = Json.info(req);
            JsonObject m = server.members.member(info);
            if (m == null || orders.remove(Json.str(info, "ORDER_NO")) == null) {
                return Json.status("0005", "查無訂單", null);
            }
            MemberArea.addBills(m, 1, info);
            return Json.status("0000", "", null);
        });
    }

    private static Element first(Node parent, String localName) {
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i) instanceof Element && (localName == null || localName.equals(list.item(i).getLocalName()))) {
                return (Element) list.item(i);
            }
        }
        return null;
    }

    StubServer.Reply soap(StubServer.Request req) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(req.body)).getDocumentElement();
        Element call = first(first(envelope, "Body"), null);
        Map<String, String> in = new HashMap<String, String>();
        for (Element p = first(call, null); p != null; p = nextElement(p)) {
            in.put(p.getLocalName(), p.getTextContent());
        }
        Element header = first(envelope, "Header");
        String password = header == null ? "" : header.getElementsByTagNameNS("*", "sPassWord").getLength() == 0 ? ""
                : header.getElementsByTagNameNS("*", "sPassWord").item(0).getTextContent();
        String op = call.getLocalName();
        JsonObject out;
        synchronized (sold) {
            out = handle(op, in, password);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + op + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + op + "Result>"
                + WebArea.esc(out.toString()) + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>";
        return StubServer.Reply.text("text/xml", xml);
    }

    private static Element nextElement(Node n) {
        for (Node s = n.getNextSibling(); s != null; s = s.getNextSibling()) {
            if (s instanceof Element) {
                return (Element) s;
            }
        }
        return null;
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static boolean route(String s, String e) {
        return ROUTES.containsKey(s) && List.of(ROUTES.get(s).split(",")).contains(e);
    }

    private static int price(String s, String e) {
        return 160 * (Math.abs(s.charAt(1) - e.charAt(1)) + 1);
    }

    private List<String> unsold(String schedule) {
        List<String> free = new ArrayList<String>();
        for (int i = 1; i <= SEATS; i++) {
            if (!sold.getOrDefault(schedule, new TreeSet<String>()).contains(String.valueOf(i))) {
                free.add(String.valueOf(i));
            }
        }
        return free;
    }

    private JsonArray buses(String date, String time, String s, String e) {
        JsonArray list = new JsonArray();
        if (!route(s, e)) {
            return list;
        }
        for (String t : TIMES) {
            if (t.compareTo(time) >= 0) {
                String id = date.replace("/", "") + t.replace(":", "") + s + e;
                JsonObject bus = obj("LineId", "L" + s + e, "BusScheduleId", id, "GetOnTime", date + " " + t, "TicketType", "全票,半票",
                        "SeatType", "一般座位", "BusType", "", "Seat", "28");
                bus.addProperty("SeatCount", unsold(id).size());
                list.add(bus);
            }
        }
        return list;
    }

    JsonObject handle(String op, Map<String, String> in, String password) {
        JsonObject out = new JsonObject();
        String s = in.getOrDefault("StationId_S", "");
        String e = in.getOrDefault("StationId_E", "");
        switch (op) {
            case "SALEDATE": {
                JsonArray days = new JsonArray();
                Calendar c = Calendar.getInstance();
                for (int i = 0; i < 7; i++) {
                    days.add(obj("BDate", new SimpleDateFormat("yyyy/MM/dd").format(c.getTime())));
                    c.add(Calendar.DATE, 1);
                }
                out.addProperty("ChangeDate", "20261201");
                out.add("BusSchedule", days);
                return out;
            }
            case "STATION_ALL": {
                JsonArray list = new JsonArray();
                for (String[] st : STATIONS) {
                    list.add(obj("StationId", st[0], "StationName", st[1], "GroupId", st[2]));
                }
                out.add("Station", list);
                return out;
            }
            case "STATION_MAP": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> r : ROUTES.entrySet()) {
                    list.add(obj("SStationId", r.getKey(), "EStationId", r.getValue()));
                }
                out.add("Station", list);
                return out;
            }
            case "BUS_LIST":
            case "R_BUS_LIST":
                out.add("StationAddr", buses(in.getOrDefault("BDate_S", ""), in.getOrDefault("BTime_S", ""), s, e));
                return out;
            case "BUS_DETAIL":
            case "R_BUS_DETAIL": {
                String id = in.getOrDefault("BusScheduleId", "");
                JsonArray list = new JsonArray();
                if (id.length() > 12 && route(s, e)) {
                    String date = id.substring(0, 4) + "/" + id.substring(4, 6) + "/" + id.substring(6, 8);
                    String time = id.substring(8, 10) + ":" + id.substring(10, 12);
                    int full = price(s, e);
                    JsonObject d = obj("GetOnDate", date, "GetOnTime", time,
                            "TicketNameList", "R_BUS_DETAIL".equals(op) ? "全票,半票,來回票" : "全票,半票",
                            "TicketPriceList", "R_BUS_DETAIL".equals(op) ? full + "," + full / 2 + "," + full * 9 / 5 : full + "," + full / 2,
                            "SeatArray", String.join(",", unsold(id)), "BusType", "", "Seat", "28", "BDate", date, "BTime", time);
                    d.addProperty("SeatCount", unsold(id).size());
                    list.add(d);
                }
                out.add("StationAddr", list);
                return out;
            }
            case "ORDER_BUS": {
                JsonArray res = new JsonArray();
                if (!PASSWORD.equals(password)) {
                    res.add(obj("Rstatus", "驗證失敗", "ReturnStr", "服務帳號驗證失敗"));
                } else if (!in.getOrDefault("SocietyNo", "").matches("[A-Z][12]\\d{8}")) {
                    res.add(obj("Rstatus", "失敗", "ReturnStr", "身分證字號錯誤"));
                } else {
                    String taken = take(in.get("BusScheduleId"), in.get("SeatList"), in.get("RBusScheduleId"), in.get("RSeatList"));
                    if (taken != null) {
                        res.add(obj("Rstatus", "失敗", "ReturnStr", "座位 " + taken + " 已售出，請重新選位"));
                    } else {
                        String no = "HH" + sequence.incrementAndGet();
                        orders.put(no, in.getOrDefault("BusScheduleId", ""));
                        res.add(obj("Rstatus", "正常", "OrderNo", no, "ReturnStr", "30分鐘"));
                    }
                }
                out.add("Res", res);
                return out;
            }
            default:
                return out;
        }
    }

    /** sells the seats of both legs, or names a seat already sold and sells none */
    private String take(String go, String goSeats, String back, String backSeats) {
        String[][] legs = {{go, goSeats}, {back, backSeats}};
        for (String[] leg : legs) {
            if (leg[0] == null || leg[0].isEmpty() || leg[1] == null || leg[1].isEmpty()) {
                continue;
            }
            for (String seat : leg[1].split(",")) {
                if (!unsold(leg[0]).contains(seat)) {
                    return seat;
                }
            }
        }
        for (String[] leg : legs) {
            if (leg[0] != null && !leg[0].isEmpty() && leg[1] != null && !leg[1].isEmpty()) {
                for (String seat : leg[1].split(",")) {
                    sold.computeIfAbsent(leg[0], k -> new TreeSet<String>()).add(seat);
                }
            }
        }
        return null;
    }
}
