/*
 * Shows one server image full screen in a Fresco SimpleDraweeView. The address is built by
 * appending the imgUri extra to ServerUrls.BASE, and tapping the image closes the screen.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

/**
 * 全屏查看大图，点击图片关闭
 * 需要的参数：imgUri 图片地址（相对服务器地址）
 */
public class LargeImgActivityForUser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_large_img);
        ActivityHelper.setupWindow(this);
        String imgUri = getIntent().getStringExtra("imgUri");
        Logger.logErrorToFile("查看大图：" + imgUri);
        SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.iv_large_img);
        imageView.setImageURI(Uri.parse(ServerUrls.BASE + imgUri));
        // The whole image acts as the close control; a tap anywhere on it finishes the activity.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
