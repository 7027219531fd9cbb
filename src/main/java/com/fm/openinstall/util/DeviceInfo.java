/*
 * Static helpers that read app and device facts on Android: manifest meta-data values, Build
 * fields with local IP addresses, the string stored in the installed APK's signing data, and
 * network connectivity. The singleton from getInstance is held by DeviceInfoHolder; the helpers
 * are static and do not need it.
 */
package com.fm.openinstall.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;

import com.fm.openinstall.request.ApkSigningReader;

/**
 * 设备工具
 */
public final class DeviceInfo {
	/** 单例 */
	public static final DeviceInfo getInstance() {
		return DeviceInfoHolder.INSTANCE;
	}

	/**
	 * 构造函数，供 DeviceInfoHolder 创建单例
	 */
	DeviceInfo() {

	}

	/**
	 * 获取 meta-data 值
	 * @param key metaKey
	 * @return metaValue
	 */
	public static String getMetaData(Context context, String key) {
		// Returns null for a null context, an unknown package, a missing meta-data bundle or no
		// value under key.
		if (context == null) {
			return null;
		}
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			Bundle data = null;
			if (info != null) {
				data = info.metaData;
			}

			String value = null;
			if (data != null) {
				value = data.getString(key);
			}
			return value;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Get device info.
	 * Contains the OS version, the Device model, the build ID, the build display, the OS brand, the IP address.
	 * @return IdentityHashMap
	 */
	public static Map getDeviceInfo() {
		// Literal keys such as "model" are interned, so a second put of the same literal
		// overwrites; only the "ip" entries use new instances.
		IdentityHashMap info = new IdentityHashMap();
		// OS version.
		info.put("version", Build.VERSION.RELEASE);
		// Device model.
		try {
			// Each Build read falls back to an empty string if it throws; version is read without
			// such a fallback.
			info.put("model", Build.MODEL);
		} catch (Exception e) {
			info.put("model", "");
		}
		// Build ID.
		try {
			info.put("buildId", Build.ID);
		} catch (Exception e) {
			info.put("buildId", "");
		}
		// Build display.
		try {
			info.put("buildDisplay", Build.DISPLAY);
		} catch (Exception e) {
			info.put("buildDisplay", "");
		}
		// OS brand.
		try {
			info.put("brand", Build.BRAND);
		} catch (Exception e) {
			info.put("brand", "");
		}

		// IP address.
		putNetworkAddresses(info);
		return info;
	}

	// IP address.
	private static void putNetworkAddresses(IdentityHashMap info) {
		// A SocketException ends the scan silently, keeping any addresses already added.
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
				Enumeration addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress intfAddress = (InetAddress) addrs.nextElement();
					// Loopback addresses are skipped; IPv4 and IPv6 addresses of every other
					// interface are all added.
					if (!intfAddress.isLoopbackAddress() ) {
						// 新的 String 实例，使每个地址在 IdentityHashMap 中占一个独立的键
						String ipAddr = new String("ip");
						info.put(ipAddr, intfAddress.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
		}
	}

	/**
	 * 从 apk 签名信息中读取字符串
	 * @return String
	 */
	public static String readSignatureBlock(Context context){
		FileChannel randomAccessFileChannel = null;
		try {
			// Opens the installed APK file read-only; the channel is closed in finally even when
			// parsing throws.
			String sourceDir = context.getApplicationInfo().sourceDir;
			randomAccessFileChannel = new RandomAccessFile(sourceDir, "r").getChannel();

			byte[] code = ApkSigningReader.readSigningBlock(randomAccessFileChannel).getSignature();
			// The bytes are decoded as UTF-8; a null result, a missing file or any IOException all
			// give null.
			if(code != null) {
				return new String(code, "UTF-8");
			} else {
				return null;
			}

		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if(randomAccessFileChannel != null) {
					randomAccessFileChannel.close();
				}
			} catch (IOException e) {
				// 关闭失败时忽略
			}
		}
	}

	/** 检测网络是否可用 */
	public static boolean isNetworkAvailable(Context context) {
		// With a null context the network is reported available without any check.
		if (context != null) {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo is null when no network is active, which counts as unavailable.
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnectedOrConnecting()) {
				return true;
			}
			return false;
		}
		return true;
	}

}
