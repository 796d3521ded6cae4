// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay: something added to a BaiduMap
// (marker, polyline, circle). Not the SDK: nothing is drawn; it keeps its map and visibility.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
    boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Takes this overlay off its map. */
    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
            map = null;
        }
    }
}
