/*
 * Two-button confirmation dialog with an optional checkbox row. The constructors set the message
 * and either hide the row or fill in its text and starting state. Tapping the row toggles the
 * stored check value. Either button dismisses the dialog and reports which button was pressed
 * together with that value. A layout listener keeps the title and message between two thirds of
 * the screen width and the screen width less 80dp.
 */
package com.calvilia.acbxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectDialog;
import com.calvilia.inject.annotation.InjectView;

@InjectDialog(layout = R.layout.dialog_confirm, canceledOnTouchOutside = false)
public class ConfirmDialog extends com.calvilia.inject.app.InjectDialog {
	public interface OnClickListener {
		public void onClick(Dialog dialog, int which, boolean check);
	}

	private ConfirmDialog.OnClickListener listener;

	/**
	 * Mirrors checkBox's selected state; stays false when the checkbox row is hidden.
	 */
	private boolean check;

	@InjectView(id = R.id.dialog_message)
	private TextView messageView;
	@InjectView(id = R.id.checkbox)
	private View checkBox;
	@InjectView(id = R.id.checkbox_view)
	private View checkView;
	@InjectView(id = R.id.checkbox_text)
	private TextView checkText;
	@InjectView(id = R.id.dialog_title)
	private TextView titleView;
	@InjectView(id = R.id.dialog_cancel)
	private Button cancelBtn;
	@InjectView(id = R.id.dialog_ok)
	private Button okBtn;

	/**
	 * Injected fields are used right after super, so the base constructor must already have filled
	 * them.
	 */
	private ConfirmDialog(Context context) {
		super(context, R.style.MyDialog);
		ViewTreeObserver vto = messageView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
				int margins = (int) (80 * dm.density + 0.5f);
				int w = dm.widthPixels - margins;
				messageView.setMaxWidth(w);
				messageView.setMinWidth(dm.widthPixels * 2 / 3);
				titleView.setMaxWidth(w);
				titleView.setMinWidth(dm.widthPixels * 2 / 3);
			}
		});
	}

	/**
	 * Takes string resource ids for the cancel and OK labels.
	 */
	public void setLeft(int id){
		cancelBtn.setText(id);
	}

	public void setRight(int id){
		okBtn.setText(id);
	}

	public ConfirmDialog(Context context, String message, ConfirmDialog.OnClickListener l) {
		this(context);
		messageView.setText(message);
		// Without check text the whole row is gone, so check stays false for the callback.
		checkView.setVisibility(View.GONE);
		listener = l;
	}

	public ConfirmDialog(Context context, int message, ConfirmDialog.OnClickListener l) {
		// The int overloads resolve resource ids with getString and forward to the String
		// versions.
		this(context, context.getString(message), l);
	}

	public ConfirmDialog(Context context, int message, int check_text, boolean check, ConfirmDialog.OnClickListener l) {
		this(context, context.getString(message), context.getString(check_text), check, l);
	}

	public ConfirmDialog(Context context, int message, String check_text, boolean check, ConfirmDialog.OnClickListener l) {
		this(context, context.getString(message), check_text, check, l);
	}

	public ConfirmDialog(Context context, String message, int check_text, boolean check, ConfirmDialog.OnClickListener l) {
		this(context, message, context.getString(check_text), check, l);
	}

	public ConfirmDialog(Context context, String message, String check_text, boolean check, ConfirmDialog.OnClickListener l) {
		this(context);
		messageView.setText(message);
		checkText.setText(check_text);
		checkBox.setSelected(check);
		this.check = check;
		listener = l;
	}

	/**
	 * Clicks land on the whole row, not just the box, and flip both the field and the box's look.
	 */
	@InjectClick(id = R.id.checkbox_view)
	public void actionCheck(View v) {
		check = !check;
		checkBox.setSelected(check);
	}

	@InjectClick(id = R.id.dialog_ok)
	public void actionOK(View v) {
		dismiss();
		// listener has no null check here, so each constructor must be given a non-null one; the
		// dialog is already dismissed when it runs.
		listener.onClick(this, Dialog.BUTTON_POSITIVE, check);
	}

	@InjectClick(id = R.id.dialog_cancel)
	public void actionCancel(View v) {
		dismiss();
		listener.onClick(this, Dialog.BUTTON_NEGATIVE, check);
	}

}
