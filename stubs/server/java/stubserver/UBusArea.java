package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The U-BUS host (P0014): the form field JSONpost (URL-encoded JSON) in, JSON with
 * RespondCodeArray [code, message] out.
 * Every request carries AuthCodeArray [yyyyMMddHHmm, "Famiport", MD5(salt + time + value)] with
 * the salt the app holds; a wrong code or a time more than ten minutes off is refused. Stations and
 * routes are fixed; buses leave at 07:00, 10:00, 13:00, 16:00 and 19:00 on each of the next 14
 * days with 28 seats each. Seats held by CONFIRM_ORDER and booked by ORDER_BUS are gone for the
 * next booking; an ID whose booking is not yet fetched may not book again.
 */
public class UBusArea {

    static final String SALT = "YOUR_AUTH_SALT";
    static final String[][] STATIONS = {{"S01", "台北轉運站"}, {"S02", "板橋客運站"}, {"S03", "台中轉運站"}, {"S04", "高雄站"}};
    /** start -> reachable ends */
    static final Map<String, String[]> ROUTES = new HashMap<String, String[]>();
    static final String[] TIMES = {"07:00", "10:00", "13:00", "16:00", "19:00"};
    static final int SEATS = 28;
    /** kind, name, price per route hour, alert */
    static final Object[][] KINDS = {{"A", "全票", 1.0, ""}, {"F", "敬老愛心票", 0.5, "敬老票限 65 歲以上|愛心票限身心障礙者及一位陪同者"},
            {"J", "團體票", 0.9, ""}};

    static {
        ROUTES.put("S01", new String[]{"S03", "S04"});
        ROUTES.put("S02", new String[]{"S03"});
        ROUTES.put("S03", new String[]{"S01", "S04"});
        ROUTES.put("S04", new String[]{"S01"});
    }

    private final StubServer server;
    private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    /** the captcha code last drawn, as a user reads it off the picture */
    public volatile String lastCaptcha;
    /** SchNo -> seat -> "H" held or "B" booked */
    public final Map<String, Map<Integer, String>> seats = new ConcurrentHashMap<String, Map<Integer, String>>();
    /** UID -> booking not yet fetched */
    public final Map<String, String> bookings = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();

    UBusArea(StubServer server) {
        this.server = server;
        String[][] calls = {{"STATION_LIST", "UbusBooking"}, {"UID_VALID", "UID"}, {"R_STATION_LIST", "BegStnid"}, {"BUS_LIST", "SchDate"},
                {"BUS_DETAIL", "SchDateTime"}, {"CONFIRM_ORDER", "SchNo"}, {"ORDER_BUS", "SchNoRsvUID"}};
        for (String[] call : calls) {
            server.route("/api/P0014/" + call[0], req -> {
                JsonObject in = JsonParser.parseString(req.params.get("JSONpost")).getAsJsonObject();
                if (!authorised(in, Json.str(in, call[1]))) {
                    return respond("9001", "驗證碼錯誤", new JsonObject());
                }
                synchronized (seats) {
                    return handle(call[0], in);
                }
            });
        }
        server.route("/api/P0014/FAMI_ORDER", req -> {
            JsonObject info = Json.info(req);
            JsonObject m = server.members.member(info);
            if (m == null || !bookings.containsKey(Json.str(info, "UID")) || !bookings.get(Json.str(info, "UID")).equals(Json.str(info, "SCHNO"))) {
                return Json.status("0005", "查無訂單", null);
            }
            MemberArea.addBills(m, 1, info);
            return Json.status("0000", "", null);
        });
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    private static boolean authorised(JsonObject in, String value) throws Exception {
        JsonArray auth = in.has("AuthCodeArray") ? in.getAsJsonArray("AuthCodeArray") : new JsonArray();
        if (auth.size() != 3 || !"Famiport".equals(auth.get(1).getAsString())) {
            return false;
        }
        String time = auth.get(0).getAsString();
        Date sent = new SimpleDateFormat("yyyyMMddHHmm").parse(time);
        return Math.abs(sent.getTime() - System.currentTimeMillis()) < 10 * 60 * 1000
                && md5(SALT + time + value).equalsIgnoreCase(auth.get(2).getAsString());
    }

    private static StubServer.Reply respond(String code, String message, JsonObject out) {
        JsonArray rc = new JsonArray();
        rc.add(code);
        rc.add(message);
        out.add("RespondCodeArray", rc);
        return Json.reply(out);
    }

    private static JsonArray row(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof Number) {
                a.add((Number) v);
            } else {
                a.add(String.valueOf(v));
            }
        }
        return a;
    }

    private static String name(String station) {
        for (String[] s : STATIONS) {
            if (s[0].equals(station)) {
                return s[1];
            }
        }
        return null;
    }

    private static boolean validId(String id) {
        if (!id.matches("[A-Z][12]\\d{8}")) {
            return false;
        }
        int code = "ABCDEFGHJKLMNPQRSTUVXYWZIO".indexOf(id.charAt(0)) + 10;
        int sum = code / 10 + (code % 10) * 9;
        for (int i = 1; i < 9; i++) {
            sum += (id.charAt(i) - '0') * (9 - i);
        }
        return (sum + id.charAt(9) - '0') % 10 == 0;
    }

    private Map<Integer, String> seatMap(String schNo) {
        return seats.computeIfAbsent(schNo, k -> new TreeMap<Integer, String>());
    }

    private static String schNo(String beg, String end, String dateTime) {
        return beg + end + dateTime.replaceAll("[^0-9]", "");
    }

    private static int price(String beg, String end, double factor) {
        int hours = Math.abs(beg.charAt(2) - end.charAt(2)) + 1;
        return (int) Math.round(hours * 150 * factor / 10.0) * 10;
    }

    StubServer.Reply handle(String call, JsonObject in) {
        JsonObject out = new JsonObject();
        String beg = Json.str(in, "BegStnid");
        String end = Json.str(in, "EndStnid");
        switch (call) {
            case "STATION_LIST": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < STATIONS.length; i++) {
                    list.add(row(i + 1, STATIONS[i][0], STATIONS[i][1]));
                }
                out.add("BegStnArray", list);
                String seq = String.valueOf(100000 + random.nextInt(900000));
                String code = String.format("%04d", random.nextInt(10000));
                captchas.put(seq, code);
                lastCaptcha = code;
                out.add("AuthPic", row(seq, Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8))));
                return respond("0000", "", out);
            }
            case "UID_VALID": {
                String uid = Json.str(in, "UID");
                if (!validId(uid)) {
                    return respond("1001", "身分證字號錯誤", out);
                }
                out.add("IsExistBookingRec", row(uid, bookings.containsKey(uid) ? "Y" : "N"));
                return respond("0000", "", out);
            }
            case "R_STATION_LIST": {
                JsonArray pic = in.getAsJsonArray("RespondAuthPic");
                String expected = pic == null ? null : captchas.remove(pic.get(0).getAsString());
                if (expected == null || !expected.equalsIgnoreCase(pic.get(2).getAsString())) {
                    return respond("1002", "驗證碼錯誤，請重新操作", out);
                }
                JsonArray ends = new JsonArray();
                for (String e : ROUTES.getOrDefault(beg, new String[0])) {
                    ends.add(row(ends.size() + 1, e, name(e)));
                }
                out.add("EndStnArray", ends);
                Calendar last = Calendar.getInstance();
                last.add(Calendar.DATE, 13);
                out.add("Release_Date", row(new SimpleDateFormat("yyyy-MM-dd").format(last.getTime())));
                return respond("0000", "", out);
            }
            case "BUS_LIST": {
                JsonArray list = new JsonArray();
                if (name(end) == null || !List.of(ROUTES.getOrDefault(beg, new String[0])).contains(end)) {
                    return respond("1003", "無此路線", out);
                }
                for (String t : TIMES) {
                    String dt = Json.str(in, "SchDate") + " " + t;
                    list.add(row(dt, SEATS - seatMap(schNo(beg, end, dt)).size()));
                }
                out.add("ScheduleListArray", list);
                out.addProperty("AssignSeat_Enable", "Y");
                return respond("0000", "", out);
            }
            case "BUS_DETAIL": {
                String sch = schNo(beg, end, Json.str(in, "SchDateTime"));
                JsonArray kinds = new JsonArray();
                for (Object[] k : KINDS) {
                    kinds.add(row(k[0], k[1], price(beg, end, (Double) k[2]), "", k[3]));
                }
                JsonArray status = new JsonArray();
                for (int s = 1; s <= SEATS; s++) {
                    status.add(row(s, seatMap(sch).containsKey(s) ? "1" : "0"));
                }
                out.add("TktPrice", kinds);
                out.add("SeatStatus", status);
                out.addProperty("SchNo", sch);
                out.addProperty("TktLimit", 4);
                return respond("0000", "", out);
            }
            case "CONFIRM_ORDER": {
                Map<Integer, String> map = seatMap(Json.str(in, "SchNo"));
                List<Integer> wanted = new ArrayList<Integer>();
                for (JsonElement e : in.getAsJsonArray("SeatnoTktkindcode")) {
                    String seat = e.getAsJsonArray().get(0).getAsString();
                    wanted.add(seat.isEmpty() ? 0 : Integer.parseInt(seat));
                }
                if (wanted.size() > SEATS - map.size()) {
                    return respond("2001", "座位不足，請選擇其他班次", out);
                }
                for (int seat : wanted) {
                    if (seat < 1 || seat > SEATS || map.containsKey(seat)) {
                        return respond("2002", "座位 " + seat + " 已售出，請重新選位", out);
                    }
                }
                for (int seat : wanted) {
                    map.put(seat, "H");
                }
                return respond("0000", "", out);
            }
            case "ORDER_BUS": {
                String sch = Json.str(in, "SchNo");
                String uid = Json.str(in, "UID");
                if (bookings.containsKey(uid)) {
                    return respond("1004", "請確認您的前次訂票記錄是否尚未取票", out);
                }
                JsonArray tickets = new JsonArray();
                int total = 0;
                for (JsonElement e : in.getAsJsonArray("SeatnoTktkindcode")) {
                    int seat = Integer.parseInt(e.getAsJsonArray().get(0).getAsString());
                    String kind = e.getAsJsonArray().get(1).getAsString();
                    if (!"H".equals(seatMap(sch).get(seat))) {
                        return respond("2003", "座位 " + seat + " 未保留", out);
                    }
                    int price = 0;
                    for (Object[] k : KINDS) {
                        price = k[0].equals(kind) ? price(beg, end, (Double) k[2]) : price;
                    }
                    seatMap(sch).put(seat, "B");
                    total += price;
                    tickets.add(row(tickets.size() + 1, Json.str(in, "SchDateTime"), sch, seat, kind, price));
                }
                bookings.put(uid, sch);
                out.add("BookingTktData", tickets);
                out.addProperty("Amount", tickets.size());
                out.addProperty("TotalPrice", total);
                out.addProperty("FetchLimit", Json.str(in, "SchDateTime"));
                return respond("0000", "", out);
            }
            default:
                return respond("9999", "服務項目錯誤", out);
        }
    }
}
