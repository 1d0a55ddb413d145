/*
 * Shows a notice page in a WebView with one action button, whose behaviour depends on the
 * "booktype" extra: "0" runs the booking check and "1" runs the qualification-review check. Both
 * checks first branch on the real-name flag cached in shared preferences. They then either show a
 * dialog, or POST the stored appid, name and id card with the book id to a validate endpoint,
 * where the returned status decides which activity starts next. Downloads started from links in
 * the page are saved to external storage and opened when complete, after asking for write
 * permission if it is not yet granted. One progress dialog, created in onCreate, is shown and
 * hidden by page loads, downloads and network requests alike.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Headers;
import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.FileOpener;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

/**
 *   需要的参数：
 *  id 预约标志
 *  notice 预约上需要看的界面
 *  booktype 预约类型（资格审核、预约）
 *  title 标题
 *
 * */
public class ItemMarkKnowActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Created once in onCreate and shared by every showProgress and hideProgress call, so those
     * must not run before onCreate has set it.
     */
    private ProgressDialog progressDialog;
    private ImageButton backButton;
    private TextView titleText;
    private WebView webView;
    /**
     * Remembers the URL of the last download the WebView asked for, so onRequestPermissionsResult
     * can start that download after the user grants permission.
     */
    private String downloadUrl;
    /**
     * Opened in onCreate from App.USER_PREFS; supplies smFlag and the appid, name and idcard
     * request parameters, each defaulting to an empty string when absent.
     */
    private SharedPreferences prefs;
    /**
     * Real-name status read once in onCreate; only "0", "1", "2" and "3" lead anywhere in the
     * check methods, and any other value, including the empty default, makes the action button do
     * nothing.
     */
    String smFlag;

    //从Intent获取数据
    private String notice;
    /**
     * Booking id from the "id" extra; it is sent as "bookid" in both validations and forwarded to
     * the next screen.
     */
    String bookId;
    /**
     * "0" means booking and "1" means qualification review; onCreate and onClick call equals on
     * it, so the "booktype" extra must be present.
     */
    private String bookType;

    Button markButton;

    //下载文件到外部存储的ZzzcForUser/file目录，完成后打开
    private void downloadFile(final String url){
        Http.newDownloadQueue().add(3, Http.createDownloadRequest(url, Environment.getExternalStorageDirectory().getPath() + "/ZzzcForUser/file/",url.substring(url.lastIndexOf("/"),url.length()), false, false), new com.http.client.download.DownloadListener() {
            @Override
            public void onCancel(int what) {
                Log.e("FileDownload", "下载取消-----::");
                hideProgress();
            }

            @Override
            public void onProgress(int what, int progress, long fileCount) {
                Log.e("FileDownload", "下载中：" + progress);
            }

            @Override
            public void onDownloadError(int what, Exception e) {
               hideProgress();
               Toast.makeText(ItemMarkKnowActivity.this,"服务器忙，下载失败",Toast.LENGTH_SHORT).show();
               Log.e("FileDownload", "exception:" + e);
            }

            @Override
            public void onFinish(int what, String filePath) {
               Log.e("FileDownload", "下载完成-----filePath:" + filePath);
                hideProgress();
                // Runs only after the library reports completion, passing the saved file's path to
                // the opener.
                openFile(filePath);
            }

            @Override
            public void onStart(int what, boolean isResume, long beforeLength, Headers headers, long allCount) {
                Log.e("FileDownload", "开始下载！");
                showProgress();
            }
        });
    }

    private void showMessageDialog(final String title,final String info) {
        // The dialog is built inside runOnUiThread, so this method may be called from any thread;
        // its single sure button only dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(ItemMarkKnowActivity.this).create();
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_message, null);
                TextView tv_title = (TextView) view.findViewById(R.id.tv_dialoge_title);
                TextView tv_info = (TextView) view.findViewById(R.id.tv_dialoge_info);
                Button bt_sure = (Button) view.findViewById(R.id.bt_sure_dialog);

                tv_title.setText(title);
                tv_info.setText(info);

                dialog.setView(view);
                dialog.setIcon(R.drawable.zc);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                return;
                            }
                        }
                );
                bt_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        return;
                    }
                });
                dialog.show();
            }
        });
    }

    private void openFile(String path) {
        // 跳到文件打开控制器
        FileOpener.open(this, path);

    }

    //预约限制dialog
    private void showRealNameDialog(final String info) {
        // Built on the UI thread like showMessageDialog. Confirming opens CommitAuthNameActivity
        // with from="mark" and finishes this screen, so the user does not return here afterwards;
        // cancelling only dismisses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(ItemMarkKnowActivity.this).create();
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog, null);
                TextView tv_title = (TextView) view.findViewById(R.id.tv_dialoge_title);
                TextView tv_title2 = (TextView) view.findViewById(R.id.tv_content_title);
                TextView tv_info = (TextView) view.findViewById(R.id.tv_dialoge_info);
                Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle_dialog);
                Button bt_sure = (Button) view.findViewById(R.id.bt_sure_dialog);
                tv_title.setText("是否去实名？");
                tv_title2.setText("内容提醒：");
                tv_info.setText(info);

                dialog.setView(view);
                dialog.setIcon(R.drawable.zc);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                return;
                            }
                        }
                );
                bt_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        return;
                    }
                });
                bt_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(),CommitAuthNameActivity.class);
                        intent.putExtra("from","mark");
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }


    //验证实名状态(开始预约走)
    private void checkStatusBooking(){
        // Status "0" asks the user to do real-name verification, "1" and "3" only inform, and only
        // "2" goes on to the server-side booking validation.
        if("0".equals(smFlag)){
            showRealNameDialog("您需要通过实名认证，才可进行预约");
        }else if("1".equals(smFlag)){
            showMessageDialog("实名资料审核提示：","您提交的实名资料正在审核，通过审核才能进行预约！");
        }else if("2".equals(smFlag)){
            validateBooking();
        }else if("3".equals(smFlag)){
            showMessageDialog("实名资料审核提示：","您的实名资料未通过审核，不能进行预约操作！");
        }
    }
    /**
     * Same branching as checkStatusBooking with identical dialog texts, except that status "2"
     * leads to validateSurvey instead of validateBooking.
     */
    private void checkStatusAudit(){
        if("0".equals(smFlag)){
            showRealNameDialog("您需要通过实名认证，才可进行预约");
        }else if("1".equals(smFlag)){
            showMessageDialog("实名资料审核提示：","您提交的实名资料正在审核，通过审核才能进行预约！");
        }else if("2".equals(smFlag)){
            validateSurvey();
        }else if("3".equals(smFlag)){
            showMessageDialog("实名资料审核提示：","您的实名资料未通过审核，不能进行预约操作！");
        }
    }
    //审核验证
    private void validateSurvey() {
        // When checkNetwork returns "88" the method returns here, with no request and no dialog
        // from this method.
        final String checkResult = NetworkUtil.checkNetwork(this);
        if ("88".equals(checkResult))
            return;

        // A new queue is created for each call, so pressing the button again sends a separate
        // request.
        RequestQueue requestQueue = Http.newRequestQueue(1);
        HashMap<String, String> param = new HashMap<>();
        param.put("appid", prefs.getString("appId",""));
        param.put("bookid", bookId);
        param.put("name",prefs.getString("userName",""));
        param.put("idcard",prefs.getString("idCard",""));
        // Only the parameter names are logged, not the name or id card values.
        Logger.logDebug("资格审查验证参数：" + param.keySet());
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/survey/validate", HttpMethod.POST);
        request.add(param);
        // What code 111 tags this request; none of the callbacks below read it.
        requestQueue.add(111, request, new ResponseCallback<String>() {

            @Override
            public void onStart(int what) {
                showProgress();

            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                hideProgress();
                String joStr = response.get();
                Logger.logDebug("资格审查验证回返：" + "-------" + joStr);
                try {
                    JSONObject jo = new JSONObject(joStr);
                    // getString throws JSONException when "status" is missing, which ends in the
                    // catch block and its retry toast.
                    String result = jo.getString("status");
                    // Status "0" opens CommitmentActivity with the book id. "1" toasts and logs
                    // the server msg. "450501" opens SuccessSubActivity. "450502", "450503" and
                    // "450303" open MarkFailActivity carrying the status. "2" toasts a retry hint,
                    // and any other status leaves the screen as it is.
                    if (result.equals("0")) {
                        Intent intent = new Intent(ItemMarkKnowActivity.this, CommitmentActivity.class);
                        intent.putExtra("id",bookId);
                        startActivity(intent);
                        finish();

                    } else if ("1".equals(result)) {
                        String msg = jo.getString("msg");
                        Toast.makeText(ItemMarkKnowActivity.this, "预约信息请求失败", Toast.LENGTH_SHORT)
                                .show();
                        Logger.logDebug(msg);
                    } else if ("450501".equals(result)) {
                        JSONObject jsonObject = jo.getJSONObject("attributes");
                        // The id is compared with the text "null", which is what org.json's
                        // getString yields for a JSON null; in that case nothing happens and no
                        // message is shown.
                        if(!"null".equals(jsonObject.getString("id"))){
                            Intent intent = new Intent(ItemMarkKnowActivity.this, SuccessSubActivity.class);
                            intent.putExtra("id", jsonObject.getString("id"));
                            startActivity(intent);
                            finish();
                        }
                    }else if("450502".equals(result)){
                        Logger.logDebug(jo.getString("msg"));
                        // MarkFailActivity receives the raw status code as "status", so the
                        // failure screen can tell the cases apart.
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }else if("450503".equals(result)){
                        Logger.logDebug(jo.getString("msg"));
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }else if("2".equals(result)){
                        Toast.makeText(ItemMarkKnowActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                    }else if("450303".equals(result)){
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }else if("450303".equals(result)){
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ItemMarkKnowActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Only a toast is shown here; the progress dialog is hidden by onFinish.
                NetworkUtil.showRetryToast(ItemMarkKnowActivity.this);
            }

            @Override
            public void onFinish(int i) {
                // Runs after success or failure, so the progress dialog is hidden on both paths.
                hideProgress();
            }
        });

    }
    //预约验证
    private void validateBooking() {
        final String checkResult = NetworkUtil.checkNetwork(this);
        if ("88".equals(checkResult))
            return;

        RequestQueue requestQueue = Http.newRequestQueue(1);
        HashMap<String, String> param = new HashMap<>();
        param.put("appid", prefs.getString("appId",""));
        param.put("bookid", bookId);
        param.put("name",prefs.getString("userName",""));
        param.put("idcard",prefs.getString("idCard",""));
        Logger.logDebug("预约验证参数：" + param.keySet());
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/user/validate", HttpMethod.POST);
        request.add(param);
        Logger.logDebug("`````预约验证:"+ ServerUrls.BASE + "booking/user/validate");
        // What code 0 tags this request; the callbacks do not read it.
        requestQueue.add(0, request, new ResponseCallback<String>() {

            @Override
            public void onStart(int what) {
                showProgress();
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                hideProgress();
                String joStr = response.get();
                Logger.logDebug("预约验证回返：" + joStr);

                // Any HTTP code other than 200 shows the retry toast and skips JSON parsing
                // entirely; the else that follows governs the whole try block.
                int code = response.getHeaders().getResponseCode();
                Logger.logDebug(""+code);
                if(code!=200){
                    Toast.makeText(ItemMarkKnowActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                }else
                try {
                    JSONObject jo = new JSONObject(joStr);
                    String result = jo.getString("status");
                    Logger.logDebug(result);
                    // On "0" the attributes object must contain "mailflag", or getJSONObject or
                    // getString throws and the catch shows the retry toast instead of opening
                    // MarkActivity.
                    if ("0".equals(result)) {
                        Logger.logDebug("0");
                        Intent intent = new Intent(ItemMarkKnowActivity.this, MarkActivity.class);
                        JSONObject jsonObject = jo.getJSONObject("attributes");
                        intent.putExtra("mailflag",jsonObject.getString("mailflag"));
                        intent.putExtra("id", bookId);
                        startActivity(intent);
                        finish();
                    } else if ("1".equals(result)) {
                        String msg = jo.getString("msg");
                        Toast.makeText(ItemMarkKnowActivity.this, "预约信息请求失败", Toast.LENGTH_SHORT)
                                .show();
                        Logger.logDebug(msg);
                    } else if ("450501".equals(result)) {
                        JSONObject jsonObject = jo.getJSONObject("attributes");
                        if(!"null".equals(jsonObject.getString("id"))){
                            Intent intent = new Intent(ItemMarkKnowActivity.this, MarkSuccessActivity.class);
                            intent.putExtra("id", jsonObject.getString("id"));
                            startActivity(intent);
                            finish();
                        }
                    }else if("450502".equals(result)){
                        Logger.logDebug(jo.getString("msg"));
                        // Each failure status is logged from "msg" first; a missing msg throws
                        // before the failure screen opens, so the retry toast is shown instead.
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }else if("450503".equals(result)){
                        Logger.logDebug(jo.getString("msg"));
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }else if("2".equals(result)){
                        Toast.makeText(ItemMarkKnowActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                    }else if("450303".equals(result)){
                        Logger.logDebug(jo.getString("msg"));
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }else if("450303".equals(result)){
                        Logger.logDebug(jo.getString("msg"));
                        Intent intent = new Intent(ItemMarkKnowActivity.this,MarkFailActivity.class);
                        intent.putExtra("status",result);
                        startActivity(intent);
                        finish();
                    }

                } catch (JSONException e) {
                    Logger.logDebug(e.toString());
                    Toast.makeText(ItemMarkKnowActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onFailed(int what, Response<String> response) {
                NetworkUtil.showRetryToast(ItemMarkKnowActivity.this);
                // Logs the exception carried by the failed response; the progress dialog is hidden
                // in onFinish.
                Logger.logDebug(""+response.getException());
            }

            @Override
            public void onFinish(int i) {
                Logger.logDebug("请求完成");
                hideProgress();
            }
        });

    }

    /**
     * Finishes the screen whatever view is passed; the View parameter is the form a layout click
     * handler needs.
     */
    public void back(View view){
        finish();
    }

    /**
     * The dialog is set up again on each call before it is shown. Because it is cancelable, the
     * user can dismiss it with back, but the request or page load keeps running.
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    /**
     * Called from page, download and request callbacks, sometimes twice for one request, so it
     * must tolerate a dialog that is already dismissed.
     */
    public void hideProgress() {
        if (progressDialog != null || progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the goMark button is handled, and a booktype other than "0" or "1" makes the click
        // do nothing.
        switch (v.getId()){
            case R.id.goMark:
                if(bookType.equals("0")){
                    checkStatusBooking();
                }else if(bookType.equals("1")){
                    checkStatusAudit();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the WebView starts loading, because onPageStarted calls showProgress,
        // which uses this dialog.
        progressDialog = new ProgressDialog(this);
        Logger.logDebug("预约须知界面，包含预约条件验证");
        setContentView(R.layout.activity_mark_knows);
        ActivityHelper.setupWindow(this);

        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);

        titleText.setText(getIntent().getStringExtra("title"));
        bookId = getIntent().getStringExtra("id");
        notice = getIntent().getStringExtra("notice");
        bookType = getIntent().getStringExtra("booktype");

        prefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        // Read once, so a real-name status that changes while this screen is open is seen only
        // after the activity is created again.
        smFlag = prefs.getString("smFlag","");

        markButton = (Button) findViewById(R.id.goMark);
        //根据booktype设置button文字
        if(bookType.equals("0")){
            markButton.setText("去 预 约");
        }else if(bookType.equals("1")){
            markButton.setText("去 审 核");
        }
        markButton.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webview);

        // notice is a path relative to ServerUrls.BASE, e.g. a notice of "n.html" loads BASE
        // followed by "n.html".
        String requestUrl = ServerUrls.BASE + notice;
        webView.loadUrl(requestUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every page start, including redirects and links inside the notice, shows the
                // shared progress dialog until onPageFinished hides it.
                showProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only delegates to the default handling; the progress dialog is left to
                // onPageFinished.
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        //监听webview点击下载事件
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Stored before the permission check so the same URL can be downloaded from
                // onRequestPermissionsResult after the user answers.
                downloadUrl = url;
                Logger.logDebug("执行开始下载方法，下载的url："+url);
                //请求权限
                if (android.support.v4.content.ContextCompat.checkSelfPermission(ItemMarkKnowActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Asks for write storage and phone-state permissions with request code 2, and
                    // the answer arrives in onRequestPermissionsResult. Without a grant, nothing
                    // is downloaded until that callback runs.
                    android.support.v4.app.ActivityCompat.requestPermissions(ItemMarkKnowActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE},
                            2);

                }else {
                    downloadFile(url);
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, which matches WRITE_EXTERNAL_STORAGE because it is listed
        // first. The request code is not checked, so a granted first result starts downloadUrl.
        if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
            //用户同意使用写权限
            downloadFile(downloadUrl);
        }else{
            //用户不同意
            Toast.makeText(getBaseContext(),"禁止存储权限可能导致无法正常使用该APP",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        // Only calls the superclass; the screen adds no start-time work.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only calls the superclass; the WebView and the progress dialog are left as they are when
        // the screen stops.
        super.onStop();

    }

}
