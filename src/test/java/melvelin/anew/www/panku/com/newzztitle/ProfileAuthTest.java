/*
 * Exercises the me tab header, profile editing, avatar replacement and real-name submission
 * against the test server under Robolectric. signInAs writes a seed user's id and status into the
 * user and device preferences, and sets ANDROID_ID to the same device id the app compares with
 * singleId. meTab then opens the tab and waits for its header. Screens are started from intents
 * the previous screen queued, and pick, crop and camera results are delivered by hand through
 * receiveResult or onActivityResult. Where the screen shows nothing, field reads private state by
 * reflection. MediaStoreProvider is registered under the media store authority so that camera
 * launches can obtain an output file.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.ui.AuthNameCommitResponseActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.AuthNameDetailActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.ChangeUserTXForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.CommitAuthNameActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.CropActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.MessageRecordActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.UserZiLiaoActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;
import melvelin.anew.www.panku.com.newzztitle.view.ListViewCompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Me tab header, profile edit, avatar change, real-name submission and status. */
public class ProfileAuthTest extends AppTestBase {
    // seed users in stubs/server/data.json: 孙磊 (smflag 3, reviewed and refused), 周敏 (smflag 0)
    static final String[] SUN = {"9d8c7b6a5f4e43d2a1b0c9d8e7f6a5b4", "869111222333444"};
    /**
     * Each seed user is {appId, device id}. signInAs writes index 1 both as singleId and as
     * ANDROID_ID, so the two match.
     */
    static final String[] ZHOU = {"1a2b3c4d5e6f47a8b9c0d1e2f3a4b5c6", "869555666777888"};

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void signInAs(String[] user, String smFlag) {
        // smFlag is stored as given, with no check. commit() writes synchronously, so the values
        // are on disk before the method returns.
        app().getSharedPreferences(App.USER_PREFS, 0).edit().putString("appId", user[0]).putString("smFlag", smFlag).commit();
        app().getSharedPreferences(App.DEVICE_PREFS, 0).edit().putString("singleId", user[1]).putBoolean("firstStart", false).commit();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, user[1]);
    }

    /** The me tab of the home screen, once its app/detail request has filled the header. */
    private static HomeActivityForUser meTab() {
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        home.findViewById(R.id.rb_me).performClick();
        // A non-empty nickname shows the detail response has been applied. The null check covers
        // the tab not yet being inflated.
        waitFor(() -> home.findViewById(R.id.tv_user_nickname) != null && text(home, R.id.tv_user_nickname).length() > 0);
        return home;
    }

    /** A real picture, as a camera or gallery leaves it. */
    private static void writePng(File file) throws Exception {
        // The source is 300 by 200, so a 512 by 512 crop result later shows the cropper produced a
        // new image rather than passing this one through.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the file decodes back to the same
            // blue pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** What the app holds once a picture's compression has ended (nothing on the screen tells). */
    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself. A field declared in a
            // superclass is not found, and the test then fails with an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The system's media store, which files a camera's file:// output before the camera app starts. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call by wrapping the path in arg as a file Uri under EXTRA_STREAM. The
            // method name and extras are ignored.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations do nothing: query and insert return null, and delete and update
         * report zero rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Bitmap shown(Activity a, int id) {
        ImageView v = a.findViewById(id);
        // Returns null when the view holds no drawable or a non-bitmap one, so waits can poll
        // until a decoded image is set.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    @Test
    public void meTabHeaderFromServerOpensRefusedStatus() {
        signInAs(SUN, "3");
        HomeActivityForUser home = meTab();
        assertEquals("磊子", text(home, R.id.tv_user_nickname));
        assertEquals("实名认证失败", text(home, R.id.tv_progress));
        waitFor(() -> shown(home, R.id.iv_user_icon) != null);
        // This is the width of the bitmap the app set, not the view's size.
        assertEquals(96, shown(home, R.id.iv_user_icon).getWidth());
        // stored under the keys the rest of the app reads
        assertEquals("headimg/lina.png", app().getSharedPreferences(App.USER_PREFS, 0).getString("headImg", ""));
        assertEquals("13500135000", app().getSharedPreferences(App.USER_PREFS, 0).getString("phoneNum", ""));

        home.findViewById(R.id.ll_user_smrz).performClick();
        AuthNameDetailActivity status = start(AuthNameDetailActivity.class, started());
        assertTrue(status.findViewById(R.id.ll_fail_authName).isShown());
        // Only the failure panel shows for SUN, whose smFlag is 3.
        assertTrue(!status.findViewById(R.id.ll_no_authName).isShown());
    }

    @Test
    public void statusScreenStates() {
        signIn();
        // Each row pairs a progress label with the one panel that should be visible for it.
        String[][] states = {{"未实名认证", "ll_no_authName"}, {"审核中", "ll_in_authName"}, {"已实名认证", "ll_already_authName"}};
        AuthNameDetailActivity a = null;
        for (String[] s : states) {
            a = start(AuthNameDetailActivity.class, new Intent(app(), AuthNameDetailActivity.class).putExtra("progressFlag", s[0]));
            for (String id : new String[]{"ll_no_authName", "ll_in_authName", "ll_already_authName", "ll_fail_authName"}) {
                // Ids are resolved by name so that one loop checks all four panels. The assertion
                // message names the label and panel that disagree.
                int res = a.getResources().getIdentifier(id, "id", a.getPackageName());
                assertEquals(s[0] + " " + id, id.equals(s[1]), a.findViewById(res).isShown());
            }
        }
        // Checked on the last screen started, the verified one. The name keeps its first
        // character, and the ID number keeps its first 12 digits with the remaining six shown as
        // asterisks.
        assertEquals("张 * ", text(a, R.id.tv_user_realName));
        assertEquals("110108198506 * * * * * *", text(a, R.id.tv_user_idCard));
    }

    @Test
    public void verifiedStatusBeforeNameAndIdCardAreStored() {
        signInAs(ZHOU, "0");
        app().getSharedPreferences(App.USER_PREFS, 0).edit().putString("userName", "周敏").commit(); // no ID number yet
        // progressFlag "2" is a code rather than a label. With a name stored but no ID number, the
        // name is still masked.
        AuthNameDetailActivity a = start(AuthNameDetailActivity.class, new Intent(app(), AuthNameDetailActivity.class).putExtra("progressFlag", "2"));
        assertEquals("周 * ", text(a, R.id.tv_user_realName));
        app().getSharedPreferences(App.USER_PREFS, 0).edit().remove("userName").commit(); // nor a name
        // With neither the name nor the ID number stored, the verified panel must still show.
        a = start(AuthNameDetailActivity.class, new Intent(app(), AuthNameDetailActivity.class).putExtra("progressFlag", "2"));
        assertTrue(a.findViewById(R.id.ll_already_authName).isShown());
    }

    @Test
    public void refusedStatusFromMessageShowsReason() {
        signInAs(SUN, "3");
        MessageRecordActivity messages = Robolectric.buildActivity(MessageRecordActivity.class).setup().get();
        ListViewCompat list = messages.findViewById(R.id.lv_message_record);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Clicks the first message row, which the test expects to open SUN's refused status along
        // with its reason.
        list.performItemClick(null, 0, 0);
        // peek leaves the intent queued, so the following getNextStartedActivity still receives
        // it.
        waitFor(() -> shadowOf(messages).peekNextStartedActivity() != null);
        AuthNameDetailActivity status = start(AuthNameDetailActivity.class, shadowOf(messages).getNextStartedActivity());
        assertTrue(status.findViewById(R.id.ll_fail_authName).isShown());
        assertEquals("身份证照片不清晰，请重新拍摄上传", text(status, R.id.tv_authName_fail_content));
    }

    @Test
    public void editProfileRefreshesMeTab() {
        signInAs(ZHOU, "0");
        HomeActivityForUser home = meTab();
        home.findViewById(R.id.rb_home).performClick(); // away and back: the me tab's view is made anew
        home.findViewById(R.id.rb_me).performClick();
        int receivers = 0;
        for (Object r : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("refresh"))) {
            if (r.getClass().getName().endsWith("MeFragment$RefreshReceiver")) receivers++;
        }
        // Exactly one RefreshReceiver for the refresh action after the view was rebuilt. A count
        // of two would mean each view creation registers again.
        assertEquals(1, receivers);
        home.findViewById(R.id.ll_user_ziliao).performClick();
        UserZiLiaoActivityForUser edit = start(UserZiLiaoActivityForUser.class, started());
        edit.findViewById(R.id.tv_edit).performClick();
        EditText nick = edit.findViewById(R.id.et_user_nc);
        // An empty nickname must be rejected with the failure toast.
        nick.setText("");
        edit.findViewById(R.id.bt_commit_grzl).performClick();
        waitFor(() -> "提交资料失败".equals(toast()));

        // A suffix from 0 to 9999 makes the nickname differ from earlier runs, so the header wait
        // below does not pass on a stale value.
        String name = "周" + System.nanoTime() % 10000;
        nick.setText(name);
        type(edit, R.id.et_user_location, "北京市东城区");
        edit.findViewById(R.id.bt_commit_grzl).performClick();
        waitFor(() -> "提交成功".equals(toast()));
        // After success the form returns to read-only: the nickname field is disabled and the edit
        // button shows again.
        assertTrue(!nick.isEnabled() && edit.findViewById(R.id.tv_edit).isShown());
        // The home screen's header picking up the new name shows the change reached the rebuilt me
        // tab without reopening it.
        waitFor(() -> name.equals(text(home, R.id.tv_user_nickname)));
    }

    @Test
    public void changeAvatarPickCropCompressUpload() throws Exception {
        signInAs(ZHOU, "0");
        HomeActivityForUser home = meTab();
        home.findViewById(R.id.ll_user_ziliao).performClick();
        UserZiLiaoActivityForUser profile = start(UserZiLiaoActivityForUser.class, started());
        profile.findViewById(R.id.ll_user_tx).performClick();
        ChangeUserTXForUser tx = start(ChangeUserTXForUser.class, shadowOf(profile).getNextStartedActivity());
        // Confirming before any picture is chosen must only show a toast.
        tx.findViewById(R.id.tv_top_right).performClick();
        assertEquals("您尚未选择图片", toast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        tx.findViewById(R.id.picture_selector_pick_picture_btn).performClick();
        ShadowActivity shadow = shadowOf(tx);
        // peek keeps the pick launch queued. The same intent is answered twice below, first with a
        // missing file and then with a real one.
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File gone = new File(tx.getCacheDir(), "gone.png"); // a picture no longer there: the cropper fails and says so
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        Intent failed = shadow.getNextStartedActivityForResult().intent;
        CropActivity broke = start(CropActivity.class, failed);
        // The cropper's own failure result is passed back. The toast must then differ from the
        // no-picture message, showing the failure was reported.
        shadow.receiveResult(failed, shadowOf(broke).getResultCode(), shadowOf(broke).getResultIntent());
        assertTrue(toast(), !"您尚未选择图片".equals(toast()));
        File picture = new File(tx.getCacheDir(), "picked.png");
        writePng(picture);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(69, crop.requestCode);
        CropActivity cropper = start(CropActivity.class, crop.intent);
        // Starting the cropper runs the crop at once: it finishes on creation and leaves
        // cropImage.jpeg in the cache directory, 512 by 512 from the 300 by 200 source.
        assertTrue(cropper.isFinishing());
        Bitmap cropped = BitmapFactory.decodeFile(new File(tx.getCacheDir(), "cropImage.jpeg").getPath());
        assertEquals(512, cropped.getWidth());
        assertEquals(512, cropped.getHeight());
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Waits for both the preview and compressedFile, since compression may end after the
        // preview is already shown.
        waitFor(() -> shown(tx, R.id.iv_select_tx) != null && field(tx, "compressedFile") != null);

        // refused upload: the account is signed in on another device
        app().getSharedPreferences(App.DEVICE_PREFS, 0).edit().putString("singleId", "000").commit();
        // With singleId no longer matching ANDROID_ID, the upload is refused and the screen must
        // stay open.
        tx.findViewById(R.id.tv_top_right).performClick();
        waitFor(() -> "您的账号已在其他设备登录，请重新登录".equals(toast()));
        assertTrue(!tx.isFinishing());

        // Restoring the matching device id lets the same compressed file upload.
        app().getSharedPreferences(App.DEVICE_PREFS, 0).edit().putString("singleId", ZHOU[1]).commit();
        tx.findViewById(R.id.tv_top_right).performClick();
        waitFor(() -> "上传成功".equals(toast()) && tx.isFinishing());
        // The me tab's icon becoming 512 wide shows it was reloaded from the new upload.
        waitFor(() -> shown(home, R.id.iv_user_icon) != null && shown(home, R.id.iv_user_icon).getWidth() == 512);
        String served = app().getSharedPreferences(App.USER_PREFS, 0).getString("headImg", "");
        assertTrue(served, served.startsWith("upload/"));
        // Fetches the stored path from the server to check that the file it keeps is the 512-high
        // crop.
        try (InputStream in = new URL(ServerUrls.BASE + served).openStream()) {
            assertEquals(512, BitmapFactory.decodeStream(in).getHeight());
        }
    }

    @Test
    public void realNameSubmission() throws Exception {
        signInAs(ZHOU, "0");
        AuthNameDetailActivity status = start(AuthNameDetailActivity.class,
                new Intent(app(), AuthNameDetailActivity.class).putExtra("progressFlag", "未实名认证"));
        status.findViewById(R.id.bt_go_authName_01).performClick();
        CommitAuthNameActivity form = start(CommitAuthNameActivity.class, started());
        View commit = form.findViewById(R.id.bt_commit_smrz);
        commit.performClick();
        assertEquals("请输入您的真实姓名", toast());
        type(form, R.id.et_real_name, "周敏");
        // This number has 17 characters, one short of 18, so the ID check rejects it.
        type(form, R.id.et_user_cardNum, "11010119950101123");
        commit.performClick();
        assertEquals("请输入有效的身份证号!", toast());
        // 18 characters ending in a lowercase x passes. It is stored with the X uppercased, as
        // checked at the end.
        type(form, R.id.et_user_cardNum, "11010119950101123x");
        commit.performClick();
        assertEquals("请上传照片!", toast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Registers MediaStoreProvider under the media store authority so that the camera path can
        // get a file output Uri from it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        form.findViewById(R.id.iv_smimg).performClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .findViewById(R.id.picture_selector_take_photo_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written at the EXTRA_OUTPUT path, where a camera would leave it, before the
        // result is delivered.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(output.getPath()));
        // The result carries null data, so the form must locate the photo through the output Uri
        // it chose itself.
        form.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        waitFor(() -> field(form, "imageFile") != null && shown(form, R.id.iv_smimg) != null);

        commit.performClick();
        waitFor(form::isFinishing);
        // A successful submission stores smFlag 1, finishes the form and opens the response
        // screen.
        assertEquals("1", app().getSharedPreferences(App.USER_PREFS, 0).getString("smFlag", ""));
        assertEquals("11010119950101123X", app().getSharedPreferences(App.USER_PREFS, 0).getString("idCard", ""));
        AuthNameCommitResponseActivity done = start(AuthNameCommitResponseActivity.class, shadowOf(form).getNextStartedActivity());
        assertTrue(screenText(done).contains("您的实名资料已成功提交，我们将对其进行审核，请耐心等待"));
    }

    @Test
    public void cameraWithoutWritablePicturesFolder() throws Exception {
        signInAs(ZHOU, "0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        picturesTakeNoFile(); // no photo file can be made
        ChangeUserTXForUser tx = Robolectric.buildActivity(ChangeUserTXForUser.class).setup().get();
        tx.findViewById(R.id.picture_selector_take_photo_btn).performClick();
        assertEquals("无法创建照片文件，请检查存储", toast());
        // No camera launch may be queued when no photo file can be made.
        assertNull(shadowOf(tx).getNextStartedActivityForResult());

        // The ID-photo form must fail the same way when launched from its picture dialog.
        CommitAuthNameActivity form = Robolectric.buildActivity(CommitAuthNameActivity.class).setup().get();
        form.findViewById(R.id.iv_smimg).performClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .findViewById(R.id.picture_selector_take_photo_btn).performClick();
        assertEquals("无法创建照片文件，请检查存储", toast());
        assertNull(shadowOf(form).getNextStartedActivityForResult());
    }

    @Test
    public void cameraPhotoAfterTheScreenWasRecreated() throws Exception {
        signInAs(ZHOU, "0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ActivityController<ChangeUserTXForUser> c = Robolectric.buildActivity(ChangeUserTXForUser.class).setup();
        c.get().findViewById(R.id.picture_selector_take_photo_btn).performClick();
        // This is the output Uri handed to the camera; the recreated screen must crop this same
        // file.
        Uri photo = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(photo.getPath()));
        c.recreate(); // reclaimed while the camera app is in front
        // Delivered to the new instance with request code 1 and null data, so the photo Uri has to
        // come from state kept across recreation.
        c.get().onActivityResult(1, Activity.RESULT_OK, null);
        Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // A crop input equal to the Uri from before recreation shows that the Uri survived.
        assertEquals(photo, crop.getParcelableExtra(com.kevin.crop.UCrop.EXTRA_INPUT_URI));

        ActivityController<CommitAuthNameActivity> f = Robolectric.buildActivity(CommitAuthNameActivity.class).setup();
        f.get().findViewById(R.id.iv_smimg).performClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .findViewById(R.id.picture_selector_take_photo_btn).performClick();
        Uri idPhoto = shadowOf(f.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(idPhoto.getPath()));
        f.recreate();
        f.get().onActivityResult(1, Activity.RESULT_OK, null);
        // For the ID form as well, the photo must load into imageFile after recreation.
        waitFor(() -> field(f.get(), "imageFile") != null);
    }
}
