/*
 * Lists all frequently asked questions. onCreate sets up the back button and the row click, then
 * loadNormalProblems posts to ques/familiars. Each element of the JSON "obj" array becomes a map
 * of title and url, and the list goes to NormalProblemAdapter. Tapping a row opens
 * NormalProblemDetailActivity with that row's url. One ProgressDialog, created in onCreate before
 * loading starts, is shown when the request starts and dismissed on success or finish.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.adapter.NormalProblemAdapter;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

/**
 * 全部常见问题
 */
public class MoreNormalProblem extends AppCompatActivity {

    /**
     * Created in onCreate before loadNormalProblems runs, because the request callbacks show and
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    private ListView normalProblemListView;

    //-- 常见问题获取数据
    private void loadNormalProblems() {
        // No request is sent when checkNetwork returns "88", and the list then stays empty.
        if ("88".equals(NetworkUtil.checkNetwork(this))) {
            return;
        }
        // A new queue is created for each load, and the request carries no parameters.
        RequestQueue requestQueue = Http.newRequestQueue(1);
        Request request = Http.createStringRequest(ServerUrls.BASE + "ques/familiars", HttpMethod.POST);
        Logger.logErrorToFile("全部常见问题列表: " + ServerUrls.BASE + "ques/familiars");
        requestQueue.add(0, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int i) {
                showLoading();
            }

            @Override
            public void onSucceed(int i, Response<String> response) {
                hideLoading();
                String content = response.get();
                Logger.logErrorToFile("全部常见问题结果回返：" + content);
                // A non-200 reply shows a toast and leaves the list as it was, even though
                // onSucceed was called.
                if (response.getHeaders().getResponseCode() != 200) {
                    Toast.makeText(MoreNormalProblem.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Expects a top-level object whose "obj" array holds items with "title" and
                    // "url". A missing key throws JSONException, which drops the whole list and is
                    // only logged.
                    JSONArray array = new JSONObject(content).getJSONArray("obj");
                    List<Map> normalProblemList = new ArrayList<Map>();
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        // Each row has exactly the keys "title" and "url"; the row click handler
                        // reads "url" back.
                        Map<String, String> normalProblemMap = new HashMap();
                        normalProblemMap.put("title", obj.getString("title"));
                        normalProblemMap.put("url", obj.getString("url"));
                        normalProblemList.add(normalProblemMap);
                    }
                    normalProblemListView.setAdapter(new NormalProblemAdapter(normalProblemList, MoreNormalProblem.this));
                } catch (JSONException e) {
                    Logger.logErrorToFile(e.toString());
                }
            }

            @Override
            public void onFinish(int i) {
                // hideLoading checks isShowing, so calling it again after onSucceed has already
                // dismissed the dialog does nothing.
                hideLoading();
            }

            @Override
            public void onFailed(int i, Response<String> response) {
                // On failure a retry toast is shown and the exception is logged; the list is not
                // touched.
                NetworkUtil.showRetryToast(MoreNormalProblem.this);
                Logger.logErrorToFile("" + response.getException());
            }
        });
    }

    public void showLoading() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        // The user can cancel the dialog with Back; nothing here cancels the request when that
        // happens.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_normal_problem);
        ActivityHelper.setupWindow(this);
        progressDialog = new ProgressDialog(this);
        ((TextView) findViewById(R.id.title_txt)).setText("常见问题");
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        normalProblemListView = (ListView) findViewById(R.id.lv_normal_problem);
        normalProblemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The rows are built as HashMap in onSucceed, and this cast relies on that.
                HashMap<String, String> map = (HashMap<String, String>) adapter.getItemAtPosition(position);
                Intent intent = new Intent(MoreNormalProblem.this, NormalProblemDetailActivity.class);
                intent.putExtra("url", map.get("url"));
                startActivity(intent);
            }
        });
        loadNormalProblems();
    }
}
