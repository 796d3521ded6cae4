// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Stroke: an outline's width (pixels) and
// colour (ARGB). Not the SDK: nothing is drawn, so neither is kept.
package com.baidu.mapapi.map;

public final class Stroke {

    public Stroke(int strokeWidth, int color) {
    }
}
