/*
 * A bottom sheet dialog offering take photo, pick from gallery or cancel. All three buttons go to
 * one onClick, which maps the tapped view to a position and hands it to the listener. It does not
 * dismiss itself, so the listener decides when to close it.
 */
package melvelin.anew.www.panku.com.newzztitle.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import melvelin.anew.www.panku.com.newzztitle.R;

/**
 * 图片选择器：拍照 / 从相册选择 / 取消，从窗口底部弹出。
 * 点击的选项以 0=拍照、1=相册、2=取消 交给 PhotoPickerListener。
 */
public class PhotoPickerDialog extends Dialog implements View.OnClickListener {

    public interface PhotoPickerListener {
        void onPickerItemClick(View view, int position);
    }

    private PhotoPickerListener listener;

    public PhotoPickerDialog(Context context) {
        this(context, LayoutInflater.from(context).inflate(R.layout.layout_picture_selector, null));
    }

    public PhotoPickerDialog(Context context, View contentView) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, or the platform throws.
        setContentView(contentView);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        // Applied after the content is set, so the sheet spans the full width at the bottom with a
        // height that fits its buttons.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView.findViewById(R.id.picture_selector_take_photo_btn).setOnClickListener(this);
        contentView.findViewById(R.id.picture_selector_pick_picture_btn).setOnClickListener(this);
        contentView.findViewById(R.id.picture_selector_cancel_btn).setOnClickListener(this);
    }

    public void setListener(PhotoPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any id other than the first two maps to 2, not only the cancel button.
        int position = v.getId() == R.id.picture_selector_take_photo_btn ? 0
                : v.getId() == R.id.picture_selector_pick_picture_btn ? 1 : 2;
        if (listener != null) {
            listener.onPickerItemClick(v, position);
        }
    }
}
