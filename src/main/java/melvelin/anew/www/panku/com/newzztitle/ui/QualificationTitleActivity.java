/*
 * Collects one professional title record (title name, major, issuing department, certificate
 * number and the year and month it was obtained) and passes it on to QualificationResumeActivity.
 * It also forwards the basic and education info strings it received from the previous screen. The
 * month comes from a picker that writes into a text view. On "next", submit checks the fields,
 * fills a TitleInfo, serializes it to JSON with fastjson and sends it along with the two received
 * strings. onCreate registers the screen with AppManager before wiring the views.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import melvelin.anew.www.panku.com.newzztitle.App.AppManager;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.bean.TitleInfo;

/**
 * 职称信息
 */
public class QualificationTitleActivity extends AppCompatActivity implements
        View.OnClickListener {

    private Button nextButton;
    private ImageView backButton;
    private EditText titleInput;
    private EditText majorInput;
    private EditText departmentInput;
    private EditText numberInput;
    private TextView timeText;

    /**
     * Replaced in initViews by the incoming extras; getStringExtra gives null when an extra is
     * absent, so these may be null when forwarded.
     */
    private String basicInfo = "";
    private String educationInfo = "";

    // 格式化时间
    private String formatDate(Date date) {
        // Produces a four-digit year, a hyphen and a two-digit month, with no day, matching the
        // year and month picker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        return sdf.format(date);
    }

    /**
     * Must run after setContentView, because every findViewById here looks in the inflated layout.
     */
    private void initViews() {
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        titleInput = (EditText) findViewById(R.id.et_title);
        majorInput = (EditText) findViewById(R.id.et_major);
        departmentInput = (EditText) findViewById(R.id.et_department);
        numberInput = (EditText) findViewById(R.id.et_number);

        timeText = (TextView) findViewById(R.id.tv_time);
        timeText.setOnClickListener(this);

        basicInfo = getIntent().getStringExtra("BasicInfo");
        educationInfo = getIntent().getStringExtra("EducationInfo");
    }

    private void showTimePicker() {
        // Opens a picker whose selection is formatted by formatDate and shown in timeText; submit
        // later reads the time back from that text view.
        new TimePickerView.Builder(
                QualificationTitleActivity.this, new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date, View v) {
                String time = formatDate(date);
                timeText.setText(time);
            }
        }).setType(new boolean[]{true, true, false, false, false, false})
                .setCancelText("取消").setSubmitText("确定").isCenterLabel(false).build().show();
    }

    private void submit() {
        TitleInfo titleInfo = new TitleInfo();
        // Every value is trimmed, so input made only of spaces counts as empty.
        String name = titleInput.getText().toString().trim();
        String major = majorInput.getText().toString().trim();
        String department = departmentInput.getText().toString().trim();
        String number = numberInput.getText().toString().trim();
        String time = timeText.getText().toString().trim();

        // When all five fields are blank, no prompt appears and an empty TitleInfo is forwarded,
        // so this step can be skipped. When any field is filled, all of them become required.
        if (name.length() == 0 && major.length() == 0
                && department.length() == 0 && number.length() == 0
                && time.length() == 0) {

        } else {
            // Fields are checked in on-screen order; only the first missing one is reported, and
            // the method returns without starting the next screen.
            if (name.length() == 0) {
                Toast.makeText(QualificationTitleActivity.this, "请输入职称",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (major.length() == 0) {
                Toast.makeText(QualificationTitleActivity.this, "请输入专业",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (department.length() == 0) {
                Toast.makeText(QualificationTitleActivity.this, "请输入发证部门",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (number.length() == 0) {
                Toast.makeText(QualificationTitleActivity.this, "请输入证书编号",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (time.length() == 0) {
                Toast.makeText(QualificationTitleActivity.this, "请选择取得时间",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        titleInfo.setName(name);
        titleInfo.setDepartment(department);
        titleInfo.setMajor(major);
        titleInfo.setNumber(number);
        titleInfo.setTime(time);

        // The three extras use the same keys this screen reads in initViews, so the next screen
        // can collect all the earlier steps.
        Intent intent = new Intent(QualificationTitleActivity.this,
                QualificationResumeActivity.class);
        intent.putExtra("BasicInfo", basicInfo);
        intent.putExtra("EducationInfo", educationInfo);
        intent.putExtra("TitleInfo", JSON.toJSONString(titleInfo));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_time:
                showTimePicker();
                break;
            case R.id.btn_next:
                submit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, or the lookups there would find no views.
        setContentView(R.layout.activity_qualification_title);
        AppManager.getInstance().addActivity(this);

        initViews();
    }
}
