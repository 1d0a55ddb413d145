/*
 * Loads one review booking from the server and shows its result and the applicant's details.
 * onCreate reads the "id" extra into surveyId, looks up the views and posts message 1 to the
 * handler. The handler calls loadSurveyData, which POSTs the id and, in the response callback,
 * copies fields of the JSON "attributes" object into the text views. The callbacks show and
 * dismiss the shared progressDialog, so it must exist before any request starts. The callbacks
 * also write to every view field, so initViews must run first.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

/**
 * 审查成功查看
 */
public class SuccessSubActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Top-bar back button; onClick finishes the activity when it is tapped.
     */
    private ImageButton backButton;
    private TextView subTitleText;
    private TextView resultText;
    private TextView reasonText;
    private TextView personNameText;
    private TextView idCardText;
    private TextView certNumText;
    private TextView certSerialText;
    private TextView phoneText;
    private TextView addressText;
    private TextView workUnitText;
    private TextView nameText;
    private TextView workTimeText;
    private TextView educationText;
    private TextView schoolText;
    private TextView majorText;
    private TextView numbersText;
    private TextView dateText;
    private TextView highestEducationText;
    private TextView highestSchoolText;
    private TextView highestMajorText;
    private TextView highestNumbersText;
    private TextView highestDateText;
    /**
     * Taken from the launching intent's "id" extra in onCreate and sent as the "id" request
     * parameter; getStringExtra gives null when the extra is absent.
     */
    private String surveyId;
    /**
     * Created in onCreate before the first request and shared by showProgress and dismissProgress.
     */
    private ProgressDialog progressDialog;
    /**
     * Row around workUnitText; it is hidden when the server's workUnit is empty or JSON null.
     */
    private LinearLayout workUnitLayout;
    /**
     * Row group for the occupational title fields; it is hidden when occupationalTitle comes back
     * as JSON null.
     */
    private LinearLayout titleLayout;
    private TextView titleText;
    private TextView majorTitleText;
    private TextView departmentTitleText;
    private TextView numberText;
    private TextView timeText;
    private TextView resumeText;

    //Handler用来接受消息
    Handler handler = new Handler() {
        //复写这个方法，用来执行消息
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadSurveyData();
                    break;
            }
        }
    };

    /**
     * Every view lookup the response callback depends on happens here. A missing id in
     * activity_success_sub would leave a field null and fail later, when the data is bound.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);

        TextView titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("审查结果");

        subTitleText = (TextView) findViewById(R.id.sub_title);
        resultText = (TextView) findViewById(R.id.sub_result);
        reasonText = (TextView) findViewById(R.id.sub_yuanyin);

        personNameText = (TextView) findViewById(R.id.sub_mname);
        idCardText = (TextView) findViewById(R.id.sub_midcard);
        schoolText = (TextView) findViewById(R.id.sub_mschool);
        majorText = (TextView) findViewById(R.id.sub_zhuanye);
        numbersText = (TextView) findViewById(R.id.sub_numbers);
        dateText = (TextView) findViewById(R.id.sub_mdate);
        certNumText = (TextView) findViewById(R.id.sub_num);
        certSerialText = (TextView) findViewById(R.id.sub_zsxh);
        phoneText = (TextView) findViewById(R.id.sub_phone);
        addressText = (TextView) findViewById(R.id.sub_address);
        workUnitText = (TextView) findViewById(R.id.sub_work_unit);
        workUnitLayout = (LinearLayout) findViewById(R.id.ll_work_unit);
        nameText = (TextView) findViewById(R.id.sub_name);
        workTimeText = (TextView) findViewById(R.id.sub_work_time);
        educationText = (TextView) findViewById(R.id.sub_education);

        highestEducationText = (TextView) findViewById(R.id.sub_education1);
        highestSchoolText = (TextView) findViewById(R.id.sub_mschool1);
        highestMajorText = (TextView) findViewById(R.id.sub_zhuanye1);
        highestNumbersText = (TextView) findViewById(R.id.sub_numbers1);
        highestDateText = (TextView) findViewById(R.id.sub_mdate1);

        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        this.titleText = (TextView) findViewById(R.id.tv_title); // the field: the local titleText above (title_txt) hides it
        majorTitleText = (TextView) findViewById(R.id.tv_major);
        departmentTitleText = (TextView) findViewById(R.id.tv_department);
        numberText = (TextView) findViewById(R.id.tv_number);
        timeText = (TextView) findViewById(R.id.tv_time);
        resumeText = (TextView) findViewById(R.id.tv_resume);

    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * If the network check returns "88", no request, toast or progress is shown and the views keep
     * their layout defaults.
     */
    private void loadSurveyData() {
        // "88" 表示当前无网络
        if (!"88".equals(NetworkUtil.checkNetwork(this))) {
            RequestQueue queue = Http.newRequestQueue(1);
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", surveyId);
            Request request = Http.createStringRequest(ServerUrls.BASE + "booking/survey/get", HttpMethod.POST);
            request.add(params);
            // The what value 1 is passed back to every callback but none of them reads it.
            queue.add(1, request, new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                    //显示网络访问进度条
                    showProgress();
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    //关闭网络访问进度条
                    dismissProgress();
                    // The body is expected to be JSON with "status", "msg" and, on success, an
                    // "attributes" object.
                    String responseResult = response.get();
                    Logger.logErrorToFile("---资格审查预约成功回返----");
                    try {
                        JSONObject jObject = new JSONObject(responseResult);
                        // getString throws JSONException when a key is missing, and the catch
                        // below turns that into the failure toast. Because every attribute is read
                        // before any setText, one missing key leaves all views unchanged rather
                        // than half filled.
                        String status = jObject.getString("status");
                        String msg = jObject.getString("msg");
                        // Status "0" binds the data, "1" shows a fixed failure toast, and any
                        // other status shows the server's msg text.
                        if ("0".equals(status)) {
                            // 提取数据，为绑定做准备
                            JSONObject attributes = jObject.getJSONObject("attributes");
                            String title = attributes.getString("title");
                            String state = attributes.getString("surveyFlag");
                            String name = attributes.getString("name");
                            String idCard = attributes.getString("idcard");
                            String certNum = attributes.getString("zkzh");
                            String reason = attributes.getString("surveyResult");
                            String certSerial = attributes.getString("zsxh");
                            String phone = attributes.getString("phone");
                            String address = attributes.getString("address");
                            String workUnit = attributes.getString("workUnit");
                            String personName = attributes.getString("certifiName");
                            String workTime = attributes.getString("professionalYears");
                            String education = attributes.getString("firstEdu");
                            String school = attributes.getString("firstUniversity");
                            String major = attributes.getString("firstMajor");
                            String numbers = attributes.getString("firstCertifiNum");
                            String date = attributes.getString("firstGraduationTime");
                            String highestEducation = attributes.getString("highestEdu");
                            String highestSchool = attributes.getString("highestUniversity");
                            String highestMajor = attributes.getString("highestMajor");
                            String highestNumbers = attributes.getString("highestCertifiNum");
                            String highestDate = attributes.getString("highestGraduationTime");
                            String workTitle = attributes.getString("occupationalTitle");
                            String majorTitle = attributes.getString("major");
                            String certifiDepartment = attributes.getString("certifiDepartment");
                            String certifiNum = attributes.getString("certifiNum");
                            String getTime = attributes.getString("getTime");
                            String resume = attributes.getString("resume");

                            nameText.setText(personName);
                            workTimeText.setText(workTime);
                            educationText.setText(education);
                            highestEducationText.setText(highestEducation);
                            highestSchoolText.setText(highestSchool);
                            highestMajorText.setText(highestMajor);
                            highestNumbersText.setText(highestNumbers);
                            highestDateText.setText(highestDate);

                            // Android's org.json getString turns a JSON null into the four-letter
                            // string "null", so this test detects a null title. An empty string
                            // still counts as present here, unlike the workUnit check below.
                            if (workTitle.equals("null")) {
                                titleLayout.setVisibility(View.GONE);
                            } else {
                                titleLayout.setVisibility(View.VISIBLE);
                                titleText.setText(workTitle);
                                majorTitleText.setText(majorTitle);
                                departmentTitleText.setText(certifiDepartment);
                                numberText.setText(certifiNum);
                                timeText.setText(getTime);

                            }

                            resumeText.setText(resume);

                            // 将数据写入字段
                            subTitleText.setText(title);
                            // surveyFlag selects the result line. For example, "3" shows the
                            // not-passed text plus surveyResult as the reason, while "0" to "2"
                            // clear the reason. Any other value leaves both views as they were.
                            if (state.equals("0")) {
                                resultText.setText("提交成功");
                                reasonText.setText("");
                            } else if (state.equals("1")) {
                                resultText.setText("提交成功,审查中");
                                reasonText.setText("");
                            } else if (state.equals("2")) {
                                resultText.setText("审查通过");
                                reasonText.setText("");
                            } else if (state.equals("3")) {
                                resultText.setText("审查未通过");
                                reasonText.setText(reason);
                            }

                            personNameText.setText(name);
                            idCardText.setText(idCard);
                            schoolText.setText(school);
                            majorText.setText(major);
                            numbersText.setText(numbers);
                            dateText.setText(date);
                            certNumText.setText(certNum);
                            certSerialText.setText(certSerial);
                            phoneText.setText(phone);
                            addressText.setText(address);
                            // Hides the row for a JSON null (read as "null") or an empty work
                            // unit. Otherwise it shows the row again, in case an earlier response
                            // had hidden it.
                            if ("null".equals(workUnit) || "".equals(workUnit)) {
                                workUnitLayout.setVisibility(View.GONE);
                            } else {
                                workUnitLayout.setVisibility(View.VISIBLE);
                                workUnitText.setText(workUnit);
                            }

                        } else if ("1".equals(status)) {
                            Toast.makeText(SuccessSubActivity.this, "获取用户预约信息失败", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SuccessSubActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(SuccessSubActivity.this, "获取用户预约信息失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFinish(int what) {
                    // onFinish dismisses again on every completion path, including after onFailed,
                    // which is where a failed request's spinner is cleared.
                    dismissProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // Only a retry toast is shown; nothing re-sends the request automatically.
                    dismissProgress();
                    //显示网络连接失败的提示
                    NetworkUtil.showRetryToast(SuccessSubActivity.this);
                }
            });
        }
    }

    /**
     * The dialog is reconfigured on each call. It is cancelable, and no cancel listener is
     * attached, so closing it with back does not touch the running request.
     */
    public void showProgress() {
        progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null || progressDialog.isShowing()) {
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
        // Order matters here: the dialog and views are set up before the message is sent.
        // sendEmptyMessage only queues it, so loadSurveyData runs after onCreate returns, when
        // bindListeners has already run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_sub);
        ActivityHelper.setupWindow(this);
        progressDialog = new ProgressDialog(this);
        Intent intent = getIntent();
        surveyId = intent.getStringExtra("id");
        initViews();
        handler.sendEmptyMessage(1);
        bindListeners();
    }
}
