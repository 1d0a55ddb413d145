/*
 * Covers the notice list on the home screen's information tab, its paging and pull to refresh, the
 * notice detail page, and how attachments download, all against the server's notices data. rows
 * reads titles and times straight from the adapter, skipping the header at position 0 and the
 * footer at the last position, so it works whether or not the rows are laid out. loadMore clicks
 * the footer, and pullToRefresh sends a down, a drag and an up. The detail tests open the first
 * row, call the WebView's page callbacks directly, then pass URLs to the app's download listener
 * and answer its permission request.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melvelin.anew.www.panku.com.newzztitle.ui.GongGaoDetailActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;
import melvelin.anew.www.panku.com.newzztitle.view.xListView.XListView;
import server.Server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices: the list on the information tab, its paging, the detail page and its attachment download. */
public class NoticeTest extends AppTestBase {
    /**
     * Titles of seeded notices that the assertions check: N1 is the first row of page 1, N4 the
     * fourth row overall, and N5 the fifth and last row once page 2 is loaded.
     */
    private static final String N1 = "关于开展2024年度职称评审工作的通知", N4 = "关于调整职称评审费收费标准的公告",
            N5 = "2023年度高级职称评审结果公示";

    /**
     * Held in a field so that lambdas and later steps can reach the activity after it is built.
     */
    private HomeActivityForUser home;

    private XListView openInformationTab() {
        signIn();
        home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        // The list is looked up only after clicking the tab has created it, and it is returned
        // only once it has at least one row.
        home.findViewById(R.id.rb_message_login).performClick();
        waitFor(() -> home.findViewById(R.id.list_gg) != null);
        XListView list = home.findViewById(R.id.list_gg);
        waitFor(() -> rows(list).size() > 0);
        return list;
    }

    /** The notice rows the list shows: title, time (between the header row and the footer). */
    private static List<String> rows(XListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Reads positions 1 to count-2, so with three notices the adapter counts 5 and rows
        // returns 3 entries. A null adapter gives an empty list.
        for (int i = 1; a != null && i < a.getCount() - 1; i++) {
            // A null convertView makes the adapter build a fresh row, so rows that are off screen
            // can be read too.
            View row = a.getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.item_ggtxt)).getText() + " " + ((TextView) row.findViewById(R.id.tv_time)).getText());
        }
        return out;
    }

    private static void loadMore(XListView list) {
        // The footer is the adapter's last view, and its first child takes the click.
        ListAdapter a = list.getAdapter();
        ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0).performClick(); // the "加载更多" footer
    }

    private static void pullToRefresh(XListView list) {
        // Down at y 100, then move and up at y 400: a 300 pixel downward drag over 100 ms,
        // starting at the current uptime.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0)); // below a lone footer
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void listShowsPagesRefreshesAndEndsWithNoRecord() throws Exception {
        XListView list = openInformationTab();
        // Page 1 holds three notices.
        assertEquals(3, rows(list).size());
        assertEquals(N1 + " 2024-03-05", rows(list).get(0));
        ImageView img = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.iv_gg_img);
        waitFor(() -> img.getDrawable() != null); // notice/img/1.png from the server
        // The empty-list note sits in the list's parent, not in the list itself.
        View noRecord = ((View) list.getParent()).findViewById(R.id.ll_no_record);

        loadMore(list); // page 2 comes below page 1
        waitFor(() -> rows(list).size() == 5);
        assertEquals(N1 + " 2024-03-05", rows(list).get(0));
        assertEquals(N4 + " 2024-01-22", rows(list).get(3));

        pullToRefresh(list); // the list kept its place as the page was added: the first drag scrolls to the top
        pullToRefresh(list);
        waitFor(() -> rows(list).size() == 3);
        assertEquals(N1 + " 2024-03-05", rows(list).get(0));
        assertEquals(View.GONE, noRecord.getVisibility());

        loadMore(list);
        waitFor(() -> rows(list).size() == 5);
        // split gives the number of times the marker appears plus one (two answers give 3). This
        // count lets the next wait notice a new answer even though the row count stays at five.
        int answered = logged().split("公告fragment结果回返").length;
        loadMore(list); // page 3 is past the end: empty, and the rows shown still open their notices
        waitFor(() -> logged().split("公告fragment结果回返").length > answered);
        // An empty page adds nothing and does not bring up the no-record note.
        assertEquals(5, rows(list).size());
        assertEquals(View.GONE, noRecord.getVisibility());
        // Position 5 is the fifth notice, because position 0 is the header.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        assertEquals(N5, started().getStringExtra("title"));

        JSONArray notices = Server.data.getJSONArray("notices");
        // The real notices are restored in finally, so the shared Server.data gets them back even
        // if an assertion fails.
        Server.data.put("notices", new JSONArray()); // every notice withdrawn: page 1 comes back empty
        try {
            pullToRefresh(list); // the first drag scrolls to the top
            pullToRefresh(list);
            waitFor(() -> noRecord.getVisibility() == View.VISIBLE);
            assertEquals(0, rows(list).size());
            assertTrue(screenText(home).contains("暂无公告"));
        } finally {
            Server.data.put("notices", notices);
        }
        pullToRefresh(list); // the note takes room, so the first drag scrolls to the top
        pullToRefresh(list); // page 1 again and the empty note goes
        waitFor(() -> noRecord.getVisibility() == View.GONE);
        assertEquals(N1 + " 2024-03-05", rows(list).get(0));
    }

    @Test
    public void pullBeforeAnyPageLoadedAsksAgain() {
        signIn();
        // goOffline returns a Runnable that brings the network back. It runs only after the tab
        // has failed to load once.
        Runnable backOnline = goOffline(); // offline when the tab opens: no page loads
        home = Robolectric.buildActivity(HomeActivityForUser.class).setup().get();
        home.findViewById(R.id.rb_message_login).performClick();
        waitFor(() -> home.findViewById(R.id.list_gg) != null && "网络不可用，请检查网络设置".equals(toast()));
        XListView list = home.findViewById(R.id.list_gg);
        assertNull(list.getAdapter()); // no rows and no "加载更多" footer yet
        backOnline.run();
        // One pull is enough here, since a list with no adapter has never scrolled.
        pullToRefresh(list);
        waitFor(() -> rows(list).size() == 3);
        assertEquals(N1 + " 2024-03-05", rows(list).get(0));
    }

    private GongGaoDetailActivity openDetailOfFirstRow(WebView[] web) {
        XListView list = openInformationTab();
        // Position 1 is the first notice after the header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent next = started();
        assertEquals(GongGaoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(N1, next.getStringExtra("title"));
        GongGaoDetailActivity detail = Robolectric.buildActivity(GongGaoDetailActivity.class, next).setup().get();
        web[0] = detail.findViewById(R.id.webview);
        String url = shadowOf(web[0]).getLastLoadedUrl(); // the page loads: the client the app set hears it
        // Both callbacks are called directly on the client the app set, so the app reacts to its
        // page starting and finishing.
        shadowOf(web[0]).getWebViewClient().onPageStarted(web[0], url, null);
        shadowOf(web[0]).getWebViewClient().onPageFinished(web[0], url);
        pass(100);
        return detail;
    }

    /** What the WebView hands the app when the user taps a link to a file: the download listener's call. */
    private static void tapLink(WebView web, String url) {
        // Passes the url, a user agent, no content disposition, a generic mime type and an unknown
        // length (-1).
        shadowOf(web).getDownloadListener().onDownloadStart(url, "Mozilla/5.0", null, "application/octet-stream", -1);
    }

    private static File folder() {
        // The folder under external storage where downloaded attachments are expected.
        return new File(Environment.getExternalStorageDirectory(), "ZzzcForUser/file");
    }

    @Test
    public void detailPageDownloadsAttachmentAndOpensIt() throws Exception {
        WebView[] web = new WebView[1];
        GongGaoDetailActivity detail = openDetailOfFirstRow(web);
        assertTrue(screenText(detail).contains("资讯内容"));
        String page = shadowOf(web[0]).getLastLoadedUrl();
        assertEquals(ServerUrls.BASE + "notice/1.html", page);
        String html;
        // Fetches the page straight from the server to find the link a user would tap. The \A
        // delimiter reads the whole stream as one token.
        try (InputStream in = new URL(page).openStream()) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(html.contains(N1));
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        // The first href is resolved against the page URL, so a relative link becomes the absolute
        // attachment URL.
        String file = URI.create(page).resolve(m.group(1)).toString();

        tapLink(web[0], file);
        // no storage permission yet: the app asks, the user allows
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        // Both permissions are asked for in one request, in this order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, asked);
        while (started() != null) ; // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Permissions are granted on the application before the result arrives, so the app's later
        // checks see them. The result is delivered by hand with request code 2.
        detail.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = started()) != null);
        // The saved file is opened with ACTION_VIEW as text/plain, and its contents must match the
        // server's copy.
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        assertTrue(view[0].getData().toString().endsWith("/2024zcps_sbb.txt"));
        File saved = new File(folder(), "2024zcps_sbb.txt");
        assertEquals(new String(Files.readAllBytes(new File(Server.dir, "files/attachment/2024zcps_sbb.txt").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The progress dialog shown during the download is closed by the time the file opens.
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void refusedOrFailedDownloadsOpenNothing() {
        WebView[] web = new WebView[1];
        GongGaoDetailActivity detail = openDetailOfFirstRow(web);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

        // the user refuses storage
        tapLink(web[0], ServerUrls.BASE + "attachment/2024zcps_sbb.txt");
        while (started() != null) ; // the system's permission screen
        // Refusing both permissions gives the warning toast. The permissions are then granted, so
        // the later cases test the download itself.
        detail.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("禁止存储权限可能导致无法正常使用该APP", toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);

        // a link without a usable file name
        for (String bad : new String[]{"attachment/", "attachment/.."}) {
            ShadowToast.reset();
            tapLink(web[0], ServerUrls.BASE + bad);
            assertEquals("服务器忙，下载失败", toast());
        }

        // the server has no such file
        ShadowToast.reset();
        // missing.txt does not exist on the server: the failure toast appears and no file is left
        // in the folder.
        tapLink(web[0], ServerUrls.BASE + "attachment/missing.txt");
        waitFor(() -> "服务器忙，下载失败".equals(toast()));
        assertFalse(new File(folder(), "missing.txt").exists());

        // the file cannot be written (a folder has its name): the download fails after it started
        ShadowToast.reset();
        File blocked = new File(folder(), "yyxz_cl_qd.txt");
        // mkdirs returns false if the folder already exists, which would fail the test here. A
        // folder with the file's name makes writing the file fail.
        assertTrue(blocked.mkdirs());
        tapLink(web[0], ServerUrls.BASE + "attachment/yyxz_cl_qd.txt");
        waitFor(() -> "服务器忙，下载失败".equals(toast()));
        // A progress dialog was created, so the download had begun. After the failure it is
        // closed, and nothing is opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(started());
    }
}
