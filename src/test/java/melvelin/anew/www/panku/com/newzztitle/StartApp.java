/*
 * Runs the app from the splash screen to the home screen and prints each screen's text to standard
 * output. The home screen is built from the intent the splash started, and its guide image is
 * tapped until it is no longer visible, so the printed home text is the set-up home screen.
 */
package melvelin.anew.www.panku.com.newzztitle;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import melvelin.anew.www.panku.com.newzztitle.ui.HomeActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.ui.SplashActivityForUser;

/** The README's start: the server stand-in, then the app from its launcher to the home screen. */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        SplashActivityForUser splash = Robolectric.buildActivity(SplashActivityForUser.class).setup().get();
        System.out.println("闪屏: " + screenText(splash));
        waitFor(splash::isFinishing);
        Intent next = started();
        HomeActivityForUser home = Robolectric.buildActivity(HomeActivityForUser.class, next).setup().get();
        View guide = home.findViewById(R.id.yindao);
        // Each tap advances the guide, and the loop ends once the guide is no longer VISIBLE.
        while (guide.getVisibility() == View.VISIBLE) {
            guide.performClick();
        }
        waitFor(() -> true);
        System.out.println("首页: " + screenText(home));
    }
}
