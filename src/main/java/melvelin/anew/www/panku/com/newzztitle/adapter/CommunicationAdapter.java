/*
 * Binds a list of maps to rows of item_list_communication, one row per map, showing its
 * "createdate", "answercount" and "title" values. The adapter keeps the caller's list by
 * reference, so whoever changes that list must then notify the adapter; a null list counts as zero
 * rows, and item ids are simply row positions.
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

public class CommunicationAdapter extends BaseAdapter {
	
	List<Map> items;
	Context context;
	LayoutInflater inflater;
	
	public CommunicationAdapter(List<Map> items, Context context) {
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
		// Only a null convertView inflates a new row, with the parent's layout params but not
		// attached; recycled rows are reused and all three texts are overwritten below.
		if(view == null){
			view = inflater.inflate(R.layout.item_list_communication, parent, false);
		}
		Logger.logErrorToFile(""+items);
		TextView tx_time = (TextView) view.findViewById(R.id.tv_last_time);
		TextView tx_count = (TextView) view.findViewById(R.id.tv_replay_count);
		TextView tx_title = (TextView) view.findViewById(R.id.tv_communication_title);
		// Each of the three keys must hold a non-null value because toString is called on it; the
		// count gets a literal suffix, so an answercount of 5 shows as "5条回复".
		tx_time.setText(items.get(position).get("createdate").toString());
		tx_count.setText(items.get(position).get("answercount").toString()+"条回复");
		tx_title.setText(items.get(position).get("title").toString());
		return view;
	}

}
