/*
 * One process-wide ConcurrentHashMap, reached through getSession, where any thread puts and reads
 * objects by string key. Null keys and values are rejected.
 */
package com.ximalaya.subting.android.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内共享的会话数据（各线程都可读写）
 */
public class Session extends ConcurrentHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final Session session = new Session();

	private Session() {
	}

	public static Session getSession() {
		return session;
	}
}
