// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.offline.MKOLUpdateElement: the download
// state of one city. Not the SDK.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public static final int UNDEFINED = 0;
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int status;
    /** Percent downloaded, 0 to 100. */
    public int ratio;
}
