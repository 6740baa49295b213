/*
 * Binder interface of the shell service, with a Stub that unpacks incoming transactions into calls
 * on the implementation. Each numbered code checks the interface token, reads its arguments from
 * data, calls one method, then writes a no-exception header and any result to reply. Nullable
 * objects travel behind an int marker: 1 followed by the fields, or 0 alone.
 */
package ashy.earl.magicshell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IMagicShellService extends IInterface {
  int getVersion();

  IBinder getModule(String name);

  void setDebugMode(boolean debugMode);

  int install(ModuleInfo info) throws RemoteException;

  void registerCallback(RootCallback callback);

  CrashInfo getModuleRecord(int lastIndex);

  /**
   * Subclasses supply the six methods; attachInterface lets queryLocalInterface return this object
   * to callers in the same process.
   */
  abstract class Stub extends Binder implements IMagicShellService {
    public Stub() {
      attachInterface(this, "ashy.earl.magicshell.IMagicShellService");
    }

    @Override public IBinder asBinder() {
      return this;
    }

    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // Codes: 1 getVersion, 2 getModule, 3 setDebugMode, 4 install, 5 registerCallback, 6
      // getModuleRecord; a sender must write the arguments in the order read here.
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("ashy.earl.magicshell.IMagicShellService");
          return true;
        case 1: {
          data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
          int _result = getVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 2: {
          data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
          IBinder _result = getModule(data.readString());
          reply.writeNoException();
          reply.writeStrongBinder(_result);
          return true;
        }
        case 3: {
          data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
          // Booleans arrive as ints, and any nonzero value means true.
          setDebugMode(data.readInt() != 0);
          reply.writeNoException();
          return true;
        }
        case 4: {
          data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
          // A leading 0 means install receives null.
          int _result = install(data.readInt() != 0 ? ModuleInfo.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case 5: {
          data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
          // The raw binder is turned into a RootCallback interface before registerCallback sees
          // it.
          registerCallback(RootCallback.RootCallbackStub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }
        case 6: {
          data.enforceInterface("ashy.earl.magicshell.IMagicShellService");
          CrashInfo info = getModuleRecord(data.readInt());
          reply.writeNoException();
          // The reply uses the same null convention: 1 followed by the fields, or just 0.
          if (info != null) {
            reply.writeInt(1);
            info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
      }
      // Any other code gets Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
