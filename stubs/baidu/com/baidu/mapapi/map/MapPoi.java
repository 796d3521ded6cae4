// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapPoi: a point of interest tapped on the
// map, passed to BaiduMap.OnMapClickListener.onMapPoiClick. Not the SDK; the callers read nothing
// from it, so it holds nothing.
package com.baidu.mapapi.map;

public final class MapPoi {
}
