/*
 * Shows a paged list of notices fetched from the server in an XListView. loadPage posts the appid,
 * a page index and a page size of 3 to booking/notices, turns the JSON "obj" array into maps and
 * fills an inner adapter. Pull-to-refresh and load-more send messages 5 and 4 to a Handler, which
 * resets or advances currentPage before calling loadPage. Tapping a row opens
 * GongGaoDetailActivity with that notice's title and link, and the fragment cancels its latest
 * request queue when it becomes hidden.
 */
package melvelin.anew.www.panku.com.newzztitle.fragment;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;
import com.facebook.drawee.view.SimpleDraweeView;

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
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.ui.GongGaoDetailActivity;
import melvelin.anew.www.panku.com.newzztitle.view.xListView.XListView;

public class NoticeFragment extends Fragment {

	XListView listView;
	/**
	 * getInstance returns this field when it is set and otherwise a new fragment, which it does
	 * not store.
	 */
	private static NoticeFragment instance;

	public static NoticeFragment getInstance() {
		return instance == null ? new NoticeFragment() : instance;
	}

	private List<Map> items;
	private LinearLayout emptyView;
	private NoticeAdapter adapter;
	private Context context;
	private ProgressDialog progressDialog;
	private RequestQueue requestQueue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the container does not apply the root's layout_*
		// attributes.
		View view = inflater.inflate(R.layout.fragment_gg, null);
		listView = (XListView) view.findViewById(R.id.list_gg);
		emptyView = (LinearLayout) view.findViewById(R.id.ll_no_record);
		// The application context is used for the network check, shared preferences, toasts and
		// intents; the dialog below takes the activity instead.
		context = App.appContext;
		progressDialog = new ProgressDialog(getActivity());
		// The first page is requested at once, and its success is what creates the adapter and the
		// items list.
		loadPage(1);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// The reload happens through the handler, but the notify and finishRefresh calls
				// run immediately, before any response arrives, so the header stops spinning
				// straight away.
				handler.sendEmptyMessage(5);
				// adapter stays null until a first page has loaded (e.g. offline); the load-more footer
				// only shows once it is set.
				if (adapter != null) adapter.notifyDataSetChanged();
				finishRefresh();
			}

			@Override
			public void onLoadMore() {
				// Message 4 increments currentPage before loading, and the rows that come back are
				// appended to the current list.
				handler.sendEmptyMessage(4);
				adapter.notifyDataSetChanged();
				finishRefresh();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, GongGaoDetailActivity.class);
				Logger.logErrorToFile(""+(position-1));
				// Positions here are shifted by one relative to items, so tapping position 1 opens
				// items.get(0); both "title" and "link" must be non-null.
				intent.putExtra("title", items.get(position-1).get("title").toString());
				intent.putExtra("link", items.get(position-1).get("link").toString());
				startActivity(intent);
			}

		});
		return view;

	}

	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);
		// Only hiding does anything beyond logging: it cancels what is pending in the most
		// recently created queue, and becoming visible does not reload.
		if (isVisible) {
			
			Logger.logErrorToFile("ggfremment可见");
			
		} else {
			
			Logger.logErrorToFile("ggfremment不可见");
			if (requestQueue != null) {
				requestQueue.cancelAll();
			}
			
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}

	/**
	 * Dispatches the refresh (5) and load-more (4) requests onto the thread that created the
	 * fragment; any other message code is ignored.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4:
				// Pre-increment: the first load-more asks for page 2, and currentPage keeps that
				// value even if the request fails or returns no rows.
				loadPage(++currentPage);
				break;
			case 5:
				currentPage = 1;
				loadPage(1);
				break;
				
			}
		}
	};

	/**
	 * Last page requested; it is changed only by the handler cases above.
	 */
	int currentPage = 1;

	/**
	 * Stops both the header and footer animations, whichever one triggered, and stamps the current
	 * local time in the header.
	 */
	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss ");
		Date date = new Date(System.currentTimeMillis());
		listView.setRefreshTime(format.format(date));
	}

	/**
	 * Asks for one page, 3 entries long: page 1 starts a new list and adapter, later pages are
	 * appended to it.
	 */
	private void loadPage(int page) {
		// "88" means no network connection
		if ("88".equals(NetworkUtil.checkNetwork(context))) {
			return;
		}
		// A new queue is created on every call and overwrites the field, so setUserVisibleHint can
		// cancel only the latest one.
		requestQueue = Http.newRequestQueue(1);
		Request request = null;
		String url_noticelist = ServerUrls.BASE + "booking/notices";
		HashMap<String, String> params = new HashMap<String, String>();
		// The appid comes from the user prefs and falls back to an empty string when none is
		// stored.
		params.put("appid", context.getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE)
				.getString("appId", ""));
		params.put("pageindex", page+"");
		params.put("pagesize", "3");
		Logger.logErrorToFile("公告fragment请求参数:" + params);
		request = Http.createStringRequest(url_noticelist, HttpMethod.POST);
		request.add(params);
		Logger.logErrorToFile("资讯列表" + UrlUtils.appendParams(url_noticelist, params));

		// The request is added with what = 0, the value that the callbacks below receive as i.
		requestQueue.add(0, request, new ResponseCallback<String>() {
			/**
			 * 开始访问
			 */
			@Override
			public void onStart(int i) {
				showProgress();
			}

			/**
			 * 访问成功
			 */
			@Override
			public void onSucceed(int i, Response<String> response) {
				dismissProgress();
				String result = response.get();
				Logger.logErrorToFile("公告fragment结果回返：" + result);
				int statusCode = response.getHeaders().getResponseCode();
				Logger.logErrorToFile(statusCode + "");
				// A non-200 status only shows a toast; the body is not parsed and the list is left
				// unchanged.
				if (statusCode != 200) {
					Toast.makeText(NoticeFragment.this.context, "网络开小差了，请稍后重试！",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String status = jsonObject.getString("status");
						Logger.logErrorToFile(status);
						// Status "0" fills the list and "1" toasts and logs the server's msg; any
						// other status changes nothing.
						if ("0".equals(status)) {
							Logger.logErrorToFile("0");
							JSONArray array = jsonObject.getJSONArray("obj");
							Logger.logErrorToFile(array.length() + "");
							// Page 1 replaces both the list and the adapter, so a refresh drops
							// every row loaded before; later pages append to the list created by
							// page 1.
							if (page == 1) listView.setAdapter(adapter = new NoticeAdapter(items = new ArrayList<Map>(), context));
							for (int j = 0; j < array.length(); j++) {
								JSONObject object = array.getJSONObject(j);
								Map<String, String> map = new HashMap<String, String>();
								map.put("id", object.getString("id"));
								map.put("title", object.getString("title"));
								map.put("link", object.getString("link"));
								// Only the first 10 characters of createdate are kept; a shorter
								// value throws StringIndexOutOfBoundsException, which the
								// JSONException catch below does not handle.
								map.put("createdate", object.getString("createdate").substring(0, 10));
								// The image field is a path appended to ServerUrls.BASE to form a
								// full URL.
								map.put("imgurl", ServerUrls.BASE+object.getString("img"));
								items.add(map);
							}

							Logger.logErrorToFile(items.toString());
							// The empty view shows only while the list itself is empty.
							if (items.size() == 0) {
								emptyView.setVisibility(View.VISIBLE);
							} else {
								emptyView.setVisibility(View.GONE); // 否则翻到空页后"暂无公告"一直留在列表上方
								adapter.notifyDataSetChanged();
							}
						} else if ("1".equals(status)) {
							String msg = jsonObject.getString("msg");
							Toast.makeText(NoticeFragment.this.context,
									"获取公告列表失败", Toast.LENGTH_SHORT).show();
							Logger.logErrorToFile(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			/**
			 * 访问失败
			 */
			@Override
			public void onFailed(int i, Response<String> response) {
				// Failure only shows a retry toast; currentPage and items stay as they were.
				NetworkUtil.showRetryToast(context);
				Logger.logErrorToFile(response.getException() + "");
			}

			/**
			 * 访问完成
			 */
			@Override
			public void onFinish(int i) {
				Logger.logErrorToFile("请求完成");
				// The dialog is dismissed here after both success and failure, in addition to the
				// dismiss in onSucceed.
				dismissProgress();
			}

		});
	}

	/**
	 * The inner adapter is created with the same list object that the fragment assigns to items,
	 * so rows appended in loadPage show up after notifyDataSetChanged.
	 */
	class NoticeAdapter extends BaseAdapter {

		List<Map> items;
		Context context;
		LayoutInflater inflater;

		public NoticeAdapter(List<Map> items, Context context) {
			this.items = items;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(
						R.layout.item_gg, parent, false);
			}

			SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.iv_gg_img);
			TextView tx = (TextView) view.findViewById(R.id.item_ggtxt);
			TextView tx_size = (TextView) view.findViewById(R.id.tv_time);
			// The image view loads the URL asynchronously, so the row returns before the picture
			// appears.
			img.setImageURI(Uri.parse(items.get(position).get("imgurl").toString()));
			tx.setText(items.get(position).get("title").toString());
			tx_size.setText(items.get(position).get("createdate").toString());
			return view;
		}

	}

	/**
	 * 显示进度条，正在...
	 */
	public void showProgress() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("请稍候...");
		progressDialog.setIndeterminate(false);
		// Being cancelable lets the user dismiss the dialog, which does not cancel the request.
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * 隐藏进度条
	 */
	public void dismissProgress() {
		if (progressDialog != null || progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
