/*
 * A dialog without a window title that shows a title line, a message and one confirm button. The
 * constructor inflates the layout and wires the button. The setters only fill in the texts or
 * store the callback.
 */
package melvelin.anew.www.panku.com.newzztitle.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import melvelin.anew.www.panku.com.newzztitle.R;

/**
 * 提示框：标题、消息和一个"确定"按钮（布局 dialog_message）。
 * 点"确定"关闭提示框并通知回调。
 */
public class MessageDialog extends Dialog {

    public interface DialogCallback {
        void onConfirm();
    }

    private TextView titleText;
    private TextView messageText;
    private DialogCallback callback;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleText = (TextView) findViewById(R.id.tv_dialoge_title);
        messageText = (TextView) findViewById(R.id.tv_dialoge_info);
        findViewById(R.id.bt_sure_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback runs, so the callback may open another dialog or
                // finish the activity; with no callback set, the tap only closes the dialog.
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's own title view, because the window title bar has been removed.
        titleText.setText(title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }
}
