/*
 * Shows a list in a wrap-content popup window, one line of text per row. The constructor stores
 * the caller's list, then initView inflates the popup layout and attaches a private adapter and
 * the caller's click listener to its ListView. The adapter reads that same list on every call, so
 * each item must be a HashMap whose "data" entry is a CharSequence.
 */
package melvelin.anew.www.panku.com.newzztitle.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import melvelin.anew.www.panku.com.newzztitle.R;

/**
 * 描述：自定义下拉菜单弹出窗
 */
public class SpinnerPopupWindow<T> extends PopupWindow {

    private ListView listView;
    private LayoutInflater inflater;
    private SpinnerAdapter adapter;
    /**
     * The caller's own list, not a copy; getCount, getItem and getView all read it directly.
     */
    private List<T> items;

    public SpinnerPopupWindow(Context context, List<T> list, AdapterView.OnItemClickListener clickListener) {
        super(context);
        inflater = LayoutInflater.from(context);
        items = list;
        initView(clickListener);
    }

    private void initView(AdapterView.OnItemClickListener clickListener) {
        View dropDownView = inflater.inflate(R.layout.spiner_window_layout, null);
        setContentView(dropDownView);

        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // A focusable popup takes input focus, so the back key dismisses the popup instead of
        // reaching the activity underneath.
        setFocusable(true);

        // A fully transparent background gives the popup a background drawable without painting
        // over the look of the inflated layout.
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        listView = (ListView) dropDownView.findViewById(R.id.listview);
        listView.setAdapter(adapter = new SpinnerAdapter());
        listView.setOnItemClickListener(clickListener);
    }

    private class ViewHolder {
        private TextView nameView;
    }

    private class SpinnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.spiner_item_layout, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each item is cast to HashMap and its "data" value to CharSequence; any other item
            // type throws here when its row is drawn.
            HashMap item = (HashMap) items.get(position);
            holder.nameView.setText((CharSequence) item.get("data"));
            return convertView;
        }
    }
}
