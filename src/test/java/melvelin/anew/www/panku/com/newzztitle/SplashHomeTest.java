/*
 * Builds the splash screen, waits until it finishes, checks that it started HomeActivityForUser,
 * and builds the home screen from that same intent. The home screen must then show all four tab
 * buttons, each checked with isShown, which is false if the view or any of its parents is not
 * visible.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.SplashActivityForUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SplashHomeTest extends AppTestBase {

    @Test
    public void splashHandsOverToHomeWithFourTabs() {
        SplashActivityForUser splash = Robolectric.buildActivity(SplashActivityForUser.class).setup().get();
        waitFor(splash::isFinishing);
        Intent next = started();
        assertEquals(HomeActivityForUser.class.getName(), next.getComponent().getClassName());
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class, next).setup().get();
        for (int id : new int[]{R.id.rb_home, R.id.rb_mark, R.id.rb_message_login, R.id.rb_me}) {
            assertTrue(home.findViewById(id).isShown());
        }
    }
}
