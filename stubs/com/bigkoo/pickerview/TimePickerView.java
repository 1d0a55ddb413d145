// Stand-in for the pickerview library's TimePickerView, its Builder and its OnTimeSelectListener; shown with the
// platform's DatePickerDialog.
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

public class TimePickerView {
    private final Builder options;

    private TimePickerView(Builder options) {
        this.options = options;
    }

    public void show() {
        Calendar now = Calendar.getInstance();
        // The day column shows even when type turns it off, unlike the library, which hides that
        // column; here its value is then dropped.
        final DatePickerDialog dialog = new DatePickerDialog(options.context, null,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, options.submitText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                DatePicker picker = dialog.getDatePicker();
                Calendar picked = Calendar.getInstance();
                picked.clear();
                // Without the day column (type {y, m, false, ...}) the first of the month is given.
                picked.set(picker.getYear(), picker.getMonth(), options.type[2] ? picker.getDayOfMonth() : 1);
                options.listener.onTimeSelect(picked.getTime(), picker);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, options.cancelText, (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(java.util.Date date, android.view.View v);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type;
        private String submitText;
        private String cancelText;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        // {year, month, day, hour, minute, second}; only the date columns exist here
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setCancelText(String text) {
            cancelText = text;
            return this;
        }

        public Builder setSubmitText(String text) {
            submitText = text;
            return this;
        }

        // labels on the centre row only; DatePickerDialog has no labels to place
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
