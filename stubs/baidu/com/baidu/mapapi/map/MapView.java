// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView. Not the SDK: a plain FrameLayout
// that draws no map; it holds the BaiduMap and gives it its size.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        MapStatus status = options != null && options.mapStatus != null
                ? options.mapStatus : new MapStatus.Builder().build();
        map = new BaiduMap(this, status);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
