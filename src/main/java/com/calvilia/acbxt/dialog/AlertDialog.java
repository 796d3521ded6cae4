/*
 * One-button message dialog. The injected layout supplies the title and message views, and the
 * constructors set the message text and an optional listener. The OK click dismisses the dialog
 * and then notifies that listener. A layout listener keeps the title and message between two
 * thirds of the screen width and the screen width less 80dp.
 */
package com.calvilia.acbxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectDialog;
import com.calvilia.inject.annotation.InjectView;

/**
 * Neither Back nor a touch outside closes it, so the OK handler is how the user leaves it.
 */
@InjectDialog(layout = R.layout.dialog_alert, cancelable = false, canceledOnTouchOutside = false)
public class AlertDialog extends com.calvilia.inject.app.InjectDialog {
	public interface OnClickListener {
		public void onClick(Dialog dialog);
	}

	private OnClickListener listener;

	@InjectView(id = R.id.dialog_message)
	private TextView messageView;
	@InjectView(id = R.id.dialog_title)
	private TextView titleView;

	/**
	 * messageView is used right after super, so the base constructor must already have filled the
	 * injected fields.
	 */
	private AlertDialog(Context context) {
		super(context, R.style.MyDialog);
		ViewTreeObserver vto = messageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
				// With density 2 and a 1080-pixel-wide screen, margins is 160, so both text views
				// range from 720 to 920 pixels wide.
				int margins = (int) (80 * dm.density + 0.5f);
				int w = dm.widthPixels - margins;
				messageView.setMaxWidth(w);
				messageView.setMinWidth(dm.widthPixels * 2 / 3);
				titleView.setMaxWidth(w);
				titleView.setMinWidth(dm.widthPixels * 2 / 3);
			}
		});
	}

	public AlertDialog(Context context, String message) {
		this(context);
		messageView.setText(message);
	}

	public AlertDialog(Context context, int message) {
		this(context);
		messageView.setText(message);
	}

	public AlertDialog(Context context, int message, AlertDialog.OnClickListener l) {
		this(context);
		messageView.setText(message);
		listener = l;
	}

	public AlertDialog(Context context, String message, AlertDialog.OnClickListener l) {
		this(context);
		messageView.setText(message);
		listener = l;
	}

	@InjectClick(id = R.id.dialog_ok)
	public void actionOK(View v) {
		dismiss();
		if (listener != null) {
			listener.onClick(this);
		}
	}
}
