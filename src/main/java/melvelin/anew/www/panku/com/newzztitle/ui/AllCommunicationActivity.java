/*
 * Shows two server-backed lists: a short list of common questions and a paged community question
 * list with pull-to-refresh. An add button leads on according to the stored real-name status.
 * Every onResume posts message 1 to the handler, which fetches the common list and page 1 of the
 * community list; the XListView refresh and load-more callbacks post messages 5 and 4. Each fetch
 * posts to a ServerUrls.BASE path, parses the JSON "obj" array into string maps, then posts
 * message 2 or 3 to bind a new adapter, or notifies the existing one. pageNo and communicationList
 * are the paging state shared by the handler and the response callbacks.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.adapter.CommunicationAdapter;
import melvelin.anew.www.panku.com.newzztitle.adapter.NormalProblemAdapter;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.PhoneValidator;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.view.xListView.XListView;

/**
 * Handles clicks for the "more common questions" row and the back button through onClick; every
 * other listener is an anonymous class set up in initViews.
 */
public class AllCommunicationActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private LinearLayout moreNormalLayout;
    /**
     * Replaced on each successful page-1 load through message 3; later pages only notify it, so it
     * must wrap the same communicationList instance those pages append to.
     */
    CommunicationAdapter communicationAdapter;
    List<Map> normalProblemList;//常见问题List
    /**
     * Recreated only when page 1 succeeds; a later page appends to the instance that the current
     * adapter already holds.
     */
    List<Map> communicationList;//交流互动List
    private ImageView addProblemIcon;
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private ListView normalProblemListView;
    private XListView communicationListView;
    private RelativeLayout activityLayout;
    private String appId;
    /**
     * Cases 1 and 5 reset it to 1, and case 4 pre-increments it before requesting. So with pageNo
     * at 1, the first load-more asks for page 2 and leaves pageNo at 2, whether or not that
     * request succeeds.
     */
    int pageNo = 1;//分页页数

    /**
     * Created while the activity is constructed, so it runs on that thread's looper. It dispatches
     * on what: 1 full reload, 2 bind the common list, 3 bind the community list, 4 next page, 5
     * refresh.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadNormalProblems();//请求常见
                    // Reset before the page-1 request, so a later load-more continues from page 2.
                    pageNo = 1;
                    loadCommunicationList(pageNo);//请求交流
                    break;
                case 2:
                    // A fresh adapter on each reload, because loadNormalProblems replaces the list
                    // object instead of filling the old one.
                    NormalProblemAdapter normalProblemAdapter = new NormalProblemAdapter(normalProblemList, AllCommunicationActivity.this);
                    normalProblemListView.setAdapter(normalProblemAdapter);
                    break;
                case 3:
                    //适配器绑定
                    communicationAdapter = new CommunicationAdapter(communicationList, AllCommunicationActivity.this);
                    communicationListView.setAdapter(communicationAdapter);
                    break;
                case 4:
                    //加载更多
                    loadCommunicationList(++pageNo);
                    break;
                case 5:
                    //刷新
                    loadCommunicationList(1);
                    pageNo = 1;
                    break;
            }
        }
    };

    //返回广播
    private void sendBroadcastAction(String broadcast) {
        // An implicit broadcast that carries only the action string; receivers must filter on it.
        Intent mIntent = new Intent();
        mIntent.setAction(broadcast);
        this.sendBroadcast(mIntent);
    }

    //未实名认证弹出框
    private void showRealNameDialog(final String msg) {
        // Builds the dialog inside runOnUiThread so the method can be called from any thread.
        // R.layout.dialog supplies the title, label, message and two buttons.
        runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(AllCommunicationActivity.this).create();
                final View view = getLayoutInflater().inflate(R.layout.dialog, null);
                final TextView title = (TextView) view.findViewById(R.id.tv_dialoge_title);
                final TextView content_ti = (TextView) view.findViewById(R.id.tv_content_title);
                final TextView content = (TextView) view.findViewById(R.id.tv_dialoge_info);
                Button cancle = (Button) view.findViewById(R.id.bt_cancle_dialog);
                Button quheal = (Button) view.findViewById(R.id.bt_sure_dialog);
                title.setText("是否去实名？");
                content_ti.setText("内容提醒：");
                content.setText(msg);

                // 将自定义的布局文件设置给dialog
                dialog.setView(view);
                dialog.setIcon(R.drawable.zc);

                //设置Dialog能否取消
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Confirm opens CommitAuthNameActivity with from=mark and finishes this screen,
                // which removes it from the back stack.
                quheal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), CommitAuthNameActivity.class);
                        intent.putExtra("from", "mark");
                        startActivity(intent);
                        finish();
                    }
                });

                dialog.show();
            }
        });
    }

    //-- 数据加载
    private void loadCommunicationList(final int page) {

        // When checkNetwork yields "88", no request is sent and no spinner is shown, but any
        // pageNo change the caller made stays.
        String code = NetworkUtil.checkNetwork(AllCommunicationActivity.this);
        if ("88".equals(code)) {
            return;
        }
        int CORE_POOL_SIZE = 1;

        // A new single-thread queue is built for every call; nothing keeps or cancels it later.
        RequestQueue requestQueue = Http.newRequestQueue(CORE_POOL_SIZE);
        Map paramsMap = new HashMap<>();
        SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        // appId is re-read before each request; when the key is absent, the empty default is sent
        // as the appid.
        appId = preferences.getString("appId", "");
        paramsMap.put("appid", appId);
        // page is sent as a string, e.g. 2 becomes "2", with a fixed pagesize of "3".
        paramsMap.put("pageno", (page + ""));//当前页数
        paramsMap.put("pagesize", "3");//每页显示数量
        Logger.logErrorToFile("交流互动请求参数：" + paramsMap);

        Request request = Http.createStringRequest(ServerUrls.BASE + "ques/list", HttpMethod.POST);
        request.add(paramsMap);
        Logger.logErrorToFile("交流互动列表展示: " + UrlUtils.appendParams(ServerUrls.BASE + "ques/list", paramsMap));

        int what = 0;
        // what is 0 and no callback reads it. onStart shows the spinner, and both onSucceed and
        // onFinish hide it.
        requestQueue.add(what, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int i) {
                showLoading();
            }

            @Override
            public void onSucceed(int i, Response<String> response) {
                hideLoading();
                String content = response.get();  // 服务器返回的String数据。
                Logger.logErrorToFile("交流互动回返结果：" + content);
                int r = response.getHeaders().getResponseCode();
                Logger.logErrorToFile(r + "");
                // A non-200 code only shows a toast; the list and adapter keep their previous
                // contents.
                if (r != 200) {
                    Toast.makeText(AllCommunicationActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        String status = jsonObject.getString("status");
                        Logger.logErrorToFile(status);
                        // Only status "0" is parsed; "1" just logs the server msg, and any other
                        // status does nothing.
                        if ("0".equals(status)) {
                            Logger.logErrorToFile("0");
                            JSONArray array = jsonObject.getJSONArray("obj");
                            //解析交流互动集合（第1页新建，后面的页接在适配器的列表后）
                            if (page == 1) communicationList = new ArrayList<Map>();
                            for (int j = 0; j < array.length(); j++) {
                                // Each of the four fields is read with getString. A missing key
                                // throws JSONException, caught below, and entries already added
                                // stay in the list.
                                JSONObject obj = array.getJSONObject(j);
                                Map<String, String> communicationMap = new HashMap();
                                communicationMap.put("id", obj.getString("id"));
                                communicationMap.put("title", obj.getString("title"));
                                communicationMap.put("createdate", obj.getString("createdate"));
                                communicationMap.put("answercount", obj.getString("answercount"));
                                communicationList.add(communicationMap);
                                Logger.logErrorToFile("解析后的交流互动结果：" + communicationList.toString());
                            }
                            // Page 1 binds a new adapter through message 3. Later pages only
                            // notify, which works because the adapter wraps this same list object.
                            if (page == 1) {
                                handler.sendEmptyMessage(3);
                            } else {
                                // 通知刷新
                                if (communicationAdapter != null) {
                                    communicationAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if ("1".equals(status)) {
                            String msg = jsonObject.getString("msg");
                            Logger.logErrorToFile(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish(int i) {
                Logger.logErrorToFile("请求完成");
                hideLoading();
            }

            @Override
            public void onFailed(int i, Response<String> response) {
                // Shows a retry toast and logs the exception; pageNo is not rolled back, so the
                // next load-more skips ahead.
                NetworkUtil.showRetryToast(AllCommunicationActivity.this);
                String error = "" + response.getException();
                Logger.logErrorToFile(error);
            }
        });
    }

    //认证审核中弹出框
    private void showAuditingDialog(final String msg) {
        // Same runOnUiThread pattern as the real-name dialog, using dialog_message with one button
        // that only dismisses.
        runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(AllCommunicationActivity.this).create();
                final View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
                final TextView title = (TextView) view.findViewById(R.id.tv_dialoge_title);
                final TextView content = (TextView) view.findViewById(R.id.tv_dialoge_info);
                Button quheal = (Button) view.findViewById(R.id.bt_sure_dialog);
                title.setText("实名资料正在审核");
                content.setText(msg);

                // 将自定义的布局文件设置给dialog
                dialog.setView(view);
                dialog.setIcon(R.drawable.zc);

                //设置Dialog能否取消
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                quheal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    //-- 初始化控件
    private void initViews() {
        //获取对象
        addProblemIcon = (ImageView) findViewById(R.id.iv_add_problem);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        normalProblemListView = (ListView) findViewById(R.id.lv_normal_problem);
        communicationListView = (XListView) findViewById(R.id.lv_communtiation);
        activityLayout = (RelativeLayout) findViewById(R.id.activity_jlhz);
        moreNormalLayout = (LinearLayout) findViewById(R.id.ll_more_normal);
        moreNormalLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        titleText.setText("智能问答");
        //局部变量
        SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        appId = preferences.getString("appId", "");

        //有刷新和加载更多的适配器
        communicationListView.setPullLoadEnable(true);
        communicationListView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                //这里是下拉刷新时要去数据异步下载
                handler.sendEmptyMessage(5);
                //更新完数据后在下面写通知软件adapter数据改变
                if (communicationAdapter != null) communicationAdapter.notifyDataSetChanged();
                //停止刷新
                finishListRefresh();
            }

            @Override
            public void onLoadMore() {
                Logger.logErrorToFile("加载更多");
                //这里写上拉加载时请求网络的写法
                handler.sendEmptyMessage(4);
                //更新完数据后在下面写通知软件adapter数据改变
                communicationAdapter.notifyDataSetChanged();
                //停止刷新
                finishListRefresh();
            }
        });


        addProblemIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // smFlag "0" shows the real-name dialog, "1" the auditing dialog, "2" opens
                // AddProblemActivity with flag=new and "3" shows a refusal toast. Any other value,
                // including the empty default, asks the user to log in.
                SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
                String smStatus = preferences.getString("smFlag", "");
                if ("0".equals(smStatus)) {// 未实名
                    showRealNameDialog("您需要通过实名认证，才能添加问题!");
                } else if ("1".equals(smStatus)) {// 实名信息审核中
                    showAuditingDialog("提问需要实名通过，您的实名资料正在审核，请等待审核完成！");
                } else if ("2".equals(smStatus)) {// 审核通过
                    Intent intent = new Intent(AllCommunicationActivity.this, AddProblemActivity.class);
                    intent.putExtra("flag", "new");
                    startActivity(intent);
                } else if ("3".equals(smStatus)) {// 审核不通过
                    Toast.makeText(AllCommunicationActivity.this, "您的实名资料验证未通过，不可添加问题！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AllCommunicationActivity.this, "登陆后才可添加问题！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        normalProblemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position,
                                    long id) {
                // Expects getItemAtPosition to return a HashMap with "id" and "url" keys, as the
                // maps built in loadNormalProblems have.
                HashMap<String, String> map = (HashMap<String, String>) adapter.getItemAtPosition(position);

                Intent intent = new Intent(AllCommunicationActivity.this, NormalProblemDetailActivity.class);
                intent.putExtra("id", map.get("id").toString());
                intent.putExtra("url", map.get("url").toString());
                startActivity(intent);
            }
        });

        communicationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position,
                                    long id) {
                // Only the question id is passed to CommunicationDetailActivity, which is expected
                // to load the rest itself.
                HashMap<String, String> map = (HashMap<String, String>) adapter.getItemAtPosition(position);
                Intent intent = new Intent(AllCommunicationActivity.this, CommunicationDetailActivity.class);
                intent.putExtra("id", map.get("id").toString());
                startActivity(intent);
            }
        });
    }

    //停止刷新和加载，并更新刷新时间
    private void finishListRefresh() {
        // Stops both the header and the footer, whichever one fired. The stamp pattern is year,
        // month and day with Chinese unit characters, then 24-hour time and a trailing space.
        communicationListView.stopRefresh();
        communicationListView.stopLoadMore();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy年MM月dd日 HH:mm:ss ");
        Date date = new Date(System.currentTimeMillis());
        communicationListView.setRefreshTime(format.format(date));
    }

    //-- 常见问题获取数据
    private void loadNormalProblems() {

        // Same network gate as the community request; on "88" the common list keeps its old
        // contents.
        String code = NetworkUtil.checkNetwork(AllCommunicationActivity.this);
        if ("88".equals(code)) {
            return;
        }
        int CORE_POOL_SIZE = 1;

        RequestQueue requestQueue = Http.newRequestQueue(CORE_POOL_SIZE);
        // The map stays empty and is never added to the request; it is only logged.
        Map paramsMap = new HashMap<>();
        Logger.logErrorToFile("常见问题请求参数：" + paramsMap);
        Request request = Http.createStringRequest(ServerUrls.BASE + "ques/familiars", HttpMethod.POST);
        Logger.logErrorToFile("```````````常见问题列表展示: " + ServerUrls.BASE + "ques/familiars");

        int what = 0;

        requestQueue.add(what, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int i) {
                showLoading();
            }

            @Override
            public void onSucceed(int i, Response<String> response) {
                hideLoading();
                String content = response.get();  // 服务器返回的String数据。
                Logger.logErrorToFile("常见问题结果回返：" + content);
                int r = response.getHeaders().getResponseCode();
                Logger.logErrorToFile(r + "");
                if (r != 200) {
                    Toast.makeText(AllCommunicationActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        String status = jsonObject.getString("status");
                        Logger.logErrorToFile(status);
                        if ("0".equals(status)) {
                            Logger.logErrorToFile("0");
                            JSONArray array = jsonObject.getJSONArray("obj");
                            //解析常见问题集合
                            normalProblemList = new ArrayList<Map>();
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                Map<String, String> normalProblemMap = new HashMap();
                                normalProblemMap.put("title", obj.getString("title"));
                                normalProblemMap.put("id", obj.getString("id"));
                                normalProblemMap.put("url", obj.getString("url"));
                                // createdate holds the literal string "createdate" instead of a
                                // value from obj.
                                normalProblemMap.put("createdate", "createdate");
                                normalProblemList.add(normalProblemMap);
                            }
                            // Caps the visible height at two 45dp rows: 0 items gives 0, 1 item
                            // gives 45dp, and 5 items give 90dp, with the rest reachable by
                            // scrolling the list.
                            ViewGroup.LayoutParams params = normalProblemListView.getLayoutParams();
                            if (normalProblemList.size() < 2) {
                                params.height = (normalProblemList.size() * PhoneValidator.dpToPx(45, AllCommunicationActivity.this));
                            } else {
                                params.height = PhoneValidator.dpToPx(45, AllCommunicationActivity.this) * 2;
                            }
                            Logger.logErrorToFile("" + params.height + normalProblemList.size() + PhoneValidator.dpToPx(40, AllCommunicationActivity.this));
                            normalProblemListView.setLayoutParams(params);
                            // The adapter is bound through message 2 only after the new height is
                            // applied.
                            handler.sendEmptyMessage(2);
                        } else if ("1".equals(status)) {
                            String msg = jsonObject.getString("msg");
                            // Status "1" shows a fixed toast and logs the server msg; other
                            // non-zero statuses do nothing.
                            Toast.makeText(AllCommunicationActivity.this, "获取常见问题列表失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile(msg);
                        }
                    } catch (JSONException e) {
                        Logger.logErrorToFile(e.toString());
                    }
                }
            }

            @Override
            public void onFinish(int i) {
                Logger.logErrorToFile("请求完成");
                hideLoading();
            }

            @Override
            public void onFailed(int i, Response<String> response) {
                NetworkUtil.showRetryToast(AllCommunicationActivity.this);
                String error = "" + response.getException();
                Logger.logErrorToFile(error);
            }
        });
    }

    //Loading控件
    public void showLoading() {
        // Reconfigures the single dialog built in onCreate on every call. It is cancelable, and
        // nothing here cancels the request when the user dismisses it.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null || progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The common-questions row opens MoreNormalProblem; back sends the "toHome_act" broadcast
        // and then finishes.
        switch (v.getId()) {
            case R.id.ll_more_normal:
                startActivity(new Intent(this, MoreNormalProblem.class));
                break;
            case R.id.ib_back:
                sendBroadcastAction("toHome_act");
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_communication);
        initViews();
        ActivityHelper.setupWindow(this);
        // Created before onResume posts message 1, so the first request's onStart finds the
        // dialog.
        progressDialog = new ProgressDialog(this);
        Logger.logErrorToFile("打开问答界面");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the detail or add-problem screens, so
        // both lists reload from page 1 each time.
        handler.sendEmptyMessage(1);
    }
}
