/*
 * Posts wake-up report parameters, including the link and channel, to the wake-up stats endpoint
 * when run.
 */
package com.fm.openinstall.request;

import java.util.HashMap;

/**
 * 上报拉起统计
 */
final class WakeUpStatsRunnable implements Runnable {

	private HashMap params;

	WakeUpStatsRunnable(HashMap params) {
		this.params = params;
	}

	@Override
	public final void run() {
		String url = "https://appdata.example/stats/wakeup";
		HttpHelper.postCallback(url, this.params);
	}

}
