/*
 * A horizontal row that scrolls itself left to reveal an action area beside its content. A parent
 * feeds it raw touches through handleTouch. Each move scrolls by the change in the finger's x,
 * limited to the action area's width. On release the row snaps fully open or closed and reports
 * that state to the listener.
 */
package melvelin.anew.www.panku.com.newzztitle.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import melvelin.anew.www.panku.com.newzztitle.R;

/**
 * 可侧滑的列表条目：左滑露出右侧的操作区（id holder），右滑收回。
 * 触摸事件由 ListViewCompat 通过 handleTouch 传入。
 */
public class SlideView extends LinearLayout {

    public static final int SLIDE_STATUS_OFF = 0;//收起
    public static final int SLIDE_STATUS_ON = 2;//展开

    public interface OnSlideListener {
        void onSlide(View view, int status);
    }

    private FrameLayout contentLayout;
    private View holder;
    private OnSlideListener onSlideListener;
    /**
     * X of the previous event, updated after every event, so each move scrolls only by the
     * distance since the last one.
     */
    private int lastX;

    public SlideView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        View.inflate(context, R.layout.slide_view_merge, this);
        contentLayout = (FrameLayout) findViewById(R.id.view_content);
        holder = findViewById(R.id.holder);
    }

    public void setContentView(View view) {
        contentLayout.addView(view);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    //收回操作区
    public void close() {
        // Snaps shut without telling the listener.
        scrollTo(0, 0);
    }

    public void handleTouch(MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A finger moving left lowers x and raises the scroll; with a 200 px area, scroll
                // 180 plus a 40 px left move is held at 200.
                int scrollX = Math.max(0, Math.min(holder.getWidth(), getScrollX() + lastX - x));
                scrollTo(scrollX, 0);
                break;
            case MotionEvent.ACTION_UP:
                //滑过操作区一半则展开，否则收起
                int status = getScrollX() > holder.getWidth() / 2 ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF;
                // Snaps at half the width: with a 200 px area, scroll 101 opens to 200 and scroll
                // 100 closes to 0.
                scrollTo(status == SLIDE_STATUS_ON ? holder.getWidth() : 0, 0);
                if (onSlideListener != null) {
                    onSlideListener.onSlide(this, status);
                }
                break;
        }
        lastX = x;
    }
}
