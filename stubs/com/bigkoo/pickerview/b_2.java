// Stand-in for the pickerview library's TimePickerView (b_2), its Builder (b_2.a_2) and its OnTimeSelectListener
// (b_2.b_3) under their obfuscated names; shown with the platform's DatePickerDialog.
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

public class b_2 {
    private final a_2 options;

    private b_2(a_2 options) {
        this.options = options;
    }

    // show()
    public void e() {
        Calendar now = Calendar.getInstance();
        final DatePickerDialog dialog = new DatePickerDialog(options.context, null,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, options.submitText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                DatePicker picker = dialog.getDatePicker();
                Calendar picked = Calendar.getInstance();
                picked.clear();
                // Without the day column (type {y, m, false, ...}) the first of the month is given.
                picked.set(picker.getYear(), picker.getMonth(), options.type[2] ? picker.getDayOfMonth() : 1);
                options.listener.a(picked.getTime(), picker);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, options.cancelText, (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    // OnTimeSelectListener
    public interface b_3 {
        void a(java.util.Date date, android.view.View v);
    }

    // Builder
    public static class a_2 {
        private final Context context;
        private final b_3 listener;
        private boolean[] type;
        private String submitText;
        private String cancelText;

        public a_2(Context context, b_3 listener) {
            this.context = context;
            this.listener = listener;
        }

        // setType({year, month, day, hour, minute, second}); only the date columns exist here
        public a_2 a(boolean[] type) {
            this.type = type;
            return this;
        }

        // setCancelText
        public a_2 b(String text) {
            cancelText = text;
            return this;
        }

        // setSubmitText
        public a_2 a(String text) {
            submitText = text;
            return this;
        }

        // a display option (the code passes false); no counterpart on DatePickerDialog
        public a_2 a(boolean option) {
            return this;
        }

        // build()
        public b_2 a() {
            return new b_2(this);
        }
    }
}
