package com.calvilia.inject.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvilia.inject.Inject;

/**
 * A support Fragment whose view is its @InjectContentView layout; the annotated fields and methods
 * are bound to it in onCreateView, so they are ready in onActivityCreated.
 */
public class InjectFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = Inject.contentLayout(getClass());
		if (layout == 0) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		View view = inflater.inflate(layout, container, false);
		Inject.init(this, view, getActivity());
		return view;
	}

	public void showLongToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
	}
}
