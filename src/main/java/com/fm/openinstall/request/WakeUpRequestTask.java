/*
 * Resolves a short-link code against the server on the manager's executor. It then turns the
 * ApkSigningReader result into one onWakeUpFinish call on the main thread, plus a wake-up report
 * sent through the manager. A 0 code with a JSON body gives AppData from keys c and d. A parse
 * failure gives DATA_ERROR, and a non-zero code passes through as the Error. Both of these failure
 * cases report an empty channel.
 */
package com.fm.openinstall.request;

import android.os.AsyncTask;

import com.fm.openinstall.util.Logger;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发送getWakeUp相关参数到API
 */
final class WakeUpRequestTask extends AsyncTask<Object, Void, Object> {

	private String url;
	private HashMap params;
	private AppWakeUpListener listener;
	private String link;
	/**
	 * Kept so the report reuses the manager's appKey, context and pool.
	 */
	private InstallWakeUpManager manager;

	WakeUpRequestTask(InstallWakeUpManager manager, String url, HashMap params, AppWakeUpListener listener, String link) {
		this.manager = manager;
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.link = link;
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		return HttpHelper.requestLink(this.url, this.params);
	}

	@Override
	protected final void onPostExecute(Object object) {
		ApkSigningReader response = (ApkSigningReader) object;
		if (response.getCode() == 0) {//成功
			Logger.log("executeLink : remote data = " + response.getBody());
			try {
				// There is no empty-body check here, unlike in InstallRequestTask. An empty body
				// fails to parse and becomes DATA_ERROR.
				JSONObject json = new JSONObject(response.getBody());
				AppData data = new AppData();
				if (json.has("c")) {
					data.setChannel(json.getString("c"));
				}
				if (json.has("d")) {
					data.setData(json.getString("d"));
				}
				this.listener.onWakeUpFinish(data, null);
				//上报拉起统计
				this.manager.reportWakeUp(data.getChannel(), this.link);
			} catch (JSONException e) {
				Error error = new Error(Error.DATA_ERROR, e.toString());
				this.listener.onWakeUpFinish(null, error);
				this.manager.reportWakeUp("", this.link);
			}
		} else {//请求异常
			Logger.log("executeLink : remote error = " + response.getBody());
			Error error = new Error(response.getCode(), response.getBody());
			this.listener.onWakeUpFinish(null, error);
			this.manager.reportWakeUp("", this.link);
		}
	}
	
}
