/*
 * Shows the fixed safety-manual screen in portrait with its title, and closes it when the back
 * button is tapped.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;

/**
 * 注册须知：安全用户手册
 */
public class RegisterKnowsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_knows);
        // Called after setContentView; here it only fixes the screen to portrait.
        ActivityHelper.setupWindow(this);
        ((TextView) findViewById(R.id.title_txt)).setText("安全用户手册");
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
