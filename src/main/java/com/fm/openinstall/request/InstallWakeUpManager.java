/*
 * Does the work behind OpenInstall's install and wake-up calls, sharing one appKey, application
 * context and thread pool. install first tries channel data that DeviceInfo reads from the APK. It
 * asks the server only when there is none, or when that data has an m entry. wakeUp reads the
 * launch URI's path, then either decodes channel data from it or asks the server to resolve a
 * short code. Server requests run as AsyncTasks on the pool and stats reports as Runnables on it.
 * Locally found install data and most wake-up outcomes are reported to the stats endpoints.
 */
package com.fm.openinstall.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.fm.openinstall.util.DeviceInfo;
import com.fm.openinstall.util.Logger;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理getInstall、getWakeUp方法的请求发送
 */
public final class InstallWakeUpManager {

    private String appKey;
    private Context context;
    private ExecutorService executor;

    public InstallWakeUpManager(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        // Shared by the request tasks and the stats reports. Five threads let several of them run
        // at once.
        this.executor = Executors.newFixedThreadPool(5);
        DeviceInfo.getInstance();
    }

    // ========================== 渠道安装 ==========================

    /**
     * 获取渠道安装数据
     * 步骤：
     * 1.首先查看本地是否有，有就上报并返回数据，没有再联网请求
     *
     * @param listener 渠道安装数据回调，成功时参数1有效
     */
    public final void install(AppInstallListener listener) {
        // If this is empty or null, the request goes to the server instead.
        String localData = DeviceInfo.readSignatureBlock(context);
        if (TextUtils.isEmpty(localData)) {
            requestInstall(listener);
            return;
        }

        Logger.log("executeInstall : local data = " + localData);
        try {
            JSONObject json = new JSONObject(localData);
            // If there is an m entry, it is stored as FM_market and the server is still asked, so
            // the listener gets the server's result. Without it, FM_market is cleared and the
            // local c and d values answer at once, on the caller's thread.
            if (json.has("m")) {
                String marketData = json.getString("m");
                ApkSigningReader.savePreference(context, "FM_market", marketData);
                requestInstall(listener);
            } else {
                ApkSigningReader.savePreference(context, "FM_market", "");
                AppData data = new AppData();
                if (json.has("c")) {
                    data.setChannel(json.getString("c"));
                }
                if (json.has("d")) {
                    data.setData(json.getString("d"));
                }
                listener.onInstallFinish(data, null);
                //上报安装统计
                reportInstall(data.getChannel());
            }
        } catch (JSONException ex) {
            Logger.log("executeInstall : local data parse error ");
            // This local parse failure does not keep the exception text, unlike the remote and
            // wake-up paths.
            Error error = new Error(Error.DATA_ERROR, "");
            listener.onInstallFinish(null, error);
        }
    }

    /**
     * 请求安装数据，步骤：
     * 1.组装注册信息
     * 2.发送服务器请求
     * 3.解析数据，处理异常，回调数据
     *
     * @param listener 渠道安装数据回调，成功时参数1有效
     */
    private void requestInstall(AppInstallListener listener) {
        // Checked before building parameters, so an offline device gets NETWORK_NULL synchronously
        // and no task is queued.
        if (!DeviceInfo.isNetworkAvailable(context)) {
            Error error = new Error(Error.NETWORK_NULL, "network unavailable");
            listener.onInstallFinish(null, error);
            return;
        }

        // Device fields from DeviceInfo, plus appKey, package name and platform, form the request
        // parameters.
        Map params = DeviceInfo.getDeviceInfo();
        String pkgName = context.getPackageName();
        params.put("appKey", this.appKey);
        params.put("pkg", pkgName);
        params.put("platform", "android");

        InstallRequestTask task = new InstallRequestTask(params, listener);
        // Runs on this manager's pool. The listener is called later, from the task's
        // onPostExecute.
        task.executeOnExecutor(this.executor);
    }

    // ========================== 拉起页面 ==========================

    /**
     * 处理由平台渠道Scheme拉起App等业务逻辑
     * 步骤：
     * 1.解析Scheme
     * 2.如果Scheme是平台注册短链，则进行服务器请求唤醒数据
     * 3.如果Scheme是渠道链接，则直接从Scheme中获取渠道和自定义数据
     * 4.汇总请求唤醒数据，返回回调
     *
     * @param uri      由Scheme传递的渠道和自定义数据
     * @param listener 渠道拉起数据回调，成功时参数1有效
     */
    public final void wakeUp(Uri uri, final AppWakeUpListener listener) {
        final String url = uri.toString();
        Logger.log("executeLink : uri.getPath() = " + uri.getPath());

        // Example: path /h/X gives segments [h, X] and a server lookup, while /c/X decodes X
        // locally. /h or /c with any other segment count answers an empty AppData. Any other first
        // segment, or none, gets NO_USE and no report.
        List<String> pathSegments = uri.getPathSegments();
        if (null == pathSegments || pathSegments.size() <= 0) {
            Logger.log("executeLink : scheme don't match OpenInstall");
            Error error = new Error(Error.NO_USE, "");
            listener.onWakeUpFinish(null, error);
            return;
        }

        final String first = pathSegments.get(0);
        // Matched case-insensitively, so /H/X takes this branch too.
        if (first.equalsIgnoreCase("h")) {//短链接
            if (pathSegments.size() == 2) {
                // Only the short-code lookup needs the network; the c branch works offline.
                if (!DeviceInfo.isNetworkAvailable(context)) {
                    Error error = new Error(Error.NETWORK_NULL, "network unavailable");
                    listener.onWakeUpFinish(null, error);
                    return;
                }

                // The second segment is appended as given. The full original URI goes to the task
                // so the stats report can record it.
                String decodeUrl = "https://appdata.example/decode/" + pathSegments.get(1);

                HashMap params = new HashMap();
                String pkgName = context.getPackageName();
                params.put("appKey", this.appKey);
                params.put("pkg", pkgName);
                params.put("platform", "android");

                WakeUpRequestTask requestTask = new WakeUpRequestTask(this, decodeUrl, params, listener, url);
                requestTask.executeOnExecutor(executor);
            } else {
                // A short-link path with the wrong segment count still succeeds, with no channel
                // or data, and is reported with an empty channel.
                AppData data = new AppData();
                listener.onWakeUpFinish(data, null);
                reportWakeUp("", url);
            }
        } else if (first.equalsIgnoreCase("c")) {//渠道链接
            if (pathSegments.size() == 2) {
                String localData;
                try {
                    // Decoded as URL-safe Base64, then read as UTF-8 text that should be a JSON
                    // object with optional c and d keys.
                    localData = new String(Base64.decode(pathSegments.get(1), Base64.URL_SAFE), Charset.forName("UTF-8"));
                } catch (IllegalArgumentException e) {
                    // Not valid Base64: left empty, so the parse below gives DATA_ERROR.
                    localData = "";
                }
                Logger.log("executeLink : local data = " + localData);
                try {
                    JSONObject json = new JSONObject(localData);
                    AppData data = new AppData();
                    if (json.has("c")) {
                        data.setChannel(json.getString("c"));
                    }
                    if (json.has("d")) {
                        data.setData(json.getString("d"));
                    }
                    listener.onWakeUpFinish(data, null);
                    //上报拉起统计
                    reportWakeUp(data.getChannel(), url);
                } catch (JSONException e) {
                    Logger.log("executeLink : local data parse error");
                    Error error = new Error(Error.DATA_ERROR, e.toString());
                    listener.onWakeUpFinish(null, error);
                    // Parse failures are still reported, with an empty channel.
                    reportWakeUp("", url);
                }
            } else {
                AppData data = new AppData();
                listener.onWakeUpFinish(data, null);
                reportWakeUp("", url);
            }
        } else {
            Logger.log("executeLink : scheme don't match OpenInstall");
            Error error = new Error(Error.NO_USE, "");
            listener.onWakeUpFinish(null, error);
        }
    }

    // ========================== 上报统计 ==========================

    /**
     * 上报拉起统计
     *
     * @param channelCode 渠道编号
     * @param uri         拉起链接
     */
    void reportWakeUp(String channelCode, String uri) {

        HashMap params = new HashMap();
        String pkgName = context.getPackageName();
        params.put("appKey", this.appKey);
        params.put("pkg", pkgName);
        params.put("platform", "android");
        params.put("url", uri);
        // A null channel becomes the empty string, so the parameter is always present.
        String code = channelCode == null ? "" : channelCode;
        params.put("channelCode", code);

        // Nothing waits for this report; it simply runs on the shared pool.
        executor.execute(new WakeUpStatsRunnable(params));
    }

    /**
     * 上报安装统计
     *
     * @param channelCode 渠道编号
     */
    private void reportInstall(String channelCode) {

        HashMap params = new HashMap();
        String pkgName = context.getPackageName();
        params.put("appKey", this.appKey);
        params.put("pkg", pkgName);
        params.put("platform", "android");
        String code = channelCode == null ? "" : channelCode;
        params.put("channelCode", code);

        executor.execute(new InstallStatsRunnable(params));
    }

    // ========================== 资源销毁 ==========================

    /**
     * App退出时调用
     */
    public final void release() {
        // The context is dropped and the executor shut down; queued reports still run. The appKey
        // stays.
        this.context = null;
        this.executor.shutdown();
    }
}
