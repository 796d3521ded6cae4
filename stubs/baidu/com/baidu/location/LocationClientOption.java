// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption. Not the SDK.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        /** GPS and network providers. */
        Hight_Accuracy
    }

    int scanSpan;

    /** Not kept: the stand-in always asks the GPS and network providers. */
    public void setLocationMode(LocationMode mode) {
    }

    /** Not kept: the stand-in map uses GPS coordinates as they are, so every type gives the same. */
    public void setCoorType(String coorType) {
    }

    /** Below 1000 ms: one fix at start(); from 1000 ms: a fix every scanSpan ms while started. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
