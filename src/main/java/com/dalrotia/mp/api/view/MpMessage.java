/*
 * Records start-up events locally, opening a new DatabaseHelper for each call and closing it in
 * finally even if the insert throws. Both codes are written with the app-open kind, and only the
 * code tells them apart.
 */
package com.dalrotia.mp.api.view;

import android.content.Context;

import com.dalrotia.mp.api.database.DatabaseHelper;

/**
 * MP库的启动统计：记录启动事件（不发送任何数据）
 */
public class MpMessage {
	/** 设备信息（每个新渠道一次） */
	public static final int CODE_STATIC = 1;
	/** 每次启动 */
	public static final int CODE_DYNAMIC = 2;

	public static void onCreateMpStatic(Context context) {
		record(context, CODE_STATIC);
	}

	public static void onCreateMpDynamic(Context context) {
		record(context, CODE_DYNAMIC);
	}

	private static void record(Context context, int code) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.insertUserAppPopularityByAppOpenTime(context, code);
		} finally {
			helper.close();
		}
	}
}
