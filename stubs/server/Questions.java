// Stand-in for the app's server: Q&A ("智能问答"): the FAQ list, questions with their follow-ups, and the
// answers, which come from data.json only.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Questions {
    public static void register() {
        Bookings.route("ques/familiars", Questions::familiars);
        Bookings.route("ques/list", Questions::list);
        Bookings.route("ques/ask/add", Questions::ask);
        Bookings.route("ques/detail", Questions::detail);
        Bookings.route("ques/super/add", Questions::follow);
    }

    static Object familiars(Req req) throws Exception {
        JSONArray faqs = Server.data.getJSONArray("faqs"), out = new JSONArray();
        for (int i = 0; i < faqs.length(); i++) {
            JSONObject f = faqs.getJSONObject(i);
            out.put(new JSONObject().put("id", f.getString("id")).put("title", f.getString("title")).put("url", f.getString("url")));
        }
        return Server.reply("0", "获取成功", out);
    }

    /** The questions of the user given by appid (all questions when appid is empty), newest first, paged. */
    static Object list(Req req) throws Exception {
        String appid = req.params.getOrDefault("appid", "");
        if (!appid.isEmpty() && Server.userByAppid(appid) == null) return Server.reply("1", "用户不存在", null);
        JSONArray all = Server.data.getJSONArray("questions");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject q = all.getJSONObject(i);
            if (!appid.isEmpty() && !appid.equals(q.getString("appid"))) continue;
            int count = answers(q).length();
            JSONArray supers = q.optJSONArray("supers");
            for (int j = 0; supers != null && j < supers.length(); j++) count += answers(supers.getJSONObject(j)).length();
            rows.add(new JSONObject().put("id", q.getString("id")).put("title", q.getString("title"))
                    .put("createdate", q.getString("createdate")).put("answercount", String.valueOf(count)));
        }
        rows.sort((x, y) -> y.optString("createdate").compareTo(x.optString("createdate")));
        return Server.reply("0", "获取成功", Server.page(new JSONArray(rows), req.param("pageno"), req.param("pagesize")));
    }

    static JSONArray answers(JSONObject o) {
        return o.optJSONArray("answers") == null ? new JSONArray() : o.optJSONArray("answers");
    }

    /** The file parts file0..file2 kept, as paths served back. */
    static JSONArray images(Req req) {
        JSONArray imgs = new JSONArray();
        for (int i = 0; i < 3; i++) {
            Upload u = req.files.get("file" + i);
            if (u != null && u.bytes.length > 0) imgs.put(Server.store(u.bytes, u.fileName));
        }
        return imgs;
    }

    static Object ask(Req req) throws Exception {
        if (Server.userByAppid(req.param("appid")) == null) return Server.reply("1", "用户不存在", null);
        String title = req.params.getOrDefault("title", ""), content = req.params.getOrDefault("content", "");
        if (title.isEmpty() || content.isEmpty()) return Server.reply("1", "请把询问信息填写完整", null);
        String id = Bookings.newId();
        Server.data.getJSONArray("questions").put(new JSONObject().put("id", id).put("appid", req.param("appid"))
                .put("title", title).put("content", content).put("createdate", Bookings.now()).put("imgs", images(req))
                .put("answers", new JSONArray()).put("supers", new JSONArray()));
        return Server.reply("0", "添加成功", null).put("attributes", new JSONObject().put("id", id));
    }

    static Object follow(Req req) throws Exception {
        JSONObject q = Bookings.find("questions", req.param("askid"));
        String content = req.params.getOrDefault("content", "");
        if (q == null) return Server.reply("1", "问题不存在", null);
        if (content.isEmpty()) return Server.reply("1", "请把询问信息填写完整", null);
        String id = Bookings.newId();
        if (q.optJSONArray("supers") == null) q.put("supers", new JSONArray());
        q.getJSONArray("supers").put(new JSONObject().put("id", id).put("content", content).put("createdate", Bookings.now())
                .put("imgs", images(req)).put("answers", new JSONArray()));
        return Server.reply("0", "添加成功", null).put("attributes", new JSONObject().put("id", id));
    }

    /** A question, a follow-up or an answer as the detail screen reads it. */
    static JSONObject entry(JSONObject o) throws Exception {
        JSONArray imgs = o.optJSONArray("imgs") == null ? new JSONArray() : o.optJSONArray("imgs");
        JSONObject e = new JSONObject().put("content", o.getString("content")).put("date", o.getString("createdate"))
                .put("hasimg", String.valueOf(imgs.length() > 0)).put("imgs", imgs);
        if (o.has("answerer")) return e.put("answerer", o.getString("answerer"));
        JSONArray answers = new JSONArray();
        for (int i = 0; i < answers(o).length(); i++) answers.put(entry(answers(o).getJSONObject(i)));
        return e.put("id", o.getString("id")).put("hasanswer", String.valueOf(answers.length() > 0)).put("answers", answers);
    }

    static Object detail(Req req) throws Exception {
        JSONObject q = Bookings.find("questions", req.param("id"));
        if (q == null) return Server.reply("1", "问题不存在", null);
        JSONObject user = Server.userByAppid(q.getString("appid"));
        JSONObject app = new JSONObject().put("nickname", user == null ? "用户" : user.optString("nickname"))
                .put("headimg", user == null ? "" : user.optString("headimg"));
        JSONArray supers = new JSONArray();
        for (int i = 0; q.optJSONArray("supers") != null && i < q.getJSONArray("supers").length(); i++) {
            supers.put(entry(q.getJSONArray("supers").getJSONObject(i)));
        }
        return Server.reply("0", "获取成功", supers).put("attributes",
                new JSONObject().put("app", app).put("ask", entry(q).put("title", q.getString("title"))));
    }
}
