/*
 * Keeps one process-wide in-memory cache of the user, the tracked terminals, live trace polylines,
 * guide flags and package details. getInstance builds CacheImpl on first use and runs onLoad,
 * which reads package info, the stored user, stored terminals and guide flags; onSave writes them
 * back through the DAOs. Login lists, lastinfo polls and S4–S8 pushes flow into the update
 * methods, which merge into a terminal map keyed by tid and append points to per-tid trace lists.
 * Every CacheImpl method is synchronized on the instance, and most find methods hand out clones.
 */
package com.calvilia.acbxt.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.Trace;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.db.dao.GuidDao;
import com.calvilia.acbxt.db.dao.TerminalDao;
import com.calvilia.acbxt.db.dao.UserDao;
import com.calvilia.acbxt.db.entity.Guid;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.calvilia.acbxt.service.entity.S4;
import com.calvilia.acbxt.service.entity.S4Res;
import com.calvilia.acbxt.service.entity.S5Res;
import com.calvilia.acbxt.service.entity.S6;
import com.calvilia.acbxt.service.entity.S6Res;
import com.calvilia.acbxt.service.entity.S7;
import com.calvilia.acbxt.service.entity.S7Res;
import com.calvilia.acbxt.service.entity.S8;
import com.calvilia.acbxt.service.entity.S8Res;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CacheHelper {
	/**
	 * Set once by getInstance and never cleared, so onLoad runs at most once per process.
	 */
	private static Cache instance;

	/**
	 * Synchronized on the class so two first callers cannot each build and load a separate cache;
	 * the context is only used on that first call.
	 */
	public synchronized static Cache getInstance(Context context) {
		if (instance == null) {
			instance = new CacheImpl();
			instance.onLoad(context);
		}
		return instance;
	}

	/**
	 * Tries the telephony device id, then the ro.serialno system property, then a random
	 * upper-cased UUID; a null, empty or rejected zero value falls through to the next source.
	 * Only called when no stored user exists, so a random id differs on each such start until
	 * onSave stores it with a non-trial user.
	 */
	private static synchronized String getDeviceId(Context context) {
		TelephonyManager phone = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String devid = phone.getDeviceId();
		if (devid == null || devid.length() <= 0
				|| devid.equals("000000000000000")) {
			String altDevId = null;
			try {
				// android.os.SystemProperties is not public API, hence the reflective lookup; any
				// failure leaves altDevId null and falls through to the UUID.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				altDevId = (String) get.invoke(c, "ro.serialno", "unknown");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (altDevId != null && altDevId.length() > 0
					&& !altDevId.equals("0000000000000000")) {
				devid = altDevId;
			} else {
				devid = UUID.randomUUID().toString().toUpperCase(Locale.CHINA)
						.replaceAll("", "");
			}
		}
		return devid;
	}

	/**
	 * Orders by groupId ascending, then login descending, then isBinding false before true, then
	 * alias in String order. Example: equal groupId with login 2 against 1 gives -1, so the
	 * login-2 terminal sorts first.
	 */
	private static class TerminalComparator implements Comparator<Terminal> {
		@Override
		public synchronized int compare(Terminal lhs, Terminal rhs) {
			int ret;
			if (lhs.groupId >= rhs.groupId) {
				if (lhs.groupId > rhs.groupId) {
					ret = 1;
				} else {
					if (lhs.login < rhs.login) {
						ret = 1;
					} else {
						if (lhs.login > rhs.login) {
							ret = -1;
						} else {
							if (lhs.isBinding == rhs.isBinding) {
								ret = lhs.alias.compareTo(rhs.alias);
							} else {
								if (rhs.isBinding == false) {
									ret = 1;
								} else {
									ret = -1;
								}
							}
						}

					}
				}
			} else {
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * Owns all cached state. terminals and traces stay null until onLoad runs, and user is only
	 * assigned there.
	 */
	private static class CacheImpl implements Cache {
		private User user;
		private Map<String, Terminal> terminals;
		/**
		 * Trace polylines for terminals being traced; a tid's presence as a key is what marks it
		 * as traced.
		 */
		private Map<String, List<LatLng>> traces;
		/**
		 * tid of the selected terminal; it may name a terminal no longer cached, in which case
		 * findTerminalSwitch picks another.
		 */
		private String switchId;
		private String devid;
		private String versionName;
		private int versionCode;
		private String packageName;
		/**
		 * -1 until updateLastinfoTime is first called; onSave does not persist it.
		 */
		private long lastinfoTime = -1L;
		private boolean showLogin;
		private boolean showSettings;
		private boolean showHelp;
		private boolean showLocate;

		@Override
		public synchronized User findUser() {
			// Returns a clone so callers cannot change the cached user; fails if onLoad has not
			// run.
			return this.user.clone();
		}

		@Override
		public synchronized void updateUser(User entity) {

			// Copies fields into the existing user object rather than replacing it, so fields not
			// listed here keep their loaded values.
			user.username = entity.username;
			user.password = entity.password;
			user.pushId = entity.pushId;
			user.pushKey = entity.pushKey;
			user.type = entity.type;

		}

		@Override
		public synchronized void updateTerminalsFromLogin(List<LastinfoResult.Terminal.Info> entities) {

			// A login replaces the whole terminal map and drops every running trace.
			terminals.clear();
			traces.clear();

			for (LastinfoResult.Terminal.Info info : entities) {
				Terminal entity = new Terminal(info);
				entity.coordinateConverter();
				terminals.put(info.tid, entity);
			}

		}

		@Override
		public synchronized void updateTerminalsFromLastinfo(
				List<LastinfoResult.Terminal> entities) {

			// Collects the mobile field of terminals first seen in this response; the sweep below
			// checks stale isBinding terminals against it.
			Set<String> bindingTerminal = new HashSet<String>();
			Terminal terminal;
			// One stamp for the whole call: every terminal in the response gets this editTime,
			// which is how the sweep below finds those the response left out.
			long editTime = System.currentTimeMillis();

			for (LastinfoResult.Terminal entity : entities) {

				terminal = terminals.get(entity.tid);

				if (terminal == null) {

					terminal = new Terminal(entity.info);
					terminal.tid = entity.tid;

					terminal.coordinateConverter();
					terminals.put(entity.tid, terminal);

					bindingTerminal.add(terminal.mobile);

				} else {
					terminal.update(entity.info);
					terminal.coordinateConverter();
				}

				terminal.editTime = editTime;

				if (traces.containsKey(terminal.tid)) {
					final List<LatLng> traceList = traces.get(terminal.tid);
					for (Point point : entity.traces) {

						// Keeps only history points strictly older than the current fix and newer
						// than traceTime. Example: traceTime 100, fix at 130, points at 90, 110,
						// 120 and 130 add only 110 and 120; the fix itself is then appended and
						// traceTime becomes 130.
						if (point.timestamp < terminal.timestamp) {
							
							if (point.timestamp > terminal.traceTime) {
								point.coordinateConverter();
								traceList.add(point.getLatLng());
							}
						}
					}
						
					
					if(terminal.timestamp > terminal.traceTime){
						terminal.traceTime = terminal.timestamp;
						traceList.add(terminal.getLatLng());
					}

				}
			}

		
			// Removal goes through the iterator, because removing from the map inside this loop
			// would throw ConcurrentModificationException.
			Iterator<String> iterator = terminals.keySet().iterator();
			while (iterator.hasNext()) {

				terminal = terminals.get(iterator.next());

				// For terminals absent from the response, those with isBinding false are always
				// dropped; those with isBinding true are dropped only when their tid is in the set
				// gathered above.
				if (terminal.editTime != editTime) {
					if (terminal.isBinding) {
						if (bindingTerminal.contains(terminal.tid)) {
							iterator.remove();
						}
					} else {
						iterator.remove();
					}
				}
			}

		}

		@Override
		public synchronized void updateTerminal(LastinfoResult.Terminal entity) {

			// Same merge as one step of updateTerminalsFromLastinfo, except that nothing is
			// removed and editTime is not set.
			Terminal terminal = terminals.get(entity.tid);

			if (terminal == null) {

				terminal = new Terminal(entity.info);
				terminal.tid = entity.tid;

				terminal.coordinateConverter();
				terminals.put(entity.tid, terminal);

			} else {
				terminal.update(entity.info);
				terminal.coordinateConverter();
			}

			if (traces.containsKey(terminal.tid)) {

				final List<LatLng> traceList = traces.get(terminal.tid);
				for (Point point : entity.traces) {

					// Points are not filtered against traceTime here, so every point older than
					// the current fix is appended.
					if (point.timestamp < terminal.timestamp) {
						point.coordinateConverter();
						traceList.add(point.getLatLng());
					}
				}
				
				if(terminal.timestamp > terminal.traceTime){
					terminal.traceTime = terminal.timestamp;
					traceList.add(terminal.getLatLng());
				}

			}

		}

		@Override
		public synchronized void updateLastinfoTime(long timestamp) {
			lastinfoTime = timestamp;
		}

		@Override
		public synchronized void updateTerminalDefend(String tid, int code) {

			Terminal terminal = terminals.get(tid);

			if (terminal != null) {
				// An unknown tid is ignored, here and in the other single-field setters below.
				terminal.mannualStatus = code;
			}

		}

		@Override
		public synchronized void updateTerminalSwitch(String tid) {

			Terminal terminal = terminals.get(tid);

			if (terminal != null) {
				this.switchId = tid;
			}
		}

		@Override
		public synchronized void updateTerminalAddress(String tid, String address) {

			Terminal terminal = terminals.get(tid);

			if (terminal != null) {
				terminal.address = address;
			}
		}

		@Override
		public synchronized void updateTerminalName(String tid, String alias) {

			Terminal terminal = terminals.get(tid);

			if (terminal != null) {
				terminal.alias = alias;
			}
		}

		@Override
		public synchronized void updateTerminalTrace(Terminal entity,
				boolean isTrace) {

			Terminal terminal = terminals.get(entity.tid);

			if (terminal != null) {

				if (isTrace) {

					// Starts a fresh polyline from the cached fix and the given one, in time
					// order. Example: given timestamp 100 and cached 120, with both points
					// available, yield [100, 120] and traceTime 120; equal timestamps keep only
					// the given entity.
					List<LatLng> list = new ArrayList<LatLng>();

					Terminal prev=null;
					Terminal next;
					
					if (entity.timestamp < terminal.timestamp) {
						prev = entity;
						next=terminal;
					} else if (entity.timestamp > terminal.timestamp) {
						prev = terminal;
						next=entity;
					} else {
						next=entity;
					}
					
					if (prev != null && prev.isAvailablePoint()) {
						list.add(prev.getLatLng());
					}

					if (next.isAvailablePoint()) {
						list.add(next.getLatLng());
						terminal.traceTime = next.timestamp;
					}
					
					if(list.size()==0){
						// With no usable point, traceTime becomes the current time in seconds, so
						// the bulk update only adds points after this moment.
						terminal.traceTime = System.currentTimeMillis() / 1000;
					}

					// Replaces any trace already running for this tid.
					traces.put(terminal.tid, list);
				} else {
					traces.remove(terminal.tid);
				}

			}

		}

		@Override
		public synchronized void stopTerminalAllTrace() {

			// Only tids still present in terminals are removed, so trace entries for tids no
			// longer cached remain.
			for (Terminal entity : this.terminals.values()) {
				traces.remove(entity.tid);
			}

		}

		@Override
		public synchronized void updateTerminalAccTime(String tid,
				long accTime) {

			Terminal terminal = terminals.get(tid);

			if (terminal != null) {
				terminal.accTime = accTime;
			}

		}

		@Override
		public synchronized void updateTerminals(S4 s4) {

			for (S4Res res : s4.res) {

				// Only bizType 0 entries for cached tids are applied, and any other entry is
				// skipped; S5, S6, S7 and S8 use the same filter.
				if (res.bizType != 0) {
					continue;
				}

				if (terminals.containsKey(res.tid)) {

					Terminal entity = terminals.get(res.tid);
					entity.update(res);
				}
			}

		}

		@Override
		public synchronized void updateTerminals(S5Res res) {

			if (res.bizType != 0) {
				return;
			}

			Terminal terminal = terminals.get(res.tid);

			if (terminal != null) {

				// Older pushes are ignored, so an out-of-order message cannot move the terminal
				// backwards; an equal timestamp is still applied.
				if (terminal.timestamp <= res.timestamp) {

					terminal.update(res);
					terminal.coordinateConverter();

					// The new position is appended only while this terminal is being traced.
					if (res.isAvailablePoint()) {
						if (traces.containsKey(terminal.tid)) {
							final List<LatLng> list = traces.get(terminal.tid);
							list.add(terminal.getLatLng());
						}
					}

				}

			}

		}

		@Override
		public synchronized void updateTerminals(S6 s6) {

			for (S6Res res : s6.res) {

				if (res.bizType != 0) {
					continue;
				}

				if (terminals.containsKey(res.tid)) {

					Terminal entity = terminals.get(res.tid);
					entity.update(res);
				}
			}

		}

		@Override
		public synchronized void updateTerminals(S7 s7) {

			for (S7Res res : s7.res) {

				if (res.bizType != 0) {
					continue;
				}

				if (terminals.containsKey(res.tid)) {

					Terminal entity = terminals.get(res.tid);
					entity.update(res);
				}
			}

		}

		@Override
		public synchronized void updateTerminals(S8 s8) {

			for (S8Res res : s8.res) {

				if (res.bizType != 0) {
					continue;
				}

				if (terminals.containsKey(res.tid)) {

					Terminal entity = terminals.get(res.tid);
					entity.update(res);
				}
			}

		}

		@Override
		public synchronized String findDevid() {
			return devid;
		}

		@Override
		public synchronized String findVersionName() {
			return this.versionName;
		}

		@Override
		public synchronized int findVersionCode() {
			return this.versionCode;
		}

		@Override
		public synchronized String findPackageName() {
			return this.packageName;
		}

		@Override
		public synchronized long findLastinfoTime() {
			return this.lastinfoTime;
		}

		@Override
		public synchronized int findTerminalsSize() {
			return this.terminals.size();
		}

		@Override
		public synchronized Terminal findTerminalByTid(String tid) {
			final Terminal terminal = terminals.get(tid);
			// The clone keeps callers from changing cached state except through the update
			// methods.
			return terminal == null ? null : terminal.clone();
		}

		@Override
		public synchronized List<Terminal> findTerminalByDefend() {

			List<Terminal> list = new ArrayList<Terminal>();

			// Adds the cached objects themselves rather than clones, so changes to them reach the
			// cache.
			for (Terminal entity : terminals.values()) {
				if (entity.mannualStatus == 0) {
					list.add(entity);
				}
			}

			return list;
		}

		@Override
		public synchronized Terminal findTerminalSwitch() {

			Terminal terminal = terminals.get(switchId);

			// On an empty or stale selection, falls back to whichever terminal the HashMap yields
			// first and remembers it; returns null only when no terminal is cached.
			if (terminal == null) {
				Iterator<Terminal> iterator = terminals.values().iterator();
				if (iterator.hasNext()) {
					terminal = iterator.next();
					switchId = terminal.tid;
				}
			}

			final Terminal result = terminal == null ? null : terminal.clone();

			if (result != null && traces.containsKey(result.tid)) {
				result.isTrace = true;
				// The clone shares the live trace list, so later trace updates show through it.
				result.tracePoint = traces.get(result.tid);
			}

			return result;
		}

		@Override
		public synchronized List<Terminal> findTerminalAll() {

			List<Terminal> list = new ArrayList<Terminal>();

			for (Terminal entity : terminals.values()) {

				final Terminal result = entity.clone();

				// Only the clones carry isSelected; the cached entries are left unchanged.
				result.isSelected = result.tid.equals(switchId);

				list.add(result);

			}

			Collections.sort(list, new TerminalComparator());

			return list;
		}

		@Override
		public synchronized List<Trace> findTerminalsTrace() {

			List<Trace> list = new ArrayList<Trace>();

			// Traced tids that are no longer in terminals are skipped.
			for (String tid : traces.keySet()) {

				Terminal terminal = terminals.get(tid);

				if (terminal != null) {

					Trace trace = new Trace();
					trace.tid = terminal.tid;
					trace.time = terminal.traceTime;
					list.add(trace);

				}

			}

			return list;
		}

		@Override
		public synchronized Terminal findAccTerminal() {

			Iterator<Terminal> iterator = terminals.values().iterator();
			Terminal terminal;

			while (iterator.hasNext()) {

				terminal = iterator.next();

				// Returns the first matching terminal in HashMap order, which is unspecified, and
				// clears its accMessage and accTime so each alert is returned once.
				if (terminal != null && terminal.devType != null
						&& terminal.devType.equals(Constants.DEV_TYPE_ZJ210) && terminal.accTime != 0
						&& terminal.accMessage != null
						&& terminal.accMessage.length() > 0) {

					Terminal result = terminal.clone();

					terminal.accMessage = "";
					terminal.accTime = 0;

					return result;
				}

			}

			return null;
		}

		@Override
		public synchronized boolean isExists(String tid) {
			return terminals.containsKey(tid);
		}

		@Override
		public synchronized void addTerminal(Terminal terminal) {
			// Stores the given object itself and replaces any entry with the same tid.
			terminals.put(terminal.tid, terminal);
		}

		@Override
		public synchronized void deleteTerminal(String tid) {
			// Any trace for this tid is left in traces; findTerminalsTrace skips it because the
			// terminal is gone.
			terminals.remove(tid);
		}

		@Override
		public synchronized boolean isShowLogin() {

			boolean result;

			// One-shot flag: it reads true once and is then cleared, so a later onSave persists
			// false. isShowSettings and isShowHelp behave the same way.
			if (this.showLogin) {
				result = true;
				this.showLogin = false;
			} else {
				result = this.showLogin;
			}

			return result;
		}

		@Override
		public synchronized boolean isShowSettings() {
			boolean result;

			if (this.showSettings) {
				result = true;
				this.showSettings = false;
			} else {
				result = this.showSettings;
			}

			return result;
		}

		@Override
		public synchronized boolean isShowHelp() {
			boolean result;

			if (this.showHelp) {
				result = true;
				this.showHelp = false;
			} else {
				result = this.showHelp;
			}

			return result;
		}

		@Override
		public synchronized boolean isShowLocate() {
			// Unlike the guide flags, showLocate is not cleared on read and not persisted.
			return this.showLocate;
		}

		@Override
		public synchronized void updateShowLocate(boolean show) {
			this.showLocate = show;
		}

		@Override
		public synchronized void onSave(Context context) {

			Guid guid = new Guid();
			guid.versionCode = this.versionCode;
			guid.showLogin = this.showLogin;
			guid.showSettings = this.showSettings;
			guid.showHelp = this.showHelp;

			GuidDao guidDao = new GuidDao(context);
			guidDao.save(guid);

			// Guide flags are always saved, but the user and terminals only for a non-trial user
			// with a username; traces and lastinfoTime are never saved.
			if (user.type != User.TYPE_TRIAL && user.username != null
					&& user.username.length() != 0) {
				
				com.calvilia.acbxt.db.entity.User storedUser = new com.calvilia.acbxt.db.entity.User(
						user);
				storedUser.devid = this.devid;
				storedUser.switchId = this.switchId;

				UserDao userDao = new UserDao(context);
				userDao.save(storedUser);

				TerminalDao terminalDao = new TerminalDao(context);
				terminalDao.save(terminals.values());
			}

		}

		@Override
		public synchronized void onLoad(Context context) {

			// 版本信息
			PackageManager packageManager = context.getPackageManager();

			try {
				PackageInfo packinfo = packageManager.getPackageInfo(
						context.getPackageName(), 0);
				this.versionName = packinfo.versionName;
				this.versionCode = packinfo.versionCode;
				this.packageName = packinfo.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				// If package info is missing, the version fields keep their defaults, so
				// versionCode stays 0.
				e.printStackTrace();
			}

			// 用户信息
			UserDao userDao = new UserDao(context);

			com.calvilia.acbxt.db.entity.User storedUser = userDao.find();

			// A stored user restores the saved devid and selection; otherwise a device id is
			// derived and nothing is selected.
			if (storedUser != null) {
				this.user = new User(storedUser);
				this.switchId = storedUser.switchId;
				this.devid = storedUser.devid;
			} else {
				this.user = new User();
				this.devid = getDeviceId(context);
				this.switchId = "";
			}

			// 终端信息
			this.terminals = new HashMap<String, Terminal>();

			TerminalDao terminalDao = new TerminalDao(context);

			List<com.calvilia.acbxt.db.entity.Terminal> storedTerminals = terminalDao.find();

			for (com.calvilia.acbxt.db.entity.Terminal storedTerminal : storedTerminals) {
				Terminal terminal = new Terminal(storedTerminal);
				terminals.put(terminal.tid, terminal);
			}

			// 引导信息
			GuidDao guidDao = new GuidDao(context);
			Guid guid = guidDao.find();

			// Guide flags are restored only if saved by this or a newer versionCode. Example:
			// saved 5 and current 6 set all three flags true again.
			if (guid != null && guid.versionCode >= this.versionCode) {

				this.showSettings = guid.showSettings;
				this.showLogin = guid.showLogin;
				this.showHelp = guid.showHelp;

			} else {
				this.showSettings = true;
				this.showLogin = true;
				this.showHelp = true;
			}

			// traces always starts empty, so tracing never survives a restart.
			this.traces = new HashMap<String, List<LatLng>>();
		}

	}
}
