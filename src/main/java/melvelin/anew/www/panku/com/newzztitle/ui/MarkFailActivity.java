/*
 * Shows why a booking failed: the "status" extra picks the explanation text, and two statuses also
 * hide the button that leads to name authentication. Both buttons on the screen only close the
 * activity.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;

/**
 * @ClassName: MarkFailActivity
 * @Description: 预约失败原因
 */

public class MarkFailActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleText, failTitle, failContent;
    private RelativeLayout rootLayout;
    private LinearLayout successLayout;
    /**
     * Read from the "status" extra in onCreate and may be null if the extra is absent.
     */
    private String status;
    private Button authButton;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        setContentView(R.layout.activity_mark_fail);
        ActivityHelper.setupWindow(this);
        status = getIntent().getStringExtra("status");
        Logger.logDebug("打开预约失败界面：状态：" + status);

        initViews();
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        failTitle = (TextView) findViewById(R.id.tv_mark_fail_title);
        failContent = (TextView) findViewById(R.id.tv_mark_fail_content);
        authButton = (Button) findViewById(R.id.bt_go_authName);
        successLayout = (LinearLayout) findViewById(R.id.activity_success);
        backButton.setOnClickListener(this);
        authButton.setOnClickListener(this);
        titleText.setText("预约失败");
        // showFailReason runs after the views are looked up, because it writes to failTitle,
        // failContent and authButton.
        showFailReason();
    }

    private void showFailReason() {

        // Every branch sets the same title; only the content text changes. Only "450503" and
        // "450502" hide the auth button. "1", "450303" and any other value, including a null
        // status, leave it visible, and the last branch covers null and unknown values.
        if ("450503".equals(status)) {
            failTitle.setText("很抱歉，预约失败！");
            failContent.setText("您不在预约人员列表。");
            authButton.setVisibility(View.GONE);
        }else if ("450502".equals(status)) {
            failTitle.setText("很抱歉，预约失败！");
            failContent.setText("用户已添加过预约，但非本账号办理。");
            authButton.setVisibility(View.GONE);
        }else if ("1".equals(status)) {
            failTitle.setText("很抱歉，预约失败！");
            failContent.setText("获取预约信息失败");
        } else if ("450303".equals(status)){
            failTitle.setText("很抱歉，预约失败！");
            failContent.setText("预约人员已满");
        }else {
            failTitle.setText("很抱歉，预约失败！");
            failContent.setText("该预约已失效");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            // The auth button does the same as back: it only finishes this activity.
            case R.id.bt_go_authName:
                finish();
                break;
        }
    }
}
