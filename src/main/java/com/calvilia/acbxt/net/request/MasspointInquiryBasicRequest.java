/*
 * Fetches a terminal's trace points and stop points for a time window and prepares them for a
 * Baidu map. onApi passes this object to masspointInquiry, so the exposed fields become tid,
 * start_time, end_time and cellid_flag. onParse converts every point, collects the trace into the
 * result's polyline list, gives each trace point a running distance and builds bounds. onAssist
 * fills in missing trace-point addresses, first from the local PointDao lookup and then by a
 * geocode call made directly on the current thread.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calvilia.acbxt.db.dao.PointDao;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.calvilia.acbxt.net.result.MasspointInquiryBasicResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MasspointInquiryBasicRequest extends HttpRequest<MasspointInquiryBasicResult> {

    @Expose @SerializedName("tid") public String tid;
    @Expose @SerializedName("start_time") public long from;
    @Expose @SerializedName("end_time") public long to;
    /**
     * Stays 0 unless the caller sets another value before the request runs.
     */
    @Expose @SerializedName("cellid_flag") public int cellidFlag = 0;

    public MasspointInquiryBasicRequest(Context context) {
        super(context);
    }

    @Override
    protected MasspointInquiryBasicResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).masspointInquiry(this);
    }

    @Override
    protected void onParse(MasspointInquiryBasicResult result) {
        result.lines = new ArrayList<>();
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        float totalDistance = 0f;
        LatLng lastLatLng = null;
        for (MasspointInquiryBasicResult.TracePoint tp : result.tracePoints) {
            // Runs before getLatLng so that the polyline, the bounds and the distances all use the
            // converted coordinates.
            tp.coordinateConverter();
            LatLng latLng = tp.getLatLng();
            b = b.include(latLng);
            result.lines.add(latLng);
            // The first point gets 0, and each later point stores the sum of all DistanceUtil
            // segments so far, left unscaled, unlike TraceInquiryRequest. For example, segments of
            // 120 and 80 give 0, 120 and 200.
            if (lastLatLng == null) {
                tp.distance = 0f;
            } else {
                totalDistance += DistanceUtil.getDistance(lastLatLng, latLng);
                tp.distance = totalDistance;
            }
            lastLatLng = latLng;
        }
        // Stop points are only converted; they are not added to the polyline or the bounds.
        for (MasspointInquiryBasicResult.Masspoint mp : result.stopPoints) {
            mp.coordinateConverter();
        }
        // The bounds cover the trace points only, since they are the only points passed to
        // include.
        result.bounds = b.build();
    }

    @Override
    protected void onAssist(MasspointInquiryBasicResult result) {
        PointDao dao = new PointDao(context);
        for (MasspointInquiryBasicResult.TracePoint tp : result.tracePoints) {
            // Only points with a usable position and no address yet go on to a lookup.
            if (tp.isAvailableAddress() || !tp.isAvailablePoint()) {
                continue;
            }
            // Converted before lat and lng are read, so the local lookup and the geocode query
            // both use converted values.
            tp.coordinateConverter();
            Point point = dao.find(tp.getLat(), tp.getLng());
            // A local match supplies the address without a network call.
            if (point != null) {
                tp.address = point.address;
            } else {
                GeocodeRequest geocodeRequest = new GeocodeRequest(context);
                geocodeRequest.latitude = tp.getLat();
                geocodeRequest.longitude = tp.getLng();
                // A thrown exception is printed and that point is skipped, and a non-zero status
                // also leaves the address unset; the loop continues with the next point in both
                // cases.
                try {
                    GeocodeResult geocodeResult = geocodeRequest.onApi();
                    if (geocodeResult.status == 0) {
                        tp.address = geocodeResult.address.description;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
