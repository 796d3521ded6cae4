/*
 * Turns push packets into cache updates and alert notifications. onMessage picks a Gson target
 * class from the packet type and parses the JSON; types other than S3 to S8 are dropped. S4, S6,
 * S7 and S8 go straight to Cache.updateTerminals, and S3 only triggers a blocking last-info
 * request. S5 entries are address-resolved and cached, and for alarm categories they are also
 * shown as notifications. The cache, notification manager and alert label array are fetched once
 * in the constructor.
 */
package com.calvilia.acbxt.service.entity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.db.dao.PointDao;
import com.calvilia.acbxt.db.entity.Point;
import com.calvilia.acbxt.net.request.GeocodeRequest;
import com.calvilia.acbxt.net.request.LastinfoRequest;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SHandler {
	private final Context context;
	private final Cache cache;
	private final NotificationManager notificationManager;
	private final String[] alertType;

	public SHandler(Context context) {
		this.context = context;
		cache = CacheHelper.getInstance(context);
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		alertType = context.getResources().getStringArray(R.array.alarm_type_show);
	}

	public void onMessage(String packeType, String json) {
		// Only fields marked @Expose are read, so any entity field without it keeps its default
		// value.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		if (packeType.equals("S3")) {
			onS3(gson.fromJson(json, S3.class));
		} else if (packeType.equals("S4")) {
			onS4(gson.fromJson(json, S4.class));
		} else if (packeType.equals("S5")) {
			onS5(gson.fromJson(json, S5.class));
		} else if (packeType.equals("S6")) {
			onS6(gson.fromJson(json, S6.class));
		} else if (packeType.equals("S7")) {
			onS7(gson.fromJson(json, S7.class));
		} else if (packeType.equals("S8")) {
			onS8(gson.fromJson(json, S8.class));
		}
	}

	private void onS8(S8 s8) {
		cache.updateTerminals(s8);
	}

	private void onS7(S7 s7) {
		cache.updateTerminals(s7);
	}

	private void onS6(S6 s6) {
		cache.updateTerminals(s6);
	}

	private void onS4(S4 s4) {
		cache.updateTerminals(s4);
	}

	/**
	 * The packet's contents are not used; the last-info request runs synchronously, its return
	 * value is ignored here, and failures are only logged.
	 */
	private void onS3(S3 s3) {
		try {
			LastinfoRequest request = new LastinfoRequest(context);
			request.syncExecuteAndParse();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onS5(S5 s5) {
		for (S5Res point : s5.res) {
			// Category 1 updates the cache without notifying; 2 to 4 and 6 to 11 also notify; any
			// other category, such as 5, is skipped.
			switch (point.category) {
			case 1:
				reverseAddress(point);
				cache.updateTerminals(point);
				break;
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				reverseAddress(point);
				cache.updateTerminals(point);
				sendNotification(point);
				break;
			}
		}
	}

	/**
	 * Fills point.address only when it has none and the coordinates are valid. After
	 * coordinateConverter, the local PointDao is searched by the converted lat/lng, and only on a
	 * miss is the geocoder called. A non-zero geocode status or an exception leaves the address as
	 * it was.
	 */
	private void reverseAddress(S5Res point) {
		if (point != null && !point.isAvailableAddress() && point.isAvailablePoint()) {
			point.coordinateConverter();
			PointDao pointDao = new PointDao(context.getApplicationContext());
			Point pt = pointDao.find(point.getLat(), point.getLng());
			if (pt != null) {
				point.address = pt.address;
			} else {
				GeocodeRequest geocodeRequest = new GeocodeRequest(context);
				geocodeRequest.latitude = point.getLat();
				geocodeRequest.longitude = point.getLng();
				try {
					GeocodeResult geocodeResult = geocodeRequest
							.syncExecute();
					if (geocodeResult.status == 0) {
						point.address = geocodeResult.address.description;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Notifies only for a known terminal with bizType 0, a timestamp no more than 86400000 ms (24
	 * h) old, and a valid point.
	 */
	private void sendNotification(S5Res alertExpand) {
		Terminal terminal = cache.findTerminalByTid(alertExpand.tid);
		if (terminal == null) {
			return;
		}
		if (alertExpand.bizType != 0) {
			return;
		}
		if (System.currentTimeMillis() - alertExpand.getTimeMillis() > 86400000) {
			return;// 超过1天
		}
		if (!alertExpand.isAvailablePoint()) {
			return;// 坐标无效
		}
		// The random id serves as both PendingIntent request code and notification id. Each alert
		// therefore gets its own notification, and barring a collision, FLAG_UPDATE_CURRENT does
		// not overwrite an earlier alert's extras.
		int id = (int) (Math.random() * Integer.MAX_VALUE);
		Intent it = new Intent(context, AppMain.class);
		// Passed as a Parcelable so AppMain receives the whole entry.
		it.putExtra("s5Res", alertExpand);
		PendingIntent pit = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.when = alertExpand.getTimeMillis();
		// Plays the raw alert resource, addressed through the package name held in the cache.
		notification.sound = Uri.parse("android.resource://"
				+ CacheHelper.getInstance(
						context.getApplicationContext())
						.findPackageName() + "/" + R.raw.alert);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The text is alertType[category], so alarm_type_show needs an entry at every notifying
		// category, up to index 11.
		notification.setLatestEventInfo(context, alertExpand.alias,
				alertType[alertExpand.category], pit);
		notificationManager.notify(id, notification);
	}

}
