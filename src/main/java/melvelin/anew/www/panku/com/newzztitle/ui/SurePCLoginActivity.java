/*
 * Lets the user confirm or refuse a login, via the sure and refuse buttons, by posting the choice
 * to a URL passed in the intent's "url" extra. Each login request encrypts the stored appId with a
 * key interleaved from a fresh UUID and timestamp, and it sends both values as headers. When the
 * server accepts a confirmation with type "1" or "2", sendVerifyCode asks ServerUrls.secureSmsUrl
 * for a verification code. Type "1" then only reports that the code was sent; type "2" decrypts
 * the returned code and shows it in a dialog whose dismissal finishes the activity. Both requests
 * share one progressDialog, which initViews creates.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.DesUtil;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;
import melvelin.anew.www.panku.com.newzztitle.util.TextInterleaver;

import melvelin.anew.www.panku.com.newzztitle.view.MessageDialog;

/**
 * All click handling for the four buttons goes through onClick below.
 */
public class SurePCLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private ImageButton backButton;
    private TextView titleText;
    /**
     * Bound to tv_title, not the top-bar title. It carries every status and error line, in green
     * or red.
     */
    private TextView statusText;
    private Button sureButton;
    private Button refuseButton;
    private Button bottomBackButton;
    /**
     * Hidden once a confirm or refuse result is shown, and bottomBackButton is made visible in its
     * place.
     */
    private LinearLayout bottomLayout;

    /**
     * Passing nulls to init makes the context use the installed providers' default key managers,
     * trust managers and SecureRandom. On GeneralSecurityException it logs and returns null, and
     * each caller then silently skips its request.
     */
    private static SSLContext createDefaultSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        } catch (GeneralSecurityException e) {
            Logger.logErrorToFile(e.toString());
            return null;
        }
    }

    //发送登录验证的结果
    private void sendLoginResult(final String action) {
        // "88" 表示当前无网络
        if (!"88".equals(NetworkUtil.checkNetwork(this))) {
            RequestQueue queue = Http.newRequestQueue(1);
            Map<String, String> map = new HashMap<String, String>();
            // The UUID and timestamp are created per call and interleaved into the DES key for
            // appid. Both travel as the zc_request_key and zc_load_time headers, so each request
            // carries the inputs its own key was built from.
            String singlePId = UUID.randomUUID().toString();
            String loadTime = String.valueOf(System.currentTimeMillis());
            String encryptKey = TextInterleaver.interleave(singlePId, loadTime);
            // Values missing from preferences are sent as empty strings, and only appid is
            // encrypted.
            map.put("appid", DesUtil.encryptDes(getSharedPreferences(App.USER_PREFS,
                    MODE_PRIVATE).getString("appId", ""), encryptKey, true));
            map.put("phone", getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString(
                    "phoneNum", ""));
            map.put("idCard", getSharedPreferences(App.USER_PREFS,MODE_PRIVATE).getString(
                    "idCard", ""));
            map.put("deviceid", getSharedPreferences(App.DEVICE_PREFS,
                    MODE_PRIVATE).getString("singleId", ""));
            map.put("devicetype", "0");
            map.put("cklogin", action);
            Logger.logErrorToFile("" + map.keySet());
            // The target URL comes only from the launching intent; a missing extra gives null
            // here.
            String url = getIntent().getStringExtra("url");
            Logger.logErrorToFile("22222222---------" + url);
            Request request = Http.createStringRequest(url, HttpMethod.POST);
            SSLContext context = createDefaultSslContext();
            if (context != null) {
                request.setSSLSocketFactory(context.getSocketFactory());
                request.addHeader("zc_request_key", singlePId);
                request.addHeader("zc_load_time", loadTime);
                request.add(map);
                // Request what 0 is passed back to the callbacks and not read by them.
                queue.add(0, request, new ResponseCallback<String>() {

                    @Override
                    public void onStart(int what) {
                        showProgress();
                    }

                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        dismissProgress();
                        String msg = response.get();
                        Logger.logErrorToFile(msg);

                        int sc = response.getHeaders().getResponseCode();
                        Logger.logErrorToFile("" + sc);
                        // A non-200 code shows a toast and skips the button disabling below, so
                        // the user can tap again.
                        if (sc != 200) {
                            Toast.makeText(SurePCLoginActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                        } else {

                            try {
                                JSONObject jObject = new JSONObject(msg);
                                String status = jObject.getString("status");
                                Logger.logErrorToFile(status);
                                // For status "0", a confirmation with type "1" or "2" shows the
                                // pass text and chains to sendVerifyCode(type), while any other
                                // type shows plain login success. A refusal shows the cancelled
                                // text. In both cases the bottom buttons are swapped for the back
                                // button.
                                if ("0".equals(status)) {
                                    String responseMsg = jObject.getString("msg");
                                    Logger.logErrorToFile(responseMsg);
                                    if ("1".equals(action)) {

                                        String type = jObject.getString("type");
                                        if ("1".equals(type)) {
                                            statusText.setText("扫码验证通过！\n");
                                            statusText.setTextColor(Color.GREEN);
                                            bottomLayout.setVisibility(View.GONE);
                                            bottomBackButton.setVisibility(View.VISIBLE);
                                            sendVerifyCode(type);
                                        } else if ("2".equals(type)) {
                                            statusText.setText("扫码验证通过！\n");
                                            statusText.setTextColor(Color.GREEN);
                                            bottomLayout.setVisibility(View.GONE);
                                            bottomBackButton.setVisibility(View.VISIBLE);
                                            sendVerifyCode(type);
                                        } else {
                                            statusText.setText("扫码登陆成功！");
                                            statusText.setTextColor(Color.GREEN);
                                            bottomLayout.setVisibility(View.GONE);
                                            bottomBackButton.setVisibility(View.VISIBLE);
                                        }

                                    } else if ("0".equals(action)) {
                                        statusText.setText("用户取消登陆！");
                                        statusText.setTextColor(Color.RED);
                                        bottomLayout.setVisibility(View.GONE);
                                        bottomBackButton.setVisibility(View.VISIBLE);
                                    }
                                } else if ("1".equals(status)) {
                                    String responseMsg = jObject.getString("msg");
                                    Logger.logErrorToFile(responseMsg);
                                } else if ("-1".equals(status)) {
                                    statusText.setText("二维码已失效！");
                                    statusText.setTextColor(Color.RED);
                                }

                            } catch (JSONException e) {
                                Logger.logErrorToFile(e.toString() + "------------");
                                Toast.makeText(SurePCLoginActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                                // Returning here skips the disabling, so after unparseable JSON or
                                // a missing key the buttons stay active for another try.
                                return;
                            }
                            // Once any 200 response parses, both buttons are disabled so a second
                            // tap cannot send another result.
                            sureButton.setEnabled(false);
                            refuseButton.setEnabled(false);
                        }

                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        NetworkUtil.showRetryToast(SurePCLoginActivity.this);
                        Logger.logErrorToFile("" + response.getException());

                    }

                    @Override
                    public void onFinish(int what) {
                        Logger.logErrorToFile("请求完成");
                        dismissProgress();

                    }
                });
            }
        }
    }

    /**
     * Shows the decrypted code with type as the dialog title. Both confirming and the key listener
     * close the activity, so the screen does not outlive the code.
     */
    private void showVerifyCodeDialog(String type, String code) {
        final MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(type);
        dialog.setMessage(code);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCallback(new MessageDialog.DialogCallback() {

            @Override
            public void onConfirm() {
                SurePCLoginActivity.this.finish();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                SurePCLoginActivity.this.finish();
                return false;
            }
        });
        dialog.show();
    }

    //获取安全登录的验证码
    private void sendVerifyCode(final String type) {
        // "88" 表示当前无网络
        if (!"88".equals(NetworkUtil.checkNetwork(this))) {
            RequestQueue queue = Http.newRequestQueue(1);
            Map<String, String> map = new HashMap<String, String>();
            map.put("phone", getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("phoneNum", ""));
            map.put("msgtype", "1004");
            try {
                Logger.logErrorToFile(ServerUrls.secureSmsUrl + "  " + map.keySet());
                Request request = Http.createStringRequest(ServerUrls.secureSmsUrl, HttpMethod.POST);
                SSLContext context = createDefaultSslContext();
                if (context != null) {
                    request.setSSLSocketFactory(context.getSocketFactory());
                    request.add(map);

                    // Request what 1 is passed back to the callbacks and not read by them.
                    queue.add(1, request, new ResponseCallback<String>() {

                        @Override
                        public void onStart(int what) {
                            showProgress();
                        }

                        @Override
                        public void onSucceed(int what, Response<String> response) {
                            // This callback does not dismiss the spinner; onFinish dismisses it
                            // after success or failure.
                            String msg = response.get();
                            Logger.logErrorToFile(msg);
                            try {
                                JSONObject jObject = new JSONObject(msg);
                                String status = jObject.getString("status");

                                if ("0".equals(status)) {
                                    // Type "1" appends to the text set earlier, so the view reads
                                    // "扫码验证通过！" then, on the next line, "验证码发送成功！". Every other
                                    // type, which is "2" in the shown callers, takes the decrypt
                                    // branch.
                                    if (type.equals("1")) {
                                        statusText.append("验证码发送成功！");
                                    } else {
                                        // 返回验证码
                                        String dataString = jObject.getString("attributes");
                                        JSONObject dataObject = new JSONObject(dataString);
                                        String vercode = dataObject.getString("vercode");
                                        String code = DesUtil.decryptWithKey(vercode, DesUtil.KeyType.DES_KEY_ONLINE);
                                        showVerifyCodeDialog("PC端登录验证码", code);
                                    }

                                } else if ("1".equals(status)) {
                                    statusText.setText("验证码发送失败！");
                                    statusText.setTextColor(Color.RED);
                                } else {
                                    statusText.setText(jObject.getString("msg"));
                                    statusText.setTextColor(Color.RED);
                                }
                            } catch (Exception e) {
                                Logger.logErrorToFile(e.toString());
                            }
                        }

                        @Override
                        public void onFailed(int what, Response<String> response) {
                            NetworkUtil.showRetryToast(SurePCLoginActivity.this);

                        }

                        @Override
                        public void onFinish(int what) {
                            dismissProgress();

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Besides binding views and click listeners, this creates progressDialog, which showProgress
     * needs before any request starts.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("登陆确认");
        statusText = (TextView) findViewById(R.id.tv_title);
        sureButton = (Button) findViewById(R.id.bt_sure_login);
        refuseButton = (Button) findViewById(R.id.bt_refuse_login);
        bottomBackButton = (Button) findViewById(R.id.bt_back);
        bottomBackButton.setOnClickListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bt_bottom_01);
        backButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        ActivityHelper.setupWindow(this);
        progressDialog = new ProgressDialog(this);
    }

    public void showProgress() {
        progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null || progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Both the top-bar back and the bottom back button only finish the activity; sure and
        // refuse differ only in the action string sent.
        int id = v.getId();
        if (id == R.id.ib_back) {
            finish();
        } else if (id == R.id.bt_sure_login) {
            sendLoginResult("1");
        } else if (id == R.id.bt_refuse_login) {
            sendLoginResult("0");
        } else if (id == R.id.bt_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews sets up everything else, so no request runs until a button is tapped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sure_login);
        initViews();
    }
}
