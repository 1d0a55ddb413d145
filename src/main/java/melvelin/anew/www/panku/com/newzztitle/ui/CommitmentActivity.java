/*
 * Shows a commitment page signed with the user name stored after real-name auth and with today's
 * date. Agreeing passes the incoming "id" extra on to NoticeActivity and closes this page.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;

public class CommitmentActivity extends AppCompatActivity {

    private TextView nameText;
    private TextView dateText;

    private Button agreeButton;

    private SharedPreferences preferences;

    private String id;

    private String currentDate() {
        // The pattern pads month and day to two digits between the year, month and day characters,
        // in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commitment);
        preferences = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        // Null when the extra is missing; it is forwarded unchanged.
        id = getIntent().getStringExtra("id");
        nameText = (TextView) findViewById(R.id.tv_name);
        dateText = (TextView) findViewById(R.id.tv_date);
        agreeButton = (Button) findViewById(R.id.btn_agree);
        // "userName" is written by CommitAuthNameActivity after a successful auth; without it,
        // only the label is shown.
        nameText.setText("申报人(签名)：" + preferences.getString("userName", ""));

        dateText.setText(currentDate());

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommitmentActivity.this, NoticeActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                // Finishing means Back from NoticeActivity skips this page.
                finish();
            }
        });


    }
}
