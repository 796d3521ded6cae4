// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.OverlayOptions: what BaiduMap.addOverlay
// turns into an Overlay. Not the SDK.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    /** A new overlay holding these options' values. */
    abstract Overlay createOverlay();
}
