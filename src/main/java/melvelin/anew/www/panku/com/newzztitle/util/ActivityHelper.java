package melvelin.anew.www.panku.com.newzztitle.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * 各页面 onCreate 里的统一设置（各页面用了不同的名字，做的是同一件事）：竖屏显示
 */
public class ActivityHelper {
    public static void setupWindow(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void addActivity(Activity activity) { setupWindow(activity); }

    public static void init(Activity activity) { setupWindow(activity); }

    public static void setup(Activity activity) { setupWindow(activity); }

    public static void register(Activity activity) { setupWindow(activity); }

    public static void initActivity(Activity activity) { setupWindow(activity); }

    public static void applyDefaults(Activity activity) { setupWindow(activity); }
}
