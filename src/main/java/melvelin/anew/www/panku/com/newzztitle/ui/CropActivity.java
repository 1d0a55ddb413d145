/*
 * Crops the center square of an image in an activity with no layout. It reads the input and output
 * URIs from the intent and decodes the source with a sample size based on the requested size. Then
 * it cuts the centered square, scales it to that size and writes it as JPEG at quality 90, setting
 * a result and finishing in the same onCreate.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.kevin.crop.UCrop;

import java.io.InputStream;
import java.io.OutputStream;

import melvelin.anew.www.panku.com.newzztitle.util.Logger;

/**
 * 剪切图片：取源图中间的正方形，缩放到要求的大小，写入输出Uri。
 * 由剪切库 com.kevin.crop.UCrop 以请求码 69 启动，参数名用 UCrop 的常量；成功时返回 RESULT_OK 和输出Uri，失败时返回 RESULT_ERROR 和异常。
 */
public class CropActivity extends Activity {

    public static final int RESULT_ERROR = 96;

    /**
     * The stream is closed even if decoding throws. With inJustDecodeBounds set, the call only
     * fills the options and returns null.
     */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri inputUri = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri outputUri = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            //先读尺寸，按要求的大小缩小采样，避免大图占满内存
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(inputUri, options);
            int side = Math.min(options.outWidth, options.outHeight);
            // The target side is the smaller of the two max-size extras. A missing extra defaults
            // to 0, which turns off both the downsampling and the final scaling.
            int size = Math.min(getIntent().getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), getIntent().getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            options.inSampleSize = 1;
            // Example: a 3000x2000 source with size 500 gives side 2000. 2000/2=1000 ≥ 500 gives
            // 2, 2000/4=500 ≥ 500 gives 4, and 2000/8=250 stops, so the image decodes at about
            // 750x500.
            while (size > 0 && side / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap source = decode(inputUri, options);
            side = Math.min(source.getWidth(), source.getHeight());
            // The offsets center the square on the longer side: for 750x500 the crop starts at
            // x=(750-500)/2=125, y=0, with side 500.
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            if (size > 0) {
                square = Bitmap.createScaledBitmap(square, size, size, true);
            }
            OutputStream out = getContentResolver().openOutputStream(outputUri);
            try {
                square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, outputUri));
        } catch (Exception e) {
            Logger.logErrorToFile("剪切图片失败：" + e);
            setResult(RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
