/*
 * Stores the given AppMain in a protected field and offers only empty callbacks, so it does
 * nothing unless a subclass overrides them.
 */
package com.calvilia.acbxt.app;

import android.view.View;

import com.calvilia.acbxt.cache.entity.Terminal;

public class AppMainMenuRight {

	protected AppMain appMain;

	public AppMainMenuRight(AppMain appMain, View view) {
		this.appMain = appMain;
	}

	public void onUpdate(Terminal terminal) {

	}

	public void onBackPressed() {

	}

	public void onOpen() {

	}

	public void onClose() {

	}

}
