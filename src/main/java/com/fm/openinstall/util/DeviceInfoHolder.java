/*
 * Holds the DeviceInfo singleton, built when this class is first initialized.
 */
package com.fm.openinstall.util;

 final class DeviceInfoHolder {

	static final DeviceInfo INSTANCE = new DeviceInfo();

}
