/*
 * Confirms that real-name details were submitted: it shows a fixed title and message, and both the
 * back button and the bottom button close the screen.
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

public class AuthNameCommitResponseActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences preferences;
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private TextView resultText;
    private Button goAuthNameButton;
    private LinearLayout successLayout;

    /*
    * 初始化控件
    * */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        resultText = (TextView) findViewById(R.id.tv_authname_result_content);
        goAuthNameButton = (Button) findViewById(R.id.bt_go_authName);
        successLayout = (LinearLayout) findViewById(R.id.activity_success);

        backButton.setOnClickListener(this);
        goAuthNameButton.setOnClickListener(this);
        titleText.setText("提交成功");
        setResultText();
    }

    /*
    * 设置结果文字
    * */
    private void setResultText() {
        resultText.setText("您的实名资料已成功提交，我们将对其进行审核，请耐心等待");
    }

    @Override
    public void onClick(View v) {
        // Both buttons simply finish, returning to whichever screen started this one.
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.bt_go_authName:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        setContentView(R.layout.activity_commit_authname_result);
        ActivityHelper.setupWindow(this);
        initViews();
    }
}
