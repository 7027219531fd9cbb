/*
 * Asks the install endpoint for channel data on an executor thread. It then turns the
 * ApkSigningReader result into one onInstallFinish call on the main thread. A 0 code with a JSON
 * body yields AppData from keys c and d. An empty body gives NO_USE, and unparsable JSON gives
 * DATA_ERROR. A non-zero code is passed through as the Error code, with the body as the message.
 */
package com.fm.openinstall.request;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fm.openinstall.util.Logger;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发网络请求参数到getInstall API
 */
final class InstallRequestTask extends AsyncTask<Object, Void, Object> {

	private Map params;
	private AppInstallListener listener;

	InstallRequestTask(Map params, AppInstallListener listener) {
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected final Object doInBackground(Object[] objects) {
		String url  = "https://appdata.example/unbind/";
		return HttpHelper.requestInstall(url, this.params);
	}

	@Override
	protected final void onPostExecute(Object object) {
		ApkSigningReader response = (ApkSigningReader) object;
		// Unlike the local path in InstallWakeUpManager.install, a remote success sends no install
		// report.
		if (response.getCode() == 0) {//成功
			Logger.log("executeInstall : remote data = " + response.getBody());
			if (!TextUtils.isEmpty(response.getBody())) {
				try {
					JSONObject json = new JSONObject(response.getBody());
					AppData data = new AppData();
					// A missing key leaves that AppData field unset rather than failing.
					if (json.has("c")) {
						data.setChannel(json.getString("c"));
					}
					if (json.has("d")) {
						data.setData(json.getString("d"));
					}
					this.listener.onInstallFinish(data, null);
				} catch (JSONException ex) {
					Logger.log("executeInstall : remote data parse error");
					Error error = new Error(Error.DATA_ERROR, ex.toString());
					this.listener.onInstallFinish(null, error);
				}
			} else {//没有回传数据
				Logger.log("executeInstall : remote data is nothing, ignore it");
				Error error = new Error(Error.NO_USE, "");
				this.listener.onInstallFinish(null, error);
			}
		} else {//请求异常
			Logger.log("executeInstall : remote error = " + response.getBody());
			Error error = new Error(response.getCode(), response.getBody());
			this.listener.onInstallFinish(null, error);
		}
	}

}
