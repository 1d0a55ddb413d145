/*
 * Collects the supporting photos for a qualification review application and submits them together
 * with the data from earlier steps. On creation it parses the BasicInfo, EducationInfo and
 * TitleInfo JSON passed in the launching intent. It then asks the booking/get endpoint which photo
 * sections this booking requires and how many material photos are allowed, and hides the other
 * sections. Tapping a photo slot sets pickTarget and opens the picker dialog. The camera or
 * gallery result comes back in onActivityResult, is compressed asynchronously, and the compressed
 * file is stored in the field for that pickTarget, or added to the material grid when the target
 * is 100. submitApplication checks each required photo against the server flags, then posts all
 * text fields and files as one request to booking/survey/add.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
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

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.App.AppManager;
import melvelin.anew.www.panku.com.newzztitle.adapter.PhotoGridAdapter;
import melvelin.anew.www.panku.com.newzztitle.bean.BasicInfo;
import melvelin.anew.www.panku.com.newzztitle.bean.EducationInfo;
import melvelin.anew.www.panku.com.newzztitle.bean.TitleInfo;
import melvelin.anew.www.panku.com.newzztitle.image.ImageCompressor;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.view.MyGridView;
import melvelin.anew.www.panku.com.newzztitle.view.PhotoPickerDialog;

/**
 * 资格审核提交页面
 */
public class QualificationEnclosureActivity extends AppCompatActivity implements
        View.OnClickListener, PhotoPickerDialog.PhotoPickerListener {
    /**
     * These section layouts are shown or hidden by applyFieldVisibility once booking/get succeeds;
     * until then they keep the visibility set in the layout XML.
     */
    private  LinearLayout diplomaLayout;//毕业证照片布局
    private  LinearLayout idCardLayout;//身份证布局
    private  LinearLayout workDateLayout;//工作年限证明照片布局
    private  LinearLayout certificationReportLayout;//学历认证报告照片布局
    private  LinearLayout faceLayout;//个人近期正面免冠照片布局
    private  LinearLayout technicalLayout;//技术证照片布局
    private  LinearLayout supervisorLayout;//监理证照片布局
    /**
     * Wraps the material-photo grid and its label; shown only when the server's materialcount is
     * nonzero.
     */
    private  LinearLayout lastLayout;
    private PhotoPickerDialog pickerDialog;//选择器
    private ProgressDialog progressDialog;//刷新加载框
    private BasicInfo basicInfo;
    private EducationInfo educationInfo;
    private TitleInfo titleInfo;
    /**
     * Temp file handed to the camera as EXTRA_OUTPUT; onActivityResult reads it back for request
     * code 1, so it must still be set when the camera returns.
     */
    private File cameraFile;//拍照图片文件
    /**
     * Holds the most recent source image URI, from the gallery or the camera, that is handed to
     * compressImage.
     */
    private Uri imageUri;//图片地址
    /**
     * Each of these photo files stays null until a compressed image for its slot arrives;
     * submitApplication sends a null one as an empty part, or stops if that slot's flag makes it
     * required.
     */
    private File gradPhotoFile;//毕业证照片
    private File certPhotoFile;//技术证照片
    private  File hirePhotoFile;//安质证照片
    private File card1File,card2File;//身份证正反面照片
    private File photoFile;//证件免冠照片
    private File eduPhotoFile;//学历认证报告照片
    private File workPhotoFile;//工作年限证明照片
    private Button commitButton;//提交按钮
    private ImageView backButton;//返回按钮
    private TextView maxLabel;//最大张数提示
    private MyGridView photoGrid;//证明照片gridview
    /**
     * One map per material photo, holding its compressed file under the key "path"; the same list
     * instance is given to PhotoGridAdapter, so every change must be followed by
     * notifyDataSetChanged, and a photo's list index becomes its material_i upload key.
     */
    private List<Map<String,Object>>  photoPaths;
    private PhotoGridAdapter photoAdapter;//照片适配器
    /**
     * Read from the booking's attributes; it is passed to the adapter as its maximum and also
     * decides whether lastLayout is shown.
     */
    private int materialCount=0;//证明材料最大数量
    private ImageView diplomaImg;//毕业证照片
    private ImageView technicalImg;//技术证照片
    private ImageView supervisorImg;//监理证照片
    private ImageView idFaceImg;//身份证正面照片
    private ImageView idBackImg;//身份证反面照片
    private ImageView faceImg;//本人免冠正面照片
    private ImageView certificationReportImg;//学历认证报告照片
    private ImageView workDateImg;//工作年限证明照片
    //控制是否布局(分别对应毕业证照片、身份证照、工作年限证明照片、学历认证报告照片、个人近期正面免冠照片)
    private  boolean imgFlag=false;
    /**
     * Every flag starts false, so before booking/get succeeds no photo is required by
     * submitApplication.
     */
    private  boolean idCardFlag=false;
    private  boolean diplomaFlag=false;
    private  boolean educationFlag=false;
    private  boolean workingFlag=false;
    /**
     * Also makes certPhoto required in submitApplication.
     */
    private boolean titleFlag=false;//控制释放有职称布局
    /**
     * Also makes hirePhoto required in submitApplication.
     */
    private boolean appointmentFlag=false;//控制是否有遴选布局
    /**
     * Raw JSON strings from the intent extras, parsed into beans in bindViews.
     */
    private String basicInfoJson="";
    private String educationInfoJson="";
    private String titleInfoJson="";
    /**
     * Sent unchanged as the "resume" parameter.
     */
    private  String resumeText="";
    // 选择的目标（1～8：各证件照片、100：证明材料）
    private int pickTarget = 0;
    /**
     * 上传照片时做图片压缩处理再上传
     *
     * @param img 图片地址
     */

    private void compressImage(Uri img) {
        // The compressor instance comes from getInstance(this); the listener is set before
        // compressAsync so that the result of this compression reaches the onResult below.
        ImageCompressor.getInstance(this).setListener(new ImageCompressor.CompressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ImageCompressor.CompressResult result) {
                // Status 1 is treated as failure; the slot's previous file and preview stay as
                // they were. Any other status is handled as success.
                if (result.getStatus() == 1) {
                    Toast.makeText(QualificationEnclosureActivity.this, "处理图片失败，请重新选择图片！", Toast.LENGTH_SHORT).show();

                    // 日志打印
                    Logger.logErrorToFile("图片压缩失败");
                } else {
                    // pickTarget is read when the result arrives, so it is whatever the latest
                    // slot tap set; the numbers must match the ones assigned in onClick.
                    try {
                        // 表示毕业证照片
                        if (pickTarget == 1) {
                            // The File field is what gets uploaded; the bitmap below is only a
                            // preview read back from that same compressed file.
                            gradPhotoFile = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + gradPhotoFile);
                            Bitmap gradImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(gradPhotoFile));
                            diplomaImg.setImageBitmap(gradImage);
                            // 表示技师证照片
                        } else if (pickTarget == 2) {
                            certPhotoFile = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + certPhotoFile);
                            Bitmap certImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(certPhotoFile));
                            technicalImg.setImageBitmap(certImage);
                            // 表示监理证照片
                        } else if (pickTarget == 3) {
                            hirePhotoFile = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + hirePhotoFile);
                            Bitmap hireImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(hirePhotoFile));
                            supervisorImg.setImageBitmap(hireImage);
                            // 表示身份证正面照片
                        } else if (pickTarget == 4) {
                            card1File = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + card1File);
                            Bitmap idFaceImage = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(card1File));
                            idFaceImg.setImageBitmap(idFaceImage);
                            // 表示身份证反面照片
                        } else if (pickTarget == 5) {
                            card2File = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + card2File);
                            Bitmap IdImageback = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(card2File));
                            idBackImg.setImageBitmap(IdImageback);
                            // 表示证件免冠照片
                        } else if (pickTarget == 6) {
                            photoFile = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + photoFile);
                            Bitmap facePhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(photoFile));
                            faceImg.setImageBitmap(facePhoto);
                            // 表示学历认证报告照片
                        } else if (pickTarget == 7) {
                            eduPhotoFile = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + eduPhotoFile);
                            Bitmap certificationReport = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(eduPhotoFile));
                            certificationReportImg.setImageBitmap(certificationReport);
                            // 表示工作年限证明照片
                        } else if (pickTarget == 8) {
                            workPhotoFile = new File(result.getOutputPath());
                            Logger.logErrorToFile("压缩后的imgFile（即上传的imgFile）:" + workPhotoFile);
                            Bitmap workDatePhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(workPhotoFile));
                            workDateImg.setImageBitmap(workDatePhoto);
                            //表示证明材料
                        } else {
                            addPhotoPath(result.getOutputPath());
                        }

                    } catch (Exception e) {
                        // The file field was assigned before the bitmap load, so a failed preview
                        // is only logged and the file is still uploaded.
                        Logger.logErrorToFile("提交时，图片显示异常！");
                    }

                }
            }
        }).compressAsync(img.toString(), 600, 800, 100);
    }

    /**
     * 布局元素与控件绑定
     */
    private void bindViews() {

        // Besides binding views, this method reads the intent and starts the booking request, so
        // it must run after setContentView.
        commitButton = (Button) this.findViewById(R.id.btn_commit);
        commitButton.setOnClickListener(this);
        backButton=(ImageView)findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        maxLabel=(TextView)findViewById(R.id.tv_max);

        diplomaImg=(ImageView)findViewById(R.id.sub_diplomaimg);//毕业证照片
        technicalImg=(ImageView)findViewById(R.id.sub_technical);//技师证
        supervisorImg=(ImageView)findViewById(R.id.sub_supervisor);//安质证
        idFaceImg=(ImageView)findViewById(R.id.sub_id_face);//身份证正面
        idBackImg=(ImageView)findViewById(R.id.sub_id_back); //身份证反面
        faceImg=(ImageView)findViewById(R.id.sub_face);//证件免冠正面照
        certificationReportImg = (ImageView) findViewById(R.id.sub_certification_report);//学历认证报告照片
        workDateImg = (ImageView) findViewById(R.id.sub_work_date); //工作年限证明照片
        diplomaLayout=(LinearLayout)findViewById(R.id.ll_diplomaimg);//毕业证照片布局
        idCardLayout=(LinearLayout)findViewById(R.id.ll_id_card);//身份证照片布局
        workDateLayout = (LinearLayout) findViewById(R.id.ll_work_date);//工作年限证明照片布局
        certificationReportLayout = (LinearLayout) findViewById(R.id.ll_certification_report);//学历认证报告照片布局
        faceLayout=(LinearLayout)findViewById(R.id.ll_face);//证件免冠照片
        technicalLayout=(LinearLayout)findViewById(R.id.ll_technical);//技师证布局
        supervisorLayout=(LinearLayout)findViewById(R.id.ll_supervisor);//监理证布局
        lastLayout=(LinearLayout) findViewById(R.id.ll_last);//最后证明材料介绍布局
        // All eight photo slots go to onClick, which turns the view id into a pickTarget.
        diplomaImg.setOnClickListener(this);
        technicalImg.setOnClickListener(this);
        supervisorImg.setOnClickListener(this);
        idFaceImg.setOnClickListener(this);
        idBackImg.setOnClickListener(this);
        faceImg.setOnClickListener(this);
        certificationReportImg.setOnClickListener(this);
        workDateImg.setOnClickListener(this);
        photoGrid = (MyGridView) findViewById(R.id.gridView);
        // This list is created once and shared by reference with the adapter and with
        // submitApplication.
        photoPaths = new ArrayList<Map<String, Object>>();
        photoAdapter = new PhotoGridAdapter(photoPaths, this);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below photoPaths.size() are photos already chosen; only a position at
                // or past the end, the add cell, opens the picker.
                if (position < photoPaths.size()) return;//只有加号格添加照片，点已选的照片不再多加
                pickTarget = 100;
                openPhotoPicker();

            }
        });
        // Built once and reused for every slot; its choices come back through onPickerItemClick.
        pickerDialog = new PhotoPickerDialog(this);
        pickerDialog.setListener(this);

        progressDialog = new ProgressDialog(this);

       //获取各个步骤的Json字符串参数
        basicInfoJson=getIntent().getStringExtra("BasicInfo");
        educationInfoJson=getIntent().getStringExtra("EducationInfo");
        titleInfoJson=getIntent().getStringExtra("TitleInfo");
        resumeText=getIntent().getStringExtra("Resume");
        //解析成各个JavaBean实体类
        basicInfo= JSON.parseObject(basicInfoJson, BasicInfo.class);
        educationInfo=JSON.parseObject(educationInfoJson,EducationInfo.class);
        titleInfo=JSON.parseObject(titleInfoJson ,TitleInfo.class);
        // Runs last so that photoAdapter and maxLabel already exist when the response sets the
        // maximum count.
        loadBookingInfo();//获取该预约的相关要求等控制页面布局
    }

    /**
     * 获取该预约的相关信息
     */
    private void loadBookingInfo(){
        NetworkUtil.checkNetwork(this);
        // 构建请求参数
        Map<String, String> params = new HashMap<>();
        // The booking id comes from the first step's data; appid is read from USER_PREFS and
        // defaults to an empty string.
        params.put("id",basicInfo.getBookId());//预约智仓id
        params.put("appid", this.getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("appId", ""));
        // 发送请求参数
        RequestQueue requestQueue=Http.newRequestQueue(1);
        Request request=Http.createStringRequest(ServerUrls.BASE + "booking/get", HttpMethod.POST);
        request.add(params);
        Logger.logErrorToFile("`````获取预约相关信息:"+ UrlUtils.appendParams(ServerUrls.BASE + "booking/get",params));
        // what = 0 tags this request; the progress dialog is shown in onStart and hidden both on
        // success and in onFinish.
        requestQueue.add(0, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int i) {
                showProgress();
            }

            @Override
            public void onSucceed(int i, Response<String> response) {
                hideProgress();
                String result=response.get();
                Logger.logErrorToFile("获取预约相关信息结果回返："+result);
                int responseCode=response.getHeaders().getResponseCode();
                Logger.logErrorToFile(""+responseCode);
                // A non-200 response only shows a toast; the flags stay false and the section
                // visibility is not changed.
                if(responseCode!=200){
                    Toast.makeText(QualificationEnclosureActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                }else {
                    // 状态码是200 ,then:毕业证照片、身份证照、工作年限证明照片、学历认证报告照片、个人近期正面免冠照片
                    try{
                     JSONObject jsonObject =new JSONObject(result);
                        String status=jsonObject.getString("status");
                        Logger.logErrorToFile(status);
                        // Status "0" is success. Each getBoolean or getInt throws JSONException if
                        // its key is missing, which jumps to the catch below with the earlier
                        // flags already assigned and visibility not applied.
                        if("0".equals(status)){//成功
                            imgFlag=jsonObject.getJSONObject("attributes").getBoolean("imgflag");
                            diplomaFlag=jsonObject.getJSONObject("attributes").getBoolean("diplomaflag");
                            idCardFlag=jsonObject.getJSONObject("attributes").getBoolean("idcardflag");
                            educationFlag=jsonObject.getJSONObject("attributes").getBoolean("educationflag");
                            workingFlag=jsonObject.getJSONObject("attributes").getBoolean("workingflag");
                            titleFlag=jsonObject.getJSONObject("attributes").getBoolean("titleflag");
                            appointmentFlag=jsonObject.getJSONObject("attributes").getBoolean("appointmentflag");
                            // For example, materialcount 3 sets the adapter maximum to 3 and the
                            // label to "最多3张".
                            materialCount=jsonObject.getJSONObject("attributes").getInt("materialcount");
                            //设置证明材料照片最大数量，提示文字
                            photoAdapter.setMaxCount(materialCount);
                            maxLabel.setText("证明材料照片(最多"+materialCount+"张)：");
                            // Applied only after every flag has been read, so the layouts match
                            // one complete response.
                            applyFieldVisibility();
                        } else if("1".equals(status)){
                            String msg=jsonObject.getString("msg");
                            Toast.makeText(QualificationEnclosureActivity.this,"获取预约信息失败",Toast.LENGTH_SHORT).show();
                            Logger.logErrorToFile(msg);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        Logger.logErrorToFile(""+e);
                        Toast.makeText(QualificationEnclosureActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFinish(int i) {
                Logger.logErrorToFile("请求完成");
                hideProgress();
            }

            @Override
            public void onFailed(int i, Response<String> response) {
                // Only a retry toast is shown here; hiding the progress dialog is left to
                // onFinish.
                NetworkUtil.showRetryToast(QualificationEnclosureActivity.this);
                Logger.logErrorToFile(""+response.getException());
            }
        });
    }

    /**
     * 判断是否该显示那些证明材料上传布局
     * 毕业证照片、身份证照、工作年限证明照片、学历认证报告照片、个人近期正面免冠照片、技师证照片、安质证照片
     */
    private void applyFieldVisibility(){
        // Each flag controls one section: diploma, both ID card sides, work years, education
        // report, face photo, technical title and supervisor. submitApplication uses the same
        // flags to decide which photos are required, so a change to one mapping should be made in
        // both places.
        if(diplomaFlag){
            diplomaLayout.setVisibility(View.VISIBLE);
        }else {
            diplomaLayout.setVisibility(View.GONE);
        }

        if(idCardFlag){
            idCardLayout.setVisibility(View.VISIBLE);
        }else {
            idCardLayout.setVisibility(View.GONE);
        }

        if(workingFlag){
            workDateLayout.setVisibility(View.VISIBLE);
        }else {
            workDateLayout.setVisibility(View.GONE);
        }
        if(educationFlag){
            certificationReportLayout.setVisibility(View.VISIBLE);
        }else {
            certificationReportLayout.setVisibility(View.GONE);
        }
        if(imgFlag){
            faceLayout.setVisibility(View.VISIBLE);
        }else {
            faceLayout.setVisibility(View.GONE);
        }

        if(titleFlag){
            technicalLayout.setVisibility(View.VISIBLE);
        }else {
            technicalLayout.setVisibility(View.GONE);
        }

        if(appointmentFlag){
            supervisorLayout.setVisibility(View.VISIBLE);
        }else {
            supervisorLayout.setVisibility(View.GONE);
        }

        // Zero hides the material grid; any other value shows it.
        if(materialCount!=0){
            lastLayout.setVisibility(View.VISIBLE);
        }else {
            lastLayout.setVisibility(View.GONE);
        }

    }
    /**
     * 打开选择器
     */
    private void openPhotoPicker() {
        // Callers set pickTarget before calling this, because the compression callback reads it
        // later.
        pickerDialog.show();
    }

    /**
     * 从相册中选择
     */
    private void pickFromGallery() {
        // READ_EXTERNAL_STORAGE exists from API 16, so only those versions are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Uses request code 101 and returns without opening the gallery; the dialog stays
                // open, so the user picks again once permission is granted.
                requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE,
                        getString(R.string.permission_read_storage_rationale),
                        101);
                return;
            }
        }
        // The dialog is dismissed only on the path that actually launches the gallery.
        pickerDialog.dismiss();
        Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 0 marks a gallery result in onActivityResult.
        startActivityForResult(pickIntent, 0);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // Only the storage permission gates this path; storage and camera are requested together
        // with code 101, the same code the gallery path uses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, 101);
            return;
        }
        pickerDialog.dismiss();
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The prefix is a yyyyMMddHHmmss timestamp plus an underscore; createTempFile adds random
        // characters and the ".jpg" suffix.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        cameraFile = null;
        try {
            cameraFile = File.createTempFile(timestamp, ".jpg", dir);
            Logger.logErrorToFile("" + cameraFile);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "无法创建照片文件，请检查存储", Toast.LENGTH_SHORT).show();
            // Returns so that the camera is never launched without an output file.
            return;
        }
        // With EXTRA_OUTPUT set, the camera writes the image into cameraFile, which is why
        // onActivityResult ignores data for code 1.
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        // Request code 1 marks a camera result in onActivityResult.
        startActivityForResult(takeIntent,
                1);
    }

    /**
     * 提交审核
     */
    private void submitApplication() {
        // Text parameters are collected first, then every photo is checked. The first missing
        // required photo shows a toast and returns before anything is queued, so the request built
        // here is dropped.
        Map<String,String> parames=new HashMap<>();
        RequestQueue requestQueue=Http.newRequestQueue(1);
        Request request=Http.createStringRequest(ServerUrls.BASE + "booking/survey/add", HttpMethod.POST);
        parames.put("appid", this.getSharedPreferences(App.USER_PREFS, Context.MODE_PRIVATE).getString("appId", ""));//机构appid
        parames.put("bookid",basicInfo.getBookId());//预约智仓id
        parames.put("realName",basicInfo.getName());//姓名
        parames.put("idcard",basicInfo.getIdCard());//身份证号
        parames.put("phone",basicInfo.getPhone());//手机号
        parames.put("address",basicInfo.getAddress());//联系地址
        parames.put("workUnit",basicInfo.getUnit());//工作单位
        parames.put("certifiName",basicInfo.getQualificationName());//资格证名称
        parames.put("professionalYears",basicInfo.getYears());//从事专业年限
        // The plain getters hold the first education and the getters ending in 1 hold the highest
        // education.
        parames.put("firstEdu",educationInfo.getEducation());//第一学历	firstEdu
        parames.put("firstUniversity",educationInfo.getSchool());//第一学历学校
        parames.put("firstMajor",educationInfo.getMajor());//第一学历专业
        parames.put("firstGraduationTime",educationInfo.getTime());//第一学历毕业时间
        parames.put("firstCertifiNum",educationInfo.getNumber());//第一学历证书编号
        parames.put("highestEdu",educationInfo.getEducation1());//最高学历
        parames.put("highestUniversity",educationInfo.getSchool1());//最高学历学校
        parames.put("highestMajor",educationInfo.getMajor1());//最高学历专业
        parames.put("highestGraduationTime",educationInfo.getTime1());//最高学历毕业时间
        parames.put("highestCertifiNum",educationInfo.getNumber1());//最高学历证书编号
        // The title fields are sent only when TitleInfo was parsed to a non-null object; otherwise
        // those keys are left out.
        if (titleInfo!=null){
        parames.put("occupationalTitle",titleInfo.getName());//职称名称
        parames.put("major",titleInfo.getMajor());//职称专业
        parames.put("getTime",titleInfo.getTime());//职称获取时间
        parames.put("certifiDepartment",titleInfo.getDepartment());//职称证书发证机关
        parames.put("certifiNum",titleInfo.getNumber());//职称证书编号
        }
        parames.put("resume",resumeText);//个人简历
        // deviceid comes from DEVICE_PREFS "singleId" and defaults to empty; devicetype is always
        // "0".
        parames.put("deviceid",this.getSharedPreferences(App.DEVICE_PREFS,Context.MODE_PRIVATE).getString("singleId", "")); //push服务获取的唯一标识
        parames.put("devicetype","0");

        // Same pattern for each photo: a file becomes a file part; a missing file whose flag is
        // set aborts with a toast; otherwise an empty string is sent under the same key, so the
        // server always receives every photo key.
        if(gradPhotoFile!=null){//毕业证照片
            request.add("gradPhoto",new FileBinary(gradPhotoFile));
        }else {
            if(diplomaFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传毕业证照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("gradPhoto","");
        }
        // Both ID card sides depend on idCardFlag, so either side missing blocks submission when
        // it is set.
        if (card1File!=null){//身份证正面照
            request.add("card1",new FileBinary(card1File));
        }else {
            if(idCardFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传身份证正面照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("card1","");
        }
        if (card2File!=null){//身份证反面照片
            request.add("card2",new FileBinary(card2File));
        }else {
            if(idCardFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传身份证反面照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("card2","");
        }

        if (photoFile!=null){//免冠正面照片
            request.add("photo",new FileBinary(photoFile));
        }else {
            if(imgFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传本人免冠正面照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("photo","");
        }
        if(eduPhotoFile!=null){//学历认证报告
            request.add("eduPhoto",new FileBinary(eduPhotoFile));
        }else {
            if(educationFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传学历认证报告照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("eduPhoto","");
        }
        if(workPhotoFile!=null){//工作年限证明照片
            request.add("workPhoto",new FileBinary(workPhotoFile));
        }else {
        if(workingFlag){
            Toast.makeText(QualificationEnclosureActivity.this,"请上传工作年限证明照片",Toast.LENGTH_SHORT).show();
            return;
        }
            request.add("workPhoto","");
        }

        // certPhoto is required when titleFlag is set.
        if(certPhotoFile!=null){//技师证照片
            request.add("certPhoto",new FileBinary(certPhotoFile));
        }else {
            if(titleFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传职称证照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("certPhoto","");
        }
        // hirePhoto is required when appointmentFlag is set.
        if (hirePhotoFile!=null){//安质证照片
            request.add("hirePhoto",new FileBinary(hirePhotoFile));
        }else {
            if(appointmentFlag){
                Toast.makeText(QualificationEnclosureActivity.this,"请上传聘任证照片",Toast.LENGTH_SHORT).show();
                return;
            }
            request.add("hirePhoto","");
        }

        // Keys follow list order; for example, two material photos upload as material_0 and
        // material_1.
        if(photoPaths.size()>0){//判断是否上传证明材料照片
            for (int i = 0; i < photoPaths.size(); i++) {
                Map<String, Object> photoPathMap = photoPaths.get(i);
                String path = (String) photoPathMap.get("path");
                File photoFile = new File(path);
                Logger.logErrorToFile("图片地址"+path);
                FileBinary photoUpload = new FileBinary(photoFile);
                request.add("material_" + i, photoUpload);
            }
        }else{
            // With no material photos, a single empty material_0 is still sent.
            request.add("material_" + 0,""); //兼容图片全部删除后提交情况
        }

        // The text parameters are added after all the file parts.
        request.add(parames);
        Logger.logErrorToFile("提交审核参数"+parames.keySet());
        // what = 1 tags the submit request.
        requestQueue.add(1, request, new ResponseCallback<String>() {
            @Override
            public void onStart(int what) {
                showProgress();
            }
            @Override
            public void onSucceed(int what, Response<String> response) {
                hideProgress();
                String result=response.get();
                Logger.logErrorToFile("资格审核提交回返---------"+result);
                try {
                JSONObject jsonObject=new JSONObject(result);
                    String status=jsonObject.getString("status");
                    // On success the returned attributes.id is passed to SuccessSubActivity, then
                    // AppManager.finishAll is called; this activity is among those registered with
                    // AppManager in onCreate.
                    if ("0".equals(status)){//资格审核提交成功
                        String id=jsonObject.getJSONObject("attributes").getString("id");
                        Intent intent=new Intent(QualificationEnclosureActivity.this, SuccessSubActivity.class);
                        intent.putExtra("id",id);
                        startActivity(intent);
                        AppManager.getInstance().finishAll();
                    }else if ("450403".equals(status)){//该时段预约已满
                        Toast.makeText(QualificationEnclosureActivity.this.getBaseContext(), "该时段预约已满 ", Toast.LENGTH_SHORT).show();
                    }else if ("2".equals(status)){//网络开小差啦
                        Toast.makeText(QualificationEnclosureActivity.this.getBaseContext(), "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(QualificationEnclosureActivity.this.getBaseContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(QualificationEnclosureActivity.this.getBaseContext(), "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish(int what) {
                hideProgress();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // A transport failure only shows a toast; the progress dialog is hidden in
                // onFinish.
                Toast.makeText(QualificationEnclosureActivity.this.getBaseContext(), "预约请求失败，请稍候再试", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onPickerItemClick(View view, int item) {
        // pickTarget is left unchanged here, so cancelling keeps the old target until the next
        // slot tap sets a new one.
        switch (item) {
            // 拍照
            case 0:
                takePhoto();
                break;
            // 从相册中选择
            case 1:
                pickFromGallery();
                break;
            // 取消
            case 2:
                pickerDialog.dismiss();
                break;
        }
    }

    /**
     * Each entry stores its file path under "path", the key submitApplication reads;
     * notifyDataSetChanged redraws the grid from the shared list.
     */
    public void addPhotoPath(String photoPattern) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("path", photoPattern);
        photoPaths.add(item);
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Request permission with rationale
     */
    protected void requestPermissionWithRationale(final String permission, String rationale,
                                                  final int requestCode) {
        // When the platform says a rationale should be shown, a dialog explains it and the OK
        // button makes the request; Cancel has no listener and just closes the dialog without
        // asking.
        if (shouldShowRequestPermissionRationale(permission)) {
            final String[] permissions = new String[] { permission };
            showAlertDialog(getString(R.string.permission_title_rationale), rationale, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(permissions, requestCode);
                }
            }, getString(R.string.label_ok), null, getString(R.string.label_cancel));
        } else {
            // With no rationale needed, the permission is requested directly with the same request
            // code.
            requestPermissions(new String[] { permission }, requestCode);
        }
    }

    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener onPositiveButtonClickListener,
                                   String positiveText,
                                   DialogInterface.OnClickListener onNegativeButtonClickListener,
                                   String negativeText) {
        // Built and shown at once; a null listener makes its button only close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        builder.show();
    }

    /**
     * 显示进度条
     */
    public void showProgress(){
        // Cancelable, so the back key can close the spinner; nothing here ties that to the running
        // request.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    /**
     * 隐藏进度条
     */
    public void hideProgress(){
        // Called from both onSucceed and onFinish, so it can run twice for one request.
        if (progressDialog!=null||progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip all of this; nothing is compressed.
        if (resultCode == RESULT_OK) {
            Logger.logErrorToFile("resultCode==" + requestCode);
            switch (requestCode) {
                case 0:
                    // Gallery results carry a content URI in data.
                    imageUri = data.getData();
                    Logger.logErrorToFile("相册选择回返addImgUri" + imageUri);
                    break;
                case 1:
                    // Camera results ignore data and use the file created in takePhoto.
                    imageUri = Uri.fromFile(cameraFile);
                    Logger.logErrorToFile("拍照回返addImgUri" + imageUri);
                    break;
            }
            // Only a non-null URI is compressed; compression then stores the result according to
            // the current pickTarget.
            if (imageUri != null) {
                // 压缩图片
                compressImage(imageUri);
            }
        }

        // super is called for every request code and result.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * 点击响应事件
     */
    @Override
    public void onClick(View view) {
        // Slot numbers: diploma 1, technical 2, supervisor 3, ID front 4, ID back 5, face 6,
        // education report 7, work years 8; these must stay in step with the branches in
        // compressImage.
        switch (view.getId()){
            case R.id.iv_back://返回
                this.finish();
                break;
            case R.id.sub_diplomaimg://毕业证照片
                pickTarget = 1;
                openPhotoPicker();
                break;
            case R.id.sub_id_face://身份证正面照片
                pickTarget = 4;
                openPhotoPicker();
                break;
            case R.id.sub_id_back://身份证反面照片
                pickTarget = 5;
                openPhotoPicker();
                break;
            case R.id.sub_certification_report://学历认证报告照片
                pickTarget = 7;
                openPhotoPicker();
                break;
            case R.id.sub_work_date://工作年限证明照片
                pickTarget = 8;
                openPhotoPicker();
                break;
            case R.id.sub_face://证件免冠照片
                pickTarget = 6;
                openPhotoPicker();
                break;
            case R.id.sub_technical://技师证照片
                pickTarget = 2;
                openPhotoPicker();
                break;
            case R.id.sub_supervisor://监理证照片
                pickTarget = 3;
                openPhotoPicker();
                break;

          case R.id.btn_commit://提交申请按钮
              // Required-photo checks happen inside submitApplication, so the button is never
              // disabled.
              submitApplication();
              break;

        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before bindViews, whose findViewById calls need the inflated
        // layout; registering with AppManager lets finishAll close this screen after a successful
        // submit.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qualification_enclosure);
        AppManager.getInstance().addActivity(this);
        bindViews();

    }
}
