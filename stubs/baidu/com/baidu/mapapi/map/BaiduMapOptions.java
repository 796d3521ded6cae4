// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMapOptions: how a MapView starts.
// Not the SDK: the stand-in draws no controls, so only the start status is used.
package com.baidu.mapapi.map;

public final class BaiduMapOptions {
    MapStatus mapStatus;

    public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions scaleControlEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions mapStatus(MapStatus status) {
        mapStatus = status;
        return this;
    }
}
