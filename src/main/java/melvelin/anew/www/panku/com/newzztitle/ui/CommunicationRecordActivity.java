/*
 * Lists the question records stored on the server for the appId saved in preferences, and opens a
 * detail screen for a tapped row. onCreate builds the ProgressDialog and binds the views, then
 * calls loadRecords(1). loadRecords POSTs to the server's ques/list endpoint and, when the reply's
 * status is "0", turns each JSON entry into a string map for CommunicationRecordAdapter. The
 * request callbacks call showProgress and hideProgress around the call, so the dialog must exist
 * before the first load. Tapping a row sends that row's id to CommunicationDetailActivity.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.adapter.CommunicationRecordAdapter;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;

public class CommunicationRecordActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private ListView recordListView;
    private LinearLayout mainLayout;
    /**
     * Replaced by a fresh list on every successful load; the adapter built for page 1 keeps the
     * list it was given.
     */
    private ArrayList<Map> records;
    private CommunicationRecordAdapter adapter;
    /**
     * Re-read from preferences on each load, and "" when nothing is stored.
     */
    private String appId;
    private ProgressDialog progressDialog;

    /**
     * Loads one page of records, with page 1 treated as the first page (see the page == 1 branch
     * below).
     */
    private void loadRecords(final int page) {
        // When NetworkUtil.checkNetwork returns "88", the method returns before any request is
        // made or dialog shown.
        boolean netState = "88".equals(NetworkUtil.checkNetwork(this));
        if (netState) {
            return;
        }
        RequestQueue queue = Http.newRequestQueue(1);
        HashMap<String, String> map = new HashMap<String, String>();
        Logger.logErrorToFile(map+"");
        // Parameters are appid from USER_PREFS, pageno taken from the argument, and a fixed
        // pagesize of 199; for example, loadRecords(1) sends pageno=1 and pagesize=199.
        SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, Activity.MODE_PRIVATE);
        appId = preferences.getString("appId", "");
        map.put("appid", appId);
        map.put("pageno", page+"");
        map.put("pagesize", "199");
        Logger.logErrorToFile("问答记录请求参数："+map);

        Request request = Http.createStringRequest(ServerUrls.BASE + "ques/list", HttpMethod.POST);
        request.add(map);
        Logger.logErrorToFile("`````问答记录详情:"+UrlUtils.appendParams(ServerUrls.BASE + "ques/list", map));
        queue.add(0, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int what) {
                showProgress();
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                hideProgress();
                String result = response.get();
                Logger.logErrorToFile("问答记录回返："+result);
                // A non-200 reply only shows a toast, and the body is not parsed.
                int responseCode = response.getHeaders().getResponseCode();
                Logger.logErrorToFile(responseCode+"");
                if (responseCode != 200) {
                    Toast.makeText(CommunicationRecordActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                }else {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(result);
                        Logger.logErrorToFile(object.getString("status"));
                        // A status of "0" means the obj array is parsed and a status of "1" shows
                        // a failure toast and logs msg; any other status is ignored without a
                        // message.
                        if ("0".equals(object.getString("status"))) {
                            Logger.logErrorToFile("0");
                            JSONArray array = object.getJSONArray("obj");
                            records = new ArrayList<>();
                            JSONObject obj = null;
                            // Every entry needs id, title, createdate and answercount. getString
                            // throws JSONException on a missing key, which jumps to the catch, so
                            // the list stays unshown and holds only the rows added so far.
                            for (int i = 0; i < array.length(); i++) {
                                obj = array.getJSONObject(i);
                                HashMap<String, String> recordMap = new HashMap<>();
                                recordMap.put("id",obj.getString("id"));
                                recordMap.put("title",obj.getString("title"));
                                recordMap.put("createdate",obj.getString("createdate"));
                                recordMap.put("answercount",obj.getString("answercount"));
                                records.add(recordMap);
                                Logger.logErrorToFile("处理后的问答记录列表："+records.toString());
                            }

                            // Page 1 builds a new adapter over the fresh list and attaches it.
                            // Later pages only notify an existing adapter, which is skipped if no
                            // page-1 load has succeeded.
                            if (page == 1) {
                                adapter = new CommunicationRecordAdapter(records, CommunicationRecordActivity.this);
                                recordListView.setAdapter(adapter);
                            }else {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }else if ("1".equals(object.getString("status"))){
                            String msg = object.getString("msg");
                            Toast.makeText(CommunicationRecordActivity.this, "问答记录获取失败！", Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile("问答记录获取失败："+msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                NetworkUtil.showRetryToast(CommunicationRecordActivity.this);
                String s = response.getException()+"";
                Logger.logErrorToFile(s);
            }

            @Override
            public void onFinish(int what) {
                Logger.logErrorToFile("请求完成");
                // onFinish runs hideProgress as well, so the dialog also closes after onFailed.
                hideProgress();
            }
        });
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("问答记录");
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        recordListView = (ListView) findViewById(R.id.lv_communtiation_record);
        mainLayout = (LinearLayout) findViewById(R.id.activity_zhi_cheng);

        backButton.setOnClickListener(this);

        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the item at this position is one of the HashMap rows built in
                // loadRecords; its "id" value is sent as the "id" extra.
                HashMap<String, String> map = (HashMap<String, String>) parent.getItemAtPosition(position);
                Intent intent = new Intent(CommunicationRecordActivity.this,CommunicationDetailActivity.class);
                intent.putExtra("id",map.get("id").toString());
                startActivity(intent);
            }
        });
    }

    /**
     * Uses the dialog built in onCreate, so it must not run before onCreate has created it.
     */
    public void showProgress(){
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgress(){
        if (progressDialog !=null || progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication_record);

        ActivityHelper.setupWindow(this);
        // Created before loadRecords because the request's onStart calls showProgress, which
        // dereferences this field.
        progressDialog  = new ProgressDialog(this);

        // Views are bound before loading so that recordListView is set when the response callback
        // uses it.
        initViews();

        loadRecords(1);
        Logger.logErrorToFile("打开问答记录");
    }
}
