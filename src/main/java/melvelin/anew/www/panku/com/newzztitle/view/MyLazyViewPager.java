package melvelin.anew.www.panku.com.newzztitle.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面的页面容器（activity_home 的 vp_home）。
 * 适配器 PagerFragmentAdapter 继承自 FragmentPagerAdapter，可直接交给 setAdapter。
 */
public class MyLazyViewPager extends ViewPager {

    /**
     * There is only the XML constructor, so this view must be inflated from a layout.
     */
    public MyLazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
