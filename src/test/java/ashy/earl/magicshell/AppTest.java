/*
 * Robolectric tests of App start-up and of the uncaught exception handler it installs. Both tests
 * check the crash records App writes under files/crash. The MainProcess shadow makes
 * ActivityManagerNative.getDefault answer getRunningAppProcesses with this pid under the app's
 * package, so App sees itself as running in its main process. Every test ends with
 * Host.newProcess, so singletons and L's statics from one test never leak into the next.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.MainProcess.class)
public class AppTest {
  /**
   * Robolectric builds App from the manifest and runs its onCreate before each test, so the cast
   * holds and the default handler is already installed.
   */
  private final App app = (App) RuntimeEnvironment.getApplication();
  private final File crashDir = new File(app.getFilesDir(), "crash");

  /** The host reports this process as the app's main process. */
  @Implements(ActivityManagerNative.class)
  public static class MainProcess {
    @Implementation protected static IActivityManager getDefault() {
      ActivityManager.RunningAppProcessInfo self =
          new ActivityManager.RunningAppProcessInfo("ashy.earl.magicshell", Process.myPid(), null);
      // The proxy answers every other IActivityManager method with null, so only
      // getRunningAppProcesses gives a usable result.
      return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
          new Class<?>[] {IActivityManager.class}, (proxy, method, args) ->
              "getRunningAppProcesses".equals(method.getName()) ? Collections.singletonList(self) : null);
    }
  }

  @After public void newProcess() throws Exception {
    Host.newProcess();
  }

  /**
   * Leaves a dump file in crash/nativeDump and then starts App again as a fresh process would.
   * onCreate must turn the dump into record crash_0 and delete the .dmp file.
   */
  @Test public void startTurnsNativeDumpIntoRecord() throws Exception {
    byte[] dump = "signal: 6\npid: 42\n".getBytes();
    File dmp = new File(crashDir, "nativeDump/1-42.dmp");
    Files.write(dmp.toPath(), dump);

    // Clearing the CrashRecorder and ShellPrefrence singletons makes onCreate rebuild them and
    // scan the crash dir again, instead of reusing the ones from Robolectric's start-up.
    Host.newProcess();
    app.onCreate();
    assertFalse(dmp.exists());
    String record = new String(Files.readAllBytes(new File(crashDir, "crash_0").toPath()));
    assertTrue(record.startsWith("crashType: native crash\n"));
    // The record holds the dump after this marker line as gzip data encoded in Base64, and
    // decoding and unzipping it must give back exactly the bytes that were written.
    String marker = "$SampleDev-dump-detail-gzip-base64ed$\n";
    String encoded = record.substring(record.indexOf(marker) + marker.length());
    byte[] gzip = Base64.getDecoder().decode(encoded);
    assertArrayEquals(dump, new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes());
  }

  @Test public void uncaughtExceptionCountsAndRecordsCrash() throws Exception {
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    // The handler ends with System.exit. Host.exits turns that call into a SecurityException, so
    // the JVM survives and the test learns that an exit was attempted.
    assertTrue(Host.exits(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"))));

    // The crash count saved in ShellPrefrence rises from 0 to 1.
    assertEquals(1, ShellPrefrence.get().getInt(ShellPrefrence.KEY_CRASH_COUNT, 0));
    String record = new String(Files.readAllBytes(new File(crashDir, "crash_0").toPath()));
    assertTrue(record.startsWith("crashType: jvm crash\n"));
    assertTrue(record.contains("java.lang.IllegalStateException: boom"));
  }
}
