/*
 * Declares the app-wide cache contract. Update methods merge login results, polling results and
 * S4–S8 pushes into per-tid terminal records and trace lists; find methods read them back; onLoad
 * and onSave move the state to and from storage. In CacheHelper's implementation, onLoad must run
 * before any other call, and getInstance runs it once.
 */
package com.calvilia.acbxt.cache;

import android.content.Context;

import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.Trace;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.result.LastinfoResult;
import com.calvilia.acbxt.service.entity.S4;
import com.calvilia.acbxt.service.entity.S5Res;
import com.calvilia.acbxt.service.entity.S6;
import com.calvilia.acbxt.service.entity.S7;
import com.calvilia.acbxt.service.entity.S8;

import java.util.List;

public interface Cache {
	void updateUser(User entity);

	void updateTerminalsFromLogin(List<LastinfoResult.Terminal.Info> entities);

	void updateTerminalsFromLastinfo(List<LastinfoResult.Terminal> entities);

	void updateTerminal(LastinfoResult.Terminal entity);

	void updateLastinfoTime(long timestamp);

	void updateTerminalDefend(String tid, int code);

	void updateTerminalAccTime(String tid, long timestamp);

	void updateTerminals(S4 s4);

	void updateTerminals(S5Res s5res);

	void updateTerminals(S6 s6);

	void updateTerminals(S7 s7);

	void updateTerminals(S8 s8);

	/**
	 * Selects the terminal tid. It is ignored unless that terminal is already cached.
	 */
	void updateTerminalSwitch(String tid);

	void updateTerminalAddress(String tid, String address);

	void updateTerminalName(String tid, String alias);

	/**
	 * In the implementation, true starts a new trace for a cached terminal built from its cached
	 * fix and the given one, and false discards its collected points.
	 */
	void updateTerminalTrace(Terminal entity, boolean isTrace);

	void stopTerminalAllTrace();

	String findDevid();

	String findVersionName();

	int findVersionCode();

	String findPackageName();

	long findLastinfoTime();

	int findTerminalsSize();

	Terminal findTerminalByTid(String tid);

	List<Terminal> findTerminalByDefend();

	Terminal findTerminalSwitch();

	List<Terminal> findTerminalAll();
	
	List<Trace> findTerminalsTrace();

	boolean isExists(String tid);

	Terminal findAccTerminal();
	
	/**
	 * In the implementation, each of these three returns true at most once per load, because
	 * reading a true flag clears it.
	 */
	boolean isShowLogin();

	boolean isShowSettings();

	boolean isShowHelp();

	boolean isShowLocate();
	
	void addTerminal(Terminal terminal);
	
	void deleteTerminal(String tid);
	
	void updateShowLocate(boolean show);

	User findUser();

	void onLoad(Context context);

	void onSave(Context context);

}
