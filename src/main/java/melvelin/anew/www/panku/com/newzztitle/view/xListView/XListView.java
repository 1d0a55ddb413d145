/*
 * A ListView with a pull-down header and a tap-to-load footer. Moves over the first row grow a
 * header TextView by half the finger's travel. Releasing past a 60 dp threshold starts a refresh;
 * a shorter pull collapses the header. The refreshing and loading flags block repeat requests
 * until the owner calls stopRefresh or stopLoadMore, and the footer stays hidden until
 * setPullLoadEnable(true).
 */
package melvelin.anew.www.panku.com.newzztitle.view.xListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带下拉刷新和加载更多的 ListView。
 * 头部（第 0 行）下拉超过一定高度松开即刷新；底部"加载更多"点击即加载。
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** 监听的另一个名字，与 IXListViewListener 相同。 */
    public interface XListViewListener extends IXListViewListener {
    }

    /**
     * With no listener set, pulling never starts a refresh and the footer tap does nothing.
     */
    private IXListViewListener listener;
    private TextView headerText;
    private TextView footerText;
    private String refreshTime;
    /**
     * Set in initViews to 60 dp, for example 120 px at density 2.
     */
    private int refreshHeight;//松开刷新的高度
    /**
     * -1 marks that there is no previous position, so the first move of a gesture counts as zero
     * travel.
     */
    private float lastY = -1;
    private boolean refreshing;
    private boolean loading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        refreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        // The header starts at height 0, so it stays invisible until a pull raises its layout
        // height.
        header.addView(headerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        // Added as not selectable; as a header it is row 0, which onTouchEvent checks with
        // getFirstVisiblePosition.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        // Three quarters of the refresh height, which is 45 dp.
        footerText.setHeight(refreshHeight * 3 / 4);
        footerText.setText("加载更多");
        footerText.setVisibility(GONE);
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading flag stops repeated taps from asking again until stopLoadMore clears
                // it.
                if (!loading && listener != null) {
                    loading = true;
                    footerText.setText("正在加载...");
                    listener.onLoadMore();
                }
            }
        });
        footer.addView(footerText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    private void setHeader(int height, String state) {
        // Negative heights from an upward pull are held at 0.
        headerText.getLayoutParams().height = Math.max(0, height);
        // Once setRefreshTime has been called, the time is added on a second line.
        headerText.setText(refreshTime == null ? state : state + "\n最近更新：" + refreshTime);
        headerText.requestLayout();
    }

    public void setPullLoadEnable(boolean enable) {
        footerText.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        // Collapses the header and allows the next pull to refresh.
        setHeader(0, "下拉刷新");
    }

    public void stopLoadMore() {
        loading = false;
        footerText.setText("加载更多");
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int height = headerText.getLayoutParams().height;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Screen coordinates are used, so the distance does not depend on the list's own
                // position while the header grows.
                float deltaY = lastY == -1 ? 0 : ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Only when not refreshing and at the top: a downward move starts a pull, and
                // while the header is open any move, up or down, resizes it.
                if (!refreshing && getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
                    // Half the finger's travel: a 100 px drag adds 50 px to the header.
                    height += (int) (deltaY / 2);
                    setHeader(height, height > refreshHeight ? "松开刷新数据" : "下拉刷新");
                    // Keeps the list on the header while it grows; returning true stops the list
                    // from also scrolling with this move.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (!refreshing && height > 0) {
                    // At density 2 the threshold is 120 px: released at 130 px with a listener,
                    // the header settles at 120 and a refresh starts; released at 100 px, or with
                    // no listener, it collapses to 0.
                    if (height > refreshHeight && listener != null) {
                        refreshing = true;
                        setHeader(refreshHeight, "正在刷新...");
                        listener.onRefresh();
                    } else {
                        setHeader(0, "下拉刷新");
                    }
                }
                break;
            default:
                // Down and other actions reset the reference point, so a new gesture measures from
                // where the finger is now.
                lastY = ev.getRawY();
                break;
        }
        // Moves that do not drive the header, and every release, still reach the ListView for
        // scrolling and clicks.
        return super.onTouchEvent(ev);
    }
}
