/*
 * Lets the user write either a new question (title and content) or a follow-up to an existing
 * question (content only), attach up to three images, and post everything to the server as one
 * multipart request. The intent extra "flag" selects the mode. Images arrive from the camera or
 * gallery through onActivityResult, are compressed asynchronously, and are stored in two parallel
 * lists that refreshImages turns into thumbnails. The field selectedIndex is shared between the
 * tap handlers and the compression callback: it decides whether a new image is appended or
 * replaces an existing slot, so it must be set before the picker opens. Submitting shows a
 * spinner, posts a delayed handler message, and the chosen submit method sends the request and
 * finishes the screen when the reply's status is "0".
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.image.ImageCompressor;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.view.PhotoPickerDialog;

public class AddProblemActivity extends AppCompatActivity implements View.OnClickListener, PhotoPickerDialog.PhotoPickerListener {
    ImageView problemImage, answerImage, addImage1, addImage2, addImage3;
    LinearLayout titleLayout;
    private RelativeLayout imageLayout1, imageLayout2, imageLayout3;
    private ImageView addButton, cancelButton1, cancelButton2, cancelButton3;
    TextView commitButton;
    private TextView titleView;

    EditText titleInput, contentInput;
    /**
     * Copied from the inputs in onClick and read later by the submit methods, which run from the
     * handler rather than straight from the click.
     */
    String title, content;
    String appId;
    private Uri cropUri;
    private File photoFile;
    private PhotoPickerDialog imagePicker;
    private android.support.v7.app.AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private ContentResolver contentResolver;
    /**
     * imageUris and imageFiles are parallel lists. Each add, replace or remove changes both at the
     * same index, so entry i in one list always describes the same compressed file as entry i in
     * the other.
     */
    private List<Uri> imageUris;
    private List<File> imageFiles;
    private String mode;
    /**
     * Holds the 1-based thumbnail slot (1 to 3) whose image is being replaced, or -1 when a picked
     * image should be appended.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logErrorToFile("打开问题编辑界面");
        setContentView(R.layout.activity_addproblem);

        ActivityHelper.setupWindow(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        progressDialog = new ProgressDialog(this);
        contentResolver = getContentResolver();
        appId = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
        mode = getIntent().getStringExtra("flag");
        imageUris = new ArrayList<>();
        imageFiles = new ArrayList<>();

        titleView = (TextView) findViewById(R.id.title_txt);
        titleLayout = (LinearLayout) findViewById(R.id.add_biaoti);
        problemImage = (ImageView) findViewById(R.id.problem_img);
        answerImage = (ImageView) findViewById(R.id.da_img);
        addImage1 = (ImageView) findViewById(R.id.jia_01);
        addImage2 = (ImageView) findViewById(R.id.jia_02);
        addImage3 = (ImageView) findViewById(R.id.jia_03);
        cancelButton1 = (ImageView) findViewById(R.id.iv_cancle_01);
        cancelButton2 = (ImageView) findViewById(R.id.iv_cancle_02);
        cancelButton3 = (ImageView) findViewById(R.id.iv_cancle_03);
        imageLayout1 = (RelativeLayout) findViewById(R.id.rl_img_01);
        imageLayout2 = (RelativeLayout) findViewById(R.id.rl_img_02);
        imageLayout3 = (RelativeLayout) findViewById(R.id.rl_img_03);
        addButton = (ImageView) findViewById(R.id.jia);
        commitButton = (TextView) findViewById(R.id.tv_wt_commit);
        titleInput = (EditText) findViewById(R.id.addwt_title);
        contentInput = (EditText) findViewById(R.id.addwt_nr);

        commitButton.setOnClickListener(this);
        addImage1.setOnClickListener(this);
        addImage2.setOnClickListener(this);
        addImage3.setOnClickListener(this);
        cancelButton1.setOnClickListener(this);
        cancelButton2.setOnClickListener(this);
        cancelButton3.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // Any mode other than "new" or "add" leaves the header as the layout defines it, and the
        // commit button then does nothing.
        if ("new".equals(mode)) {
            titleView.setText("添加问题");
            titleLayout.setVisibility(View.VISIBLE);
        } else if ("add".equals(mode)) {
            titleView.setText("追加问题");
            titleLayout.setVisibility(View.GONE);
        }

        imagePicker = new PhotoPickerDialog(this);
        imagePicker.setListener(this);
        cropUri = Uri.fromFile(new File(getCacheDir(),
                "cropImage.jpeg"));
        // With both lists still empty, this shows only the add button and hides all three
        // thumbnail slots.
        refreshImages();

    }

    /**
     * Compresses the picked image in the background, then stores the output file in both lists and
     * redraws the thumbnails. Nothing changes if compression reports failure.
     */
    private void handleSelectedImage(Uri uri) {
        ImageCompressor.getInstance(this).setListener(new ImageCompressor.CompressListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ImageCompressor.CompressResult compressResult) {
                // status 1 means the compression failed
                if (compressResult.getStatus() != 1) {
                    File imgFile = new File(compressResult.getOutputPath());
                    try {
                        Uri ui = Uri.fromFile(imgFile);
                        Logger.logErrorToFile(imageUris.size() + "");
                        // A value of -1 appends the image. Otherwise slot N maps to list index
                        // N-1: tapping the third thumbnail sets selectedIndex to 3, so the entry
                        // at index 2 is removed and the new one is inserted at index 2, keeping
                        // the order.
                        if (selectedIndex == -1) {
                            imageUris.add(ui);
                            imageFiles.add(imgFile);
                        } else {
                            Logger.logErrorToFile(selectedIndex + "");
                            imageUris.remove(selectedIndex - 1);
                            imageUris.add(selectedIndex - 1, ui);
                            imageFiles.remove(selectedIndex - 1);
                            imageFiles.add(selectedIndex - 1, imgFile);
                        }
                        // Resetting to -1 means a later result that arrives without a fresh slot
                        // tap is appended instead of overwriting a slot.
                        selectedIndex = -1;
                        Logger.logErrorToFile("uris:" + imageUris + "--imgFiles:" + imageFiles);
                        refreshImages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).compressAsync(uri.toString(), 600, 800, 100);
    }

    /**
     * Takes the same 1-based slot number as selectedIndex. Later images shift down one place: with
     * three images, removing slot 2 moves the old third image into slot 2, and the redraw then
     * hides slot 3 and shows the add button again.
     */
    private void removeImage(int index) {
        imageUris.remove(index - 1);
        imageFiles.remove(index - 1);
        refreshImages();
    }


    /**
     * Redraws the thumbnail area from the current list size. Slots 1..n are shown with the first n
     * images, and the rest are hidden. The add button is hidden only when all three slots are
     * full, which is what keeps the lists at no more than three entries.
     */
    private void refreshImages() {
        try {
            int total = imageUris.size();
            Logger.logErrorToFile("更新控件的uri" + imageUris);
            Logger.logErrorToFile("更新控件的file" + imageFiles);
            switch (total) {
                case 0:
                    addButton.setVisibility(View.VISIBLE);
                    imageLayout1.setVisibility(View.GONE);
                    imageLayout2.setVisibility(View.GONE);
                    imageLayout3.setVisibility(View.GONE);
                    break;
                case 1:
                    loadThumbnail(addImage1, imageUris.get(0).toString());
                    addButton.setVisibility(View.VISIBLE);
                    imageLayout1.setVisibility(View.VISIBLE);
                    imageLayout2.setVisibility(View.GONE);
                    imageLayout3.setVisibility(View.GONE);
                    break;
                case 2:
                    addButton.setVisibility(View.VISIBLE);
                    loadThumbnail(addImage1, imageUris.get(0).toString());
                    loadThumbnail(addImage2, imageUris.get(1).toString());
                    imageLayout1.setVisibility(View.VISIBLE);
                    imageLayout2.setVisibility(View.VISIBLE);
                    imageLayout3.setVisibility(View.GONE);
                    break;
                case 3:
                    loadThumbnail(addImage1, imageUris.get(0).toString());
                    loadThumbnail(addImage2, imageUris.get(1).toString());
                    loadThumbnail(addImage3, imageUris.get(2).toString());
                    addButton.setVisibility(View.GONE);
                    imageLayout1.setVisibility(View.VISIBLE);
                    imageLayout2.setVisibility(View.VISIBLE);
                    imageLayout3.setVisibility(View.VISIBLE);
                    break;
                // A size above three matches no case, so the views stay as they were.
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.logErrorToFile(e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In "new" mode both title and content must be non-empty and the title at most 40
            // characters. In "add" mode only content is checked, because the follow-up request
            // sends no title.
            case R.id.tv_wt_commit:
                Logger.logErrorToFile(mode);
                if ("new".equals(mode)) {
                    Logger.logErrorToFile("添加新问题！");
                    if (!titleInput.getText().toString().isEmpty() && !contentInput.getText().toString().isEmpty()) {
                        title = titleInput.getText().toString();
                        content = contentInput.getText().toString();
                        if (title.length() <= 40) {
                            showProgress();
                            // Message 1 reaches the handler after 50 ms, and the handler then
                            // builds and sends the new-question request on the main thread.
                            handler.sendEmptyMessageDelayed(1, 50);
                        } else {
                            Toast.makeText(AddProblemActivity.this, "标题长度不可超过40个字段！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AddProblemActivity.this, "请把询问信息填写完整", Toast.LENGTH_SHORT).show();
                    }
                } else if ("add".equals(mode)) {
                    Logger.logErrorToFile("追加问题！");
                    if (!contentInput.getText().toString().isEmpty()) {
                        content = contentInput.getText().toString();
                        showProgress();
                        // Message 3 is routed by the handler to submitFollowUp.
                        handler.sendEmptyMessageDelayed(3, 50);
                    } else {
                        Toast.makeText(AddProblemActivity.this, "请把询问信息填写完整", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Each thumbnail tap records its 1-based slot so the next picked image replaces that
            // slot.
            case R.id.jia_01:
                selectedIndex = 1;
                showPicker();
                break;
            case R.id.iv_cancle_01:
                removeImage(1);
                break;
            case R.id.jia_02:
                selectedIndex = 2;
                showPicker();
                break;
            case R.id.iv_cancle_02:
                removeImage(2);
                break;
            case R.id.jia_03:
                selectedIndex = 3;
                showPicker();
                break;
            case R.id.iv_cancle_03:
                removeImage(3);
                break;
            case R.id.jia:
                // The add button always resets to -1 so the result is appended.
                selectedIndex = -1;
                showPicker();
                break;
        }
    }

    /**
     * Dispatches the delayed submit messages: what 1 starts a new question, what 3 starts a
     * follow-up, and any other value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message paramMessage) {
            super.handleMessage(paramMessage);
            switch (paramMessage.what) {
                default:
                    return;
                case 1:
                    submitNewQuestion();
                    return;
                case 3:
                    submitFollowUp();
            }
        }
    };

    /**
     * Sends title, content, app id and an image flag as form fields, plus each compressed file
     * under the names file0, file1 and so on in list order. The request goes out only when the
     * network check returns something other than "88".
     */
    private void submitNewQuestion() {
        String networkStatus = NetworkUtil.checkNetwork(this);
        if (!"88".equals(networkStatus)) {

            RequestQueue queue = Http.newRequestQueue();
            Request request = Http.createStringRequest(ServerUrls.BASE + "ques/ask/add", HttpMethod.POST);
            Map<String, String> map = new HashMap<>();
            map.put("appid", appId);
            map.put("title", title);
            map.put("content", content);
            // hasimg is "1" whenever at least one image is attached. The file parts are taken from
            // imageFiles, which always has the same length as imageUris.
            if (imageUris.size() > 0) {
                map.put("hasimg", "1");
                for (int i = 0; i < imageFiles.size(); i++) {
                    request.add("file" + i, imageFiles.get(i));
                }
            } else {
                map.put("hasimg", "0");
            }
            request.add(map);
            Logger.logErrorToFile("添加新问题参数：" + map);

            // The screen closes only when both conditions hold: HTTP 200 and a JSON body whose
            // "status" is "0". A non-200 code or any other status shows a toast and keeps the form
            // so the user can retry. A body that does not parse as JSON only prints a stack trace.
            queue.add(1, request, new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    String result = response.get();
                    Logger.logErrorToFile("添加新问题返回结果：" + result);
                    int code = response.getHeaders().getResponseCode();
                    if (code != 200) {
                        Toast.makeText(AddProblemActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject json = new JSONObject(result);
                            String status = json.getString("status");
                            Logger.logErrorToFile(status);
                            if ("0".equals(status)) {
                                Toast.makeText(AddProblemActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(AddProblemActivity.this, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs once the request ends, so the spinner is hidden whether the reply was
                // accepted or rejected.
                @Override
                public void onFinish(int what) {
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    Logger.logErrorToFile("添加问题请求异常" + response.getException());
                }
            });
        }
    }

    /**
     * Same flow as submitNewQuestion, but sends to the follow-up endpoint with the question id
     * from the intent extra "askId" in place of a title. Each file is wrapped in a FileBinary
     * before it is attached.
     */
    private void submitFollowUp() {
        String networkStatus = NetworkUtil.checkNetwork(this);
        if (!"88".equals(networkStatus)) {

            Map<String, String> map = new HashMap<>();
            map.put("appid", appId);
            map.put("askid", getIntent().getStringExtra("askId"));
            map.put("content", content);

            RequestQueue queue = Http.newRequestQueue();
            Request request = Http.createStringRequest(ServerUrls.BASE + "ques/super/add", HttpMethod.POST);
            if (imageUris.size() > 0) {
                map.put("hasimg", "1");
                for (int i = 0; i < imageFiles.size(); i++) {
                    Logger.logErrorToFile(imageFiles.get(i) + "");
                    FileBinary file = new FileBinary(imageFiles.get(i));
                    request.add("file" + i, file);
                }
            } else {
                map.put("hasimg", "0");
            }
            Logger.logErrorToFile("提交追问参数：" + map);
            Logger.logErrorToFile("提交追问地址" + ServerUrls.BASE + "ques/super/add");
            request.add(map);

            queue.add(1, request, new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    String result = response.get();
                    Logger.logErrorToFile("提交追问返回结果：" + result);
                    int code = response.getHeaders().getResponseCode();
                    if (code != 200) {
                        Toast.makeText(AddProblemActivity.this, "提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject json = new JSONObject(result);
                            String status = json.getString("status");
                            Logger.logErrorToFile(status);
                            if ("0".equals(status)) {
                                Toast.makeText(AddProblemActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(AddProblemActivity.this, "提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFinish(int what) {
                    handler.sendEmptyMessage(2);
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    Logger.logErrorToFile("提交追问请求异常" + response.getException());
                }
            });
        }
    }

    /**
     * If write-storage permission is missing, this requests both write-storage and camera
     * permission with code 101 and returns without opening the camera, so the user must choose the
     * camera again after granting. The picker stays open in that case.
     */
    private void openCamera() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            }, 101);
        } else {
            imagePicker.dismiss();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The prefix is the current time as yyyyMMddHHmmss followed by an underscore.
            // createTempFile then adds its own unique characters and the ".jpg" suffix.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // photoFile is kept in a field because the camera does not return the image in the
            // result intent. onActivityResult rebuilds the URI from this field for request code 1.
            photoFile = null;
            try {
                photoFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                Logger.logErrorToFile(photoFile + "");
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(AddProblemActivity.this, "无法创建照片文件，请检查存储", Toast.LENGTH_SHORT).show();
                // Returning here prevents the camera from starting with no output location.
                return;
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            // Request code 1 marks a camera result in onActivityResult.
            startActivityForResult(cameraIntent, 1);
        }
    }


    /**
     * Opens the system image picker over external media. The chosen image comes back as the result
     * intent's data under request code 0.
     */
    private void openGallery() {

        // Permission was not granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // The picker dialog stays open while permission is requested, and the gallery is not
            // opened in this call.
            requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale), 101);
        } else {
            imagePicker.dismiss();
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
            galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(galleryIntent, 0);
        }
    }

    @Override
    public void onPickerItemClick(View view, int option) {

        // 0: camera, 1: gallery, 2: cancel
        switch (option) {
            case 0:
                openCamera();
                break;
            case 1:
                openGallery();
                break;
            case 2:
                imagePicker.dismiss();
                break;
        }
    }

    /**
     * Decodes the whole image behind the URI string through MediaStore and sets it on the view. If
     * decoding fails, the error is logged and the view keeps its previous image.
     */
    public void loadThumbnail(ImageView imageView, String url) {
        Logger.logErrorToFile(url);
        try {
            Uri imageUri = Uri.parse(url);
            imageView.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri));
        } catch (Exception e) {
            Logger.logErrorToFile(e.toString());
        }
    }

    /**
     * Shows an explanatory dialog first when the platform says a rationale should be shown, and
     * asks for the permission only after the user presses OK. Otherwise it asks straight away.
     * Cancel has no listener, so it just closes the dialog.
     */
    protected void requestPermissionWithRationale(final String permission, String rationale,
                                                  final int requestCode) {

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
     * Builds and shows a two-button dialog and keeps the shown instance in alertDialog.
     */
    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener okListener,
                                   String positiveButton, DialogInterface.OnClickListener cancelListener,
                                   String negativeButton) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, okListener);
        builder.setNegativeButton(negativeButton, cancelListener);
        alertDialog = builder.show();
    }

    /**
     * Closes the screen without sending anything. Any entered text and picked images are
     * discarded.
     */
    public void back(View view) {
        finish();
    }

    protected void showPicker() {
        imagePicker.show();
    }

    /**
     * Because the dialog is cancelable, the user can close the spinner with back while the request
     * is still running. The response callbacks still run afterwards.
     */
    public void showProgress() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * The isShowing check keeps this harmless when the spinner was already cancelled by the user.
     */
    public void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled or failed picks are ignored, so selectedIndex keeps its value until the next
        // tap sets it again.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedUri = null;
            Logger.logErrorToFile("resultCode==" + requestCode);
            switch (requestCode) {
                // Gallery result: the picked content URI.
                case 0:
                    selectedUri = resultData.getData();
                    break;
                // Camera result: the file created in openCamera.
                case 1:
                    selectedUri = Uri.fromFile(photoFile);
                    Logger.logErrorToFile(selectedUri + "-----uri==");
                    break;
            }
            Logger.logErrorToFile(selectedUri + "");
            // Request codes other than 0 and 1 leave the URI null and are skipped.
            if (selectedUri != null) {
                handleSelectedImage(selectedUri);
            }
        }
        // The superclass is called for every result, including ones this screen handles itself.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Back closes the picker dialog if it is open, and otherwise finishes the screen. In both
     * cases the key is reported as consumed. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.logErrorToFile("点击返回键");
        Logger.logErrorToFile("" + imagePicker.isShowing());
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (imagePicker.isShowing()) {
                Logger.logErrorToFile("isShowing");
                imagePicker.dismiss();
            } else {
                finish();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
