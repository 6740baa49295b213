/*
 * Helpers for tests that act as the host process. They reset the statics a real process start
 * would clear, lay the module APK where an install puts it, send Binder transactions to the
 * service, read descriptors it returns, read L's log ring, and catch System.exit. Tests call
 * newProcess after each case, and some also call it before re-running App.onCreate to simulate a
 * restart.
 */
package ashy.earl.magicshell;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import ashy.earl.bridge.L;
import ashy.earl.magicshell.inner.util.CrashRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** What a host does: lays the module where an install left it, and calls the service's binder. */
final class Host {
  /**
   * call writes this interface token at the head of every transaction's data, as AIDL-generated
   * stubs expect before the arguments.
   */
  static final String DESCRIPTOR = "ashy.earl.magicshell.IMagicShellService";

  /** A device starts each App in a new process: forget the statics the last one left. */
  static void newProcess() throws Exception {
    set(CrashRecorder.class, "sSelf", null);
    set(ShellPrefrence.class, "sSelf", null);
    set(L.class, "sLogs", new ArrayList<>());
    set(L.class, "sOffset", 0);
    set(L.class, "sLogCount", 150);
    set(L.class, "sToLogcat", false);
  }

  /**
   * Writes a static field by reflection whether or not it is private. With the null receiver,
   * field.set throws if name is an instance field.
   */
  private static void set(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** The stand-in module's APK, as module.jar in files/{dir}. */
  static File layModule(Context context, String dir) throws Exception {
    // REPLACE_EXISTING lets the same dir be laid twice. The resource /module.apk must be on the
    // test class path, or the stream is null and Files.copy throws.
    File jar = new File(context.getFilesDir(), dir + "/module.jar");
    jar.getParentFile().mkdirs();
    try (InputStream in = Host.class.getResourceAsStream("/module.apk")) {
      Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return jar;
  }

  /** Sends one transaction with the interface token; the reply is positioned after its header. */
  static Parcel call(IBinder binder, int code, Consumer<Parcel> args) throws RemoteException {
    // The data Parcel is recycled right after transact, but the reply is handed back unrecycled
    // for the caller to read. readException throws whatever exception the service wrote in place
    // of a result.
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    data.writeInterfaceToken(DESCRIPTOR);
    args.accept(data);
    binder.transact(code, data, reply, 0);
    data.recycle();
    reply.readException();
    return reply;
  }

  /** All the bytes behind a descriptor that came over Binder. */
  static byte[] read(ParcelFileDescriptor file) throws IOException {
    // Reads from the descriptor's current offset to the end of the file.
    return new FileInputStream(file.getFileDescriptor()).readAllBytes();
  }

  /** The messages in L's ring, oldest first. */
  static List<String> logs() {
    // Keeps only each entry's msg, in the order L.outputLogs walks the ring.
    List<String> messages = new ArrayList<>();
    L.outputLogs(log -> messages.add(log.msg));
    return messages;
  }

  /** Runs the code with System.exit refused, as the JVM must outlive it; tells whether it exited. */
  static boolean exits(Runnable code) {
    SecurityManager before = System.getSecurityManager();
    // Refuses only exitVM permissions and lets every other check pass, so the code runs normally
    // until it calls System.exit.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission permission) {
        if (permission.getName().startsWith("exitVM")) {
          throw new SecurityException("exitVM");
        }
      }
    });
    try {
      code.run();
      return false;
    } catch (SecurityException e) {
      return true;
    } finally {
      // The earlier manager is restored on every path, so later tests see the JVM's normal exit
      // behaviour.
      System.setSecurityManager(before);
    }
  }

  private Host() { }
}
