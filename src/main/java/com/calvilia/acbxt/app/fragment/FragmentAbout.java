/*
 * Fills the about screen and handles its links. onActivityCreated sets the title, reads the home
 * URL from the manifest meta-data into endpoint, and shows the cached version name and the URL
 * without its scheme. Click handlers open feedback, a help page chosen by account type, the home
 * URL in a browser, the terms screen, and the dialer with the service number.
 */
package com.calvilia.acbxt.app.fragment;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppEditText;
import com.calvilia.acbxt.app.AppFunctionIntroductionEnterprise;
import com.calvilia.acbxt.app.AppFunctionIntroductionIndividual;
import com.calvilia.acbxt.app.AppTerms;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;

@InjectContentView(layout = R.layout.view_about)
public class FragmentAbout extends Fragment {
	@InjectView(id = R.id.versionCode)
	private TextView versionCode;
    @InjectView(id = R.id.about_home)
    private TextView homeView;

    /**
     * Full home URL, scheme included. It is set once in onActivityCreated and reused by
     * actionHome, so the link opens the same address the label shows.
     */
    private String endpoint;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.menu_about);

        final PackageManager pm = appMain.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( appMain.getPackageName(), PackageManager.GET_META_DATA);
            // The host comes from the manifest meta-data "calvilia.host". It is used both for the
            // label and for the browser link.
            endpoint = ai.metaData.getString("calvilia.host");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		versionCode.setText(CacheHelper.getInstance(appMain).findVersionName());
        homeView.setText(endpoint.replaceFirst("https://", "").replaceFirst("http://", ""));
	}
	
	@InjectClick(id = R.id.about_feedback)
	public void actionFeedback(View v) {
		Intent intent = new Intent(appMain, AppEditText.class);
		// Passes FLAG_FEEDBACK under the "flag" key to AppEditText.
		intent.putExtra("flag", AppEditText.FLAG_FEEDBACK);
		appMain.startActivity(intent);
	}

    @InjectClick(id = R.id.about_help)
    public void actionHelp(View v) {
        // Enterprise accounts get the enterprise introduction, and every other type, trial
        // included, gets the individual one.
        if(CacheHelper.getInstance(appMain).findUser().type == User.TYPE_ENTERPRISE){
            Intent intent = new Intent(appMain, AppFunctionIntroductionEnterprise.class);
            appMain.startActivity(intent);
        }
        else {
            Intent intent = new Intent(appMain, AppFunctionIntroductionIndividual.class);
            appMain.startActivity(intent);
        }
    }
	
	@InjectClick(id = R.id.about_home)
	public void actionHome(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(endpoint);
		intent.setData(content_url);
		appMain.startActivity(intent);
	}

	@InjectClick(id = R.id.about_terms)
	public void actionTerms(View v) {
		Intent intent = new Intent(appMain, AppTerms.class);
		appMain.startActivity(intent);
	}

    @InjectClick(id = R.id.service_phone)
    public void actionServicePhone(View v) {
        // ACTION_DIAL only opens the dialer with the number filled in, and placing the call is
        // left to the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.service_call)));
        appMain.startActivity(intent);
    }
}
