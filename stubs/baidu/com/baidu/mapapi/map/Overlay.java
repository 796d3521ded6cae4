// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay: something added to a BaiduMap
// (marker, polyline, circle). Not the SDK: it only keeps its values; nothing is drawn.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
    BaiduMap map;
    boolean visible = true;
    int zIndex;
    Bundle extraInfo;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getZIndex() {
        return zIndex;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    /** Takes this overlay off its map. */
    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
