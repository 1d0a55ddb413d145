/*
 * Drives the login and register screens through Robolectric against the in-process test server,
 * then checks the toasts, the tishi prompt text and the saved user preferences. Each test builds
 * an activity, types into fields by view id and clicks buttons. Codes the server sent are read
 * back through Accounts.sentCode, keyed by phone and a flow type: 1002 for login and 1001 for
 * register. appidOf reads the same server data, so the test can check that the app stored the
 * appid the server holds for the phone.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.ui.LoginActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.RegisterActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.RegisterKnowsActivity;
import server.Accounts;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login by phone (and SMS code when the server asks), register with code and agreement, then automatic login. */
public class LoginRegisterTest extends AppTestBase {

    /**
     * Opens the preferences file named by App.USER_PREFS in private mode (0). After a successful
     * login or register, phoneNum and appId are checked in this file.
     */
    private static SharedPreferences userPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(App.USER_PREFS, 0);
    }

    /**
     * findViewById returns null for an id that is not in the current layout, and performClick on
     * null then throws, so the id must belong to this activity.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The appid the server keeps for a phone. */
    private static String appidOf(String phone) throws Exception {
        // Scans the server's users array in order and returns the appid of the first user with
        // this phone, or null if none matches. A null here fails the later assertEquals against
        // the stored appId, whose default is "".
        JSONArray users = Server.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).getString("phone"))) return users.getJSONObject(i).getString("appid");
        }
        return null;
    }

    /** A code that is not the one sent. */
    private static String wrong(String code) {
        // Flips only the first digit between 1 and 2, so the result always differs from the code
        // but keeps its length: 4821 gives 1821, and 1821 gives 2821. An empty code throws at
        // charAt(0).
        return (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
    }

    @Test
    public void loginChecksThePhone() {
        // Each button is checked twice, first with an empty phone and then with a malformed one,
        // because each button shows its own message in each state.
        LoginActivityForUser login = Robolectric.buildActivity(LoginActivityForUser.class).setup().get();
        click(login, R.id.have_yzm);
        assertEquals("请输入手机号", toast());
        click(login, R.id.login_log);
        assertEquals("请输入账号", toast());
        // Ten digits, one short of a mobile number, so this hits the format check rather than the
        // empty check.
        type(login, R.id.login_phone, "1380013800");
        click(login, R.id.have_yzm);
        assertEquals("请输入正确手机号", toast());
        click(login, R.id.login_log);
        assertEquals("您输入的号码格式不正确", toast());
    }

    @Test
    public void loginWithSmsCodeWhenTheServerAsks() throws Exception {
        String phone = "13700137001";
        // The to extra is toMark, which is why a toMark_act broadcast is looked for once login
        // succeeds.
        LoginActivityForUser login = Robolectric.buildActivity(LoginActivityForUser.class,
                new Intent().putExtra("to", "toMark")).setup().get();
        type(login, R.id.login_phone, phone);
        // This phone has never logged in, so the server asks for an SMS code: the code row becomes
        // visible and the login does not complete.
        click(login, R.id.login_log);
        View codeRow = login.findViewById(R.id.ll_yzm);
        waitFor(() -> codeRow.getVisibility() == View.VISIBLE);
        assertEquals("该手机号首次登录，请获取并输入短信验证码", text(login, R.id.tishi));
        // With the code row shown and the code field empty, the login is refused with a toast.
        click(login, R.id.login_log);
        assertEquals("请输入验证码", toast());

        Button codeButton = login.findViewById(R.id.have_yzm);
        // Sending a code starts a 90 second countdown on the button, and the button stays disabled
        // while it runs.
        codeButton.performClick();
        assertEquals("90s", codeButton.getText().toString());
        assertFalse(codeButton.isEnabled());
        waitFor(() -> "发送成功！".equals(text(login, R.id.tishi)));
        // The code the server sent to this phone for login (type 1002).
        String code = Accounts.sentCode(phone, "1002");

        // The wrong code keeps its length, so the server's answer is what rejects it.
        type(login, R.id.reg_yzm, wrong(code));
        click(login, R.id.login_log);
        waitFor(() -> "验证码错误，请重新输入".equals(text(login, R.id.tishi)));
        pass(89000); // the 90 s countdown ends (each tick also waits for its frame here)
        // Once the countdown ends, the button is enabled again and offers to resend.
        waitFor(codeButton::isEnabled);
        assertEquals("重新发送", codeButton.getText().toString());

        // With the right code the activity finishes, and both the phone and the server's appid end
        // up in the user preferences.
        type(login, R.id.reg_yzm, code);
        click(login, R.id.login_log);
        waitFor(login::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals(phone, userPrefs().getString("phoneNum", ""));
        assertEquals(appidOf(phone), userPrefs().getString("appId", ""));
        // Passes if any recorded broadcast has the action toMark_act.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "toMark_act".equals(i.getAction())));
        assertNotLogged(code, phone); // the SMS code and phone stay out of the log
    }

    @Test
    public void registerWithCodeAndAgreementThenLogsIn() throws Exception {
        String phone = "13700137002";
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(register, R.id.tv_register_tells);
        // Clicking the agreement link started an intent; RegisterKnowsActivity is built from that
        // intent to check that the manual opens.
        Activity knows = Robolectric.buildActivity(RegisterKnowsActivity.class, started()).setup().get();
        assertTrue(screenText(knows).contains("安全用户手册"));

        type(register, R.id.reg_phone, phone);
        // The countdown text appears as soon as the button is clicked, but the code reaches the
        // server only later, hence the wait on sentCode.
        click(register, R.id.have_yzm);
        assertEquals("90s", text(register, R.id.have_yzm));
        waitFor(() -> Accounts.sentCode(phone, "1001") != null);
        // The checks run in a fixed order: missing code first, then the agreement box, then the
        // server. So a wrong code with the box unticked stops at the agreement message.
        click(register, R.id.reg_btnreg);
        assertEquals("请输入验证码", text(register, R.id.tishi));
        String code = Accounts.sentCode(phone, "1001");
        type(register, R.id.reg_yzm, wrong(code));
        click(register, R.id.reg_btnreg);
        assertEquals("请确认并同意安全用户手册", text(register, R.id.tishi));
        ((CheckBox) register.findViewById(R.id.checkBox)).setChecked(true);
        click(register, R.id.reg_btnreg);
        // Only with the box ticked does the wrong code reach the server, which then rejects it.
        waitFor(() -> "验证码错误，请重新输入".equals(text(register, R.id.tishi)));

        type(register, R.id.reg_yzm, code);
        // A successful register also logs in, setting the same preference keys as the login test.
        click(register, R.id.reg_btnreg);
        waitFor(register::isFinishing);
        assertEquals("注册成功", toast());
        assertEquals(phone, userPrefs().getString("phoneNum", ""));
        assertEquals(appidOf(phone), userPrefs().getString("appId", ""));
        assertNotLogged(code, phone); // the SMS code and phone stay out of the log
    }

    @Test
    public void registerCodeWithoutNetworkSaysSo() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The network goes off before the code button is clicked, so sending fails with the
        // network toast. The Runnable that goOffline returns is not needed here.
        goOffline();
        type(register, R.id.reg_phone, "13700137003");
        click(register, R.id.have_yzm);
        waitFor(() -> "访问网络失败".equals(toast()));
    }
}
