/*
 * Collects the applicant's resume text as one step of a multi-screen qualification form. It
 * forwards that text, with the three JSON strings this screen received, to
 * QualificationEnclosureActivity. onCreate registers the screen with AppManager, finds the input
 * and points both buttons at the shared onClick, which either closes the screen or checks the
 * input and moves on.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import melvelin.anew.www.panku.com.newzztitle.App.AppManager;
import melvelin.anew.www.panku.com.newzztitle.R;

/**
 * 个人简历（资格审查第三步）
 * 需要的参数：BasicInfo、EducationInfo、TitleInfo（Json字符串），原样传给上传附件页面
 */
public class QualificationResumeActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText resumeInput;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.btn_next:
                // Trimmed first, so input made only of spaces counts as empty and is rejected
                // below.
                String resume = resumeInput.getText().toString().trim();
                if (resume.length() == 0) {
                    Toast.makeText(this, "请输入个人简历", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(this, QualificationEnclosureActivity.class);
                // The earlier steps' extras are copied through unchanged; a missing extra is
                // passed on as null.
                intent.putExtra("BasicInfo", getIntent().getStringExtra("BasicInfo"));
                intent.putExtra("EducationInfo", getIntent().getStringExtra("EducationInfo"));
                intent.putExtra("TitleInfo", getIntent().getStringExtra("TitleInfo"));
                intent.putExtra("Resume", resume);
                // This screen is not finished here, so it stays on the back stack under the next
                // step.
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qualification_resume);
        AppManager.getInstance().addActivity(this);
        ((TextView) findViewById(R.id.title_txt)).setText("个人简历");
        resumeInput = (EditText) findViewById(R.id.et_resume);
        findViewById(R.id.ib_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }
}
