/*
 * Shows an ordinary user's profile from the intent extras "nickName" and "headImgUri", read-only
 * at first. Tapping the edit text enables the nickname and address fields and swaps itself for the
 * submit button. Submitting posts appid, nickname and address to ServerUrls.BASE + "app/edit". On
 * status "0" the screen returns to read-only and sends a "refresh" broadcast. Tapping the avatar
 * row opens ChangeUserTXForUser with the current avatar path and closes this screen.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;

/**
 * 普通用户的资料界面
 */
public class UserZiLiaoActivityForUser extends AppCompatActivity implements View.OnClickListener {


    private ImageButton ibfanhui;
    private TextView tvTitle, tvEdit;
    private RelativeLayout rl;
    private SimpleDraweeView ivUserTx;
    private LinearLayout llUserTx;
    private ImageView ivUserErweima;
    private LinearLayout llUserErweima;
    private EditText etUserNc;
    private LinearLayout llUserNc;
    private EditText etUserLocation;
    private LinearLayout llUserLocation;
    private Button btCommitGrzl;

    /**
     * Both are filled from intent extras in onCreate before initViews runs, because initViews
     * reads them.
     */
    private String nickName;
    private String headImgUri;
    /**
     * A single dialog created in onCreate and reused by showProgress and hideProgress, so neither
     * may run before onCreate.
     */
    private ProgressDialog pdProgress;


    private void initViews() {
        ibfanhui = (ImageButton) findViewById(R.id.ib_back);
        tvTitle = (TextView) findViewById(R.id.title_txt);
        tvTitle.setText("个人资料");
        tvEdit = (TextView) findViewById(R.id.tv_edit);
        rl = (RelativeLayout) findViewById(R.id.rl);
        ivUserTx = (SimpleDraweeView) findViewById(R.id.iv_user_tx);
        // The extra is a path relative to ServerUrls.BASE and is concatenated directly. With no
        // extra, no image URI is set on the view.
        if (headImgUri != null) {
            Uri uri = Uri.parse(ServerUrls.BASE+headImgUri);
            Logger.logDebug("" + uri.toString());
            ivUserTx.setImageURI(uri);
        }
        llUserTx = (LinearLayout) findViewById(R.id.ll_user_tx);
        ivUserErweima = (ImageView) findViewById(R.id.iv_user_erweima);
        llUserErweima = (LinearLayout) findViewById(R.id.ll_user_ewm);
        // The QR-code row is always hidden on this ordinary-user screen.
        llUserErweima.setVisibility(View.GONE);
        etUserNc = (EditText) findViewById(R.id.et_user_nc);
        llUserNc = (LinearLayout) findViewById(R.id.ll_user_nc);
        etUserLocation = (EditText) findViewById(R.id.et_user_location);
        llUserLocation = (LinearLayout) findViewById(R.id.ll_user_location);
        btCommitGrzl = (Button) findViewById(R.id.bt_commit_grzl);

        // The address field is never prefilled, so a submit sends only what the user has typed
        // there.
        etUserNc.setText(nickName);

        etUserNc.setOnClickListener(this);
        ibfanhui.setOnClickListener(this);
        tvEdit.setOnClickListener(this);
        llUserTx.setOnClickListener(this);
        btCommitGrzl.setOnClickListener(this);

        // Both fields start locked. Only the tv_edit click unlocks them, and only a status "0"
        // reply locks them again.
        etUserLocation.setEnabled(false);
        etUserNc.setEnabled(false);
        btCommitGrzl.setVisibility(View.GONE);
    }

    /**
     * 提交个人资料
     */
    private void submitProfile() {

        // The request is built and sent only when checkNetwork returns something other than "88".
        // Otherwise the tap does nothing and shows no message.
        if (!"88".equals(NetworkUtil.checkNetwork(this)))
        {
            RequestQueue requestQueue = Http.newRequestQueue(1);
            Map<String, String> map = new HashMap<String, String>();
            SharedPreferences sharedPreferences = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);//客户信息
            // The appid comes from the shared user preferences, not from this screen's intent.
            String appId = sharedPreferences.getString("appId", "");
            map.put("appid", appId);//终端id
            map.put("nickname", etUserNc.getText().toString());// 昵称
            map.put("address", etUserLocation.getText().toString());// 地址

            Logger.logDebug("提交个人资料参数：" + map);

            Request request = Http.createStringRequest(ServerUrls.BASE + "app/edit", HttpMethod.POST);
            request.add(map);

            // This line only logs; the parameters travel in the request body through
            // request.add(map).
            Logger.logDebug("`````提交个人资料:" + UrlUtils.appendParams(ServerUrls.BASE + "app/edit", map));

            // The progress dialog opens in onStart and is dismissed in both onSucceed and
            // onFinish.
            requestQueue.add(0, request, new ResponseCallback<String>() {   //请求后加此指令才能发送请求

                @Override
                public void onStart(int what) {
                    showProgress();
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    hideProgress();
                    String sendResult = response.get();
                    Logger.logDebug("提交个人资料回返：" + sendResult);

                    // The HTTP status is checked before the body is parsed. Any code other than
                    // 200 shows the generic retry toast and leaves the fields editable.
                    int code = response.getHeaders().getResponseCode();
                    Logger.logDebug(code + "");

                    if (code == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(sendResult);
                            String status = jsonObject.getString("status");
                            Logger.logDebug(status);

                            // Only "0" and "1" are handled; any other status does nothing.
                            switch (status) {
                                case "0":
                                    Toast.makeText(UserZiLiaoActivityForUser.this, "提交成功", Toast.LENGTH_SHORT).show();
                                    etUserLocation.setEnabled(false);
                                    etUserNc.setEnabled(false);
                                    tvEdit.setVisibility(View.VISIBLE);
                                    btCommitGrzl.setVisibility(View.GONE);
                                    // The broadcast carries only the action "refresh" and no data,
                                    // so receivers must reload the profile themselves.
                                    Intent intent=new Intent();
                                    intent.setAction("refresh");
                                    sendBroadcast(intent);

                                    break;
                                case "1":
                                    // The server message is logged; the user sees a fixed failure
                                    // toast.
                                    String msg = jsonObject.getString("msg");
                                    Toast.makeText(UserZiLiaoActivityForUser.this, "提交资料失败", Toast.LENGTH_SHORT).show();
                                    Logger.logDebug(msg);
                                    break;
                            }

                        } catch (JSONException e) {
                            // A body that isn't valid JSON, or that lacks "status", is only
                            // printed, and the screen stays in edit mode.
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(UserZiLiaoActivityForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFinish(int what) {
                    Logger.logDebug("请求完成");
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // onFailed does not touch the dialog; dismissing it is left to onFinish.
                    NetworkUtil.showRetryToast(UserZiLiaoActivityForUser.this);
                    Logger.logDebug(response.getException() + "");
                }

            });
        }

    }


    public void showProgress() {
        pdProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdProgress.setMessage("请稍候...");
        pdProgress.setIndeterminate(false);
        pdProgress.setCancelable(true);
        pdProgress.show();
    }

    public void hideProgress() {
        if (pdProgress != null || pdProgress.isShowing()) {
            pdProgress.dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            // The current avatar path is handed to the avatar screen, and this activity finishes,
            // so it is not on the back stack when that screen closes.
            case R.id.ll_user_tx:
                Intent intent = new Intent(this, ChangeUserTXForUser.class);
                intent.putExtra("headImgUri", headImgUri);
                startActivity(intent);
                finish();
                break;
            case R.id.tv_edit:
                etUserLocation.setEnabled(true);
                etUserNc.setEnabled(true);

                // Setting the flag makes the next tap on the nickname field move the cursor to the
                // end of the text.
                isEditable = true;
                tvEdit.setVisibility(View.GONE);
                btCommitGrzl.setVisibility(View.VISIBLE);

                break;
            case R.id.et_user_nc:
                // Only the first tap after entering edit mode moves the cursor to the end. The
                // flag is then cleared, so later taps place the cursor where the user touches.
                if (isEditable) {
                    etUserNc.setSelection(etUserNc.length());
                }
                isEditable = false;
                break;
            case R.id.bt_commit_grzl:
                submitProfile();
                break;
        }
    }

    /**
     * Set by the tv_edit click and cleared by the first click on the nickname field.
     */
    private boolean isEditable = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_ziliao);

        // The extras are read before initViews, which shows them; if either is missing, the field
        // stays empty or no image is set.
        nickName = getIntent().getStringExtra("nickName");
        headImgUri = getIntent().getStringExtra("headImgUri");

        Logger.logDebug("用户资料界面，传递过来的nickname：" + nickName + "头像url：" + headImgUri);

        initViews();

        ActivityHelper.setupWindow(this);
        // The dialog is created only after initViews. This is still before any click can reach
        // submitProfile and showProgress.
        pdProgress = new ProgressDialog(this);

    }


}
