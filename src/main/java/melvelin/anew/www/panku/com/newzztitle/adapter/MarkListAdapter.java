/*
 * Shows each map's "title" value in the single TextView of an item_mark_list row. The list is held
 * by reference, so changes made by the caller appear after a notify; a null list counts as zero
 * rows, and ids are positions.
 */
package melvelin.anew.www.panku.com.newzztitle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import melvelin.anew.www.panku.com.newzztitle.R;

public class MarkListAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
	Context context;
	List<Map> items;
	
	public MarkListAdapter(List<Map> items, Context context){
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null? 0 : items.size();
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
		// Recycled rows are reused; only a missing convertView is inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.item_mark_list, parent, false);
		}
		TextView tx = (TextView) view.findViewById(R.id.item_tx);
		// A missing or null "title" throws here while the list is being laid out.
		tx.setText(items.get(position).get("title").toString());
		return view;
	}

}
