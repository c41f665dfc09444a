/*
 * Stand-in for Google Play services' advertising ID service, for tests only: a Binder that answers
 * transaction 1 of com.google.android.gms.ads.identifier.internal.IAdvertisingIdService with the ID
 * it was given.
 */
package stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class PlayServicesAdIdService extends Binder {

	private final String id;

	public PlayServicesAdIdService(String id) {
		this.id = id;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != 1)
			return super.onTransact(code, data, reply, flags);
		data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
		reply.writeNoException();
		reply.writeString(id);
		return true;
	}
}
