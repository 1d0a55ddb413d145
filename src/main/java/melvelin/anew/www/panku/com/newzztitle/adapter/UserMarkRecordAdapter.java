/*
 * Lists booking records in item_user_mark_record_list rows, using each map's "bookname",
 * "createdate" and "progressflag". The status text and corner icon depend on progressflag: exactly
 * one literal value selects a fixed colour and mark_success_other_jiao, and every other value gets
 * blue and mark_success_jiao. The list is held by reference; a null list means zero rows.
 */
package melvelin.anew.www.panku.com.newzztitle.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import melvelin.anew.www.panku.com.newzztitle.R;

public class UserMarkRecordAdapter extends BaseAdapter {

	List<Map> items;
	Context context;
	LayoutInflater inflater;

	public UserMarkRecordAdapter(List<Map> items, Context context) {
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(
					R.layout.item_user_mark_record_list, parent, false);
		}

		// A new holder is created on every bind and is not stored in the tag, so the four lookups
		// run again even for recycled rows.
		MarkRecordViewHolder holder = new MarkRecordViewHolder(view);
		holder.titleView.setText(items.get(position).get("bookname").toString());
		holder.timeView.setText(items.get(position).get("createdate").toString());
		// The comparison is exact, so any other wording, or added whitespace, falls to the else
		// branch; progressflag must be non-null because toString is called on it first.
		if ("预约成功".equals(items.get(position).get("progressflag").toString())) {
			holder.statusView.setTextColor(0xFFF88530);
			holder.statusView.setText(items.get(position).get("progressflag").toString());
			holder.iconView.setImageResource(R.mipmap.mark_success_other_jiao);
		} else {
			holder.statusView.setTextColor(Color.BLUE);
			holder.statusView.setText(items.get(position).get("progressflag").toString());
			holder.iconView.setImageResource(R.mipmap.mark_success_jiao);
		}

		return view;
	}

	/**
	 * Plain holder for a row's four views; being static, it holds no reference to the adapter.
	 */
	public static class MarkRecordViewHolder{

		public View root;

		public TextView titleView;
		public TextView timeView;
		public TextView statusView;
		public ImageView iconView;

		public MarkRecordViewHolder(View view) {
			root = view;
			titleView = (TextView) view.findViewById(R.id.tv_user_mark_title);
			timeView = (TextView) view.findViewById(R.id.tv_mark_time);
			statusView = (TextView) view.findViewById(R.id.tv_mark_status);
			iconView = (ImageView) view.findViewById(R.id.iv_mark_record_jiao);

		}

	}

}
