// Stand-in for Fresco's SimpleDraweeView: an ImageView that shows the image at its URI, loaded off the main thread
// (http(s) through HttpURLConnection; file, content and android.resource through the ContentResolver).
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each load runs on one of two daemon threads and is applied on the main thread only if the view
 * still shows that URI; unlike Fresco, there is no memory or disk cache and no fade-in.
 */
public class SimpleDraweeView extends ImageView {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SimpleDraweeView");
            t.setDaemon(true);
            return t;
        }
    });
    private Uri uri;
    private DraweeController controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        // The stored controller is left unchanged here, so getController still returns the earlier
        // one, while Fresco's setImageURI builds and sets a new controller.
        load(uri, null);
    }

    public DraweeController getController() {
        return controller;
    }

    public void setController(DraweeController controller) {
        this.controller = controller;
        load(controller == null ? null : controller.request.getSourceUri(),
                controller == null ? null : controller.request.getResizeOptions());
    }

    private void load(final Uri uri, final ResizeOptions resize) {
        this.uri = uri;
        setImageDrawable(null);
        if (uri == null) return;
        final Context context = getContext();
        LOADER.execute(new Runnable() {
            public void run() {
                final Bitmap bitmap = decode(context, uri, resize);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (uri.equals(SimpleDraweeView.this.uri) && bitmap != null) setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private static Bitmap decode(Context context, Uri uri, ResizeOptions resize) {
        try {
            byte[] data;
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(30000);
                try {
                    if (conn.getResponseCode() != 200) return null;
                    data = read(conn.getInputStream());
                } finally {
                    conn.disconnect();
                }
            } else {
                data = read(context.getContentResolver().openInputStream(uri));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (resize != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= resize.width && options.outHeight / (sample * 2) >= resize.height) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
