/*
 * Stand-in for the plug-in module's entry class, which MagicShellService loads from the module APK.
 * On the JVM, ModuleClassLoader can't read dex and finds this class through its parent, the test
 * class path. It answers as a module does: its manifest's versionCode, one binder per name, the log
 * flag it was given, and the service's life.
 */
package ashy.earl.module;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import ashy.earl.bridge.L;
import ashy.earl.bridge.ModuleInterface;

import java.util.HashMap;
import java.util.Map;

public class ModuleManager implements ModuleInterface {
  /** The versionCode of stubs/module/AndroidManifest.xml. */
  private static final int VERSION = 3;

  private final Map<String, IBinder> modules = new HashMap<>();
  private int logFlag;
  private Context context;

  @Override public synchronized IBinder getModule(String name) {
    IBinder binder = modules.get(name);
    if (binder == null) {
      Binder named = new Binder();
      named.attachInterface(null, name);
      binder = named;
      modules.put(name, binder);
    }
    return binder;
  }

  @Override public int getVersion() {
    return VERSION;
  }

  @Override public void setLogFlag(int flag) {
    logFlag = flag;
    L.d(TAG, "setLogFlag:%d", logFlag);
  }

  @Override public void serviceOnCreate(Context ctx) {
    context = ctx;
    L.d(TAG, "serviceOnCreate:%s", context);
  }

  @Override public void serviceOnDestory() {
    L.d(TAG, "serviceOnDestory:%s", context);
    context = null;
    modules.clear();
  }
}
