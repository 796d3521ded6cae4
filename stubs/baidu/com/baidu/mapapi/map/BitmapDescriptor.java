// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor: a marker image. Not the
// SDK: it only holds the drawable resource id it was made from.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only (not an SDK member): the resource id given to fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
