/*
 * Shows swipeable guide or help pages in a ViewPager, chosen by the flag extra. The page list is a
 * blank page, one page per guide image, then another blank page; the pager starts on the first
 * image, swiping back onto the leading blank snaps forward, and reaching the trailing blank closes
 * the screen. In guide mode the last image's button is shown, closing also opens the sign-in
 * screen, and back is ignored.
 */
package com.calvilia.acbxt.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvilia.acbxt.R;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectSystemService;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

import java.util.ArrayList;
import java.util.List;

@InjectContentView(layout = R.layout.app_help)
public class AppHelp extends InjectActivity {

	public static final int FLAG_GUIDE = 0;
	public static final int FLAG_HELP = 1;
	
	@InjectView(id = R.id.app_help)
	private ViewPager viewPager;
	
	@InjectSystemService
	private LayoutInflater layoutInflater;
	
	private int[] guideImage = new int[] {
        R.drawable.guide_page_1,
        R.drawable.guide_page_2,
        R.drawable.guide_page_3,
        R.drawable.guide_page_4,
        R.drawable.guide_page_5
	};

	/**
	 * Seven views in order: blank, five images, blank; the adapter serves them by index.
	 */
	private List<View> mListViews;
	
	/** FLAG_GUIDE：引导页，FLAG_HELP：帮助页面 */
	@InjectExtra
	private int flag = FLAG_HELP;
	
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListViews = new ArrayList<View>();
		View view = layoutInflater.inflate(R.layout.app_help_item, viewPager, false);
		mListViews.add(view);
		for(int imageRes : guideImage) {
			view = layoutInflater.inflate(R.layout.app_help_item, viewPager, false);
			view.setBackgroundResource(imageRes);
			mListViews.add(view);
		}
		// view is the last image page here, so only its button is found, and it is made visible in
		// guide mode only.
		view = view.findViewById(R.id.immediately_experience);
		if (flag == FLAG_GUIDE) {
			view.setVisibility(View.VISIBLE);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flag == FLAG_GUIDE) {
					Intent intent = new Intent(AppHelp.this, AppSignIn.class);
					startActivity(intent);
				}
				finish();
			}
		});
		view = getLayoutInflater().inflate(R.layout.app_help_item, viewPager, false);
		mListViews.add(view);
		adapter = new MyAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(adapter);
		// Skips the leading blank page.
		viewPager.setCurrentItem(1);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		if (flag != FLAG_GUIDE) {
			super.onBackPressed();
		}
	}

	class MyAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Views are created once in onCreate and reused; the adapter only attaches and
			// detaches them.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position == 0) {
				viewPager.setCurrentItem(1);
			} else if (position == mListViews.size() - 1) {
				if (flag == FLAG_GUIDE) {
					Intent intent = new Intent(AppHelp.this, AppSignIn.class);
					startActivity(intent);
				}
				finish();
			}
		}
	}
}
