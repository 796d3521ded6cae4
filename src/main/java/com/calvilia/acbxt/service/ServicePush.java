/*
 * Keeps a Socket.IO push connection open inside a started Android service and hands incoming
 * packets to SHandler. A Timer ticks every 5 seconds, and whenever socketIO is null the tick
 * requests push credentials. It then builds the connect URI from the calvilia.push manifest
 * meta-data plus the push id, key and device id, and connects. Incoming api/resp events are parsed
 * for their packet_type and dispatched to SHandler. A disconnect, a failed connect or onDestroy
 * sets socketIO back to null under the ServicePush.class lock, and that null is the signal for the
 * next tick to reconnect.
 */
package com.calvilia.acbxt.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.net.request.LastinfoRequest;
import com.calvilia.acbxt.net.request.LoginRequest;
import com.calvilia.acbxt.net.request.PushRequest;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.calvilia.acbxt.net.result.PushResult;
import com.calvilia.acbxt.service.entity.SHandler;

import fw.io.socket.Acknowledge;
import fw.io.socket.SocketIO;
import fw.io.socket.SocketIOCallback;
import fw.io.socket.SocketIOException;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePush extends Service {
	/**
	 * Null means not connected; the timer tick creates it, and onDisconnect and onDestroy clear
	 * it, all under the ServicePush.class lock.
	 */
	private SocketIO socketIO;
	/**
	 * Time in ms of service start or of the last status-0 last-info reply; it decides the
	 * request_offline_message value.
	 */
	private long beatTime;
	private Timer threadTimer;
	private SHandler sHandler;
	private TimerTask threadTask = new TimerTask() {

		@Override
		public void run() {
			if (socketIO == null) {
				synchronized (ServicePush.class) {
					// Checked again inside the lock because onDisconnect and onDestroy change
					// socketIO under the same lock.
					if (socketIO == null) {
						try {
							PushRequest request = new PushRequest(
									getApplicationContext());
							PushResult result = request.syncExecuteAndParse();
							// On any other status nothing is built, and the next tick 5 s later
							// asks again.
							if (result.status == 0) {
								ApplicationInfo info = getPackageManager()
										.getApplicationInfo(getPackageName(),
												PackageManager.GET_META_DATA);
								StringBuffer buffer = new StringBuffer();
								buffer.append(info.metaData
										.getString("calvilia.push"));
								buffer.append("?push_id=");
								buffer.append(result.res.id);
								buffer.append("&psd=");
								buffer.append(result.res.key);
								buffer.append("&devid=");
								buffer.append(CacheHelper.getInstance(
										getApplicationContext()).findDevid());
								buffer.append("&from=1");
								buffer.append("&packet_type=C1");
								// 600000 ms is 10 minutes. Past that, a last-info request is made
								// and the offline flag is sent empty; otherwise it is 1. beatTime
								// only moves on a status-0 reply, so a failing request repeats on
								// each later connect.
								if (System.currentTimeMillis() - beatTime >= 600000) {
									LastinfoRequest inquiryRequest = new LastinfoRequest(
											getApplicationContext());
									LastinfoResult inquiryResult = inquiryRequest
											.syncExecuteAndParse();
									if (inquiryResult != null
											&& inquiryResult.status == 0) {
										beatTime = System.currentTimeMillis();
									}
									buffer.append("&request_offline_message=");
								} else {
									buffer.append("&request_offline_message=1");
								}
								URI uri = new URI(buffer.toString());
								socketIO = new SocketIO(uri, callback);
								socketIO.connect();
							}
						} catch (Exception e) {
							// Reset so the next tick starts over; an error message containing 403
							// first triggers a fresh login.
							socketIO = null;
							e.printStackTrace();
							String message = e.getMessage();
							if (message != null && message.indexOf("403") != -1) {
								try {
									LoginRequest loginRequest = new LoginRequest(
											getApplicationContext());
									loginRequest.syncExecute();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	};
	private SocketIOCallback callback = new SocketIOCallback() {

		@Override
		public void onMessage(JSONObject json, Acknowledge ack) {

		}

		@Override
		public void onMessage(String data, Acknowledge ack) {

		}

		@Override
		public void onError(SocketIOException socketIOException) {
			socketIOException.printStackTrace();
		}

		@Override
		public void onDisconnect() {
			// Clearing socketIO lets the next timer tick build a new connection.
			synchronized (ServicePush.class) {
				try {
					if (socketIO != null)
						socketIO.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					socketIO = null;
				}
			}
		}

		@Override
		public void onConnect() {
			
		}

		@Override
		public void on(String event, Acknowledge ack, Object... args) {
			try {
				// Each argument of an api/resp event is one JSON packet whose packet_type chooses
				// the SHandler branch.
				if (event.equals("api/resp")) {
					for (Object arg : args) {
						String json = arg.toString();
						JSONObject jsonObject = new JSONObject(json);
						sHandler.onMessage(jsonObject.getString("packet_type"),
								json);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Starting beatTime at now makes connects in the first 10 minutes send
		// request_offline_message=1.
		beatTime = System.currentTimeMillis();
		threadTimer = new Timer();
		// First tick 300 ms after creation, then every 5000 ms.
		threadTimer.schedule(threadTask, 300, 5000);
		sHandler = new SHandler(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled first so no tick reconnects after the socket is closed. The class
		// lock waits for a tick already connecting, so its socket is the one closed here.
		threadTimer.cancel();
		synchronized (ServicePush.class) {
			try {
				if (socketIO != null)
					socketIO.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				socketIO = null;
			}
		}
		super.onDestroy();
	}

}
