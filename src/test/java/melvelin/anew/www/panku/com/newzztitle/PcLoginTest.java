/*
 * Drives the PC-login flow under Robolectric. meTab signs in and opens the me tab. scan clicks the
 * scan entry and feeds back a fake scanner result. surePcStarted drains the started intents to
 * catch the confirm screen. Tests then build SurePCLoginActivity from that intent, press its
 * buttons, and read the outcome from its status text and from the latest dialog through
 * dialogText. The surePc field carries the last confirm intent between calls, so a test that scans
 * twice clears it in between.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Pattern;

import melvelin.anew.www.panku.com.newzztitle.fragment.MeFragment;
import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.ScanActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.SurePCLoginActivity;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PC login: the me tab's scan, the POST to the scanned URL, and the confirm/refuse screen. Each test its own token. */
public class PcLoginTest extends AppTestBase {
    /**
     * Tokens placed in the scanned URL's token parameter. The tests show that EXPIRED is answered
     * as expired and that TYPE0 counts as used once refused.
     */
    private static final String TYPE0 = "76a96be474524691a265fc383ddf8181", TYPE2 = "84515a133fb845f7a3ee01c1bfa608d7",
            EXPIRED = "0c5e2d7f9a1b4c3d8e6f7a8b9c0d1e2f";
    private HomeActivityForUser home;
    /**
     * Last SurePCLoginActivity intent seen by surePcStarted. Nothing there resets it, so it stays
     * set until a test clears it.
     */
    private Intent surePc;

    /** Signs in, opens the me tab and waits for its profile request. */
    private MeFragment meTab() {
        signIn(); // on his own phone: Home stores the phone's ANDROID_ID as singleId
        // Set before buildActivity so that Home finds this value when it stores the device ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "866123045678901");
        home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        home.findViewById(R.id.rb_me).performClick();
        // The progress text reaching the verified label shows the profile response was handled.
        // The null check covers the tab's view not being inflated yet.
        waitFor(() -> home.findViewById(R.id.tv_progress) != null
                && "已实名认证".equals(text(home, R.id.tv_progress)));
        // Returns the first MeFragment among the attached fragments. If there is none, the tab
        // never attached and the test fails.
        for (Object f : home.getSupportFragmentManager().getFragments()) if (f instanceof MeFragment) return (MeFragment) f;
        throw new AssertionError("no me tab");
    }

    /** Taps scan, checks the scanner it starts, and hands back what the scanner would (null text = cancelled). */
    private void scan(MeFragment me, String text) {
        me.getView().findViewById(R.id.ll_user_scan).performClick();
        // Takes the scanner launch off the queue, so each scan call sees only its own launch.
        Intent scanner = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("请扫描登录二维码", scanner.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // A null text acts as a cancelled scanner, returning RESULT_CANCELED with no data.
        // Otherwise the text travels in the Scan.RESULT extra.
        shadowOf(home).receiveResult(scanner, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                text == null ? null : new Intent().putExtra(Intents.Scan.RESULT, text));
    }

    private boolean surePcStarted() {
        // Drains every queued started intent and keeps the last one aimed at SurePCLoginActivity.
        // Intents without a component are skipped.
        for (Intent i; (i = started()) != null; ) {
            if (i.getComponent() != null && SurePCLoginActivity.class.getName().equals(i.getComponent().getClassName())) surePc = i;
        }
        return surePc != null;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string unless a showing dialog has the app's title view, so waits that
        // compare text just keep polling.
        if (d == null || !d.isShowing() || d.findViewById(R.id.tv_dialoge_title) == null) return "";
        // Joins title and info with a colon. For example, title "提示" and an info message give
        // "提示:message".
        return ((TextView) d.findViewById(R.id.tv_dialoge_title)).getText() + ":" + ((TextView) d.findViewById(R.id.tv_dialoge_info)).getText();
    }

    private static String status(Activity a) {
        return text(a, R.id.tv_title);
    }

    @Test
    public void scanConfirmAndShowSecureCode() {
        String url = ServerUrls.BASE + "pc/login?token=" + TYPE2;
        scan(meTab(), url);
        waitFor(this::surePcStarted);
        assertEquals(url, surePc.getStringExtra("url"));
        SurePCLoginActivity sure = Robolectric.buildActivity(SurePCLoginActivity.class, surePc).setup().get();
        sure.findViewById(R.id.bt_sure_login).performClick();
        waitFor(() -> dialogText().startsWith("PC端登录验证码:"));
        // Exactly six digits must follow the title: 123456 passes, while 12345 or 1234567 fail.
        assertTrue(dialogText().matches("PC端登录验证码:\\d{6}"));
        assertEquals("扫码验证通过！\n", status(sure));
        assertEquals(View.GONE, sure.findViewById(R.id.ll_bt_bottom_01).getVisibility());
        assertTrue(sure.findViewById(R.id.bt_back).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_sure_dialog).performClick();
        assertTrue(sure.isFinishing());
        // neither his ID number and phone nor the request key (a UUID), its hash or the DES key made of them in the log
        assertNotLogged("110108198506124325", "13800138000");
        // The regex matches a whole line of 32 to 36 hex digits or dashes. A bare UUID (36
        // characters with dashes, 32 without) or a 32-digit hash alone on a line therefore fails
        // the test. The whole log serves as the message.
        assertFalse(logged(), Pattern.compile("(?m)^[0-9a-fA-F-]{32,36}$").matcher(logged()).find());
    }

    @Test
    public void cancelledScanAndTextThatIsNoUrl() {
        MeFragment me = meTab();
        scan(me, null);
        assertEquals("扫码取消", toast());
        scan(me, "ZZZC-会议签到-0315");
        assertEquals("ZZZC-会议签到-0315", toast());
        scan(me, "http://www.example.com/news/0315"); // a web page: not the app's server, so no login request
        assertEquals("http://www.example.com/news/0315", toast());
        // Gives any stray request time to finish before asserting that no confirm screen opened.
        pass(500);
        assertFalse(surePcStarted());
    }

    @Test
    public void refusedLoginThenTheTokenIsUsed() {
        String url = ServerUrls.BASE + "pc/login?token=" + TYPE0;
        MeFragment me = meTab();
        scan(me, url);
        waitFor(this::surePcStarted);
        SurePCLoginActivity sure = Robolectric.buildActivity(SurePCLoginActivity.class, surePc).setup().get();
        sure.findViewById(R.id.bt_refuse_login).performClick();
        waitFor(() -> "用户取消登陆！".equals(status(sure)));
        assertFalse(sure.findViewById(R.id.bt_sure_login).isEnabled());
        assertTrue(sure.findViewById(R.id.bt_back).isShown());
        // Cleared so that surePcStarted reports only a launch caused by the second scan.
        surePc = null;
        scan(me, url);
        waitFor(() -> dialogText().equals("提示:二维码已使用，请刷新电脑端页面"));
        assertFalse(surePcStarted());
    }

    @Test
    public void expiredToken() {
        String url = ServerUrls.BASE + "pc/login?token=" + EXPIRED;
        scan(meTab(), url);
        waitFor(() -> dialogText().equals("提示:二维码已失效，请刷新电脑端页面"));
        assertFalse(surePcStarted());
        // a token that expires while the confirm screen is open
        SurePCLoginActivity sure = Robolectric.buildActivity(SurePCLoginActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        sure.findViewById(R.id.bt_sure_login).performClick();
        waitFor(() -> "二维码已失效！".equals(status(sure)));
        assertFalse(sure.findViewById(R.id.bt_refuse_login).isEnabled());
    }
}
