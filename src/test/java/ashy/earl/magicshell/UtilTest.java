/*
 * Tests the utility classes. It covers Debug flag naming and bit checks, ModuleInfo's builder
 * checks and Parcel round trip, NativeLibInstaller's extraction and tree deletion, and
 * CrashRecorder's ring of ten records with its saved offset. Records and libs go under the
 * Robolectric app's files dir, and Host.newProcess after each test drops the CrashRecorder
 * singleton so records are re-read.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import ashy.earl.magicshell.inner.util.CrashRecorder;
import ashy.earl.magicshell.inner.util.NativeLibInstaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
  private final App app = (App) RuntimeEnvironment.getApplication();

  @After public void newProcess() throws Exception {
    Host.newProcess();
  }

  @Test public void debugFlags() {
    // FLAG_DISABLE and -1 both print "disabled", 8 names nothing, and 5 names host-request and
    // callback but not response. FLAG_ALL passes logHostAll while 3 does not.
    assertEquals("disabled", Debug.flagToString(Debug.FLAG_DISABLE));
    assertEquals("disabled", Debug.flagToString(-1));
    assertEquals("", Debug.flagToString(8));
    assertEquals("host-request, callback", Debug.flagToString(5));
    assertTrue(Debug.logHostRequest(5) && Debug.logHostCallback(5) && !Debug.logHostResponse(5));
    assertTrue(Debug.logHostAll(Debug.FLAG_ALL));
    assertFalse(Debug.logHostAll(3));
  }

  @Test public void moduleInfoChecksAndTravels() throws Exception {
    File apk = Host.layModule(app, "upload");
    // build needs both dex and version, and a size that matches the file. dex opens the file at
    // once, so a missing path throws FileNotFoundException from dex, before build.
    assertThrows(IllegalArgumentException.class, () -> new ModuleInfo.Builder().version(3).build());
    assertThrows(IllegalArgumentException.class, () -> new ModuleInfo.Builder().dex(apk, 1, "m").build());
    assertThrows(FileNotFoundException.class, () -> new ModuleInfo.Builder().dex(new File(apk + "x"), 1, "m"));

    ModuleInfo info = new ModuleInfo.Builder().dex(apk, apk.length(), "m").version(3).build();
    Parcel parcel = Parcel.obtain();
    // The round trip keeps size, version and a readable descriptor. copy.name is the file's path,
    // not the "m" passed to dex. info is closed after writing so that only the copy's descriptor
    // is in use.
    info.writeToParcel(parcel, 0);
    info.close();
    parcel.setDataPosition(0);
    ModuleInfo copy = ModuleInfo.CREATOR.createFromParcel(parcel);
    assertEquals(apk.getPath(), copy.name);
    assertEquals(apk.length(), copy.size);
    assertEquals(3, copy.version);
    assertArrayEquals(Files.readAllBytes(apk.toPath()), Host.read(copy.file));

    assertEquals("signature-error", ModuleInfo.stateToString(ModuleInfo.STATE_SIGNATURE_ERROR));
    // An unknown state prints as "unknow-" followed by the number.
    assertEquals("unknow-42", ModuleInfo.stateToString(42));
  }

  /**
   * Each entry's content is its own name, so an extracted file shows which entry it came from.
   */
  private File zip(String... entries) throws IOException {
    File apk = File.createTempFile("libs", ".apk", app.getCacheDir());
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
      for (String entry : entries) {
        out.putNextEntry(new ZipEntry(entry));
        out.write(entry.getBytes());
      }
    }
    return apk;
  }

  @Test public void extractsLibsOfTheFirstSupportedAbiInsideTarget() throws Exception {
    File libs = new File(app.getFilesDir(), "libs");
    libs.mkdirs();
    // Only the armeabi-v7a lib is extracted, flattened to its file name; the x86 lib and
    // classes.dex are skipped. An APK with only x86 libs gives null.
    String[] names = NativeLibInstaller.extractNativeLibs(
        zip("lib/x86/libx86.so", "lib/armeabi-v7a/libarm.so", "classes.dex"), libs);
    assertArrayEquals(new String[] {"libarm.so"}, names);
    assertArrayEquals(new String[] {"libarm.so"}, libs.list());
    assertEquals("lib/armeabi-v7a/libarm.so", new String(Files.readAllBytes(new File(libs, "libarm.so").toPath())));

    assertNull(NativeLibInstaller.extractNativeLibs(zip("lib/x86/libx86.so"), libs));
    // An entry whose path climbs with ".." must throw IOException, and no evil.so may appear
    // beside the files dir.
    File escape = zip("lib/armeabi-v7a/../../evil.so");
    assertThrows(IOException.class, () -> NativeLibInstaller.extractNativeLibs(escape, libs));
    assertFalse(new File(app.getFilesDir().getParentFile(), "evil.so").exists());
  }

  @Test public void deleteFilesInEmptiesTreeButKeepsDir() throws Exception {
    File dir = new File(app.getFilesDir(), "tree");
    new File(dir, "a/b").mkdirs();
    Files.write(new File(dir, "a/b/file").toPath(), new byte[1]);
    Files.write(new File(dir, "top").toPath(), new byte[1]);
    // Nested files and dirs go, but dir itself stays and ends up empty.
    NativeLibInstaller.deleteFilesIn(dir, "test");
    assertEquals(0, dir.list().length);
  }

  @Test public void crashRecordsRingOfTenWithSavedOffset() throws Exception {
    // Eleven crashes, numbered 0 to 10, go to slot i mod 10. Crash 10 wraps onto crash_0, so no
    // crash_10 exists and the saved offset, the next slot to write, is 11 mod 10 = 1.
    for (int i = 0; i <= 10; i++) {
      CrashRecorder.get().newJvmCrash(new Thread("crash " + i), null);
    }
    File crashDir = new File(app.getFilesDir(), "crash");
    for (int i = 0; i < 10; i++) {
      assertTrue(new File(crashDir, "crash_" + i).exists());
    }
    assertFalse(new File(crashDir, "crash_10").exists());
    assertEquals("1", new String(Files.readAllBytes(new File(crashDir, "offset").toPath())));

    // A new process reloads offset 1 from the file. Index 0 is the newest record, in slot 1 - 1 =
    // 0, which holds crash 10.
    Host.newProcess();
    app.onCreate();
    assertEquals(1, CrashRecorder.get().getCrashRecordOffset());
    String newest = new String(Host.read(CrashRecorder.get().getLastCrashInfo(0).file));
    assertTrue(newest.contains("thread:Thread[crash 10,"));
  }
}
