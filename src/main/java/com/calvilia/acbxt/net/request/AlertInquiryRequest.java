/*
 * Requests one page of alert events for a terminal over a time range by posting its @Expose fields
 * to /event. onAssist then filters the returned list in place and converts the coordinates of each
 * alert it keeps. It also fills in any missing address, first from the PointDao cache and then
 * from a blocking GeocodeRequest.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.db.dao.PointDao;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.AlertInquiryResult;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.Set;

/**
 * 查询通知列表
 */
public class AlertInquiryRequest extends HttpRequest<AlertInquiryResult> {

	@Expose
	@SerializedName("tid")
	public String tid;

	@Expose
	@SerializedName("start_time")
	public long from;

	@Expose
	@SerializedName("end_time")
	public long to;

	@Expose
	@SerializedName("categories")
	public Set<Integer> categories;

	@Expose
	@SerializedName("pagenum")
	public int pagenum;

	@Expose
	@SerializedName("pagecnt")
	public int pagecnt;
	
	/**
	 * Defaults to 20 items per page unless the caller sets another size.
	 */
	@Expose
	@SerializedName("pagesize")
	public int pagesize = 20;

	public AlertInquiryRequest(Context context) {
		super(context);
	}

	@Override
	protected AlertInquiryResult onApi() throws Exception {
		return YdwsApiManager.getApi(context).alertInquiry(this);
	}

	@Override
	protected void onAssist(AlertInquiryResult result) {
		// 删除无用的，地址解析
		Iterator<AlertInquiryResult.Alert> it = result.alerts.iterator();
		PointDao dao = new PointDao(context);
		while (it.hasNext()) {
			AlertInquiryResult.Alert alert = it.next();
			// Categories 1, 5, 12 and any value outside 2 to 11 fail this test. They are removed
			// through the iterator, which allows deleting while walking the list without a
			// ConcurrentModificationException.
			if (!(alert.category == 2 || alert.category == 3
					|| alert.category == 4 || alert.category == 6
					|| alert.category == 7 || alert.category == 8
					|| alert.category == 9 || alert.category == 10 || alert.category == 11)) {
				it.remove();
			} else {
				// Runs before getLat and getLng are read below.
				alert.coordinateConverter();
				if (!alert.isAvailableAddress() && alert.isAvailablePoint()) {
					Point point = dao.find(alert.getLat(), alert.getLng());
					if (point != null) {
						alert.address = point.address;
					} else {
						GeocodeRequest geocodeRequest = new GeocodeRequest(
								context);
						geocodeRequest.latitude = alert.getLat();
						geocodeRequest.longitude = alert.getLng();
						// A failed lookup is printed and swallowed, leaving address unset, so one
						// bad lookup does not drop the whole result. A successful lookup is also
						// stored in PointDao by GeocodeRequest.onApi.
						try {
							GeocodeResult geocodeResult = geocodeRequest
									.onApi();
							if (geocodeResult.status == 0) {
								alert.address = geocodeResult.address.description;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
