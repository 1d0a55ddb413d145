/*
 * Serves a fixed list of fragments to a pager by index, with the page count taken from the list
 * size; the list must not be null because getCount calls size on it directly.
 */
package melvelin.anew.www.panku.com.newzztitle.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PagerFragmentAdapter extends FragmentPagerAdapter {
	
	private List<Fragment> fragments;
	
	public PagerFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

}
