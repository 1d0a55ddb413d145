/*
 * Makes a grid measure to the full height of all its rows instead of scrolling inside a bounded
 * height.
 */
package melvelin.anew.www.panku.com.newzztitle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 以不受限的高度重新测量，使全部条目完整显示
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This is the largest size that fits in a MeasureSpec, which keeps its top two bits for
		// the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
