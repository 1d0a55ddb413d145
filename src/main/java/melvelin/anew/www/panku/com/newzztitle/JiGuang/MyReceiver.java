/*
 * Logs the action of every broadcast it receives and raises the static hasNewMessage flag for the
 * JPush custom-message and notification-received actions.
 */
package melvelin.anew.www.panku.com.newzztitle.JiGuang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import melvelin.anew.www.panku.com.newzztitle.util.Logger;

/**
 * 极光推送的接收器：收到推送消息或通知时记下有新消息（首页与"我的"页显示红点）
 */
public class MyReceiver extends BroadcastReceiver {
    /**
     * Nothing in this class sets it back to false, so once raised it stays true in this process.
     */
    public static boolean hasNewMessage = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.logErrorToFile("收到推送：" + action);
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)
                || JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            hasNewMessage = true;
        }
    }
}
