package com.igaworks.core;

import android.content.Context;

/**
 * Looks the advertising ID up once per process and keeps it.
 */
public class DeviceIDManger {

	private static DeviceIDManger deviceIDManger;
	private volatile AdvertisingIdClient.AdInfo adInfo;

	public static synchronized DeviceIDManger getInstance(Context context) {
		if(deviceIDManger == null)
			deviceIDManger = new DeviceIDManger();
		return deviceIDManger;
	}

	/**
	 * With an ID read before, calls the listener with it and returns it. Otherwise returns null and
	 * reads it on a new thread, which calls the listener once with it, or with null when there is
	 * none.
	 */
	public AdvertisingIdClient.AdInfo getAndroidADID(final Context context, final AdvertisingIdClient.ADIDCallbackListener listener) {
		AdvertisingIdClient.AdInfo known = adInfo;
		if(known != null) {
			listener.onResult(known);
			return known;
		}

		new Thread() {
			public void run() {
				AdvertisingIdClient.AdInfo found = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if(found != null)
					adInfo = found;
				listener.onResult(found);
			}
		}.start();
		return null;
	}
}
