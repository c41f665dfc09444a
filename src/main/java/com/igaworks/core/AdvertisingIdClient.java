package com.igaworks.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising ID from Google Play services' advertising ID service.
 */
public class AdvertisingIdClient {

	private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private static final String SERVICE_PACKAGE = "com.google.android.gms";
	private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private static final int TRANSACTION_GET_ID = 1;

	public static final class AdInfo {
		private final String id;

		public AdInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public interface ADIDCallbackListener {
		public void onResult(AdInfo adInfo);
	}

	/**
	 * Blocks until the service answers, for at most 3 s to connect, so never call it on the main
	 * thread, which delivers the connection. Gives null when Play services is absent, connects with
	 * no binder, or the call fails.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) {
		final IBinder[] binder = new IBinder[1];
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				connected.countDown();
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			return null;

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			if(!connected.await(3000, TimeUnit.MILLISECONDS) || binder[0] == null)
				return null;
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			binder[0].transact(TRANSACTION_GET_ID, data, reply, 0);
			reply.readException();
			String id = reply.readString();
			return id == null ? null : new AdInfo(id);
		} catch (Exception e) {
			return null;
		} finally {
			reply.recycle();
			data.recycle();
			context.unbindService(connection);
		}
	}
}
