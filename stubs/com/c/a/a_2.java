// Stand-in for the BadgeView library under its obfuscated name; thin over com.badge.widget.BadgeView.
package com.c.a;

import android.content.Context;

import com.badge.widget.BadgeView;

public class a_2 extends BadgeView {

    public a_2(Context context) {
        super(context);
    }

    // setBadgeBackground(radius, color)
    public void a(int radius, int color) {
        setBadgeBackground(radius, color);
    }
}
