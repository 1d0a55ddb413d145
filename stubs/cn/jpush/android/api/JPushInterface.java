// Stand-in for the JPush SDK's JPushInterface: no push service here. The alias/tags call answers at once with
// code 0 (success) on the main thread; the intent actions are the ones MyReceiver compares against.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Always code 0, unlike the JPush SDK, which also reports failure codes.
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
