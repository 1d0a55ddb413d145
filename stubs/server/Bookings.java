// Stand-in for the app's server: bookings ("预约") with their periods and tickets, and the qualification
// reviews ("资格审查") sent for bookings of booktype 1. Review results come from data.json only.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class Bookings {
    static final String[] FLAGS = {"mailflag", "emsonly", "phoneflag", "bmzcmflag", "imgflag", "workingunitflag",
            "diplomaflag", "idcardflag", "educationflag", "workingflag", "titleflag", "appointmentflag"};
    static final String[] SURVEY_FIELDS = {"phone", "address", "workUnit", "certifiName", "professionalYears",
            "firstEdu", "firstUniversity", "firstMajor", "firstGraduationTime", "firstCertifiNum", "highestEdu",
            "highestUniversity", "highestMajor", "highestGraduationTime", "highestCertifiNum", "major", "getTime",
            "certifiDepartment", "certifiNum", "resume", "deviceid"};
    static final String[] SURVEY_STATES = {"提交成功", "提交成功,审查中", "审查通过", "审查未通过"};
    static int lastId = 100; // ids given to new tickets and reviews start above the seeds

    public static void register() {
        route("booking/all", Bookings::all);
        route("booking/get", Bookings::get);
        route("booking/periods", Bookings::periods);
        route("booking/user/validate", r -> validate(r, "0"));
        route("booking/user/add", Bookings::add);
        route("booking/user/get", Bookings::ticket);
        route("booking/user/list", Bookings::list);
        route("booking/survey/validate", r -> validate(r, "1"));
        route("booking/survey/add", Bookings::surveyAdd);
        route("booking/survey/get", Bookings::surveyGet);
    }

    /** A handler that fails inside answers status "2", which the app shows as "网络开小差了". */
    static void route(String path, Server.Handler h) {
        Server.route(path, req -> {
            try {
                return h.handle(req);
            } catch (Exception e) {
                e.printStackTrace();
                return Server.reply("2", "服务器繁忙，请稍后重试", null);
            }
        });
    }

    static JSONObject ok(String msg, JSONObject attributes) throws Exception {
        return Server.reply("0", msg, null).put("attributes", attributes);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static synchronized String newId() {
        return String.valueOf(++lastId);
    }

    static JSONObject find(String key, String id) {
        JSONArray all = Server.data.optJSONArray(key);
        for (int i = 0; id != null && i < all.length(); i++) {
            if (id.equals(all.optJSONObject(i).optString("id"))) return all.optJSONObject(i);
        }
        return null;
    }

    /** The tickets (booktype 0) or reviews (booktype 1) made for a booking. */
    static List<JSONObject> made(JSONObject booking) {
        JSONArray all = "1".equals(booking.optString("booktype")) ? Server.data.optJSONArray("surveys") : booking.optJSONArray("records");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            if (booking.optString("id").equals(all.optJSONObject(i).optString("bookid"))) out.add(all.optJSONObject(i));
        }
        return out;
    }

    static JSONObject ticketById(String id) {
        JSONArray bookings = Server.data.optJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONArray records = bookings.optJSONObject(i).optJSONArray("records");
            for (int j = 0; records != null && j < records.length(); j++) {
                if (records.optJSONObject(j).optString("id").equals(id)) return records.optJSONObject(j);
            }
        }
        return null;
    }

    static Object all(Req req) throws Exception {
        if (Server.userByAppid(req.param("appid")) == null) return Server.reply("1", "用户不存在", null);
        JSONArray bookings = Server.data.getJSONArray("bookings"), list = new JSONArray();
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            if (!b.optBoolean("enabled")) continue;
            list.put(new JSONObject().put("id", b.getString("id")).put("title", b.getString("title"))
                    .put("startdate", b.getString("startdate")).put("notice", b.getString("notice")).put("booktype", b.getString("booktype")));
        }
        return ok("获取成功", new JSONObject().put("enabledcount", String.valueOf(list.length())).put("enabledlist", list));
    }

    static Object get(Req req) throws Exception {
        JSONObject b = find("bookings", req.param("id"));
        if (b == null) return Server.reply("1", "预约不存在", null);
        JSONObject a = new JSONObject().put("id", b.getString("id")).put("title", b.getString("title")).put("booktype", b.getString("booktype"))
                .put("starttime", b.getString("starttime")).put("endtime", b.getString("endtime")).put("materialcount", b.optInt("materialcount"))
                .put("notice", b.getString("notice")); // the page NoticeActivity shows before the review form
        for (String f : FLAGS) a.put(f, b.optString(f, "false"));
        return ok("获取成功", a);
    }

    static Object periods(Req req) throws Exception {
        JSONObject b = find("bookings", req.param("id"));
        if (b == null) return Server.reply("1", "预约不存在", null);
        JSONArray periods = Server.data.getJSONArray("periods"), out = new JSONArray();
        for (int i = 0; i < periods.length(); i++) {
            JSONObject p = periods.getJSONObject(i);
            if (b.getString("id").equals(p.getString("bookid"))) {
                out.put(new JSONObject().put("id", p.getString("id")).put("bookdate", p.getString("bookdate")).put("period", p.getString("period")));
            }
        }
        return Server.reply("0", "获取成功", out);
    }

    /** Who may book (or send a review for) a booking; null when the user may. */
    static JSONObject refusal(JSONObject b, String appid, String name, String idcard) throws Exception {
        for (JSONObject m : made(b)) {
            if (m.getString("appid").equals(appid)) {
                return Server.reply("450501", "您已添加过该预约", null).put("attributes", new JSONObject().put("id", m.getString("id")));
            }
        }
        for (JSONObject m : made(b)) {
            if (m.getString("idcard").equals(idcard)) return Server.reply("450502", "用户已添加过预约，但非本账号办理。", null);
        }
        JSONArray persons = b.optJSONArray("persons");
        boolean listed = persons == null;
        for (int i = 0; persons != null && i < persons.length(); i++) {
            JSONObject p = persons.getJSONObject(i);
            listed |= p.getString("name").equals(name) && p.getString("idcard").equals(idcard);
        }
        if (!listed) return Server.reply("450503", "您不在预约人员列表。", null);
        if (made(b).size() >= b.getInt("places")) return Server.reply("450303", "预约人员已满", null);
        return null;
    }

    static Object validate(Req req, String booktype) throws Exception {
        JSONObject b = find("bookings", req.param("bookid"));
        if (b == null || !b.optBoolean("enabled") || !booktype.equals(b.getString("booktype"))) return Server.reply("1", "该预约已失效", null);
        if (Server.userByAppid(req.param("appid")) == null) return Server.reply("1", "用户不存在", null);
        JSONObject no = refusal(b, req.param("appid"), req.param("name"), req.param("idcard"));
        return no != null ? no : ok("可以预约", new JSONObject().put("mailflag", b.optString("mailflag", "false")));
    }

    static Object add(Req req) throws Exception {
        JSONObject b = find("bookings", req.param("bookid"));
        if (b == null || !b.optBoolean("enabled") || !"0".equals(b.getString("booktype"))) return Server.reply("1", "该预约已失效", null);
        if (Server.userByAppid(req.param("appid")) == null) return Server.reply("1", "用户不存在", null);
        synchronized (Bookings.class) {
            JSONObject no = refusal(b, req.param("appid"), req.param("name"), req.param("idcard"));
            if (no != null) return no;
            JSONObject r = new JSONObject().put("bookid", b.getString("id")).put("appid", req.param("appid"))
                    .put("name", req.param("name")).put("idcard", req.param("idcard")).put("phone", req.params.getOrDefault("phone", ""))
                    .put("bmzccard", req.params.getOrDefault("bmzccard", "")).put("deviceid", req.params.getOrDefault("deviceid", ""))
                    .put("createdate", now());
            if ("1".equals(req.param("mailflag"))) {
                if (req.params.getOrDefault("address", "").isEmpty()) return Server.reply("1", "请填写有效的邮寄地址", null);
                r.put("mailflag", "1").put("address", req.param("address"));
            } else {
                JSONObject p = find("periods", req.param("periodid"));
                if (p == null || !b.getString("id").equals(p.getString("bookid"))) return Server.reply("1", "请选择有效预约时段", null);
                int taken = 0;
                for (JSONObject m : made(b)) if (p.getString("id").equals(m.optString("periodid"))) taken++;
                if (taken >= p.getInt("places")) return Server.reply("450403", "该时段预约已满", null);
                r.put("mailflag", "0").put("periodid", p.getString("id"));
            }
            Upload photo = req.files.get("file");
            if (photo != null) r.put("photo", Server.store(photo.bytes, photo.fileName));
            String id = newId();
            r.put("id", id).put("zkzh", String.format("ZC%s%06d", b.getString("id"), Integer.parseInt(id)));
            if (b.optJSONArray("records") == null) b.put("records", new JSONArray());
            b.getJSONArray("records").put(r);
            return ok("预约成功", new JSONObject().put("id", id));
        }
    }

    static Object ticket(Req req) throws Exception {
        JSONObject r = ticketById(req.param("id"));
        if (r == null) return Server.reply("1", "预约记录不存在", null);
        JSONObject b = find("bookings", r.getString("bookid")), p = find("periods", r.optString("periodid"));
        if (!r.has("qrcode")) r.put("qrcode", Server.store(qrPng(r.getString("zkzh")), "qrcode_" + r.getString("id") + ".png"));
        boolean mail = "1".equals(r.getString("mailflag"));
        JSONObject a = new JSONObject().put("id", r.getString("id")).put("title", b.getString("title"))
                .put("bookdate", p == null ? "" : p.getString("bookdate")).put("periodflag", p == null ? "" : "0".equals(p.getString("period")) ? " 上午" : " 下午")
                .put("name", r.getString("name")).put("idcard", r.getString("idcard")).put("phone", r.optString("phone"))
                .put("zkzh", r.getString("zkzh")).put("zsbh", r.optString("zsbh")).put("sbcard", r.optString("bmzccard"))
                .put("mailfalg", String.valueOf(mail)).put("mailaddress", mail ? r.getString("address") : "")
                .put("address", b.optString("address")).put("announcement", b.optString("announcement"))
                .put("photo", r.optString("photo")).put("qrcode", r.getString("qrcode")).put("progressflag", "预约成功");
        return ok("获取成功", a);
    }

    static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The user's tickets and reviews, newest first. */
    static Object list(Req req) throws Exception {
        String appid = req.param("appid");
        if (Server.userByAppid(appid) == null) return Server.reply("1", "用户不存在", null);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray bookings = Server.data.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            for (JSONObject m : made(b)) {
                if (!appid.equals(m.getString("appid"))) continue;
                String state = "1".equals(b.getString("booktype")) ? m.getString("surveyFlag") : "0";
                rows.add(new JSONObject().put("id", m.getString("id")).put("bookname", b.getString("title"))
                        .put("createdate", m.getString("createdate")).put("booktype", b.getString("booktype")).put("progress", state)
                        .put("progressflag", "1".equals(b.getString("booktype")) ? SURVEY_STATES[Integer.parseInt(state)] : "预约成功"));
            }
        }
        rows.sort((x, y) -> y.optString("createdate").compareTo(x.optString("createdate")));
        return Server.reply("0", "获取成功", Server.page(new JSONArray(rows), req.param("pageno"), req.param("pagesize")));
    }

    static Object surveyAdd(Req req) throws Exception {
        JSONObject b = find("bookings", req.param("bookid"));
        if (b == null || !b.optBoolean("enabled") || !"1".equals(b.getString("booktype"))) return Server.reply("1", "该预约已失效", null);
        if (Server.userByAppid(req.param("appid")) == null) return Server.reply("1", "用户不存在", null);
        synchronized (Bookings.class) {
            JSONObject no = refusal(b, req.param("appid"), req.param("realName"), req.param("idcard"));
            if (no != null) return "450303".equals(no.getString("status")) ? Server.reply("450403", "该时段预约已满", null) : no;
            String id = newId();
            JSONObject s = new JSONObject().put("id", id).put("bookid", b.getString("id")).put("appid", req.param("appid"))
                    .put("name", req.param("realName")).put("idcard", req.param("idcard")).put("createdate", now())
                    .put("surveyFlag", "0").put("surveyResult", "").put("zkzh", "").put("zsxh", "");
            if (req.params.containsKey("occupationalTitle")) s.put("occupationalTitle", req.param("occupationalTitle"));
            for (String f : SURVEY_FIELDS) s.put(f, req.params.getOrDefault(f, ""));
            // the one-screen form (SubscribeActivity) sends its graduation fields under other names
            String[][] grad = {{"firstUniversity", "gradSchool"}, {"firstMajor", "gradMajor"}, {"firstCertifiNum", "gradNo"}, {"firstGraduationTime", "gradDate"}};
            for (String[] g : grad) if (req.params.containsKey(g[1])) s.put(g[0], req.param(g[1]));
            JSONObject files = new JSONObject();
            for (String part : req.files.keySet()) {
                if (req.files.get(part).bytes.length > 0) files.put(part, Server.store(req.files.get(part).bytes, req.files.get(part).fileName));
            }
            Server.data.getJSONArray("surveys").put(s.put("files", files));
            return ok("提交成功", new JSONObject().put("id", id));
        }
    }

    static Object surveyGet(Req req) throws Exception {
        JSONObject s = find("surveys", req.param("id"));
        if (s == null) return Server.reply("1", "审查记录不存在", null);
        JSONObject a = new JSONObject().put("id", s.getString("id")).put("title", find("bookings", s.getString("bookid")).getString("title"))
                .put("surveyFlag", s.getString("surveyFlag")).put("surveyResult", s.optString("surveyResult"))
                .put("name", s.getString("name")).put("idcard", s.getString("idcard"))
                .put("zkzh", s.optString("zkzh")).put("zsxh", s.optString("zsxh")).put("occupationalTitle", s.optString("occupationalTitle", "null")); // "null": no title step sent
        for (String f : SURVEY_FIELDS) if (!"deviceid".equals(f)) a.put(f, s.optString(f));
        return ok("获取成功", a);
    }
}
