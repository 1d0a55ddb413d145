/*
 * Shows one FAQ page in an embedded WebView. The title bar gets a fixed caption, the back button
 * finishes, and the page address is ServerUrls.BASE followed by the url extra.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

/**
 * 常见问题详情：用内嵌浏览器显示该问题的页面
 * 需要的参数：url 问题页面（相对服务器地址）
 */
public class NormalProblemDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_problem_detail);
        ActivityHelper.setupWindow(this);
        ((TextView) findViewById(R.id.title_txt)).setText("常见问题");
        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        Logger.logErrorToFile("常见问题详情：" + url);
        WebView webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // The url extra comes from the "url" field of a row in the FAQ list.
        webView.loadUrl(ServerUrls.BASE + url);
    }
}
