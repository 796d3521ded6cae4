/*
 * Shows the terms screen: the view is injected from its layout, onCreate puts the terms title into
 * the shared header, and the header's back button finishes the activity.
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

@InjectContentView(layout = R.layout.app_terms)
public class AppTerms extends InjectActivity {
	@InjectView(id = R.id.app_head_title)
	private TextView titleTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titleTextView.setText(R.string.title_terms);
	}
	
	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View v) {
		finish();
	}
}
