/*
 * Exercises the message record list and the red dot for push messages, using the seeded messages
 * and an 800dp tall screen so that all five rows are laid out as list children at once.
 * openRecords signs in and opens the list, row finds a laid-out child by its title text, and badge
 * returns the text of a visible BadgeView next to a given view. The tap tests read the next
 * started intent to check which screen, and which extras, each kind of message opens. drag sends
 * synthetic touch events to tell a slide apart from a tap.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.badge.widget.BadgeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.jpush.android.api.JPushInterface;
import melvelin.anew.www.panku.com.newzztitle.JiGuang.MyReceiver;
import melvelin.anew.www.panku.com.newzztitle.fragment.MeFragment;
import melvelin.anew.www.panku.com.newzztitle.ui.AuthNameDetailActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.ContentActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.MarkSuccessActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.MessageRecordActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.SuccessSubActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Message records (张伟's messages 1-4 and 6 in data.json; only the slide test touches 6) and the push red dot. */
@Config(qualifiers = "h800dp") // all five rows on one screen
public class MessageTest extends AppTestBase {

    private static MessageRecordActivity openRecords() {
        signIn();
        MessageRecordActivity a = Robolectric.buildActivity(MessageRecordActivity.class).setup().get();
        // Waits for at least five laid-out children, because row() searches only the children
        // currently laid out, not the adapter.
        waitFor(() -> list(a).getChildCount() >= 5);
        return a;
    }

    private static ListView list(MessageRecordActivity a) {
        return a.findViewById(R.id.lv_message_record);
    }

    /**
     * Returns an index among the laid-out children. A title that is not found throws
     * AssertionError, and the message names the title.
     */
    private static int row(MessageRecordActivity a, String title) {
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (title.equals(((TextView) lv.getChildAt(i).findViewById(R.id.title)).getText().toString())) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /** The visible badge on a row or target view ("" if none). */
    private static String badge(View target) {
        // Looks for the badge among the siblings of the target, so the target's parent must be a
        // ViewGroup. A visible badge reading 未读 gives "[未读]", a visible badge with no text gives
        // "[]", and no visible badge gives "".
        ViewGroup frame = (ViewGroup) target.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View v = frame.getChildAt(i);
            if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) return "[" + ((TextView) v).getText() + "]";
        }
        return "";
    }

    private static String rowBadge(MessageRecordActivity a, String title) {
        return badge(list(a).getChildAt(row(a, title)).findViewById(R.id.rl_item_rl));
    }

    @Test
    public void listShowsBadgesAndSlideActionMarksRead() {
        MessageRecordActivity a = openRecords();
        assertEquals("消息记录", text(a, R.id.title_txt));
        String screen = screenText(a);
        assertTrue(screen, screen.contains("2024-03-09 10:00:00 | 证书邮寄安排通知 | 点击查看 | 未读"));
        assertEquals("[未读]", rowBadge(a, "证书邮寄安排通知"));
        assertEquals("", rowBadge(a, "资格审查申请已提交"));
        View oldRow = list(a).getChildAt(row(a, "证书邮寄安排通知"));
        // Clicking the holder marks the message read and the list is rebuilt. The wait ends when a
        // different view sits first in the list, five rows are back and the row's badge is gone.
        oldRow.findViewById(R.id.holder).performClick();
        waitFor(() -> list(a).getChildCount() >= 5 && list(a).getChildAt(0) != oldRow
                && "".equals(rowBadge(a, "证书邮寄安排通知")));
    }

    private static Intent tap(MessageRecordActivity a, String title) {
        int i = row(a, title);
        list(a).performItemClick(list(a).getChildAt(i), i, i);
        // A one-element array lets the lambda store the intent it polls for.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = started()) != null);
        return next[0];
    }

    @Test
    public void tapOpensTheMessageByBusiness() {
        MessageRecordActivity a = openRecords();
        Intent auth = tap(a, "实名认证审核通过");
        assertEquals(AuthNameDetailActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals("2", auth.getStringExtra("progressFlag"));
        Intent mark = tap(a, "职称申报材料审核预约成功");
        assertEquals(MarkSuccessActivity.class.getName(), mark.getComponent().getClassName());
        assertEquals("1", mark.getStringExtra("id"));
        Intent survey = tap(a, "资格审查申请已提交");
        assertEquals(SuccessSubActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("1", survey.getStringExtra("id"));
        Intent content = tap(a, "系统维护通知");
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("2024-03-08 18:00:00", content.getStringExtra("time"));
        // Building ContentActivity from the captured intent shows that the intent's extras are
        // enough to display the title, the time and the body.
        ContentActivity shown = Robolectric.buildActivity(ContentActivity.class, content).setup().get();
        assertTrue(screenText(shown), screenText(shown).contains("系统维护通知 | 2024-03-08 18:00:00 | 　　为提升服务质量"));
    }

    /** A finger put down on a row's middle, moved by dx, dy and lifted. */
    private static void drag(MessageRecordActivity a, String title, int dx, int dy) {
        View r = list(a).getChildAt(row(a, title));
        // The row's middle in list coordinates: x is half the row's width, and y is the row's top
        // plus half its height.
        float x = r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        int[][] steps = {{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, dx, dy}, {MotionEvent.ACTION_UP, dx, dy}};
        // All three events use time 0. The move and the up share the same offset, so the finger
        // lifts where it moved.
        for (int[] s : steps) list(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, s[0], x + s[1], y + s[2], 0));
    }

    @Test
    public void tapWithJitterOpensTheMessageAndSlideOpensNone() {
        MessageRecordActivity a = openRecords();
        drag(a, "系统维护通知", -200, 3); // slid open: the row's action shows, no message opens
        pass(500);
        // A positive scrollX shows the row slid to reveal its action, and a null from started()
        // shows that no screen opened.
        assertTrue(list(a).getChildAt(row(a, "系统维护通知")).getScrollX() > 0);
        assertEquals(null, started());
        drag(a, "实名认证审核通过", 1, 1); // a tap with a pixel of jitter
        waitFor(() -> { Intent i = started(); return i != null && AuthNameDetailActivity.class.getName().equals(i.getComponent().getClassName()); });
    }

    @Test
    public void pushShowsRedDotUntilMessagesAreOpened() {
        signIn();
        // The broadcast is limited to the app's package, then the test waits for MyReceiver's
        // static hasNewMessage flag to be set.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        waitFor(() -> MyReceiver.hasNewMessage);
        ActivityController<HomeActivityForUser> c = Robolectric.buildActivity(HomeActivityForUser.class).setup();
        HomeActivityForUser home = c.get();
        // While the flag is set, the me tab shows an empty badge, "[]".
        assertEquals("[]", badge(home.findViewById(R.id.rb_me)));
        home.findViewById(R.id.rb_me).performClick();
        pass(100);
        MeFragment me = null;
        // MeFragment is picked out from the home activity's fragments after the me tab is clicked.
        // If more than one is found, the last one wins.
        for (Object f : home.getSupportFragmentManager().getFragments()) if (f instanceof MeFragment) me = (MeFragment) f;
        assertEquals("[]", badge(me.getView().findViewById(R.id.iv_tag)));
        me.getView().findViewById(R.id.ll_user_scan).performClick(); // a scan reads no message
        // Takes whatever the scan started, so that the next started() call returns the message
        // record screen.
        started();
        assertTrue(MyReceiver.hasNewMessage);
        me.getView().findViewById(R.id.ll_message_recode).performClick();
        Intent next = started();
        assertEquals(MessageRecordActivity.class.getName(), next.getComponent().getClassName());
        // Opening the message records clears the static flag.
        assertFalse(MyReceiver.hasNewMessage);
        // The badges are checked again only after the home activity is paused and resumed.
        c.pause().resume();
        assertEquals("", badge(home.findViewById(R.id.rb_me)));
        assertEquals("", badge(me.getView().findViewById(R.id.iv_tag)));
    }
}
