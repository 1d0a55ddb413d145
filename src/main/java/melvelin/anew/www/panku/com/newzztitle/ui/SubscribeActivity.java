/*
 * Runs a qualification-review form for one booking, whose id arrives as the launching intent's
 * "id" extra. On creation it posts a handler message that fetches the booking from the server; the
 * reply fills the title and time range and sets flags that show or hide each section and make its
 * photo required. Tapping a photo slot records a target number in pickTarget, opens a
 * camera/gallery picker, and the compressed image lands in that slot's File field or in the
 * extra-materials list. Submitting validates the text fields, then builds a multipart POST with
 * every slot; on success a second handler message opens the success screen with the returned id.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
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
import melvelin.anew.www.panku.com.newzztitle.adapter.PhotoGridAdapter;
import melvelin.anew.www.panku.com.newzztitle.image.ImageCompressor;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.KeyboardUtils;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.PhoneValidator;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.view.MyGridView;
import melvelin.anew.www.panku.com.newzztitle.view.PhotoPickerDialog;

/**
 * Acts as its own click listener for the back button, photo slots and submit button, and as the
 * picker dialog's listener, so every tap lands in onClick or onPickerItemClick.
 */
public class SubscribeActivity extends AppCompatActivity implements View.OnClickListener, PhotoPickerDialog.PhotoPickerListener {
    private AlertDialog dialog;
    private PhotoGridAdapter materialAdapter; //材料照片数组适配器
    private ImageButton backButton;
    private SharedPreferences userPrefs;
    /**
     * Slot number read by the compress callback when a result arrives: 1 diploma, 2 technical, 3
     * supervisor, 4 ID front, 5 ID back, 6 face photo, 7 certification report, 8 work-date proof;
     * any other value, such as the 100 set by the material grid, appends to materialItems instead.
     */
    int pickTarget;
    private Button commitButton;
    private ProgressDialog progressDialog;
    /**
     * Image chosen by the last successful result: the gallery's data URI for request code 0, or
     * the camera file's URI for request code 1.
     */
    private Uri pickedUri;
    /**
     * Temporary file the camera app writes into; it must still be set when onActivityResult
     * handles request code 1, which builds the URI from it.
     */
    private File cameraFile;
    private LinearLayout workUnitLayout;
    private LinearLayout diplomaLayout;
    private LinearLayout idCardLayout;
    private LinearLayout certificationLayout;
    private LinearLayout workDateLayout;
    private LinearLayout faceLayout; //本人免冠照片
    private LinearLayout technicalLayout;
    private LinearLayout supervisorLayout;
    private TextView subTitleText;
    private TextView nameText;
    private TextView idCardText;
    private EditText schoolEdit;
    private EditText majorEdit;
    private EditText numberEdit;
    private EditText dateEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText workUnitEdit;
    private TextView timeText;
    private ImageView idFaceImage;
    private ImageView idBackImage;
    private ImageView diplomaImage;
    private ImageView faceImage;
    private ImageView certificationImage;
    private ImageView workDateImage;
    private ImageView technicalImage;
    private ImageView supervisorImage;
    private PhotoPickerDialog pickerDialog;
    /**
     * Each File field from here to hireFile holds the compressed output for one slot and stays
     * null until a photo is chosen; submitSurvey sends it as a file part when it is set.
     */
    private File photoFile;
    private File diplomaFile;
    private File workFile;
    private File eduFile;
    private File idFrontFile;
    private File idBackFile;
    private File certFile;
    private File hireFile;
    /**
     * Graduation date as yyyy-MM-dd, written only by the date picker; submitForm checks this
     * field, not the edit text.
     */
    private String selectedDate;
    private String bookingTitle;
    private String startTime;
    private String endTime;
    /**
     * Every flag from here to appointmentFlag is filled from the booking reply and decides both
     * whether its section is visible and whether submitting without its photo is blocked.
     */
    private boolean workUnitFlag;
    private TextView maxText; //材料照片最大张数显示
    private boolean imageFlag; //本人免冠照片
    private boolean diplomaFlag; //毕业证照片
    private boolean idCardFlag; //身份证照片
    private boolean educationFlag;
    private boolean workingFlag;
    private boolean titleFlag;
    private boolean appointmentFlag;
    /**
     * Maximum number of extra material photos, handed to the grid adapter and shown in the label.
     */
    private int materialCount; //材料照片最大张数
    private MyGridView materialGrid; //提供其他证明材料上传 材料照片数组
    /**
     * Backing list shared by reference with the grid adapter; each entry is a map whose "path" key
     * holds a compressed image path, read back by submitSurvey.
     */
    private List<Map<String,Object>> materialItems; //材料照片数组
    /**
     * Id returned by a successful submit, set before message 2 is sent so the handler can forward
     * it.
     */
    String subscribeId;

    /**
     * The no-argument Handler binds to the creating thread's looper, here the main thread, so both
     * messages run on the UI thread after the current callback returns.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    loadBookingInfo();
                    break;
                case 2:
                    // Passes the new record id on and finishes this screen so going back does not
                    // return to the filled-in form.
                    Intent intent = new Intent(SubscribeActivity.this, SuccessSubActivity.class);
                    intent.putExtra("id",subscribeId);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    /**
     * Creates a fresh formatter on each call; month and day are zero-padded, so month 3, day 5 of
     * any year formats as yyyy-03-05.
     */
    private String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    //压缩图片
    private void compressAndShow(Uri uri){
        // The compressor comes from getInstance, and setListener is called again on every pick, so
        // this callback is the one that receives this compression's result.
        final ImageCompressor imageCompressor = ImageCompressor.getInstance(this);

        imageCompressor.setListener(new ImageCompressor.CompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ImageCompressor.CompressResult compressResult) {
                // Only status 1 is treated as failure; every other status goes on to read the
                // output path.
                if(compressResult.getStatus()==1){
                    Toast.makeText(SubscribeActivity.this,"处理图片失败，请重新选择图片！",Toast.LENGTH_SHORT).show();
                    Logger.logErrorToFile("图片压缩失败");
                }else{
                    try {
                        // pickTarget is read when the result arrives, so the slot filled is the
                        // one tapped most recently before the picker opened.
                        if(pickTarget==1){
                            // The File field is assigned before the bitmap is decoded, so if the
                            // preview fails below, the compressed file is still set for upload.
                            diplomaFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+diplomaFile);
                            // Previews the compressed file rather than the original, so the image
                            // shown matches what will be uploaded.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(diplomaFile));
                            diplomaImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==2){
                            certFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+certFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(certFile));
                            technicalImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==3){
                            hireFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+hireFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(hireFile));
                            supervisorImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==4){
                            idFrontFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+idFrontFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(idFrontFile));
                            idFaceImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==5){
                            idBackFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+idBackFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(idBackFile));
                            idBackImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==6){
                            photoFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+photoFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(photoFile));
                            faceImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==7){
                            eduFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+eduFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(eduFile));
                            certificationImage.setImageBitmap(bitmap);
                        }
                        else if(pickTarget==8){
                            workFile =new File(compressResult.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:"+workFile);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(workFile));
                            workDateImage.setImageBitmap(bitmap);
                        }
                        else{
                            // Reached for pickTarget 100 from the material grid, and for any other
                            // unlisted value.
                            addMaterialPath(compressResult.getOutputPath());
                        }

                    }catch (Exception ex){
                      // Any exception from decoding or showing the preview only logs; the slot's
                      // File field keeps whatever was assigned just before.
                      Logger.logErrorToFile("提交时，图片显示异常！");
                    }
                }

            }
        }).compressAsync(uri.toString(), 600, 800, 100);
    }
    //提交受理申请
    private void submitSurvey(String school,String major,String number,String date,String phone,
                              String address, String workUnit)
    {

        // Text fields go into this map and are added to the request in one call after all file
        // parts.
        Map<String,Object> paramsMap = new HashMap<>();
        //创建请求队列。创建队列是，指定并发数量为1.
        RequestQueue queue = Http.newRequestQueue(1);
        //创建请求。请求方法为POST.注意传参的时候，大多数情况传文件时需要为POST请求。
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/survey/add", HttpMethod.POST);
        //准备参数。参数放在Map--- > String, Object>里。
       SharedPreferences prefs = getSharedPreferences(
                App.USER_PREFS, Context.MODE_PRIVATE);
        // Both this preferences object and userPrefs open App.USER_PREFS; a missing appId becomes
        // an empty string.
        paramsMap.put("appid", prefs.getString("appId",""));
        // Same intent extra that loadBookingInfo sends as "id", here under the name bookid.
        paramsMap.put("bookid",getIntent().getStringExtra("id"));
        // Name and ID card fall back to the literal placeholder text when the stored values are
        // absent.
        paramsMap.put("realName",userPrefs.getString("userName","未知"));
        paramsMap.put("idcard",userPrefs.getString("idCard","未知"));
        paramsMap.put("gradSchool",school);
        paramsMap.put("gradMajor",major);
        paramsMap.put("gradNo",number);
        paramsMap.put("gradDate",date);
        paramsMap.put("phone",phone);
        paramsMap.put("address",address);
        paramsMap.put("workUnit",workUnit);
        SharedPreferences prefsDevice = getSharedPreferences(App.DEVICE_PREFS, Context.MODE_PRIVATE);
        // A missing device id is sent as an empty string; devicetype is always the fixed string
        // "0".
        paramsMap.put("deviceid",prefsDevice.getString("singleId",""));
        paramsMap.put("devicetype","0");

        // Each slot follows one pattern: a chosen file becomes a file part; a missing file with
        // its flag set shows a toast and returns before anything is queued; a missing optional
        // file is sent as an empty string so the field is always present. The checks run in a
        // fixed order, so with several photos missing only the first one's toast appears.
        if(diplomaFile!=null){
            request.add("gradPhoto",new FileBinary(diplomaFile));
        }else{
            if(diplomaFlag){
                Toast.makeText(this,"请上传毕业证照片",Toast.LENGTH_SHORT).show();
                return;
            }
            else{
                request.add("gradPhoto","");
            }
        }
        if(idFrontFile!=null){
            request.add("card1",new FileBinary(idFrontFile));
        }
        else{
            // The single idCardFlag makes both the front and the back photo required.
            if(idCardFlag){
                Toast.makeText(this,"请上传身份证正面照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("card1","");
            }
        }
        if(idBackFile!=null){
            request.add("card2",new FileBinary(idBackFile));
        }
        else{
            if(idCardFlag){
                Toast.makeText(this,"请上传身份证反面照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("card2","");
            }
        }
        if(photoFile!=null){
            request.add("photo",new FileBinary(photoFile));
        }
        else{
            if(imageFlag){
                Toast.makeText(this,"请上传本人免冠正面照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("photo","");
            }
        }
        if(eduFile!=null){
            request.add("eduPhoto",new FileBinary(eduFile));
        }
        else{
            if(educationFlag){
                Toast.makeText(this,"请上传学历认证报告照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("eduPhoto","");
            }
        }
        if(workFile!=null){
            request.add("workPhoto",new FileBinary(workFile));
        }
        else{
            if(workingFlag){
                Toast.makeText(this,"请上传工作年限证明照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("workPhoto","");
            }
        }
        if(certFile!=null){
            request.add("certPhoto",new FileBinary(certFile));
        }
        else{
            if(titleFlag){
                Toast.makeText(this,"请上传职称证照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("certPhoto","");
            }
        }
        if(hireFile !=null){
            request.add("hirePhoto",new FileBinary(hireFile));
        }
        else{
            if(appointmentFlag){
                Toast.makeText(this,"请上传聘任证照片",Toast.LENGTH_SHORT).show();
                return;
            }else{
                request.add("hirePhoto","");
            }
        }
        // Material parts are named by list position, so three items send material_0, material_1
        // and material_2; an empty list sends material_0 as an empty string.
        if(materialItems.size()>0){
            for(int i=0;i<materialItems.size();i++){
                String imgPath=(String)materialItems.get(i).get("path");
                File imgFile = new File(imgPath);
                Logger.logErrorToFile("图片地址"+imgPath);
                FileBinary materialPart = new FileBinary(imgFile);
                request.add("material_" + i, materialPart);
            }

        }else{
            request.add("material_0","");
        }


        request.add(paramsMap);

        // Logs only the parameter names, not their values.
        Logger.logErrorToFile("提交审核参数" + paramsMap.keySet());

        // 添加到请求队列。what用来区分请求的标志。
        queue.add(1, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int what) {
                // The spinner is shown when the request starts and hidden both on success and in
                // onFinish.
                showLoading();
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                hideLoading();
                String responseString = response.get();//响应的字符串参数
                Logger.logErrorToFile("资格审核提交回返---------"+responseString);
                JSONObject json = null;
                try {
                    json = new JSONObject(responseString);
                    String status = json.getString("status");
                    // Status "0" takes the id from attributes and moves on through handler message
                    // 2; status "450403" and status "2" each have a fixed toast; any other status
                    // shows the server's msg.
                    if ("0".equals(status)) {
                            JSONObject attributes=json.getJSONObject("attributes");
                            subscribeId=attributes.getString("id");
                            handler.sendEmptyMessage(2);
                    }else if ("450403".equals(status)) {
                        Toast.makeText(getBaseContext(), "该时段预约已满 ", Toast.LENGTH_SHORT).show();
                    }else if ("2".equals(status)){
                        Toast.makeText(getBaseContext(), "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getBaseContext(), json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish(int what) {
                hideLoading();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                Toast.makeText(getBaseContext(), "预约请求失败，请稍候再试", Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Must run before bindListeners, which attaches listeners to the views found here; it also
     * sets userPrefs, which submitSurvey reads later.
     */
    private void initViews(){
        userPrefs=getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE);
        backButton = (ImageButton)findViewById(R.id.ib_back);
        TextView titleText = (TextView)findViewById(R.id.title_txt);
        titleText.setText("资格审查");
        subTitleText = (TextView)findViewById(R.id.tv_sub_title);
        timeText = (TextView)findViewById(R.id.tv_sub_time);
        nameText = (TextView)findViewById(R.id.sub_name);
        idCardText = (TextView)findViewById(R.id.sub_idcard);
        phoneEdit = (EditText)findViewById(R.id.sub_phone);
        addressEdit = (EditText)findViewById(R.id.sub_address);
        workUnitEdit = (EditText)findViewById(R.id.sub_work_unit);
        // Name and ID card are display-only and come from stored preferences, which are the same
        // values submitSurvey sends.
        nameText.setText(userPrefs.getString("userName",""));
        idCardText.setText(userPrefs.getString("idCard",""));
        schoolEdit = (EditText)findViewById(R.id.sub_school);
        majorEdit = (EditText)findViewById(R.id.sub_major);
        numberEdit = (EditText)findViewById(R.id.sub_number);
        dateEdit = (EditText)findViewById(R.id.sub_date);
        diplomaImage = (ImageView)findViewById(R.id.sub_diplomaimg);
        technicalImage = (ImageView)findViewById(R.id.sub_technical);
        supervisorImage = (ImageView)findViewById(R.id.sub_supervisor);
        idFaceImage = (ImageView)findViewById(R.id.sub_id_face);
        idBackImage = (ImageView)findViewById(R.id.sub_id_back);
        faceImage = (ImageView)findViewById(R.id.sub_face);
        certificationImage=(ImageView)findViewById(R.id.sub_certification_report);
        workDateImage=(ImageView)findViewById(R.id.sub_work_date);
        workUnitLayout=(LinearLayout)findViewById(R.id.ll_work_unit);
        diplomaLayout=(LinearLayout)findViewById(R.id.ll_diplomaimg);
        idCardLayout=(LinearLayout)findViewById(R.id.ll_id_card);
        certificationLayout=(LinearLayout)findViewById(R.id.ll_certification_report);
        workDateLayout=(LinearLayout)findViewById(R.id.ll_work_date);
        faceLayout=(LinearLayout)findViewById(R.id.ll_face);
        technicalLayout=(LinearLayout)findViewById(R.id.ll_technical);
        supervisorLayout=(LinearLayout)findViewById(R.id.ll_supervisor);
        commitButton=(Button)findViewById(R.id.commit_sub);
        maxText =(TextView)findViewById(R.id.tv_max);
        materialGrid = (MyGridView)findViewById(R.id.gridView); //绑定上传其他材料照片列表
        // The adapter keeps this same list, so addMaterialPath only has to append and call
        // notifyDataSetChanged.
        materialItems=new ArrayList<Map<String,Object>>(); //新建其他材料照片数组
        materialAdapter = new PhotoGridAdapter(materialItems, this);
        materialGrid.setAdapter(materialAdapter);
        // Every grid cell sets pickTarget to 100 whatever its position, so each picked image is
        // appended rather than replacing an existing entry.
        materialGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 pickTarget=100;
                 showPhotoPicker();
            }
        });

    }
    /**
     * Needs pickerDialog, created in onCreate, and the views assigned by initViews, so it runs
     * after both.
     */
    private void bindListeners(){
        backButton.setOnClickListener(this);
        pickerDialog.setListener(this);
        diplomaImage.setOnClickListener(this);
        technicalImage.setOnClickListener(this);
        supervisorImage.setOnClickListener(this);
        idFaceImage.setOnClickListener(this);
        idBackImage.setOnClickListener(this);
        faceImage.setOnClickListener(this);
        certificationImage.setOnClickListener(this);
        workDateImage.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        // Opens the date picker only when the field gains focus.
        dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    showDatePicker();
                }
            }
        });
    }
    /**
     * Runs from handler message 1 posted in onCreate; sends the booking id and appid as a POST and
     * fills the form settings from the reply.
     */
    private void loadBookingInfo(){
        NetworkUtil.checkNetwork(this);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("id", getIntent().getStringExtra("id"));
        SharedPreferences prefs = getSharedPreferences(
                App.USER_PREFS, Context.MODE_PRIVATE);
        paramsMap.put("appid", prefs.getString("appId",""));
        //创建请求队列。创建队列是，指定并发数量为1.
        RequestQueue queue = Http.newRequestQueue(1);
        //创建请求。请求方法为POST.注意传参的时候，大多数情况传文件时需要为POST请求。
        Request request = Http.createStringRequest(ServerUrls.BASE + "booking/get", HttpMethod.POST);
        //准备参数。参数放在Map--- > String, Object>里。
        request.add(paramsMap);
        // Logs the full URL with the parameters appended.
        Logger.logErrorToFile("`````获取预约相关信息:"+
                UrlUtils.appendParams(ServerUrls.BASE + "booking/get", paramsMap));
        // 添加到请求队列。what用来区分请求的标志。
        queue.add(0, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int what) {
                showLoading();
            }

            @Override
            public void onSucceed(int what, Response<String> response) {
                hideLoading();
                String responseString = response.get();//响应的字符串参数
                Logger.logErrorToFile("获取预约相关信息结果回返："+responseString);
                // The HTTP status code is checked first; any code other than 200 shows the retry
                // toast without parsing the body.
                int responseCode= response.getHeaders().getResponseCode();
                Logger.logErrorToFile(responseCode+"");

                if(responseCode!=200){
                    Toast.makeText(SubscribeActivity.this,"网络开小差了，请稍后重试！",Toast.LENGTH_SHORT).show();
                }else{
                    JSONObject json = null;
                    try {
                        json = new JSONObject(responseString);
                        String status = json.getString("status");
                        Logger.logErrorToFile(status);
                        // Each attribute is read in turn; getBoolean and getInt throw
                        // JSONException when a key is missing, which skips the remaining fields
                        // and applyFlagVisibility but leaves fields read earlier assigned.
                        if ("0".equals(status)) {
                            bookingTitle=json.getJSONObject("attributes").getString("title");
                            startTime=json.getJSONObject("attributes").getString("starttime");
                            endTime=json.getJSONObject("attributes").getString("endtime");
                            workUnitFlag=json.getJSONObject("attributes").getBoolean("workingunitflag");
                            imageFlag=json.getJSONObject("attributes").getBoolean("imgflag");
                            diplomaFlag=json.getJSONObject("attributes").getBoolean("diplomaflag");
                            idCardFlag=json.getJSONObject("attributes").getBoolean("idcardflag");
                            educationFlag=json.getJSONObject("attributes").getBoolean("educationflag");
                            workingFlag=json.getJSONObject("attributes").getBoolean("workingflag");
                            titleFlag=json.getJSONObject("attributes").getBoolean("titleflag");
                            appointmentFlag=json.getJSONObject("attributes").getBoolean("appointmentflag");
                            materialCount=json.getJSONObject("attributes").getInt("materialcount");
                            // The adapter receives the limit, and the label shows it, so a count
                            // of 5 reads as 最多5张.
                            materialAdapter.setMaxCount(materialCount); //最多图片张数
                            maxText.setText("证明材料照片(最多"+materialCount+"张)：");//最多图片张数提示
                            subTitleText.setText(bookingTitle);
                            // Shown as start~end using the server's strings unchanged.
                            timeText.setText(startTime+"~"+endTime);
                            //显示部分资格审核信息项
                            applyFlagVisibility();

                        }
                        else if ("1".equals(status)) {
                            String msg=json.getString("msg");
                            Toast.makeText(SubscribeActivity.this,"获取预约信息失败",Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.logErrorToFile(e+"");
                    }
                }

            }

            @Override
            public void onFinish(int what) {
                Logger.logErrorToFile("请求完成");
                hideLoading();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // Transport failures show the retry toast and log the exception; the form stays in
                // its initial layout.
                NetworkUtil.showRetryToast(SubscribeActivity.this);
                Logger.logErrorToFile(response.getException()+"");
            }
        });

    }
    //显示部分资格审核信息项
    private void applyFlagVisibility(){
        // Each flag maps to one layout: educationFlag to the certification report, workingFlag to
        // the work-date proof, imageFlag to the face photo, titleFlag to the technical
        // certificate, appointmentFlag to the supervisor certificate. GONE removes a hidden
        // section from the layout entirely. Until the reply arrives, every section keeps its
        // layout-file visibility.
        if(workUnitFlag){
           workUnitLayout.setVisibility(View.VISIBLE);
        }else{
            workUnitLayout.setVisibility(View.GONE);
        }
        if(diplomaFlag){
            diplomaLayout.setVisibility(View.VISIBLE);
        }else{
            diplomaLayout.setVisibility(View.GONE);
        }
        if(idCardFlag){
            idCardLayout.setVisibility(View.VISIBLE);
        }else{
            idCardLayout.setVisibility(View.GONE);
        }
        if(educationFlag){
            certificationLayout.setVisibility(View.VISIBLE);
        }else{
            certificationLayout.setVisibility(View.GONE);
        }
        if(workingFlag){
            workDateLayout.setVisibility(View.VISIBLE);
        }else{
            workDateLayout.setVisibility(View.GONE);
        }
        if(imageFlag){
            faceLayout.setVisibility(View.VISIBLE);
        }else{
            faceLayout.setVisibility(View.GONE);
        }
        if(titleFlag){
            technicalLayout.setVisibility(View.VISIBLE);
        }else{
            technicalLayout.setVisibility(View.GONE);
        }
        if(appointmentFlag){
            supervisorLayout.setVisibility(View.VISIBLE);
        }else{
            supervisorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard first so it does not cover the wheel; the type array enables only year,
     * month and day columns, and the chosen date is formatted into selectedDate and copied to the
     * field.
     */
    private void showDatePicker() {
        KeyboardUtils.hideKeyboard(dateEdit,this);
        new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                selectedDate = formatDate(date);
                dateEdit.setText(selectedDate);
            }
        }).setType(new boolean[]{true, true, true, false, false, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .isCenterLabel(false)
                .build()
                .show();
    }

    private void showPhotoPicker() {
        pickerDialog.show();
    }

    /**
     * Checks only write-storage permission but requests both storage and camera with code 101;
     * when it is missing this call only requests permission, the picker stays open and nothing is
     * captured.
     */
    private void takePhoto() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA},101);
        }else{
            pickerDialog.dismiss();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Timestamp used as the temp-file prefix; createTempFile adds its own unique digits
            // before the .jpg suffix.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
                    .format(new Date()) + "_";


            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            cameraFile = null;
            try {
                cameraFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                Logger.logErrorToFile(cameraFile+"");
            } catch (IOException e) {
                e.printStackTrace();
                // If the file cannot be created the camera is not launched and cameraFile stays
                // null.
                Toast.makeText(this, "无法创建照片文件，请检查存储", Toast.LENGTH_SHORT).show();
                return;
            }

            // With EXTRA_OUTPUT the camera writes the full image into cameraFile, which is why
            // onActivityResult uses the file rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
            // Request code 1 matches the camera branch in onActivityResult.
            startActivityForResult(intent,1);

        }
    }

    private void pickFromGallery() {
        // The read-storage check applies only from API 16 up; below that the gallery opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissionSafely(Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale), 101);
        } else {
            pickerDialog.dismiss();

            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            // Request code 0 matches the gallery branch in onActivityResult.
            startActivityForResult(intent, 0);
        }
    }
    /**
     * Checks fields in a fixed order (phone present, phone format, address, work unit when
     * flagged, school, major, certificate number, date) and stops at the first failure with a
     * toast. Photo checks happen later in submitSurvey.
     */
    private void submitForm(){

        String school = schoolEdit.getText().toString();
        String major = majorEdit.getText().toString();
        String number = numberEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String address=addressEdit.getText().toString();
        String workUnit=workUnitEdit.getText().toString();
        //手机号校验

        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入联系电话", Toast.LENGTH_SHORT).show();
            return;
        }
        else if(!PhoneValidator.isValid(phone)) {
            Toast.makeText(getBaseContext(), "请输入正确手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(address)){
            Toast.makeText(this, "请输入通信地址", Toast.LENGTH_SHORT).show();
            return;
        }
        //工作单位必填校验
        if(workUnitFlag){
            if(TextUtils.isEmpty(workUnit)){
                Toast.makeText(this, "请输入工作单位", Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            // When the booking does not ask for a work unit, any typed text is discarded and an
            // empty string is sent.
            workUnit="";
        }
        if (TextUtils.isEmpty(school)) {
            Toast.makeText(this, "请输入毕业院校", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(major)) {
            Toast.makeText(this, "请输入专业名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, "请输入毕业证号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Relies on selectedDate, so text in the date field that did not come from the picker does
        // not count.
        if (TextUtils.isEmpty(selectedDate)) {
            Toast.makeText(this, "请选择毕业日期", Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.logErrorToFile("毕业日期-----------"+selectedDate);
        submitSurvey(school,major,number,selectedDate,phone,address,workUnit);
    }

    @Override
    public void onPickerItemClick(View source, int action) {
        switch (action) {
            case 0:
                takePhoto();
                break;
            case 1:
                pickFromGallery();
                break;
            case 2:
                pickerDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Appends one compressed path and refreshes the grid; it does not compare the list size with
     * materialCount itself.
     */
    public void addMaterialPath(String path) {
        Map<String, Object> itemMap = new HashMap<String, Object>();
        itemMap.put("path",path);
        materialItems.add(itemMap);
        materialAdapter.notifyDataSetChanged();

    }

    /**
     * When the system says an explanation should be shown, a confirm dialog appears first and its
     * positive button makes the request; otherwise the request is made at once. Declining the
     * dialog requests nothing.
     */
    protected void requestPermissionSafely(final String permission, String rationale, final int requestCode) {
        if (shouldShowRequestPermissionRationale(permission)) {
            showConfirmDialog(getString(R.string.permission_title_rationale), rationale,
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
     * Keeps the shown dialog in the dialog field.
     */
    protected void showConfirmDialog(String title, String message, DialogInterface.OnClickListener clickListener,
                                     String positiveText, DialogInterface.OnClickListener negativeClickListener, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, clickListener);
        builder.setNegativeButton(negativeText, negativeClickListener);
        dialog = builder.show();

    }
    /**
     * Reconfigures and shows the one ProgressDialog created in onCreate; it is cancelable, so the
     * back key can dismiss it while a request is still running.
     */
    public void showLoading() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Called from both request callbacks and from onDestroy.
     */
    public void hideLoading() {
        if (null != progressDialog || progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks do nothing, leaving the slot's previous image in place.
        if (resultCode == Activity.RESULT_OK) {
            Logger.logErrorToFile("resultCode=="+requestCode);
            switch (requestCode) {

                case 0:

                    // The gallery returns the chosen image's content URI in the result intent.
                    pickedUri = intent.getData();
                    Logger.logErrorToFile("相册选择回返addImgUri"+pickedUri);
                    break;
                case 1:
                    // The camera result reuses cameraFile set in takePhoto.
                    pickedUri=Uri.fromFile(cameraFile);
                    Logger.logErrorToFile("拍照回返addImgUri"+pickedUri);
                    break;
                default:
                    break;
            }
            // Compression starts only with a URI; the slot it fills is still decided by
            // pickTarget.
            if(pickedUri!=null){
                compressAndShow(pickedUri);
            }

        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        // Each photo view records its slot number before the picker opens, so the compress
        // callback later knows where the image belongs.
        switch (view.getId()){
            case R.id.ib_back:
                finish();
                break;
            case R.id.sub_diplomaimg:
                pickTarget=1;
                showPhotoPicker();
                break;
            case R.id.sub_technical:
                pickTarget=2;
                showPhotoPicker();
                break;
            case R.id.sub_supervisor:
                pickTarget=3;
                showPhotoPicker();
                break;
            case R.id.sub_id_face:
                pickTarget=4;
                showPhotoPicker();
                break;
            case R.id.sub_id_back:
                pickTarget=5;
                showPhotoPicker();
                break;
            case R.id.sub_face:
                pickTarget=6;
                showPhotoPicker();
                break;
            case R.id.sub_certification_report:
                pickTarget=7;
                showPhotoPicker();
                break;
            case R.id.sub_work_date:
                pickTarget=8;
                showPhotoPicker();
                break;
            case R.id.commit_sub:
                // Only starts validation; the request itself is sent by submitSurvey once every
                // check passes.
                submitForm();
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_add);
        // Keeps the soft keyboard from opening on entry even though the form has editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActivityHelper.setupWindow(this);
        // Both dialogs are created before initViews and bindListeners, since bindListeners
        // registers this activity on pickerDialog.
        progressDialog = new ProgressDialog(this);
        pickerDialog = new PhotoPickerDialog(this);

        initViews();
        // Posting the load instead of calling it directly runs it after onCreate returns, once the
        // listeners below are bound.
        handler.sendEmptyMessage(1);
        bindListeners();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a spinner that may still be showing when the activity is destroyed
        // mid-request.
        hideLoading();
    }
}
