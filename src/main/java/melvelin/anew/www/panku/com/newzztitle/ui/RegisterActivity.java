/*
 * Registers a member with a phone number and an SMS code, then logs them in automatically. Tapping
 * "send code" starts a 90-second countdown on the button and asks the server for a code on a
 * worker thread. Tapping "register" checks the phone, the code and the agreement box, encrypts the
 * code with DesUtil and posts it through the Http request queue. Worker threads and callbacks
 * report back through numbered messages to a single Handler. On success, autoLogin fetches the
 * user profile, and handler case 10 stores it in USER_PREFS, sets the push alias and closes the
 * screen.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.DesUtil;
import melvelin.anew.www.panku.com.newzztitle.util.HttpClient;
import melvelin.anew.www.panku.com.newzztitle.util.KeyboardUtils;
import melvelin.anew.www.panku.com.newzztitle.util.LogTags;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.PhoneValidator;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;
import melvelin.anew.www.panku.com.newzztitle.JiGuang.JiGuangUtils;

//会员注册
public class RegisterActivity extends AppCompatActivity implements
        View.OnClickListener {
    EditText phoneInput;
    EditText codeInput;
    CheckBox agreeCheckBox;
    /**
     * Read again from the input on each button tap, and then read by the worker threads, so it
     * holds whatever was typed at the last tap.
     */
    String phone;
    /**
     * Filled from the SMS response's obj field after decryption with the SMS key, when the status
     * is "0".
     */
    String decryptedCode;
    /**
     * The typed code after encryption with the SMS key; it is set just before register() runs and
     * sent as the code parameter.
     */
    String encryptedCode;
    TextView tipText;
    /**
     * These five profile values are written by the autoLogin worker thread before it posts message
     * 10, and the handler stores them in preferences.
     */
    private String appId;
    private String smFlag;
    private String phoneNum;
    private String idCard;
    private String markPhone;

    boolean flag;
    SharedPreferences prefs;

    /**
     * Seconds left before a code can be requested again. Tapping send sets it to 90; each tick of
     * startCountdown lowers it by one.
     */
    int countdown;

    private Button sendCodeButton;
    private Button registerButton;
    private ImageView backButton;

    private TextView tellsText;
    /**
     * Created in onCreate; register() adds its request here, so it must exist before the register
     * button can work.
     */
    private RequestQueue requestQueue;

    private ProgressDialog progressDialog;
    /**
     * The server's msg text from a failed registration, shown by handler cases 4 and 8.
     */
    private String serverMessage;

    private void sendAction(String action) {
        // The intent carries only an action string and no extras or target, so any receiver
        // listening for that action gets it.
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    private void initViews() {
        tipText = (TextView) findViewById(R.id.tishi);
        phoneInput = (EditText) findViewById(R.id.reg_phone);
        codeInput = (EditText) findViewById(R.id.reg_yzm);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkBox);
        sendCodeButton = (Button) findViewById(R.id.have_yzm);
        registerButton = (Button) findViewById(R.id.reg_btnreg);
        sendCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);

        tellsText = (TextView) findViewById(R.id.tv_register_tells);
        tellsText.setOnClickListener(this);

        ((Button) findViewById(R.id.login_btnreg)).setOnClickListener(this);
    }

    /**
     * Runs from handler message 2, so the request starts on a worker thread. Every result goes
     * back to the UI either through runOnUiThread or through handler messages 6 and 7.
     */
    private void sendSmsCode() {
        NetworkUtil.checkNetwork(RegisterActivity.this);

        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap<>();
                // The phone value is taken as it was at the last tap on send.
                params.put("phone", phone);
                params.put("msgtype", "1001");

                // Only the parameter names are logged, not the phone number.
                Logger.logErrorToFile("注册请求验证码参数：" + params.keySet());
                Logger.logErrorToFile("`````注册请求验证码:" + ServerUrls.smsUrl);
                String result;
                try {
                    result = HttpClient.post(ServerUrls.smsUrl, params,
                            "utf-8");
                    Logger.logErrorToFile("注册请求验证码回返：");
                    // HttpClient.post returns the literal "noNet" instead of a response body when
                    // the network could not be reached.
                    if ("noNet".equals(result)) { // 工作线程里不能直接弹 Toast
                        runOnUiThread(() -> Toast.makeText(RegisterActivity.this, "访问网络失败",
                                Toast.LENGTH_SHORT).show());
                    } else {
                        JSONObject jsonObject = new JSONObject(result);
                        // Any response that is not JSON, or that has no status field, throws here
                        // and ends up as message 7.
                        String status = jsonObject.getString("status");
                        if ("0".equals(status)) {
                            decryptedCode = DesUtil.decryptWithKey(jsonObject.getString("obj"), DesUtil.KeyType.DES_KEY_SMS);
                        } else if ("1".equals(status)) {
                            // Status "1" only shows a retry hint; the countdown keeps running.
                            handler.sendEmptyMessage(6);
                        } else {
                            // Any other status is handled like a network failure: message 7 stops
                            // the countdown and re-enables the button.
                            handler.sendEmptyMessage(7);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(7);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(7);
                }
                super.run();
            }
        }.start();
    }

    private void register() {
        // The thread only builds the request and enqueues it; the network work and the callbacks
        // are handled by requestQueue.
        new Thread() {
            @Override
            public void run() {

                NetworkUtil.checkNetwork(RegisterActivity.this);
                HashMap params = new HashMap<>();
                params.put("phone", phone);
                // The device id comes from DEVICE_PREFS under "singleId", or an empty string when
                // it was never stored.
                params.put("deviceid", getSharedPreferences(App.DEVICE_PREFS,
                        MODE_PRIVATE).getString("singleId", ""));
                params.put("devicetype", "0");
                params.put("code", encryptedCode);
                Logger.logErrorToFile("注册提交参数：" + params.keySet());

                try {
                    Request mCachePostRequest = Http.createStringRequest(
                            ServerUrls.BASE + "app/regist", HttpMethod.POST);
                    mCachePostRequest.add(params);
                    Logger.logErrorToFile("`````注册:" + ServerUrls.BASE + "app/regist");
                    // The first argument, 3, is the request's what value, which the callbacks
                    // receive back.
                    requestQueue.add(3, mCachePostRequest, new ResponseCallback<String>() {
                        @Override
                        public void onStart(int what) {
                            // onStart and onFinish surround the request, so the spinner from
                            // showProgress is dismissed whether the request succeeds or fails.
                            showProgress();
                        }

                        @Override
                        public void onSucceed(int what, Response<String> response) {

                            String result = response.get();
                            int status = response.getHeaders().getResponseCode();
                            Logger.logErrorToFile("注册回返：");
                            // A reply that is not HTTP 200 is reported as a network problem and
                            // its body is not parsed.
                            if (status != 200) {
                                Toast.makeText(RegisterActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String status_data = jsonObject.getString("status");
                                    // Status "0" means registered, and message 5 goes on to log
                                    // in. Any other status shows the server's msg through message
                                    // 8.
                                    if ("0".equals(status_data)) {
                                        handler.sendEmptyMessage(5);
                                    } else {
                                        serverMessage = jsonObject.getString("msg");
                                        handler.sendEmptyMessage(8);
                                    }
                                } catch (JSONException e) {
                                    // A body that cannot be parsed only prints the stack trace, so
                                    // the user sees no message.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFinish(int what) {
                            hideProgress();
                        }

                        @Override
                        public void onFailed(int what, Response<String> hError) {
                            Toast.makeText(RegisterActivity.this, "网络开小差了，请稍后重试！",
                                    Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile(hError.getHeaders().getResponseCode() + "");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }.start();
    }

    //自动登录
    private void autoLogin() {
        // Login is attempted only when checkNetwork returns something other than "88"; otherwise
        // nothing happens and the screen stays open.
        if (!"88".equals(NetworkUtil.checkNetwork(this))) {
            new Thread() {
                @Override
                public void run() {
                    HashMap params = new HashMap<>();
                    // It logs in with the same phone and device id used for registration and sends
                    // no code.
                    params.put("phone", phone);
                    params.put("deviceid", getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE).getString("singleId", ""));
                    params.put("devicetype", "0");
                    Logger.logErrorToFile("注册成功后自动登录：" + params.keySet());
                    Logger.logErrorToFile("`````登录:" + ServerUrls.BASE + "app/login");
                    String result;
                    try {
                        result = HttpClient.post(ServerUrls.BASE + "app/login", params,
                                "utf-8");
                        Logger.logErrorToFile("自动登录回返： ");
                        if ("noNet".equals(result)) {
                            // With no network, it returns without any message, so the user stays
                            // on this screen.
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(result);
                        if ("0".equals(jsonObject.getString("status"))) {
                            // All five values come from the obj object of the response; a missing
                            // key throws, and the exception is only printed.
                            markPhone = jsonObject.getJSONObject("obj").getString("name");
                            idCard = jsonObject.getJSONObject("obj").getString("idCard");
                            phoneNum = jsonObject.getJSONObject("obj").getString("phone");
                            appId = jsonObject.getJSONObject("obj").getString("appid");
                            smFlag = jsonObject.getJSONObject("obj").getString("smflag");
                            // The fields are assigned before the message is posted, so case 10
                            // reads the complete profile.
                            handler.sendEmptyMessage(10);
                        } else {
                            runOnUiThread(() -> Toast.makeText(RegisterActivity.this, "自动登录失败",
                                    Toast.LENGTH_SHORT).show());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.run();
                }
            }.start();
        }
    }

    /**
     * Created without a Looper while the activity is being built, so it handles messages on the
     * main thread. This lets worker threads change views through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // One countdown tick; startCountdown posts this same message again after a
                    // second until countdown reaches zero.
                    startCountdown();
                    break;
                case 2:
                    // Starting the SMS request from here happens after the first countdown tick
                    // has already disabled the button.
                    sendSmsCode();
                    break;
                case 4:
                    agreeCheckBox.setChecked(false);
                    tipText.setText(serverMessage);
                    break;
                case 5:
                    Log.e("Register", "---------------1");
                    autoLogin();
                    break;
                case 6:
                    tipText.setText("发送失败，请重新发送！");
                    break;
                case 7:
                    countdown = 0; // 停止倒计时，否则下一秒按钮又被禁用
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("重新发送");
                    tipText.setText("网络开小差了，请稍后重试！");
                    break;
                case 8:
                    tipText.setText(serverMessage);
                    break;
                case 10:
                    // Stores the login profile, and the same name value is written both as
                    // mark_phone and as userName. commit writes synchronously, so the read-back
                    // just below sees the new appId.
                    prefs = getSharedPreferences(App.USER_PREFS,
                            MODE_PRIVATE);
                    SharedPreferences.Editor userPrefEditor = prefs.edit();
                    userPrefEditor.putString("appId", appId);
                    userPrefEditor.putString("mark_phone", markPhone);
                    userPrefEditor.putString("smFlag", smFlag);
                    userPrefEditor.putString("phoneNum", phoneNum);
                    userPrefEditor.putString("idCard", idCard);
                    userPrefEditor.putString("userName", markPhone);
                    userPrefEditor.putBoolean("flag", flag);
                    userPrefEditor.commit();

                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();

                    //极光推送
                    String jPushId = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
                    // The push alias is set only when a non-empty appId was stored. Its outcome is
                    // reported to tagAliasCallback.
                    if (jPushId != null && !"".equals(jPushId)) {
                        JPushInterface.setAliasAndTags(getApplicationContext(), jPushId, null, tagAliasCallback);
                    }
                    // The screen closes right after a successful login; the alias result arrives
                    // later.
                    finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each call shows the remaining seconds and schedules itself again through message 1. For
     * example, starting from 90 the button shows 90s, 89s and so on down to 1s, one second apart.
     * On the call after that, countdown is 0 and the button is re-enabled as "resend".
     */
    private void startCountdown() {
        if (countdown == 0) {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText("重新发送");
        } else {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setText(countdown + "s");
            countdown--;
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * Only logs the result of setting the push alias. Code 0 is success and 6002 is a timeout, as
     * the log text says, and a network check is logged as well. Every other code is logged as an
     * error.
     */
    private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    Log.i(LogTags.utilTag, "Set tag and alias success");
                    break;

                case 6002:
                    Log.i(LogTags.utilTag, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    if (!JiGuangUtils.isConnected(RegisterActivity.this.getApplicationContext())) {
                        Log.i(LogTags.utilTag, "No network");
                    }
                    break;

                default:
                    String errorLog = "Failed with errorCode = " + code;
                    Log.e(LogTags.utilTag, errorLog);
            }
        }
    };

    public void back(View v) {
        finish();
    }


    /**
     * initViews runs before the dialog and the queue are created; both must exist before
     * register() or its callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActivityHelper.setupWindow(this);
        ((TextView) findViewById(R.id.title_txt)).setText("会员注册");

        initViews();

        progressDialog = new ProgressDialog(this);

        requestQueue = Http.newRequestQueue();

        Logger.logErrorToFile("打开注册界面");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.have_yzm:
                // The countdown is reset to 90 before validation, even when the phone number is
                // then rejected.
                countdown = 90;
                phone = phoneInput.getText().toString();
                if ("".equals(phone) || phoneInput == null) {
                    Toast.makeText(getBaseContext(), "请输入手机号", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Only a phone number accepted by PhoneValidator starts the countdown and the
                    // SMS request. startCountdown runs right away so the button is disabled before
                    // any network call.
                    if (PhoneValidator.isValid(phone)) {
                        // 设置按钮不可按，开始倒计时
                        startCountdown();
                        handler.sendEmptyMessage(2);
                    } else {
                        Toast.makeText(getBaseContext(), "请输入正确手机号",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Clears any earlier message whichever path was taken above.
                tipText.setText("");
                break;
            case R.id.tv_register_tells:
                startActivity(new Intent(RegisterActivity.this, RegisterKnowsActivity.class));
                break;
            case R.id.reg_btnreg:
                // The keyboard is hidden first so the messages that follow are not covered.
                KeyboardUtils.hideKeyboard(phoneInput, RegisterActivity.this);
                phone = phoneInput.getText().toString();
                if ("".equals(phone) || phone == null) {
                    Toast.makeText(getBaseContext(), "请输入手机号", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    if (PhoneValidator.isValid(phone)) {
                        // Checks run in this order: phone present, phone valid, code present,
                        // agreement box checked. Only the first failure is shown.
                        if ("".equals(codeInput.getText().toString()) || codeInput.getText().toString() == null) {
                            tipText.setText("请输入验证码");
                            Toast.makeText(getBaseContext(), "请输入验证码", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            if (agreeCheckBox.isChecked()) {
                                try {
                                    // The code is encrypted with the same SMS key used to decrypt
                                    // the server's reply. If encryption throws, the stack trace is
                                    // printed and no request is sent.
                                    encryptedCode = DesUtil.encryptWithKey(codeInput.getText().toString(),
                                            DesUtil.KeyType.DES_KEY_SMS);
                                    register();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                tipText.setText("请确认并同意安全用户手册");
                                Toast.makeText(getBaseContext(), "请确认并同意安全用户手册",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Toast.makeText(getBaseContext(), "请输入正确手机号...",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.login_btnreg:
                // The "homeLogin" broadcast goes out before this screen closes, for any receiver
                // registered for that action.
                sendAction("homeLogin");
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks and queued results so they do not reach the views of a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reuses the single dialog created in onCreate. It can be cancelled, which hides the spinner
     * without cancelling the request.
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgress() {
        // The check lets hideProgress be called safely when the dialog was never shown or was
        // already dismissed by the user.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
