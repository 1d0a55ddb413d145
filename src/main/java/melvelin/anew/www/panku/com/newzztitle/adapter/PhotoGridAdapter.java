/*
 * Drives a photo grid in which each map's "path" names an image file, shown in a cell with a
 * delete button, plus one trailing "add" cell while the limit allows it. Tapping delete removes
 * the file from disk and the entry from the shared list, then redraws the grid. getItem returns
 * null and ids are all zero, so callers work with the list itself.
 */
package melvelin.anew.www.panku.com.newzztitle.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.Map;

import melvelin.anew.www.panku.com.newzztitle.R;
import melvelin.anew.www.panku.com.newzztitle.util.Logger;

public class PhotoGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	/**
	 * Upper bound on the number of cells, the add cell included; it defaults to 9.
	 */
	private int maxCount = 9;

	public PhotoGridAdapter(List<Map<String, Object>> items, Context context) {
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * The new limit is read on the next getCount call; this setter does not trigger a redraw.
	 */
	public void setMaxCount(int max){
		this.maxCount = max;
	}

	@Override
	public int getCount() {
		// one extra cell for the "add" button, unless the limit is reached
		int count = (items == null ? 1 : items.size() + 1);
		// With maxCount 9, eight photos give 9 cells (eight plus the add cell), while nine photos
		// give 10, which exceeds 9, so only the nine photos are shown and the add cell disappears.
		if(count > maxCount){
			return items.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PhotoViewHolder holder;
		// The holder is kept in the view's tag, so recycled cells skip the findViewById lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.item_grid_view, parent, false);
			holder = new PhotoViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (PhotoViewHolder) view.getTag();
		}

		try {
			// Any position at or beyond the list size is the add cell: the jia image is stretched
			// to fit and the delete button is hidden.
			if (items == null || position >= items.size()) {
				holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.image.setImageResource(R.mipmap.jia);
				holder.deleteButton.setVisibility(View.GONE);
			} else {
				final File file = new File(items.get(position)
						.get("path").toString());
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The file is deleted only if it still exists, but the list entry is
						// removed either way; the listener uses the position captured when the
						// cell was bound.
						if (file.exists()) {
							file.delete();
						}
						items.remove(position);
						notifyDataSetChanged();
					}
				});
				// Decodes the full-size file on every bind; a missing or unreadable file lands in
				// the catch, which blanks the cell; its delete button above still removes this entry.
				Bitmap bitmap = MediaStore.Images.Media
						.getBitmap(context.getContentResolver(),
								Uri.fromFile(file));
				holder.image.setImageBitmap(bitmap);
			}
		}catch(Exception e){
			holder.image.setImageBitmap(null);
			Logger.logErrorToFile("提交时，图片显示异常！");
		}

		return view;
	}

	/**
	 * Holds the views of one inflated grid cell; it is built once per new cell and then reused
	 * through the tag.
	 */
	public class PhotoViewHolder{

		public final ImageView image;
		public final Button deleteButton;
		public final View root;

		public PhotoViewHolder(View root){
			this.image = (ImageView) root.findViewById(R.id.iv_image);
			this.deleteButton = (Button) root.findViewById(R.id.bt_del);
			this.root = root;
		}

	}

}
