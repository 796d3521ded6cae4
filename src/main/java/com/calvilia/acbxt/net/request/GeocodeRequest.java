/*
 * Turns a latitude and longitude into an address through BaiduApiManager. On success it saves the
 * address to PointDao under the scaled coordinates, which LoginRequest, LastinfoRequest and
 * AlertInquiryRequest check before calling this.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.db.dao.PointDao;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.net.BaiduApiManager;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.result.GeocodeResult;

import java.util.Locale;

/**
 * 百度地址解析（联网）
 *
 */
public class GeocodeRequest extends HttpRequest<GeocodeResult> {

	public double latitude;

	public double longitude;

	public GeocodeRequest(Context context) {
		super(context);
	}

	@Override
	protected GeocodeResult onApi() throws Exception {
		// %f gives six decimals, latitude first, with a decimal point in every locale. For example,
		// 39.9 and 116.4 become "39.900000,116.400000".
		String location = String.format(Locale.US, "%1$f,%2$f",
				latitude,
				longitude);
		GeocodeResult result = BaiduApiManager.getApi(context).geocode(
				"YOUR_BAIDU_AK", location, "json", 1);
		if (result.status == 0) {
			Point point = new Point();
			// Scaling by 10000 truncates toward zero, so 39.912345 becomes 399123.
			point.lat = (int)(latitude * 10000);
			point.lng = (int)(longitude * 10000);
			point.address = result.address.description;
			PointDao dao = new PointDao(context);
			dao.save(point);
		} else {
			// Any nonzero status becomes an exception carrying the connect-fail string, so this
			// method never returns a failed result.
			throw new Exception(context.getString(R.string.dialog_connect_fail));
		}
		return result;
	}

	@Override
	protected void onCookiesOutDate() throws Exception {
		// Here the hook simply fails with the connect-fail message.
		throw new Exception(context.getString(R.string.dialog_connect_fail));
	}

}
