/*
 * First screen of the qualification review. onCreate registers the activity with AppManager, reads
 * the booking id, binds the views and calls loadBookingInfo, which posts the id and the stored
 * appId to booking/get. On a 200 reply with status "0" it fills in the title and the start~end
 * time and loads the notice page into the WebView; any other status shows a toast and logs msg.
 * The next button passes the same booking id to QualificationBasicActivity.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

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
import melvelin.anew.www.panku.com.newzztitle.App.AppManager;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

/**
 * 资格审查须知：显示该预约的标题、时间和须知页面，"下一步"进入基本信息填写。
 * 需要的参数：id 预约id
 */
public class NoticeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate before the request starts, because the callbacks show and hide it.
     */
    private ProgressDialog progressDialog;
    private TextView noticeTitleText;
    private TextView noticeTimeText;
    private WebView webView;
    /**
     * Booking id from the "id" extra. It is sent to booking/get and passed on unchanged to the
     * next step.
     */
    private String bookId;

    //获取该预约的标题、时间和须知页面
    private void loadBookingInfo() {
        NetworkUtil.checkNetwork(this);
        Map<String, String> params = new HashMap<>();
        params.put("id", bookId);
        // appId is read from the user preferences file; if it is missing, an empty string is sent.
        params.put("appid", getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("appId", ""));
        RequestQueue requestQueue = Http.newRequestQueue(1);
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/get", HttpMethod.POST);
        request.add(params);
        Logger.logErrorToFile("获取预约须知：" + params);
        requestQueue.add(0, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int what) {
                showProgress();
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                hideProgress();
                String result = response.get();
                Logger.logErrorToFile("获取预约须知结果回返：" + result);
                // The HTTP status is checked before the body is parsed; a non-200 reply is not
                // parsed at all.
                if (response.getHeaders().getResponseCode() != 200) {
                    Toast.makeText(NoticeActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // Status "0" is the success case. attributes must then hold title, starttime,
                    // endtime and notice; a missing key throws JSONException, which stops the
                    // remaining view updates.
                    if ("0".equals(status)) {
                        JSONObject attributes = jsonObject.getJSONObject("attributes");
                        noticeTitleText.setText(attributes.getString("title"));
                        // Start and end are shown as received, joined by "~"; for example
                        // starttime "A" and endtime "B" show as "A~B".
                        noticeTimeText.setText(attributes.getString("starttime") + "~" + attributes.getString("endtime"));
                        // notice is a server-relative path appended to ServerUrls.BASE.
                        webView.loadUrl(ServerUrls.BASE + attributes.getString("notice"));
                    } else {
                        Toast.makeText(NoticeActivity.this, "获取预约信息失败", Toast.LENGTH_SHORT).show();
                        Logger.logErrorToFile(jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    Logger.logErrorToFile("" + e);
                }
            }

            @Override
            public void onFinish(int what) {
                // hideProgress checks isShowing, so calling it after onSucceed has already
                // dismissed the dialog does nothing.
                hideProgress();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                NetworkUtil.showRetryToast(NoticeActivity.this);
                Logger.logErrorToFile("" + response.getException());
            }
        });
    }

    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.btn_next:
                // Each tap starts a new basic-info screen. This screen stays open behind it, still
                // registered with AppManager for finishAll.
                Intent intent = new Intent(this, QualificationBasicActivity.class);
                intent.putExtra("id", bookId);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        // Registered first, so a later finishAll closes this screen along with the other review
        // steps.
        AppManager.getInstance().addActivity(this);
        progressDialog = new ProgressDialog(this);
        bookId = getIntent().getStringExtra("id");
        ((TextView) findViewById(R.id.title_txt)).setText("资格审查须知");
        noticeTitleText = (TextView) findViewById(R.id.tv_notice_title);
        noticeTimeText = (TextView) findViewById(R.id.tv_notice_time);
        webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps the notice page's navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        Logger.logErrorToFile("打开资格审查须知界面");
        loadBookingInfo();
    }
}
