/*
 * Lets a signed-in user book one appointment: it loads the booking's settings and its open time
 * slots from the server, shows only the form rows those settings ask for, validates the input,
 * posts the booking and then opens the success screen. onCreate posts message 1 to the main-thread
 * handler. That message starts the settings request, whose results arrive in queue callbacks, and
 * the slot request, which runs on its own thread and reports back through message 2. Server flags,
 * the user's picks and the chosen image are kept in fields that submitBooking reads. The commit
 * click validates them and posts message 3, and a successful reply stores the new id and posts
 * message 4. Images come from the camera or the gallery through the picker dialog and are
 * compressed before they are previewed and attached.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.FileBinary;
import com.http.client.Headers;
import com.http.client.Headers;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.image.ImageCompressor;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.HttpClient;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.PhoneValidator;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.view.PhotoPickerDialog;

/**
 * Implements OnClickListener for its own views and PhotoPickerListener so that the picker dialog's
 * rows (camera, gallery, cancel) call back into onPickerItemClick.
 */
public class MarkActivity extends AppCompatActivity implements View.OnClickListener, PhotoPickerDialog.PhotoPickerListener {
    /**
     * Preview bitmap decoded from the compressed file; it is only displayed, and the request
     * attaches imgFile instead.
     */
    Bitmap selectedBitmap;
    SharedPreferences userPrefs;
    TextView dateText,nameText,idCardText;
    LinearLayout phoneLayout,serialLayout,imgLayout;
    Button commitButton;
    EditText phoneEdit;
    EditText serialEdit;
    ImageView markImageView;
    private List<Map> postList;
    private List<Map> periodList;
    /**
     * Server flags from booking/get, each kept as the string "true" or "false". They stay null
     * until that reply is parsed, and every check uses "true".equals, so a null flag acts as not
     * required.
     */
    String imgFlag,serialFlag,phoneFlag;
    /**
     * phoneValue and serialValue are copied from the edit boxes on the commit click; bookingId is
     * set from a successful booking/user/add reply and passed on to the success screen.
     */
    String idCardValue,phoneValue,bookingId,serialValue;
    /**
     * periodValue holds the chosen slot's "id" and periodId its "period" (0 morning, 1 afternoon);
     * submitBooking sends them as periodid and periodflag respectively.
     */
    String periodId,periodValue,nameValue;
    /**
     * Raw "mailflag" extra from the launching Intent. "true" offers or forces mailing, "false"
     * hides the mailing choice, and null matches neither branch of applyFieldVisibility.
     */
    private String mailFlag;
    private PhotoPickerDialog imagePicker;
    private String title;
    private ProgressDialog progressDialog;
    private SpinnerPopupWindow<Map> periodPopup;
    private ImageView addImgView;
    private Button cancelImgButton;
    /**
     * Taken from the booking's "emsonly" attribute and consulted only when mailFlag is "true".
     */
    private String emsOnly;
    /**
     * Decides whether submitBooking demands imgFile. applyFieldVisibility sets it, a mailing
     * choice overwrites it, and it stays null when neither runs.
     */
    private String imgRequired;
    private String userName;
    private String userIdCard;
    private String startTime;
    private String endTime;
    private TextView titleText;
    private TextView timeText;
    private SpinnerPopupWindow<Map> postPopup;
    private LinearLayout postSelectLayout;
    private TextView postSelectText;
    private LinearLayout postAddressLayout;
    private LinearLayout markDataLayout;
    private EditText postAddressEdit;
    /**
     * Read from postAddressEdit only in the mailing branch of the commit click, so submitBooking
     * sees the text as it was at that click.
     */
    private String postAddress;
    /**
     * Temp file that the camera app writes into; onActivityResult rebuilds the image Uri from it
     * because the camera's result Intent is not read.
     */
    private File cameraFile;
    private Uri imgUri;
    /**
     * Compressed output file. The compressor callback sets it, the cancel-image button clears it,
     * and it is attached as the "file" part only when imgRequired is "true".
     */
    private File imgFile;
    private AlertDialog alertDialog;

    /**
     * Created while the activity is constructed on the main thread, so it runs on the main looper.
     * Worker-thread and callback results pass through it by what code: 1 starts both loads, 2
     * delivers the slot list (obj may be null), 3 submits, 4 opens the success screen and 5 closes
     * the screen.
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // Both requests start together and may finish in either order; neither waits
                    // for the other.
                    loadBookingInfo();
                    loadPeriods();
                    break;

                case 2:
                    // A status-1 slot reply sends message 2 without an obj, so periodList becomes
                    // null and the date click then shows the no-slots toast.
                    periodList = (List<Map>) msg.obj;
                    // The popup is rebuilt from the new list each time message 2 arrives, and its
                    // dismiss listener restores the down arrow.
                    periodPopup = new SpinnerPopupWindow<Map>(MarkActivity.this, periodList,periodClickListener);
                    Logger.logErrorToFile(periodPopup.toString()+"---------");
                    periodPopup.setOnDismissListener(periodDismissListener);
                    break;
                case 3:
                    submitBooking();
                    break;
                case 4:
                    // bookingId was set in the response callback just before this message was
                    // sent.
                    Intent intent = new Intent(getApplicationContext(),MarkSuccessActivity.class);

                    Logger.logErrorToFile(""+bookingId);
                    intent.putExtra("id",bookingId);
                    startActivity(intent);
                    // finish removes the booking form from the back stack, so Back from the
                    // success screen does not return to a form that has already been submitted.
                    finish();
                    break;
                case 5:
                    finish();
                    break;
            }
        }
    };
    private PopupWindow.OnDismissListener periodDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setDateIcon(R.drawable.icon_down);
        }
    };
    private PopupWindow.OnDismissListener postDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setPostIcon(R.drawable.icon_down);

        }
    };
    private AdapterView.OnItemClickListener periodClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Copies the tapped slot into the label and into the two period fields, which both the
            // commit check and submitBooking require to be non-empty.
            periodPopup.dismiss();
            Logger.logErrorToFile(""+periodList);
            dateText.setText(periodList.get(position).get("data").toString());
            periodValue = periodList.get(position).get("id").toString();
            periodId = periodList.get(position).get("period").toString();


        }
    };
    /**
     * Mailing choice sent as "mailflag": "0" means no mailing and needs a slot, "1" means mailing
     * and needs an address. It starts as "0", so a user who never opens the mail menu submits as
     * no mailing; applyFieldVisibility forces "1" when emsOnly is "true".
     */
    String mailFlagValue="0";
    private AdapterView.OnItemClickListener postClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Switches the form between the two mailing modes by matching the tapped row's label
            // text, so these strings must equal the labels built in initPostMenu.
            postPopup.dismiss();
            Logger.logErrorToFile(""+periodList);
            postSelectText.setText(postList.get(position).get("data").toString());
            if("需要邮寄".equals(postList.get(position).get("data").toString())){
                // Mailing: the address box replaces the slot row and the image row, and the image
                // is no longer required.
                mailFlagValue = "1";
                postSelectLayout.setVisibility(View.VISIBLE);
                markDataLayout.setVisibility(View.GONE);
                postAddressLayout.setVisibility(View.VISIBLE);
                imgLayout.setVisibility(View.GONE);
                imgRequired="false";

            }else if("不需要邮寄".equals(postList.get(position).get("data").toString())){
                // No mailing: the slot row comes back and the address box is hidden. The image row
                // and its requirement return only when imgFlag is "true"; otherwise imgRequired
                // keeps its earlier value.
                mailFlagValue = "0";
                postSelectLayout.setVisibility(View.VISIBLE);
                postAddressLayout.setVisibility(View.GONE);
                markDataLayout.setVisibility(View.VISIBLE);
                if("true".equals(imgFlag)){
                    imgLayout.setVisibility(View.VISIBLE);
                    imgRequired="true";
                }

            }

        }
    };

    private void uploadSelectedImage(Uri imgUri){

        // Compresses the picked image asynchronously and, on success, stores the output as imgFile
        // and previews it. Nothing is sent to the server here; submitBooking attaches the file
        // later. The Uri is passed in its string form with the size arguments shown.
        ImageCompressor.getInstance(this).setListener(new ImageCompressor.CompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ImageCompressor.CompressResult result) {

                // Status 1 is treated as failure. imgFile then keeps its previous value, so an
                // earlier image, or null, is what gets checked and sent.
                if(result.getStatus()==1){
                    Toast.makeText(MarkActivity.this,"处理图片失败，请重新选择图片！",Toast.LENGTH_SHORT).show();
                    Logger.logErrorToFile("图片压缩失败");

                }else{
                    imgFile = new File(result.getOutputPath());
                    Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+imgFile);
                    try {
                        // Decoding the preview can fail on its own; imgFile is already set by
                        // then, so the submit still uses the compressed file even if the preview
                        // stays blank.
                        selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imgFile));
                        markImageView.setImageBitmap(selectedBitmap);

                    } catch (Exception e) {
                        Logger.logErrorToFile("提交时，图片显示异常！");
                    }
                }

            }
        }).compressAsync(imgUri.toString(), 600, 800, 100);




    }



    /**
     * 改变日期选择框样式，向上、向下箭头改变
     * @param img
     */
    private void setDateIcon(int img){
        Drawable icon = getResources().getDrawable(img);
        // Bounds must be set by hand because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws nothing for a drawable whose bounds are empty.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        dateText.setCompoundDrawables(null, null, icon, null);
    }

    private void setPostIcon(int img){
        // Same arrow swap as setDateIcon, applied to the mailing selector.
        Drawable icon = getResources().getDrawable(img);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        postSelectText.setCompoundDrawables(null, null, icon, null);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Called from onCreate after the progress dialog and cancel button exist. Binds the form
        // views, registers this activity as their click listener and fills in the stored identity.
        postSelectLayout = ((LinearLayout)findViewById(R.id.ll_post_select));
        postSelectText = ((TextView)findViewById(R.id.tv_post_select));
        postAddressLayout = ((LinearLayout)findViewById(R.id.ll_post_address));
        markDataLayout = ((LinearLayout)findViewById(R.id.ll_mark_data_select));
        postAddressEdit = ((EditText)findViewById(R.id.et_post_address));
        titleText = ((TextView)findViewById(R.id.tv_mark_title));
        timeText = ((TextView)findViewById(R.id.tv_mark_time));
        phoneLayout = ((LinearLayout)findViewById(R.id.ll_phone));
        serialLayout = ((LinearLayout)findViewById(R.id.ll_xlnum));
        imgLayout = ((LinearLayout)findViewById(R.id.ll_img));
        nameText = ((TextView)findViewById(R.id.mark_name));
        idCardText = (TextView)findViewById(R.id.mark_idcard);
        phoneEdit = ((EditText)findViewById(R.id.mark_phone));
        serialEdit = ((EditText)findViewById(R.id.mark_xlnum));

        dateText = (TextView)findViewById(R.id.tv_mark_date);
        commitButton = (Button)findViewById(R.id.commit_mark);
        // This is the same view that onCreate stores as addImgView (both R.id.mark_img): tapping
        // it opens the picker, and the cancel button resets its image.
        markImageView = (ImageView)findViewById(R.id.mark_img);

        markImageView.setOnClickListener(this);
        dateText.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        postSelectText.setOnClickListener(this);
        imagePicker = new PhotoPickerDialog(this);
        // The picker reports row taps to onPickerItemClick.
        imagePicker.setListener(this);
        userPrefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        Logger.logErrorToFile("name=="+userPrefs.toString());
        // A missing key yields the placeholder default, and a key stored as an empty string is
        // caught by the checks below, so both cases show the same text.
        userName = userPrefs.getString("userName", "暂无");
        userIdCard = userPrefs.getString("idCard", "暂无");
        if("".equals(userName)){
            nameText.setText("暂无");
        }else{
            nameText.setText(userName);
        }
        if("".equals(userIdCard)){
            idCardText.setText("暂无");
        }else{
            idCardText.setText(userIdCard);
        }



    }

    private void initPostMenu() {
        // Builds the fixed two-row mailing menu once: the first row is mailing, the second is no
        // mailing. postClickListener compares against these exact labels.
        postList = new ArrayList<>();
        Map postMap1 = new HashMap<>();
        Map postMap2 = new HashMap<>();
        postMap1.put("data","需要邮寄");
        postMap2.put("data","不需要邮寄");
        postList.add(postMap1);

        postList.add(postMap2);
        postPopup = new SpinnerPopupWindow<Map>(this, postList,postClickListener);
        postPopup.setOnDismissListener(postDismissListener);


    }

    private void submitBooking() {

        // Runs from handler message 3 after the commit click's checks. It repeats those checks
        // while building the parameter map, then posts booking/user/add with an image part when
        // one is required. A failed check shows a toast and returns before anything is queued.
        HashMap<String,String> paramsMap = new HashMap<>();
        RequestQueue queue = Http.newRequestQueue(1);
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/user/add", HttpMethod.POST);
        SharedPreferences prefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        paramsMap.put("appid",prefs.getString("appId", ""));
        // The booking id comes from the launching Intent's "id" extra, the same key that
        // loadBookingInfo and loadPeriods send.
        String markId = getIntent().getStringExtra("id");
        paramsMap.put("bookid",markId);
        // phoneValue was read on the commit click; it is sent only when the booking asks for a
        // phone.
        if("true".equals(phoneFlag)){
            if("".equals(phoneValue)||phoneValue==null){
                Toast.makeText(getBaseContext(),"请输入手机号码",Toast.LENGTH_SHORT).show();
                return;
            }else if(!PhoneValidator.isValid(phoneValue)){
                Toast.makeText(getBaseContext(),"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                return;
            }
            paramsMap.put("phone", phoneValue);
        }

        // Name and ID card are read again from preferences rather than from the screen labels, so
        // the server gets the stored values, or a different default when a key is absent, not the
        // placeholder text on screen.
        paramsMap.put("name", userPrefs.getString("userName","未知"));
            paramsMap.put("idcard", userPrefs.getString("idCard","未知"));
        // deviceid comes from a separate device preferences file; devicetype is always the string
        // "0".
        paramsMap.put("deviceid", getSharedPreferences(App.DEVICE_PREFS,MODE_PRIVATE).getString("singleId",""));
        paramsMap.put("devicetype", "0");

        // For "0" the slot pair is added, for "1" the address. For example, a slot row with id 12
        // and period 1 sends periodid=12 and periodflag=1.
        if("0".equals(mailFlagValue)){

            paramsMap.put("mailflag", mailFlagValue);
            if("".equals(periodValue)||periodValue==null||"".equals(periodId)||periodId==null){
                Toast.makeText(MarkActivity.this,"请选择有效预约时段",Toast.LENGTH_SHORT).show();
                return;
            }
            paramsMap.put("periodid", periodValue);
            paramsMap.put("periodflag", periodId);
        }else if("1".equals(mailFlagValue)){
            paramsMap.put("mailflag", mailFlagValue);
            if("".equals(postAddress)||postAddress==null){
                Toast.makeText(MarkActivity.this,"请填写有效的邮寄地址",Toast.LENGTH_SHORT).show();
                return;
            }
            paramsMap.put("address", postAddress);
        }


        if("true".equals(serialFlag)){
            if("".equals(serialValue)||serialValue==null){
                Toast.makeText(MarkActivity.this,"请填写序列号",Toast.LENGTH_SHORT).show();
                return;
            }
            paramsMap.put("bmzccard", serialValue);
        }



        // The compressed file is added as the "file" part, and its upload listener only logs. When
        // imgRequired is not "true", no file part is sent even if an image was picked.
        if("true".equals(imgRequired)){
            Logger.logErrorToFile("校验图片是否存在：：:"+ imgFile);
            if(imgFile==null){
                Toast.makeText(MarkActivity.this,"请选择图片",Toast.LENGTH_SHORT).show();
                return;
            }
            Logger.logErrorToFile("fileSize:"+imgFile.length());
            FileBinary filePart = new FileBinary(imgFile);
            request.add("file", filePart);
            filePart.setUploadListener(0, new FileBinary.OnUploadListener() {
                @Override
                public void onStart(int i) {
                    Logger.logErrorToFile("开始上传：");
                }

                @Override
                public void onProgress(int i, int progress) {
                    Logger.logErrorToFile("上传中progress："+progress);
                }

                @Override
                public void onError(int i, Exception e) {
                    Logger.logErrorToFile("上传异常："+e);
                }

                @Override
                public void onCancel(int i) {
                    Logger.logErrorToFile("取消上传：");
                }

                @Override
                public void onFinish(int i) {
                    Logger.logErrorToFile("上传完成");
                }
            });

            Logger.logErrorToFile("校验图片："+ imgFile);
        }
        Logger.logErrorToFile("添加预约参数："+paramsMap.keySet());

        // The plain parameters go into the same request as the file part.
        request.add(paramsMap);
        Logger.logErrorToFile("`````提交预约信息:"+ ServerUrls.BASE + "booking/user/add");

        queue.add(1, request, new ResponseCallback<String>() {

            @Override
            public void onStart(int index) {
                showProgress();


            }

            @Override
            public void onSucceed(int index, Response<String> response) {
                Logger.logErrorToFile(""+response.getHeaders().getResponseCode());
                String mark_status = response.get();
                Logger.logErrorToFile("预约结果回返："+mark_status);
                try {
                    // The reply is JSON with a "status" string: "0" means success with the new id
                    // under attributes.id, "450403" means the slot is full, "2" shows a
                    // network-problem toast, and anything else shows the server's "msg" text.
                    JSONObject  jsonObject = new JSONObject(mark_status);
                    String status = jsonObject.getString("status");
                    if("0".equals(status)) {
                        // The id is stored before message 4 is posted, because the handler reads
                        // it on the main thread.
                        bookingId = jsonObject.getJSONObject("attributes").getString("id");

                        handler.sendEmptyMessage(4);
                    }else if("450403".equals(status)){
                        Toast.makeText(MarkActivity.this.getBaseContext(),"该时段预约已满 ",Toast.LENGTH_SHORT).show();
                        return;
                    }else if("2".equals(status)){
                        Toast.makeText(MarkActivity.this.getBaseContext(),"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(MarkActivity.this.getBaseContext(),msg,Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.logErrorToFile(e.toString());
                }
                // Reached only on status "0" or after a JSON parse error, since the other branches
                // return early.
                Headers httpResponse = response.getHeaders();
                Logger.logErrorToFile("响应码"+httpResponse.getResponseCode());

            }

            @Override
            public void onFinish(int index) {
                // Closes the progress dialog whether the request succeeded or failed.
                hideProgress();

            }

            @Override
            public void onFailed(int index, Response<String> response) {
                // Transport-level failure: the user sees a generic toast, and the exception is
                // only logged.
                Exception e = response.getException();
                Toast.makeText(MarkActivity.this.getBaseContext(), "预约请求失败，请稍候再试", Toast.LENGTH_SHORT).show();
                Logger.logErrorToFile("请求失败"+e);
            }
        });


    }

    private void loadBookingInfo() {
        // Fetches the booking's settings from booking/get, using the id from the Intent and the
        // stored appId. On HTTP 200 with status "0" it copies the flags and texts into fields and
        // calls applyFieldVisibility. A missing attribute key makes org.json throw; the exception
        // is caught and logged, and the later fields stay null.
        NetworkUtil.checkNetwork(this);
        final HashMap<String,String> paramsMap = new HashMap<>();
        String markId = getIntent().getStringExtra("id");
        paramsMap.put("id",markId);
        SharedPreferences prefs = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE);
        paramsMap.put("appid",prefs.getString("appId",""));
        Logger.logErrorToFile("获取预约相关信息的参数："+paramsMap);
        RequestQueue queue = Http.newRequestQueue(1);
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/get", HttpMethod.POST);
        request.add(paramsMap);
        // The logged URL shows the parameters appended as a query string, but the request itself
        // sends them as a POST body.
        Logger.logErrorToFile("`````获取预约相关信息:"+UrlUtils.appendParams(ServerUrls.BASE + "booking/get", paramsMap));

        queue.add(0, request, new ResponseCallback<String>() {

            @Override
            public void onStart(int index) {
                showProgress();


            }

            @Override
            public void onSucceed(int index, Response<String> response) {
                hideProgress();
                String markByIdResult = response.get();

                Logger.logErrorToFile("获取预约相关信息结果回返："+markByIdResult);

                int code = response.getHeaders().getResponseCode();
                Logger.logErrorToFile(""+code);
                // Any code other than 200 stops here without parsing the body.
                if(code!=200){

                    Toast.makeText(MarkActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();

                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(markByIdResult);
                        String status = jsonObject.getString("status");
                        Logger.logErrorToFile(status);
                        if("0".equals(status)) {
                            // Each attribute is kept as its string, for example imgflag "true",
                            // which the later "true".equals checks rely on.
                            imgFlag = jsonObject.getJSONObject("attributes").getString("imgflag");
                            phoneFlag =jsonObject.getJSONObject("attributes").getString("phoneflag");
                            serialFlag = jsonObject.getJSONObject("attributes").getString("bmzcmflag");
                            title = jsonObject.getJSONObject("attributes").getString("title");
                            startTime = jsonObject.getJSONObject("attributes").getString("starttime");
                            endTime = jsonObject.getJSONObject("attributes").getString("endtime");
                            emsOnly = jsonObject.getJSONObject("attributes").getString("emsonly");

                            Logger.logErrorToFile(imgFlag+phoneFlag+serialFlag+title+startTime+endTime);

                            applyFieldVisibility();
                        }else if("1".equals(status)){
                            String msg = jsonObject.getString("msg");
                            Toast.makeText(MarkActivity.this,"获取预约信息失败",Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.logErrorToFile(""+e);
                    }
                }





            }

            @Override
            public void onFinish(int index) {
                Logger.logErrorToFile("请求完成");
                hideProgress();


            }

            @Override
            public void onFailed(int index, Response<String> response) {
                NetworkUtil.showRetryToast(MarkActivity.this);
                Logger.logErrorToFile(""+response.getException());
            }
        });
    }

    /**
     * 根据预约信息，显示相应的字段选择
     */
    private void applyFieldVisibility() {
        // Shows the title and a "start~end" range, then sets each row from its flag. A flag that
        // is neither "true" nor "false" leaves that row with its layout visibility.
        titleText.setText(title);
        timeText.setText(startTime+"~"+endTime);

        if("false".equals(serialFlag)){
            Logger.logErrorToFile("----bmzcmflag"+serialFlag);
            serialLayout.setVisibility(View.GONE);
        }else if("true".equals(serialFlag)){
            Logger.logErrorToFile("----bmzcmflag"+serialFlag);
            serialLayout.setVisibility(View.VISIBLE);

        }

        if("false".equals(phoneFlag)){
            Logger.logErrorToFile("----phoneflag"+phoneFlag);
            phoneLayout.setVisibility(View.GONE);
        }else if("true".equals(phoneFlag)){
            Logger.logErrorToFile("----phoneflag"+phoneFlag);
            phoneLayout.setVisibility(View.VISIBLE);
        }

        // mailFlag "false" hides the mail selector, and the image row follows imgFlag. mailFlag
        // "true" with emsOnly "false" shows the selector with no-mailing defaults, and emsOnly
        // "true" forces mailing. With mailFlag null none of these run, imgRequired stays null, and
        // no image is checked.
        if("false".equals(mailFlag)){
            postSelectLayout.setVisibility(View.GONE);
            if("false".equals(imgFlag)){
                Logger.logErrorToFile("----imgflag"+imgFlag);
                imgLayout.setVisibility(View.GONE);
                imgRequired="false";
            }else if("true".equals(imgFlag)){
                Logger.logErrorToFile("----imgflag"+imgFlag);
                imgLayout.setVisibility(View.VISIBLE);
                imgRequired="true";
            }
        }else if("true".equals(mailFlag)){//需要选择邮寄，显示邮寄选择布局

            if("false".equals(emsOnly)) {//所有用户
                Logger.logErrorToFile("----imgflag" + imgFlag);
                imgRequired = imgFlag;//未选邮寄方式时按不邮寄提交，照片同样必填
                imgLayout.setVisibility("true".equals(imgFlag) ? View.VISIBLE : View.GONE);

                postSelectLayout.setVisibility(View.VISIBLE);
            }else if("true".equals(emsOnly)) {

                    // Forced mailing: mailFlagValue "1" makes the commit click demand an address
                    // instead of a slot.
                    mailFlagValue="1";
                    Logger.logErrorToFile("----imgflag" + imgFlag);

                postSelectLayout.setVisibility(View.GONE);
                postAddressLayout.setVisibility(View.VISIBLE);
                imgLayout.setVisibility(View.GONE);
                imgRequired="false";
                markDataLayout.setVisibility(View.GONE);
            }

        }




    }

    /**
     * 获取预约时间段
     */
    private void loadPeriods() {

        // Fetches the open slots on a plain worker thread with a blocking HttpClient.post. The
        // list reaches the main thread through message 2, and toasts go through runOnUiThread
        // because the worker thread cannot touch views.
        String netStatus = NetworkUtil.checkNetwork(MarkActivity.this);

        // A "88" result from NetworkUtil.checkNetwork skips the request entirely.
        if(!"88".equals(netStatus)){
            new Thread(){
                @Override
                public void run() {
                    HashMap<String,String> paramsMap = new HashMap<>();
                    String markId = getIntent().getStringExtra("id");
                    paramsMap.put("id",markId);
                    Logger.logErrorToFile("获取预约时间:" + paramsMap);
                    try {
                        Logger.logErrorToFile(ServerUrls.BASE + "booking/periods");
                        String result = HttpClient.post(ServerUrls.BASE + "booking/periods", paramsMap, "utf-8");
                        Logger.logErrorToFile("获取到的时间:" + result);
                        Logger.logErrorToFile("`````获取预约时间:"+UrlUtils.appendParams(ServerUrls.BASE + "booking/periods", paramsMap));

                        // "noNet" is the string HttpClient.post returns in place of a body, so it
                        // is checked before JSON parsing.
                        if("noNet".equals(result)){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MarkActivity.this, "获取预约时间失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        JSONObject jsonObj = new JSONObject(result);
                        String status = jsonObj.getString("status");
                        if("0".equals(status)){
                            Logger.logErrorToFile("" + jsonObj);
                            JSONArray periodArray = jsonObj.getJSONArray("obj");
                            List<Map> periods = new ArrayList<>();
                            for (int i = 0; i <periodArray.length() ; i++) {
                                JSONObject period = periodArray.getJSONObject(i);
                                Map<String,String> periodMap = new HashMap<>();
                                // The label is bookdate plus morning for period "0" or afternoon
                                // for "1"; for example, bookdate D with period "1" becomes data "D
                                // 下午", keeping id and period as given. Any other period value gets
                                // no "data" key.
                                if ("0".equals(period.getString("period"))) {//判断时间是上午还是下午
                                    periodMap.put("data",period.getString("bookdate")+" 上午");
                                }else if("1".equals(period.getString("period"))){
                                    periodMap.put("data",period.getString("bookdate")+" 下午");
                                }
                                periodMap.put("id",period.getString("id"));
                                periodMap.put("period",period.getString("period"));
                                periods.add(periodMap);
                                Logger.logErrorToFile("" + periods);
                            }

                            // Sending the list as obj hands it to the main thread, where
                            // periodList and the popup are replaced.
                            handler.obtainMessage(2, periods).sendToTarget();

                        }else if("1".equals(status)){
                            handler.sendEmptyMessage(2);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MarkActivity.this,"预约时段获取失败,请稍后重试！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (Exception e) {
                        // Any failure, including a missing JSON key, only shows a toast, and
                        // periodList keeps its previous value.
                        Logger.logErrorToFile(e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MarkActivity.this, "获取预约时间失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }


                    // A Thread created without a Runnable has an empty run(), so this call returns
                    // at once.
                    super.run();

                }
            }.start();
        }
    }




    /**
     * Without write-storage permission it only requests write-storage and camera (code 101) and
     * leaves the picker open. With permission it creates a temp .jpg in the public Pictures folder
     * and starts the camera with request code 1, which writes straight into that file.
     */
    private void takePhoto() {
        //判断是否有相应权限
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 101);
        }else{
            imagePicker.dismiss();
            // open camera
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The prefix is the yyyyMMddHHmmss timestamp plus an underscore; createTempFile adds a
            // unique part before ".jpg".
            String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"_";
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Reset before the file is created, so a failure leaves null rather than the previous
            // photo's file.
            cameraFile=null;
            try {
                cameraFile = File.createTempFile(format, ".jpg", dir);
                Logger.logErrorToFile(cameraFile+"");
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "无法创建照片文件，请检查存储", Toast.LENGTH_SHORT).show();
                return;
            }
            // A file Uri is handed to the camera app; on return, onActivityResult reads cameraFile
            // instead of the result Intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            startActivityForResult(cameraIntent, 1);
        }

    }

    /**
     * READ_EXTERNAL_STORAGE exists only from API 16 (JELLY_BEAN), so older devices go straight to
     * the gallery. Otherwise a missing grant goes through the rationale flow with code 101. The
     * gallery is started with request code 0.
     */
    private void pickPhoto() {
        //判断是否有相应权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionWithRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale), 101);
        }else{//打开自己的相册
            imagePicker.dismiss();
            Intent intent = new Intent(Intent.ACTION_PICK,null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onPickerItemClick(View view, int index) {
        // Row index 0 opens the camera, 1 opens the gallery, and 2 just closes the picker.
        switch (index) {
            case 0:
                takePhoto();
                break;
            case 1:
                pickPhoto();
                break;
            case 2:
                imagePicker.dismiss();
                break;
        }
    }

    protected void requestPermissionWithRationale(final String permission, final String rationale, final int requestCode) {
        // shouldShowRequestPermissionRationale returns true after an earlier denial that did not
        // choose "don't ask again". In that case the reason is shown first and OK triggers the
        // request, while Cancel, with a null listener, just closes the dialog.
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

    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveText,
                                   DialogInterface.OnClickListener onNegativeButtonClickListener,
                                   String negativeText) {
        // Keeps the shown dialog in alertDialog; a null button listener still dismisses the dialog
        // on tap.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);

        alertDialog = builder.show();
    }

    //返回
    public void back(View view){
        finish();
    }

    protected void showImagePopup() {

        // Rows tapped in the picker arrive at onPickerItemClick.
        imagePicker.show();
    }

    public void showProgress() {


        // Reuses the single dialog created in onCreate, so this must not run before onCreate. The
        // dialog is cancelable, so Back hides it without stopping the request.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();


    }

    public void hideProgress() {
        if (progressDialog != null || progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int resultCode, int requestCode, Intent data) {


        // Android passes the request code first and the result code second, so here resultCode
        // holds the request code (0 gallery, 1 camera) and requestCode holds the result compared
        // with RESULT_OK.
        if (requestCode == RESULT_OK) {
            Logger.logErrorToFile("resultCode=="+resultCode);
            switch (resultCode) {
                case 0:
                    // Gallery result: the content Uri from the returned Intent.
                    imgUri = data.getData();
                    Logger.logErrorToFile("相册选择回返addImgUri"+imgUri);
                    break;
                case 1:
                    // Camera result: the Uri is rebuilt from cameraFile because EXTRA_OUTPUT was
                    // set.
                    imgUri = Uri.fromFile(cameraFile);
                    Logger.logErrorToFile("拍照回返addImgUri"+imgUri);

                    break;
            }
            // Shows the cancel button and starts compression; the image counts for submission only
            // once the compressor callback sets imgFile.
            if(imgUri!=null){
                cancelImgButton.setVisibility(View.VISIBLE);
                uploadSelectedImage(imgUri);
            }


        }
        super.onActivityResult(resultCode, requestCode, data);
    }


    @Override
    public void onClick(View v ) {
        switch (v.getId()) {
            case R.id.tv_post_select://选择获取快递方式
                Logger.logErrorToFile(""+postSelectText.getWidth());
                // The popup width matches its anchor so the list lines up under it; the arrow
                // flips up here, and the dismiss listener flips it back.
                postPopup.setWidth(postSelectText.getWidth());
                postPopup.showAsDropDown(postSelectText);
                setPostIcon(R.drawable.icon_up);


                break;
            case R.id.tv_mark_date://选择预约时间
                Logger.logErrorToFile("点击+"+dateText.getWidth()+"-------"+periodPopup);
                // periodList is null until message 2 arrives, and it becomes null again after a
                // status-1 slot reply.
                if(periodList==null||periodList.size()==0){
                    Toast.makeText(this,"暂无可选择的预约时段！",Toast.LENGTH_SHORT).show();
                }else{
                    periodPopup.setWidth(dateText.getWidth());
                    periodPopup.showAsDropDown(dateText);
                }

                setDateIcon(R.drawable.icon_up);
                break;
            case R.id.mark_img://选择图片
                showImagePopup();
                break;

            case R.id.bt_cancel_img://重新选择图片
                // Restores the placeholder and clears imgFile, so a required image must be picked
                // again before submitting.
                addImgView.setImageResource(R.mipmap.jia);
                cancelImgButton.setVisibility(View.GONE);
                imgFile = null;
                break;
            case R.id.commit_mark://提交预约
                // Copies the screen text into fields; submitBooking reads phoneValue and
                // serialValue, while name and ID card are sent from preferences.
                nameValue = nameText.getText().toString();

                idCardValue = idCardText.getText().toString();
                phoneValue = phoneEdit.getText().toString();
                serialValue = serialEdit.getText().toString();

                // These checks mirror those in submitBooking, so a bad field shows its toast here
                // before message 3 is sent; the image check happens only in submitBooking.
                if("true".equals(phoneFlag)){
                    if(phoneValue==null||"".equals(phoneValue)){
                        Toast.makeText(getBaseContext(),"请输入手机号码",Toast.LENGTH_SHORT).show();
                        return;
                    }else if(!PhoneValidator.isValid(phoneValue)){
                        Toast.makeText(getBaseContext(),"请输入正确的手机号码",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if("0".equals(mailFlagValue)){//不需要邮寄，提交时有效预约时段不能为空

                    if("".equals(periodValue)||periodValue==null||"".equals(periodId)||periodId==null){
                        Toast.makeText(MarkActivity.this,"请选择有效预约时段",Toast.LENGTH_SHORT).show();
                        return;
                    }

                }else if("1".equals(mailFlagValue)){
                    // postAddress is refreshed only in the mailing branch.
                    postAddress = postAddressEdit.getText().toString();
                    if("".equals(postAddress)||postAddress==null){
                        Toast.makeText(MarkActivity.this,"请填写有效的邮寄地址",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if("true".equals(serialFlag)){
                    if("".equals(serialValue)||serialValue==null){
                        Toast.makeText(MarkActivity.this,"请填写序列号",Toast.LENGTH_SHORT).show();
                        return;
                    }
                }


                // Submission is deferred through the handler, so it runs on the main thread after
                // this click returns.
                handler.sendEmptyMessage(3);
                break;


        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the progress dialog and cancel button exist before initViews, and
        // initPostMenu builds the mail popup before message 1 starts the loads. That message is
        // handled only after onCreate returns.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mark);
        ActivityHelper.setupWindow(this);

        Intent intent = getIntent();
        mailFlag = intent.getStringExtra("mailflag");//父界面传递过来邮寄权限标志

        progressDialog = new ProgressDialog(this);

        TextView titleView = (TextView) findViewById(R.id.title_txt);
        cancelImgButton = (Button) findViewById(R.id.bt_cancel_img);
        addImgView = (ImageView) findViewById(R.id.mark_img);
        cancelImgButton.setOnClickListener(this);
        titleView.setText("预约");
        initViews();
        initPostMenu();
        handler.sendEmptyMessage(1);
        Logger.logErrorToFile("打开预约界面");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog in case a request is still showing it when the activity goes
        // away.
        hideProgress();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
