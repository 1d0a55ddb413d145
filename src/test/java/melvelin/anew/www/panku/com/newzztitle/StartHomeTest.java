/*
 * Tests start-up and the home screen against the shared Server data and the app's two preference
 * files. runSplash builds the splash screen and requires it to finish and start
 * HomeActivityForUser; tests that edit version fields in Server.data put them back in a finally
 * block. The start-up tests cover the version check, the update download and the refresh or
 * clearing of a stored login; the home tests cover the first-start guide, the tabs that need a
 * login, the Back key and logout.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.LoginActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.SplashActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.util.AppPaths;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up (version check, update, stored-login refresh), home (guide, login gate, keys) and logout. */
public class StartHomeTest extends AppTestBase {
    /**
     * The appid passed to Server.userByAppid to read the nickname the splash must copy into prefs.
     */
    private static final String ZHANG = "8483d44a36874c98bf9255a9f07248ee";

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static void runSplash() {
        SplashActivityForUser splash = Robolectric.buildActivity(SplashActivityForUser.class).setup().get();
        waitFor(splash::isFinishing);
        assertEquals(HomeActivityForUser.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void newerVersionOpensUpdateDialogAndDownloads() throws Exception {
        JSONObject version = Server.data.getJSONObject("version");
        // A server version above the app's triggers the update offer; the finally block puts "1.0"
        // back.
        version.put("version", "2.0");
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
            SplashActivityForUser splash = Robolectric.buildActivity(SplashActivityForUser.class).setup().get();
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", // the update needs storage
                    shadowOf(splash).getLastRequestedPermission().requestedPermissions[1]);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog shows the server's updatelog text unchanged.
            assertEquals(version.getString("updatelog"), ((TextView) update.findViewById(R.id.tv_dialoge_info)).getText().toString());
            // Confirming starts the download, and the splash finishes.
            update.findViewById(R.id.bt_sure_dialog).performClick();
            waitFor(splash::isFinishing);
        } finally {
            version.put("version", "1.0");
        }
        Dialog download = ShadowDialog.getLatestDialog();
        // The download dialog reaches 100, and the saved file has the same length as the server's
        // file.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.pb_progress)).getProgress());
        assertEquals(new File(Server.dir, "files/apk/ZzzcForUser.apk").length(), new File(AppPaths.downloadDir, "ZzzcForUser.apk").length());
        assertEquals("安装包校验失败", toast()); // the server's file is not signed like this app
    }

    @Test
    public void versionReplyLackingAFieldStillGoesHome() throws Exception {
        JSONObject version = Server.data.getJSONObject("version");
        // JSONObject.remove returns the removed value, which the finally block puts back.
        Object time = version.remove("updatetime");
        try {
            runSplash();
        } finally {
            version.put("updatetime", time);
        }
        // The failed check is reported as a toast, but runSplash has already shown that home still
        // starts.
        assertEquals("网络开小差了，请稍后重试！", toast());
    }

    @Test
    public void storedLoginIsRefreshedOrDropped() throws Exception {
        signIn();
        // A stale nickname is stored, which the splash refresh must overwrite with the server's
        // value.
        prefs(App.USER_PREFS).edit().putString("nickName", "旧昵称").commit();
        runSplash();
        assertEquals(Server.userByAppid(ZHANG).getString("nickname"), prefs(App.USER_PREFS).getString("nickName", ""));
        assertNotLogged("110108198506124325", "13800138000"); // ID and phone stay out of the log

        // Once the stored appId is replaced, the splash clears appId and smFlag to empty strings;
        // they are not removed, as a null default would then show.
        prefs(App.USER_PREFS).edit().putString("appId", "00000000000000000000000000000000").commit();
        runSplash();
        assertEquals("", prefs(App.USER_PREFS).getString("appId", null));
        assertEquals("", prefs(App.USER_PREFS).getString("smFlag", null));
    }

    @Test
    public void firstStartShowsTheGuideThenSetsUp() {
        // Fresh prefs mean a first start, so the guide is shown and the pager is not set up yet.
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        ImageView guide = home.findViewById(R.id.yindao);
        ViewPager pager = home.findViewById(R.id.vp_home);
        // Each tap moves the guide to its next image, from y002 to y005.
        for (int image : new int[]{R.mipmap.y002, R.mipmap.y003, R.mipmap.y004, R.mipmap.y005}) {
            guide.performClick();
            assertEquals(image, shadowOf(guide.getDrawable()).getCreatedFromResId());
        }
        // The pager stays without an adapter until the guide is done.
        assertEquals(null, pager.getAdapter());
        // The fifth tap hides the guide, sets up the four pages and records firstStart false and a
        // non-empty singleId.
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(prefs(App.DEVICE_PREFS).getBoolean("firstStart", true));
        assertNotEquals("", prefs(App.DEVICE_PREFS).getString("singleId", ""));
    }

    @Test
    public void gatedTabAsksForLoginThenShowsIt() {
        // With firstStart false the guide is skipped and the tabs work at once.
        prefs(App.DEVICE_PREFS).edit().putBoolean("firstStart", false).commit();
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        prefs(App.DEVICE_PREFS).edit().putString("singleId", "866123045678901").commit(); // 张伟's device
        ViewPager pager = home.findViewById(R.id.vp_home);
        RadioGroup tabs = home.findViewById(R.id.rg_main);
        home.findViewById(R.id.rb_message_login).performClick();
        // Back on a tab other than home switches to the home tab.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // home is now the tab shown

        // The mark tab needs a login: the user gets a toast and a login intent whose "to" extra
        // names the tab to return to.
        home.findViewById(R.id.rb_mark).performClick();
        assertEquals("您需要先登陆", toast());
        Intent toLogin = started();
        assertEquals("toMark", toLogin.getStringExtra("to"));
        LoginActivityForUser login = Robolectric.buildActivity(LoginActivityForUser.class, toLogin).setup().get();
        login.findViewById(R.id.ib_back).performClick(); // showLoginBack: the tab shown before
        waitFor(() -> tabs.getCheckedRadioButtonId() == R.id.rb_home);
        assertEquals(0, pager.getCurrentItem());

        home.findViewById(R.id.rb_me).performClick();
        toLogin = started();
        login = Robolectric.buildActivity(LoginActivityForUser.class, toLogin).setup().get();
        // Logging in needs only the phone number here, and success returns to the me tab.
        type(login, R.id.login_phone, "13800138000");
        login.findViewById(R.id.login_log).performClick();
        waitFor(() -> pager.getCurrentItem() == 3); // toMe_act
        assertEquals(R.id.rb_me, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void keysOnTabsAndLogoutFromMe() {
        signIn();
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        ViewPager pager = home.findViewById(R.id.vp_home);
        RadioGroup tabs = home.findViewById(R.id.rg_main);
        home.findViewById(R.id.rb_me).performClick();
        // The me tab is page 3 of the pager.
        assertEquals(3, pager.getCurrentItem());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(R.id.rb_me, tabs.getCheckedRadioButtonId()); // only Back leaves the tab
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(R.id.rb_home, tabs.getCheckedRadioButtonId());
        assertEquals(0, pager.getCurrentItem());

        home.findViewById(R.id.rb_me).performClick();
        pass(100);
        home.findViewById(R.id.bt_out_login).performClick();
        waitFor(() -> pager.getCurrentItem() == 0); // toHome_act
        assertEquals(R.id.rb_home, tabs.getCheckedRadioButtonId());
        // Logout clears appId to an empty string and returns to the home tab.
        assertEquals("", prefs(App.USER_PREFS).getString("appId", null));

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // On the home tab the first Back only warns; a second Back finishes the activity.
        assertEquals("再按一次退出程序", toast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }
}
