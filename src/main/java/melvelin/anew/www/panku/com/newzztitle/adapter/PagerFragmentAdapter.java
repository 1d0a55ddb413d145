package melvelin.anew.www.panku.com.newzztitle.adapter;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.v;

import java.util.List;

/**
 * Pages are taken straight from the given list, in list order; the list is held, not copied.
 */
public class PagerFragmentAdapter extends v {
	
	private List<l> fragments;
	
	public PagerFragmentAdapter(q fm, List<l> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public l a(int i) {
		return fragments.get(i);
	}

	@Override
	public int b() {
		return fragments.size();
	}

}
