/*
 * Binds a list of maps to rows of item_list_communication_record, reading the same three keys as
 * the plain communication list but formatting them differently. The list is held by reference, a
 * null list counts as zero rows, and item ids are simply row positions.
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

public class CommunicationRecordAdapter extends BaseAdapter {
	
	List<Map> items;
	Context context;
	LayoutInflater inflater;
	
	public CommunicationRecordAdapter(List<Map> items, Context context) {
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
		// A new row is inflated only when nothing is recycled; a reused row keeps its views and
		// gets fresh text below.
		if(view == null){
			view = inflater.inflate(R.layout.item_list_communication_record, parent, false);
		}
		Logger.logErrorToFile(""+items);
		TextView tx_time = (TextView) view.findViewById(R.id.tv_last_time);
		TextView tx_count = (TextView) view.findViewById(R.id.tv_replay_count);
		TextView tx_title = (TextView) view.findViewById(R.id.tv_communication_title);
		// The time gets a literal prefix, and the count is wrapped in parentheses, so an
		// answercount of 3 shows as "(3)"; every key must be present and non-null or toString
		// throws.
		tx_time.setText("提问时间:"+items.get(position).get("createdate").toString());
		tx_count.setText("("+items.get(position).get("answercount").toString()+")");
		tx_title.setText(items.get(position).get("title").toString());
		return view;
	}

}
