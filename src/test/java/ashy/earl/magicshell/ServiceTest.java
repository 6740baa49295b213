/*
 * Tests MagicShellService through its binder and broadcasts. Transaction codes are 1 for version,
 * 2 for a module binder by name, 3 for debug logcat echo, 4 for installing a ModuleInfo, and 6 for
 * the nth crash record. Each test binds a fresh service over the same app files. Host.layModule
 * puts the stub module into files/module-N before binding when a test needs one. Other tests cover
 * the crash-count fallback to the second module dir, and the log, crash output and package-added
 * broadcasts.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import ashy.earl.bridge.L;
import ashy.earl.magicshell.inner.util.CrashRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  private final App app = (App) RuntimeEnvironment.getApplication();

  @After public void newProcess() throws Exception {
    Host.newProcess();
  }

  /**
   * Each call builds and creates a new service instance, so tests that bind twice get two services
   * sharing files, prefs and statics.
   */
  private IBinder bind() {
    return Robolectric.buildService(MagicShellService.class).create().get().onBind(new Intent());
  }

  /**
   * The last count messages of L's ring, oldest first. It throws if fewer than count are logged.
   */
  private static List<String> lastLogs(int count) {
    List<String> all = Host.logs();
    return all.subList(all.size() - count, all.size());
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void moduleFollowsServiceLife() throws Exception {
    Host.layModule(app, "module-1");
    // Creating the service loads module-1 and passes onCreate and then the log flag to the module.
    // The stub ModuleManager logs these as its last two lines, and destroy adds serviceOnDestory.
    ServiceController<MagicShellService> service = Robolectric.buildService(MagicShellService.class).create();
    List<String> created = lastLogs(2);
    assertTrue(created.get(0).startsWith("serviceOnCreate:ashy.earl.magicshell.MagicShellService"));
    assertEquals("setLogFlag:7", created.get(1));

    service.destroy();
    assertTrue(lastLogs(1).get(0).startsWith("serviceOnDestory:"));
  }

  @Test public void tooManyCrashesClearFirstDirAndLoadTheOther() throws Exception {
    Host.layModule(app, "module-1");
    Host.layModule(app, "module-2");
    ShellPrefrence prefs = ShellPrefrence.get(app);
    // A saved crash count of 10 makes the service give up on module-1. It empties that dir, loads
    // module-2 (version 3), flips KEY_USING_DIR_1 to false and resets the count to 0.
    prefs.saveInt(ShellPrefrence.KEY_CRASH_COUNT, 10);

    IBinder binder = bind();
    assertEquals(0, new File(app.getFilesDir(), "module-1").list().length);
    assertEquals(3, Host.call(binder, 1, data -> { }).readInt());
    assertFalse(prefs.getBoolean(ShellPrefrence.KEY_USING_DIR_1, true));
    assertEquals(0, prefs.getInt(ShellPrefrence.KEY_CRASH_COUNT, -1));
  }

  @Test public void versionAndModuleWithAndWithoutModule() throws Exception {
    IBinder none = bind();
    // With no module laid, version reads -1 and every module name gives a null binder.
    assertEquals(-1, Host.call(none, 1, data -> { }).readInt());
    assertNull(Host.call(none, 2, data -> data.writeString("shell")).readStrongBinder());

    Host.layModule(app, "module-1");
    IBinder binder = bind();
    assertEquals(3, Host.call(binder, 1, data -> { }).readInt());
    // The stub module gives each binder its name as interface descriptor, so "shell" comes back
    // from getInterfaceDescriptor.
    IBinder shell = Host.call(binder, 2, data -> data.writeString("shell")).readStrongBinder();
    assertEquals("shell", shell.getInterfaceDescriptor());
  }

  @Test public void debugModeEchoesToLogcatAndDumpsOnce() throws Exception {
    IBinder binder = bind();
    ShadowLog.clear();
    // Sending 1 twice turns on logcat echo but dumps the private ring only once. That one dump
    // includes the earlier "No local module installed" line, and sending 0 turns the echo off.
    Host.call(binder, 3, data -> data.writeInt(1));
    Host.call(binder, 3, data -> data.writeInt(1));
    assertTrue(L.isLogToLogcat());
    long dumps = ShadowLog.getLogs().stream().filter(log -> log.msg.contains("= priv logs =")).count();
    assertEquals(1, dumps);
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("No local module installed")));

    Host.call(binder, 3, data -> data.writeInt(0));
    assertFalse(L.isLogToLogcat());
  }

  @Test public void installRefusesBadModules() throws Exception {
    Host.layModule(app, "module-1");
    IBinder binder = bind();
    File apk = Host.layModule(app, "upload");

    // A well-formed ModuleInfo of the stub APK still fails the signature check, and nothing is
    // copied into module-2.
    ModuleInfo info = new ModuleInfo.Builder().dex(apk, apk.length(), "module").version(3).build();
    int state = Host.call(binder, 4, data -> {
      data.writeInt(1);
      info.writeToParcel(data, 0);
      info.close(); // Robolectric: only one copy of a descriptor works at a time
    }).readInt();
    assertEquals(ModuleInfo.STATE_SIGNATURE_ERROR, state);
    assertEquals(0, new File(app.getFilesDir(), "module-2").list().length);

    // Version 2 is refused as a downgrade of the installed 3. A null ModuleInfo (leading 0), size
    // 0 or version 0 make the call throw instead of returning a state.
    assertEquals(ModuleInfo.STATE_DOWNGRADE, install(binder, apk, apk.length(), 2));
    assertThrows(RemoteException.class, () -> Host.call(binder, 4, data -> data.writeInt(0)));
    assertThrows(RemoteException.class, () -> install(binder, apk, 0, 3));
    assertThrows(RemoteException.class, () -> install(binder, apk, apk.length(), 0));
  }

  /** A ModuleInfo as a host's Parcel carries it, with values its Builder refuses. */
  private static int install(IBinder binder, File apk, long size, int version) throws Exception {
    // Writes the ModuleInfo fields in parcel order: 1 for a non-null object, then descriptor,
    // size, name and version. PARCELABLE_WRITE_RETURN_VALUE makes the descriptor close once it is
    // written.
    ParcelFileDescriptor file = ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    return Host.call(binder, 4, data -> {
      data.writeInt(1);
      data.writeParcelable(file, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      data.writeLong(size);
      data.writeString(apk.getName());
      data.writeInt(version);
    }).readInt();
  }

  @Test public void moduleRecordIsNthNewest() throws Exception {
    IBinder binder = bind();
    // With no records, index 0 answers 0 and nothing follows. With two records, index 1 is the
    // second newest, the "older" thread, kept in crash_0.
    assertEquals(0, Host.call(binder, 6, data -> data.writeInt(0)).readInt());

    CrashRecorder.get().newJvmCrash(new Thread("older"), null);
    CrashRecorder.get().newJvmCrash(new Thread("newer"), null);
    Parcel reply = Host.call(binder, 6, data -> data.writeInt(1));
    assertEquals(1, reply.readInt());
    // After the leading int 1, the CrashInfo is flattened in place, so CREATOR reads straight on.
    // Its time equals the record file's lastModified.
    CrashInfo info = CrashInfo.CREATOR.createFromParcel(reply);
    String record = new String(Host.read(info.file));
    assertTrue(record.contains("jvm crash thread:Thread[older"));
    assertEquals(new File(app.getFilesDir(), "crash/crash_0").lastModified(), info.time);
  }

  @Test public void logBroadcastPrintsVersionAndLogs() throws Exception {
    bind();
    ShadowLog.clear();
    app.sendBroadcast(new Intent("ashy.earl.log"));
    idle();
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MagicShellService");
    // With no module, the log broadcast first prints module version -1 under the service's tag,
    // then logs that include initModule's message.
    assertEquals("-------------------> module version:-1", logs.get(0).msg);
    assertTrue(logs.stream().anyMatch(log -> log.msg.endsWith("initModule: No local module installed!!!")));
  }

  @Test public void crashOutputNeedsDumpAndWritesRecordsNewestFirst() throws Exception {
    bind();
    byte[] dump = "signal: 6\npid: 42\n".getBytes();
    File dmp = new File(app.getFilesDir(), "crash/nativeDump/1-42.dmp");
    Files.write(dmp.toPath(), dump);
    // Records a native crash, then a JVM crash. The output broadcast writes nothing until the app
    // holds DUMP, then writes three files.
    CrashRecorder.newNativeCrash(dmp.getPath());
    CrashRecorder.get().newJvmCrash(Thread.currentThread(), new IllegalStateException("boom"));

    File out = new File(app.getFilesDir(), "out");
    Intent output = new Intent("ashy.earl.crash.output").putExtra("dir", out.getPath());
    app.sendBroadcast(output);
    idle();
    assertFalse(out.exists());
    shadowOf(app).grantPermissions(android.Manifest.permission.DUMP);
    app.sendBroadcast(output);
    idle();
    String[] names = out.list();
    Arrays.sort(names);
    assertEquals(3, names.length);
    // Sorted names give the newest JVM record 00, the native record 01, and its raw dump file.
    // "-dump.txt" sorts before ".txt" because '-' is below '.', so the dump file comes second.
    assertTrue(names[0].startsWith("00-jvm-"));
    assertTrue(names[2].startsWith("01-native-"));
    assertEquals(names[2].replace(".txt", "-dump.txt"), names[1]);
    assertArrayEquals(dump, Files.readAllBytes(new File(out, names[1]).toPath()));
  }

  @Test public void packageBroadcastsRestartNothingWithoutTheCertificate() throws Exception {
    bind();
    // For ashy.earl.module the service checks the installed package. Missing, it logs "apk not
    // found"; installed with another signature, it logs "signature error". Other packages are
    // ignored, leaving "mark" last and starting no service.
    Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:ashy.earl.module"));
    app.sendBroadcast(added);
    idle();
    assertEquals("Debug module apk not found!", lastLogs(1).get(0));

    PackageInfo other = new PackageInfo();
    other.packageName = "ashy.earl.module";
    other.signatures = new Signature[] {new Signature("0123")};
    shadowOf(app.getPackageManager()).installPackage(other);
    app.sendBroadcast(added);
    idle();
    assertEquals("Debug module signature error!", lastLogs(1).get(0));

    L.d("test", "mark");
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
    idle();
    assertEquals("mark", lastLogs(1).get(0));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
