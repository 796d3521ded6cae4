/*
 * Shows a date and time picker dialog whose OK button reports the picked time in milliseconds to
 * an optional listener. Cancel and OK both dismiss, while touches outside do not. A layout
 * listener keeps the picker at least half the screen wide.
 */
package com.calvilia.acbxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.view.DateTimePicker;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectDialog;
import com.calvilia.inject.annotation.InjectView;

@InjectDialog(layout = R.layout.dialog_timepicker, canceledOnTouchOutside = false)
public class TimePickerDialog extends com.calvilia.inject.app.InjectDialog {

    public interface OnClickListener {
        public void onClick(Dialog dialog, long time);
    }

    @InjectView(id = R.id.dialog_datatimepicker)
    private DateTimePicker dateTimePicker;

    private OnClickListener listener;

    public TimePickerDialog(Context context) {
        super(context, R.style.MyDialog);

        // dateTimePicker is read right after super returns, so it must already be bound by then.
        ViewTreeObserver vto = dateTimePicker.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // Only widens, never narrows: on a 1080 px wide screen the picker is at least 540
                // px wide.
                int min_width = dm.widthPixels / 2;
                if (dateTimePicker.getMeasuredWidth() < min_width) {
                    dateTimePicker.getLayoutParams().width = min_width;
                }
            }
        });
    }

    public void setOnClickListener(OnClickListener listener) {
        // Optional; with no listener, OK just dismisses.
        this.listener = listener;
    }

    public void setDate(long time) {
        dateTimePicker.setDate(time);
    }

    public long getDate() {
        return dateTimePicker.getTimeInMillis();
    }

    public void setFormat(String format) {
        dateTimePicker.setFormat(format);
    }

    @InjectClick(id = R.id.dialog_ok)
    public void actionOK(View view) {
        if (listener != null) {
            // The listener runs before dismiss, so the dialog is still showing while it handles
            // the time.
            listener.onClick(this, dateTimePicker.getTimeInMillis());
        }
        dismiss();
    }

    @InjectClick(id = R.id.dialog_cancel)
    public void actionCancel(View view) {
        dismiss();
    }

}
