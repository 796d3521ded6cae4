/*
 * Static function-introduction screen for individual accounts that behaves like the enterprise one
 * apart from its layout: it sets the title and closes on back.
 */
package com.calvilia.acbxt.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

@InjectContentView(layout = R.layout.function_introduction_individual)
public class AppFunctionIntroductionIndividual extends InjectActivity {
	
	@InjectView(id = R.id.app_head_title)
	private TextView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(R.string.function_introduction);
	}
	
	/**
	 * Wired to the header back view by annotation; finish returns no result to the caller.
	 */
	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View view) {
		finish();
	}
}
