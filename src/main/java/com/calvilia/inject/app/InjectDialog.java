package com.calvilia.inject.app;

import android.app.Dialog;
import android.content.Context;

import com.calvilia.inject.Inject;

/**
 * A Dialog whose constructor shows the layout of its @InjectDialog annotation, applies its cancel
 * settings and binds the annotated fields and methods, so they are ready in the subclass's
 * constructor.
 */
public class InjectDialog extends Dialog {
	public InjectDialog(Context context, int theme) {
		super(context, theme);
		com.calvilia.inject.annotation.InjectDialog config = null;
		for (Class<?> c = getClass(); config == null && c != null; c = c.getSuperclass()) {
			config = c.getAnnotation(com.calvilia.inject.annotation.InjectDialog.class);
		}
		if (config == null) {
			return;
		}
		setContentView(config.layout());
		// setCanceledOnTouchOutside(true) also makes the dialog cancelable, so it goes first.
		setCanceledOnTouchOutside(config.canceledOnTouchOutside());
		setCancelable(config.cancelable());
		Inject.init(this, getWindow().getDecorView(), getContext());
	}
}
