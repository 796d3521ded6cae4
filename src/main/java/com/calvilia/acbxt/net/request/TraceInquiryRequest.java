/*
 * Fetches a terminal's trace for a time window and prepares it for the map. The constructor
 * records the network type, which is sent along with tid and the window. onParse converts each
 * point, builds the polyline and bounds, and stores on each point its cumulative distance from the
 * first point. Unlike MasspointInquiryBasicRequest, there are no stop points and no address
 * lookup.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.HttpUtils;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.TraceInquiryResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TraceInquiryRequest extends HttpRequest<TraceInquiryResult> {

    @Expose @SerializedName("tid") public String tid;

    /**
     * Filled in by the constructor, so it reflects the network when the request object was
     * created, not when it is sent.
     */
    @Expose @SerializedName("network_type") public int networkType;
    @Expose @SerializedName("start_time") public long from;
    @Expose @SerializedName("end_time") public long to;
    @Expose @SerializedName("cellid_flag") public int cellidFlag = 0;

    public TraceInquiryRequest(Context context) {
        super(context);
        networkType = HttpUtils.getNetWorkType(context);
    }

    @Override
    protected TraceInquiryResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).traceInquiry(this);
    }

    @Override
    protected void onParse(TraceInquiryResult result) {
        result.lines = new ArrayList<>();
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        float totalDistance = 0f;
        LatLng lastLatLng = null;
        for (TraceInquiryResult.TracePoint tp : result.tracePoints) {
            // Conversion comes first so that the polyline, the bounds and the distances all use
            // the converted coordinates.
            tp.coordinateConverter();
            LatLng latLng = tp.getLatLng();
            b = b.include(latLng);
            result.lines.add(latLng);
            // For example, segments of 1500 and 500 keep the raw sum at 1500 and then 2000, which
            // is stored as 1.5 and 2.0; the first point stays 0.
            if (lastLatLng == null) {
                tp.distance = 0f;
            } else {
                totalDistance += DistanceUtil.getDistance(lastLatLng, latLng);
                // cumulative distance in kilometres
                tp.distance = totalDistance / 1000f;
            }
            lastLatLng = latLng;
        }
        result.bounds = b.build();
    }
}
