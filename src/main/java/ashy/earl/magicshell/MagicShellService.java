/*
 * Runs a bound service that loads a ModuleInterface implementation and exposes it through a
 * MagicShellService2 binder; the module comes either from a signed MODULE_PACKAGE install or from
 * one of two private directories, module-1 and module-2. onCreate picks and loads the module via
 * initModule, then builds the binder, whose install call lands in installModule. installModule
 * copies a new jar into the directory not in use, checks its signature and version, flips
 * "using-dir-1" and asks for a restart, so the next onCreate loads the new module. The
 * "using-dir-1" and "crash-count" preferences are the state shared between install and load across
 * restarts. When App.isSeLinuxAllowed() is false, the module is also installed as a package
 * through PackageRemover and ModuleInstaller, which block on asynchronous package-manager
 * callbacks until a timeout.
 */
package ashy.earl.magicshell;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SELinux;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.bridge.L;
import ashy.earl.bridge.ModuleInterface;
import ashy.earl.magicshell.inner.util.CrashRecorder;
import ashy.earl.magicshell.inner.util.NativeLibInstaller;
import ashy.earl.magicshell.inner.util.SystemTrace;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class MagicShellService extends Service {
    /**
     * Package name filtered on in package broadcasts and queried for the apk module; every lookup
     * of it here also requires its single signature to equal moduleSignature.
     */
    private static final String MODULE_PACKAGE = "ashy.earl.module";
    private static final File systemBinDir;
    /**
     * Expected signer of the module: a package or archive passes only when it has exactly one
     * signature and that signature equals this value.
     */
    private static final Signature moduleSignature;
    private static String startServerCommand;

    static {
        systemBinDir = new File("/system/bin");
        moduleSignature = new Signature("308202c5308201ada0030201020204493074a2300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3137303330363031353732395a170d3432303232383031353732395a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a02820101008415517da7ed1ecc155fa8274de6f1599cfa30a0c633b3fe470f65bf61be7e9c75baddc25269f37b6215ffe4bd15511a80affa3c2ff09188252c1d907f2fe9a4b3eb8573e1df54a18d04b3add5fb1f571600d93b506f725801874256820f851383c28bcab27526fb3d735b0a672faa813c76a53a771578a865c7f954863a0863a3851b6adb2e31d8de5c70fc03223d6271e5afafd27916f636c4a400aaf54c6bfaef0b732e734960f16558f15060bd0807eaef4f20902adf401a882e0012ee874b1e8a73983cc682d9d2efa8ac2e87d78b92f8ad8e477a6d1f98a7bf24811d5b6f76512cf9b2e1b71ed4073a9beded268ed810662471b3b75a9b410a74bdd7010203010001a321301f301d0603551d0e0416041458e727875c3cdb1ca536a4e35aebcaf1299614b6300d06092a864886f70d01010b05000382010100077d7f411cb04c11d729b580537172d4d73e9d9301bfa0c18821a5c4f1754088a16a2e67e3321561d9371ce1fae16e476c201f02be109f6d419df3fcaca66204a737ef38eadb2d055e61ae2765ac5d5a8a4d22c674d2f60d438089cdcd61abc23d4ce77ba1fe111a661bddd9cd9016b82c43bcb4c35383c928833ad575e67d3805e25a751e52582e19f3d8f1a9f319ef12c53de9a2eb8b0e9eae578de24c2119ed3cd429cac277d3d44351ed31da04969bb8c30f233f04b285f045acade97ce4905ca8c883057a0bea8a565e9e552cdb71bb236f424b0149d3788f4b5efc6ac999dcd74cd218dcd9ed5db3e6bf364dcb0be74b6d710dbd28b18bc99ce9ebf52e");
        // Run app_process in the system_app domain when SELinux is enforcing
        if (Build.VERSION.SDK_INT >= 21 && SELinux.isSELinuxEnforced() && SELinux.isSELinuxEnabled()) {
            startServerCommand = "su -cn u:r:system_app:s0\nexport CLASSPATH=%s\napp_process /system/bin ashy.earl.magicshell.Main & \nexit\n";
        } else {
            startServerCommand = "su \nexport CLASSPATH=%s\napp_process /system/bin ashy.earl.magicshell.Main & \nexit\n";
        }
    }

    private boolean debug = false;
    private ModuleInterface module;
    /**
     * Holds "using-dir-1" (which directory is active, default true) and "crash-count", the values
     * that link installModule and initModule across restarts.
     */
    private ShellPrefrence prefs;

    /**
     * True while one installModule call runs; read and written only under synchronized (this).
     */
    private boolean installing;

    /**
     * Created in onCreate only after initModule, so it is null while the module loads; onBind
     * hands out this one instance.
     */
    private MagicShellService2 binder;
    /**
     * Uid of the package the apk module was last loaded from; stays -1 until loadApkModule finds
     * the package, and is used to spot that package's full removal.
     */
    private int debugUid = -1;
    /**
     * Set only by registerPackageReceiver; every path through initModule calls it, which onDestroy
     * relies on when it unregisters this receiver.
     */
    private BroadcastReceiver packageReceiver;
    /**
     * Handles "ashy.earl.log" by logging the module version and flushing L's log to logcat; it
     * reads binder, so it must only be registered after binder is built.
     */
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("MagicShellService", "-------------------> module version:" + binder.getVersion());
            L.printLogToLogcat();
        }
    };

    /**
     * Writes the CrashRecorder log into the directory named by the "dir" extra, or into
     * /sdcard/crashDump when the extra is missing; a null intent does nothing.
     */
    private BroadcastReceiver crashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String dumpFileDir = intent.getStringExtra("dir");
                File dumpFile;
                if (dumpFileDir == null) {
                    dumpFile = new File("/sdcard/crashDump");
                } else {
                    dumpFile = new File(dumpFileDir);
                }
                CrashRecorder.get().outputLog(dumpFile);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences must be loaded first, because initModule reads the active directory and the
        // crash count from them.
        prefs = ShellPrefrence.get(getApplicationContext());

        SystemTrace.beginSection("init");
        initModule();
        SystemTrace.endSection();

        // module is null when nothing could be loaded; the binder below is still built with that
        // value.
        if (module != null) {
            module.serviceOnCreate(this);
        }

        // Only install is overridden, routing client install requests to installModule with this
        // service's files and preferences.
        binder = new MagicShellService2(module, false) {
            @Override
            public int install(ModuleInfo info) throws RemoteException {
                return installModule(info);
            }
        };
        binder.setLogFlags(Debug.FLAG_ALL);

        // Registered without a permission, unlike crashReceiver below, and only after binder is
        // set, since its handler reads binder.
        registerReceiver(logReceiver, new IntentFilter("ashy.earl.log"));
        // The sender chooses a dir that is emptied and written with this service's rights: only
        // those holding DUMP (the shell, root, the system) may send it.
        registerReceiver(crashReceiver, new IntentFilter("ashy.earl.crash.output"), android.Manifest.permission.DUMP, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (debug) L.d("MagicShellService", "onDestroy");
        // The module gets its teardown call before the receivers are removed.
        if (module != null) {
            module.serviceOnDestory();
        }
        unregisterReceiver(logReceiver);
        unregisterReceiver(crashReceiver);
        unregisterReceiver(packageReceiver);
    }

    /**
     * Registers a receiver for the added, replaced, removed and fully removed events of
     * MODULE_PACKAGE. It restarts the service when a newer or equal signed version appears, or
     * when the package the running apk module came from is fully removed.
     */
    private void registerPackageReceiver() {
        BroadcastReceiver b = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri uri = intent.getData();
                // Broadcasts arrive for every package; the data URI's scheme-specific part is the
                // package name, so intents for other packages are dropped here.
                if (uri == null || !MODULE_PACKAGE.equals(uri.getSchemeSpecificPart())) {
                    return;
                }

                // A missing EXTRA_UID reads as 0, which never equals the initial debugUid of -1.
                int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
                // Only the full removal of the package the running module was loaded from forces a
                // restart here; any other event falls through to the lookup below, where a package
                // that is gone ends at NameNotFoundException.
                if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction()) && debugUid == uid) {
                    L.e("MagicShellService", "Debug module apk removed, restart self!");
                    restartService();
                    return;
                }


                PackageManager pm = getPackageManager();
                PackageInfo pi;
                try {
                    pi = pm.getPackageInfo(MODULE_PACKAGE, PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    L.e("MagicShellService", "Debug module apk not found!");
                    return;
                }

                // Equal versions restart too. With module version 12 loaded, an apk of version 12
                // or 13 restarts the service, while version 11 only logs; with no module loaded,
                // any correctly signed package restarts it.
                if (pi != null && pi.signatures != null && pi.signatures.length == 1 && moduleSignature.equals(pi.signatures[0])) {
                    if (module == null || pi.versionCode >= module.getVersion()) {
                        L.e("MagicShellService", "Found new debug module apk, version:%d, restart self!", pi.versionCode);
                        restartService();
                    } else {
                        L.e("MagicShellService", "Debug module low version!");
                    }

                } else {
                    L.e("MagicShellService", "Debug module signature error!");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme("package");
        // Kept in packageReceiver so that onDestroy can unregister it.
        registerReceiver(packageReceiver = b, filter);
    }


    /**
     * Handles a client install and returns a ModuleInfo state code, or throws RemoteException when
     * info, its file, size or version is missing. It claims the install flag, rejects a downgrade
     * by the claimed version, and copies the jar into the inactive directory. It then extracts
     * native libs, verifies the signature, rechecks the version from the jar itself, optionally
     * installs the jar as a package, and finally switches directories and restarts.
     */
    private int installModule(ModuleInfo info) throws RemoteException {
        int pid = Binder.getCallingPid();
        L.d("MagicShellService", "installModule by %s[%d]: %s", NativeLibInstaller.getProcessName(pid), pid, info);

        if (info == null) {
            throw new RemoteException("info == null!");
        }

        // Records whether this call took the installing flag, so the finally clears the flag only
        // for its own install and never for a concurrent install it turned away.
        boolean installStarted = false;
        try {
            if (info.file == null) {
                throw new RemoteException("dex not set!");
            } else if (info.size <= 0) {
                throw new RemoteException("dex size <= 0!");
            } else if (info.version <= 0) {
                throw new RemoteException("version <= 0!");
            }

            // Check-and-set under the lock lets only one install run at a time; a second caller
            // gets STATE_OTHER_INSTALLING without touching the flag.
            synchronized (this) {
                if (installing) {
                    return ModuleInfo.STATE_OTHER_INSTALLING;
                }
                installing = installStarted = true;
            }

            // This first downgrade check trusts the version the caller claims; the jar's real
            // version is checked again after copying.
            if (module != null && info.version < module.getVersion()) {
                return ModuleInfo.STATE_DOWNGRADE;
            }
            // Writes always go to the directory not in use. With "using-dir-1" true (the default),
            // newDirIsUsing1 is false and the jar goes to module-2, leaving the running module-1
            // untouched.
            boolean newDirIsUsing1 = !prefs.getBoolean("using-dir-1", true);
            File outDir = new File(getFilesDir(), newDirIsUsing1 ? "module-1" : "module-2");
            L.e("MagicShellService", "installModule, start copy file to %s", outDir);
            // Old content of the target directory is removed before the copy.
            NativeLibInstaller.deleteFilesIn(outDir, "install-module");

            String tempJarName = "module.jar";
            if (copyModuleFile(info, outDir, tempJarName)) {

                File jarFile = new File(outDir, tempJarName);
                File nativeOutDir = new File(outDir, "libs");
                // A failed mkdirs is only logged; the install carries on and lets the extraction
                // step report any failure.
                if (!nativeOutDir.exists() && !nativeOutDir.mkdirs()) {
                    L.e("MagicShellService", "Can't create dir: %s", nativeOutDir);
                }
                try {
                    String[] libs = NativeLibInstaller.extractNativeLibs(jarFile, nativeOutDir);
                    L.e("MagicShellService", "installModule, decompress libs:%s", Arrays.toString(libs));
                } catch (IOException e) {
                    e.printStackTrace();
                    return ModuleInfo.STATE_FILE_READ_ERROR;
                }
                L.e("MagicShellService", "installModule, copy finished!");


                // The signature is checked on the copied file, so the bytes verified are the bytes
                // that initModule later loads; a mismatch also wipes the directory.
                if (!isApkSignatureValid(jarFile.getPath())) {
                    NativeLibInstaller.deleteFilesIn(outDir, "install-module");
                    L.e("MagicShellService", "installModule, signature error!");
                    return ModuleInfo.STATE_SIGNATURE_ERROR;
                }

                // The version is read from the copied jar's own manifest. An unparseable jar gives
                // -1, which counts as a downgrade whenever a module is loaded.
                int version = getModuleVersion(outDir);
                if (module != null && version < module.getVersion()) {
                    L.e("MagicShellService", "installModule, downgrade: %d -> %d", module.getVersion(), version);
                    NativeLibInstaller.deleteFilesIn(outDir, "install-module");
                    return ModuleInfo.STATE_DOWNGRADE;
                }

                // When App.isSeLinuxAllowed() is false, the jar is also installed as
                // MODULE_PACKAGE, to match initModule's restricted branch, which loads only from
                // the package.
                if (!App.isSeLinuxAllowed()) {
                    L.e("MagicShellService", "installModule: selinux enforced, install module as app!");
                    PackageManager packageManager = getPackageManager();
                    // isInstalledSignatureValid is true for an absent package, so deletion runs
                    // only for a present package with a different signer.
                    if (!isInstalledSignatureValid(MODULE_PACKAGE)) {
                        L.e("MagicShellService", "installModule: delete old module...");
                        // Waits up to 1000 ms; a failed delete is only logged, and the install is
                        // still tried.
                        int result = new PackageRemover(packageManager).deletePackage(MODULE_PACKAGE, 1000);
                        if (result != PackageManager.DELETE_SUCCEEDED) {
                            L.e("MagicShellService", "installModule: delete module package error:" + PackageRemover.deleteErrorMessage(result));
                        }
                    }
                    // Waits up to 10000 ms for the install result; any result other than success
                    // returns before the active directory is switched.
                    int result = new ModuleInstaller(packageManager).installPackage(jarFile, 10000);
                    if (result != PackageManager.INSTALL_SUCCEEDED) {
                        L.e("MagicShellService", "installModule: install module package error:" + ModuleInstaller.statusMessage(result));
                        return ModuleInfo.STATE_CANT_LOAD_MODULE;
                    }
                }


                L.e("MagicShellService", "installModule to %s, version:%d, restarting...", outDir, version);
                // Switching the active directory and zeroing the crash counter are the commit; the
                // old module keeps serving until restartService leads to a fresh onCreate.
                prefs.saveBoolen("using-dir-1", newDirIsUsing1);
                prefs.saveInt("crash-count", 0);

                restartService();
                return ModuleInfo.STATE_OK;
            } else {
                return ModuleInfo.STATE_FILE_READ_ERROR;
            }
        } finally {
            // Runs on every exit, including the validation throws, so the caller's ModuleInfo is
            // always closed and the install flag released.
            NativeLibInstaller.closeQuietly(info);
            synchronized (this) {
                if (installStarted) installing = false;
            }
        }
    }

    /**
     * Parses the archive at path; true only when it has exactly one signer and that signer equals
     * moduleSignature.
     */
    private boolean isApkSignatureValid(String path) {
        PackageInfo pi = getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        return pi != null && pi.signatures != null && pi.signatures.length == 1 && moduleSignature.equals(pi.signatures[0]);
    }

    /**
     * Returns true when the package is not installed at all, so callers treat absence like a
     * match.
     */
    private boolean isInstalledSignatureValid(String app) {
        PackageManager packageManager = getPackageManager();
        PackageInfo pi;
        try {
            pi = packageManager.getPackageInfo(app, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        return pi != null && pi.signatures != null && pi.signatures.length == 1 && moduleSignature.equals(pi.signatures[0]);
    }

    /**
     * Copies from info.file's descriptor into outDir/fileName, or into outDir/info.name when
     * fileName is null, stopping at info.size bytes. Returns false on any I/O error.
     */
    private boolean copyModuleFile(ModuleInfo info, File outDir, String fileName) {
        L.e("MagicShellService", "installModule, copy %s(%d bytes) ...", info.name, info.size);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!outDir.exists() && !outDir.mkdirs()) {
                L.e("MagicShellService", "Can't create dir: %s", outDir);
            }
            File outFile = new File(outDir, fileName != null ? fileName : info.name);

            in = new FileInputStream(info.file.getFileDescriptor());
            out = new FileOutputStream(outFile);
            byte[] buff = new byte[1024 * 8];
            int l, count = 0;
            // Example: with size 10000 and 8192-byte reads, it writes 8192 bytes, then only 1808
            // of the next read before stopping, so no byte past size is ever written.
            while ((l = in.read(buff)) > 0) {
                if (count + l > info.size) {
                    int last = (int) (info.size - count);
                    out.write(buff, 0, last);
                    break;
                }
                count += l;
                out.write(buff, 0, l);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NativeLibInstaller.closeQuietly(out);
            NativeLibInstaller.closeQuietly(in);
        }
        return false;
    }

    /**
     * Picks and loads the module at startup, with the A/B order taken from "using-dir-1". After 10
     * or more recorded crashes, the active directory is wiped and the other becomes active, with
     * no fallback. Under restricted SELinux only the package is loaded. Otherwise a signed package
     * at least as new as the active directory wins, then the active directory, then the other one.
     */
    private void initModule() {
        long t0 = SystemClock.elapsedRealtime();
        boolean usingDir1 = prefs.getBoolean("using-dir-1", true);
        File dir1 = new File(getFilesDir(), "module-1");
        File dir2 = new File(getFilesDir(), "module-2");

        File firstDir = usingDir1 ? dir1 : dir2;
        File secondDir = usingDir1 ? dir2 : dir1;

        int crashCount = prefs.getInt("crash-count", 0);
        // Example: "crash-count" 10 with module-1 active wipes module-1 and makes module-2 first.
        // secondDir becomes null, so no further fallback is tried, and using-dir-1=false and a
        // count of 0 are stored.
        if (crashCount >= 10) {
            L.e("MagicShellService", "module crash too many times[%d], clear up for next use", crashCount);
            NativeLibInstaller.deleteFilesIn(firstDir, "init-module");
            firstDir = secondDir;
            secondDir = null;
            usingDir1 = !usingDir1;
            crashCount = 0;
            prefs.saveInt("crash-count", crashCount);
            prefs.saveBoolen("using-dir-1", usingDir1);
        }

        int apkVersion = getApkModuleVersion();

        if (!App.isSeLinuxAllowed()) {
            L.e("MagicShellService", "initModule: selinux enforced!");
            // 当使用app来实现功能时，只使用apk内模块
            File localDir = firstDir;
            // If the active directory has no readable jar (-1), the other directory is used as the
            // source instead.
            int localVersion = getModuleVersion(firstDir);
            if (localVersion == -1) {
                localDir = secondDir;
                localVersion = getModuleVersion(secondDir);
            }

            if (localVersion != -1) {
                // Example: a local jar of 7 with a package of 6, or no package (-1), triggers
                // delete and reinstall from the jar; a package of 7 or 8 is kept as it is.
                if (apkVersion == -1 || apkVersion < localVersion) {
                    PackageManager packageManager = getPackageManager();
                    // Delete then install, each with its own timeout (1000 ms, then 2000 ms);
                    // failures are only logged, and loading from the package is still tried.
                    int result = new PackageRemover(packageManager).deletePackage(MODULE_PACKAGE, 1000);
                    if (result != PackageManager.DELETE_SUCCEEDED) {
                        L.e("MagicShellService", "initModule: delete module package error:" + PackageRemover.deleteErrorMessage(result));
                    }
                    File jar = new File(localDir, "module.jar");
                    result = new ModuleInstaller(packageManager).installPackage(jar, 2000);
                    if (result != PackageManager.INSTALL_SUCCEEDED) {
                        L.e("MagicShellService", "initModule: delete module package error:" + ModuleInstaller.statusMessage(result));
                    }
                }

                module = loadApkModule();
                if (module != null) {
                    long t1 = SystemClock.elapsedRealtime();
                    L.e("MagicShellService", "initModule: module in apk loaded, version:%d, use %dms", module.getVersion(), (t1 - t0));
                } else {
                    L.w("MagicShellService", "initModule: Can't load module from apk!");
                }
                // Registered on both branches, so onDestroy can always unregister it and a later
                // package update can restart the service.
                registerPackageReceiver();
            } else {
                registerPackageReceiver();
                L.w("MagicShellService", "initModule: No local module installed!!!");
            }
            return;
        }

        // Registered before any load, so every exit of this branch leaves packageReceiver set.
        registerPackageReceiver();

        int localVersion = getModuleVersion(firstDir);
        // 优先使用apk内模块
        if ((apkVersion > 0 && apkVersion >= localVersion) && (module = loadApkModule()) != null) {
            long t1 = SystemClock.elapsedRealtime();
            L.e("MagicShellService", "initModule: module in debug apk loaded, version:%d, use %dms", module.getVersion(), (t1 - t0));
            return;
        }

        // localVersion is -1 for a missing directory or an unreadable jar, so such a first
        // directory goes straight to the other directory.
        if (localVersion > 0) {
            if ((module = loadModuleFromDir(firstDir)) != null) {
                long t1 = SystemClock.elapsedRealtime();
                L.e("MagicShellService", "initModule: module in %s loaded, version:%d, use %dms", firstDir, module.getVersion(), (t1 - t0));
                CrashRecorder.get().setModuleInfo(module.getVersion(), firstDir);
                return;
            }
            L.e("MagicShellService", "initModule: can't load module in %s, clear up...", firstDir);
            // A directory with a parseable jar that still fails to load is wiped, so it is not
            // retried on the next start.
            NativeLibInstaller.deleteFilesIn(firstDir, "init-module");
        }

        // 尝试另一个目录
        if (secondDir != null) {
            if (getModuleVersion(secondDir) == -1) {
                L.w("MagicShellService", "initModule: No local module installed!!!");
            } else if ((module = loadModuleFromDir(secondDir)) != null) {
                long t1 = SystemClock.elapsedRealtime();
                L.e("MagicShellService", "initModule: module in %s loaded, version:%d, use %dms", secondDir, module.getVersion(), (t1 - t0));
                // The other directory loaded, so it becomes the active one for later starts and
                // for the next install's target choice.
                prefs.saveBoolen("using-dir-1", !usingDir1);
                CrashRecorder.get().setModuleInfo(module.getVersion(), secondDir);
            } else {
                L.e("MagicShellService", "initModule: can't load module in %s, clear up...", secondDir);
                NativeLibInstaller.deleteFilesIn(secondDir, "init-module");
            }
        }
    }

    /**
     * Returns the installed MODULE_PACKAGE versionCode, or -1 when the package is absent or not
     * signed solely by moduleSignature.
     */
    private int getApkModuleVersion() {
        SystemTrace.beginSection("get-apk-version");
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(MODULE_PACKAGE, PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || (pi.signatures.length != 1) || !moduleSignature.equals(pi.signatures[0])) {
                L.e("MagicShellService", "load module from apk failed, signature error!");
            } else {
                return pi.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } finally {
            SystemTrace.endSection();
        }
        return -1;
    }

    /**
     * Loads ModuleManager from the installed package's code and native library directory after the
     * same signature check, and returns null on any failure. The "debug-module" directory under
     * the files dir holds the optimized dex.
     */
    private ModuleInterface loadApkModule() {
        ModuleInterface mm = null;
        SystemTrace.beginSection("load-apk-module");

        // 首先确保签名正确
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(MODULE_PACKAGE, PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || (pi.signatures.length != 1) || !moduleSignature.equals(pi.signatures[0])) {
                L.e("MagicShellService", "load module from apk failed, signature error!");
            } else {
                ApplicationInfo ai = pi.applicationInfo;
                // This early return still ends the trace section, because it sits inside the try
                // whose finally does that.
                if (ai == null || TextUtils.isEmpty(ai.sourceDir) || TextUtils.isEmpty(ai.nativeLibraryDir)) {
                    L.e("MagicShellService", "load module from apk failed, source or lib dir empty!");
                    return null;
                }

                File oDir = new File(super.getFilesDir(), "debug-module");
                if (!oDir.exists() && !oDir.mkdirs()) {
                    L.e("MagicShellService", "load module from apk failed, can't make dir:%s", oDir);
                } else {
                    DexClassLoader classLoader = new ModuleClassLoader(ai.sourceDir, oDir.getPath(), ai.nativeLibraryDir, getClassLoader());
                    try {
                        mm = (ModuleInterface) classLoader.loadClass("ashy.earl.module.ModuleManager").newInstance();
                    } catch (Throwable t) {
                        L.e("MagicShellService", t, "load module from apk failed");
                    } finally {
                        // Set even when instantiation fails, so packageReceiver can still detect
                        // the removal of this package.
                        debugUid = ai.uid;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } finally {
            SystemTrace.endSection();
        }

        return mm;
    }

    /**
     * Reads versionCode from dir/module.jar parsed as an archive; returns -1 for a null or missing
     * directory or for a jar that can't be parsed.
     */
    private int getModuleVersion(File dir) {
        if (dir == null || !dir.exists()) {
            return -1;
        }
        SystemTrace.beginSection("get-module-version");
        File jar = new File(dir, "module.jar");
        PackageInfo pi = getPackageManager().getPackageArchiveInfo(jar.getPath(), 0);
        SystemTrace.endSection();

        return pi != null ? pi.versionCode : -1;
    }


    // 加载已安装模块
    private ModuleInterface loadModuleFromDir(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        SystemTrace.beginSection("load-module");
        ModuleInterface m = null;
        File jarFile = new File(dir, "module.jar");
        File nativeDir = new File(dir, "libs");

        // Native lib files are fixed up before the class loader can reach them through
        // findLibrary.
        NativeLibInstaller.fixFilePermissions(nativeDir, "load-module");

        // The module directory doubles as the optimized dex directory. ModuleManager is created
        // through its no-arg constructor and cast, and any Throwable yields null.
        DexClassLoader classLoader = new ModuleClassLoader(jarFile.getPath(), dir.getPath(), nativeDir.getPath(), getClassLoader());
        try {
            m = (ModuleInterface) classLoader.loadClass("ashy.earl.module.ModuleManager").newInstance();
        } catch (Throwable t) {
            L.e("MagicShellService", t, "load module in dir[%s] failed", dir);
        } finally {
            SystemTrace.endSection();
        }
        return m;
    }

    /**
     * Starts RestartService with action "restart" and this process's pid; an installed module
     * takes effect only when onCreate runs again and rereads the preferences.
     */
    private void restartService() {
        Intent restart = new Intent(getApplicationContext(), RestartService.class);
        restart.setAction("restart");
        restart.putExtra("pid", android.os.Process.myPid());
        startService(restart);
    }

    /**
     * Loads classes child-first: the module's own dex is searched before the parent, so classes
     * present in both resolve to the module's copy.
     */
    private static class ModuleClassLoader extends DexClassLoader {
        private final String libraryDir;

        public ModuleClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
            super(dexPath, optimizedDirectory, librarySearchPath, parent);
            this.libraryDir = librarySearchPath;
        }

        @Override
        public String findLibrary(String name) {
            // Builds the path without checking that it exists: name "foo" maps to libraryDir +
            // "/libfoo.so".
            return libraryDir == null ? null : libraryDir + "/lib" + name + ".so";
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class<?> clazz = findLoadedClass(name);
            if (clazz == null) {
                try {
                    // ClassNotFoundException is swallowed, so the lookup falls back to the parent
                    // chain through super.loadClass.
                    clazz = findClass(name);
                } catch (ClassNotFoundException e) {
                }
                if (clazz == null) {
                    clazz = super.loadClass(name, resolve);
                }
            }
            return clazz;
        }
    }

    /**
     * Deletes a package synchronously: it starts the asynchronous delete, then waits on this
     * object until the observer reports or the timeout passes.
     */
    private static class PackageRemover {
        private final PackageManager packageManager;
        /**
         * 9999 means no result yet; deletePackage also returns 9998 when the delete call throws
         * and 9997 on timeout, and deleteErrorMessage names all three.
         */
        private int deleteResult = 9999;

        private PackageRemover(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        /**
         * Runs on a binder thread; it stores the code and calls notifyAll under the same monitor
         * deletePackage waits on, which wakes the waiter.
         */
        private final IPackageDeleteObserver.Stub deleteObserver = new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                synchronized (PackageRemover.this) {
                    deleteResult = returnCode;
                    PackageRemover.this.notifyAll();
                }
            }
        };

        public int deletePackage(String packageName, long timeout) {
            try {
                // An absent package counts as deleted at once, without calling the package
                // manager.
                packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return PackageManager.DELETE_SUCCEEDED;
            }
            try {
                packageManager.deletePackage(packageName, deleteObserver, 0);
            } catch (Throwable t) {
                t.printStackTrace();
                return 9998;
            }
            long t0 = SystemClock.elapsedRealtime();
            boolean timedOut = false;
            synchronized (this) {
                // The loop absorbs early and spurious wake-ups. With a 1000 ms timeout and 400 ms
                // gone, it waits 600 ms more; interrupts are ignored and the wait resumes.
                while (deleteResult == 9999 && !timedOut) {
                    try {
                        long deltaTime = timeout - (SystemClock.elapsedRealtime() - t0);
                        if (deltaTime <= 0) {
                            timedOut = true;
                        } else {
                            this.wait(deltaTime);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
            // An instance holds a single result, so each delete needs a new PackageRemover, as
            // both callers create one.
            return timedOut ? 9997 : deleteResult;
        }

        /**
         * Maps PackageManager delete codes and this class's 9997–9999 codes to short names; any
         * other code becomes "unknow-" plus the number.
         */
        public static String deleteErrorMessage(int code) {
            final String message;
            switch (code) {
                case PackageManager.DELETE_SUCCEEDED:
                    message = "succeed";
                    break;
                case PackageManager.DELETE_FAILED_INTERNAL_ERROR:
                    message = "internal-error";
                    break;
                case PackageManager.DELETE_FAILED_DEVICE_POLICY_MANAGER:
                    message = "device-policy-manager";
                    break;
                case PackageManager.DELETE_FAILED_USER_RESTRICTED:
                    message = "user-restricted";
                    break;
                case PackageManager.DELETE_FAILED_OWNER_BLOCKED:
                    message = "owner-blocked";
                    break;
                case PackageManager.DELETE_FAILED_ABORTED:
                    message = "aborted";
                    break;
                case 9997:
                    message = "time-out";
                    break;
                case 9998:
                    message = "error";
                    break;
                case 9999:
                    message = "unknow";
                    break;
                default:
                    message = "unknow-" + code;
                    break;
            }
            return message;
        }
    }

    /**
     * Installs an apk file as MODULE_PACKAGE through a PackageInstaller session and blocks until
     * the commit callback arrives or the timeout passes. Returns a PackageManager install code, or
     * one of 9996–9999.
     */
    private static class ModuleInstaller {
        private final PackageManager packageManager;
        /**
         * Stays 9999 until the commit callback stores its result code; the wait loop polls it
         * under the instance lock.
         */
        private int installStatus = 9999;

        private ModuleInstaller(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        /**
         * Registered only for the duration of installPackage, and it only logs what it receives.
         */
        private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ddd", "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

            }
        };

        public int installPackage(File installFile, long timeout) {
            // Old sessions are cleared before the file check, so even a call with a missing file
            // performs the cleanup.
            clearOldInstalls();
            if (installFile == null || !installFile.exists()) {
                return 9996;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                final PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Allows overwriting an existing install of the package, including with a lower
                // version.
                sessionParams.installFlags = PackageManager.INSTALL_REPLACE_EXISTING
                        | PackageManager.INSTALL_ALLOW_DOWNGRADE;
                sessionParams.appPackageName = MODULE_PACKAGE;

                OutputStream out = null;
                InputStream in = null;
                int sessionId = -1;
                App app = App.getInstance();
                try {
                    final PackageInstaller packageInstaller;

                    app.registerReceiver(resultReceiver, new IntentFilter("ashy.earl.action.install-complete"));
                    packageInstaller = packageManager.getPackageInstaller();
                    sessionId = packageInstaller.createSession(sessionParams);
                    final PackageInstaller.Session session = packageManager.getPackageInstaller().openSession(sessionId);

                    // Writes the whole file as one session entry of its exact length; fsync
                    // flushes the data before the stream is closed and the session committed.
                    out = session.openWrite("module-install", 0, installFile.length());
                    in = new FileInputStream(installFile);
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                    session.fsync(out);
                    NativeLibInstaller.closeQuietly(out);
                    IntentSenderCallback resultCallback = new IntentSenderCallback() {
                        @Override
                        void onSend(int resultCode, Intent resultIntent, String resolvedType, IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {
                            Log.e("dfs", "onSend() called with: code = [" + resultCode + "], intent = [" + resultIntent + "], resolvedType = [" + resolvedType + "], finishedReceiver = [" + finishedReceiver + "], requiredPermission = [" + requiredPermission + "], options = [" + options + "]");
                            synchronized (ModuleInstaller.this) {
                                installStatus = resultCode;
                                ModuleInstaller.this.notifyAll();
                            }
                        }
                    };
                    // The result comes back through the custom IntentSender, whose send call lands
                    // in onSend above.
                    session.commit(resultCallback.getIntentSender());
                    // Committed, the session is the installer's: it is not abandoned below.
                    sessionId = -1;

                    int result;
                    boolean timedOut = false;
                    long t0 = SystemClock.elapsedRealtime();
                    // Same timed wait as PackageRemover: recheck the status under the lock, wait
                    // the remaining time, and break on a result or when time is up. With a 10000
                    // ms timeout and 2500 ms gone, it waits 7500 ms more.
                    while (true) {
                        synchronized (this) {
                            if (installStatus == 9999) {
                                long deltaTime = timeout - (SystemClock.elapsedRealtime() - t0);
                                if (deltaTime <= 0) {
                                    timedOut = true;
                                    break;
                                } else {
                                    try {
                                        this.wait(deltaTime);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    if (timedOut) return 9997;

                    // send stores the intent before onSend sets installStatus under the lock, so
                    // once the wait ends on a status, this read sees the intent the installer
                    // sent.
                    Intent intent = resultCallback.getResultIntent();

                    // A missing EXTRA_STATUS is treated as STATUS_FAILURE.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

                    // Session statuses are folded into PackageManager install codes, so callers
                    // compare against INSTALL_SUCCEEDED and reuse statusMessage. Pending user
                    // action maps to a restriction failure rather than being waited on.
                    switch (status) {
                        case PackageInstaller.STATUS_PENDING_USER_ACTION:
                            result = PackageManager.INSTALL_FAILED_USER_RESTRICTED;
                            break;
                        case PackageInstaller.STATUS_SUCCESS:
                            result = PackageManager.INSTALL_SUCCEEDED;
                            break;
                        case PackageInstaller.STATUS_FAILURE:
                            result = PackageManager.INSTALL_FAILED_ABORTED;
                            break;
                        case PackageInstaller.STATUS_FAILURE_BLOCKED:
                            result = PackageManager.INSTALL_FAILED_ABORTED;
                            break;
                        case PackageInstaller.STATUS_FAILURE_ABORTED:
                            result = PackageManager.INSTALL_FAILED_ABORTED;
                            break;
                        case PackageInstaller.STATUS_FAILURE_INVALID:
                            result = PackageManager.INSTALL_FAILED_INVALID_APK;
                            break;
                        case PackageInstaller.STATUS_FAILURE_CONFLICT:
                            result = PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE;
                            break;
                        case PackageInstaller.STATUS_FAILURE_STORAGE:
                            result = PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE;
                            break;
                        case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                            result = PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE;
                            break;
                        default:
                            result = PackageManager.INSTALL_FAILED_ABORTED;
                            break;
                    }

                    // 成功的时候输出 Success, 失败时输出失败原因
                    if (status == PackageInstaller.STATUS_SUCCESS) {
                        // The outcome is also printed to standard output or standard error.
                        System.out.println("Success");
                    } else {
                        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                        System.err.println("Failure [" + msg + "]");
                    }
                    return result;
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure while writing the session reports 9998.
                    return 9998;
                } finally {
                    NativeLibInstaller.closeQuietly(out);
                    NativeLibInstaller.closeQuietly(in);
                    // sessionId is still set only when the failure came before commit, so an
                    // uncommitted session is abandoned rather than left behind.
                    if (Build.VERSION.SDK_INT >= 21 && sessionId != -1) {
                        packageManager.getPackageInstaller().abandonSession(sessionId);
                    }
                    // Unregisters on every exit of the SDK 21+ path.
                    app.unregisterReceiver(resultReceiver);
                }
            }
            // Below SDK 21 no session API is used here, so the install reports 9998.
            return 9998;
        }

        /**
         * Abandons this app's own sessions that carry no appPackageName; sessions made by
         * installPackage set it, so they are left alone.
         */
        public void clearOldInstalls() {
            if (Build.VERSION.SDK_INT >= 21) {
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                List<PackageInstaller.SessionInfo> list = packageInstaller.getMySessions();
                if (!list.isEmpty()) {
                    for (PackageInstaller.SessionInfo session : list) {
                        L.d("MagicShellService", "clearOldInstalls: active:%b, pkg:%s", session.active, session.appPackageName);
                        if (session.appPackageName == null) {
                            packageInstaller.abandonSession(session.sessionId);
                        }
                    }
                }
            }
        }

        /**
         * Maps PackageManager install codes and the local 9996–9999 codes to short names; any
         * unlisted code becomes "unknow- " plus the number.
         */
        public static String statusMessage(int code) {
            final String message;
            switch (code) {
                case PackageManager.INSTALL_SUCCEEDED:
                    message = "succeed";
                    break;
                case 9998:
                    message = "error";
                    break;
                case 9997:
                    message = "time-out";
                    break;
                case 9996:
                    message = "file-not-exist";
                    break;
                case 9999:
                    message = "unknow";
                    break;
                case PackageManager.INSTALL_FAILED_ALREADY_EXISTS:
                    message = "already-exists";
                    break;
                case PackageManager.INSTALL_FAILED_INVALID_APK:
                    message = "invalid-apk";
                    break;
                case PackageManager.INSTALL_FAILED_INVALID_URI:
                    message = "invalid-uri";
                    break;
                case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                    message = "insufficient-storage";
                    break;
                case PackageManager.INSTALL_FAILED_DUPLICATE_PACKAGE:
                    message = "duplicate-package";
                    break;
                case PackageManager.INSTALL_FAILED_NO_SHARED_USER:
                    message = "no-shared-user";
                    break;
                case PackageManager.INSTALL_FAILED_UPDATE_INCOMPATIBLE:
                    message = "update-incompatible";
                    break;
                case PackageManager.INSTALL_FAILED_SHARED_USER_INCOMPATIBLE:
                    message = "shared-user-incompatible";
                    break;
                case PackageManager.INSTALL_FAILED_MISSING_SHARED_LIBRARY:
                    message = "missing-shared-library";
                    break;
                case PackageManager.INSTALL_FAILED_REPLACE_COULDNT_DELETE:
                    message = "replace-couldn't-delete";
                    break;
                case PackageManager.INSTALL_FAILED_DEXOPT:
                    message = "dexopt";
                    break;
                case PackageManager.INSTALL_FAILED_OLDER_SDK:
                    message = "older-sdk";
                    break;
                case PackageManager.INSTALL_FAILED_CONFLICTING_PROVIDER:
                    message = "conflicting-provider";
                    break;
                case PackageManager.INSTALL_FAILED_NEWER_SDK:
                    message = "newer-sdk";
                    break;
                case PackageManager.INSTALL_FAILED_TEST_ONLY:
                    message = "test-only";
                    break;
                case PackageManager.INSTALL_FAILED_CPU_ABI_INCOMPATIBLE:
                    message = "cpu-abi-incompatible";
                    break;
                case PackageManager.INSTALL_FAILED_MISSING_FEATURE:
                    message = "missing-feature";
                    break;
                case PackageManager.INSTALL_FAILED_CONTAINER_ERROR:
                    message = "container-error";
                    break;
                case PackageManager.INSTALL_FAILED_INVALID_INSTALL_LOCATION:
                    message = "invalid-install-location";
                    break;
                case PackageManager.INSTALL_FAILED_MEDIA_UNAVAILABLE:
                    message = "media-unavailable";
                    break;
                case PackageManager.INSTALL_FAILED_VERIFICATION_TIMEOUT:
                    message = "verification-timeout";
                    break;
                case PackageManager.INSTALL_FAILED_VERIFICATION_FAILURE:
                    message = "verification-failure";
                    break;
                case PackageManager.INSTALL_FAILED_PACKAGE_CHANGED:
                    message = "package-changed";
                    break;
                case PackageManager.INSTALL_FAILED_UID_CHANGED:
                    message = "uid-changed";
                    break;
                case PackageManager.INSTALL_FAILED_VERSION_DOWNGRADE:
                    message = "version-downgrade";
                    break;
                case PackageManager.INSTALL_FAILED_PERMISSION_MODEL_DOWNGRADE:
                    message = "permission-model-downgrade";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_NOT_APK:
                    message = "parse-not-apk";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_BAD_MANIFEST:
                    message = "parse-bad-manifest";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION:
                    message = "parse-unexpected-exception";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES:
                    message = "parse-no-certificates";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES:
                    message = "parse-inconsistent-certificates";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING:
                    message = "parse-certificate-encoding";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME:
                    message = "parse-bad-package-name";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID:
                    message = "parse-bad-shared-user-id";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_MANIFEST_MALFORMED:
                    message = "parse-manifest-malformed";
                    break;
                case PackageManager.INSTALL_PARSE_FAILED_MANIFEST_EMPTY:
                    message = "parse-manifest-empty";
                    break;
                case PackageManager.INSTALL_FAILED_INTERNAL_ERROR:
                    message = "internal-error";
                    break;
                case PackageManager.INSTALL_FAILED_USER_RESTRICTED:
                    message = "user-restricted";
                    break;
                case PackageManager.INSTALL_FAILED_DUPLICATE_PERMISSION:
                    message = "duplicate-permission";
                    break;
                case PackageManager.INSTALL_FAILED_NO_MATCHING_ABIS:
                    message = "no-matching-abis";
                    break;
                case PackageManager.NO_NATIVE_LIBRARIES:
                    message = "no-native-libraries";
                    break;
                case PackageManager.INSTALL_FAILED_ABORTED:
                    message = "abort";
                    break;
                default:
                    message = "unknow- " + code;
                    break;
            }
            return message;
        }

        /**
         * Turns a local IIntentSender binder into an IntentSender, so the installer's result is
         * delivered straight into this process by a send call. Subclasses receive it in onSend,
         * and getResultIntent returns the stored intent.
         */
        private static abstract class IntentSenderCallback {
            private IIntentSender.Stub sender;
            private final IntentSender intentSender;
            private int resultCode;
            private Intent resultIntent;

            public IntentSenderCallback() {
                sender = new IIntentSender.Stub() {
                    public void send(int code, Intent intent, String resolvedType, IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {
                        // Stores the code and intent before onSend runs, so a waiter woken by
                        // onSend's notify already sees them.
                        resultCode = code;
                        resultIntent = intent;
                        onSend(code, intent, resolvedType, finishedReceiver, requiredPermission, options);
                    }

                    @Override
                    public void send(int code, Intent intent, String resolvedType, IBinder whitelistToken, IIntentReceiver finishedReceiver, String requiredPermission, Bundle options) {
                        // The overload with a whitelist token drops the token and reuses the
                        // six-argument path.
                        send(code, intent, resolvedType, finishedReceiver, requiredPermission, options);
                    }

                    // Parses the send transaction by hand, as its layout differs between SDK versions
                    @Override
                    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        // Only the first transaction, the send call, is parsed by hand; every
                        // other code goes to the stub's generated handling.
                        if (code == FIRST_CALL_TRANSACTION) {
                            int sdkVersion = Build.VERSION.SDK_INT;
                            // For SDK 16 to 21 the parcel holds the code, an optional Intent, the
                            // resolved type, the receiver binder and the permission, with no
                            // options Bundle.
                            if (sdkVersion >= 16 && sdkVersion <= 21) {
                                data.enforceInterface("android.content.IIntentSender");
                                this.send(data.readInt(), data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null, data.readString(), android.content.IIntentReceiver.Stub.asInterface(data.readStrongBinder()), data.readString(), null);
                                reply.writeNoException();
                                reply.writeInt(0);
                                return true;
                            } else if (sdkVersion == 23) {
                                data.enforceInterface("android.content.IIntentSender");
                                this.send(data.readInt(), data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null, data.readString(), android.content.IIntentReceiver.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                                reply.writeNoException();
                                reply.writeInt(0);
                                return true;
                            } else if (sdkVersion == 24) {
                                // SDK 24 relies on the stub's generated parsing.
                                return super.onTransact(code, data, reply, flags);
                            } else if (sdkVersion == 25) {
                                // SDK 25 reads one binder after the resolved type and before the
                                // receiver binder, then the permission and options, and writes no
                                // reply.
                                data.enforceInterface("android.content.IIntentSender");
                                int code2 = data.readInt();
                                Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                                String resolvedType = data.readString();
                                IBinder finishedReceiver = data.readStrongBinder();
                                this.send(code2, intent, resolvedType, android.content.IIntentReceiver.Stub.asInterface(data.readStrongBinder()), data.readString(),  data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                                return true;
                            }
                        }

                        // Other SDK versions, such as 22 or 26 and above, also go to the stub's
                        // generated parsing.
                        return super.onTransact(code, data, reply, flags);
                    }
                };
                // Wraps the stub in an IntentSender that session.commit can call back through.
                intentSender = new IntentSender((IIntentSender) sender);
            }

            /**
             * Null until the installer's send call arrives.
             */
            public final Intent getResultIntent() {
                return resultIntent;
            }
            public IntentSender getIntentSender() {
                return intentSender;
            }

            abstract void onSend(int resultCode, Intent resultIntent, String resolvedType, IIntentReceiver finishedReceiver, String requiredPermission, Bundle options);
        }

    }
}
