/*
 * First data-entry step of the review. onCreate binds the seventeen fields, fills in name and ID
 * card from the user preferences and registers with AppManager. Tapping either time field opens a
 * year-month picker. The next button runs submit, which checks the required fields, treats the
 * optional highest-degree group as all-or-nothing, builds BasicInfo and EducationInfo from trimmed
 * text and passes them as JSON string extras to QualificationTitleActivity.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.App.AppManager;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.bean.BasicInfo;
import melvelin.anew.www.panku.com.newzztitle.bean.EducationInfo;

/**
 * 基本信息和学历信息（资格审查第一步）
 * 需要的参数：id 预约id
 */
public class QualificationBasicActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameInput;
    private EditText idCardInput;
    private EditText phoneInput;
    private EditText addressInput;
    private EditText unitInput;
    private EditText qualificationNameInput;
    private EditText yearsInput;
    private EditText firstEducationInput;
    private EditText firstSchoolInput;
    private EditText firstMajorInput;
    private TextView firstTimeText;
    private EditText firstNumberInput;
    private EditText highestEducationInput;
    private EditText highestSchoolInput;
    private EditText highestMajorInput;
    private TextView highestTimeText;
    private EditText highestNumberInput;

    /**
     * Booking id from the "id" extra, copied into BasicInfo so later steps keep it.
     */
    private String bookId;

    /**
     * Trimming means input made only of spaces counts as empty in every check.
     */
    private String text(TextView view) {
        return view.getText().toString().trim();
    }

    //第一个为空的输入框给出提示，返回是否全部已填
    private boolean checkFilled(TextView[] views, String[] tips) {
        for (int i = 0; i < views.length; i++) {
            if (text(views[i]).length() == 0) {
                Toast.makeText(this, tips[i], Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    // 选择年月
    private void showTimePicker(final TextView timeText) {
        new TimePickerView.Builder(
                QualificationBasicActivity.this, new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {
                // The setType flags turn on only the year and month columns, and the date is
                // formatted as yyyy-MM, so the day is dropped.
                timeText.setText(new SimpleDateFormat("yyyy-MM").format(date));
            }
        }).setType(new boolean[]{true, true, false, false, false, false})
                .setCancelText("取消").setSubmitText("确定").isCenterLabel(false).build().show();
    }

    private void submit() {
        // Required fields are checked in this order: name, ID card, phone, address, years, then
        // the five first-degree fields. Work unit and qualification name are not required.
        if (!checkFilled(new TextView[]{nameInput, idCardInput, phoneInput, addressInput, yearsInput,
                        firstEducationInput, firstSchoolInput, firstMajorInput, firstTimeText, firstNumberInput},
                new String[]{"请输入姓名", "请输入身份证号", "请输入联系电话", "请输入通信地址", "请输入从事专业年限",
                        "请输入第一学历", "请输入第一学历毕业院校", "请输入第一学历专业", "请选择第一学历毕业时间", "请输入第一学历证书编号"})) {
            return;
        }
        //最高学历可不填，填了则须填全
        if ((text(highestEducationInput) + text(highestSchoolInput) + text(highestMajorInput)
                + text(highestTimeText) + text(highestNumberInput)).length() > 0
                && !checkFilled(new TextView[]{highestEducationInput, highestSchoolInput, highestMajorInput,
                        highestTimeText, highestNumberInput}, new String[]{"请输入最高学历", "请输入最高学历毕业院校", "请输入最高学历专业",
                "请选择最高学历毕业时间", "请输入最高学历证书编号"})) {
            // Returns when the highest-degree group is only partly filled. The group is checked
            // only if its five trimmed texts joined together are not empty. For example, entering
            // just a school makes the degree, major, time and number required, and the degree
            // toast appears first.
            return;
        }
        // Values are read again from the views after validation, so each one is the trimmed text
        // that passed the checks.
        BasicInfo basicInfo = new BasicInfo();
        basicInfo.setBookId(bookId);
        basicInfo.setName(text(nameInput));
        basicInfo.setIdCard(text(idCardInput));
        basicInfo.setPhone(text(phoneInput));
        basicInfo.setAddress(text(addressInput));
        basicInfo.setUnit(text(unitInput));
        basicInfo.setQualificationName(text(qualificationNameInput));
        basicInfo.setYears(text(yearsInput));

        EducationInfo educationInfo = new EducationInfo();
        educationInfo.setEducation(text(firstEducationInput));
        educationInfo.setSchool(text(firstSchoolInput));
        educationInfo.setMajor(text(firstMajorInput));
        educationInfo.setTime(text(firstTimeText));
        educationInfo.setNumber(text(firstNumberInput));
        // If the highest-degree group was left blank, these five are empty strings and are still
        // sent.
        educationInfo.setEducation1(text(highestEducationInput));
        educationInfo.setSchool1(text(highestSchoolInput));
        educationInfo.setMajor1(text(highestMajorInput));
        educationInfo.setTime1(text(highestTimeText));
        educationInfo.setNumber1(text(highestNumberInput));

        // This screen stays open behind the next step; it was registered with AppManager in
        // onCreate so finishAll can close it.
        Intent intent = new Intent(QualificationBasicActivity.this, QualificationTitleActivity.class);
        // Both beans travel as fastjson strings under the keys "BasicInfo" and "EducationInfo",
        // and the next screen reads them by those keys.
        intent.putExtra("BasicInfo", JSON.toJSONString(basicInfo));
        intent.putExtra("EducationInfo", JSON.toJSONString(educationInfo));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            // Both time views are TextViews, and their values are set by the picker.
            case R.id.tv_first_time:
                showTimePicker(firstTimeText);
                break;
            case R.id.tv_highest_time:
                showTimePicker(highestTimeText);
                break;
            case R.id.btn_next:
                submit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qualification_basic);
        AppManager.getInstance().addActivity(this);
        bookId = getIntent().getStringExtra("id");
        ((TextView) findViewById(R.id.title_txt)).setText("基本信息");
        nameInput = (EditText) findViewById(R.id.et_name);
        idCardInput = (EditText) findViewById(R.id.et_id_card);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        addressInput = (EditText) findViewById(R.id.et_address);
        unitInput = (EditText) findViewById(R.id.et_unit);
        qualificationNameInput = (EditText) findViewById(R.id.et_qualification_name);
        yearsInput = (EditText) findViewById(R.id.et_years);
        firstEducationInput = (EditText) findViewById(R.id.et_first_education);
        firstSchoolInput = (EditText) findViewById(R.id.et_first_school);
        firstMajorInput = (EditText) findViewById(R.id.et_first_major);
        firstTimeText = (TextView) findViewById(R.id.tv_first_time);
        firstNumberInput = (EditText) findViewById(R.id.et_first_number);
        highestEducationInput = (EditText) findViewById(R.id.et_highest_education);
        highestSchoolInput = (EditText) findViewById(R.id.et_highest_school);
        highestMajorInput = (EditText) findViewById(R.id.et_highest_major);
        highestTimeText = (TextView) findViewById(R.id.tv_highest_time);
        highestNumberInput = (EditText) findViewById(R.id.et_highest_number);

        //姓名、身份证号取实名信息
        SharedPreferences prefs = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        // If no name or ID card is stored, the matching field starts empty.
        nameInput.setText(prefs.getString("userName", ""));
        idCardInput.setText(prefs.getString("idCard", ""));

        findViewById(R.id.ib_back).setOnClickListener(this);
        firstTimeText.setOnClickListener(this);
        highestTimeText.setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }
}
