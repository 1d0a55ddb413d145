/*
 * Drives the qualification review (booktype "1") through Robolectric activities against the
 * in-process Server data. A tap on the notice's review button starts the chain commitment, notice,
 * basic, title, resume, enclosure and result, and each screen is built from the intent the
 * previous one started. The helpers chain those steps by polling for the next started intent, fill
 * EditTexts from id/value pairs, wait for toasts, set months in the DatePickerDialog and send
 * generated PNG files back as activity results. Tests that edit booking 202 in Server.data copy it
 * first and put the copy back in a finally block, and the full-flow test deletes the survey it
 * created, so later tests see the seeded data again.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.alibaba.fastjson.JSON;
import org.json.*;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.bean.*;
import melvelin.anew.www.panku.com.newzztitle.ui.*;
import server.Server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Qualification review (booktype 1): validation, commitment, notice, form steps, attachments, result. */
public class QualificationTest extends AppTestBase {

    /**
     * Builds an explicit intent on the test application, so a screen can be started directly
     * without running the step before it.
     */
    private static Intent to(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Polls until started() yields an intent; the one-element array holds the value because a
     * lambda can only capture effectively final locals.
     */
    private static Intent next() {
        Intent[] out = new Intent[1];
        waitFor(() -> (out[0] = started()) != null);
        return out[0];
    }

    /** Types into the fields: id, value, id, value... */
    private static void type(Activity a, Object... fields) {
        // Reads the arguments in pairs, an Integer view id at i and its String text at i + 1. With
        // an odd count, the last read runs past the array, and other types fail the casts.
        for (int i = 0; i < fields.length; i += 2) ((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
    }

    private static void clickExpecting(Activity a, int id, String message) {
        // Clears the latest toast first, so a toast left over from an earlier click cannot satisfy
        // the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(() -> message.equals(toast()));
    }

    /** A booking or review in the server's data. */
    private static JSONObject seed(String key, String id) throws Exception {
        // Returns the live object held inside Server.data, not a copy, so a put on it changes what
        // the server answers from then on; callers that edit it keep a snapshot made with new
        // JSONObject(toString()).
        JSONArray all = Server.data.getJSONArray(key);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        // A missing id fails the test at once rather than returning null.
        throw new AssertionError("no " + key + " " + id);
    }

    /** Puts booking 202 back as saved. */
    private static void restore(JSONObject saved) throws Exception {
        JSONArray all = Server.data.getJSONArray("bookings");
        // Each entry with id 202 is replaced by a fresh parse of the snapshot, so the snapshot
        // itself is never stored and stays usable for the next restore (the validation test
        // restores three times).
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals("202")) all.put(i, new JSONObject(saved.toString()));
    }

    /** Taps "去 审 核" on the notice of a review booking. */
    private static void goReview(String id) {
        // The notice extra is the relative page "booking/<id>.html" and booktype "1" marks a
        // review booking; the screen the tap leads to is read afterwards with next().
        Intent i = to(ItemMarkKnowActivity.class).putExtra("id", id).putExtra("notice", "booking/" + id + ".html").putExtra("booktype", "1");
        Robolectric.buildActivity(ItemMarkKnowActivity.class, i).setup().get().findViewById(R.id.goMark).performClick();
    }

    /** Picks a month in the picker the view opens. */
    private static void pickMonth(Activity a, int id, int year, int month) {
        a.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is 1-based and DatePicker months are 0-based, so 2007 and 7 become
        // updateDate(2007, 6, 15), and the field must then read "2007-07".
        dialog.getDatePicker().updateDate(year, month - 1, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.format("%d-%02d", year, month).equals(text(a, id)));
    }

    /** Picks a photo for the image (or the grid's add cell: id 0) from the gallery or by camera. */
    private static void pick(QualificationEnclosureActivity a, int id, boolean camera) throws Exception {
        // The storage permissions are granted first, so the picker is not stopped by a permission
        // request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GridView grid = a.findViewById(R.id.gridView);
        // The add cell is always the last grid cell, index cells - 1, so the count is read before
        // anything changes it.
        int cells = grid.getAdapter().getCount();
        // The old drawable is kept so the final wait can tell when a new image has replaced it.
        Object before = id == 0 ? null : ((ImageView) a.findViewById(id)).getDrawable();
        if (id == 0) grid.performItemClick(null, cells - 1, 0);
        else a.findViewById(id).performClick();
        ShadowDialog.getLatestDialog().findViewById(camera ? R.id.picture_selector_take_photo_btn
                : R.id.picture_selector_pick_picture_btn).performClick();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // For the camera, the test writes the image to the file named in EXTRA_OUTPUT of the
        // requested intent; for the gallery, it writes a cache file whose Uri is sent back as the
        // result data.
        File png = camera ? new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()) // the camera writes there
                : new File(a.getCacheDir(), "picked.png");
        // Writes a 90×120 RGB PNG to that path so the screen has a real image to decode.
        ImageIO.write(new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        // A camera result carries no data because the image is already in the output file.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(png)));
        while (started() != null) { } // the picker's request, answered above
        // A single-image slot counts as done once its drawable object changes; for the grid, the
        // cell that was the add cell must now show its delete button, which means it holds a
        // photo.
        if (id != 0) waitFor(() -> ((ImageView) a.findViewById(id)).getDrawable() != before);
        else waitFor(() -> grid.getAdapter().getView(cells - 1, null, grid).findViewById(R.id.bt_del).getVisibility() == View.VISIBLE);
    }

    @Test
    public void reviewFromNoticeThroughFormToResult() throws Exception {
        // The commitment screen reads the signed-in user, so signIn() must come before the tap.
        signIn();
        goReview("202");
        CommitmentActivity commitment = start(CommitmentActivity.class, next());
        // The signature line is filled from the signed-in user's name.
        assertEquals("申报人(签名)：张伟", text(commitment, R.id.tv_name));
        commitment.findViewById(R.id.btn_agree).performClick();
        NoticeActivity notice = start(NoticeActivity.class, next());
        waitFor(() -> "2024年度中级职称考核认定资格审查".equals(text(notice, R.id.tv_notice_title)));
        assertEquals("2024-03-15~2024-05-15", text(notice, R.id.tv_notice_time));
        // The notice page is the relative "booking/202.html" path appended to the server base
        // taken from the zzzc.server system property.
        assertEquals(System.getProperty("zzzc.server") + "booking/202.html",
                shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
        notice.findViewById(R.id.btn_next).performClick();

        QualificationBasicActivity basic = start(QualificationBasicActivity.class, next());
        // The ID number is filled in beforehand from the signed-in profile.
        assertEquals("110108198506124325", text(basic, R.id.et_id_card));
        // With only the prefilled fields set, the first required field reported is the phone, and
        // no step is started.
        clickExpecting(basic, R.id.btn_next, "请输入联系电话");
        type(basic, R.id.et_phone, "13800138000", R.id.et_address, "学院路30号", R.id.et_unit, "北京市建筑设计研究院",
                R.id.et_qualification_name, "工程师", R.id.et_years, "9", R.id.et_first_education, "本科",
                R.id.et_first_school, "北工大", R.id.et_first_major, "土木", R.id.et_first_number, "1000512007");
        // Once every text field is filled, the graduation month is the only field still missing.
        clickExpecting(basic, R.id.btn_next, "请选择第一学历毕业时间");
        pickMonth(basic, R.id.tv_first_time, 2007, 7);
        basic.findViewById(R.id.btn_next).performClick();

        QualificationTitleActivity title = start(QualificationTitleActivity.class, next());
        type(title, R.id.et_title, "助理工程师", R.id.et_major, "建筑工程", R.id.et_department, "市人社局", R.id.et_number, "BJ2012");
        pickMonth(title, R.id.tv_time, 2012, 12);
        title.findViewById(R.id.btn_next).performClick();

        // The title step is filled completely; the resume step's own check is then tested with an
        // empty text.
        QualificationResumeActivity resume = start(QualificationResumeActivity.class, next());
        clickExpecting(resume, R.id.btn_next, "请输入个人简历");
        type(resume, R.id.et_resume, "2007年起从事结构设计。");
        resume.findViewById(R.id.btn_next).performClick();

        QualificationEnclosureActivity enclosure = start(QualificationEnclosureActivity.class, next());
        // The label carries the photo limit of 2, which shows the booking's settings have loaded.
        waitFor(() -> "证明材料照片(最多2张)：".equals(text(enclosure, R.id.tv_max)));
        // The four single-image slots are filled from the gallery.
        for (int id : new int[]{R.id.sub_diplomaimg, R.id.sub_id_face, R.id.sub_id_back, R.id.sub_work_date}) pick(enclosure, id, false);
        // A camera photo needs a file under the public Pictures directory registered through
        // MediaStore, so a provider is set up for that authority and the directory is created.
        Robolectric.setupContentProvider(ProfileAuthTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        pick(enclosure, R.id.sub_face, true);
        // Two grid additions reach the limit of 2.
        pick(enclosure, 0, false);
        pick(enclosure, 0, false);
        assertEquals(2, ((GridView) enclosure.findViewById(R.id.gridView)).getAdapter().getCount()); // no add cell at the limit
        ShadowDialog.reset();
        ((GridView) enclosure.findViewById(R.id.gridView)).performItemClick(null, 0, 0); // a tap on a photo adds no third
        assertNull(ShadowDialog.getLatestDialog());
        // If the commit fails before an id arrives, surveyId stays null, no id equals it, and the
        // cleanup removes nothing.
        String surveyId = null;
        try {
            enclosure.findViewById(R.id.btn_commit).performClick();
            Intent result = next();
            surveyId = result.getStringExtra("id");
            // Starting the result screen finishes every step activity, so Back cannot return into
            // the form.
            for (Activity step : new Activity[]{notice, basic, title, resume, enclosure}) assertTrue(step.isFinishing());
            // The five single images and material_0 and material_1 from the grid must all reach
            // the server's stored survey.
            JSONObject files = seed("surveys", surveyId).getJSONObject("files"); // stored by the server
            assertTrue(files.has("gradPhoto") && files.has("card1") && files.has("card2") && files.has("photo")
                    && files.has("workPhoto") && files.has("material_0") && files.has("material_1"));
            SuccessSubActivity sub = start(SuccessSubActivity.class, result);
            waitFor(() -> "提交成功".equals(text(sub, R.id.sub_result)));
            String screen = screenText(sub);
            // The result screen must show at least one value entered in each form step.
            for (String shown : new String[]{"中级职称考核认定", "张伟", "北京市建筑设计研究院", "2007-07", "助理工程师", "2012-12", "结构设计"}) {
                assertTrue(shown + " in " + screen, screen.contains(shown));
            }
            assertNotLogged("110108198506124325", "13800138000"); // kept out of the log
        } finally {
            JSONArray surveys = Server.data.getJSONArray("surveys"); // 202 stays open to 张伟 for the other tests
            // The loop runs backwards so remove(i) never shifts an entry that is still to be
            // checked.
            for (int i = surveys.length() - 1; i >= 0; i--) if (surveys.getJSONObject(i).getString("id").equals(surveyId)) surveys.remove(i);
        }
    }

    @Test
    public void resultShowsEachReviewState() {
        // Each case gives a survey id, the status text expected for it and the reason expected
        // below it; only the rejected survey "2" has a reason.
        String[][] cases = {{"1", "提交成功,审查中", ""}, {"2", "审查未通过", "工作年限证明未加盖单位公章，请补充后重新申报。"}, {"3", "审查通过", ""}};
        for (String[] c : cases) {
            SuccessSubActivity a = start(SuccessSubActivity.class, to(SuccessSubActivity.class).putExtra("id", c[0]));
            waitFor(() -> c[1].equals(text(a, R.id.sub_result)));
            assertEquals(c[2], text(a, R.id.sub_yuanyin));
            // The ll_title block is visible only for survey "1" and gone for the other two.
            assertEquals("1".equals(c[0]) ? View.VISIBLE : View.GONE, a.findViewById(R.id.ll_title).getVisibility());
        }
        // The server has no survey 999, so the screen can only report the failure as a toast.
        start(SuccessSubActivity.class, to(SuccessSubActivity.class).putExtra("id", "999"));
        waitFor(() -> "获取用户预约信息失败".equals(toast()));
    }

    @Test
    public void validationSendsToResultFailureOrToast() throws Exception {
        signIn();
        goReview("201"); // his review is there already (450501)
        // An existing review sends the user straight to the result screen for survey "1" instead
        // of the commitment.
        assertEquals("1", start(SuccessSubActivity.class, next()).getIntent().getStringExtra("id"));
        goReview("203"); // closed
        waitFor(() -> "预约信息请求失败".equals(toast()));

        // A snapshot of booking 202 is taken before any case edits it.
        JSONObject saved = new JSONObject(seed("bookings", "202").toString());
        String[] fails = {"您不在预约人员列表。", "预约人员已满", "用户已添加过预约，但非本账号办理。"};
        // Each pass makes one change: an empty persons list, a single place that another review
        // already takes, or a stored idCard that matches a review sent from another account.
        // Restore undoes the booking edits after each pass, and the prefs change comes last so it
        // affects no later pass.
        for (int k = 0; k < 3; k++) {
            try {
                if (k == 0) seed("bookings", "202").put("persons", new JSONArray());
                if (k == 1) seed("bookings", "202").put("places", 1); // 刘洋's review takes the one place
                if (k == 2) RuntimeEnvironment.getApplication().getSharedPreferences(App.USER_PREFS, 0).edit()
                        .putString("idCard", "110102198811203356").commit(); // 刘洋 sent one under his own account
                goReview("202");
                // Each refusal opens MarkFailActivity with its own message.
                assertEquals(fails[k], text(start(MarkFailActivity.class, next()), R.id.tv_mark_fail_content));
            } finally {
                restore(saved);
            }
        }
    }

    @Test
    public void enclosureNeedsEachAskedPhotoAndShowsRefusals() throws Exception {
        signIn();
        // Only the book id, name and ID number are set; the other info objects are empty and go in
        // as fastjson strings, the form the enclosure screen reads from its extras.
        BasicInfo basic = new BasicInfo();
        basic.setBookId("202");
        basic.setName("张伟");
        basic.setIdCard("110108198506124325");
        Intent i = to(QualificationEnclosureActivity.class).putExtra("BasicInfo", JSON.toJSONString(basic)).putExtra("EducationInfo", JSON.toJSONString(new EducationInfo()))
                .putExtra("TitleInfo", JSON.toJSONString(new TitleInfo())).putExtra("Resume", "简历");
        JSONObject saved = new JSONObject(seed("bookings", "202").toString());
        try {
            JSONObject b = seed("bookings", "202");
            for (String f : new String[]{"imgflag", "idcardflag", "workingflag"}) b.put(f, "false"); // asks for the diploma only
            QualificationEnclosureActivity a = start(QualificationEnclosureActivity.class, i);
            waitFor(() -> "证明材料照片(最多2张)：".equals(text(a, R.id.tv_max)));
            // With idcardflag "false", the ID-card block is hidden.
            assertEquals(View.GONE, a.findViewById(R.id.ll_id_card).getVisibility());
            // The diploma photo is the only photo still asked for, so a commit without it is
            // refused.
            clickExpecting(a, R.id.btn_commit, "请上传毕业证照片");
            pick(a, R.id.sub_diplomaimg, false);
            // Once the photo is there, the check moves on to the server: with one place already
            // taken, the commit is refused as full.
            b.put("places", 1); // 刘洋's review takes the one place
            clickExpecting(a, R.id.btn_commit, "该时段预约已满 ");
            // Putting the places back and emptying persons makes the next refusal the membership
            // check.
            b.put("places", saved.getInt("places")).put("persons", new JSONArray());
            clickExpecting(a, R.id.btn_commit, "您不在预约人员列表。");
            // None of the refusals started the result screen.
            assertNull(started());
            picturesTakeNoFile(); // no photo file can be made
            a.findViewById(R.id.sub_diplomaimg).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.picture_selector_take_photo_btn).performClick();
            // The camera option reports the failure as a toast, and no camera intent follows.
            assertEquals("无法创建照片文件，请检查存储", toast());
            assertNull(started()); // no camera without a file for it
        } finally {
            restore(saved);
        }
    }

    @Test
    public void oneScreenFormKeepsIdNumberOutOfTheLog() throws Exception {
        signIn();
        JSONObject saved = new JSONObject(seed("bookings", "202").toString());
        try {
            JSONObject b = seed("bookings", "202").put("persons", new JSONArray()); // refused: nothing stored
            // Every photo flag is off, so the one-screen form needs no pictures.
            for (String f : new String[]{"imgflag", "diplomaflag", "idcardflag", "workingflag"}) b.put(f, "false");
            SubscribeActivity a = start(SubscribeActivity.class, to(SubscribeActivity.class).putExtra("id", "202"));
            waitFor(() -> "2024年度中级职称考核认定资格审查".equals(text(a, R.id.tv_sub_title)));
            type(a, R.id.sub_phone, "13800138000", R.id.sub_address, "学院路30号", R.id.sub_work_unit, "北京市建筑设计研究院",
                    R.id.sub_school, "北工大", R.id.sub_major, "土木", R.id.sub_number, "1000512007");
            // Focusing the date field opens the DatePickerDialog; its positive button accepts the
            // default date.
            a.findViewById(R.id.sub_date).requestFocus();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !text(a, R.id.sub_date).isEmpty());
            // The form passes its own checks, and the server refuses it because the persons list
            // is empty.
            clickExpecting(a, R.id.commit_sub, "您不在预约人员列表。");
            assertNotLogged("110108198506124325", "13800138000"); // kept out of the log
        } finally {
            restore(saved);
        }
    }
}
