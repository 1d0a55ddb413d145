/*
 * Shows the signed-in user's booking records as a list and opens a detail screen for a tapped
 * record. onCreate finds the views, attaches the row click listener and calls loadRecords, which
 * posts the user's app id to the booking list endpoint. The response callback parses each record
 * into a map of strings held in recordList. It then sends message 2 to the Handler, which wraps
 * recordList in a new UserMarkRecordAdapter on the list. The row click reads booktype from the
 * tapped map to choose which detail activity to start.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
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

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.adapter.UserMarkRecordAdapter;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;

public class MarkRecordActivity extends AppCompatActivity {
	/*预约记录界面*/

	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Filled by loadRecords from the response's obj array; each map holds the string keys id,
	 * bookname, createdate, progressflag, progress and booktype.
	 */
	private List<Map> recordList;
	List<Map> records;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 2 is sent only after recordList has been fully rebuilt, so a new adapter
			// over the new list replaces the old one.
			switch (msg.what) {
			case 1:
				loadRecords();
				break;
			case 2:
				Log.e("s==2", "此处执行");
				UserMarkRecordAdapter myAdapter = new UserMarkRecordAdapter(
						recordList, MarkRecordActivity.this);
				listView.setAdapter(myAdapter);
				break;
			default:
				break;
			}
		}
	};

	private void initViews() {
		listView = (ListView) findViewById(R.id.lv_mark_record);
		// 返回上一页
		ImageButton img = (ImageButton) findViewById(R.id.ib_back);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				finish();
			}
		});
		TextView tv = (TextView) findViewById(R.id.title_txt);
		tv.setText("预约记录");

		progressDialog = new ProgressDialog(this);
	}

	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row is read back as a map, and the id and bookname extras come from the
				// keys loadRecords stored.
				HashMap<String, String> map = (HashMap<String, String>) parent
						.getItemAtPosition(position);
				String booktype = map.get("booktype").toString();
				Intent intent = new Intent();
				// booktype "0" opens MarkSuccessActivity with both name and id; "1" opens
				// SuccessSubActivity with only the id.
				if (booktype.equals("0")) {
					intent.setClass(MarkRecordActivity.this,
							MarkSuccessActivity.class);
					intent.putExtra("bookname", map.get("bookname").toString());
					intent.putExtra("id", map.get("id").toString());
				} else if (booktype.equals("1")) {
					intent.setClass(MarkRecordActivity.this,
							SuccessSubActivity.class);
					intent.putExtra("id", map.get("id").toString());
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * 加载预约信息列表
	 */
	private void loadRecords() {

		// A request is made only when checkNetwork returns something other than "88"; otherwise
		// nothing is sent, shown or changed.
		String s = NetworkUtil.checkNetwork(this);
		if (!"88".equals(s)) {
			String url = ServerUrls.BASE + "booking/user/list";

			RequestQueue requestQueue = Http.newRequestQueue(1);
			Map<String, String> params = new HashMap<String, String>();

			SharedPreferences mPrefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
			// When no app id is stored in the user preferences, an empty string is sent as appid.
			String regUserId = mPrefs.getString("appId", "");
			params.put("appid", regUserId);

			// Only page 1 is requested, with a page size of 99; no later page is fetched.
			params.put("pageno", 1 + "");
			params.put("pagesize", "99");
			Logger.logErrorToFile("获取预约记录请求参数：" + params);
			Request request = Http.createStringRequest(url, HttpMethod.POST);
			request.add(params);
			Logger.logErrorToFile("`````预约记录详情:" + UrlUtils.appendParams(url, params));
			// onStart shows the spinner, and both onSucceed and onFinish hide it.
			requestQueue.add(0, request, new ResponseCallback<String>() {
				@Override
				public void onStart(int i) {
					showProgress();
				}

				@Override
				public void onSucceed(int what, Response<String> response) {
					hideProgress();
					// 1.解析rult -> json
					String res = response.get();
					int code = response.getHeaders().getResponseCode();
					Logger.logErrorToFile(code + "");
					// A non-200 status shows the retry toast and leaves the list as it was.
					if (code != 200) {
						Toast.makeText(MarkRecordActivity.this, "网络开小差了，请稍后重试！",
								Toast.LENGTH_SHORT).show();
					} else {
						JSONObject jsonRst = null;
						try {
							jsonRst = new JSONObject(res);
							String status = jsonRst.getString("status");
							Logger.logErrorToFile(status);
							// Status "0" means obj holds the records; "1" shows a fixed failure
							// toast and only logs the server's msg; any other status changes
							// nothing.
							if ("0".equals(status)) {

								Logger.logErrorToFile("0");
								JSONArray jsonArray = jsonRst
										.getJSONArray("obj");
								Logger.logErrorToFile(jsonArray.length() + "");
								// recordList is replaced before the loop; if any record lacks one
								// of the six keys, getString throws, the catch shows the retry
								// toast and message 2 is never sent, so the screen keeps its old
								// adapter.
								recordList = new ArrayList<Map>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject job = jsonArray.getJSONObject(i);
									Map map = new HashMap();
									map.put("id", job.getString("id"));
									map.put("bookname",
											job.getString("bookname"));
									map.put("createdate",
											job.getString("createdate"));
									map.put("progressflag",
											job.getString("progressflag"));
									map.put("progress",
											job.getString("progress"));
									map.put("booktype",
											job.getString("booktype"));
									recordList.add(map);
									Logger.logErrorToFile(listView.toString());
								}
								handler.sendEmptyMessage(2);
							} else if ("1".equals(status)) {
								String msg = jsonRst.getString("msg");
								Toast.makeText(MarkRecordActivity.this,
										"获取预约列表失败", Toast.LENGTH_SHORT).show();
								Logger.logErrorToFile("获取预约列表失败：" + msg);

							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MarkRecordActivity.this, "网络开小差了，请稍后重试！",
									Toast.LENGTH_SHORT).show();
						}

					}

				}

				@Override
				public void onFinish(int what) {
					Logger.logErrorToFile("请求完成");
					hideProgress();
				}

				@Override
				public void onFailed(int what, Response<String> response) {
					Logger.logErrorToFile(response.getException() + "");
				}
			});
		}

	}

	public void showProgress() {

		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("请稍候...");
		progressDialog.setIndeterminate(false);
		// Cancelable, so the user can dismiss the spinner with Back.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public void hideProgress() {
		if (null != progressDialog || progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark_record);

		ActivityHelper.setupWindow(this);

		records = new ArrayList<Map>();
		// initViews must run first: setListeners uses listView, and loadRecords' onStart uses
		// progressDialog, both set there.
		initViews();
		setListeners();

		loadRecords();
		Logger.logErrorToFile("预约记录界面");
	}
}
