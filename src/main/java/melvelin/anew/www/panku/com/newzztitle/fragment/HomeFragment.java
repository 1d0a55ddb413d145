/*
 * Shows the home screen: on every resume it checks the stored "appId" to show either the
 * login/register bar or the user's nickname or phone number. Clicks on the icons either send an
 * action-only broadcast or start an activity. The application context is stored in onCreateView
 * and used later by onResume, onClick and sendBroadcast, so those run only after the view has been
 * created.
 */
package melvelin.anew.www.panku.com.newzztitle.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;
import melvelin.anew.www.panku.com.newzztitle.ui.AllCommunicationActivity;
import melvelin.anew.www.panku.com.newzztitle.ui.RegisterActivity;

public class HomeFragment extends Fragment implements View.OnClickListener {
    private ImageView settingIcon,messageIcon,communicationIcon,markIcon,meIcon;
    private TextView loginText,registerText,phoneText;
    private LinearLayout loginLayout;
    /**
     * Application context from App.appContext, set in onCreateView; it is used for preferences,
     * broadcasts and intents.
     */
    private Context context;
    /**
     * Re-read from preferences on every resume; an empty string means no user is logged in.
     */
    private String appId;
    private ImageView avatarView;

    /**
     * Registers this fragment as the click listener for ten views. onClick handles seven of the
     * ids; clicks on ll_lr, main_phone and imageview only log their id.
     */
    private void bindViews(View view) {
        settingIcon = (ImageView) view.findViewById(R.id.setting_icon);
        settingIcon.setOnClickListener(this);
        messageIcon = (ImageView) view.findViewById(R.id.message_icon);
        messageIcon.setOnClickListener(this);
        communicationIcon = (ImageView) view.findViewById(R.id.communication_icon);
        communicationIcon.setOnClickListener(this);
        markIcon = (ImageView) view.findViewById(R.id.mark_icon);
        markIcon.setOnClickListener(this);
        meIcon = (ImageView) view.findViewById(R.id.me_icon);
        meIcon.setOnClickListener(this);
        loginLayout = (LinearLayout) view.findViewById(R.id.ll_lr);
        loginLayout.setOnClickListener(this);

        phoneText = (TextView) view.findViewById(R.id.main_phone);
        phoneText.setOnClickListener(this);
        loginText = (TextView) view.findViewById(R.id.login);
        loginText.setOnClickListener(this);
        avatarView = (ImageView) view.findViewById(R.id.imageview);
        avatarView.setOnClickListener(this);
        registerText = (TextView) view.findViewById(R.id.register);
        registerText.setOnClickListener(this);
    }
    /**
     * Builds an Intent that carries only the action string and no extras, and sends it through the
     * stored application context.
     */
    private void sendBroadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here and the root's layout
        // params are not resolved against the container.
        View view = inflater.inflate(R.layout.fragment_home,null);
        // Must be set before onResume and onClick run; the fragment lifecycle calls onCreateView
        // before onResume.
        context = App.appContext;

        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //判断是否已经登录
        appId =  context.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("appId","");
        if("".equals(appId)) {
            //没有登陆显示登陆的ui
            loginLayout.setVisibility(View.VISIBLE);
            phoneText.setVisibility(View.GONE);
        }else {
            //登陆了需要显示nickname或者手机号
            loginLayout.setVisibility(View.GONE);
            phoneText.setVisibility(View.VISIBLE);
            Logger.logErrorToFile(context.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("smFlag", "") + "-----");
            // The nickname wins over the phone number. If both are empty or missing, the text is
            // set to "".
            if(!"".equals(context.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("nickName",""))) {
                phoneText.setText(context.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("nickName",""));
            }else {
                Logger.logErrorToFile(context.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("phoneNum",""));
                phoneText.setText(context.getSharedPreferences(App.USER_PREFS,Context.MODE_PRIVATE).getString("phoneNum",""));
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger.logDebug(v.getId() + "");
        switch (v.getId()) {
            // The login click does not open a screen here; it only broadcasts "homeLogin". The
            // settings, me, mark and message icons work the same way with their own action names.
            case R.id.login:
                Logger.logDebug("点击登陆");
                sendBroadcast("homeLogin");
                break;
            case R.id.register:
                Intent intent = new Intent(context, RegisterActivity.class);
                // The launch is tagged with from = "homeToRegister".
                intent.putExtra("from","homeToRegister");
                startActivity(intent);
                break;
            case R.id.setting_icon:
                sendBroadcast("showToSet");
                break;
            case R.id.me_icon:
                sendBroadcast("showToMe");
                break;
            case R.id.mark_icon:
                sendBroadcast("showToMark");
                break;
            case R.id.message_icon:
                sendBroadcast("showToMessage");
                break;
            case R.id.communication_icon:
                startActivity(new Intent(context, AllCommunicationActivity.class));
                break;
        }
    }
}
