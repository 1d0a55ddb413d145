/*
 * Exercises the question-and-answer screens, built directly with buildActivity(...).setup() on a
 * tall 400×2000dp configuration so lists and images lay out on screen. Navigation is checked by
 * taking the next started intent, asserting its target class and then building that screen from
 * it. List helpers count only data rows, which leaves out header and footer views, and give -1
 * while no adapter is set. Tests run against the shared server data, and asking a new question
 * adds a question that then appears first in the list.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.ui.*;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Q&A: FAQs, the question list, asking with photos, the detail with follow-ups, my questions. */
@Config(qualifiers = "w400dp-h2000dp")
public class QuestionsTest extends AppTestBase {
    /**
     * Ten characters used to build titles of known length: TEN.repeat(4) + "一" has 41, one over
     * the 40-character limit.
     */
    private static final String TEN = "一二三四五六七八九十";

    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Intent opened(Class<?> c) {
        // Takes the next started intent and fails unless it targets the given class; if nothing
        // was started, the getComponent call throws.
        Intent i = started();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static int rows(Activity a, int list) {
        ListView lv = a.findViewById(list);
        // The -1 marks a list that has never been loaded, unlike an empty one. For example, an
        // adapter count of 4 with one footer gives 3 data rows.
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static void clickRow(Activity a, int list, int row) {
        ListView lv = a.findViewById(list);
        // The header count is added, so row 0 is always the first data row.
        lv.performItemClick(null, row + lv.getHeaderViewsCount(), 0);
    }

    private static CommunicationDetailActivity detail(String id) {
        return open(CommunicationDetailActivity.class, new Intent().putExtra("id", id));
    }

    private static AddProblemActivity ask(String flag) {
        // Every ask screen is opened with askId "999"; in "add" mode this refers to a question the
        // server does not have.
        return open(AddProblemActivity.class, new Intent().putExtra("flag", flag).putExtra("askId", "999"));
    }

    @Test
    public void faqsOpenTheirPagesAndMoreListsAll() {
        signIn();
        // The home screen's Q&A icon starts the Q&A list, which is then built from that intent.
        open(HomeActivityForUser.class, null).findViewById(R.id.communication_icon).performClick();
        AllCommunicationActivity qa = open(AllCommunicationActivity.class, opened(AllCommunicationActivity.class));
        // The FAQ section lists four entries.
        waitFor(() -> rows(qa, R.id.lv_normal_problem) == 4);
        assertTrue(screenText(qa).contains("如何进行实名认证？"));
        clickRow(qa, R.id.lv_normal_problem, 0);
        NormalProblemDetailActivity page = open(NormalProblemDetailActivity.class, opened(NormalProblemDetailActivity.class));
        // The first FAQ opens its page at the server base plus "faq/1.html".
        assertEquals(ServerUrls.BASE + "faq/1.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        qa.findViewById(R.id.ll_more_normal).performClick();
        MoreNormalProblem more = open(MoreNormalProblem.class, opened(MoreNormalProblem.class));
        waitFor(() -> rows(more, R.id.lv_normal_problem) == 4);
        clickRow(more, R.id.lv_normal_problem, 3);
        // The full FAQ list passes the relative page path, so row 3 carries "faq/4.html".
        assertEquals("faq/4.html", opened(NormalProblemDetailActivity.class).getStringExtra("url"));
    }

    @Test
    public void askButtonFollowsTheRealNameState() {
        signIn();
        AllCommunicationActivity qa = open(AllCommunicationActivity.class, null);
        // Each case pairs a stored smFlag with the message expected for it; "2" expects no dialog
        // and no toast, because the ask screen opens.
        String[][] cases = {{"1", "提问需要实名通过，您的实名资料正在审核，请等待审核完成！"}, {"3", "您的实名资料验证未通过，不可添加问题！"},
                {"", "登陆后才可添加问题！"}, {"2", null}, {"0", "您需要通过实名认证，才能添加问题!"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            // The real-name state is read from prefs when the button is tapped, so it can change
            // between taps on the same screen.
            qa.getSharedPreferences(App.USER_PREFS, 0).edit().putString("smFlag", c[0]).commit();
            qa.findViewById(R.id.iv_add_problem).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // A message may come as a dialog or as a toast, so the text is taken from whichever
            // appeared; c[0] names the case if it fails.
            boolean shown = d != null && d.isShowing();
            assertEquals(c[0], c[1], shown ? ((TextView) d.findViewById(R.id.tv_dialoge_info)).getText().toString() : toast());
            // The dialog's confirm button closes it before the next case; the screens started
            // along the way are checked after the loop.
            if (shown) d.findViewById(R.id.bt_sure_dialog).performClick();
        }
        opened(CommitAuthNameActivity.class);
        assertEquals("new", opened(AddProblemActivity.class).getStringExtra("flag"));
        // Opening the ask screen in "new" mode finishes the list screen.
        assertTrue(qa.isFinishing());
    }

    private static void pull(ListView lv) {
        // A downward drag at x = 100 from y = 10 to y = 360 in 50px steps, which the list takes as
        // a pull to refresh.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 360; y += 50) lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 360, 0));
    }

    @Test
    public void questionListLoadsMoreAndRefreshes() {
        signIn();
        Runnable backOnline = goOffline(); // offline when the screen opens: nothing is listed
        AllCommunicationActivity qa = open(AllCommunicationActivity.class, null);
        ListView lv = qa.findViewById(R.id.lv_communtiation);
        waitFor(() -> "网络不可用，请检查网络设置".equals(toast()));
        assertEquals(-1, rows(qa, R.id.lv_communtiation)); // no rows and no "加载更多" footer yet
        backOnline.run();
        pull(lv); // back online, a pull asks for page 1
        // The first page has three questions.
        waitFor(() -> rows(qa, R.id.lv_communtiation) == 3);
        // getItemAtPosition counts headers, so position 1 gives row 0's item, as the final click
        // on row 0 confirms.
        String firstId = ((Map) lv.getItemAtPosition(1)).get("id").toString();
        // the footer "加载更多" asks for the next page, which is added below the first
        ((ViewGroup) lv.getChildAt(lv.getChildCount() - 1)).getChildAt(0).performClick();
        waitFor(() -> rows(qa, R.id.lv_communtiation) > 3);
        assertTrue(screenText(qa).contains("职称证书遗失如何补办？"));
        pull(lv); // pulling the list down reloads page 1
        // A refresh replaces the rows with page 1 again instead of adding to them, so the count
        // goes back to 3.
        waitFor(() -> rows(qa, R.id.lv_communtiation) == 3);
        clickRow(qa, R.id.lv_communtiation, 0);
        assertEquals(firstId, opened(CommunicationDetailActivity.class).getStringExtra("id"));
    }

    /**
     * Writes a square size × size PNG to the cache directory; the size is later read back as the
     * drawable's intrinsic width to tell the pictures apart.
     */
    private static Uri png(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", f);
        return Uri.fromFile(f);
    }

    /** Picks a picture from the gallery as the system hands it back; it shows in slot 1-3. */
    private static void pick(AddProblemActivity a, int button, Uri picture, int slot) {
        // Slots 1 to 3 map to the thumbnails jia_01 to jia_03.
        ImageView thumb = a.findViewById(new int[]{R.id.jia_01, R.id.jia_02, R.id.jia_03}[slot - 1]);
        Object before = thumb.getDrawable();
        a.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_selector_pick_picture_btn).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The gallery is requested with ACTION_PICK; the chosen Uri goes back as the result data.
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The wait ends once the slot is shown with a drawable other than the one it had before.
        waitFor(() -> thumb.isShown() && thumb.getDrawable() != null && thumb.getDrawable() != before);
    }

    @Test
    public void askANewQuestionWithPhotos() throws Exception {
        signIn();
        // The storage permissions are granted, so the picker dialog opens without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddProblemActivity ask = ask("new");
        assertEquals("添加问题", text(ask, R.id.title_txt));
        picturesTakeNoFile(); // no photo file can be made
        ask.findViewById(R.id.jia).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_selector_take_photo_btn).performClick();
        assertEquals("无法创建照片文件，请检查存储", toast());
        // Without a photo file, no camera activity is requested.
        assertNull(shadowOf(ask).getNextStartedActivityForResult());
        // The two picture sizes, 16 and 32, tell them apart on the detail screen.
        Uri a = png("a.png", 16), b = png("b.png", 32);
        pick(ask, R.id.jia, a, 1);
        pick(ask, R.id.jia, a, 2);
        pick(ask, R.id.jia, a, 3);
        // Once three pictures are set, the add button is hidden.
        assertFalse(ask.findViewById(R.id.jia).isShown());
        // Tapping a filled thumbnail replaces its picture, here slot 2 with the 32px one.
        pick(ask, R.id.jia_02, b, 2);
        // Removing the first picture moves the others up: slot 3 becomes hidden and the add button
        // shows again.
        ask.findViewById(R.id.iv_cancle_01).performClick();
        assertFalse(ask.findViewById(R.id.rl_img_03).isShown());
        assertTrue(ask.findViewById(R.id.jia).isShown());
        // nanoTime makes the title unique among runs, and the padding then cut to 40 characters
        // gives exactly the maximum length allowed.
        String title = ("带两张图片的问题" + System.nanoTime() + TEN.repeat(3)).substring(0, 40);
        type(ask, R.id.addwt_title, title);
        type(ask, R.id.addwt_nr, "请看附图。");
        ask.findViewById(R.id.tv_wt_commit).performClick();
        waitFor(ask::isFinishing);
        assertEquals("添加成功", toast());

        AllCommunicationActivity qa = open(AllCommunicationActivity.class, null);
        // The new question is in row 0 of the first page, which the detail is opened from.
        waitFor(() -> rows(qa, R.id.lv_communtiation) == 3);
        clickRow(qa, R.id.lv_communtiation, 0);
        CommunicationDetailActivity d = open(CommunicationDetailActivity.class, opened(CommunicationDetailActivity.class));
        waitFor(() -> screenText(d).contains(title));
        ImageView i1 = d.findViewById(R.id.iv_ask_content_img_01), i2 = d.findViewById(R.id.iv_ask_content_img_02);
        waitFor(() -> i1.getDrawable() != null && i2.getDrawable() != null);
        // the first picture was removed, the second replaced: the replacement comes first
        assertEquals(32, i1.getDrawable().getIntrinsicWidth());
        assertEquals(16, i2.getDrawable().getIntrinsicWidth());
        assertFalse(d.findViewById(R.id.iv_ask_content_img_03).isShown());
    }

    @Test
    public void askRefusesIncompleteOrLongOrRejected() {
        // No signIn here, so once a title and content pass the local checks the server refuses the
        // question.
        AddProblemActivity ask = ask("new");
        String[][] cases = {{"", "内容", "请把询问信息填写完整"}, {"标题", "", "请把询问信息填写完整"},
                {TEN.repeat(4) + "一", "内容", "标题长度不可超过40个字段！"},
                {"未登录时提问", "内容", "提交失败，请稍后重试"}}; // no user: the server refuses it
        for (String[] c : cases) {
            type(ask, R.id.addwt_title, c[0]);
            type(ask, R.id.addwt_nr, c[1]);
            ask.findViewById(R.id.tv_wt_commit).performClick();
            waitFor(() -> c[2].equals(toast()));
            // Each refusal leaves the screen open for another try.
            assertFalse(ask.isFinishing());
            // Clearing the toast stops a repeated message from matching before the next click has
            // run.
            ShadowToast.reset();
        }
    }

    @Test
    public void detailShowsAnswersFollowUpsAndLargeImages() {
        signIn();
        CommunicationDetailActivity d = detail("1");
        waitFor(() -> screenText(d).contains("中级职称申报需要哪些学历条件？"));
        String s = screenText(d);
        // The detail must show the answer and the follow-up, each with its prefix.
        for (String t : new String[]{"[职称办]回复：", "学信网认证", "[张工]追问：", "如果是非全日制本科学历可以吗？", "同等对待"}) {
            assertTrue(t, s.contains(t));
        }
        waitFor(() -> ((ImageView) d.findViewById(R.id.iv_answer_content_img_01)).getDrawable() != null);
        d.findViewById(R.id.iv_ask_content_img_01).performClick();
        LargeImgActivityForUser big = open(LargeImgActivityForUser.class, opened(LargeImgActivityForUser.class));
        // The large-image screen gets the relative image path "ques/1_1.png" and loads it.
        assertEquals("ques/1_1.png", big.getIntent().getStringExtra("imgUri"));
        waitFor(() -> ((ImageView) big.findViewById(R.id.iv_large_img)).getDrawable() != null);

        // The server has no question 999, so the detail reports failure as a toast.
        detail("999");
        waitFor(() -> "获取问答详情失败".equals(toast()));
    }

    @Test
    public void followUpShowsUnderTheQuestion() {
        signIn();
        // Two details of question 3: `shown` stays open to check the refresh, and `d` starts the
        // follow-up.
        CommunicationDetailActivity shown = detail("3"), d = detail("3");
        waitFor(() -> screenText(shown).contains("资格审查结果多久能出来？") && screenText(d).contains("资格审查"));
        d.findViewById(R.id.ll_prob_zw).performClick();
        AddProblemActivity add = open(AddProblemActivity.class, opened(AddProblemActivity.class));
        assertEquals("追加问题", text(add, R.id.title_txt));
        // In follow-up mode the title field is hidden, and only content is sent.
        assertFalse(add.findViewById(R.id.add_biaoti).isShown());
        type(add, R.id.addwt_nr, "大概还要等几天？");
        add.findViewById(R.id.tv_wt_commit).performClick();
        waitFor(add::isFinishing);
        assertEquals("添加成功！", toast());
        // pulling the shown detail down reloads it with the follow-up
        shown.onRefresh();
        // After onRefresh the shown detail reloads and now contains the new follow-up.
        waitFor(() -> screenText(shown).contains("大概还要等几天？"));
        assertTrue(screenText(shown).contains("[张工]追问："));

        AddProblemActivity refused = ask("add"); // no such question
        type(refused, R.id.addwt_nr, "没有这个问题");
        refused.findViewById(R.id.tv_wt_commit).performClick();
        waitFor(() -> "提交失败，请稍后重试！".equals(toast()));
        // The refused follow-up stays on the screen in follow-up mode.
        assertEquals("追加问题", text(refused, R.id.title_txt));
    }

    @Test
    public void myQuestionsListOwnAndOpenDetail() {
        signIn();
        CommunicationRecordActivity rec = open(CommunicationRecordActivity.class, null);
        // The record screen loads only the user's own questions, at least four of them.
        waitFor(() -> rows(rec, R.id.lv_communtiation_record) >= 4);
        String s = screenText(rec);
        assertTrue(s, s.contains("职称证书遗失如何补办？") && s.contains("提问时间:2024-01-18 15:20:00"));
        // A question from another user must not be listed.
        assertFalse(s.contains("实名认证提交后一直在审核中怎么办？"));
        int last = rows(rec, R.id.lv_communtiation_record) - 1;
        clickRow(rec, R.id.lv_communtiation_record, last);
        // The last row is question 5.
        assertEquals("5", opened(CommunicationDetailActivity.class).getStringExtra("id"));
    }
}
