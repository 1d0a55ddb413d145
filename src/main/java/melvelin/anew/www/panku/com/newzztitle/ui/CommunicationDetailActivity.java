/*
 * Shows the detail screen for one question. It fetches the question by the "id" extra of the
 * launching Intent and fills a list header with the asker's nickname and avatar, the question
 * text, up to three question images and up to three answers. It then shows the follow-up questions
 * as list rows through DetailAdapter. loadDetail stores the reply's follow-up array in the shared
 * followUps field before binding a new adapter, and that adapter reads the field directly. Loads
 * start from onCreate through the handler, from each resume unless an image was just opened
 * full-screen, and from pull-to-refresh.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.util.NetworkUtil;

/**
 * 问答详情页
 */
public class CommunicationDetailActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {
    //昵称
    private TextView userNameView;
    /**
     * Question date, title and body in the list header; onCreate looks them up from headerView,
     * and loadDetail sets them from the reply's "ask" object.
     */
    TextView dateView;
    TextView titleView;
    TextView contentView;
    private SimpleDraweeView avatarView;

    /**
     * Created in onCreate after message 1 is posted, but before that message is handled, so it
     * exists by the time the request's onStart calls showProgress.
     */
    private ProgressDialog progressDialog;

    //交流详情界面控件发起的问答
    private LinearLayout askImagesLayout;
    /**
     * Three fixed slots for question images; loadDetail fills them in URL order and ignores any
     * URL after the third.
     */
    private SimpleDraweeView askImageView1;
    private SimpleDraweeView askImageView2;
    private SimpleDraweeView askImageView3;

    /**
     * Unlike the question views, these are looked up from headerView inside loadDetail's success
     * path, so they are only set once a reply with status "0" has been parsed.
     */
    private LinearLayout firstAnswerLayout;
    private LinearLayout firstAnswerImagesLayout;
    private SimpleDraweeView firstAnswerImageView1;
    private SimpleDraweeView firstAnswerImageView2;
    private SimpleDraweeView firstAnswerImageView3;

    /**
     * Rebuilt on each successful load from the question's "answers" array; each map holds the
     * content, answerer, hasimg and date strings of one answer, and only the first three entries
     * are displayed.
     */
    private ArrayList<Map> answers;

    /**
     * Inflated once in onCreate and attached as the ListView header, so the question and its
     * answers scroll together with the follow-up rows below them.
     */
    private View headerView;
    /**
     * Question id from the last successful reply; onClick passes it to AddProblemActivity, and it
     * stays null until a load succeeds.
     */
    private String askId;
    /**
     * Overwritten by every DetailAdapter.getView call with the id of the row being built, so it
     * holds the id of whichever row was drawn most recently.
     */
    private String followUpId;
    private LinearLayout addProblemLayout;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * The reply's "obj" array of follow-ups; DetailAdapter takes its row count and row data
     * straight from this field, so it must be assigned before bindFollowUpList sets the adapter.
     */
    private JSONArray followUps;

    TextView nameview;
    ImageView photoView;
    LinearLayout tx_ll;

    /**
     * Read by the handler's message 2 branch together with title, content, date and photoBitmap.
     */
    String userName;
    String problemId;
    Bitmap photoBitmap;
    String title,content,date;
    /**
     * True means onResume reloads the detail. setClickableImage sets it false just before opening
     * the large-image screen, so the resume on return skips one reload and sets it back to true.
     */
    boolean skipReload = true;




    /**dp转Px*/
    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Multiplies by the screen density and adds 0.5 before truncating, which rounds positive
        // results to the nearest pixel; for example, 60 dp at density 1.5 gives 90.5, which
        // truncates to 90, and 80 dp at density 2.0 gives 160.5, which truncates to 160.
        return (int)(dp * density + 0.5F);
    }

    /**
     * Every image on the screen, whether it belongs to the question, an answer or a follow-up,
     * goes through here. The view gets a tap handler that opens the full-size image, and its
     * thumbnail is loaded through loadImage.
     */
    private void setClickableImage(SimpleDraweeView imageView, final String url) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before startActivity so that the onResume after returning from the
                // large-image screen skips the refetch instead of reloading the whole detail.
                skipReload = false;
                Intent intent = new Intent(CommunicationDetailActivity.this, LargeImgActivityForUser.class);
                // Passes the relative path exactly as the server sent it; only loadImage prefixes
                // ServerUrls.BASE, so the receiving screen gets the unprefixed value.
                intent.putExtra("imgUri", url);
                startActivity(intent);
            }
        });
        loadImage(imageView, url);
    }




    /**
     * Builds one list row per entry in followUps. Each row shows the follow-up text and date, up
     * to three follow-up images, and up to three replies, each with up to three images.
     */
    public class DetailAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        @Override
        public int getCount() {
            // Returns followUps.length(), which is why the adapter is only created in
            // bindFollowUpList, after loadDetail has assigned followUps.
            return followUps.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            layoutInflater = LayoutInflater.from(CommunicationDetailActivity.this);
            // A fresh row is inflated on every call and the recycled view is ignored, so each row
            // starts from the layout's default visibilities and no images or replies carry over
            // from a row drawn earlier.
            view = layoutInflater.inflate(R.layout.item_list_communication_detail, null, false);

            // Any missing key or wrong type in the follow-up JSON throws JSONException, which the
            // catch at the end only prints; the row returned is then filled only as far as parsing
            // got.
            try {
                final TextView askAuthor = (TextView) view.findViewById(R.id.add_problem_name);
                TextView askContent = (TextView) view.findViewById(R.id.add_problem_content);
                TextView askDate = (TextView) view.findViewById(R.id.add_tv_add_time);
                LinearLayout firstAskIvLayout = (LinearLayout) view.findViewById(R.id.add_ll_first_ask_iv);
                SimpleDraweeView ivCom1 = (SimpleDraweeView) view.findViewById(R.id.add_iv_ask_content_img_01);
                SimpleDraweeView ivCom2 = (SimpleDraweeView) view.findViewById(R.id.add_iv_ask_content_img_02);
                SimpleDraweeView ivCom3 = (SimpleDraweeView) view.findViewById(R.id.add_iv_ask_content_img_03);

                final TextView answer01Content;
                TextView answerer01;
                TextView answererTime01;
                final JSONObject followUpJson = followUps.getJSONObject(i);
                //追问显示姓名
                String nname = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("nickName", "用户");
                askAuthor.setText("[" + nname + "]追问：");
                askContent.setText(followUpJson.getString("content"));
                askDate.setText(followUpJson.getString("date"));
                // Replaced on every row drawn; see the field comment.
                followUpId = followUpJson.getString("id");

                Logger.logErrorToFile(followUpJson.get("hasimg") + "-------hasimg");
                //加载图片
                String hasimg = followUpJson.get("hasimg").toString();
                if ("false".equals(hasimg)) {
                    firstAskIvLayout.setVisibility(View.GONE);
                } else {
                    firstAskIvLayout.setVisibility(View.VISIBLE);
                    List imgUrl = new ArrayList();
                    // Copies the URLs as strings, reading "imgs" again on each pass; a missing
                    // "imgs" key throws and ends the row's setup.
                    for (int j = 0; j < followUpJson.getJSONArray("imgs").length(); j++) {
                        imgUrl.add(followUpJson.getJSONArray("imgs").get(j).toString());
                    }
                    // Slots fill in order: two URLs show slots 1 and 2, and the third slot keeps
                    // its layout default; with four URLs the fourth is dropped.
                    if (imgUrl.size() > 0) {
                        firstAskIvLayout.setVisibility(View.VISIBLE);
                        ivCom1.setVisibility(View.VISIBLE);
                        setClickableImage(ivCom1, imgUrl.get(0).toString());
                    }
                    if (imgUrl.size() > 1) {
                        ivCom2.setVisibility(View.VISIBLE);
                        setClickableImage(ivCom2, imgUrl.get(1).toString());
                    }
                    if (imgUrl.size() > 2) {
                        ivCom3.setVisibility(View.VISIBLE);
                        setClickableImage(ivCom3, imgUrl.get(2).toString());
                    }
                }

                // Any value other than the text "false" shows the reply block, so a follow-up
                // without that key throws instead of hiding it.
                String hasFollowAnswer = followUpJson.getString("hasanswer");
                Logger.logErrorToFile(hasFollowAnswer + "listview===hasanswer");
                if (!"false".equals(hasFollowAnswer)){
                    LinearLayout ll_answer_01 = (LinearLayout) view.findViewById(R.id.add_ll_answer_01);
                    ll_answer_01.setVisibility(View.VISIBLE);
                    // Flattens each reply into a map of its four text fields; a reply missing any
                    // of content, answerer, hasimg or date throws and stops the row there.
                    JSONArray answersArray = followUpJson.getJSONArray("answers");
                    List<Map> followUpAnswerList = new ArrayList<>();

                    for (int j = 0; j < answersArray.length(); j++) {
                        JSONObject answerJson = answersArray.getJSONObject(j);
                        Map followUpAnswerMap = new HashMap();
                        followUpAnswerMap.put("content", answerJson.getString("content"));
                        followUpAnswerMap.put("answerer", answerJson.getString("answerer"));
                        followUpAnswerMap.put("hasimg", answerJson.getString("hasimg"));
                        followUpAnswerMap.put("date", answerJson.getString("date"));

                        followUpAnswerList.add(followUpAnswerMap);
                    }

                    //显示答复
                    if (followUpAnswerList.size() > 0) {
                        LinearLayout ll_iv_answer_01 = (LinearLayout) view.findViewById(R.id.add_ll_first_answer_iv_01);
                        ll_iv_answer_01.setVisibility(View.VISIBLE);
                        answer01Content = (TextView) view.findViewById(R.id.add_tv_first_answer_content01);
                        answer01Content.setVisibility(View.VISIBLE);
                        answer01Content.setText(followUpAnswerList.get(0).get("content").toString());
                        answerer01 = (TextView) view.findViewById(R.id.add_tv_first_answer_name_01);
                        answerer01.setText("[" + followUpAnswerList.get(0).get("answerer").toString() + "]" + "回复：");
                        answererTime01 = (TextView) view.findViewById(R.id.add_tv_first_answer_time_01);
                        answererTime01.setText(followUpAnswerList.get(0).get("date").toString());
                        // Only the exact text "true" loads reply images. The URLs are read again
                        // from answersArray at the same index because the map keeps only the text
                        // fields.
                        if ("true".equals(followUpAnswerList.get(0).get("hasimg"))) {
                            List imgs = new ArrayList();
                            for (int j = 0;j<answersArray.getJSONObject(0).getJSONArray("imgs").length();j++ ){
                                imgs.add(answersArray.getJSONObject(0).getJSONArray("imgs").get(j).toString());
                            }
                            if (imgs.size() > 0) {
                                SimpleDraweeView ivAns1 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_11);
                                ivAns1.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns1,imgs.get(0).toString());
                            }
                            if (imgs.size() > 1) {
                                SimpleDraweeView ivAns2 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_12);
                                ivAns2.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns2,imgs.get(1).toString());
                            }
                            if (imgs.size() > 2) {
                                SimpleDraweeView ivAns3 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_13);
                                ivAns3.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns3,imgs.get(2).toString());
                            }
                        }
                    }
                    // The second slot's container is made visible only here, so a follow-up with
                    // one reply leaves it at the layout default.
                    if (followUpAnswerList.size() > 1) {
                        LinearLayout ll_iv_answer_02 = (LinearLayout) view.findViewById(R.id.add_ll_answer_02);
                        ll_iv_answer_02.setVisibility(View.VISIBLE);
                        TextView answer02name = (TextView) view.findViewById(R.id.add_tv_first_answer_name_02);
                        answer02name.setText("[" + followUpAnswerList.get(1).get("answerer").toString() + "]" + "回复：");
                        TextView answer02Time = (TextView) view.findViewById(R.id.add_tv_first_answer_time_02);
                        Logger.logErrorToFile(followUpAnswerList.get(1).get("date").toString() + "==时间");
                        answer02Time.setText(followUpAnswerList.get(1).get("date").toString());
                        TextView tv_answer_02_content = (TextView) view.findViewById(R.id.add_tv_first_answer_content02);
                        tv_answer_02_content.setText(followUpAnswerList.get(1).get("content").toString());

                        Logger.logErrorToFile(followUpAnswerList.toString());
                        // The image row for the second reply is shown whenever hasimg is "true",
                        // even if the imgs array turns out empty.
                        if ("true".equals(followUpAnswerList.get(1).get("hasimg"))) {
                            LinearLayout ll_iv_answer_iv_02 = (LinearLayout) view.findViewById(R.id.add_ll_first_answer_iv_02);
                            ll_iv_answer_iv_02.setVisibility(View.VISIBLE);
                            List imgs = new ArrayList();
                            for (int j = 0;j<answersArray.getJSONObject(1).getJSONArray("imgs").length();j++ ){
                                imgs.add(answersArray.getJSONObject(1).getJSONArray("imgs").get(j).toString());
                            }

                            if (imgs.size() > 0) {
                                SimpleDraweeView ivAns1 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_21);
                                ivAns1.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns1,imgs.get(0).toString());
                            }
                            if (imgs.size() > 1) {
                                SimpleDraweeView ivAns2 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_22);
                                ivAns2.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns2,imgs.get(1).toString());
                            }
                            if (imgs.size() > 2) {
                                SimpleDraweeView ivAns3 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_23);
                                ivAns3.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns3,imgs.get(2).toString());
                            }
                        }
                    }
                    // Same as the second slot, but for the third reply.
                    if (followUpAnswerList.size() > 2) {
                        LinearLayout ll_iv_answer_03 = (LinearLayout) view.findViewById(R.id.add_ll_answer_03);
                        ll_iv_answer_03.setVisibility(View.VISIBLE);
                        TextView answer03name = (TextView) view.findViewById(R.id.add_tv_first_answer_name_03);
                        answer03name.setText("[" + followUpAnswerList.get(2).get("answerer").toString() + "]" + "回复：");
                        TextView answer03Time = (TextView) view.findViewById(R.id.add_tv_first_answer_time_03);
                        answer03Time.setText(followUpAnswerList.get(2).get("date").toString());
                        Logger.logErrorToFile(followUpAnswerList.get(2).get("date").toString() + "==时间");

                        TextView tv_answer_03_content = (TextView) view.findViewById(R.id.add_tv_first_answer_content03);
                        tv_answer_03_content.setText(followUpAnswerList.get(2).get("content").toString());

                        if ("true".equals(followUpAnswerList.get(2).get("hasimg"))) {
                            // This block looks up the third reply's container again and shows it.
                            // The image row itself (ll_iv_3_layout) is shown only below, once at
                            // least one URL exists.
                            LinearLayout ll_iv_answer_iv_03 = (LinearLayout) view.findViewById(R.id.add_ll_answer_03);
                            ll_iv_answer_iv_03.setVisibility(View.VISIBLE);
                            LinearLayout ll_iv_3_layout = (LinearLayout) view.findViewById(R.id.add_ll_first_answer_iv_03);
                            List imgs = new ArrayList();
                            for (int j = 0;j<answersArray.getJSONObject(2).getJSONArray("imgs").length();j++ ){
                                imgs.add(answersArray.getJSONObject(2).getJSONArray("imgs").get(j).toString());
                            }

                            if (imgs.size() > 0) {
                                ll_iv_3_layout.setVisibility(View.VISIBLE);
                                SimpleDraweeView ivAns1 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_31);
                                ivAns1.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns1,imgs.get(0).toString());
                            }
                            if (imgs.size() > 1) {
                                SimpleDraweeView ivAns2 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_32);
                                ivAns2.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns2,imgs.get(1).toString());
                            }
                            if (imgs.size() > 2) {
                                SimpleDraweeView ivAns3 = (SimpleDraweeView) view.findViewById(R.id.add_iv_answer_content_img_33);
                                ivAns3.setVisibility(View.VISIBLE);
                                setClickableImage(ivAns3,imgs.get(2).toString());
                            }
                        }
                    }
                }


            }catch (JSONException e){
                e.printStackTrace();
            }
            // Returned even after a JSONException, holding whatever was filled before the failure.
            return view;
        }
    }


    /**
     * Created on the activity's main thread, so its messages run there and may touch views.
     * Message 1 starts loadDetail and is posted by onCreate and onRefresh. Message 2 copies the
     * cached name, photo and question fields into the header.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    loadDetail();
                    break;
                case 2:
                    hideProgress();
                    photoView.setImageBitmap(photoBitmap);
                    dateView.setText(date);
                    titleView.setText(title);
                    contentView.setText(content);
                    // The name is compared with the four-letter text "null", not with a null
                    // reference; a matching name is replaced by "未实名用户".
                    if(!"null".equals(userName)){
                        nameview.setText(userName);
                    }else{
                        nameview.setText("未实名用户");
                    }
            }
        }
    };

    /**
     * Posts the question id to ServerUrls.BASE + "ques/detail" and, if the reply's status is "0",
     * rebuilds the header and follow-up list from it. Header views are only ever set to VISIBLE
     * here, never back to GONE, apart from the two whole-section GONE cases.
     */
    private void loadDetail(){

        String c=NetworkUtil.checkNetwork(this);
        // When NetworkUtil.checkNetwork returns "88", the method returns without a request, a
        // progress dialog or any message.
        if(!"88".equals(c)){

            // A new request queue is made on every call.
            RequestQueue queue = Http.newRequestQueue(1);

            String url = ServerUrls.BASE + "ques/detail";
            Map param = new HashMap<>();
            // Sends the same Intent "id" extra that onCreate stores in problemId.
            param.put("id", getIntent().getStringExtra("id"));
            Logger.logErrorToFile("交流详情参数："+param);
            Request request = Http.createStringRequest(url, HttpMethod.POST);
            request.add(param);
            // The callbacks receive this value back but ignore it.
            int what = 0;

            queue.add(what, request, new ResponseCallback<String>() {
                @Override
                public void onStart(int what) {
                    // Shows the spinner when the request starts; onSucceed and onFinish both call
                    // hideProgress.
                    showProgress();
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    hideProgress();
                    String resultStr = response.get();
                    Logger.logErrorToFile("交流详情回返："+resultStr);
                    int responseCode= response.getHeaders().getResponseCode();
                    Logger.logErrorToFile(responseCode+"");
                    // Any status other than HTTP 200 shows a toast and leaves the screen as it
                    // was, including the content of a previous load.
                    if(responseCode != 200){
                        Toast.makeText(CommunicationDetailActivity.this, "网络开小差了，请稍后重试！", Toast.LENGTH_SHORT).show();
                    }else{
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(resultStr);
                            String status = jsonObject.getString("status");
                            Logger.logErrorToFile(status);
                            // Only "0" updates the screen. "1" shows a generic toast and logs the
                            // server's "msg", and any other status value changes nothing visible.
                            if("0".equals(status)){
                                Logger.logErrorToFile("0");
                                // attributes.app holds the asker's nickname and a relative avatar
                                // path; the avatar URI is ServerUrls.BASE plus that path, set
                                // directly rather than through loadImage, so it gets no resize
                                // hint.
                                JSONObject empInfo = jsonObject.getJSONObject("attributes").getJSONObject("app");
                                String nname = empInfo.getString("nickname");
                                String img = empInfo.getString("headimg");

                                userNameView.setText(nname);
                                avatarView.setImageURI(Uri.parse(ServerUrls.BASE+img));
                                // Replaced before the header is parsed, but the ListView only sees
                                // the new rows when bindFollowUpList runs at the end of this
                                // branch.
                                followUps = jsonObject.getJSONArray("obj");

                                JSONObject askJson = jsonObject.getJSONObject("attributes").getJSONObject("ask");
                                String askTitle = askJson.getString("title");
                                String hasimg = askJson.getString("hasimg");
                                String askContent = askJson.getString("content");
                                // Stored here so a later tap on the follow-up bar can pass it to
                                // AddProblemActivity.
                                askId=askJson.getString("id");
                                String askDate = askJson.getString("date");


                                //提问
                                dateView.setText(askDate);
                                titleView.setText(askTitle);
                                contentView.setText(askContent);
                                //加载图片
                                if ("false".equals(hasimg)) {
                                    askImagesLayout.setVisibility(View.GONE);
                                } else {
                                    JSONArray imgArray = askJson.getJSONArray("imgs");
                                    List imgUrls = new ArrayList();
                                    for (int i = 0; i < imgArray.length(); i++) {
                                        imgUrls.add(imgArray.get(i).toString());
                                    }
                                    // Only used for the log line below.
                                    String firsturi = imgUrls.toString();
                                    Logger.logErrorToFile("firsturi=="+firsturi);
                                    if (imgUrls.size() > 0) {
                                        askImagesLayout.setVisibility(View.VISIBLE);
                                        askImageView1.setVisibility(View.VISIBLE);
                                        setClickableImage(askImageView1, imgUrls.get(0).toString());
                                    }
                                    if (imgUrls.size() > 1) {
                                        askImageView2.setVisibility(View.VISIBLE);
                                        setClickableImage(askImageView2, imgUrls.get(1).toString());
                                    }
                                    if (imgUrls.size() > 2) {
                                        askImageView3.setVisibility(View.VISIBLE);
                                        setClickableImage(askImageView3, imgUrls.get(2).toString());
                                    }
                                }
                                //答复第一项显示

                                firstAnswerLayout = (LinearLayout)headerView.findViewById(R.id.ll_first_answer);
                                // The header is inflated only once, so these lookups find the same
                                // views on every reload.
                                firstAnswerImagesLayout = (LinearLayout) headerView.findViewById(R.id.ll_first_answer_iv);
                                firstAnswerImageView1 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_01);
                                firstAnswerImageView2 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_02);
                                firstAnswerImageView3 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_03);

                                // The text "false" hides the whole answer section; any other value
                                // requires an "answers" array.
                                String hasAnswer = askJson.getString("hasanswer");
                                Logger.logErrorToFile(hasAnswer + "===hasanswer");
                                if ("false".equals(hasAnswer)) {
                                    firstAnswerLayout.setVisibility(View.GONE);
                                } else {
                                    firstAnswerLayout.setVisibility(View.VISIBLE);
                                    JSONArray answersArray = askJson.getJSONArray("answers");
                                    // A new list each time, so answers from an earlier load never
                                    // mix with the current ones.
                                    answers = new ArrayList();

                                    for (int i = 0; i < answersArray.length(); i++) {
                                        JSONObject answerJson = answersArray.getJSONObject(i);
                                        Map answerMap = new HashMap();
                                        answerMap.put("content", answerJson.getString("content"));
                                        answerMap.put("answerer", answerJson.getString("answerer"));
                                        answerMap.put("hasimg", answerJson.getString("hasimg"));
                                        answerMap.put("date", answerJson.getString("date"));

                                        answers.add(answerMap);
                                    }

                                    //显示答复一
                                    if (answers.size() > 0) {
                                        // Answer one fills the header's first answer slot; the
                                        // second and third answers use their own containers below,
                                        // each shown only when that answer exists.
                                        firstAnswerLayout.setVisibility(View.VISIBLE);
                                        TextView tv_first_answer_content = (TextView) headerView.findViewById(R.id.tv_first_answer_content);
                                        tv_first_answer_content.setText(answers.get(0).get("content").toString());
                                        TextView tv_first_answer_name = (TextView) headerView.findViewById(R.id.tv_first_answer_name_01);
                                        tv_first_answer_name.setText("[" + answers.get(0).get("answerer").toString() + "]" + "回复：");
                                        TextView tv_first_answer_time = (TextView) headerView.findViewById(R.id.tv_first_answer_time_01);
                                        tv_first_answer_time.setText(answers.get(0).get("date").toString());
                                        // Image URLs for an answer are taken from answersArray at
                                        // the same index, because the map keeps only text.
                                        if ("true".equals(answers.get(0).get("hasimg").toString())) {
                                            //显示答复图片
                                            firstAnswerImagesLayout.setVisibility(View.VISIBLE);
                                            List imgs = new ArrayList();
                                            for (int i = 0;i<answersArray.getJSONObject(0).getJSONArray("imgs").length();i++ ){
                                                imgs.add(answersArray.getJSONObject(0).getJSONArray("imgs").get(i).toString());
                                            }

                                            if (imgs.size() > 0) {
                                                firstAnswerImagesLayout.setVisibility(View.VISIBLE);
                                                SimpleDraweeView ivAns1 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_01);
                                                ivAns1.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns1,imgs.get(0).toString());
                                            }
                                            if (imgs.size() > 1){
                                                SimpleDraweeView ivAns2 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_02);
                                                ivAns2.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns2,imgs.get(1).toString());
                                            }
                                            if (imgs.size() > 2){
                                                SimpleDraweeView ivAns3 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_03);
                                                ivAns3.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns3,imgs.get(2).toString());
                                            }
                                        }
                                    }
                                    //显示答复二
                                    if (answers.size() > 1) {
                                        // Answer two is present: its container is shown here; with
                                        // only one answer it keeps the layout default.
                                        Logger.logErrorToFile(answers.size() + "");
                                        LinearLayout ll_first_answer_02 = (LinearLayout) headerView.findViewById(R.id.ll_first_answer_02);
                                        ll_first_answer_02.setVisibility(View.VISIBLE);
                                        TextView tv_first_answer_name_02 = (TextView) headerView.findViewById(R.id.tv_first_answer_name_02);
                                        tv_first_answer_name_02.setText("[" + answers.get(1).get("answerer").toString() + "]" + "回复：");
                                        TextView tv_first_answer_time_02 = (TextView) headerView.findViewById(R.id.tv_first_answer_time_02);
                                        tv_first_answer_time_02.setText(answers.get(1).get("date").toString());

                                        TextView tv_first_answer_content_02 = (TextView) headerView.findViewById(R.id.tv_first_answer_content_02);
                                        tv_first_answer_content_02.setText(answers.get(1).get("content").toString());

                                        // The second answer's image row becomes visible only when
                                        // its imgs array holds at least one URL, so hasimg "true"
                                        // with an empty array shows nothing.
                                        if ("true".equals(answers.get(1).get("hasimg").toString())) {
                                            LinearLayout ll_first_answer_iv_02 = (LinearLayout) headerView.findViewById(R.id.ll_first_answer_iv_02);
                                            List imgs = new ArrayList();
                                            for (int i = 0;i<answersArray.getJSONObject(1).getJSONArray("imgs").length();i++ ){
                                                imgs.add(answersArray.getJSONObject(1).getJSONArray("imgs").get(i).toString());
                                            }
                                            if (imgs.size() > 0) {
                                                ll_first_answer_iv_02.setVisibility(View.VISIBLE);
                                                SimpleDraweeView ivAns1 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_21);
                                                ivAns1.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns1, imgs.get(0).toString());
                                            }
                                            if (imgs.size() > 1){
                                                SimpleDraweeView ivAns2 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_22);
                                                ivAns2.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns2, imgs.get(1).toString());
                                            }
                                            if (imgs.size() > 2){
                                                SimpleDraweeView ivAns3 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_23);
                                                ivAns3.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns3, imgs.get(2).toString());
                                            }
                                        }

                                    }
                                    //显示答复三
                                    if (answers.size() > 2) {
                                        // Answer three uses the same pattern as answer two; any
                                        // answer past the third is parsed into answers but never
                                        // displayed.
                                        LinearLayout ll_first_answer_03 = (LinearLayout) headerView.findViewById(R.id.ll_first_answer_03);
                                        ll_first_answer_03.setVisibility(View.VISIBLE);
                                        TextView tv_first_answer_name_03 = (TextView) headerView.findViewById(R.id.tv_first_answer_name_03);
                                        tv_first_answer_name_03.setText("[" + answers.get(2).get("answerer").toString() + "]" + "回复：");
                                        TextView tv_first_answer_time_03 = (TextView) headerView.findViewById(R.id.tv_first_answer_time_03);
                                        tv_first_answer_time_03.setText(answers.get(2).get("date").toString());

                                        TextView tv_first_answer_content_03 = (TextView) headerView.findViewById(R.id.tv_first_answer_content_03);
                                        tv_first_answer_content_03.setText(answers.get(2).get("content").toString());

                                        if ("true".equals(answers.get(2).get("hasimg").toString())) {
                                            //显示答复图片
                                            LinearLayout ll_first_answer_iv_03 = (LinearLayout) headerView.findViewById(R.id.ll_first_answer_iv_03);
                                            List imgs = new ArrayList();
                                            for (int i = 0;i<answersArray.getJSONObject(2).getJSONArray("imgs").length();i++ ){
                                                imgs.add(answersArray.getJSONObject(2).getJSONArray("imgs").get(i).toString());
                                            }
                                            if (imgs.size() > 0) {

                                                ll_first_answer_iv_03.setVisibility(View.VISIBLE);
                                                SimpleDraweeView ivAns1 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_31);
                                                ivAns1.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns1, imgs.get(0).toString());
                                            }
                                            if (imgs.size() > 1){
                                                SimpleDraweeView ivAns2 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_32);
                                                ivAns2.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns2, imgs.get(1).toString());
                                            }
                                            if (imgs.size() > 2){
                                                SimpleDraweeView ivAns3 = (SimpleDraweeView) headerView.findViewById(R.id.iv_answer_content_img_33);
                                                ivAns3.setVisibility(View.VISIBLE);
                                                setClickableImage(ivAns3, imgs.get(2).toString());
                                            }
                                        }
                                    }
                                }

                                // Runs last, so a JSONException anywhere in the header parsing
                                // skips it and leaves the previous adapter in place.
                                bindFollowUpList();
                            }else if("1".equals(status)){// 其它出错
                                // The server's message is only logged; the user sees a fixed
                                // failure text.
                                String code= jsonObject.getString("msg");
                                Toast.makeText(CommunicationDetailActivity.this, "获取问答详情失败", Toast.LENGTH_SHORT).show();
                                Logger.logErrorToFile(code);
                            }
                        }catch (JSONException e){
                            // Covers a body that is not JSON and any missing key in the success
                            // path alike, with the same toast.
                            Logger.logErrorToFile(e.toString());
                            Toast.makeText(CommunicationDetailActivity.this, "获取问答详情失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFinish(int what) {
                    Logger.logErrorToFile("请求完成");
                    // onFailed does not call hideProgress itself; dismissing the dialog is left to
                    // this callback.
                    hideProgress();
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // Shows NetworkUtil's retry toast and logs the exception; nothing on screen is
                    // changed.
                    NetworkUtil.showRetryToast(CommunicationDetailActivity.this);
                    Logger.logErrorToFile(response.getException() + "");

                }
            });
        }


    }

    /**
     * A new adapter is set on every successful load; setAdapter makes the ListView query getCount
     * and the rows again from the current followUps.
     */
    private void bindFollowUpList() {
        DetailAdapter adapter = new DetailAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * 加载图片
     */
    public void loadImage(SimpleDraweeView imageView, String url) {
        // Image paths from the server are relative and get ServerUrls.BASE as a prefix. The resize
        // hint asks Fresco to decode at about 60×80 dp, for example 180×240 px at density 3.0,
        // instead of at full size.
        Uri uri = Uri.parse(ServerUrls.BASE + url);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(dpToPx(this,60),dpToPx(this,80)))
                .build();
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController());
        controller.setControllerListener(new BaseControllerListener<>());
        imageView.setController(controller.build());
    }
    /**
     * Public with a single View parameter, the signature a layout's android:onClick attribute
     * needs; it just closes the screen.
     */
    public void back(View view) {
        this.finish();
    }
    @Override
    public void onRefresh() {
        // The swipe spinner stops at once, and the progress dialog from the request's onStart
        // shows the load instead; the reload itself runs when message 1 is handled.
        handler.sendEmptyMessage(1);
        refreshLayout.setRefreshing(false);
    }
    public void showProgress() {
        // Cancelable means the back key can dismiss the dialog while the request is still running.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    public void hideProgress() {
        if (progressDialog != null || progressDialog.isShowing())
            progressDialog.dismiss();
    }
    @Override
    public void onClick(View v){
        // Only the follow-up bar (ll_prob_zw) is registered with this listener, in onCreate.
        switch (v.getId()){
            case R.id.ll_prob_zw:
                Intent intent = new Intent(CommunicationDetailActivity.this, AddProblemActivity.class);
                // Opens AddProblemActivity in "add" mode for the current question. askId is null
                // if no load has succeeded yet.
                intent.putExtra("flag", "add");
                intent.putExtra("askId",askId);
                Logger.logErrorToFile(askId);
                startActivity(intent);
                // Closes this screen, so it is no longer on the back stack after the follow-up
                // screen opens.
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_communication_detail);
        ActivityHelper.setupWindow(this);
        TextView titleText = (TextView)findViewById(R.id.title_txt);
        titleText.setText("问答详情");
        // The same extra that loadDetail sends as the request's "id".
        problemId = getIntent().getStringExtra("id");
        Logger.logErrorToFile("访问问答详情界面！");

        // Inflated with no parent, then added to the list before any adapter is set; older Android
        // releases only allow header views to be added before setAdapter.
        headerView = getLayoutInflater().inflate(R.layout.item_detail_list_header,null,false);
        listView = (ListView)findViewById(R.id.lv_communtiation_detail);
        listView.addHeaderView(headerView);
        dateView = (TextView) headerView.findViewById(R.id.problem_time);
        titleView = (TextView) headerView.findViewById(R.id.problem_title);
        contentView = (TextView) headerView.findViewById(R.id.problem_content);
        userNameView = (TextView) headerView.findViewById(R.id.user_name);

        // The follow-up bar lives in the activity layout, not in the list header, so it stays in
        // place while the list scrolls.
        addProblemLayout = (LinearLayout)findViewById(R.id.ll_prob_zw);
        addProblemLayout.setOnClickListener(this);
        avatarView = (SimpleDraweeView) headerView.findViewById(R.id.iv_user_com_tx);
        askImagesLayout = (LinearLayout) headerView.findViewById(R.id.ll_first_ask_iv);
        askImageView1 = (SimpleDraweeView)headerView.findViewById(R.id.iv_ask_content_img_01);
        askImageView2 = (SimpleDraweeView)headerView.findViewById(R.id.iv_ask_content_img_02);
        askImageView3 = (SimpleDraweeView)headerView.findViewById(R.id.iv_ask_content_img_03);

        tx_ll = (LinearLayout)headerView.findViewById(R.id.toux_ll);

        // The message is handled only after onCreate returns, so the progressDialog created below
        // already exists when loadDetail's onStart shows it.
        handler.sendEmptyMessage(1);

        progressDialog = new ProgressDialog(this);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sr_data_refresh);
        refreshLayout.setColorSchemeColors(Color.RED,Color.RED); // 当手指拉下的时候出现在圆圈颜色变化
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // Pull-to-refresh calls onRefresh, which posts message 1 again.
        refreshLayout.setOnRefreshListener(this); // 刷新
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(skipReload){
            loadDetail();
        }else{
            // Restores the default after the one skipped reload, so the next resume loads again.
            skipReload = true;
        }

    }
}
