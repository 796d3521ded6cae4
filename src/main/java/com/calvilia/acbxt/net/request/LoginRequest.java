/*
 * Logs in with the user stored in Cache, choosing the trial call or the credential call by user
 * type, and resets YdwsApiManager first so the adapter is rebuilt. onAssist normalizes each
 * returned terminal's coordinates, speed and heading, and fills missing addresses when there are
 * fewer than 10 terminals. onParse stores the push id and key on the user and replaces the cached
 * terminals.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.db.dao.PointDao;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.calvilia.acbxt.net.result.LoginResult;

/**
 * 登录
 */
public class LoginRequest extends HttpRequest<LoginResult> {

	public LoginRequest(Context context) {
		super(context);
	}

	@Override
	protected LoginResult onApi() throws Exception {
		Cache cache = CacheHelper.getInstance(context);
		User user = cache.findUser();
		
		// Dropping the adapter makes getApi read the host meta-data again and build a fresh
		// ApiClient and ApiInterceptor before the login goes out.
		YdwsApiManager.clean();
		if (user.type == User.TYPE_TRIAL) {
			return YdwsApiManager.getApi(context).loginTrial(1);
		} else {
			// Non-trial users send user_type as enterprise or individual, with biz_type fixed at 0
			// and version_type at 1.
			return YdwsApiManager.getApi(context).login(user.username, user.password,
					cache.findDevid(), cache.findVersionName(),
					user.type == User.TYPE_ENTERPRISE ? "enterprise"
							: "individual", 0, 1);
		}
	}

	@Override
	protected void onAssist(LoginResult result) {
		PointDao dao = new PointDao(context);
		// With 10 or more terminals no address lookups are made, as in LastinfoRequest.
		boolean doGeoCode = result.terminals.size() < 10;
		for (LastinfoResult.Terminal.Info info : result.terminals) {
			info.coordinateConverter();
			if (info.speed < 0.01f) {
				info.degree = 0f;
			}
			if (info.type != 0) {
				info.speed = 0f;
				info.degree = 0f;
			}
			if (doGeoCode
					&& !info.isAvailableAddress()
					&& info.isAvailablePoint()) {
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

	@Override
	protected void onParse(LoginResult result) {
		Cache cache = CacheHelper.getInstance(context);
		// Stores -1 as the last-info time that LastinfoRequest's constructor reads back.
		cache.updateLastinfoTime(-1);
		User user = cache.findUser();
		user.pushId = result.push.id;
		user.pushKey = result.push.key;
		cache.updateUser(user);
		cache.updateTerminalsFromLogin(result.terminals);
	}

}
