/*
 * Shows the details of one booking whose id arrives as the "id" Intent extra. onCreate stores the
 * id, creates the progress dialog and queues message 1 on the Handler, which calls loadDetail.
 * loadDetail posts the id to the booking detail endpoint, copies the fields of the response's
 * attributes object into this activity's string fields and sends message 2. The Handler's message
 * 2 then shows or hides each optional row and fills the text and image views from those fields.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

public class MarkSuccessActivity extends AppCompatActivity {
	/*请求动态获取个人信息数据*/

	// 姓名，身份证号，手机号，账户证书执照号
	TextView nameView, idCardView, phoneView, bookDateView, titleView,
			postcodeView, addressView, zsbhView;
	private SimpleDraweeView photoView, qrcodeView;
	private ProgressDialog progressDialog;
	LinearLayout backLayout;
	private LinearLayout zsbhLayout, zkzhLayout, yuyueTimeLayout, phoneLayout;
	/**
	 * 展示邮寄方式的相关布局
	 */
	private LinearLayout postAddressLayout;
	private TextView postAddressView;

	private String zkzh, photoUrl, qrcodeUrl;
	private TextView zkzNumView;
	/**
	 * These fields are set only by loadDetail's success path and read by the Handler's message 2;
	 * the string "null" as well as "" marks a value as absent.
	 */
	String name, idCard, bookDate, bookId, phone, title;
	private String zsbh, sbCard, mailFlag, mailAddress;
	String address, announcement;

	String id; // 预约ID
	/**
	 * 进度
	 */
	private TextView progressView;
	private TextView sbNumView;
	private LinearLayout sbNumLayout;
	private SharedPreferences prefs;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				loadDetail(id);
				break;
			case 2:
				Log.e("mark", "mark_postaddressflag==" + mailFlag);
				// 邮寄地址和预约时间的判断
				if ("false".equals(mailFlag)) {
					postAddressLayout.setVisibility(View.GONE);
					yuyueTimeLayout.setVisibility(View.VISIBLE);
				} else if ("true".equals(mailFlag)) {
					yuyueTimeLayout.setVisibility(View.GONE);
					postAddressLayout.setVisibility(View.VISIBLE);

				}
				nameView.setText(name);
				idCardView.setText(idCard);

				// 判断手机号、账户证号、邮寄地址、身份中号、账户证书编号的显示
				if ("null".equals(phone) || "".equals(phone)) {
					// 手机号隐藏
					phoneLayout.setVisibility(View.GONE);
				} else {
					// 手机号显示
					phoneView.setVisibility(View.VISIBLE);
					phoneView.setText(phone);
				}

				// org.json's getString turns a JSON null into the string "null", so each optional
				// field is hidden when it is either "null" or empty.
				if ("null".equals(zkzh) || "".equals(zkzh)) {
					zkzhLayout.setVisibility(View.GONE);
				} else {
					zkzhLayout.setVisibility(View.VISIBLE);
					zkzNumView.setText(zkzh);
				}

				// This runs after the mailFlag check and overrides it: with mailFlag "true" and an
				// empty mailAddress the mailing row ends hidden, and with mailFlag "false" and a
				// non-empty mailAddress it ends visible.
				if ("".equals(mailAddress) || "null".equals(mailAddress)) {
					postAddressLayout.setVisibility(View.GONE);
				} else {
					postAddressLayout.setVisibility(View.VISIBLE);
					postAddressView.setText(mailAddress);
				}
				
				if ("null".equals(sbCard) || "".equals(sbCard)) {
					sbNumLayout.setVisibility(View.GONE);
					sbNumView.setVisibility(View.GONE);
				} else {
					sbNumLayout.setVisibility(View.VISIBLE);
					sbNumView.setText(sbCard);
				}
				if ("null".equals(zsbh) || "".equals(zsbh)) {
					zsbhLayout.setVisibility(View.GONE);
					zsbhView.setVisibility(View.GONE);
				} else {
					zsbhLayout.setVisibility(View.VISIBLE);
					zsbhView.setText(zsbh);
				}
				bookDateView.setText(bookDate);
				titleView.setText(title);
				// postcodeView shows the address field and addressView the announcement field.
				postcodeView.setText(address);
				addressView.setText(announcement);
				// photo and qrcode are paths joined onto ServerUrls.BASE, so a photo value p loads
				// from BASE + p.
				photoView.setImageURI(Uri.parse(ServerUrls.BASE + photoUrl));
				qrcodeView.setImageURI(Uri.parse(ServerUrls.BASE + qrcodeUrl));
				break;
			default:
				break;
			}
		}
	};

	private void loadDetail(String recordId) {
		String s = NetworkUtil.checkNetwork(this);
		if (!"88".equals(s)) {
			String url = ServerUrls.BASE + "booking/user/get";
			RequestQueue requestQueue = Http.newRequestQueue(1);
			Map<String, String> params = new HashMap<String, String>();

			// The id sent is read again from the launching Intent's "id" extra, the same value
			// onCreate stored in id.
			params.put("id", getIntent().getStringExtra("id"));

			Logger.logErrorToFile("预约成功请求参数：" + params);
			Request request = Http.createStringRequest(url, HttpMethod.POST);
			request.add(params);

			requestQueue.add(0, request, new ResponseCallback<String>() {
				@Override
				public void onStart(int i) {
					showProgress();
				}

				@Override
				public void onSucceed(int what, Response<String> response) {
					hideProgress();
					// 1.解析json
					String res = response.get();
					int code = response.getHeaders().getResponseCode();
					Logger.logErrorToFile(code + "");
					// A non-200 status shows the retry toast and leaves every field and view as it
					// was.
					if (code != 200) {
						Toast.makeText(MarkSuccessActivity.this, "网络开小差了，请稍后重试！",
								Toast.LENGTH_SHORT).show();
					} else {
						JSONObject jsonRst = null;
						try {
							jsonRst = new JSONObject(res);
							String status = jsonRst.getString("status");
							Logger.logErrorToFile(status);
							if ("0".equals(status)) {
								// If attributes or any key read below is absent, getString throws
								// and the catch shows the retry toast; fields assigned before the
								// failing key keep their new values, but message 2 is not sent, so
								// the views are not refreshed.
								JSONObject attributes = jsonRst
										.getJSONObject("attributes");

								// bookdate and periodflag are joined with nothing between them, so
								// "D" and "P" show as "DP".
								bookDate = attributes.getString("bookdate")
										+ attributes.getString("periodflag");
								bookId = attributes.getString("id");
								title = attributes.getString("title");
								phone = attributes.getString("phone");
								idCard = attributes.getString("idcard");
								zsbh = attributes.getString("zsbh");
								sbCard = attributes.getString("sbcard");
								mailFlag = attributes.getString("mailfalg");
								mailAddress = attributes
										.getString("mailaddress");
								announcement = attributes
										.getString("announcement");
								address = attributes.getString("address");
								Log.e("mark_address==", address + "");
								name = attributes.getString("name");

								zkzh = attributes.getString("zkzh");
								photoUrl = attributes.getString("photo");
								qrcodeUrl = attributes.getString("qrcode");
								String progressFlag = attributes
										.getString("progressflag");

								// The progress text is set here directly with "!" appended, not
								// through message 2.
								progressView.setText(progressFlag + "!");
								
								
								handler.sendEmptyMessage(2);

							} else if ("1".equals(status)) {
								// Status "1" shows a fixed failure toast and logs only the
								// server's msg; any other status changes nothing.
								String msg = jsonRst.getString("msg");
								Toast.makeText(MarkSuccessActivity.this,
										"获取用户预约信息失败", Toast.LENGTH_SHORT).show();
								Logger.logErrorToFile(msg);
							}
						} catch (JSONException e) {

							Logger.logErrorToFile(e.toString());
							Toast.makeText(MarkSuccessActivity.this, "网络开小差了，请稍后重试！",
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
					// A failed request shows NetworkUtil's retry toast and logs the exception.
					NetworkUtil.showRetryToast(MarkSuccessActivity.this);
					Logger.logErrorToFile(response.getException() + "");
				}
			});
		}
	}

	private void initViews() {
		photoView = (SimpleDraweeView) findViewById(R.id.iv_mark_success_tx);// 用户头像
		backLayout = (LinearLayout) findViewById(R.id.yy_fh);
		qrcodeView = (SimpleDraweeView) findViewById(R.id.iv_mark_success_ewm);// 获取二维码
		nameView = (TextView) findViewById(R.id.lrname);// 获取预约名字
		idCardView = (TextView) findViewById(R.id.lridCard);// 获取身份证号
		phoneView = (TextView) findViewById(R.id.lrphone);// 获取手机号
		zsbhView = (TextView) findViewById(R.id.lrzsnum);
		zkzNumView = (TextView) findViewById(R.id.zkzNum);
		
		sbNumView = (TextView) findViewById(R.id.sb_num);
		sbNumLayout = (LinearLayout) findViewById(R.id.ll_sb_num);
		
		
		bookDateView = (TextView) findViewById(R.id.lrbookdate);// 预约日期
		titleView = (TextView) findViewById(R.id.lrxz);// 权证性质
		postcodeView = (TextView) findViewById(R.id.lryz);// 邮政编码
		addressView = (TextView) findViewById(R.id.lrtxdz);// 通讯地址
		zsbhLayout = (LinearLayout) findViewById(R.id.ll_zsbh);// zsbh布局
		zkzhLayout = (LinearLayout) findViewById(R.id.ll_zkzh);
		// 添加布局判断是否显示
		yuyueTimeLayout = (LinearLayout) findViewById(R.id.ll_yuyue_time);
		// 手机号布局
		phoneLayout = (LinearLayout) findViewById(R.id.ll_rphone);

		// 邮寄地址和地址
		postAddressLayout = (LinearLayout) findViewById(R.id.ll_post_address_po);

		postAddressView = (TextView) findViewById(R.id.tv_post_address);
		progressView = (TextView) findViewById(R.id.tv_mark_prgress);

	}

	/**
	 * 返回上一页
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	public void showProgress() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("请稍候...");
		progressDialog.setIndeterminate(false);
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
		prefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
		setContentView(R.layout.activity_mark_success);
		ActivityHelper.setupWindow(this);
		TextView tv = (TextView) findViewById(R.id.title_txt);
		tv.setText("预约记录");

		// id must be set before message 1 is handled, since the Handler passes it to loadDetail.
		id = getIntent().getStringExtra("id");
		Logger.logErrorToFile("预约成功界面：id=" + id);
		progressDialog = new ProgressDialog(this);
		// The message is queued, not handled in place, so it runs after onCreate returns. By then
		// initViews below has found the views that message 2 and the progressView write need.
		handler.sendEmptyMessage(1);

		initViews();
	}
}
