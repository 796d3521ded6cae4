// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Circle: a circle of a radius in metres
// around a centre. Not the SDK: nothing is drawn, so the centre and radius are not kept.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {

    public void setCenter(LatLng center) {
    }

    public void setRadius(int radius) {
    }
}
