package com.calvilia.inject.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.calvilia.inject.Inject;

/**
 * An Activity whose onCreate shows the @InjectContentView layout and binds the annotated fields
 * and methods (views, clicks, extras, resources, system services) before the subclass's body
 * runs.
 */
public class InjectActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Inject.initActivity(this);
	}

	public void showLongToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
}
