// Stand-in for the app's server: version, users (register, login, SMS codes, profile, real-name),
// PC login by QR code, messages and notices.
package server;

import melvelin.anew.www.panku.com.newzztitle.util.DesUtil;
import melvelin.anew.www.panku.com.newzztitle.util.TextInterleaver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts {
    static final long CODE_LIFE = 10 * 60 * 1000L; // an SMS code holds 10 minutes
    static final SecureRandom random = new SecureRandom();
    /** Codes sent per phone and msgtype, the last one the current; each {code, time, used}. */
    static final Map<String, List<Object[]>> codes = new HashMap<>();

    static void register() {
        Server.route("apk/version/get", Accounts::version);
        Server.route("sms/send", Accounts::smsSend);
        Server.route("sms/secure", Accounts::smsSecure);
        Server.route("app/regist", Accounts::regist);
        Server.route("app/login", Accounts::login);
        Server.route("app/detail", Accounts::detail);
        Server.route("app/edit", Accounts::edit);
        Server.route("app/edit/headimg", Accounts::headimg);
        Server.route("app/auth", Accounts::auth);
        Server.route("pc/login", Accounts::pcLogin);
        Server.route("msg/notifications", Accounts::notifications);
        Server.route("msg/detail", Accounts::messageDetail);
        Server.route("booking/notices", Accounts::notices);
    }

    static Object version(Req req) throws Exception {
        if (!"zzzcandroiduser".equals(req.param("code"))) return Server.reply("1", "未知的客户端", null);
        return Server.reply("0", "获取成功", Server.data.getJSONObject("version"));
    }

    // ---- SMS codes ----

    static boolean validPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    static synchronized String newCode(String phone, String msgtype) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.computeIfAbsent(phone + ":" + msgtype, k -> new ArrayList<>()).add(new Object[]{code, System.currentTimeMillis(), false});
        // Here the code only goes to standard output and no SMS is sent, while the server this
        // imitates texts it to the phone; sentCode reads the same code back.
        System.out.println("短信验证码 " + phone + " (" + msgtype + "): " + code);
        return code;
    }

    /** The last code sent to a phone for a msgtype (what its SMS would show), or null. */
    public static synchronized String sentCode(String phone, String msgtype) {
        List<Object[]> sent = codes.get(phone + ":" + msgtype);
        return sent == null ? null : (String) sent.get(sent.size() - 1)[0];
    }

    /** Checks a code the app sent DES-encrypted: null when right (then it is used up), else the refusal. */
    static synchronized JSONObject checkCode(String phone, String msgtype, String encrypted) {
        String code;
        try {
            code = DesUtil.decryptWithKey(encrypted, DesUtil.KeyType.DES_KEY_SMS);
        } catch (Exception e) {
            return Server.reply("450202", "验证码错误，请重新输入", null);
        }
        List<Object[]> sent = codes.getOrDefault(phone + ":" + msgtype, new ArrayList<>());
        for (int i = sent.size() - 1; i >= 0; i--) {
            Object[] c = sent.get(i);
            if (!c[0].equals(code)) continue;
            if (i < sent.size() - 1 || (Boolean) c[2] || System.currentTimeMillis() - (Long) c[1] > CODE_LIFE) {
                return Server.reply("450203", "验证码已失效，请重新获取", null);
            }
            c[2] = true;
            return null;
        }
        return Server.reply("450202", "验证码错误，请重新输入", null);
    }

    static Object smsSend(Req req) throws Exception {
        String phone = req.param("phone"), msgtype = req.param("msgtype");
        if (!validPhone(phone) || !("1001".equals(msgtype) || "1002".equals(msgtype))) return Server.reply("1", "发送失败", null);
        return Server.reply("0", "发送成功", DesUtil.encryptWithKey(newCode(phone, msgtype), DesUtil.KeyType.DES_KEY_SMS));
    }

    /** The code for a PC login that asks for one (token type 1: by SMS; type 2: shown in the app). */
    static Object smsSecure(Req req) throws Exception {
        String phone = req.param("phone");
        JSONObject user = userByPhone(phone);
        if (user == null || !"1004".equals(req.param("msgtype"))) return Server.reply("1", "发送失败", null);
        JSONObject token = null;
        JSONArray tokens = Server.data.getJSONArray("pctokens");
        for (int i = 0; i < tokens.length(); i++) {
            JSONObject t = tokens.getJSONObject(i);
            if ("confirmed".equals(t.optString("state")) && user.getString("appid").equals(t.optString("appid"))
                    && !"0".equals(t.optString("type")) && !t.has("vercode")) token = t;
        }
        if (token == null) return Server.reply("2", "没有待验证的电脑端登录", null);
        String code = newCode(phone, "1004");
        token.put("vercode", code);
        JSONObject out = Server.reply("0", "发送成功", null);
        out.put("type", token.getString("type"));
        out.put("attributes", new JSONObject().put("vercode", DesUtil.encryptWithKey(code, DesUtil.KeyType.DES_KEY_ONLINE)).toString());
        return out;
    }

    // ---- users ----

    static JSONObject userByPhone(String phone) throws Exception {
        JSONArray users = Server.data.getJSONArray("users");
        for (int i = 0; phone != null && i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).getString("phone"))) return users.getJSONObject(i);
        }
        return null;
    }

    static String smnote(String smflag) {
        switch (smflag) {
            case "1": return "审核中";
            case "2": return "已实名认证";
            case "3": return "实名认证失败";
            default: return "未实名认证";
        }
    }

    /** The user as the app reads it. */
    static JSONObject userOut(JSONObject u) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"appid", "phone", "nickname", "headimg", "qrcode", "address", "name", "idCard", "smflag"}) {
            o.put(k, u.optString(k));
        }
        o.put("smnote", smnote(u.optString("smflag")));
        return o;
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    static Object regist(Req req) throws Exception {
        String phone = req.param("phone");
        if (!validPhone(phone)) return Server.reply("1", "请输入正确的手机号", null);
        if (userByPhone(phone) != null) return Server.reply("1", "该手机号已注册，请直接登录", null);
        if (empty(req.param("code"))) return Server.reply("450201", "请输入短信验证码", null);
        JSONObject refused = checkCode(phone, "1001", req.param("code"));
        if (refused != null) return refused;
        JSONObject u = newUser(phone, req.param("deviceid"));
        return Server.reply("0", "注册成功", userOut(u));
    }

    static JSONObject newUser(String phone, String deviceid) throws Exception {
        JSONObject u = new JSONObject();
        u.put("appid", UUID.randomUUID().toString().replace("-", ""));
        u.put("phone", phone);
        u.put("deviceid", deviceid == null ? "" : deviceid);
        u.put("nickname", "用户" + phone.substring(7));
        for (String k : new String[]{"headimg", "qrcode", "address", "name", "idCard", "smmsg"}) u.put(k, "");
        u.put("smflag", "0");
        Server.data.getJSONArray("users").put(u);
        return u;
    }

    /** Same phone on its last device: no code needed. Another device or a new phone: a login code (msgtype 1002). */
    static Object login(Req req) throws Exception {
        String phone = req.param("phone"), deviceid = req.param("deviceid"), code = req.param("code");
        if (!validPhone(phone)) return Server.reply("1", "请输入正确的手机号", null);
        JSONObject u = userByPhone(phone);
        if (empty(code)) {
            if (u == null) return Server.reply("450201", "该手机号首次登录，请获取并输入短信验证码", null);
            if (!u.getString("deviceid").equals(deviceid == null ? "" : deviceid)) {
                return Server.reply("450201", "您正在新设备上登录，请获取并输入短信验证码", null);
            }
        } else {
            JSONObject refused = checkCode(phone, "1002", code);
            if (refused != null) return refused;
            if (u == null) u = newUser(phone, deviceid);
            u.put("deviceid", deviceid == null ? "" : deviceid);
        }
        return Server.reply("0", "登录成功", userOut(u));
    }

    /** Null when the appid's user is signed in on the sent device (if one is sent), else the refusal. */
    static JSONObject refusal(JSONObject u, Req req) throws Exception {
        if (u == null) return Server.reply("1", "用户不存在，请重新登录", null);
        String deviceid = req.param("deviceid");
        if (deviceid != null && !deviceid.equals(u.getString("deviceid"))) return Server.reply("1", "您的账号已在其他设备登录，请重新登录", null);
        return null;
    }

    static Object detail(Req req) throws Exception {
        JSONObject u = Server.userByAppid(req.param("appid")), refused = refusal(u, req);
        return refused != null ? refused : Server.reply("0", "获取成功", userOut(u));
    }

    static Object edit(Req req) throws Exception {
        JSONObject u = Server.userByAppid(req.param("appid"));
        if (u == null) return Server.reply("1", "用户不存在", null);
        if (empty(req.param("nickname"))) return Server.reply("1", "昵称不能为空", null);
        u.put("nickname", req.param("nickname"));
        if (req.param("address") != null) u.put("address", req.param("address"));
        return Server.reply("0", "修改成功", userOut(u));
    }

    static Object headimg(Req req) throws Exception {
        JSONObject u = Server.userByAppid(req.param("appid")), refused = refusal(u, req);
        if (refused != null) return refused;
        Upload f = req.files.get("file");
        if (f == null || f.bytes.length == 0) return Server.reply("2", "请选择头像图片", null);
        u.put("headimg", Server.store(f.bytes, f.fileName));
        return Server.reply("0", "上传成功", userOut(u));
    }

    /** Real-name submission: kept and set to "审核中" (smflag 1); results come only from data.json. */
    static Object auth(Req req) throws Exception {
        JSONObject u = Server.userByAppid(req.param("appid")), refused = refusal(u, req);
        if (refused != null) return refused;
        String flag = u.getString("smflag");
        if ("2".equals(flag)) return Server.reply("1", "您已通过实名认证", null);
        if ("1".equals(flag)) return Server.reply("1", "您的实名资料正在审核中，请耐心等待", null);
        if (empty(req.param("name"))) return Server.reply("1", "请输入您的真实姓名", null);
        if (req.param("idcard") == null || !req.param("idcard").matches("\\d{17}[\\dX]")) return Server.reply("1", "请输入有效的身份证号", null);
        Upload f = req.files.get("file");
        if (f == null || f.bytes.length == 0) return Server.reply("1", "请上传照片", null);
        u.put("smimg", Server.store(f.bytes, f.fileName));
        u.put("name", req.param("name"));
        u.put("idCard", req.param("idcard"));
        u.put("smflag", "1");
        return Server.reply("0", "提交成功，请等待审核", null);
    }

    // ---- PC login by QR code: the PC page shows BASE + "pc/login?token=..." ----

    /** Without cklogin: the scan (MeFragment). With cklogin 1/0: confirm or refuse (SurePCLoginActivity). */
    static Object pcLogin(Req req) throws Exception {
        JSONObject token = null;
        JSONArray tokens = Server.data.getJSONArray("pctokens");
        for (int i = 0; i < tokens.length(); i++) {
            if (tokens.getJSONObject(i).getString("token").equals(req.param("token"))) token = tokens.getJSONObject(i);
        }
        if (token == null) return Server.reply("1", "无效的登录二维码", null);
        if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(token.getString("expire")).before(new Date())) {
            return Server.reply("-1", "二维码已失效，请刷新电脑端页面", null);
        }
        String state = token.optString("state", "new");
        if ("confirmed".equals(state) || "refused".equals(state)) return Server.reply("1", "二维码已使用，请刷新电脑端页面", null);
        JSONObject u;
        try {
            String key = TextInterleaver.interleave(req.headers.get("zc_request_key"), req.headers.get("zc_load_time"));
            u = Server.userByAppid(DesUtil.decryptDes(req.param("appid"), key, true));
        } catch (Exception e) {
            u = null;
        }
        if (u == null) return Server.reply("1", "用户身份校验失败，请重新登录", null);
        String cklogin = req.param("cklogin");
        if (cklogin == null) {
            token.put("state", "scanned");
            token.put("appid", u.getString("appid"));
            return Server.reply("0", "扫码成功，请在手机上确认登录", null);
        }
        if (!"scanned".equals(state) || !u.getString("appid").equals(token.optString("appid"))) {
            return Server.reply("1", "请先扫描登录二维码", null);
        }
        token.put("state", "1".equals(cklogin) ? "confirmed" : "refused");
        JSONObject out = Server.reply("0", "1".equals(cklogin) ? "登录成功" : "已取消登录", null);
        out.put("type", token.getString("type"));
        return out;
    }

    // ---- messages and notices ----

    static JSONArray newestFirst(List<JSONObject> list) {
        list.sort((a, b) -> b.optString("createdate").compareTo(a.optString("createdate")));
        return new JSONArray(list);
    }

    static Object notifications(Req req) throws Exception {
        JSONObject u = Server.userByAppid(req.param("appid")), refused = refusal(u, req);
        if (refused != null) return refused;
        String appid = u.getString("appid");
        List<JSONObject> mine = new ArrayList<>();
        JSONArray all = Server.data.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (!appid.equals(m.getString("appid"))) continue;
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "title", "business", "isread", "createdate"}) o.put(k, m.getString(k));
            mine.add(o);
        }
        return Server.reply("0", "获取成功", Server.page(newestFirst(mine), req.param("pageno"), req.param("pagesize")));
    }

    /** display 0: open (read, with what the app needs to go on); display 1: only mark read. */
    static Object messageDetail(Req req) throws Exception {
        JSONObject u = Server.userByAppid(req.param("appid")), refused = refusal(u, req);
        if (refused != null) return refused;
        JSONArray all = Server.data.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (!m.getString("id").equals(req.param("id")) || !m.getString("appid").equals(u.getString("appid"))) continue;
            m.put("isread", "true");
            if ("1".equals(req.param("display"))) return Server.reply("0", "已标为已读", null);
            JSONObject extras = new JSONObject(m.optJSONObject("extras") == null ? "{}" : m.getJSONObject("extras").toString());
            extras.put("business", m.getString("business"));
            JSONObject attributes = new JSONObject().put("extras", extras)
                    .put("title", m.getString("title")).put("content", m.optString("content")).put("surveyid", m.optString("surveyid"));
            JSONObject out = Server.reply("0", "获取成功", null);
            out.put("attributes", attributes);
            return out;
        }
        return Server.reply("1", "消息不存在", null);
    }

    static Object notices(Req req) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = Server.data.getJSONArray("notices");
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return Server.reply("0", "获取成功", Server.page(newestFirst(list), req.param("pageindex"), req.param("pagesize")));
    }
}
