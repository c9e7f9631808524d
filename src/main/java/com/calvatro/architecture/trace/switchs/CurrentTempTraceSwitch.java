/*
 * Keeps a per-thread table of switches that decides whether each log type may be recorded on the
 * current thread. setSwitch and the off helpers write entries, creating the thread's table on
 * first use. record reads the table and treats a missing table or missing entry as enabled. remove
 * empties the table again.
 */
package com.calvatro.architecture.trace.switchs;

import com.calvatro.architecture.trace.constant.LogType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务逻辑线程切换器
 *
 */
public class CurrentTempTraceSwitch {
	private static final Logger logger = LoggerFactory.getLogger(CurrentTempTraceSwitch.class);
	
	/**
	 * Each thread sees only its own map, so switches set while handling one task stay on that
	 * thread until remove empties them.
	 */
	static final ThreadLocal<Map<LogType,Boolean>> switchContextMap = new ThreadLocal<>();

	/**
	 * 判断当前是否允许打印日志
	 */
	public static boolean record(LogType logType) {
		Map<LogType, Boolean> switchMap = CurrentTempTraceSwitch.switchContextMap.get();
		// A thread that never set a switch logs every type by default.
		if(null==switchMap || switchMap.isEmpty()){
			return true;
		}
		if(!switchMap.containsKey(logType)){
			return true;
		}
		return switchMap.get(logType);
	}


	public static void setSwitch(LogType logType, Boolean switchValue) {
		Map<LogType, Boolean> switchMap = CurrentTempTraceSwitch.switchContextMap.get();
		if(null == switchMap) {
			// Creates the map first, so the get() on the next put cannot return null.
			switchContextReset();
		}
		switchContextMap.get().put(logType, switchValue);
	}

	public static void remove() {
		// Keeps the now-empty map attached to the thread, so record then returns true for every
		// type.
		switchContextReset();
	}

	public static void offSOA() {
		setSwitch(LogType.SOA,false);
	}
	public static void offDB() {
		setSwitch(LogType.DB,false);
	}
	public static void offOCACHE() {
		setSwitch(LogType.OCACHE,false);
	}
	public static void offTOMCAT() {
		setSwitch(LogType.TOMCAT,false);
	}
	public static void offMQ() {
		setSwitch(LogType.MQ,false);
	}
	public static void offSHARDINGJDBC() {
		setSwitch(LogType.SHARDINGJDBC,false);
	}
	public static void offMVC() {
		setSwitch(LogType.MVC,false);
	}
	public static void offASPECT() {
		setSwitch(LogType.ASPECT,false);
	}
	public static void offCLOUD() {
		setSwitch(LogType.CLOUD,false);
	}

	// 当前线程无开关表时新建，否则清空已有表
	private static void switchContextReset() {
		if(null == switchContextMap.get()) {
			Map<LogType, Boolean> map = new HashMap<>();
			switchContextMap.set(map);
		} else {
			switchContextMap.get().clear();
		}
	}


}
