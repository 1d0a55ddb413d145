/*
 * Runs the user app's splash step: on create it asks for phone-state and storage permissions,
 * checks for a Wi-Fi or mobile connection, then posts the installed version name to the server's
 * version endpoint. If the server reports a different version, an update dialog offers to download
 * the APK. The download is installed only if it carries the same signing certificates as the
 * installed app. Otherwise, or after the user skips an optional update, a second request refreshes
 * the stored user profile in the user preferences. Paths that do not end in install or exit end in
 * a delayed handler message, which opens the home screen and closes this activity. updateQueue is
 * created by the version check and reused by the profile refresh, so the refresh can only run
 * after checkUpdate.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Headers;
import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.download.DownloadListener;
import com.http.client.download.DownloadQueue;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.AppPaths;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;

/**
 * 欢迎界面
 */

public class SplashActivityForUser extends AppCompatActivity{

    /**
     * User preferences opened in onCreate; the profile refresh writes the server's answer here, so
     * this must be set before any request callback runs.
     */
    private SharedPreferences prefs;
    /**
     * These profile values are copied from the app/detail response only to be written into prefs;
     * nothing else in this class reads them.
     */
    private String userName;
    private String idCard;
    private String phone;
    private String appId;
    private String smFlag;
    private String nickName;
    private String headImg;
    /**
     * Filled by loadPackageInfo and sent as the version parameter, then compared by exact string
     * equality with the server's version.
     */
    private String versionName;
    /**
     * Optional-update dialog, kept as a field so the force-update confirmation can close it before
     * exiting.
     */
    private AlertDialog updateDialog;
    /**
     * Server's updateflag; when true, declining the update leads to the exit confirmation instead
     * of the profile refresh.
     */
    private boolean forceUpdate;
    /**
     * Created in the download listener's onStart, so it is null until a download has started; the
     * other download callbacks check for that.
     */
    private AlertDialog downloadDialog;
    /**
     * Created in checkUpdate and shared with updateUserInfo; cancelled in onDestroy.
     */
    private RequestQueue updateQueue;
    private PackageManager packageManager;
    /**
     * Read together with versionName but only logged.
     */
    private int versionCode;


    /**
     * Bound to the looper of the thread that creates the activity, the main thread. msg.what is
     * ignored: 0 and 1 alike open the home screen and finish this activity, so each delayed send
     * is a 2000 ms pause before leaving the splash.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;

                intent = new Intent(SplashActivityForUser.this, HomeActivityForUser.class);

            startActivity(intent);
            finish();
        }
    };

    /**
     * Does nothing when the file is missing; an existing file is installed only if the signature
     * check passes, otherwise the mismatch is logged and a short toast is shown.
     */
    private void openApkIfExists(Context context, String file) {
        File apkfile = new File(file);
        if (apkfile.exists()) {
            if (isSignedLikeInstalledApp(context, apkfile)) {
                installApk(apkfile, context);
            } else {
                Logger.logErrorToFile("安装包签名不一致：" + file);
                Toast.makeText(context, "安装包校验失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and its set of
     * signatures equals the installed app's set. Comparing sets ignores order and duplicates:
     * installed {A} against archive {A, A} matches, while {A} against {A, B} does not.
     */
    private boolean isSignedLikeInstalledApp(Context context, File apkfile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An unreadable file gives a null archiveInfo, and a different package name fails here
        // before the installed info is even read.
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // An installed package with no signatures is rejected rather than being compared
            // against the archive's set.
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * dismissProgress guards against this being null or not showing, so it can be called from any
     * callback.
     */
    private ProgressDialog progressDialog;

    //强制更新
    private void showForceUpdateDialog(final String path) {
        // Posted to the UI thread so it can be called from request callbacks; the shared dialog
        // layout is reused with its content title hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivityForUser.this);
                final AlertDialog dialog = builder.create();
                View view = getLayoutInflater().inflate(R.layout.dialog, null);
                TextView tv_dialoge_title = (TextView) view.findViewById(R.id.tv_dialoge_title);
                TextView tv_content_title = (TextView) view.findViewById(R.id.tv_content_title);
                TextView tv_dialoge_info = (TextView) view.findViewById(R.id.tv_dialoge_info);
                Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle_dialog);
                Button bt_ok = (Button) view.findViewById(R.id.bt_sure_dialog);
                tv_dialoge_title.setText("确认提醒");
                tv_content_title.setVisibility(View.GONE);
                bt_cancle.setText("继续退出");
                bt_ok.setText("返回下载");
                tv_dialoge_info.setText("您必须更新到最新版本，才能继续使用，否则将会退出应用！");
                dialog.setView(view);
                dialog.setIcon(R.drawable.zc);
                // Not cancelable, so back and outside taps do nothing and the user must pick one
                // of the two buttons.
                dialog.setCancelable(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                // Exit path: closes the update dialog underneath as well, then finishes without
                // reaching the home screen.
                bt_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (updateDialog != null && updateDialog.isShowing()) {
                            updateDialog.dismiss();
                        }
                        finish();
                    }
                });
                // Closes only this confirmation; the update dialog stays open so the user can tap
                // download.
                bt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });
    }


    /**
     * Shows the server's update log with skip and download buttons. path is the server-relative
     * download path that downloadApk appends to ServerUrls.BASE.
     */
    private void showUpdateDialog(String log, final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivityForUser.this);
                updateDialog = builder.create();
                View view = getLayoutInflater().inflate(R.layout.dialog, null);
                TextView tv_info = (TextView) view.findViewById(R.id.tv_dialoge_info);
                Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle_dialog);
                Button bt_sure = (Button) view.findViewById(R.id.bt_sure_dialog);
                bt_cancle.setText("暂不更新");
                bt_sure.setText("点击下载");
                tv_info.setText(log);
                updateDialog.setView(view);
                updateDialog.setIcon(R.drawable.zc);
                // Not cancelable, so the two buttons are the only ways out.
                updateDialog.setCancelable(false);
                updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                bt_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a forced update, skipping opens the exit confirmation on top of this
                        // dialog; for an optional one, the flow continues as if the versions had
                        // matched.
                        if (forceUpdate) {
                            showForceUpdateDialog(path);
                        } else {
                            updateDialog.dismiss();
                            updateUserInfo();
                        }
                    }
                });
                bt_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissed first so the download dialog created in onStart replaces it.
                        updateDialog.dismiss();
                        downloadApk(path);
                    }
                });
                updateDialog.show();
            }
        });
    }


    //apk下载
    private void downloadApk(String path) {
        // A new queue is created on each call and held only in this local. The full URL is
        // ServerUrls.BASE plus the relative path from the version response, and the file is
        // written to AppPaths.downloadDir.
        DownloadQueue downloadQueue = Http.newDownloadQueue();
        final String url = ServerUrls.BASE + path;
        Logger.logErrorToFile(url);
        downloadQueue.add(3, Http.createDownloadRequest(url, AppPaths.downloadDir, true),
                new DownloadListener() {
                    private TextView progressText;
                    private TextView maxText;
                    private ProgressBar progressBar;
                    // Total length reported at start; onProgress scales its percentage against it.
                    public long totalBytes;

                    @Override
                    public void onStart(int what, boolean isResume, long beforeLength, Headers description,
                                  long allCount) {
                        totalBytes = allCount;
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivityForUser.this);
                        downloadDialog = builder.create();
                        View view = getLayoutInflater().inflate(R.layout.dialog_download, null);
                        progressText = (TextView) view.findViewById(R.id.tv_progress);
                        maxText = (TextView) view.findViewById(R.id.tv_max);
                        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
                        downloadDialog.setView(view);
                        DecimalFormat decimalFormat = new DecimalFormat("##.##");
                        // Size in megabytes with at most two decimals, e.g. 5,767,168 bytes / 1024
                        // / 1024 = 5.5, shown as 5.5M.
                        maxText.setText(decimalFormat.format(allCount / 1024.0 / 1024.0) + "M");
                        downloadDialog.setCancelable(false);
                        // Max is 100 because onProgress's value is treated as a percentage.
                        progressBar.setMax(100);
                        downloadDialog.show();
                    }

                    @Override
                    public void onProgress(int what, int progress, long fileCount) {
                        Logger.logErrorToFile(progress + "");
                        progressBar.setProgress(progress);
                        DecimalFormat decimalFormat = new DecimalFormat("##.##");
                        // Downloaded megabytes derived from the percentage: with totalBytes
                        // 10,485,760 (10 MB) and progress 50, 50 × (10 / 100) = 5, shown as 5M.
                        progressText.setText(decimalFormat.format(progress * (totalBytes / 1024.0 / 1024.0 / 100.0)) + "M");
                    }

                    @Override
                    public void onFinish(int what, String filePath) {
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                        Logger.logErrorToFile("apk下载完成：" + filePath);
                        // The install attempt starts and the splash finishes right after, without
                        // opening the home screen.
                        openApkIfExists(SplashActivityForUser.this, filePath);
                        finish();
                    }

                    @Override
                    public void onDownloadError(int what, Exception exception) {
                        Logger.logErrorToFile(exception.getMessage());
                        Toast.makeText(SplashActivityForUser.this, "服务器忙，下载失败", Toast.LENGTH_SHORT).show();
                        Toast.makeText(SplashActivityForUser.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                        // A failed download does not exit; the home screen opens after 2000 ms.
                        handler.sendEmptyMessageDelayed(0, 2000);
                    }

                    @Override
                    public void onCancel(int what) {
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();
                        }
                        // Cancellation finishes without opening the home screen.
                        finish();
                    }
                });
    }

    //权限初始
    private void requestPermissions() {
        // When either permission is missing, both are requested together with code 2. Nothing
        // waits for the answer, since onCreate goes straight on to checkNetwork.
        int permissionCheck = ContextCompat.checkSelfPermission(SplashActivityForUser.this, Manifest.permission
                .READ_PHONE_STATE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // 只缺存储权限时也要申请，更新包要写到存储卡
            ActivityCompat.requestPermissions(SplashActivityForUser.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    private void checkNetwork() {
        boolean hasNetWork = true;
        ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Starting from true, the AND with Wi-Fi and then the OR with mobile leave hasNetWork
        // equal to wifi-connected OR mobile-connected; e.g. Wi-Fi off and mobile connecting gives
        // false, then true.
        hasNetWork &= wifiInfo != null && wifiInfo.isConnectedOrConnecting();

        NetworkInfo mobileInfo = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        hasNetWork |= mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        if (hasNetWork) {
            checkUpdate();
        } else {
            Toast.makeText(getApplicationContext(), "亲，请检查网络设置!", Toast.LENGTH_SHORT).show();
            // With no connection the version check and profile refresh are both skipped, and the
            // home screen opens after 2000 ms.
            handler.sendEmptyMessageDelayed(1, 2000);
        }


    }


    //根据文件后缀名获得对应的MIME类型。
    public String getMimeType(File file) {

        // The extension is the text after the last dot, lower-cased, so app.APK gives apk. A name
        // without a dot yields the whole name, since lastIndexOf returns -1. MimeTypeMap returns
        // null for an unknown extension, and that null is returned as is.
        String mimeType = "";

        String path = file.getName();

        // 取得扩展名
        String end = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();

        // 按扩展名的类型决定MimeType

        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return mimeType;
    }

    //android获取一个用于打开APK文件的intent
    public void installApk(File file, Context context) {
        // Below Android 7.0 the file URI is passed directly; from 7.0 on, file URIs handed to
        // another app fail, so the file goes through a FileProvider URI with a temporary read
        // grant.
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //兼容7.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String type = getMimeType(file);
            intent.setDataAndType(Uri.fromFile(file), type);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 给目标应用一个临时授权
            String type = getMimeType(file);
            // getUriForFile throws if this authority has no matching provider declared in the
            // manifest, or if the file lies outside its configured paths.
            Uri fileUri = FileProvider.getUriForFile(context,
                    "com.zzzc.takephoto.fileprovider", file);//在AndroidManifest中的android:authorities值
            intent.setDataAndType(fileUri, type);
        }
        try {
            // Request code 1 is matched in onActivityResult. A missing app for the type is caught
            // here and reported with a toast.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logErrorToFile("自动安装异常：" + e);
            Toast.makeText(context, "没有找到打开此类文件的程序", Toast.LENGTH_SHORT).show();
        }
    }

    //请求网络获取最新版本号，与本地版本号对比，相同则刷新用户信息，
    // 不同则提示更新
    private void checkUpdate() {
        // Must run first because versionName becomes the version parameter.
        loadPackageInfo();
        updateQueue = Http.newRequestQueue();
        HashMap<String, String> pragama = new HashMap<>();

        pragama.put("version", versionName);

        pragama.put("code", "zzzcandroiduser");
        SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        // Empty for a user with no stored appId; the check still runs in that case.
        String appId = preferences.getString("appId", "");
        pragama.put("appid", appId);
        Logger.logErrorToFile("检查更新参数：" + pragama);
        Logger.logErrorToFile("检查更新请求地址：" + ServerUrls.BASE + "apk/version/get");
        Logger.logErrorToFile("检查更新" + UrlUtils.appendParams(ServerUrls.BASE + "apk/version/get", pragama));
        Request request = Http.createStringRequest(ServerUrls.BASE + "apk/version" +
                "/get", HttpMethod.POST);

        request.add(pragama);
        updateQueue.add(3, request,
                new ResponseCallback<String>() {
                    @Override
                    public void onStart(int what) {
                    }

                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        String body = response.get();//body
                        int responseCode = response.getHeaders().getResponseCode();//服务器返回码
                        Logger.logErrorToFile("检查更新回返：" + body);
                        // A non-200 response, a non-zero status or unparseable JSON all lead to
                        // the home screen after 2000 ms without the profile refresh.
                        if (responseCode != 200) {
                            Toast.makeText(SplashActivityForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                            handler.sendEmptyMessageDelayed(1, 2000);
                        } else {
                            response.getRequestTime();
                            Logger.logErrorToFile(body);
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String msg = jsonObject.getString("msg");
                                // Status 0 means success. obj must then hold updateflag, version,
                                // downloagurl, updatelog and updatetime, or getString and
                                // getBoolean throw JSONException and the catch below takes over.
                                if ("0".equals(jsonObject.getString("status"))) {
                                    JSONObject obj = jsonObject.getJSONObject("obj");
                                    forceUpdate = obj.getBoolean("updateflag");
                                    String version = jsonObject.getJSONObject("obj").getString("version");
                                    String downloagurl = jsonObject.getJSONObject("obj").getString("downloagurl");
                                    String updatelog = jsonObject.getJSONObject("obj").getString("updatelog");
                                    String update_time = jsonObject.getJSONObject("obj").getString("updatetime");
                                    // Exact string comparison: any difference shows the update
                                    // dialog, even a server version lower than the installed one.
                                    // If loadPackageInfo failed, versionName is null and this
                                    // never matches.
                                    if (version.equals(versionName)) {
                                        dismissProgress();
                                        updateUserInfo();
                                    } else {
                                        dismissProgress();
                                        showUpdateDialog(updatelog, downloagurl);
                                    }
                                } else {

                                    handler.sendEmptyMessageDelayed(1, 2000);
                                    Toast.makeText(SplashActivityForUser.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(SplashActivityForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                                handler.sendEmptyMessageDelayed(1, 2000);
                            }

                        }
                    }

                    @Override
                    public void onFinish(int what) {
                        dismissProgress();
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        NetworkUtil.showRetryToast(SplashActivityForUser.this);
                        int responseCode = response.getHeaders().getResponseCode();//服务器返回码
                        Logger.logErrorToFile("请求时间：" + response.getRequestTime() + "请求头：" + response.getHeaders() + "请求异常：" + response
                                .getException() + "返回码：" + responseCode);
                        // A failed version check does not block the user; it goes straight to the
                        // profile refresh, and updateQueue already exists by then.
                        updateUserInfo();
                    }
                });
    }

    /**
     * Uses updateQueue created in checkUpdate. Without a stored appId there is nothing to refresh,
     * so the home screen opens after 2000 ms.
     */
    private void updateUserInfo() {
        SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        String storedAppId = preferences.getString("appId", "");
        if ("".equals(storedAppId)) {
            handler.sendEmptyMessageDelayed(0, 2000);
            return;
        } else {
            HashMap<String, String> pragama = new HashMap<>();
            SharedPreferences appPreferences = getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE);
            // deviceid comes from device preferences and is empty if none is stored; devicetype is
            // always sent as the fixed string 0.
            String singleId = appPreferences.getString("singleId", "");
            pragama.put("appid", storedAppId);
            pragama.put("deviceid", singleId);
            pragama.put("devicetype", "0");
            Logger.logErrorToFile("更新用户信息（splash）参数：" + pragama.keySet());
            Logger.logErrorToFile("更新用户信息请求地址：" + ServerUrls.BASE + "app/detail");
            Logger.logErrorToFile("更新用户信息" + ServerUrls.BASE + "app/detail");
            try {
                Request request = Http.createStringRequest(ServerUrls.BASE + "app/detail", HttpMethod.POST);
                request.add(pragama);
                updateQueue.add(3, request,
                        new ResponseCallback<String>() {
                            @Override
                            public void onStart(int what) {
                            }

                            @Override
                            public void onSucceed(int what, Response<String> response) {
                                String body = response.get();//body
                                Logger.logErrorToFile("更新用户数据回返：");
                                int responseCode = response.getHeaders().getResponseCode();//服务器返回码
                                Logger.logErrorToFile(responseCode + "");
                                //更新用户信息
                                if (responseCode != 200) {
                                    Toast.makeText(SplashActivityForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                                    handler.sendEmptyMessageDelayed(0, 2000);
                                } else {
                                    response.getRequestTime();
                                    try {
                                        JSONObject jsonObject = new JSONObject(body);
                                        // On status 0 every listed field is required. A missing
                                        // one throws before the editor is created, so nothing is
                                        // stored.
                                        if ("0".equals(jsonObject.getString("status"))) {
                                            nickName = jsonObject.getJSONObject("obj").getString("nickname");
                                            headImg = jsonObject.getJSONObject("obj").getString("headimg");
                                            userName = jsonObject.getJSONObject("obj").getString("name");
                                            idCard = jsonObject.getJSONObject("obj").getString("idCard");
                                            phone = jsonObject.getJSONObject("obj").getString("phone");
                                            appId = jsonObject.getJSONObject("obj").getString("appid");
                                            smFlag = jsonObject.getJSONObject("obj").getString("smflag");
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("appId", appId);
                                            Logger.logErrorToFile(appId);
                                            editor.putString("nickName", nickName);
                                            editor.putString("headImg", headImg);
                                            editor.putString("userName", userName);
                                            editor.putString("smFlag", smFlag);
                                            // The phone number is stored under the key phoneNum,
                                            // not phone.
                                            editor.putString("phoneNum", phone);
                                            editor.putString("idCard", idCard);
                                            editor.putString("userName", userName);
                                            editor.commit();
                                            Logger.logErrorToFile("更新用户资料");
                                        } else {
                                            // A non-zero status clears the stored appId and
                                            // smFlag, so on the next launch this refresh is
                                            // skipped and the version check sends an empty appid.
                                            prefs.edit().putString("appId", "").commit();
                                            prefs.edit().putString("smFlag", "").commit();

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Reached after success, a server rejection or a parse error
                                    // alike, so any 200 response ends on the home screen.
                                    handler.sendEmptyMessageDelayed(0, 2000);
                                }
                            }

                            @Override
                            public void onFinish(int what) {
                                dismissProgress();
                            }

                            @Override
                            public void onFailed(int what, Response<String> response) {
                                NetworkUtil.showRetryToast(SplashActivityForUser.this);
                                //更新用户信息
                                int code = response.getHeaders().getResponseCode();
                                Logger.logErrorToFile("" + code);
                                // A failed refresh still opens the home screen after 2000 ms.
                                handler.sendEmptyMessageDelayed(0, 2000);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //重新获取版本号
    private void loadPackageInfo() {

        // Flags 0 ask for no extra data; only versionCode and versionName are read. On
        // NameNotFoundException both fields keep their earlier values, which start as 0 and null.
        packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            Logger.logErrorToFile(versionName + "---------------" + versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    /**
     * 安装apk文件时的返回码
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the install intent, is handled; both cancel and OK finish the
        // splash, and other result codes leave it open.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                System.out.println("点击取消");
                finish();
            } else if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }


    /*...............初始化加载生命周期开始........................*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ActivityHelper.setupWindow(this);
        prefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        // The permission request and the network check start together; the network check does not
        // wait for the permission dialog.
        requestPermissions();
        checkNetwork();

        progressDialog = new ProgressDialog(this);
        Logger.logErrorToFile("闪屏界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the queue and removing every pending handler message keeps request callbacks
        // and delayed navigation from acting after the activity is gone.
        if (updateQueue != null) {
            updateQueue.cancelAll();
        }
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
    }


    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*...............权限处理........................*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the one requestPermissions uses. Only the first result, READ_PHONE_STATE, is
        // checked, so a refused storage permission alone shows no toast.
        switch (requestCode) {
            case 1: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getBaseContext(), "禁止存储权限可能导致无法正常使用该APP", Toast.LENGTH_SHORT).show();
                }
                return;

            }
            case 2: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getBaseContext(), "禁止访问系统状态权限可能导致无法正常使用该APP", Toast
                            .LENGTH_SHORT).show();
                }
                return;

            }
        }
    }

    /*...............界面生命周期........................*/
    @Override
    protected void onResume() {
        // These lifecycle overrides only call through to the superclass.
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
