// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener. Not the SDK.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
