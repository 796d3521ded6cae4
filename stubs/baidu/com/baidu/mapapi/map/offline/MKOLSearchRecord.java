// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.offline.MKOLSearchRecord: one entry of the
// offline city list. Not the SDK.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Package size in bytes; for a province, the sum of its cities. */
    public int size;
    /** 1 = province (has childCities), 2 = city. */
    public int cityType;
    /** The cities of a province; null for a city. */
    public ArrayList<MKOLSearchRecord> childCities;
}
