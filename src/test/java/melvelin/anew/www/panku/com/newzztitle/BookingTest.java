/*
 * Drives the booking screens end to end with Robolectric against the local Server and its editable
 * data. It covers the booking tab list, the notice page with its attachment download and real-name
 * gate, the checks before the booking form, each form validation, a full booking through to the
 * ticket, and the record list. Helpers open screens with the extras the app passes and wait on the
 * main looper for replies that arrive on worker threads. They read list rows by building adapter
 * views. Tests that change Server.data restore it in finally blocks, because that data is shared
 * by all tests.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.ui.*;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookings: the booking tab, the notice and its gate, the booking form, the ticket and my bookings. */
public class BookingTest extends AppTestBase {

    /**
     * The Robolectric application, used as the context for intents, preferences and shadow
     * lookups.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A booking's notice, opened with the extras a row of the booking tab gives. */
    private static ItemMarkKnowActivity notice(String id, String booktype) {
        Intent i = new Intent(app(), ItemMarkKnowActivity.class).putExtra("title", "预约须知").putExtra("id", id)
                .putExtra("notice", "booking/" + id + ".html").putExtra("booktype", booktype);
        return Robolectric.buildActivity(ItemMarkKnowActivity.class, i).setup().get();
    }

    /**
     * Waits until the app starts an activity and returns that intent; the one-element array lets
     * the lambda store it, and getNextStartedActivity consumes it, so each started intent is seen
     * once.
     */
    private static Intent next() {
        Intent[] out = new Intent[1];
        waitFor(() -> (out[0] = started()) != null);
        return out[0];
    }

    private static Intent of(Class<?> type, Intent intent) {
        // Fails when the intent targets another screen, then returns it for further checks.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter instead of reading laid-out children, so rows
        // that are off screen can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void submitExpecting(MarkActivity a, String message) {
        // Clearing old toasts first means an earlier toast with the same text cannot end the wait.
        ShadowToast.reset();
        a.findViewById(R.id.commit_mark).performClick();
        waitFor(() -> message.equals(toast()));
    }

    /** Picks an entry of the popup a tap opens (period or mail choice), once the periods have come. */
    private static void choose(MarkActivity a, int viewId, String entry) {
        // The click is retried inside the wait because the popup opens only once the periods have
        // arrived; before that, a tap shows a toast instead.
        waitFor(() -> {
            a.findViewById(viewId).performClick();
            PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
            return popup != null && popup.isShowing();
        });
        ListView list = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every row whose name matches; the loop keeps going after a match.
            if (entry.equals(row(list, i, R.id.tv_name))) shadowOf(list).performItemClick(i);
        }
    }

    /** Picks a photo from the gallery. */
    private static void pickPhoto(MarkActivity a) throws Exception {
        // Granted before the tap, so the gallery request is the next started activity that is
        // answered below.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.mark_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_selector_pick_picture_btn).performClick();
        File png = new File(app().getCacheDir(), "me.png");
        // A blank 120 by 160 PNG written to the cache serves as the picked image.
        ImageIO.write(new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "png", png);
        // Answers the app's own gallery request with the file URI, as the system picker would.
        shadowOf(a).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView photo = a.findViewById(R.id.mark_img);
        Object plus = photo.getDrawable();
        // The drawable is captured beforehand, so the wait ends when the app replaces the
        // placeholder with the processed photo.
        waitFor(() -> photo.getDrawable() != plus); // the compressed photo shows
    }

    @Test
    public void bookingTabListsNewestFirstAndEmptiesWhenNoneOpen() throws Exception {
        signIn();
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        home.findViewById(R.id.rb_mark).performClick();
        ListView list = home.findViewById(R.id.open_mark_list);
        // Waits for the list request to finish and for rows to be laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // Seven open bookings in the server data; the first and last titles fix the order the tab
        // shows.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("2024年度中级职称证书领取预约", row(list, 0, R.id.item_tx));
        assertEquals("2023年度职称证书补办预约", row(list, 6, R.id.item_tx));
        assertFalse(shown(home, R.id.ll_no_record));
        shadowOf(list).performItemClick(0);
        Intent knows = of(ItemMarkKnowActivity.class, next());
        // One string compares all three extras at once: id 102, booktype 0 and the notice path.
        assertEquals("102 0 booking/102.html", knows.getStringExtra("id") + " " + knows.getStringExtra("booktype")
                + " " + knows.getStringExtra("notice"));

        // every booking closed: back on the tab, no rows and ll_no_record
        JSONArray bookings = Server.data.getJSONArray("bookings");
        List<JSONObject> closed = new ArrayList<>();
        for (int i = 0; i < bookings.length(); i++) {
            // Only bookings that were open are closed and collected, so the finally block reopens
            // exactly those.
            if (bookings.getJSONObject(i).optBoolean("enabled")) closed.add(bookings.getJSONObject(i).put("enabled", false));
        }
        try {
            // Switching away from the tab and back makes it ask for its list again.
            home.findViewById(R.id.rb_home).performClick();
            home.findViewById(R.id.rb_mark).performClick();
            waitFor(() -> shown(home, R.id.ll_no_record));
            // Extra time lets any late list update run before the empty list is checked.
            pass(500);
            assertEquals(0, list.getChildCount());
        } finally {
            for (JSONObject b : closed) b.put("enabled", true);
        }
    }

    @Test
    public void noticeDownloadsAndOpensAttachment() throws Exception {
        signIn();
        ItemMarkKnowActivity a = notice("101", "0");
        assertEquals("去 预 约", text(a, R.id.goMark));
        WebView web = a.findViewById(R.id.webview);
        // The notice page loads from the same base property the app's URLs use, and the attachment
        // lives beside it.
        String base = System.getProperty("zzzc.server"), url = base + "booking/yyxz_sh_cl.txt"; // the page's attachment
        assertEquals(base + "booking/101.html", shadowOf(web).getLastLoadedUrl());
        File folder = new File(Environment.getExternalStorageDirectory(), "ZzzcForUser"), blocker = new File(folder, "file");
        // A plain file named file sits where the download folder must go, so creating that folder
        // fails after the download has started.
        assertTrue(folder.mkdirs() && blocker.createNewFile()); // storage that cannot be written: fails after the start

        // Fires the WebView's download callback as a link tap would; without storage permission
        // the app asks for it first.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allows storage
        // Delivers the grant as the system would after the permission dialog, which resumes the
        // download.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The failed write shows the busy message, and the progress dialog is closed again.
        waitFor(() -> "服务器忙，下载失败".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the blocker gone, the same download succeeds and the file opens through an
        // ACTION_VIEW intent typed text/plain.
        assertTrue(blocker.delete());
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 0);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
        // The file lands under the app folder in the subfolder named file.
        assertTrue(new File(folder, "file/yyxz_sh_cl.txt").length() > 0);
    }

    @Test
    public void realNameGateBySmFlag() {
        signIn();
        // Each pair is a stored smFlag value and a phrase the dialog must contain: 1 under review,
        // 3 rejected, 0 not yet verified.
        String[][] cases = {{"1", "正在审核"}, {"3", "未通过审核"}, {"0", "您需要通过实名认证"}};
        for (String[] c : cases) {
            // Written to the same preferences that signIn filled, before the notice opens.
            app().getSharedPreferences(App.USER_PREFS, 0).edit().putString("smFlag", c[0]).commit();
            ItemMarkKnowActivity a = notice("102", "0");
            a.findViewById(R.id.goMark).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.tv_dialoge_info)).getText().toString().contains(c[1]));
            // Only the unverified case leads on: confirming opens real-name submission with
            // from=mark and closes the notice.
            if ("0".equals(c[0])) {
                dialog.findViewById(R.id.bt_sure_dialog).performClick();
                assertEquals("mark", of(CommitAuthNameActivity.class, next()).getStringExtra("from"));
                assertTrue(a.isFinishing());
            } else {
                // For review and rejection, time passes and no screen is started.
                pass(1000);
                assertEquals(null, started());
            }
        }
        // Booktype 1 turns the button into the review variant.
        assertEquals("去 审 核", text(notice("202", "1"), R.id.goMark));
    }

    @Test
    public void validationSendsToTicketOrFailure() {
        signIn();
        // Booking ids whose check fails, each paired with the reason the failure screen shows.
        String[][] cases = {{"103", "您不在预约人员列表。"}, {"104", "预约人员已满"}, {"105", "用户已添加过预约，但非本账号办理。"}};
        for (String[] c : cases) {
            notice(c[0], "0").findViewById(R.id.goMark).performClick();
            MarkFailActivity fail = start(MarkFailActivity.class, next());
            assertEquals(c[1], text(fail, R.id.tv_mark_fail_content));
        }
        // Booking 106 was listed as open but is closed now, so the check request itself fails with
        // a toast.
        notice("106", "0").findViewById(R.id.goMark).performClick(); // closed since it was listed
        waitFor(() -> "预约信息请求失败".equals(toast()));

        // For 101 the user already holds a ticket, so the ticket screen opens instead of the form.
        notice("101", "0").findViewById(R.id.goMark).performClick(); // has his ticket already (450501)
        MarkSuccessActivity ticket = start(MarkSuccessActivity.class, next());
        // The name and ID fields fill in only after the ticket request answers.
        waitFor(() -> "张伟 110108198506124325".equals(text(ticket, R.id.lrname) + " " + text(ticket, R.id.lridCard)));
        assertEquals("2024-03-18 上午", text(ticket, R.id.lrbookdate));
        assertEquals("13800138000", text(ticket, R.id.lrphone));
        assertEquals("ZC101000001", text(ticket, R.id.zkzNum));
        assertEquals("人民路88号市职称评审服务大厅", text(ticket, R.id.lryz));
        // Both images on the ticket load asynchronously, so the wait covers both.
        waitFor(() -> ((ImageView) ticket.findViewById(R.id.iv_mark_success_tx)).getDrawable() != null
                && ((ImageView) ticket.findViewById(R.id.iv_mark_success_ewm)).getDrawable() != null);
    }

    @Test
    public void formChecksEachMissingOrBadField() throws Exception {
        signIn();
        // busy opens when the server thread enters the route, and free holds back its reply,
        // keeping the server occupied while the form starts.
        CountDownLatch busy = new CountDownLatch(1), free = new CountDownLatch(1); // the server stays busy until the form is up
        Server.route("busy", req -> { busy.countDown(); free.await(); return Server.reply("0", "", null); });
        // A raw request to the busy route from a separate thread; errors are ignored because only
        // its blocking effect matters.
        new Thread(() -> { try { new URL(System.getProperty("zzzc.server") + "busy").openStream().close(); } catch (Exception e) { } }).start();
        // Goes on only once the server is inside the busy route.
        busy.await();
        MarkActivity a = Robolectric.buildActivity(MarkActivity.class, new Intent(app(), MarkActivity.class)
                .putExtra("id", "102").putExtra("mailflag", "true")).setup().get();
        free.countDown();
        // Polls the log until the periods have been parsed, up to 500 tries of 20 ms, about 10
        // seconds, without running the main looper, so the periods have not reached the screen
        // yet.
        for (int i = 0; i < 500 && !logged().contains("period="); i++) Thread.sleep(20); // periods read, not yet handed to the screen
        a.findViewById(R.id.tv_mark_date).performClick(); // tapped while they load
        // A tap in that gap gets the no-periods toast instead of a popup.
        assertEquals("暂无可选择的预约时段！", toast());
        waitFor(() -> "2024年度中级职称证书领取预约".equals(text(a, R.id.tv_mark_title)));
        assertEquals("张伟", text(a, R.id.mark_name));
        // With mailflag true, the phone, serial number and mail choice rows are all shown.
        assertTrue(shown(a, R.id.ll_phone) && shown(a, R.id.ll_xlnum) && shown(a, R.id.ll_post_select));
        // Each submit follows a fix for the previous complaint, so the order of messages is the
        // order in which the form checks its fields.
        submitExpecting(a, "请输入手机号码");
        // Ten digits fail the 11-digit format check.
        type(a, R.id.mark_phone, "1380013800");
        submitExpecting(a, "请输入正确的手机号码");
        type(a, R.id.mark_phone, "13800138000");
        submitExpecting(a, "请选择有效预约时段");
        // Choosing mail shows the address row and makes it required.
        choose(a, R.id.tv_post_select, "需要邮寄");
        assertTrue(shown(a, R.id.ll_post_address));
        submitExpecting(a, "请填写有效的邮寄地址");
        type(a, R.id.et_post_address, "北京市海淀区学院路30号");
        submitExpecting(a, "请填写序列号");
        type(a, R.id.mark_xlnum, "ZC2024XL01");
        // Switching back to no mail shows the photo row instead.
        choose(a, R.id.tv_post_select, "不需要邮寄");
        assertTrue(shown(a, R.id.ll_img));
        choose(a, R.id.tv_mark_date, "2024-04-09 上午");
        assertEquals("2024-04-09 上午", text(a, R.id.tv_mark_date));
        submitExpecting(a, "请选择图片");
        pickPhoto(a);
        // Removing the picked photo puts the form back to asking for one.
        a.findViewById(R.id.bt_cancel_img).performClick(); // the removed photo is not sent
        submitExpecting(a, "请选择图片");

        // Pictures now points at a folder that takes no files, so the camera path cannot create
        // its output file.
        picturesTakeNoFile(); // no photo file can be made
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.mark_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_selector_take_photo_btn).performClick();
        assertEquals("无法创建照片文件，请检查存储", toast());
        // No camera intent starts when the file could not be made.
        assertEquals(null, started()); // no camera without a file for it

        // Index 1 of the server list is booking 102, checked before it is changed.
        JSONObject b = Server.data.getJSONArray("bookings").getJSONObject(1);
        assertEquals("102", b.getString("id"));
        try {
            // With imgflag false the photo row stays hidden; finally restores the flag for the
            // other tests.
            b.put("imgflag", "false"); // mail optional, no photo asked
            MarkActivity c = Robolectric.buildActivity(MarkActivity.class, new Intent(app(), MarkActivity.class)
                    .putExtra("id", "102").putExtra("mailflag", "true")).setup().get();
            waitFor(() -> "2024年度中级职称证书领取预约".equals(text(c, R.id.tv_mark_title)));
            assertFalse(shown(c, R.id.ll_img));
        } finally {
            b.put("imgflag", "true");
        }
    }

    @Test
    public void bookingFromNoticeToTicketAndFullPeriod() throws Exception {
        signIn();
        notice("102", "0").findViewById(R.id.goMark).performClick();
        Intent form = next();
        // The notice passes this extra so the form offers the mail choice.
        assertEquals("true", form.getStringExtra("mailflag"));
        MarkActivity a = start(MarkActivity.class, form);
        // Waits for the booking's date range to show, which means its data has loaded.
        waitFor(() -> "2024-04-01~2024-04-30".equals(text(a, R.id.tv_mark_time)));
        type(a, R.id.mark_phone, "13800138000");
        type(a, R.id.mark_xlnum, "ZC2024XL01");
        // This period's single place is already taken in the server data.
        choose(a, R.id.tv_mark_date, "2024-04-08 下午"); // its one place is taken
        // Without a mail choice the photo is required, so that message comes before any server
        // check.
        submitExpecting(a, "请选择图片"); // no mail choice made: booked in person, the photo is asked for
        pickPhoto(a);
        // The full period is caught only by the server on submit; the expected text ends with a
        // space.
        submitExpecting(a, "该时段预约已满 ");
        choose(a, R.id.tv_mark_date, "2024-04-08 上午");
        a.findViewById(R.id.commit_mark).performClick();
        // Success starts the ticket screen and finishes the form.
        MarkSuccessActivity ticket = start(MarkSuccessActivity.class, next());
        assertTrue(a.isFinishing());
        waitFor(() -> "2024-04-08 上午".equals(text(ticket, R.id.lrbookdate)));
        assertEquals("ZC2024XL01", text(ticket, R.id.sb_num));
        assertEquals("13800138000", text(ticket, R.id.lrphone));
        waitFor(() -> ((ImageView) ticket.findViewById(R.id.iv_mark_success_tx)).getDrawable() != null);
        // The ID number and phone stored by signIn must not appear in any log message.
        assertNotLogged("110108198506124325", "13800138000"); // his ID number and phone stay out of the log
    }

    @Test
    public void myBookingsOpenTicketOrReview() {
        signIn();
        MarkRecordActivity a = Robolectric.buildActivity(MarkRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv_mark_record);
        // Waits for the records request to fill the list.
        waitFor(() -> list.getAdapter() != null);
        int ticket = -1, review = -1;
        // Rows are found by title rather than position, so changes in the data's order do not
        // break the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String title = row(list, i, R.id.tv_user_mark_title);
            if (title.equals("2024年度职称申报材料现场审核预约")) ticket = i;
            if (title.equals("2024年度高级职称评审资格审查")) review = i;
        }
        // The booking shows the success status and opens the ticket; the qualification review
        // opens the submission screen, both with id 1.
        assertEquals("预约成功", row(list, ticket, R.id.tv_mark_status));
        assertEquals("提交成功,审查中", row(list, review, R.id.tv_mark_status));
        shadowOf(list).performItemClick(ticket);
        assertEquals("1", of(MarkSuccessActivity.class, next()).getStringExtra("id"));
        shadowOf(list).performItemClick(review);
        assertEquals("1", of(SuccessSubActivity.class, next()).getStringExtra("id"));
    }
}
