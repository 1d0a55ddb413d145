package melvelin.anew.www.panku.com.newzztitle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import melvelin.anew.www.panku.com.newzztitle.ui.MessageRecordActivity;

/**
 * Every adapter item must be a MessageRecordActivity.MessageItem, because the down handler casts
 * to it.
 */
public class ListViewCompat extends ListView {
  //需要该界面获得焦点的条目，
    private SlideView focusedItemView;
    private int downX;
    private int downY;
    private int downPosition;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	//点下的时候，存储X坐标和下标
            downX = (int) event.getRawX();
            downY = (int) event.getRawY();
            // A down outside any row has no slide view to move.
            focusedItemView = null;
            downPosition = pointToPosition((int)event.getX(),(int)event.getY());
            Log.e("ListViewCompat","postion="+downPosition);
            //取当前条目的滑动视图作为获得焦点的条目
            if (downPosition != AdapterView.INVALID_POSITION) {
                MessageRecordActivity.MessageItem messageItem = (MessageRecordActivity.MessageItem) getItemAtPosition(downPosition);
                focusedItemView = messageItem.slideView;
                Log.e("ListViewCompat","FocusedItemView="+focusedItemView);
            }
            break;
        case MotionEvent.ACTION_MOVE:
        	int moveX = (int) event.getRawX();
            Log.e("滑动距离:",(moveX-downX)+"--");
        	if (downX - moveX != 0) {
        	}
            break;
        case MotionEvent.ACTION_UP:
            int upX = (int) event.getRawX();
            // A release with no horizontal movement goes only to ListView, so the row's item click
            // can fire.
            if (Math.abs(upX - downX) == 0) { //抬起时，x值相差为0，则传递给上层，让onitem吃掉
            	Log.e("抬起时，则传递给上层，让onitem吃掉","范围："+(upX - downX));
            	return super.onTouchEvent(event);
			}
            // After horizontal movement the release goes to the slide view, and to ListView too: as a
            // cancel when the row was slid sideways (past the touch slop, and more than up or down), so
            // it is no click; else as it is, so a tap with jitter clicks and a scroll flings.
            if (focusedItemView != null) {
                focusedItemView.handleTouch(event);
            }
            if (Math.abs(upX - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(upX - downX) > Math.abs((int) event.getRawY() - downY)) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
            super.onTouchEvent(event);
            return true;
        }

        // Down and move events reach both the slide view and ListView.
        if (focusedItemView != null) {  
            focusedItemView.handleTouch(event);
        }

        return super.onTouchEvent(event);
    }

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
