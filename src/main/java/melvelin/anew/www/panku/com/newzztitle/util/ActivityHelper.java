/*
 * Holds the common onCreate setup, which only locks a screen to portrait orientation.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 各页面 onCreate 里的统一设置：竖屏显示
 */
public class ActivityHelper {
    public static void setupWindow(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
