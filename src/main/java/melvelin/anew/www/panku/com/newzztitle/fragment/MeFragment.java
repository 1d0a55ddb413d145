/*
 * Shows the signed-in user's profile page. On view creation it fills the nickname, the progress
 * note and the avatar from the cached user preferences, then asks ServerUrls.BASE + "app/detail"
 * for fresh values, writes them back into those preferences and updates the views. A "refresh"
 * broadcast repeats that load; its receiver is registered on the application context in bindViews
 * and unregistered in onDestroyView. Menu rows open other screens, logout blanks the stored appId
 * and smFlag, and a scanned QR code that starts with ServerUrls.BASE is posted back to the server
 * as a PC login confirmation.
 */
package melvelin.anew.www.panku.com.newzztitle.fragment;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.badge.widget.BadgeView;
import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.JiGuang.MyReceiver;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.DesUtil;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.TextInterleaver;
import melvelin.anew.www.panku.com.newzztitle.ui.AuthNameDetailActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.CommunicationRecordActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.MarkRecordActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.MessageRecordActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.ScanActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.SurePCLoginActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.UserZiLiaoActivityForUser;
import melvelin.anew.www.panku.com.newzztitle.view.MessageDialog;

/**
 * 我的
 */
public class MeFragment extends Fragment implements View.OnClickListener
{
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;

    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private ImageView tagImage;
    private TextView progressView;
    private Button logoutButton;
    private SimpleDraweeView qrCodeView;

    private LinearLayout userInfoLayout,authLayout,commRecordLayout,messageRecordLayout;
    private LinearLayout markRecordLayout,scanLayout;

    private BadgeView badgeView;

    /**
     * Created once in onCreateView and reused for every profile request, so showProgress only
     * restyles and shows it.
     */
    private ProgressDialog progressDialog;
    /**
     * User preference file. loadUserInfo reads its appId and returns early when that value is
     * empty.
     */
    private SharedPreferences prefs;
    /**
     * Holds the queue of the latest profile request so that setUserVisibleHint can cancel it. It
     * stays null until loadUserInfo first gets past the network check.
     */
    private RequestQueue requestClient;

    /**
     * Values from the last successful app/detail reply. They stay null until that reply arrives,
     * and onClick passes nickname, headImg and smNote on to the screens it opens.
     */
    private String smFlag,headImg,qrCode,nickname,smNote;
    /**
     * Each onCreateView creates and registers a new receiver, and onDestroyView unregisters it, so
     * the two calls must stay paired.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Called from the request's onStart. Because setCancelable(true) is set, back can dismiss the
     * spinner, but nothing here cancels the request when that happens.
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    /**
     * The null and isShowing checks matter because onSucceed and onFinish both call this for the
     * same request.
     */
    public void hideProgress() {
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Posts appid, deviceid and devicetype "0" to the detail endpoint. It does nothing when
     * checkNetwork returns "88" or when no appId is stored. The reply is acted on only when it is
     * HTTP 200 with JSON status "0", or shows a toast for status "1"; any other status changes
     * nothing.
     */
    private void loadUserInfo(){
        //检测当前网络状态
        String netStatus = NetworkUtil.checkNetwork(App.appContext);
        if (!"88".equals(netStatus)){
            // Makes a new queue on every call and overwrites requestClient, so only the most
            // recent queue can be cancelled from setUserVisibleHint.
            requestClient = Http.newRequestQueue(1);
            Map<String, String> params = new HashMap<>();//请求参数和值
            Logger.logErrorToFile(App.appContext+"");
            Logger.logErrorToFile(prefs.toString());
            // An empty stored appId ends the method here, before any request is queued or the
            // spinner shown.
            if (!"".equals(prefs.getString("appId", ""))&&prefs.getString("appId", "")!=null){//已登录的
                params.put("appid", prefs.getString("appId", ""));
            } else {
                return;
            }

            // The device id comes from the separate device preference file under key singleId and
            // defaults to an empty string.
            SharedPreferences preferences = App.appContext.getSharedPreferences(App.DEVICE_PREFS, Context.MODE_PRIVATE);
            params.put("deviceid",preferences.getString("singleId",""));
            params.put("devicetype","0");
            Logger.logErrorToFile("更新用户信息参数:"+params.keySet());

            Request request = Http.createStringRequest(ServerUrls.BASE + "app/detail", HttpMethod.POST);
            request.add(params);
            Logger.logErrorToFile("`````获取个人信息:" + ServerUrls.BASE + "app/detail");
            //HTTP请求
            requestClient.add(0, request,new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                    showProgress();
                }

                @Override
                public void onSucceed(int what, Response<String> r) {
                    hideProgress();
                    String result = r.get();
                    Logger.logErrorToFile("更新用户信息结果回返：");
                    int statusCode = r.getHeaders().getResponseCode();
                    Logger.logErrorToFile(""+statusCode);
                    // A non-200 reply stops here with a toast, and the body is never parsed.
                    if (statusCode!=200){
                        Toast.makeText(App.appContext,"获取个人信息失败，请稍后重试！",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        String status = jsonObj.getString("status");
                        Logger.logErrorToFile(status);
                        if ("0".equals(status)){//成功回调
                            Logger.logErrorToFile("0");
                            // Each field is read with getString, so a missing key throws
                            // JSONException. The catch below only prints it, and the preferences
                            // are not written.
                            nickname = jsonObj.getJSONObject("obj").getString("nickname");
                            smNote = jsonObj.getJSONObject("obj").getString("smnote");

                            smFlag = jsonObj.getJSONObject("obj").getString("smflag");
                            headImg = jsonObj.getJSONObject("obj").getString("headimg");
                            qrCode = jsonObj.getJSONObject("obj").getString("qrcode");

                            String userName = jsonObj.getJSONObject("obj").getString("name");
                            String idCard = jsonObj.getJSONObject("obj").getString("idCard");
                            String phone = jsonObj.getJSONObject("obj").getString("phone");
                            String newAppId = jsonObj.getJSONObject("obj").getString("appid");
                            // The server may return a different appid, and that value replaces the
                            // stored one, so later calls such as requestPcLogin send the new
                            // value. commit writes synchronously before the views change.
                            App.appContext.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).edit()
                                    .putString("appId",newAppId)//这里面appid换了
                                    .putString("phoneNum",phone)
                                    .putString("nickName",nickname)
                                    .putString("smNote",smNote)
                                    .putString("headImg",headImg)
                                    .putString("qrcodeUri",qrCode)
                                    .putString("idCard",idCard)
                                    .putString("userName",userName)
                                    .putString("smFlag",smFlag)
                                    .commit();
                            Logger.logErrorToFile(headImg+"bbbbbbbbbb");
                            nicknameView.setText(nickname);
                            progressView.setText(smNote);
                            // Evicting this URI from Fresco's cache first makes the avatar load
                            // again, even when the path string matches the one already shown, so a
                            // replaced image at the same path appears.
                            Uri uri=Uri.parse(ServerUrls.BASE+headImg);
                            Fresco.getImagePipeline().evictFromCache(uri);
                            if (uri!=null){
                                avatarView.setImageURI(uri);
                            }
                            qrCodeView.setImageURI(Uri.parse(ServerUrls.BASE+qrCode));
                        } else if ("1".equals(status)){
                            // The server's msg is only logged; the toast always shows fixed text.
                            String msg = jsonObj.getString("msg");
                            Toast.makeText(App.appContext,"获取个人信息失败",Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile("获取个人信息失败："+msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish(int what) {
                    Logger.logErrorToFile("请求完成");
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> r) {
                    // On a transport failure the cached values stay on screen, and only a retry
                    // toast and a log entry result.
                    NetworkUtil.showRetryToast(App.appContext);
                    String error = "" + r.getException();
                    Logger.logErrorToFile(error);
                }
            });
        }
    }

    /**
     * Finds the views and wires this fragment as the click listener for back, logout and every
     * menu row. It then shows the cached nickname, note and avatar from the user preferences,
     * starts loadUserInfo and registers refreshReceiver. It must run after prefs and
     * progressDialog are set, because loadUserInfo reads prefs and its onStart shows the dialog.
     */
    private void bindViews(View view) {

        backButton = (ImageButton) view.findViewById(R.id.ib_back);
        titleText = (TextView) view.findViewById(R.id.title_txt);

        rootLayout =(RelativeLayout)view.findViewById(R.id.rl);

        avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_user_icon);
        nicknameView = (TextView) view.findViewById(R.id.tv_user_nickname);
        progressView = (TextView) view.findViewById(R.id.tv_progress);
        logoutButton = (Button) view.findViewById(R.id.bt_out_login);
        qrCodeView =(SimpleDraweeView)view.findViewById(R.id.iv_user_erweima);
        // The QR view is hidden, even though its image URI is still set below and after each
        // successful load.
        qrCodeView.setVisibility(View.GONE);//这个二维码图片没显示图片
        userInfoLayout = (LinearLayout) view.findViewById(R.id.ll_user_ziliao);
        userInfoLayout.setOnClickListener(this);
        authLayout = (LinearLayout)view.findViewById(R.id.ll_user_smrz);
        authLayout.setOnClickListener(this);
        markRecordLayout = (LinearLayout)view.findViewById(R.id.ll_user_yyjl);
        markRecordLayout.setOnClickListener(this);
        commRecordLayout = (LinearLayout)view.findViewById(R.id.ll_user_wdjl);
        scanLayout = (LinearLayout)view.findViewById(R.id.ll_user_scan);
        commRecordLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        messageRecordLayout = (LinearLayout)view.findViewById(R.id.ll_message_recode);
        messageRecordLayout.setOnClickListener(this);
        tagImage = (ImageView)view.findViewById(R.id.iv_tag);
        // Created here but attached to tagImage only in onResume, and only when a new message is
        // flagged.
        badgeView = new BadgeView(getActivity());

        backButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        nicknameView.setText(App.appContext.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("nickName",""));
        progressView.setText(App.appContext.getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("smNote",""));
        Uri uri=Uri.parse(ServerUrls.BASE+App.appContext.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("headImg",""));
        if (uri!=null){
            Fresco.getImagePipeline().evictFromCache(uri);
            avatarView.setImageURI(uri);
        }
        qrCodeView.setImageURI(Uri.parse(ServerUrls.BASE + qrCode));
        Logger.logErrorToFile("`````头像修改:" + ServerUrls.BASE + qrCode);
        loadUserInfo();
        //动态注册一个广播接收器
        refreshReceiver = new RefreshReceiver();
        //创建一个自定义的IntentFilter
        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast with action "refresh" sent through the application context triggers
        // RefreshReceiver.onReceive while this view exists.
        intentFilter.addAction("refresh");
        App.appContext.registerReceiver(refreshReceiver,intentFilter);
    }
    /**
     * 响应电脑端扫码登陆
     */
    private void requestPcLogin(String url){
        // Uses getActivity() for the network check and the preferences, so the fragment must still
        // be attached when the scan result arrives.
        String netStatus = NetworkUtil.checkNetwork(getActivity());
        if (!"88".equals(netStatus)){
            RequestQueue queue = Http.newRequestQueue(1);
            Map<String, String> params = new HashMap<>();//请求参数和值
            //增加隐写验证
            String enParams=UUID.randomUUID().toString();
            String timeStamp=String.valueOf(System.currentTimeMillis());
            // Combines a random UUID and the current time in milliseconds into one string, which
            // becomes the key argument to DesUtil.encryptDes for the appid. A new UUID and
            // timestamp on each call give a different key each time.
            String desStr= TextInterleaver.interleave(enParams,timeStamp);
            String appId = getActivity().getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("appId", "");
            String phoneNum = getActivity().getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("phoneNum", "");
            String idCard = getActivity().getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("idCard", "");//表示身份证号
            params.put("appid", DesUtil.encryptDes(appId,desStr,true));

            params.put("phone",phoneNum);
            params.put("idCard",idCard);

            SharedPreferences preferences = getActivity().getSharedPreferences(App.DEVICE_PREFS, Context.MODE_PRIVATE);
            params.put("deviceid", preferences.getString("singleId", ""));
            params.put("devicetype", "0");
            Logger.logErrorToFile(""+params.keySet());

            Request request = Http.createStringRequest(url, HttpMethod.POST);
            //设置隐写验证的header值
            request.addHeader("zc_request_key",enParams);
            request.addHeader("zc_load_time", timeStamp);//请求时间戳
            request.add(params);
            // Unlike loadUserInfo, this request shows no spinner and uses a local queue, so
            // setUserVisibleHint cannot cancel it.
            queue.add(0, request,new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> r) {
                    String result = r.get();
                    Logger.logErrorToFile("结果=="+result);
                    int statusCode = r.getHeaders().getResponseCode();
                    Logger.logErrorToFile(""+statusCode);
                    if (statusCode!=200){
                        Toast.makeText(MeFragment.this.getActivity(),"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        String status = jsonObj.getString("status");
                        Logger.logErrorToFile(status);
                        // Status "0" moves on to the confirmation screen with the scanned URL as
                        // extra "url". Any other status shows msg in a dialog.
                        if ("0".equals(status)){
                            Logger.logErrorToFile("0");
                            Intent scanIntent = new Intent(MeFragment.this.getActivity(), SurePCLoginActivity.class);
                            scanIntent.putExtra("url",url);
                            MeFragment.this.startActivity(scanIntent);
                        } else {
                            String msg = jsonObj.getString("msg");
                            Logger.logErrorToFile(msg);
                            showMessageDialog(msg);
                        }
                    } catch (JSONException e) {
                        // A body that fails to parse is only logged, and the user sees no message.
                        Logger.logErrorToFile(e.toString()+"------------");
                    }
                }

                @Override
                public void onFinish(int what) {
                    Logger.logErrorToFile("请求完成");
                }

                @Override
                public void onFailed(int what, Response<String> r) {
                    NetworkUtil.showRetryToast(MeFragment.this.getActivity());
                    String error = "" + r.getException();
                    Logger.logErrorToFile(error);
                }
            });
        }
    }

    /**
     * Shows msg in a MessageDialog that touching outside cannot close, and whose confirm callback
     * does nothing. The key listener dismisses it on any key event and returns false, so the key
     * event is still passed on.
     */
    private void showMessageDialog(String msg){
        final MessageDialog dialog = new MessageDialog(getActivity());
        dialog. setTitle("提示");
        dialog. setMessage(msg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCallback(new MessageDialog.DialogCallback() {
            @Override
            public void onConfirm() {
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialog.show();
    }
    /**
     * Both logout and back use "toHome_act" to hand navigation to whichever receiver is listening
     * for that action.
     */
    private void sendAction(String action){//自定义广播
        Intent intent = new Intent();
        intent.setAction(action);
        App.appContext.sendBroadcast(intent);
    }

    private class RefreshReceiver extends BroadcastReceiver {
        //接收器接收到广播之后会自动回调的方法
        @Override
        public void onReceive(Context context, Intent intent) {
            // The load is asynchronous, so the two setText calls below show the values already
            // held from the previous load. The new values reach the views later through onSucceed.
            loadUserInfo();
            nicknameView.setText(nickname);
            progressView.setText(smNote);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_me,null);
        // Set before bindViews, which calls loadUserInfo, and loadUserInfo reads prefs at once.
        prefs = App.appContext.getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        Logger.logErrorToFile(prefs.toString());
        progressDialog = new ProgressDialog(getActivity());
        bindViews(view);//初始化控件
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null)
        {//处理扫描结果（在界面上显示）
            String resultStr = scanResult.getContents();
            Logger.logErrorToFile("扫码结果"+resultStr);
            // Null contents mean the scan was cancelled. Contents that start with ServerUrls.BASE
            // go to requestPcLogin; anything else is only shown in a long toast, and no login data
            // is posted elsewhere.
            if (resultStr!=null) {
                //判断resultStr是否以本应用服务器地址开头（只向本应用服务器提交登录信息）
                if (resultStr.startsWith(ServerUrls.BASE)) {
                    /**
                     * 调用请求方法
                     */
                    requestPcLogin(resultStr);
                } else {
                    Toast.makeText(getActivity(),resultStr,Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(),"扫码取消",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with the registration in bindViews, and a view created later registers a fresh
        // receiver.
        App.appContext.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean visible){
        super.setUserVisibleHint(visible);
        if (visible){
            Logger.logErrorToFile("fragment可见");
        } else {
            Logger.logErrorToFile("fragment不可见");
            // When the page is marked hidden, the spinner closes and every request in
            // requestClient is cancelled. requestClient stays null until the first load passes the
            // network check, hence the guard.
            hideProgress();
            if (requestClient!=null){
                requestClient.cancelAll();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // MyReceiver.hasNewMessage turns the badge on tagImage into an empty 30 by 30 red dot.
        // Otherwise the badge count is set to 0. The flag is cleared when the message record row
        // is tapped.
        if (MyReceiver.hasNewMessage){
            badgeView.setTargetView(tagImage);
            badgeView.setText("");
            badgeView.setHeight(30);
            badgeView.setWidth(30);
            badgeView.setBadgeBackground(15,getResources().getColor(R.color.badge_red));
        } else {
            badgeView.setBadgeCount(0);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ib_back:
                sendAction("toHome_act");
                break;
            case R.id.bt_out_login:
                // Blanking appId makes later loadUserInfo calls return early, and blanking smFlag
                // clears the stored verification flag.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appId","");
                editor.putString("smFlag","");
                editor.commit();
                //jpush-----注册设备，设置别名为default（注销设备）
                JPushInterface.setAliasAndTags(App.appContext, "default", null,null);
                sendAction("toHome_act");
                break;
            case R.id.ll_user_ziliao:
                Intent ziliaoIntent = new Intent(App.appContext, UserZiLiaoActivityForUser.class);
                // nickname and headImg are still null here if no profile load has succeeded yet.
                ziliaoIntent.putExtra("nickName",nickname);
                Logger.logErrorToFile(headImg+"tttttt");
                ziliaoIntent.putExtra("headImgUri",headImg);
                startActivity(ziliaoIntent);
                break;
            case R.id.ll_user_smrz:
                Intent smIntent = new Intent(App.appContext, AuthNameDetailActivity.class);
                smIntent.putExtra("progressFlag",smNote);
                startActivity(smIntent);
                break;
            case R.id.ll_user_yyjl:
                Intent yyjlIntent = new Intent(App.appContext, MarkRecordActivity.class);
                startActivity(yyjlIntent);
                break;
            case R.id.ll_user_wdjl:
                Intent wdjlIntent = new Intent(App.appContext, CommunicationRecordActivity.class);
                startActivity(wdjlIntent);
                break;
            case R.id.ll_message_recode:
                // Clearing the flag before the list opens means onResume shows no badge when the
                // user comes back.
                MyReceiver.hasNewMessage = false;
                Intent messageIntent = new Intent(App.appContext,MessageRecordActivity.class);
                startActivity(messageIntent);
                break;
            case R.id.ll_user_scan:
                //开启二维码扫描
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                //开展扫描
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setCaptureActivity(ScanActivity.class);
                integrator.setPrompt("请扫描登录二维码");
                integrator.setCameraId(0);//设置摄像头
                integrator.setBeepEnabled(false);//设置beep声
                integrator.initiateScan();
                break;
        }
    }
}
