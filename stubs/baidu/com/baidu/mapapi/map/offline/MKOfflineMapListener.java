// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.offline.MKOfflineMapListener. Not the SDK.
// type 0: download progress, state = the city id; type 6: offline data imported, state = how many.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
