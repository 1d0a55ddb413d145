package melvelin.anew.www.panku.com.newzztitle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in once and lets a test wait for the app's requests as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        // Runs once for each test class.
        Server.start();
    }

    /** FileProvider keeps its roots in a static cache, while each test has its own external storage folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads a private static field by reflection. It is cleared before every test, so roots
        // from an earlier test's storage folder are not reused.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Lets time pass on the main looper until the condition holds (requests answer on worker threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // 20 s of real time at most. Each round moves the main looper 100 ms of virtual time, then
        // sleeps 20 ms so worker threads can post their answers.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    /** Lets the app's delayed messages run, as time passes. */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Takes the device offline; running what it gives back brings the network back. */
    protected static Runnable goOffline() {
        // The current network is kept, so the returned Runnable restores exactly that network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return () -> shadowOf(cm).setActiveNetworkInfo(online);
    }

    /** Leaves the public Pictures folder one that takes no file: Robolectric makes a missing one again, so it points at /proc. */
    protected static void picturesTakeNoFile() throws Exception {
        // delete succeeds only on an empty folder. The link to /proc makes any file creation under
        // it fail.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.delete());
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
    }

    /** The next activity the app started, or null. */
    protected static Intent started() {
        // Each call takes the intent off the queue. A second call gives the next one, or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text of the latest toast, or null. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every message the app has written to its log in this test (Logger writes through android.util.Log). */
    protected static String logged() {
        StringBuilder sb = new StringBuilder();
        // Holds only this test's logs, so values from earlier tests do not match here.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    /** Fails when any of the values is in what the app has written to its log. */
    protected static void assertNotLogged(String... values) {
        String log = logged();
        for (String value : values) assertFalse(value + " in the log", log.contains(value));
    }

    /** A stored login of the seed user 张伟 (stubs/server/data.json) on his own device, as Login leaves it. */
    protected static void signIn() {
        Context context = RuntimeEnvironment.getApplication();
        // The ids must match the seed user in the test server's data, or requests are refused.
        context.getSharedPreferences(App.USER_PREFS, 0).edit().putString("appId", "8483d44a36874c98bf9255a9f07248ee")
                .putString("phoneNum", "13800138000").putString("userName", "张伟").putString("idCard", "110108198506124325")
                .putString("smFlag", "2").putString("nickName", "张工").commit();
        context.getSharedPreferences(App.DEVICE_PREFS, 0).edit().putString("singleId", "866123045678901")
                .putBoolean("firstStart", false).commit();
    }

    /** Opens the screen that the app started, checking that it is the one expected. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks the target class before building it, so a wrong screen fails here and not in
        // setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers, as typing does.
     */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The texts of every visible TextView on the screen, one line. */
    protected static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden view's children are skipped too, even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }
}
