package com.calvilia.inject.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.calvilia.inject.Inject;

/**
 * A support FragmentActivity that, like InjectActivity, shows its @InjectContentView layout and
 * binds the annotated fields and methods in onCreate before the subclass's body runs.
 */
public class InjectFragmentActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Inject.initActivity(this);
	}

	public void showLongToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
}
