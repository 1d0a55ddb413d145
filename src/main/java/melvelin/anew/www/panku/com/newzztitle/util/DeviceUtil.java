/*
 * Returns a stable device identifier: the system ANDROID_ID when there is one, otherwise a random
 * UUID that is generated once and kept in the app's device preferences.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import melvelin.anew.www.panku.com.newzztitle.App.App;

public class DeviceUtil {
    /**
     * 设备唯一标识：ANDROID_ID；取不到时用一个生成后存在设备信息文件里的 UUID
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(App.DEVICE_PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("uuid", "");
        // Empty means nothing is stored yet; the new UUID is saved with commit, so later calls
        // return the same 32 hex characters.
        if (id.length() == 0) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uuid", id).commit();
        }
        return id;
    }
}
