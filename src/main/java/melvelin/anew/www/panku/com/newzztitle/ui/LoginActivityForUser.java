/*
 * Runs a phone-number login screen: the user types a number, can request an SMS code, and posts a
 * login request whose JSON reply decides the next step. Click handlers and the asynchronous HTTP
 * callbacks pass UI work through one Handler by message number (0 login, 1 countdown tick, 2
 * request code, 3 show the code row, 4 save profile and leave, 5 and 7 error feedback). They share
 * state in fields such as message, countdown and codeNotNeeded. On success the profile is saved to
 * the user preferences, a push alias is set from the saved app id, and a broadcast picked by the
 * "to" extra is sent before the activity finishes.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.JiGuang.JiGuangUtils;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.DesUtil;
import melvelin.anew.www.panku.com.newzztitle.util.KeyboardUtils;
import melvelin.anew.www.panku.com.newzztitle.util.LogTags;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.PhoneValidator;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

/**
 * @ClassName: LoginActivityForUser
 * @Description: 用户登录界面
 */
public class LoginActivityForUser extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private LinearLayout phoneLayout;//第一行输入手机号的布局
    private EditText phoneEdit;//手机号码输入框
    private LinearLayout codeLayout;//第二行验证码输入布局
    private EditText codeEdit;//验证码输入框
    private Button codeButton;//验证码按钮
    private LinearLayout transLayout;
    private TextView tipText;//tip
    private Button loginButton;//登录按钮
    private String phoneNumber;
    private RequestQueue httpClient;
    private String verifyCode;
    private SharedPreferences preferences;
    /**
     * Holds the "to" extra. "toMe", "toMark" and "toHome" choose the checked tab and the broadcast
     * sent after login. A missing or other value checks no tab and sends nothing.
     */
    private String target;//页面的跳转方向
    /**
     * Filled from the "obj" object of a successful login reply, then written to preferences when
     * message 4 is handled.
     */
    private String userName, nickName, headImg, phoneNum, appId, smFlag, smNote;// 登录成功后的个人信息
    public String idCard;//登录成功后的个人信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_user);
        ActivityHelper.setupWindow(this);
        // Read before initViews, because initViews uses target to pick the checked tab and to hide
        // transLayout.
        target = getIntent().getStringExtra("to");
        initViews();
        // Used by requestCode and login, which only run from clicks, so the queue exists before
        // any request is made.
        httpClient = Http.newRequestQueue();
        Logger.logDebug("打开登录界面");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, including the delayed one-second countdown ticks, so the handler
        // does not update views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 发出跳转页面的广播
     *
     * @param action action是广播接收者，接受到广播后要触发的事件
     */
    private void sendAction(String action) {
        // The intent carries only an action string; whichever receivers are registered for that
        // action react to it.
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        phoneEdit = (EditText) findViewById(R.id.login_phone);
        codeEdit = (EditText) findViewById(R.id.reg_yzm);
        codeButton = (Button) findViewById(R.id.have_yzm);
        codeLayout = (LinearLayout) findViewById(R.id.ll_yzm);
        tipText = (TextView) findViewById(R.id.tishi);
        loginButton = (Button) findViewById(R.id.login_log);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_et_phone);
        transLayout = (LinearLayout) findViewById(R.id.ll_tr);
        backButton.setOnClickListener(LoginActivityForUser.this);
        codeButton.setOnClickListener(LoginActivityForUser.this);
        loginButton.setOnClickListener(LoginActivityForUser.this);
        titleText.setText("用户登录");
        TextView registerButton = (TextView) findViewById(R.id.tv_register);
        // 注册按钮设置监听
        registerButton.setOnClickListener(LoginActivityForUser.this);
        RadioButton rbHome = (RadioButton) findViewById(R.id.rb_home);
        rbHome.setOnClickListener(this);
        RadioButton rbMark = (RadioButton) findViewById(R.id.rb_mark);
        rbMark.setOnClickListener(this);
        RadioButton rbMessage = (RadioButton) findViewById(R.id.rb_message_login);
        rbMessage.setOnClickListener(this);
        RadioButton rbMe = (RadioButton) findViewById(R.id.rb_me);
        rbMe.setOnClickListener(this);
        RadioGroup rgMain = (RadioGroup) findViewById(R.id.rg_main);
        // Only the "toHome" case also hides transLayout; the other targets just check their tab.
        if ("toMe".equals(target)) {
            rgMain.check(R.id.rb_me);
        } else if ("toMark".equals(target)) {
            rgMain.check(R.id.rb_mark);
        } else if ("toHome".equals(target)) {
            rgMain.check(R.id.rb_home);
            transLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 请求验证码
     */
    private void requestCode() {
        NetworkUtil.checkNetwork(this);
        // The request is built and queued on a new thread. Results come back through the callback
        // below, with what = 1 identifying this request.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                // phoneNumber was captured and validated in onClick before message 2 led here.
                params.put("phone", phoneNumber);
                params.put("msgtype", "1002");
                try {
                    Logger.logDebug("验证码请求参数：" + params.keySet());
                    Request request = Http.createStringRequest(ServerUrls.smsUrl, HttpMethod.POST);
                    request.add(params);
                    httpClient.add(1, request, new ResponseCallback<String>() {
                        @Override
                        public void onStart(int what) {
                            showProgress();
                        }

                        @Override
                        public void onSucceed(int what, Response<String> response) {
                            // A status of "0" or "1" only stores text in the shared message field;
                            // the handler shows it in tipText the next time it handles any
                            // message. Any other status or an unparseable body sends 7, which ends
                            // the countdown and re-enables the code button.
                            String body = response.get();
                            Logger.logDebug("验证码请求回返参数：");
                            try {
                                JSONObject jb = new JSONObject(body);
                                String status = jb.getString("status");
                                if ("0".equals(status)) {
                                    message = "发送成功！";

                                } else if ("1".equals(status)) {
                                    message = "发送失败！";
                                } else {
                                    handler.sendEmptyMessage(7);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(7);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish(int what) {
                            hideProgress();
                        }

                        @Override
                        public void onFailed(int what, Response<String> response) {
                            NetworkUtil.showRetryToast(LoginActivityForUser.this);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        }.start();
    }

    /**
     * Seconds left on the code button. onClick sets it to 90; each call shows the value and then
     * decrements it, so the button shows "90s" down to "1s" over 90 ticks. The tick after the one
     * that reaches 0 re-enables it.
     */
    int countdown;
    private void startCountdown() {
        if (countdown != 0) {
            codeButton.setEnabled(false);
            codeButton.setText(countdown + "s");
            countdown--;

            // 延迟执行
            handler.sendEmptyMessageDelayed(1, 1000);
            return;
        }
        codeButton.setEnabled(true);
        codeButton.setText("重新发送");
    }

    private void login() {
        // The login stops only when the network check returns "88"; any other result goes on to
        // send the request.
        String checkNetWork = NetworkUtil.checkNetwork(this);
        if ("88".equals(checkNetWork)) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        // Device id comes from the device preferences under "singleId", and is an empty string
        // when none is stored.
        params.put("deviceid", getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE).getString("singleId", ""));   //设备ID
        params.put("devicetype", "0");  //设备类型
        // verifyCode is set to the DES-encrypted code only on the code-required path in onClick.
        // On a first login without a code it is still null.
        params.put("code", verifyCode);//验证码
        Logger.logDebug("登录参数：" + params.keySet());
        try {
            Request request = Http.createStringRequest(ServerUrls.BASE + "app/login", HttpMethod.POST);
            Logger.logDebug(ServerUrls.BASE + "app/regist");
            Logger.logDebug(ServerUrls.BASE + "app/login");
            request.add(params);
            Logger.logDebug("`````登录:" + ServerUrls.BASE + "app/login");
            // what = 3 identifies the login request in the callbacks.
            httpClient.add(3, request, new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                    showProgress();
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    String body = response.get();
                    int statusCode = response.getHeaders().getResponseCode();
                    Logger.logDebug("" + statusCode);
                    // Any HTTP status other than 200 shows a toast and returns before the body is
                    // parsed.
                    if (200 != statusCode) {
                        Toast.makeText(LoginActivityForUser.this, "网络开小差了，请稍后重试！，请稍候重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Logger.logDebug("登录回返，请求耗时：" + response.getRequestTime());
                    try {
                        JSONObject jb = new JSONObject(body);
                        String status = jb.getString("status");
                        if ("0".equals(status)) {
                            // Each getString throws JSONException if its key is missing. That
                            // exception is caught below and only logged, so message 4 is not sent
                            // and the user stays on this screen.
                            nickName = jb.getJSONObject("obj").getString("nickname");
                            headImg = jb.getJSONObject("obj").getString("headimg");
                            userName = jb.getJSONObject("obj").getString("name");
                            idCard = jb.getJSONObject("obj").getString("idCard");
                            phoneNum = jb.getJSONObject("obj").getString("phone");
                            appId = jb.getJSONObject("obj").getString("appid");
                            smFlag = jb.getJSONObject("obj").getString("smflag");
                            smNote = jb.getJSONObject("obj").getString("smnote");
                            handler.sendEmptyMessage(4);
                        } else if ("1".equals(status)) {
                            // The server's msg goes to the tip text. The handler has no case 6, so
                            // it only shows the text and dismisses the progress dialog.
                            message = jb.getString("msg");
                            handler.sendEmptyMessage(6);
                        } else {
                            // Any other status makes the next login click require a code, and
                            // message 3 reveals the code row. Only for the three listed statuses
                            // is the server msg also copied to the tip text.
                            codeNotNeeded = false;
                            if ("450203".equals(status) || "450201".equals(status) || "450202".equals(status)) {
                                message = jb.getString("msg");
                                handler.sendEmptyMessage(3);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        }
                    } catch (JSONException e) {
                        Logger.logDebug(e.toString());
                    }
                }

                @Override
                public void onFinish(int what) {
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    NetworkUtil.showRetryToast(LoginActivityForUser.this);
                    Logger.logDebug("" + response.getHeaders().getResponseCode());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every call builds a new dialog and stores it in progressDialog. hideProgress dismisses only
     * the dialog the field points to at that moment.
     */
    public void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Starts true, so the first login attempt is sent without a code. A login reply with a status
     * other than "0" or "1" sets it to false; nothing in this class sets it back.
     */
    Boolean codeNotNeeded = true;
    boolean started = true;
    /**
     * Shared text written by the response callbacks and shown by the handler at the start of each
     * message it handles.
     */
    String message;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This skips only the literal string "null", not a Java null.
            if (!"null".equals(message)) {
                tipText.setText(message);
            }
            switch (msg.what) {
                // Shows the spinner and sends the login request. The request callback's onStart
                // also calls showProgress.
                case 0:
                    Log.e("login", "展示进度框啊");
                    showProgress();
                    login();
                    break;
                case 1:
                    startCountdown();
                    break;
                case 2:
                    // The login button label changes when a code is requested, and then the SMS
                    // request is sent.
                    loginButton.setText("重新登陆");
                    requestCode();
                    break;
                case 3:
                    codeLayout.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    Log.e("XYZ", "---------------" + appId);
                    // commit writes synchronously. The alias read back just below comes from the
                    // same preferences, so it is the appId stored here.
                    preferences = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("appId", appId);
                    Logger.logDebug(appId);
                    edit.putString("userName", userName);
                    edit.putString("smFlag", smFlag);
                    edit.putString("phoneNum", phoneNum);
                    edit.putString("idCard", idCard);
                    edit.putString("userName", userName);
                    edit.putString("nickName", nickName);
                    edit.putString("headImg", headImg);
                    edit.putString("smNote", smNote);
                    edit.commit();
                    Toast.makeText(LoginActivityForUser.this, "登录成功", Toast.LENGTH_SHORT).show();
                    // 设置极光的别名
                    SharedPreferences prefs = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
                    String alias = prefs.getString("appId", "");
                    // The push alias is set only when a non-empty appId was stored. aliasCallback
                    // reports the outcome.
                    if (alias != null && !"".equals(alias)) {
                        JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, aliasCallback);
                    }
                    Logger.logDebug("登录完成后发广播");
                    Logger.logDebug(target+"====");
                    // 登录成功，通知主界面改变状态
                    if ("toMe".equals(target)) {
                        sendAction("toMe_act");
                    } else if ("toMark".equals(target)) {
                        sendAction("toMark_act");
                    } else if ("toHome".equals(target)) {
                        sendAction("toHome_act");
                    }
                    hideProgress();
                    finish();
                    break;
                case 5:
                    Log.e("XYZ", "---联网请求失败");
                    Toast.makeText(LoginActivityForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    hideProgress();
                    break;
                case 7:
                    countdown = 0; // 停止倒计时，否则下一秒按钮又被禁用
                    codeButton.setEnabled(true);
                    codeButton.setText("重新发送");
                    tipText.setText("网络开小差了，请稍后重试！");
                    break;

            }
            if (msg.what != 1) hideProgress(); // 倒计时每秒一次，不能关掉登录的进度框

            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        // The tab and back buttons each send a broadcast naming where to go, then close this
        // screen. Register opens RegisterActivity with "from" = "homeToRegister".
        switch (v.getId()) {
            //界面跳转
            case R.id.ib_back:
                sendAction("showLoginBack");
                finish();
                break;
            case R.id.tv_register:
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("from", "homeToRegister");
                startActivity(intent);
                finish();
                break;
            case R.id.rb_mark:
                sendAction("showToMark");
                finish();
                break;
            case R.id.rb_me:
                sendAction("showToMe");
                finish();
                break;
            case R.id.rb_message_login:
                sendAction("showToMessage");
                finish();
                break;
            case R.id.rb_home:
                sendAction("toHome_act");
                finish();
                break;

            //获得验证码
            case R.id.have_yzm:
                // countdown is reset to 90 before validation, but the countdown only starts when
                // the number passes PhoneValidator.
                countdown = 90;
                phoneNumber = phoneEdit.getText().toString();
                if (!"".equals(phoneNumber)) {
                    if (PhoneValidator.isValid(phoneNumber)) {
                        // startCountdown runs at once, disabling the button and showing "90s".
                        // Message 2 then changes the login label and sends the SMS request.
                        startCountdown();
                        handler.sendEmptyMessage(2);
                    } else {
                        Toast.makeText(this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                }
                // The tip text is cleared after every code click, whatever the outcome.
                tipText.setText("");
                break;

            //登录
            case R.id.login_log:
                KeyboardUtils.hideKeyboard(phoneEdit, this);
                phoneNumber = phoneEdit.getText().toString();
                Log.e("XYZ", "------------" + started);
                if (!"".equals(phoneNumber)) {
                    // 无需验证码时，验证手机号是否正确
                    if (codeNotNeeded) {
                        if (PhoneValidator.isValid(phoneNumber)) {
                            handler.sendEmptyMessage(0);
                        } else {
                            Toast.makeText(LoginActivityForUser.this, "您输入的号码格式不正确", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if ("".equals(codeEdit.getText().toString()) || "null".equals(codeEdit.getText().toString())) {
                            Toast.makeText(LoginActivityForUser.this, "请输入验证码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            // The typed code is DES-encrypted with the SMS key type before message
                            // 0 starts the login. If encryption throws, the error is printed and
                            // no login is sent.
                            verifyCode = DesUtil.encryptWithKey(codeEdit.getText().toString(), DesUtil.KeyType.DES_KEY_SMS);
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(LoginActivityForUser.this, "请输入账号", Toast.LENGTH_SHORT).show();
                }
                tipText.setText("");
                break;
        }
    }

    /**
     * Only logs the result of setting the push alias. Code 0 is success, 6002 also checks
     * connectivity and logs when there is no network, and any other code is logged as an error.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(LogTags.utilTag, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    Log.i(LogTags.utilTag, logs);
                    if (!JiGuangUtils.isConnected(getApplicationContext())) {
                        Log.i(LogTags.utilTag, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(LogTags.utilTag, logs);
            }
        }

    };
}
