/*
 * Collects a real name, an 18-character ID number and a photo, then posts them as one multipart
 * request to the auth endpoint. Tapping the image opens a picker dialog. Its camera or gallery
 * choice starts an activity for result, and onActivityResult hands the chosen Uri to
 * compressImage, which sets imageFile to the compressed copy. The commit button validates the
 * fields and posts message 0 to the handler, which calls submitAuth on the main thread. On a
 * success status the user preferences get the auth flag, name and ID number, a "refresh" broadcast
 * goes out, and the screen moves on to AuthNameCommitResponseActivity.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.image.ImageCompressor;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.PhoneValidator;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.view.PhotoPickerDialog;

public class CommitAuthNameActivity extends AppCompatActivity implements View.OnClickListener, PhotoPickerDialog.PhotoPickerListener {

    /**
     * Replaced by a new one-worker queue on every submitAuth call; the auth request is queued
     * under the what value 0.
     */
    private RequestQueue requestQueue;

    private LinearLayout authLayout;
    private ImageButton backButton;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private ImageView smImageView;
    private EditText nameEdit;
    private EditText idCardEdit;
    private EditText nicknameEdit;
    private Button commitButton;

    // 实名身份证图片
    private File imageFile;
    /**
     * Uri of the latest gallery pick or camera shot; it is not cleared, so a later cancelled
     * result leaves the earlier one in place.
     */
    private Uri imageUri;

    /**
     * File the camera writes into. It is saved to and restored from the instance state bundle, so
     * onActivityResult can still find it if the activity is recreated while the camera is in
     * front.
     */
    private File tempImageFile;
    // 图片选择器
    private PhotoPickerDialog pictureSelector;
    private ContentResolver contentResolver;

    private LinearLayout nameLayout;

    /**
     * Copied from the edit texts in onClick just before submitAuth runs; idCard is already
     * uppercased there.
     */
    private String name;
    private String idCard;

    /**
     * Created in initViews, shown when the request starts and dismissed from both onSucceed and
     * onFinish.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the most recent dialog built by showAlertDialog.
     */
    private AlertDialog alertDialog;

    /**
     * 根据Uri压缩图片
     */
    private void compressImage(Uri uri) {
        // The listener is set on the shared ImageCompressor instance right before compressAsync,
        // so the result arrives later and asynchronously. A submit made before then still sees the
        // previous imageFile, or null.
        ImageCompressor.getInstance(this).setListener(new ImageCompressor.CompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ImageCompressor.CompressResult compressResult) {
                // Any status other than 1 counts as usable output. imageFile is set before the
                // bitmap is decoded, so it stays set for upload even if loading the preview
                // throws.
                if (compressResult.getStatus() != 1) {
                    // 设置图片地址
                    imageFile = new File(compressResult.getOutputPath());
                    try {
                        //根据Uri
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imageFile));

                        //用压缩的图片拿来展示
                        smImageView.setImageBitmap(bitmap);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }).compressAsync(uri.toString(), 600, 800, 100);
    }

    /**
     * Must run after setContentView. It wires back, commit and the photo view to this activity's
     * onClick.
     */
    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ib_back);
        titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("实名认证");
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        smImageView = (ImageView) findViewById(R.id.iv_smimg);
        nameEdit = (EditText) findViewById(R.id.et_real_name);
        nameLayout = (LinearLayout) findViewById(R.id.ll_real_name);
        idCardEdit = (EditText) findViewById(R.id.et_user_cardNum);
        nicknameEdit = (EditText) findViewById(R.id.et_user_nc);
        commitButton = (Button) findViewById(R.id.bt_commit_smrz);
        authLayout = (LinearLayout) findViewById(R.id.activity_shimingrz);
        backButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        smImageView.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
    }

    /**
     * Checks the name and ID number again, even though onClick already did, then builds the form
     * fields. A request is queued only when a compressed photo is present.
     */
    private void submitAuth() {
        String result = NetworkUtil.checkNetwork(this);
        // Returns silently when the network check yields "88"; no toast is shown here.
        if ("88".equals(result)) {
            return;
        }
        requestQueue = Http.newRequestQueue(1);
        HashMap<String, String> params = new HashMap<>();

        SharedPreferences preferences = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        String appId = preferences.getString("appId", "");
        params.put("appid", appId);

        // A null or empty name both fall through to the else branch, because "".equals(null) is
        // false and the null check then fails.
        if (!"".equals(name) && name != null) {

            params.put("name", name);
        } else {
            Toast.makeText(CommitAuthNameActivity.this, "请输入您的真实姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!"".equals(idCard) && idCard != null) {
            //将身份证中的小写的X改大写
            idCard = idCard.toUpperCase();
            if (idCard.matches("\\d{17}[\\dX]")) {
                params.put("idcard", idCard);
            } else {
                Toast.makeText(CommitAuthNameActivity.this, "请输入有效的身份证号", Toast.LENGTH_SHORT).show();
                return;
            }

        } else {
            Toast.makeText(CommitAuthNameActivity.this, "请输入您的身份证号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The device id comes from the device preferences under "singleId" and falls back to an
        // empty string; devicetype is always sent as "0".
        SharedPreferences preferences1 = getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE);
        String deviceId = preferences1.getString("singleId", "");
        params.put("deviceid", deviceId);
        params.put("devicetype", "0");
        // Only the parameter keys are logged, not their values.
        Logger.logErrorToFile("实名提交参数：" + params.keySet());
        Request request = Http.createStringRequest(ServerUrls.BASE + "app/auth", HttpMethod.POST);
        request.add(params);
        String url = ServerUrls.BASE + "app/auth";
        Logger.logErrorToFile("`````实名认证:" + url);
        // The photo is attached as a "file" part next to the form fields; without imageFile the
        // request object is built but never queued.
        if (imageFile != null) {
            request.add("file", new FileBinary(imageFile));
            Logger.logErrorToFile("实名提交图片校验：" + imageFile);
            //实名认证请求队列 0-实名提交
            requestQueue.add(0, request, new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                    showProgress();
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    hideProgress();
                    String msg = response.get();
                    Logger.logErrorToFile(msg);
                    //响应码
                    int resultCode = response.getHeaders().getResponseCode();
                    Logger.logErrorToFile(resultCode + "");
                    if (resultCode != 200) {
                        Toast.makeText(CommitAuthNameActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            String status = jsonObject.getString("status");
                            Logger.logErrorToFile(status);
                            // status is read as a string. "0" takes the success path, "1" shows
                            // the server's "msg" text, "2" shows a generic failure toast, and any
                            // other value changes nothing.
                            if (("0").equals(status)) {//用户实名认证成功  状态为0

                                //发送刷新广播
                                Intent intent = new Intent();
                                intent.setAction("refresh");
                                sendBroadcast(intent);

                                Logger.logErrorToFile("0");

                                // commit() writes synchronously before the next screen starts.
                                // CommitmentActivity later reads "userName" for its signature
                                // line. The stored name comes from the edit text at response time,
                                // not from the name field.
                                SharedPreferences sp = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
                                //存储 实名认证flag 以及 名字 和身份证号码
                                sp.edit()
                                        .putString("smFlag", "1")
                                        .putString("userName", nameEdit.getText().toString())
                                        .putString("idCard", idCard)
                                        .commit();

                                Intent intent1 = new Intent(CommitAuthNameActivity.this, AuthNameCommitResponseActivity.class);
                                startActivity(intent1);
                                // Finishing means Back from the result screen does not return to
                                // this form.
                                finish();

                            } else if (("1").equals(status)) {//用户实名认证失败  状态为1
                                String errorTxt = jsonObject.getString("msg");
                                Toast.makeText(CommitAuthNameActivity.this, errorTxt, Toast.LENGTH_SHORT).show();
                            } else if (("2").equals(status)) {
                                Toast.makeText(CommitAuthNameActivity.this, "提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks "status" or "msg", ends here with
                            // the generic toast.
                            e.printStackTrace();
                            Toast.makeText(CommitAuthNameActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onFinish(int what) {
                    Logger.logErrorToFile("请求完成");
                    // onFinish also closes the progress dialog, which covers the failure path
                    // where onFailed does not.
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    NetworkUtil.showRetryToast(CommitAuthNameActivity.this);
                    Logger.logErrorToFile(response.getException() + "");
                }
            });

        } else {

            Toast.makeText(CommitAuthNameActivity.this, "请上传照片!", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * 打开摄像头,拍照获取图片
     */
    private void openCamera() {
        // Only CAMERA is checked, yet both storage write and camera are requested with code 101.
        // This call only asks and returns; the user must choose the camera again to open it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(CommitAuthNameActivity.this, "打开相机需要相关权限，请到设置中添加！", Toast.LENGTH_SHORT).show();
            //请求权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
        } else {
            // 关闭图片选择器
            pictureSelector.dismiss();
            //启动系统相机的意图
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //创建文件名格式  日期格式
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdfDate.format(new Date());
            String probs = date + "_";//文件名格式

            //得到指定存储路径
            File albumFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // Reset first so a failed create leaves no stale file behind from a previous shot.
            tempImageFile = null;
            try {
                tempImageFile = File.createTempFile(probs, ".jpg", albumFile);
                Logger.logErrorToFile("" + tempImageFile);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(CommitAuthNameActivity.this, "无法创建照片文件，请检查存储", Toast.LENGTH_SHORT).show();
                return;
            }
            // The file Uri is passed as EXTRA_OUTPUT so the camera writes the full image there.
            // Request code 1 later reads tempImageFile instead of the returned intent.
            Uri uri = Uri.fromFile(tempImageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 1);

        }
    }

    /**
     * 打开相册获取图片
     */
    private void openGallery() {
        // Read-storage permission is only checked on Jelly Bean and later, and it shares request
        // code 101 with the camera path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_read_storage_rationale),
                    101);
        } else {
            //关闭图片选择器
            pictureSelector.dismiss();
            //启动系统相册的意图
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Request code 0 is the gallery case in onActivityResult, which takes the picked Uri
            // from the returned intent.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onPickerItemClick(View v, int position) {
        // Position 0 opens the camera, 1 the gallery and 2 only closes the picker; other positions
        // are ignored.
        switch (position) {
            case 0:
                openCamera();
                break;
            case 1:
                openGallery();
                break;
            case 2:
                pictureSelector.dismiss();
                break;
        }
    }

    /**
     * 请求权限
     */
    protected void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        // When the system says a rationale should be shown, the permission is requested only from
        // the dialog's positive button; Cancel has no listener and just closes it.
        if (shouldShowRequestPermissionRationale(permission)) {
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
     * 展示提示框
     */
    protected void showAlertDialog(String title, String message, DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveText, DialogInterface.OnClickListener onNegativeButtonClickListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        // builder.show() creates and displays the dialog in one step; the returned instance is
        // kept in alertDialog.
        alertDialog = builder.show();
    }


    /**
     * 关闭进度框
     */
    public void hideProgress() {
        // Called twice per request, from onSucceed and onFinish, so the second call may find the
        // dialog already dismissed.
        if (progressDialog != null || progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 展示进度框
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        // Cancelable, so Back closes the spinner; nothing is attached to cancel the request
        // itself.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * 展示照片选择器
     */
    protected void showPhotoPicker() {
        pictureSelector.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored and keep the current image.
        if (resultCode == RESULT_OK) {
            Logger.logErrorToFile("resultCode==" + requestCode);
            switch (requestCode) {
                case 0://相册requestCode
                    imageUri = data.getData();
                    break;
                case 1://相机requestCode
                    // The camera writes to the file given as EXTRA_OUTPUT, so the temp file,
                    // possibly restored from the saved bundle, is the source here.
                    imageUri = Uri.fromFile(tempImageFile);
                    Logger.logErrorToFile("" + imageUri);
                    break;
            }
            //压缩图片
            if (imageUri != null) {

                // Compression sets imageFile asynchronously; the preview and upload file change
                // only when onResult arrives.
                compressImage(imageUri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // First-pass validation with "!"-suffixed toasts; submitAuth repeats the same checks
            // before building the request.
            case R.id.bt_commit_smrz://提交实名认证
                Logger.logErrorToFile("oppo按钮测试！！！！");
                name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(this, "请输入您的真实姓名", Toast.LENGTH_SHORT).show();
                    return;
                }
                idCard = idCardEdit.getText().toString();
                //将身份证中的小写的X改大写
                idCard = idCard.toUpperCase();

                // The empty check runs after uppercasing. The pattern then needs exactly 18
                // characters: 17 digits and a final digit or X.
                if ("".equals(idCard) || idCard == null) {//判断是否有填身份证号
                    Toast.makeText(this, "请输入您的身份证号!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    if (!idCard.matches("\\d{17}[\\dX]")) {//判断输入的身份证号码是否有效：17位数字加一位数字或X
                        Toast.makeText(this, "请输入有效的身份证号!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                Logger.logErrorToFile("imgFile：" + imageFile);
                if (imageFile != null) {
                    Logger.logErrorToFile("imgFile：" + imageFile);
                    //联网进行实名认证提交
                    handler.sendEmptyMessage(0);

                } else {
                    Toast.makeText(this, "请上传照片!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_back:
                // Same behaviour as the hardware Back key in onKeyDown: an open picker is closed
                // first, otherwise the screen finishes.
                if (pictureSelector.isShowing()) {
                    Logger.logErrorToFile("isShowing");
                    pictureSelector.dismiss();
                } else {
                    finish();
                }
                break;
            case R.id.iv_smimg://弹出图片选择器
                showPhotoPicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commit_shiming);
        ActivityHelper.setupWindow(this);
        initViews();
        // Only the camera target file is restored; imageFile and the preview are not kept across
        // recreation.
        if (savedInstanceState != null) {
            tempImageFile = (File) savedInstanceState.getSerializable("tempImageFile"); // 相机在前台时界面被回收重建
        }
        //布局填充器
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionSheetView = layoutInflater.inflate(R.layout.layout_picture_selector, null);
        // The pick-picture button is hidden in the inflated sheet before the view goes into the
        // picker dialog.
        actionSheetView.findViewById(R.id.picture_selector_pick_picture_btn).setVisibility(View.GONE);
        pictureSelector = new PhotoPickerDialog(this, actionSheetView);
        pictureSelector.setListener(this);
        contentResolver = getContentResolver();
        Logger.logErrorToFile("打开提交实名界面：");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so it is stored in the bundle directly; a null value is stored as
        // null and restored as null.
        outState.putSerializable("tempImageFile", tempImageFile);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logErrorToFile("点击返回键");
        Logger.logErrorToFile("" + pictureSelector.isShowing());
        // Back is always consumed here, so it never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //图片选择器显示时先关闭它
            if (pictureSelector.isShowing()) {
                Logger.logErrorToFile("isShowing");
                pictureSelector.dismiss();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 在主线程上执行实名提交
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    submitAuth();
                    break;
                default:
                    break;
            }
        }
    };
}
