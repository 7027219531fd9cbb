/*
 * Plain holder for an install or wake-up result's channel code and custom data; both start null
 * and are set without checks.
 */
package com.fm.openinstall.model;

/**
 * 渠道安装或拉起时携带的渠道编号和自定义数据
 */
public class AppData {

	private String channel;
	private String data;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
