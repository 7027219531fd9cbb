/*
 * Static entry point that keeps one InstallWakeUpManager for the whole process and passes install
 * and wake-up queries to it. init must run first: it builds the manager from an appKey, given
 * directly or read from manifest meta-data, and sets the initialized flag. destory releases the
 * manager and clears the flag, so init can run again. getInstall lets only the first call reach
 * the manager, using flags in the FM_config preferences. getWakeUp filters the launching Intent's
 * URI by host before passing it on. Most rejected cases answer the listener with null data and an
 * Error code.
 */
package com.fm.openinstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fm.openinstall.util.DeviceInfo;
import com.fm.openinstall.util.Logger;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.Error;
import com.fm.openinstall.request.InstallWakeUpManager;

import java.util.HashSet;

/**
 * App尚未安装时在应用商店下载，并且第一次初始化SDK时，提供渠道参数或者自定义数据
 * App被拉起时，提供OpenInstall服务端保存的安装携带数据
 * 使用该方法前，必须使用init方法进行初始化
 */
public class OpenInstall {

    /**
     * Shared by all calls. init sets it only when it is null, and destory clears it.
     */
    private static InstallWakeUpManager manager;
    /**
     * volatile so that a value written by init or destory on one thread is seen by others. It only
     * blocks a second init; it does not stop use before init.
     */
    private static volatile boolean initialized = false;
    /**
     * Intents that getWakeUp has already processed, so a repeated call for the same launch gets no
     * second callback. Only Intents that carry a URI are added.
     */
    private static HashSet handledIntents = new HashSet();

    // ========================== 基础初始化 ==========================

    /**
     * 初始化OpenInstall，使用此方法初始化时，appkey必须在manifest中配置
     *
     * @param context 应用上下文
     */
    public static void init(Context context) {
        // Only the source of the appKey differs from the two-argument form. If the meta-data value
        // comes back null or empty, that form throws IllegalArgumentException.
        DeviceInfo.getInstance();
        String appKey = DeviceInfo.getMetaData(context, "com.openinstall.APP_KEY");
        init(context, appKey);
    }

    /**
     * 初始化OpenInstall
     *
     * @param context 应用上下文
     * @param appKey  appKey
     */
    public static void init(Context context, String appKey) {
        // A repeat call only logs a warning. It neither replaces the appKey nor throws.
        if (initialized) {
            Logger.warn("不能重复初始化OpenInstall");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appKey不能为空");
        }
        // The application context is stored rather than the caller's, so the manager is not tied
        // to one Activity.
        if (manager == null) {
            manager = new InstallWakeUpManager(context.getApplicationContext(), appKey);
        }
        initialized = true;
    }

    // ========================== 辅助方法 ==========================

    /**
     * 设置调试模式
     *
     * @param enable 开关
     */
    public static void setDebug(boolean enable) {
        Logger.debug = enable;
    }

    // ========================== 渠道安装 ==========================

    /**
     * App每次安装后第一次打开时调用，通过此方法获取渠道信息和自定义数据
     *
     * @param activity 应用首页上下文
     * @param appListener 渠道安装数据回调，成功时参数1有效
     */
    public static void getInstall(Activity activity, AppInstallListener appListener) {
        // FM_first defaults to true, so a fresh preferences file takes the first branch once. The
        // flag is cleared right after the request starts, whatever its outcome, so a failed first
        // lookup is not retried by later calls.
        boolean firstInstall = activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getBoolean("FM_first", true);
        int repeatCount = activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).getInt("FM_repeat", 0);
        if (firstInstall) {
            // init must have run first, because manager is used here without a null check.
            manager.install(appListener);
            activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putBoolean("FM_first", false).apply();
            // FM_repeat is only incremented on this branch, once for each time the first-run path
            // runs against these preferences.
            activity.getSharedPreferences("FM_config", Context.MODE_PRIVATE).edit().putInt("FM_repeat", repeatCount + 1).apply();
        } else {
            Logger.log("getInstall : isn't first install");
            // Every later call answers NOT_INSTALL at once, on the caller's thread.
            Error error = new Error(Error.NOT_INSTALL, "");
            appListener.onInstallFinish(null, error);
        }
    }

    // ========================== 拉起页面 ==========================

    /**
     * App被拉起时，获取拉起数据，同一个Intent只处理一次
     *
     * @param activity    应用首页上下文
     * @param wakeUpListener 渠道拉起数据回调，成功时参数1有效
     */
    public static void getWakeUp(Activity activity, AppWakeUpListener wakeUpListener) {
        Intent intent = activity.getIntent();
        // A null Intent returns with no callback at all.
        if (intent == null) {
            return;
        }
        // An Intent already in the set also returns silently, so a second call for the same launch
        // gets nothing.
        if (handledIntents.contains(intent)) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            Logger.log("getWakeUp : uri is null");
            Error error = new Error(Error.NOT_LINK, "");
            wakeUpListener.onWakeUpFinish(null, error);
            return;
        } else {
            // Only Intents with a URI are recorded, so one without a URI is answered NOT_LINK on
            // every call.
            handledIntents.add(intent);
        }

        Logger.log("getWakeUp : uri = " + uri.toString());

        String host = uri.getHost();
        // This is a substring test on the host, so a subdomain of that host also passes. Other
        // hosts get NO_USE, but their Intent stays recorded.
        if (host != null && host.contains("appdata.example")) {
            manager.wakeUp(uri, wakeUpListener);
        } else {
            Logger.log("getWakeUp : the scheme host is " + host + ", OpenInstall don't parse it");
            Error error = new Error(Error.NO_USE, "");
            wakeUpListener.onWakeUpFinish(null, error);
        }
    }

    // ========================== 资源销毁 ==========================

    /**
     * App退出时调用
     */
    public static void destory() {
        // Clearing manager and the flag lets a later init build a fresh manager with a new appKey.
        if (manager != null) {
            manager.release();
        }
        manager = null;
        initialized = false;
    }
}
