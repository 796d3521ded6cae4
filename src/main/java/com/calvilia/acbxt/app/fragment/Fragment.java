/*
 * Base for fragments shown inside AppMain, which all share its map. When the host activity is
 * created, it casts the activity to AppMain and resets the map. The reset clears overlays and
 * removes the marker, click and status-change listeners, so handlers from the previous fragment
 * stop firing. The other methods are hooks with empty or false defaults, and onUpdate stores the
 * current terminal for subclasses.
 */
package com.calvilia.acbxt.app.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.inject.app.InjectFragment;

public class Fragment extends InjectFragment {
    protected AppMain appMain;
    protected Terminal terminal;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appMain = (AppMain) getActivity();
        BaiduMap baiduMap = appMain.getMap();
        baiduMap.clear();
        baiduMap.setOnMarkerClickListener(null);
        baiduMap.setOnMapClickListener(null);
        baiduMap.setOnMapStatusChangeListener(null);
    }

    public void setTitle(int resId) {
        appMain.setTitle(resId);
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onMyDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onUpdate(Terminal terminal, boolean switchTerminal) {
        this.terminal = terminal;
    }

    public void onGetCurrentMap(Bitmap bitmap){}

    public void onMapStatusChange() {}

    public void onClose(){}

    public void onOpen(){}
}
