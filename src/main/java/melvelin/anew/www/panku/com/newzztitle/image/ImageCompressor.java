/*
 * Shrinks an image given by URI into a JPEG file in the app cache directory. compressAsync takes
 * the current listener, calls onStart on the caller's thread, runs compress on a new thread and
 * posts the CompressResult back through a main-looper Handler. compress decodes twice: first only
 * the bounds, to choose a power-of-two sample size, then the pixels. After that it scales exactly
 * so that both sides fit within the limits. The singleton holds the application context.
 */
package melvelin.anew.www.panku.com.newzztitle.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import melvelin.anew.www.panku.com.newzztitle.util.Logger;

/**
 * 图片压缩：在工作线程里把图片缩到给定宽高以内并存为 JPEG，回调在主线程
 */
public class ImageCompressor {
    /**
     * Created on the first getInstance call and shared after that, along with whatever listener
     * was last set on it.
     */
    private static ImageCompressor instance;

    private final Context context;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private CompressListener listener;

    private ImageCompressor(Context context) {
        // The application context lets the singleton outlive the activity that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageCompressor getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCompressor(context);
        }
        return instance;
    }

    public ImageCompressor setListener(CompressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * @param sourceUri 图片的 file:// 或 content:// 地址
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @param quality   JPEG 质量（0-100）
     */
    public void compressAsync(final String sourceUri, final int maxWidth, final int maxHeight, final int quality) {
        // The listener is copied now, so a later setListener call does not redirect this job's
        // callbacks.
        final CompressListener callback = listener;
        callback.onStart();
        new Thread() {
            @Override
            public void run() {
                final CompressResult result = compress(sourceUri, maxWidth, maxHeight, quality);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }.start();
    }

    private CompressResult compress(String sourceUri, int maxWidth, int maxHeight, int quality) {
        try {
            Uri uri = Uri.parse(sourceUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more would still meet a limit. For a
            // 4000x3000 image with limits 1000x1000: 4000/2=2000 ≥ 1000 gives 2; 4000/4=1000 ≥
            // 1000 gives 4; at 8, 4000/8=500 and 3000/8=375 are both below the limits, so it stops
            // at 4 and decodes about 1000x750.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return new CompressResult(1, null);
            }
            // Exact fit after sampling. For 1000x750 with limits 1000x1000, scale = min(1,
            // min(1.0, 1.33)) = 1, so nothing is resized; the cap at 1 means an image is never
            // enlarged.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                // Math.max(1, ...) keeps a very thin image from getting a zero width or height.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            }
            // A timestamp in the name gives each call its own file; this class never deletes these
            // files.
            File out = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            stream.close();
            return new CompressResult(0, out.getPath());
        } catch (Exception e) {
            Logger.logErrorToFile("图片压缩失败：" + e.toString());
            return new CompressResult(1, null);
        }
    }

    public interface CompressListener {
        void onStart();

        void onResult(CompressResult result);
    }

    /**
     * 压缩结果：status 0 成功，1 失败
     */
    public static class CompressResult {
        private final int status;

        private final String outputPath;

        public CompressResult(int status, String outputPath) {
            this.status = status;
            this.outputPath = outputPath;
        }

        public int getStatus() {
            return status;
        }

        public String getOutputPath() {
            return outputPath;
        }
    }
}
