/*
 * Renders each map's "title" into a row of item_list_normal_problem. A null list yields zero rows,
 * ids equal positions, and the caller's list is kept by reference, so it must notify after
 * changing it.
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
import melvelin.anew.www.panku.com.newzztitle.util.Logger;

public class NormalProblemAdapter extends BaseAdapter {

	List<Map> items;
	Context context;
	LayoutInflater inflater;

	public NormalProblemAdapter(List<Map> items, Context context) {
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
		// A row is inflated only when none is recycled; reused rows just get their title replaced.
		if (view == null) {
			view = inflater.inflate(
					R.layout.item_list_normal_problem, parent, false);
		}
		TextView tx_title = (TextView) view.findViewById(R.id.tv_norproblem_title);
		Logger.logErrorToFile(""+tx_title);
		Logger.logErrorToFile(items+"-----");
		TextView tx_size = (TextView) view.findViewById(R.id.tv_view_time);
		// The title text is the only value set on the row, and it requires a non-null "title" in
		// the map at this position, since toString is called on it directly.
		tx_title.setText(items.get(position).get("title").toString());
		return view;
	}

}
