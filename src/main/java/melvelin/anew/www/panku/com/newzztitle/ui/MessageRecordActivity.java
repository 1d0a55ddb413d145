/*
 * Shows the signed-in user's message list and opens or marks each message through a backend.
 * loadMessages fetches the list and rebuilds the adapter. It runs on every resume and whenever a
 * "refresh" broadcast arrives. Tapping a row's holder view calls markMessageRead, which reloads
 * the list when the server accepts. Tapping the row itself calls openMessageDetail, which chooses
 * a screen from the message's business type. Each request needs a non-empty "appId" in the user
 * prefs; when it is missing, nothing is sent and there is no callback.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import melvelin.anew.www.panku.com.newzztitle.util.ServerUrls;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badge.widget.BadgeView;
import com.http.client.Http;
import com.http.client.HttpMethod;
import com.http.client.rest.Request;
import com.http.client.rest.RequestQueue;
import com.http.client.rest.Response;
import com.http.client.rest.ResponseCallback;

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
import melvelin.anew.www.panku.com.newzztitle.util.UrlUtils;
import melvelin.anew.www.panku.com.newzztitle.view.ListViewCompat;
import melvelin.anew.www.panku.com.newzztitle.view.SlideView;

public class MessageRecordActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SlideView.OnSlideListener {

    private ImageButton backButton;
    private TextView titleText;
    private TextView rightText;
    private RelativeLayout rootLayout;
    private ListViewCompat listView;

    /**
     * The row the user last slid fully open, recorded by onSlide so that sliding a different row
     * closes it first.
     */
    private SlideView openedItem;
    private ProgressDialog progressDialog;
    /**
     * Replaced as a whole on each successful load and handed to the adapter. Click positions from
     * either listener index this same list.
     */
    private List<MessageItem> messageList;
    private MessageAdapter adapter;
    private MessageRecordReceiver receiver;

    /**
     * Posts to msg/detail with display "1" and the message id. When the reply has status "0", it
     * reloads the whole list so the row's read badge is redrawn from server data.
     */
    private void markMessageRead(String id){
        String netState= NetworkUtil.checkNetwork(this);
        // A fresh queue is built on every call; the request is added with what = 0, which the
        // callbacks ignore.
        RequestQueue requestQueue = Http.newRequestQueue(1);
        Map<String, String> params = new HashMap<>();
        SharedPreferences sp = getSharedPreferences(App.USER_PREFS,MODE_PRIVATE);
        SharedPreferences sharedPreferences=getSharedPreferences(App.DEVICE_PREFS,MODE_PRIVATE);
        // Without a stored appId the method returns silently: no request, no toast, no log.
        if (!"".equals(sp.getString("appId", "")) && sp.getString("appId", "") != null) {
            params.put("appid", sp.getString("appId", ""));
            params.put("deviceid",sharedPreferences.getString("singleId",""));
            params.put("devicetype", "0");
            params.put("display","1");
            params.put("id",id);
            params.put("issys", "0");
            Logger.logErrorToFile("" + params);
            Request request = Http.createStringRequest(ServerUrls.BASE + "msg/detail", HttpMethod.POST);
            Logger.logErrorToFile(ServerUrls.BASE + "msg/detail");
            request.add(params);
            requestQueue.add(0, request, new ResponseCallback<String>() {

                @Override
                public void onStart(int what) {
                }

                @Override
                public void onFinish(int what) {
                    Logger.logErrorToFile( "请求完成");
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    String jsonStr = response.get();
                    Logger.logErrorToFile(jsonStr);
                    // The body is parsed only for HTTP 200; any other code is logged and otherwise
                    // dropped.
                    int code = response.getHeaders().getResponseCode();
                    Logger.logErrorToFile("" + code);
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            String status = json.getString("status");
                            Logger.logErrorToFile(status);
                            // Any status other than "0" or "1" falls through both branches and is
                            // ignored.
                            if ("0".equals(status)) {
                                // 刷新列表
                                loadMessages();

                            } else if ("1".equals(status)) {
                                String msg = json.getString("msg");
                                Logger.logErrorToFile("改变消息状态失败！！");
                                Logger.logErrorToFile(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    // On transport failure the user gets the retry toast and the list stays as it
                    // was.
                    NetworkUtil.showRetryToast(MessageRecordActivity.this);
                    Logger.logErrorToFile( "" + response.getException());
                }
            });
        }
    }

    /**
     * Uses the same msg/detail endpoint as markMessageRead but with display "0". Instead of
     * reloading, it reads attributes.extras.business from the reply and starts a matching screen.
     * The time argument is the list row's create date and is only forwarded for business "4".
     */
    private void openMessageDetail(String id ,final String time){
        String netState= NetworkUtil.checkNetwork(this);
        RequestQueue requestQueue = Http.newRequestQueue(1);
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences sp = getSharedPreferences(App.USER_PREFS,MODE_PRIVATE);
        SharedPreferences sharedPreferences=getSharedPreferences(App.DEVICE_PREFS,MODE_PRIVATE);
        if (!"".equals(sp.getString("appId", "")) && sp.getString("appId", "") != null) {
            params.put("appid", sp.getString("appId", ""));
            params.put("deviceid",sharedPreferences.getString("singleId",""));
            params.put("devicetype", "0");
            params.put("display","0");
            params.put("id",id);
            params.put("issys", "0");
            Logger.logErrorToFile("" + params);
            Request request = Http.createStringRequest(ServerUrls.BASE + "msg/detail", HttpMethod.POST);
            Logger.logErrorToFile(ServerUrls.BASE + "msg/detail");
            request.add(params);
            Logger.logErrorToFile( "`````消息记录详情:"+UrlUtils.appendParams(ServerUrls.BASE + "msg/detail",params));
            requestQueue.add(0, request, new ResponseCallback<String>() {

                @Override
                public void onStart(int what) {
                }

                @Override
                public void onFinish(int what) {
                    Logger.logErrorToFile( "请求完成");
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    String jsonStr = response.get();
                    Logger.logErrorToFile("-----" + jsonStr);
                    int code = response.getHeaders().getResponseCode();
                    Logger.logErrorToFile("" + code);
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            String status = json.getString("status");
                            Logger.logErrorToFile(status);
                            if ("0".equals(status)) {
                                //根据业务类型跳转不同的页面
                                JSONObject json2=json.getJSONObject("attributes");
                                // A missing "attributes", "extras" or "business" key throws
                                // JSONException, caught below, so nothing opens. A business value
                                // outside "1"–"4" also opens nothing.
                                JSONObject jsonE=json2.getJSONObject("extras");
                                String business=jsonE.getString("business");
                                if("1".equals(business)){//认证业务
                                    String authFlag=jsonE.getString("authflag");
                                    String authFlag2=getSharedPreferences(App.USER_PREFS,MODE_PRIVATE).getString("smFlag","");
                                    Logger.logErrorToFile("authflag:"+authFlag+"authFlag"+authFlag2);
                                    // The message is acted on only while its authflag still
                                    // matches the smFlag stored in the user prefs. For example,
                                    // with authflag "2" in the message and "3" stored, the user
                                    // sees the expired-message toast.
                                    if(!authFlag.equals(authFlag2)){
                                        Toast.makeText(MessageRecordActivity.this, "该消息已失效！", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Intent intent=new Intent(MessageRecordActivity.this,AuthNameDetailActivity.class);
                                        intent.putExtra("progressFlag",authFlag);
                                        // Only flag "3" carries an extra "msg" field, so it is
                                        // read only in that case. Reading it for other flags could
                                        // throw and abort the navigation.
                                        if(authFlag.equals("3")){
                                            intent.putExtra("msg",jsonE.getString("msg"));
                                        }

                                        startActivity(intent);
                                    }

                                }else if("2".equals(business)){
                                    Intent intent=new Intent(MessageRecordActivity.this,MarkSuccessActivity.class);
                                    intent.putExtra("id",jsonE.getString("id"));
                                    startActivity(intent);
                                }else if("3".equals(business)){
                                    // The survey id is read from attributes, not extras. An empty
                                    // id shows the retry-later toast instead of opening the
                                    // screen.
                                    String id=json2.getString("surveyid");
                                    if("".equals(id)){
                                        Toast.makeText(MessageRecordActivity.this, "网络延迟,请稍候再试！", Toast.LENGTH_SHORT).show();
                                    }else {
                                        Intent intent=new Intent(MessageRecordActivity.this,SuccessSubActivity.class);
                                        intent.putExtra("id",id);
                                        startActivity(intent);
                                    }
                                }else if("4".equals(business)){
                                    // Content and title come from the detail reply; the time comes
                                    // from the list entry the user tapped.
                                    Intent intent=new Intent(MessageRecordActivity.this,ContentActivity.class);
                                    intent.putExtra("content",json2.getString("content"));
                                    intent.putExtra("title",json2.getString("title"));
                                    intent.putExtra("time",time);
                                    startActivity(intent);
                                }


                            } else if ("1".equals(status)) {
                                String msg = json.getString("msg");
                                Logger.logErrorToFile("改变消息状态失败:"+msg);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    NetworkUtil.showRetryToast(MessageRecordActivity.this);
                    Logger.logErrorToFile( "" + response.getException());
                }
            });
        }

    }

    /**
     * Must run after setContentView, since every lookup here searches the inflated activity
     * layout.
     */
    private void initViews(){
        backButton= (ImageButton) findViewById(R.id.ib_back);
        titleText= (TextView) findViewById(R.id.title_txt);
        titleText.setText("消息记录");
        rightText= (TextView) findViewById(R.id.tv_top_right);
        rootLayout= (RelativeLayout) findViewById(R.id.rl);
        listView= (ListViewCompat) findViewById(R.id.lv_message_record);

        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Requests page 1 with pagesize 99, so a single call fetches at most 99 messages. A successful
     * reply rebuilds messageList and a new adapter.
     */
    private void loadMessages(){
        String netState= NetworkUtil.checkNetwork(this);
        // Loading happens only when checkNetwork returns something other than "88"; otherwise the
        // current list stays untouched.
        if(!"88".equals(netState)) {
            RequestQueue requestQueue = Http.newRequestQueue(1);
            Map<String, String> params = new HashMap<String, String>();
            SharedPreferences sp = getSharedPreferences(App.USER_PREFS,MODE_PRIVATE);
            SharedPreferences sharedPreferences=getSharedPreferences(App.DEVICE_PREFS,MODE_PRIVATE);

            if (!"".equals(sp.getString("appId", "")) && sp.getString("appId", "") != null) {
                params.put("appid", sp.getString("appId", ""));
                params.put("deviceid",sharedPreferences.getString("singleId",""));
                params.put("devicetype", "0");
                params.put("pageno", "1");
                params.put("pagesize", "99");
                params.put("issys", "0");
                Logger.logErrorToFile("消息记录请求参数：" + params);
                Request request = Http.createStringRequest(ServerUrls.BASE + "msg/notifications", HttpMethod.POST);
                request.add(params);
                requestQueue.add(0, request, new ResponseCallback<String>() {

                    @Override
                    public void onStart(int what) {
                        // The spinner shown here is dismissed from both onSucceed and onFinish.
                        // dismissProgress checks isShowing, so the second call does nothing.
                        showProgress();
                    }

                    @Override
                    public void onFinish(int what) {
                        Logger.logErrorToFile( "请求完成");
                        dismissProgress();
                    }

                    @Override
                    public void onSucceed(int what, Response<String> response) {
                        dismissProgress();
                        String jsonStr = response.get();
                        Logger.logErrorToFile("消息记录请求回返：" + jsonStr);
                        int code = response.getHeaders().getResponseCode();
                        Logger.logErrorToFile("" + code);
                        if (code == 200) {
                            try {
                                JSONObject json = new JSONObject(jsonStr);
                                String status = json.getString("status");
                                Logger.logErrorToFile(status);
                                if ("0".equals(status)) {
                                    // Each entry must have id, title, business, isread and
                                    // createdate, or getString throws. When that happens, the loop
                                    // stops and the adapter is not replaced, so the previous rows
                                    // stay on screen.
                                    messageList=new ArrayList<MessageItem>();
                                    JSONArray ja = json.getJSONArray("obj");
                                    for (int i = 0; i < ja.length(); i++) {

                                        MessageItem item=new MessageItem();
                                        item.id = ja.getJSONObject(i).getString("id");
                                        item.title= ja.getJSONObject(i).getString("title");
                                        item.business=ja.getJSONObject(i).getString("business");
                                        item.isRead=ja.getJSONObject(i).getString("isread");
                                        item.createDate=ja.getJSONObject(i).getString("createdate");
                                        messageList.add(item);
                                    }
                                    // A new adapter is set on every load rather than notifying the
                                    // old one, so every row is rebuilt from the fresh list.
                                    adapter=new MessageAdapter(messageList,MessageRecordActivity.this);
                                    listView.setAdapter(adapter);

                                } else if ("1".equals(status)) {
                                    String msg = json.getString("msg");
                                    // Shows a generic failure toast; the server's own msg only
                                    // goes to the log.
                                    Toast.makeText(MessageRecordActivity.this, "获取信息列表失败", Toast.LENGTH_SHORT).show();
                                    Logger.logErrorToFile(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }



                        }
                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        NetworkUtil.showRetryToast(MessageRecordActivity.this);
                        Logger.logErrorToFile( "" + response.getException());

                    }
                });

            }
        }

    }


    /**
     * Called by each row's SlideView as it slides. A different row reaching status 2 closes the
     * one recorded before it. Sliding the same row again leaves it recorded.
     */
    @Override
    public void onSlide(View view, int status) {
        if(openedItem!=null&&openedItem!=view){
            openedItem.close();
        }
        // 2 表示条目已展开
        if(status== 2){
            openedItem=(SlideView) view;
        }
    }

    /**
     * Holds one list entry exactly as the server sent it, all as strings. isRead is compared to
     * the literal "true". slideView points at the row view last built for this entry by getView.
     */
    public class MessageItem{
        public String id;
        public String title;
        public String business;
        public  String isRead;
        public String createDate;
        public SlideView slideView;
    }

    /**
     * Backs the list with the given items. Each row is a SlideView wrapping an inflated list_item,
     * and this activity listens to the row's slides and holder clicks.
     */
    public class MessageAdapter extends BaseAdapter{
        List<MessageItem> items;
        Context context;
        LayoutInflater inflater;

        public MessageAdapter(List<MessageItem> items,Context context){
            this.items=items;
            this.context=context;
            inflater=LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of throwing.
            return items==null?0:items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id, so the id passed to onItemClick matches the index
            // into messageList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            SlideView slideView=(SlideView) convertView;
            ViewHolder holder = null;
            View contentView=inflater.inflate(R.layout.list_item,null);
            SlideView slideView1=new SlideView(MessageRecordActivity.this);
            slideView1.setContentView(contentView);
            holder=new ViewHolder(slideView1);
            slideView1.setOnSlideListener(MessageRecordActivity.this);
            slideView1.setTag(holder);

            MessageItem data=items.get(position);
            data.slideView=slideView1;

            // Closing here makes each newly built row start collapsed, whatever slide state the
            // entry had before.
            data.slideView.close();

            holder.title.setText(data.title);
            holder.message.setText("点击查看");
            holder.time.setText(data.createDate);
            // The position stored as the tag is what onClick reads back to find the item to mark
            // read.
            holder.holder.setOnClickListener(MessageRecordActivity.this);
            holder.holder.setTag(position);
            // Both branches attach a BadgeView to itemLayout, but the read one is set to GONE. So
            // only entries whose isread is not exactly "true" show a visible unread badge.
            if(data.isRead.equals("true")){
                BadgeView badge = new BadgeView(MessageRecordActivity.this);
                badge.setText("已读");
                badge.setTextColor(Color.WHITE);
                badge.setBadgeMargin(8);
                badge.setTargetView(holder.itemLayout);
                badge.setVisibility(View.GONE);
            }else{
                BadgeView badge = new BadgeView(MessageRecordActivity.this);
                badge.setText("未读");
                badge.setTextColor(Color.WHITE);
                badge.setBadgeMargin(8);
                badge.setTargetView(holder.itemLayout);
            }

            return slideView1;
        }
    }

    /**
     * Looks up the row's child views once, searching inside the SlideView that wraps the inflated
     * list_item content.
     */
    private static class ViewHolder{
        public ImageView icon;
        public TextView title;
        public TextView message;
        public TextView time;
        public ViewGroup holder;
        public RelativeLayout itemLayout;

        ViewHolder(View view){
            icon= (ImageView) view.findViewById(R.id.icon);
            title=(TextView) view.findViewById(R.id.title);
            message=(TextView) view.findViewById(R.id.msg);
            time=(TextView) view.findViewById(R.id.time);
            holder=(ViewGroup) view.findViewById(R.id.holder);
            itemLayout=(RelativeLayout) view.findViewById(R.id.rl_item_rl);
        }
    }

    /**
     * Relies on progressDialog already existing. onCreate creates it before onResume can start the
     * first load.
     */
    public void showProgress(){

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Safe to call any number of times: it does nothing if the dialog is missing or already
     * hidden.
     */
    public void dismissProgress(){
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

    }

    /**
     * Handles the back button and the holder view inside each row; other ids fall through with no
     * action.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.holder:
                // The tag is the Integer set in getView, unboxed here to index messageList.
                int position=(int)v.getTag();
                MessageItem item=messageList.get(position);
                markMessageRead(item.id);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_record);
        ActivityHelper.setupWindow(this);
        // Must be created before any load starts, because showProgress uses it without a null
        // check.
        progressDialog=new ProgressDialog(this);
        initViews();

        // Any broadcast with the bare action "refresh" triggers loadMessages while this activity
        // is registered.
        receiver= new MessageRecordReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("refresh");
        registerReceiver(receiver,filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver is held for the activity's whole
        // lifetime.
        unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageItem item=messageList.get(position);
        openMessageDetail(item.id,item.createDate);
        Logger.logErrorToFile( "条目点击：" + position);


    }

    /**
     * Reloads the list for each matching broadcast; the intent's extras are not read.
     */
    private class MessageRecordReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    }

    /**
     * Reloading on every resume means returning from a detail screen shows fresh read states.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
    }
}
