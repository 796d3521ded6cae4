/*
 * Polls the latest terminal positions by posting to /lastposition, sending the last-info time and
 * the stored traces read from Cache. With tids set, only the first returned terminal is normalized
 * and written back. With tids null, every terminal is normalized, the stored time is advanced and
 * all terminals are updated. Both result hooks do nothing when usable is 0. Addresses come from
 * PointDao or, when that misses, from a blocking GeocodeRequest.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Trace;
import com.calvilia.acbxt.db.dao.PointDao;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LastinfoRequest extends HttpRequest<LastinfoResult> {

	@Expose
	@SerializedName("lastposition_time")
	public long lastpositionTime;

	@Expose
	@SerializedName("cache")
	public int cache = 1;

	@Expose
	@SerializedName("biz_type")
	public int bizType = 0;

	@Expose
	@SerializedName("version_type")
	public int versionType = 1;

	@Expose
	@SerializedName("tids")
	public List<String> tids;
	
	@Expose
	@SerializedName("track_list")
	public List<Trace> trackList;

	public LastinfoRequest(Context context) {
		super(context);
		// Read in the constructor, so the time and traces are the ones cached when the request was
		// built, not when it is sent.
		Cache cache = CacheHelper.getInstance(context);
		lastpositionTime = cache.findLastinfoTime();
		trackList = cache.findTerminalsTrace();
	}

	@Override
	protected LastinfoResult onApi() throws Exception {
		return YdwsApiManager.getApi(context).lastinfo(this);
	}

	@Override
	protected void onAssist(LastinfoResult result) {
		if (result.usable != 0) {
			// A non-null but empty tids list still takes this single-terminal branch.
			if (tids != null) {
				if (result.terminals.size() > 0) {
					LastinfoResult.Terminal terminal = result.terminals.get(0);
					terminal.info.coordinateConverter();
					// A speed below 0.01 zeroes the heading, and a nonzero type zeroes both speed
					// and heading whatever they were.
					if (terminal.info.speed < 0.01f) {
						terminal.info.degree = 0f;
					}
					if (terminal.info.type != 0) {
						terminal.info.speed = 0f;
						terminal.info.degree = 0f;
					}
					doGeocode(terminal.info);
				}
			} else {
				// Geocoding is skipped for every terminal once the list has 10 or more: 9
				// terminals are geocoded, 10 are not.
				boolean usableGeoCode = result.terminals.size() < 10;
				for (LastinfoResult.Terminal terminal : result.terminals) {
					terminal.info.coordinateConverter();
					if (terminal.info.speed < 0.01f) {
						terminal.info.degree = 0f;
					}
					if (terminal.info.type != 0) {
						terminal.info.speed = 0f;
						terminal.info.degree = 0f;
					}
					if (usableGeoCode) {
						doGeocode(terminal.info);
					}
				}
			}
		}
	}

	@Override
	protected void onParse(LastinfoResult result) {
		if (result.usable != 0) {
			Cache cache = CacheHelper.getInstance(context);
			if (tids != null) {
				if (result.terminals.size() > 0) {
					LastinfoResult.Terminal terminal = result.terminals.get(0);
					cache.updateTerminal(terminal);
				}
			} else {
				// Only the all-terminal branch advances the stored time, using the server's
				// lastpositionTime.
				cache.updateLastinfoTime(result.lastpositionTime);
				cache.updateTerminalsFromLastinfo(result.terminals);
			}
		}
	}

	/**
	 * Fills info.address only when it is missing and the point is usable. A failed lookup is
	 * printed and leaves the address unchanged.
	 */
	private void doGeocode(LastinfoResult.Terminal.Info info) {
		if (!info.isAvailableAddress() 
				&& info.isAvailablePoint()) {
			PointDao dao = new PointDao(context);
			Point point = dao.find(info.getLat(), info.getLng());
			if (point != null) {
				info.address = point.address;
			} else {
				GeocodeRequest geocodeRequest = new GeocodeRequest(
						context);
				geocodeRequest.latitude = info.getLat();
				geocodeRequest.longitude = info.getLng();
				try {
					GeocodeResult geocodeResult = geocodeRequest
							.onApi();
					if (geocodeResult.status == 0) {
						info.address = geocodeResult.address.description;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
