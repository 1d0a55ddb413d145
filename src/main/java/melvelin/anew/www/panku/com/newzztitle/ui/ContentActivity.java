/*
 * Shows one text item handed over by the starting Intent. The title, time and content extras are
 * read into fields and then written into the header, date and body views; the back button finishes
 * the screen.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;

public class ContentActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private String title;
    private String time;
    private String content;
    private TextView dateView;
    private TextView contentView;

    private void readIntentExtras() {
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        time = getIntent().getStringExtra("time");
    }

    private void initViews() {
        dateView = (TextView) findViewById(R.id.tv_date);
        contentView = (TextView) findViewById(R.id.tv_content);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_txt)).setText(title);

        // Two full-width spaces indent the first line of the body; a missing content extra shows
        // as the text "null" after them.
        contentView.setText("　　"+content);
        dateView.setText(time);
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        ActivityHelper.setupWindow(this);
        // Extras must be read before initViews, which copies the fields into the views; a missing
        // extra leaves its field null.
        readIntentExtras();

        initViews();
    }
}
