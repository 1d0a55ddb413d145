/*
 * Loads the user's bookings each time the fragment becomes visible and shows them newest first.
 * setUserVisibleHint posts message 1 to the handler, which calls loadBookings. That method POSTs
 * the stored appid to booking/all, parses the reply into items and sorts them, then posts message
 * 2 so the handler sets a new MarkListAdapter on the list. Tapping a row opens
 * ItemMarkKnowActivity with that row's fields. When the fragment is hidden or destroyed, pending
 * requests are cancelled and the progress dialog is closed. items, requestQueue and progressDialog
 * are shared between these paths.
 */
package melvelin.anew.www.panku.com.newzztitle.fragment;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.adapter.MarkListAdapter;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.ui.ItemMarkKnowActivity;

public class MarkFragment extends Fragment{
    private ImageButton backButton;
    private TextView titleText;
    private LinearLayout emptyView;
    private Context context;

    ListView listView;
    /**
     * Each entry maps the keys id, title, startdate, notice and booktype to strings. A non-empty
     * reply replaces the list, and an empty one clears it in place.
     */
    List<Map> items;
    /**
     * A new queue is made on every load, and this field keeps the latest one so cancelAll in
     * setUserVisibleHint and onDestroy reaches the current request.
     */
    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Message 1 starts a load; message 2 rebuilds the adapter from the current items.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    loadBookings();
                    break;
                case 2:
                    Logger.logErrorToFile("此处执行");
                    // A new adapter is made on each refresh instead of notifying the old one, so
                    // it always wraps whichever list items currently points to.
                    MarkListAdapter adapter = new MarkListAdapter(items, context);
                    listView.setAdapter(adapter);
                    break;
            }
        }
    };

    private void loadBookings() {
        String network = NetworkUtil.checkNetwork(context);
        // When checkNetwork returns "88", the method returns before any request is made: no dialog
        // is shown and the list stays as it was.
        if("88".equals(network)) {
            return;
        }
        requestQueue = Http.newRequestQueue(1);
        //拼装数据
        Map<String,String> params = new HashMap<>();
        // Sends "" when no appId has been saved.
        params.put("appid",context.getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("appId",""));
        Logger.logErrorToFile("预约fragment请求参数：" + params);
        Logger.logErrorToFile("预约列表" + ServerUrls.BASE + "booking/all");
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/all", HttpMethod.POST);
        request.add(params);
        requestQueue.add(0, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int i) {
                showProgress();
            }

            @Override
            public void onSucceed(int i, Response<String> response) {
                // The dialog is dismissed here and again in onFinish; the isShowing check in
                // dismissProgress makes the second call do nothing.
                dismissProgress();
                //拿到返回的结果解析
                String result = response.get();
                Logger.logErrorToFile("预约回返" + result);
                Logger.logErrorToFile(result);
                int code = response.getHeaders().getResponseCode();
                Logger.logErrorToFile(code + "");
                // onSucceed can still receive a status other than 200. In that case only a toast
                // is shown and the body is not parsed.
                if(code != 200) {
                    Toast.makeText(context,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                }else {
                    //正常请求拿到结果
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        Logger.logErrorToFile(status);
                        // Status "0" means data came back and "1" shows a failure toast; any other
                        // status is ignored without feedback.
                        if("0".equals(status)) {
                            //成功返回数据
                            Logger.logErrorToFile("0");
                            // enabledcount is compared as the string "0". The existing list is
                            // cleared and refreshed only if items was already created; on a first
                            // load that comes back empty, just the empty view appears.
                            if("0".equals(jsonObject.getJSONObject("attributes").getString("enabledcount"))) {
                                //返回数据为空，显示空布局
                                emptyView.setVisibility(View.VISIBLE);
                                if(items != null) {
                                    items.clear();
                                    handler.sendEmptyMessage(2);
                                }
                            }else {
                                emptyView.setVisibility(View.GONE);
                                //返回数据不为空，显示列表
                                JSONArray array = jsonObject.getJSONObject("attributes").getJSONArray("enabledlist");
                                Logger.logErrorToFile(array.length() + "");
                                items = new ArrayList<>();
                                //数据处理
                                for(int index = 0;index < array.length();index++) {
                                    JSONObject object = array.getJSONObject(index);
                                    Map<String,String> itemMap = new HashMap<String, String>();
                                    itemMap.put("id",object.getString("id"));
                                    itemMap.put("title",object.getString("title"));
                                    itemMap.put("startdate",object.getString("startdate"));
                                    itemMap.put("notice",object.getString("notice"));
                                    itemMap.put("booktype",object.getString("booktype"));
                                    items.add(itemMap);
                                    Logger.logErrorToFile("处理后的结果：" + items.toString());
                                }
                                //排序
                                Collections.sort(items, new Comparator() {
                                    @Override
                                    public int compare(Object o1, Object o2) {
                                        Map map1 = (Map)o1;
                                        Map map2 = (Map)o2;
                                        int num1 = Integer.parseInt(map1.get("startdate").toString());
                                        int num2 = Integer.parseInt(map2.get("startdate").toString());
                                        return num1 > num2 ? -1 : (num1 == num2 ? 0 : 1);
                                    }
                                });
                                // Posted only after sorting, so the adapter is built from the
                                // ordered list.
                                handler.sendEmptyMessage(2);
                            }
                        }else if("1".equals(status)){
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(context,"获取预约列表失败",Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile("获取预约列表失败：" + msg);
                        }
                    } catch (JSONException e) {
                        // A parse error only prints a stack trace. The view keeps whatever
                        // visibility was set before the failure.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailed(int i, Response<String> response) {
                // Shows a retry toast and logs the request's exception.
                NetworkUtil.showRetryToast(context);
                Logger.logErrorToFile(response.getException() + "");
            }

            @Override
            public void onFinish(int i) {
                Logger.logErrorToFile("请求完成");
                dismissProgress();
            }
        });
    }
    private void sendBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
    /**
     * Reuses the single dialog made in onCreateView, so that dialog must exist before a request
     * starts. Because it is cancelable, the user can close it with back while the request keeps
     * running.
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    public void dismissProgress() {
        // The null check matters because setUserVisibleHint can run before onCreateView has
        // created the dialog.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mark,null);
        context = App.appContext;
        listView = (ListView) view.findViewById(R.id.open_mark_list);
        // The dialog is built with the host activity, not the stored application context, because
        // a dialog needs an activity window.
        progressDialog = new ProgressDialog(getActivity());

        backButton = (ImageButton) view.findViewById(R.id.ib_back);
        titleText = (TextView) view.findViewById(R.id.title_txt);
        emptyView = (LinearLayout) view.findViewById(R.id.ll_no_record);

        titleText.setText("职称预约");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast("toHome_act");
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's fields are copied into intent extras under the same keys. startdate is
                // the only field not passed on.
                HashMap<String,String> answers = (HashMap)parent.getItemAtPosition(position);
                Intent intent = new Intent(context, ItemMarkKnowActivity.class);
                intent.putExtra("title",answers.get("title").toString());
                intent.putExtra("id",answers.get("id").toString());
                intent.putExtra("notice",answers.get("notice").toString());
                intent.putExtra("booktype",answers.get("booktype").toString());
                startActivity(intent);
            }
        });
        return view;
    }
    //可见时加载列表，不可见时取消请求
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Loading goes through handler message 1 rather than a direct call. Hiding the fragment
        // cancels any request still in the queue and closes the dialog.
        if(isVisible) {
            Logger.logErrorToFile("fragment可见");
            handler.sendEmptyMessage(1);
        }else {
            Logger.logErrorToFile("fragment不可见");
            if(requestQueue != null) {
                requestQueue.cancelAll();
            }
            dismissProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Does the same cleanup as hiding, so no callback from this queue runs after the fragment
        // is destroyed.
        if(requestQueue != null) {
            requestQueue.cancelAll();
        }
        dismissProgress();
    }
}
