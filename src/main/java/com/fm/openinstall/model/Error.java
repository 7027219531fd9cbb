/*
 * Carries the integer code and message handed to install and wake-up listeners on failure. The
 * constants name codes 1 to 7, but the constructor keeps any int and any message unchecked.
 */
package com.fm.openinstall.model;

/**
 * getInstall、getWakeUp 失败时回调的错误码和信息
 */
public class Error {

	/** 不是安装后的第一次调用 */
	public static final int NOT_INSTALL = 1;
	/** 拉起的 Intent 没有链接 */
	public static final int NOT_LINK = 2;
	/** 没有可用的数据 */
	public static final int NO_USE = 3;
	/** 网络不可用 */
	public static final int NETWORK_NULL = 4;
	/** 数据解析错误 */
	public static final int DATA_ERROR = 5;
	/** 服务器返回错误 */
	public static final int FAILURE = 6;
	/** 请求异常 */
	public static final int EXCEPTION = 7;

	private int errorCode;
	private String errorMsg;

	public Error(int code, String msg) {
		this.errorCode = code;
		this.errorMsg = msg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
