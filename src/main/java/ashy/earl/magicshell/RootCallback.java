/*
 * Defines a binder callback with one call, reportModuleInfo, plus a stub that turns incoming
 * transaction code 1 into that call and a proxy that packs the call for a remote binder. Both
 * sides use the same descriptor string and a leading int flag that says whether a ModuleInfo
 * follows, so the two layouts must be changed together.
 */
package ashy.earl.magicshell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RootCallback extends IInterface {
	int reportModuleInfo(ModuleInfo module) throws RemoteException;

	abstract class RootCallbackStub extends Binder implements RootCallback {
		/**
		 * Returns the object found under the descriptor if queryLocalInterface gives a
		 * RootCallback, and otherwise wraps the binder in a proxy; null input gives null.
		 */
		public static RootCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface iin = obj
					.queryLocalInterface("ashy.earl.magicshell.IRootCallback");
			if (iin != null && iin instanceof RootCallback) {
				return (RootCallback) iin;
			} else {
				return new RootCallbackProxy(obj);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			// Answers the descriptor query so a caller can check which interface this binder
			// implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString("ashy.earl.magicshell.IRootCallback");
				return true;
			}
			case 1: {
				data.enforceInterface("ashy.earl.magicshell.IRootCallback");
				ModuleInfo moduleInfo = null;
				// A zero flag means the caller sent null, so reportModuleInfo receives null.
				if (0 != data.readInt()) {
					moduleInfo = ModuleInfo.CREATOR.createFromParcel(data);
				}
				int result = reportModuleInfo(moduleInfo);
				// The no-exception marker comes before the result, matching the proxy's
				// readException followed by readInt.
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}//end switch

			return super.onTransact(code, data, reply, flags);
		}

		private static class RootCallbackProxy implements RootCallback {
			private IBinder remote;

			RootCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public int reportModuleInfo(ModuleInfo moduleInfo)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("ashy.earl.magicshell.IRootCallback");
					if (moduleInfo != null) {
						_data.writeInt(1);
						moduleInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}

					// Flags 0 make this a blocking two-way call; readException rethrows a remote
					// error before the result is read.
					remote.transact(1, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				} finally {
					// Both parcels are obtained from a pool, so they are recycled in finally even
					// when the call throws.
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}//end RootCallbackStub
}
