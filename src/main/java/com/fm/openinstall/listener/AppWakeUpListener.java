package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * getWakeUp 的回调，由应用实现；成功时 appData 有效，失败时 error 有效
 */
public interface AppWakeUpListener {

	/**
	 * Both arguments are always passed; the one not in use is null.
	 */
	void onWakeUpFinish(AppData appData, Error error);
}
