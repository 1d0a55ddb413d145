/*
 * Lets the user replace their avatar: a photo from the camera or the gallery is cropped to a
 * square, compressed, previewed, and uploaded when the top-right "提交" label is tapped. Camera and
 * gallery results return through onActivityResult under request codes 1 and 0 and both go to
 * startCrop; the crop result arrives under UCrop.REQUEST_CROP and is passed to
 * showCompressedAvatar. Compression sets compressedFile, the only image submitAvatar uploads, and
 * a status "0" reply broadcasts a "refresh" action and closes the activity. cameraFile is saved to
 * and restored from the instance state so a camera result can still be found after the activity is
 * recreated.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.FileBinary;
import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.kevin.crop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.image.ImageCompressor;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

/**
 * 更换头像
 */
public class ChangeUserTXForUser extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;
    /**
     * Shows the old server avatar at start, then each new crop and its compressed result.
     */
    private SimpleDraweeView avatarView;

    private Button takePhotoButton,pickPictureButton; // 打开相机,打开相册

    private LinearLayout popLayout, contentLayout;

    /**
     * The file deletePhotoFile removes after a failed crop.
     */
    private String photoPath;

    private AlertDialog alertDialog;

    /**
     * cameraFile is the capture target handed to the camera app; compressedFile is set only by a
     * successful compression and is what gets uploaded.
     */
    private File cameraFile, compressedFile; // 相机&压缩文件

    /**
     * Always the same file in the cache directory, so every crop overwrites the previous output.
     */
    private Uri cropOutputUri; // 剪切输出uri

    private Uri cropResultUri, compressedUri; // 剪切结果Uri, 压缩结果Uri

    /**
     * Relative path from the "headImgUri" extra; initViews prefixes it with ServerUrls.BASE.
     */
    private String headImgUri; // 之前的头像(默认)

    private ProgressDialog progressDialog; // 等待进度条

    /**
     * 展示剪切结果并压缩
     *
     * @param uri
     * 剪切后的uri
     */
    private void showCompressedAvatar(Uri uri) {
        // cropOutputUri is reused for every crop, so Fresco may still hold the previous image
        // under this URI; evicting it forces the new crop to be decoded and shown.
        Fresco.getImagePipeline().evictFromCache(uri);
        avatarView.setImageURI(uri);

        // The listener is set on the instance returned by getInstance, and compression runs
        // asynchronously: until onResult fires, compressedFile still holds its previous value, or
        // null on a first pick, and a submit in that window uploads that value or reports that no
        // picture was chosen.
        ImageCompressor.getInstance(this).setListener(new ImageCompressor.CompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ImageCompressor.CompressResult result) {
                // Any status other than 1 is taken as success and its output path is used; status
                // 1 leaves the cropped preview and compressedFile unchanged.
                if (result.getStatus() != 1) {
                    compressedFile = new File(result.getOutputPath());
                    try {
                        compressedUri = Uri.fromFile(compressedFile);
                        // Evicting before display makes Fresco decode the file afresh instead of
                        // reusing any cached image under the same URI.
                        Fresco.getImagePipeline().evictFromCache(compressedUri);
                        avatarView.setImageURI(compressedUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).compressAsync(uri.toString(), 600, 800, 100);
    }

    /**
     * 处理剪切失败
     */
    private void handleCropResult(Intent data) {
        // The fixed photo file is deleted whether or not UCrop supplied an error.
        deletePhotoFile();
        // Reads the error from the result intent; when it carries none, a generic message is shown
        // instead.
        Throwable throwable = UCrop.getError(data);
        if (throwable != null) {
            Logger.logError("handleCropError: ", throwable);
            Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        // The top-right label becomes this screen's submit control.
        TextView addTextView = (TextView) findViewById(R.id.tv_top_right);
        addTextView.setVisibility(View.VISIBLE);
        addTextView.setText("提交");
        addTextView.setOnClickListener(this);
        titleText.setText("更换头像");
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        avatarView = (SimpleDraweeView) findViewById(R.id.iv_select_tx);
        // headImgUri is read in onCreate before initViews runs; when the extra is absent the
        // preview keeps its layout default.
        if (headImgUri != null) {
            Uri uri = Uri.parse(ServerUrls.BASE+headImgUri);
            Logger.logDebug(uri.toString());
            avatarView.setImageURI(uri);
        }

        takePhotoButton = (Button) findViewById(R.id.picture_selector_take_photo_btn);
        pickPictureButton = (Button) findViewById(R.id.picture_selector_pick_picture_btn);

        popLayout = (LinearLayout) findViewById(R.id.pop_layout);
        contentLayout = (LinearLayout) findViewById(R.id.activity_change_user_tx);
        backButton.setOnClickListener(this);

        takePhotoButton.setOnClickListener(this);
        pickPictureButton.setOnClickListener(this);
    }


    /**
     * 提交头像
     */
    private void submitAvatar() {
        //网络请求
        String netWorkState = NetworkUtil.checkNetwork(this);
        // When checkNetwork returns "88" nothing is sent and no message is shown here.
        if ("88".equals(netWorkState)) {

        } else {
            RequestQueue mRequestQueue;
            //创建请求队列
            mRequestQueue = Http.newRequestQueue(1);
            final Map<String, String> params = new HashMap<>();
            // Missing stored ids are sent as empty strings.
            params.put("appid", getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", ""));
            params.put("deviceid", getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE).getString("singleId", ""));
            params.put("devicetype", "0");

            Logger.logDebug("提交头像参数：" + params);
            //创建请求的对象。
            Request request;
            // POST to app/edit/headimg carrying the form parameters, then the compressed image
            // under the part name "file".
            request = Http.createStringRequest(ServerUrls.BASE + "app/edit/headimg", HttpMethod.POST);
            //添加请求参数
            request.add(params);
            //上传头像图片
            if (compressedFile != null) {
                request.add("file", new FileBinary(compressedFile));
                Logger.logDebug("提交头像图片校验：图片存在（file）");
                //请求队列开始请求
                mRequestQueue.add(0, request, new ResponseCallback<String>() {

                    @Override
                    public void onStart(int what) {
                        // progressDialog is created in onCreate, so it exists by the time any
                        // request starts.
                        showProgress();//显示进度条
                    }

                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        // The dialog is hidden here and again in onFinish.
                        hideProgress();
                        String result = response.get();
                        Logger.logDebug("提交头像结果回返：" + result);
                        int code = response.getHeaders().getResponseCode();
                        Logger.logDebug("" + code);
                        if (code != 200) {
                            Toast.makeText(ChangeUserTXForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject jsonResult = new JSONObject(result);
                                String status = jsonResult.getString("status");
                                // Status "0" broadcasts an intent with action "refresh" and closes
                                // the screen; status "1" shows the server's msg; any other status
                                // shows nothing and keeps the screen open.
                                if ("0".equals(status)) {
                                    //成功，关闭界面
                                    Toast.makeText(ChangeUserTXForUser.this, "上传成功", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.setAction("refresh");
                                    sendBroadcast(intent);
                                    finish();
                                } else if ("1".equals(status)) {
                                    //失败
                                    String msg = jsonResult.getString("msg");
                                    Toast.makeText(ChangeUserTXForUser.this, msg, Toast.LENGTH_SHORT).show();
                                    Logger.logDebug(msg);
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON, or that lacks "status" or, for status
                                // "1", "msg", ends here with the generic retry message.
                                e.printStackTrace();
                                Toast.makeText(ChangeUserTXForUser.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFinish(int what) {
                        Logger.logDebug("请求完成");
                        hideProgress();//关闭进度条
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        NetworkUtil.showRetryToast(ChangeUserTXForUser.this);
                        Logger.logDebug("" + response.getException());
                    }
                });
            } else {
                Toast.makeText(this, "您尚未选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * 打开摄像头
     */
    private void openCamera() {
        // Only the storage permission is checked, but storage and camera are requested together
        // under code 101, and the camera is not opened in this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The prefix is the current time in yyyyMMddHHmmss form plus "_"; createTempFile adds
            // its own random digits and the ".jpg" suffix.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String imageFileName = timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // Cleared first so a failed createTempFile leaves no earlier capture file behind as
            // the target.
            cameraFile = null;
            try {
                cameraFile = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                Logger.logDebug("" + cameraFile);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "无法创建照片文件，请检查存储", Toast.LENGTH_SHORT).show();
                // Returning here means the camera is never launched without an output file.
                return;
            }
            // The camera app writes the full-size image to cameraFile, and onActivityResult case 1
            // reads that file rather than the returned intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(cameraIntent, 1);
        }
    }

    /**
     * 打开相册
     */
    private void openGallery() {
        // The runtime check is made only on Jelly Bean and later; earlier versions go straight to
        // the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale), 101);
        } else {
            // Request code 0 routes the picked image's content URI to startCrop in
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 0);
        }

    }

    /**
     * 删除本地缓存图片
     */
    private void deletePhotoFile() {
        // photoPath is set in onCreate; a missing file, or a path that is a directory, is left
        // alone.
        File file = new File(photoPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * 正式开始裁剪
     */
    public void startCrop(Uri fileURL) {
        // Crops to a 1:1 square capped at 512 by 512 pixels in CropActivity, writing to
        // cropOutputUri; the result returns under UCrop.REQUEST_CROP, or with
        // CropActivity.RESULT_ERROR on failure.
        UCrop.of(fileURL, cropOutputUri).withAspectRatio(1.0F, 1.0F) // xy轴比例
                .withMaxResultSize(512, 512) //图片大小
                .withTargetActivity(CropActivity.class)
                .start(ChangeUserTXForUser.this);
    }

    /**
     * 请求授权
     * 检查到当前的权限缺失，会首先检查权限是否可以展示提示，如果可以则弹出自定义的提示框
     *
     * @param permission
     * 要请求的权限
     * @param rationale
     * 说明的文字
     * @param requestCode
     * 请求码
     */
    protected void requestPermissionWithRationale(final String permission, final String rationale,
                                                  final int requestCode) {

        // When the platform advises explaining the request first, typically after an earlier
        // denial, the explanation dialog comes first and its OK button issues the same request.
        if (shouldShowRequestPermissionRationale(permission)) {
            // The cancel button gets no listener, so it only closes the dialog.
            showAlertDialog(getString(R.string.permission_title_rationale), rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{permission}, requestCode);
                        }
                    }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * 弹出对话框
     *
     * @param title
     * 标题文字
     * @param message
     * 要提示的内容
     * @param onPositiveButtonClickListener
     * 按下"是"按钮的监听器
     * @param positiveText
     * "是"按钮的文字
     * @param onNegativeButtonClickListener
     * 按下"否"按钮的监听器
     * @param negativeText
     * "否"按钮的文字
     */
    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveText, DialogInterface.OnClickListener onNegativeButtonClickListener,
                                   String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title); // 标题
        builder.setMessage(message); // 内容
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        // builder.show() creates and displays the dialog in one call; the instance is kept in
        // alertDialog.
        alertDialog = builder.show();
    }

    /**
     * 显示进度条
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        // Cancelable, so the back key can close the spinner while the upload carries on.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * 取消进度条显示
     */
    public void hideProgress() {
        if (progressDialog == null && !progressDialog.isShowing()) {
        } else
            progressDialog.dismiss();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK and CropActivity.RESULT_ERROR, such as a cancelled camera
        // or picker, get no handling here beyond the super call.
        if (resultCode == RESULT_OK) {
            Logger.logDebug("resultCode==" + requestCode);
            switch (requestCode) {
                case 1:
                    //相机
                    Uri uri = Uri.fromFile(cameraFile);
                    Logger.logDebug(uri + "-----uri==");
                    startCrop(uri);
                    break;
                case 0:
                    //图库
                    Uri imgUri = data.getData();
                    startCrop(imgUri);
                    break;
                case UCrop.REQUEST_CROP:
                    //剪切成功后回调url
                    cropResultUri = UCrop.getOutput(data);
                    Logger.logDebug("剪切成功回返uri1" + cropResultUri);
                    // getOutput gives null when the result intent carries no output URI; the
                    // preview then stays as it was.
                    if (cropResultUri != null) {
                        showCompressedAvatar(cropResultUri);
                    } else {
                        Toast.makeText(this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } else if (resultCode == CropActivity.RESULT_ERROR) {
            handleCropResult(data); //剪切失败
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.picture_selector_take_photo_btn:
                openCamera();
                break;
            case R.id.picture_selector_pick_picture_btn:
                openGallery();
                break;
            case R.id.ib_back:
                finish();
                break;
            // The top-right "提交" label starts the upload.
            case R.id.tv_top_right:
                submitAvatar();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_tx);
        ActivityHelper.setupWindow(this);
        // Read before initViews, which uses it to show the current avatar.
        headImgUri = getIntent().getStringExtra("headImgUri");
        if (savedInstanceState != null) {
            // Restores the capture target saved in onSaveInstanceState, so onActivityResult case 1
            // can still find the photo after the system recreated the activity while the camera
            // was in front.
            cameraFile = (File) savedInstanceState.getSerializable("cameraFile"); // 相机在前台时界面被回收重建
        }
        // Created before any request can start, since showProgress uses it without a null check.
        progressDialog = new ProgressDialog(this);
        initViews();
        // Set after initViews, which is safe because only a later click can lead to startCrop.
        cropOutputUri = Uri.fromFile(new File(getCacheDir(), "cropImage.jpeg")); // 剪切图片输出uri
        // Fixed name on the external storage root.
        photoPath = Environment.getExternalStorageDirectory() + File.separator + "photo.jpeg";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Counterpart of the restore in onCreate; putSerializable accepts it because File
        // implements Serializable.
        outState.putSerializable("cameraFile", cameraFile);
    }
}
