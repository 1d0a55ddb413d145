package melvelin.anew.www.panku.com.newzztitle.App;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * 应用入口：全局上下文与 SharedPreferences 文件名。
 * 各处代码用了多个名字，同一用途的名字指向同一个值：一个用户信息文件，一个设备信息文件
 * （设备文件存 singleId 与 firstStart）。
 */
public class App extends Application {
    public static Context a, appContext, context;

    public static final String USER_PREFS = "zzzc_user", b = USER_PREFS, spName = USER_PREFS, SP_NAME = USER_PREFS,
            PREFS_NAME = USER_PREFS, APP_PREFS = USER_PREFS, prefsName = USER_PREFS, userPrefsName = USER_PREFS;

    public static final String DEVICE_PREFS = "zzzc_device", c = DEVICE_PREFS, START_PREFS = DEVICE_PREFS,
            DEVICE_PREFS_NAME = DEVICE_PREFS, devicePrefsName = DEVICE_PREFS;

    @Override
    public void onCreate() {
        super.onCreate();
        a = appContext = context = getApplicationContext();
        Fresco.initialize(this);
    }
}
