/*
 * Reports network availability as string codes and shows short toasts. Every toast is posted to
 * the main looper, so the methods can be called from any thread.
 */
package melvelin.anew.www.panku.com.newzztitle.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import melvelin.anew.www.panku.com.newzztitle.JiGuang.JiGuangUtils;

public class NetworkUtil {
    /**
     * 检查网络：无网络时提示并返回 "88"，有网络返回 "0"
     */
    public static String checkNetwork(Context context) {
        if (JiGuangUtils.isConnected(context)) {
            return "0";
        }
        showToast(context, "网络不可用，请检查网络设置");
        // The toast is only queued at this point and appears once the main thread runs it.
        return "88";
    }

    /**
     * 请求失败时的提示
     */
    public static void showRetryToast(Context context) {
        showToast(context, "网络请求失败，请稍后重试！");
    }

    // 也会在工作线程里调用，提示一律回到主线程
    private static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
