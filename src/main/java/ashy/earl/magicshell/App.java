/*
 * Application start-up: it records the singleton, starts crash recording, and in the main process
 * only installs a handler that counts JVM crashes. It also works out once whether SELinux lets
 * this app execute files from its files directory.
 */
package ashy.earl.magicshell;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.SELinux;

import ashy.earl.magicshell.inner.util.CrashRecorder;
import ashy.earl.magicshell.inner.util.NativeLibInstaller;

import java.io.File;

public class App extends Application {
  @SuppressLint("StaticFieldLeak")
  private static App sInstance;
  private static boolean sSeLinuxAllowed;

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
    CrashRecorder.init(this);

    // The process name is looked up from the pid, so the app's other processes skip the handler.
    String processName = NativeLibInstaller.getProcessName(android.os.Process.myPid());
    if ("ashy.earl.magicshell".equals(processName)) {
      setupCrashHandler();
    }

    // Below API 18, or with SELinux off or permissive, execution counts as allowed; otherwise the
    // policy is asked whether this process's context may execute files labelled like the files
    // directory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        && SELinux.isSELinuxEnabled()
        && SELinux.isSELinuxEnforced()) {
      File filesDir = getFilesDir();
      sSeLinuxAllowed = SELinux.checkSELinuxAccess(
          SELinux.getContext(),
          SELinux.getFileContext(filesDir.getPath()),
          "file",
          "execute");
    }
    else {
      sSeLinuxAllowed = true;
    }
  }

  private void setupCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        // The count is committed before the process exits, since saveInt writes synchronously.
        saveCrashCount();
        CrashRecorder.get().newJvmCrash(t, e);
        System.exit(0);
      }

      private void saveCrashCount() {
        ShellPrefrence self = ShellPrefrence.get(getApplicationContext());
        self.saveInt(ShellPrefrence.KEY_CRASH_COUNT,
            self.getInt(ShellPrefrence.KEY_CRASH_COUNT, 0) + 1);
      }
    });
  }

  public static App getInstance() {
    return sInstance;
  }

  public static boolean isSeLinuxAllowed() {
    return sSeLinuxAllowed;
  }
}
