/*
 * Shows the user's real-name verification state and refreshes the stored profile from the server.
 * The state arrives in the "progressFlag" intent extra as either a text label or a digit "0" to
 * "3". From it, initViews picks which of four panels to show, records the digit under "smFlag" in
 * the user preferences and, for the verified state, masks the stored name and ID card number.
 * initViews then calls fetchAuthDetail, which posts the app id and device id and, on a status "0"
 * reply, overwrites the stored profile fields; the panel already on screen is not rebuilt from
 * that reply, so the new values are read only when the activity is next created. Both go-verify
 * buttons hand over to CommitAuthNameActivity and close this screen.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

/**
 * 实名详情界面
 */
public class AuthNameDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;

    private LinearLayout idCardLayout;
    private TextView realNameText;
    private TextView idCardText;
    private Button goAuthButton;
    /**
     * noAuthLayout, inAuthLayout, alreadyAuthLayout and failAuthLayout are the four state panels;
     * initViews makes exactly one of them visible for each recognised progressFlag value.
     */
    private LinearLayout noAuthLayout;

    private LinearLayout alreadyAuthLayout;

    private LinearLayout failAuthLayout;
    private LinearLayout inAuthLayout;
    private TextView failTitleText;
    private TextView failContentText;

    /**
     * Raw state value from the caller's intent; when the extra is missing it is null and no branch
     * in initViews matches.
     */
    private String progressFlag;
    /**
     * Reason text from the caller, shown only in the failure panel.
     */
    private String message;

    /**
     * 初始化界面
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("实名认证");
        rootLayout = (RelativeLayout) findViewById(R.id.rl);

        realNameText = (TextView) findViewById(R.id.tv_user_realName);
        idCardText = (TextView) findViewById(R.id.tv_user_idCard);
        idCardLayout = (LinearLayout) findViewById(R.id.ll_user_idCard);
        alreadyAuthLayout = (LinearLayout) findViewById(R.id.ll_already_authName);
        failAuthLayout = (LinearLayout) findViewById(R.id.ll_fail_authName);
        inAuthLayout = (LinearLayout) findViewById(R.id.ll_in_authName);
        failTitleText = (TextView) findViewById(R.id.tv_authName_fail_title);
        failContentText = (TextView) findViewById(R.id.tv_authName_fail_content);
        goAuthButton = (Button) findViewById(R.id.bt_go_authName);
        // The second go-verify button is bound by id only, with no field kept; onClick treats it
        // the same as goAuthButton.
        findViewById(R.id.bt_go_authName_01).setOnClickListener(this);
        noAuthLayout = (LinearLayout) findViewById(R.id.ll_no_authName);
        backButton.setOnClickListener(this);
        goAuthButton.setOnClickListener(this);

        //实名状态接口返回状态标志
        progressFlag = getIntent().getStringExtra("progressFlag");
        message = getIntent().getStringExtra("msg");
        // Each state accepts either its text label or its digit, e.g. both "审核中" and "1" select
        // the pending panel, and the digit written to "smFlag" matches the branch taken. If
        // progressFlag matches none of the four, visibility is left as the layout file defines it
        // and "smFlag" is not written.
        if ("未实名认证".equals(progressFlag) || "0".equals(progressFlag)) {
            // commit() writes synchronously, so the flag is stored before the request started
            // below.
            getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).edit().putString("smFlag", "0").commit();
            noAuthLayout.setVisibility(View.VISIBLE);
            alreadyAuthLayout.setVisibility(View.GONE);
            failAuthLayout.setVisibility(View.GONE);
            inAuthLayout.setVisibility(View.GONE);
        } else if ("审核中".equals(progressFlag)|| "1".equals(progressFlag)) {
            noAuthLayout.setVisibility(View.GONE);
            alreadyAuthLayout.setVisibility(View.GONE);
            failAuthLayout.setVisibility(View.GONE);
            inAuthLayout.setVisibility(View.VISIBLE);
            getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).edit().putString("smFlag", "1").commit();
        } else if ("已实名认证".equals(progressFlag)|| "2".equals(progressFlag)) {
            noAuthLayout.setVisibility(View.GONE);
            alreadyAuthLayout.setVisibility(View.VISIBLE);
            failAuthLayout.setVisibility(View.GONE);
            inAuthLayout.setVisibility(View.GONE);
            getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).edit().putString("smFlag", "2").commit();
            //显示用户名
            String userName = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("userName", "");
            // Keeps every character but the last and appends " * ": "ABC" becomes "AB * ".
            // Math.max keeps an empty stored name from giving substring(0, -1); the text is then
            // just " * ".
            String subName = userName.substring(0, Math.max(0, userName.length()-1)) + " * ";
            realNameText.setText(subName);

            //显示身份证号
            String idCard = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("idCard", "");
            // subNumber is everything from index 12 onward, or empty when the stored number has 12
            // characters or fewer.
            String subNumber = idCard.substring(Math.min(12, idCard.length()),idCard.length());
            // Keeps the first min(12, length) characters and appends a fixed six-star mask: an
            // 18-character number shows its first 12 characters then the mask, while an
            // 8-character value shows all 8 plus the mask.
            String newIdCard = idCard.substring(0, idCard.length()-subNumber.length()) + " * * * * * *";
            idCardText.setText(newIdCard);

        } else if ("实名认证失败".equals(progressFlag)|| "3".equals(progressFlag)) {
            noAuthLayout.setVisibility(View.GONE);
            alreadyAuthLayout.setVisibility(View.GONE);
            failAuthLayout.setVisibility(View.VISIBLE);
            failContentText.setText(message);
            inAuthLayout.setVisibility(View.GONE);
            getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).edit().putString("smFlag", "3").commit();
        }
        // Runs for every state, including an unrecognised one.
        fetchAuthDetail();
    }


    /**
     *  获取实名详细信息
     */
    private void fetchAuthDetail() {
        NetworkUtil.checkNetwork(this);
        RequestQueue mRequestQueue;
        //创建请求队列
        mRequestQueue = Http.newRequestQueue(1);
        final Map<String, String> params = new HashMap<>();
        // The request is made only when a non-empty "appId" is stored; otherwise nothing is sent
        // and no callback fires.
        if (!"".equals(getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "")) && getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "") != null) {
            params.put("appid", getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", ""));
            params.put("deviceid", getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE).getString("singleId", ""));
            params.put("devicetype", "0");

            Logger.logDebug("" + params);
            //创建请求的对象。
            Request request;
            // POST to the server's app/detail endpoint with appid, deviceid and devicetype "0" as
            // form parameters.
            request = Http.createStringRequest(ServerUrls.BASE + "app/detail", HttpMethod.POST);
            //添加请求参数
            request.add(params);
            //请求队列开始请求
            mRequestQueue.add(0, request, new ResponseCallback<String>() {

                @Override
                public void onStart(int what) {

                }

                @Override
                public void onSucceed(int what, Response<String> response) {

                    String result = response.get();
                    int code = response.getHeaders().getResponseCode();
                    Logger.logDebug("" + code);
                    // Responses with any code other than 200 are dropped without a message.
                    if (code == 200) {
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            String status = jsonResult.getString("status");
                            Logger.logDebug(status);
                            // Status "0" means the reply carries the profile under "obj"; any
                            // other status leaves the stored preferences unchanged.
                            if ("0".equals(status)) {
                                Logger.logDebug("0");
                                // getString throws JSONException when a key is missing, and all
                                // seven reads happen before the edit, so a reply lacking any field
                                // writes nothing and ends in the catch below.
                                String nickname = jsonResult.getJSONObject("obj").getString("nickname");
                                String smnote = jsonResult.getJSONObject("obj").getString("smnote");
                                String smflag = jsonResult.getJSONObject("obj").getString("smflag");
                                String headimg = jsonResult.getJSONObject("obj").getString("headimg");
                                String qrcode = jsonResult.getJSONObject("obj").getString("qrcode");
                                String name = jsonResult.getJSONObject("obj").getString("name");
                                String idCard = jsonResult.getJSONObject("obj").getString("idCard");
                                // These are the keys initViews reads on a later launch: "userName"
                                // and "idCard" feed the masked display, and the server's smflag
                                // replaces the digit initViews wrote from the intent.
                                getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).edit().putString("nickName", nickname)
                                        .putString("smNote", smnote)
                                        .putString("headImg", headimg)
                                        .putString("qrcodeUri", qrcode)
                                        .putString("idCard", idCard)
                                        .putString("userName", name)
                                        .putString("smFlag",smflag)
                                        .commit();

                            } else if (!("1".equals(status))) {
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            NetworkUtil.showRetryToast(AuthNameDetailActivity.this);
                        }
                    }
                }

                @Override
                public void onFinish(int what) {
                    Logger.logDebug("请求完成");
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // Transport-level failures show the same retry toast as an unreadable reply.
                    NetworkUtil.showRetryToast(AuthNameDetailActivity.this);
                    Logger.logDebug("" + response.getException());
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            // Either go-verify button opens the submission screen and finishes this one, so this
            // detail screen does not stay on the back stack.
            case R.id.bt_go_authName:
                intent = new Intent(this, CommitAuthNameActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.bt_go_authName_01:
                intent = new Intent(this, CommitAuthNameActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls depend on it.
        setContentView(R.layout.activity_shi_ming_detail);
        initViews();
        ActivityHelper.setupWindow(this);
        Logger.logDebug("实名详情界面：");
    }
}
