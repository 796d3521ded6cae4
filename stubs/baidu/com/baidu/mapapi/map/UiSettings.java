// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.UiSettings: the map's gesture switches.
// Not the SDK: there are no gestures, so the switch is not kept.
package com.baidu.mapapi.map;

public final class UiSettings {
    UiSettings() {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
