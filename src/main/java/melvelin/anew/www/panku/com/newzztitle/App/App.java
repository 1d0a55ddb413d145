/*
 * Keeps the application context in a static field when the process starts and initializes Fresco
 * before any activity runs, so other code can reach both without a Context of its own.
 */
package melvelin.anew.www.panku.com.newzztitle.App;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * 应用入口：全局上下文与 SharedPreferences 文件名：一个用户信息文件，一个设备信息文件
 * （设备文件存 singleId 与 firstStart）。
 */
public class App extends Application {
    public static Context appContext;

    public static final String USER_PREFS = "zzzc_user";

    public static final String DEVICE_PREFS = "zzzc_device";

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is filled here; anything that reads it before onCreate gets null.
        appContext = getApplicationContext();
        Fresco.initialize(this);
    }
}
