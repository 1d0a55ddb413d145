/*
 * Hosts one tab inside its own child container. When the view is created, it colours the tab
 * title, shows the tab's marker image and places the fragment returned by
 * NoticeFragment.getInstance() into R.id.cln_fragment. Tapping the tab repeats those steps, and
 * the back button broadcasts "toHome_act" through the application context.
 */
package melvelin.anew.www.panku.com.newzztitle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.App.App;
import melvelin.anew.www.panku.com.newzztitle.R;

/**
 * 资讯文档
 */
public class InformationFragment extends Fragment implements View.OnClickListener
{

	RelativeLayout rootLayout;
	TextView titleText;
	ImageView flagImage;

	NoticeFragment currentFragment;

	/**
	 * Needs titleText and flagImage to be bound already, which is why onCreateView calls it last.
	 * It also stores currentFragment, which the tab click later puts back into the container.
	 */
	private void showDefaultTab(){
		titleText.setTextColor(getResources().getColor(R.color.txtok));
		flagImage.setVisibility(View.VISIBLE);
		currentFragment = NoticeFragment.getInstance();
		switchFragment(currentFragment);
	}

	/**
	 * Sends a broadcast that carries only an action, so whichever receiver is registered for that
	 * action handles it.
	 */
	private void sendAction(String action){//自定义广播
		Intent intent = new Intent();
		intent.setAction(action);
		App.appContext.sendBroadcast(intent);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_message,null);
		rootLayout=(RelativeLayout)view.findViewById(R.id.ll_gonggao);
		titleText=(TextView)view.findViewById(R.id.tv_gg_title);

		flagImage=(ImageView)view.findViewById(R.id.iv_gg_tx);

		rootLayout.setOnClickListener(this);
		TextView titleView = (TextView) view.findViewById(R.id.title_txt);
		ImageButton backButton = (ImageButton) view.findViewById(R.id.ib_back);
		backButton.setOnClickListener(this);
		titleView.setText("资讯中心");
		showDefaultTab();
		return view;
	}

	/**
	 * Uses the child fragment manager, so the content sits inside this fragment's layout, and
	 * replace removes whatever fragment the container held.
	 */
	public void switchFragment(Fragment targetFragment) {
		getChildFragmentManager().beginTransaction().replace(R.id.cln_fragment, targetFragment).commit();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case  R.id.ib_back:
				sendAction("toHome_act");
				break;
			case R.id.ll_gonggao:
				titleText.setTextColor(getResources().getColor(R.color.txtok));
				flagImage.setVisibility(View.VISIBLE);
				switchFragment(currentFragment);
				break;
		}
	}
}
