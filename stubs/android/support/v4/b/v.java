// Stand-in for the support library's FragmentPagerAdapter under its obfuscated name; thin over the real class.
package android.support.v4.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class v extends FragmentPagerAdapter {

    public v(q fm) {
        super(fm.manager);
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    // getItem
    public abstract l a(int position);

    // getCount
    public abstract int b();
}
