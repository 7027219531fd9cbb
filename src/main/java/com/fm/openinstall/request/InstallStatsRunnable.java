/*
 * Posts install-report parameters to the install stats endpoint when run on the manager's
 * executor.
 */
package com.fm.openinstall.request;

import java.util.HashMap;

/**
 * 上报安装统计信息
 */
final class InstallStatsRunnable implements Runnable {

	private HashMap params;

	InstallStatsRunnable(HashMap params) {
		this.params = params;
	}

	@Override
	public final void run() {
		String url = "https://appdata.example/stats/install";
		HttpHelper.postCallback(url, this.params);
	}

}
