/*
 * Binder interface with two calls, ending and answering the ringing call: Stub checks the
 * interface token, runs the call and writes its boolean back as an int, and Proxy sends the same
 * transaction codes to a remote binder.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the interface of the root-installed answer-call companion (R.raw.cc_phone), as its
 * AIDL compiler would have made it: the service binds it and answers or ends the ringing call
 * through it.
 */
public interface Ccphone extends IInterface {
	boolean endCall() throws RemoteException;

	boolean answerRingingCall() throws RemoteException;

	abstract class Stub extends Binder implements Ccphone {
		private static final String DESCRIPTOR = "com.android.internal.telephony.Ccphone";
		static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_answerRingingCall = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static Ccphone asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof Ccphone ? (Ccphone) local : new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_endCall && code != TRANSACTION_answerRingingCall)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			boolean result = code == TRANSACTION_endCall ? endCall() : answerRingingCall();
			reply.writeNoException();
			reply.writeInt(result ? 1 : 0);
			return true;
		}

		private static class Proxy implements Ccphone {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public boolean endCall() throws RemoteException {
				return call(TRANSACTION_endCall);
			}

			public boolean answerRingingCall() throws RemoteException {
				return call(TRANSACTION_answerRingingCall);
			}

			private boolean call(int code) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(code, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
