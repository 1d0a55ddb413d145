/*
 * Hosts the main four-tab screen, with the tabs shown as fragments in a MyLazyViewPager and a
 * RadioGroup kept in step with it. On the first launch a tap-through guide image covers the
 * screen, and fragments, permissions and the device id are only set up after its last image; on
 * later launches this happens at once. The mark and me tabs need a non-empty "appId" in the user
 * prefs, otherwise the login screen opens. A broadcast receiver lets other screens switch tabs,
 * and currentTab records the last tab reached so a return from login can restore it.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.badge.widget.BadgeView;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.JiGuang.MyReceiver;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.adapter.PagerFragmentAdapter;
import melvelin.anew.www.panku.com.newzztitle.fragment.HomeFragment;
import melvelin.anew.www.panku.com.newzztitle.fragment.InformationFragment;
import melvelin.anew.www.panku.com.newzztitle.fragment.MarkFragment;
import melvelin.anew.www.panku.com.newzztitle.fragment.MeFragment;
import melvelin.anew.www.panku.com.newzztitle.util.ActivityHelper;
import melvelin.anew.www.panku.com.newzztitle.util.DeviceUtil;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.view.MyLazyViewPager;

public class HomeActivityForUser extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so both calls work on this
     * one instance.
     */
    private HomeActivityForUser.ActionReceiver receiver;
    /**
     * The order of adds in setupFragments sets the pager indices: 0 home, 1 mark, 2 information, 3
     * me; currentTab and every setCurrentItem call use these numbers.
     */
    private List<Fragment> fragments = new ArrayList();
    private BadgeView badge;
    private SharedPreferences prefs;
    private MyLazyViewPager viewPager;
    private RadioButton homeTab;
    private RadioButton markTab;
    private RadioButton messageTab;
    private RadioButton meTab;
    private ImageView guideImage;
    /**
     * Guide frames, shown one per tap on guideImage in array order.
     */
    int[] guideImages;
    /**
     * Index of the next guide frame to show; it starts at 1, so taps only ever load entries 1 to
     * 4.
     */
    int guideIndex;
    private RadioGroup tabGroup;
    /**
     * Starts at 0, so the first Back on the home tab is always more than 2000 ms later and shows
     * the exit toast instead of finishing.
     */
    private long lastBackPressTime;
    /**
     * Refreshed from the user prefs before each login check; an empty string is treated as not
     * logged in.
     */
    private String appId;
    private LinearLayout homeLayout;
    /**
     * Set only when a tab is really shown, not when the login screen opens, so showLoginBack can
     * re-check the tab the user was on before.
     */
    private int currentTab;

    public HomeActivityForUser() {
        this.guideImages = new int[]{R.mipmap.y001, R.mipmap.y002, R.mipmap.y003, R.mipmap.y004, R.mipmap.y005};
        // Five frames and a start index of 1 mean four taps show entries 1 to 4 (guideIndex ends
        // at 5), and the fifth tap finishes the guide.
        this.guideIndex = 1;
    }

    /**
     * If either camera or storage permission is not granted, the full three-permission set is
     * requested with request code 2; the phone-state permission is never checked on its own.
     */
    private void requestPermissions() {
        if(ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE"}, 2);
        }

        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE"}, 2);
        }

    }

    /**
     * Needs bindViews to have run, because it uses viewPager and tabGroup. It runs from only two
     * places: checkFirstStart on a later launch, or the final guide tap on the first launch.
     */
    private void setupFragments() {
        this.fragments.add(new HomeFragment());
        this.fragments.add(new MarkFragment());
        this.fragments.add(new InformationFragment());
        this.fragments.add(new MeFragment());
        PagerFragmentAdapter pagerAdapter = new PagerFragmentAdapter(this.getSupportFragmentManager(), this.fragments);
        this.viewPager.setAdapter(pagerAdapter);
        // Checks the home radio to match pager index 0, which the adapter starts on.
        this.tabGroup.check(R.id.rb_home);
    }

    /**
     * Only shows a warning; nothing else waits for a connection.
     */
    private void checkNetwork() {
        ConnectivityManager connManager = (ConnectivityManager)this.getSystemService("connectivity");
        // Devices without a mobile or Wi-Fi radio return no NetworkInfo for that type
        NetworkInfo wifiInfo = connManager.getNetworkInfo(1);
        boolean wifiConnected = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        NetworkInfo mobileInfo = connManager.getNetworkInfo(0);
        boolean mobileConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        // A long toast asks the user to check network settings only when neither Wi-Fi nor mobile
        // is connected or connecting.
        if(!wifiConnected && !mobileConnected) {
            Toast.makeText(this.getApplicationContext(), "亲，请检查网络设置", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Must run before checkFirstStart, which hides guideImage and may call setupFragments on these
     * views.
     */
    private void bindViews() {
        this.viewPager = (MyLazyViewPager)this.findViewById(R.id.vp_home);
        this.viewPager.setOnClickListener(this);
        // Called before an adapter is attached, so the page that shows first comes from
        // setupFragments.
        this.viewPager.setCurrentItem(0);
        this.homeTab = (RadioButton)this.findViewById(R.id.rb_home);
        this.homeTab.setOnClickListener(this);
        this.markTab = (RadioButton)this.findViewById(R.id.rb_mark);
        this.markTab.setOnClickListener(this);
        this.messageTab = (RadioButton)this.findViewById(R.id.rb_message_login);
        this.messageTab.setOnClickListener(this);
        this.meTab = (RadioButton)this.findViewById(R.id.rb_me);
        this.meTab.setOnClickListener(this);
        this.tabGroup = (RadioGroup)this.findViewById(R.id.rg_main);
        this.guideImage = (ImageView)this.findViewById(R.id.yindao);
        this.guideImage.setOnClickListener(this);
        this.homeLayout = (LinearLayout)this.findViewById(R.id.ll_homepager);
    }

    /**
     * Also assigns prefs, which the final guide tap in onClick later uses to write its flags.
     */
    private void checkFirstStart() {
        this.prefs = this.getSharedPreferences(App.DEVICE_PREFS, MODE_PRIVATE);
        boolean firstStart = this.prefs.getBoolean("firstStart", true);
        // A missing flag reads as true, which is a first launch, so the guide stays visible and
        // all setup waits for the guide taps in onClick.
        if(!firstStart) {
            this.guideImage.setVisibility(View.GONE);
            this.checkNetwork();
            this.setupFragments();
            this.requestPermissions();
            // Stores the device id under "singleId" on every later launch, and keeps "firstStart"
            // false.
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("singleId", DeviceUtil.getDeviceId(this));
            Logger.logErrorToFile("singleId==" + DeviceUtil.getDeviceId(this));
            editor.putBoolean("firstStart", false);
            editor.commit();
        }

    }

    /**
     * Lists the actions ActionReceiver handles; "showMyFragment" is registered but the receiver
     * ignores it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("showToMark");
        filter.addAction("showToMe");
        filter.addAction("showToSet");
        filter.addAction("showToMessage");
        filter.addAction("showLoginBack");
        filter.addAction("showMyFragment");
        filter.addAction("showMarkSuccess");
        filter.addAction("homeLogin");
        filter.addAction("toMe_act");
        filter.addAction("toMark_act");
        filter.addAction("toHome_act");
        this.receiver = new HomeActivityForUser.ActionReceiver();
        this.registerReceiver(this.receiver, filter);
    }

    /**
     * Each tab branch sets currentTab, the radio check and the pager page together, so that the
     * receiver and onKeyDown read the same state.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.rb_home:
                this.currentTab=0;
                Logger.logErrorToFile("rb_home");
                this.tabGroup.check(R.id.rb_home);
                this.viewPager.setCurrentItem(0, false);
                this.onRestart();
                break;
            case R.id.rb_mark:
                Logger.logErrorToFile("rb_mark");
                // Login gate: the user prefs are reread on every tap, so a login made in another
                // screen is seen without restarting.
                this.appId = this.getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
                Logger.logErrorToFile("main_appid=" + this.appId);
                if(!"".equals(this.appId)) {
                    this.currentTab=1;
                    this.viewPager.setCurrentItem(1, false);
                    this.tabGroup.check(R.id.rb_mark);
                } else {
                    Toast.makeText(this, "您需要先登陆", Toast.LENGTH_SHORT).show();
                    this.tabGroup.check(R.id.rb_mark);
                    Intent intent = new Intent(this, LoginActivityForUser.class);
                    intent.putExtra("to", "toMark");
                    this.startActivity(intent);
                }
                break;
            // The information tab has no login check.
            case R.id.rb_message_login:
                this.currentTab=2;
                this.viewPager.setCurrentItem(2, false);
                this.tabGroup.check(R.id.rb_message_login);
                break;
            case R.id.rb_me:
                this.appId = this.getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
                if(!"".equals(this.appId)) {
                    this.currentTab=3;
                    this.viewPager.setCurrentItem(3, false);
                    this.tabGroup.check(R.id.rb_me);
                } else {
                    Toast.makeText(this, "您需要先登陆", Toast.LENGTH_SHORT).show();
                    this.tabGroup.check(R.id.rb_me);
                    Intent intent = new Intent(this, LoginActivityForUser.class);
                    intent.putExtra("to", "toMe");
                    this.startActivity(intent);
                }
                break;
            case R.id.yindao:
                Logger.logErrorToFile("yindaoindex==" + this.guideIndex);
                // Worked case: guideIndex 1 shows entry 1 and becomes 2. At 4 it shows entry 4 and
                // becomes 5. At 5 the condition fails and the else branch runs.
                if(this.guideIndex < this.guideImages.length) {
                    this.guideImage.setImageResource(this.guideImages[this.guideIndex]);
                    ++this.guideIndex;
                } else {
                    // Repeats the later-launch setup from checkFirstStart and writes "firstStart"
                    // false, so the guide is not shown on the next launch. The hidden image cannot
                    // be tapped again, so this runs once.
                    this.guideImage.setVisibility(View.GONE);
                    this.checkNetwork();
                    this.setupFragments();
                    this.requestPermissions();
                    SharedPreferences.Editor editor = this.prefs.edit();
                    editor.putString("singleId", DeviceUtil.getDeviceId(this));
                    Logger.logErrorToFile("singleId==" + DeviceUtil.getDeviceId(this));
                    editor.putBoolean("firstStart", false);
                    editor.commit();
                }
            default:
        }
    }

    /**
     * The order matters: the layout is set before bindViews, bindViews before checkFirstStart, and
     * the receiver is registered last, once the views it changes exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Removing the saved support-fragment state before super.onCreate stops the
        // FragmentManager from restoring earlier fragment instances, so the pager only gets the
        // fresh ones from setupFragments.
        if(savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_home);
        ActivityHelper.setupWindow(this);
        this.badge = new BadgeView(this);
        this.bindViews();
        this.checkFirstStart();
        this.registerActionReceiver();
    }

    /**
     * Does not call super, so this activity adds nothing to the saved bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(this.receiver);
    }

    /**
     * Worked timing: Back at t shows the toast and stores t. Back again at t+1500 finishes the
     * activity. Back at t+2500 shows the toast again and resets the stored time.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Only the home tab handles Back as exit. On any other tab, Back switches to home and the
        // key counts as consumed; other keys go to super on every tab.
        if(this.tabGroup.getCheckedRadioButtonId() == R.id.rb_home) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                // The 2000 ms window is measured from the last press that showed the toast, not
                // from the first press ever.
                if(System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    this.lastBackPressTime = System.currentTimeMillis();
                } else {
                    this.finish();
                }
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.currentTab = 0; // 回到首页也记下，否则之后登录页返回会回到旧的标签
            this.tabGroup.check(R.id.rb_home);
            this.viewPager.setCurrentItem(0);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * An inner class, so it changes the activity's tabGroup, viewPager, currentTab and appId
     * directly on the main thread.
     */
    class ActionReceiver extends BroadcastReceiver {
        ActionReceiver() {
        }

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!"showMyFragment".equals(action)) {

                // Restores the radio and the page from currentTab. Since failed login attempts do
                // not update currentTab, this undoes the radio check made before login opened.
                // Values outside 0 to 3 change nothing.
                if("showLoginBack".equals(action)) {
                        switch (currentTab){
                            case 0:
                                tabGroup.check(R.id.rb_home);
                                viewPager.setCurrentItem(0, false);
                                break;
                            case 1:
                                tabGroup.check(R.id.rb_mark);
                                viewPager.setCurrentItem(1, false);
                                break;
                            case 2:
                                tabGroup.check(R.id.rb_message_login);
                                viewPager.setCurrentItem(2, false);
                                break;
                            case 3:
                                tabGroup.check(R.id.rb_me);
                                viewPager.setCurrentItem(3, false);
                                break;

                        }
                    Logger.logErrorToFile("收到广播");

                } else if("showMarkSuccess".equals(action)) {
                    currentTab=1;
                    tabGroup.check(R.id.rb_mark);
                    viewPager.setCurrentItem(1, false);
                }else if("toMe_act".equals(action)){
                    currentTab=3;
                    tabGroup.check(R.id.rb_me);
                    viewPager.setCurrentItem(3, false);
                    onRestart();
                }else if("toMark_act".equals(action)){
                    Logger.logErrorToFile("tomarkAct执行");
                    currentTab=1;
                    tabGroup.check(R.id.rb_mark);
                    viewPager.setCurrentItem(currentTab, false);
                    Logger.logErrorToFile(""+currentTab);
                    onRestart();
                }else if("homeLogin".equals(action)) {
                    tabGroup.check(R.id.rb_home);
                    Intent intent1 = new Intent(HomeActivityForUser.this, LoginActivityForUser.class);
                    intent1.putExtra("to", "toHome");
                    startActivity(intent1);
                }else if("toHome_act".equals(action)) {
                    currentTab=0;
                    tabGroup.check(R.id.rb_home);
                    viewPager.setCurrentItem(0, false);
                    Logger.logErrorToFile("to_home执行");
                    onRestart();
                }else if("showToMark".equals(action)) {
                    Logger.logErrorToFile("rb_mark");
                    appId = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
                    if (!"".equals(appId)) {
                        currentTab=1;
                        viewPager.setCurrentItem(1, false);
                        tabGroup.check(R.id.rb_mark);
                    } else {
                        Toast.makeText(HomeActivityForUser.this, "您需要先登陆", Toast.LENGTH_SHORT).show();
                        tabGroup.check(R.id.rb_mark);
                        Intent intent1 = new Intent(HomeActivityForUser.this, LoginActivityForUser.class);
                        intent1.putExtra("to", "toMark");
                        startActivity(intent1);
                    }
                } else if("showToMe".equals(action)) {
                    appId = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
                    if (!"".equals(appId)) {
                        currentTab=3;
                        viewPager.setCurrentItem(3, false);
                        tabGroup.check(R.id.rb_me);
                    } else {
                        Toast.makeText(HomeActivityForUser.this, "您需要先登陆", Toast.LENGTH_SHORT).show();
                        tabGroup.check(R.id.rb_me);
                        Intent intent1 = new Intent(HomeActivityForUser.this, LoginActivityForUser.class);
                        intent1.putExtra("to", "toMe");
                        startActivity(intent1);
                    }
                } else if("showToMessage".equals(action)) {
                    currentTab=2;
                    viewPager.setCurrentItem(2, false);
                    tabGroup.check(R.id.rb_message_login);
                } else if("showToSet".equals(action)) {
                    appId = getSharedPreferences(App.USER_PREFS, MODE_PRIVATE).getString("appId", "");
                    if (!"".equals(appId)) {
                        currentTab=3;
                        viewPager.setCurrentItem(3, false);
                        tabGroup.check(R.id.rb_me);
                    } else {
                        Toast.makeText(HomeActivityForUser.this, "您需要先登陆", Toast.LENGTH_SHORT).show();
                        tabGroup.check(R.id.rb_me);
                        Intent intent1 = new Intent(HomeActivityForUser.this, LoginActivityForUser.class);
                        intent1.putExtra("to", "toMe");
                        startActivity(intent1);
                    }
                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the static flag on MyReceiver on every resume. When it is set, an empty 30x30
        // badge in the badge_red color is placed at the top centre of the me tab; otherwise the
        // badge count is set to 0.
        if(MyReceiver.hasNewMessage){
            badge.setTargetView(meTab);
            badge.setBadgeGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            badge.setBadgeMargin(11, 0, 0, 0);
            badge.setText("");
            badge.setHeight(30);
            badge.setWidth(30);
            badge.setBadgeBackground(15, this.getResources().getColor(R.color.badge_red));
        }else {
            badge.setBadgeCount(0);
        }
    }
}
