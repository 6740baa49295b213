/*
 * Extracts the native libraries of one ABI from an APK into a directory, and provides helpers that
 * empty such a directory or mark its files executable. extractNativeLibs groups the archive's lib/
 * entries by ABI with getAbiFromEntry. It picks the first device-supported ABI that has entries,
 * checks each target path with isInsideDir, and writes each file through copyToFile. Separately,
 * getProcessName keeps a pid-to-name cache filled from the activity manager, guarded by a shared
 * lock.
 */
package ashy.earl.magicshell.inner.util;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import ashy.earl.bridge.L;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Native 库安装工具类
 */
public class NativeLibInstaller {
	private static final Object lock = new Object();
	/**
	 * Maps pid to process name, and is only read or written while holding lock.
	 */
	private static SparseArray<String> processNames = new SparseArray<String>();

	public static String getProcessName(int pid) {
		synchronized (NativeLibInstaller.lock) {
			String name = NativeLibInstaller.processNames.get(pid);
			// On a miss, or an empty cached name, the whole running-process list is fetched and
			// every entry is stored, so later lookups for other pids hit the cache. A pid absent
			// from that list yields null, and a RemoteException leaves the cache unchanged.
			if (TextUtils.isEmpty(name)) {
				IActivityManager manager = ActivityManagerNative.getDefault();
				try {
					List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
					if (processes == null || processes.isEmpty()) {
						return null;
					}
					// Keep the cache from growing without bound
					if (NativeLibInstaller.processNames.size() > 300) {
						// Clearing happens before the refill, so pids that are still running are
						// re-added by the loop below.
						NativeLibInstaller.processNames.clear();
					}
					for (ActivityManager.RunningAppProcessInfo process : processes) {
						NativeLibInstaller.processNames.put(process.pid, process.processName);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return NativeLibInstaller.processNames.get(pid);
			}
			return name;
		}
	}

	public static void closeQuietly(Closeable res) {
		if (res != null) {
			try {
				res.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static String[] extractNativeLibs(File apk, File dstDir) throws IOException {
		String[] supportedAbis;
		// SUPPORTED_ABIS exists from API 21; earlier builds expose only the primary and secondary
		// ABI fields.
		if (Build.VERSION.SDK_INT >= 21) {
			supportedAbis = Build.SUPPORTED_ABIS;
		} else {
			supportedAbis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
		}

		ZipFile zf = new ZipFile(apk);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			HashMap<String, List<ZipEntry>> entriesForAbi = new HashMap<String, List<ZipEntry>>();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryName = entry.getName();

				if (entryName != null && entryName.startsWith("lib/")) {
					String entryAbi = getAbiFromEntry(entryName);
					if (entryAbi != null) {
						List<ZipEntry> abiEntries = entriesForAbi.get(entryAbi);
						if (abiEntries == null) {
							abiEntries = new ArrayList<ZipEntry>(4);
							entriesForAbi.put(entryAbi, abiEntries);
						}
						abiEntries.add(entry);
					}
				}
			}

			// ABIs are tried in the device's preference order, and only the first one with entries
			// is extracted. For example, a device listing arm64-v8a before armeabi-v7a, given an
			// APK holding both, gets only the arm64-v8a files.
			for (String supportedAbi : supportedAbis) {
				List<ZipEntry> abiEntries = entriesForAbi.get(supportedAbi);
				if (abiEntries != null && !abiEntries.isEmpty()) {
					// A slot stays null when getLibFileName returns null for its entry.
					String[] ret = new String[abiEntries.size()];
					for (int i = 0; i < abiEntries.size(); i++) {
						ZipEntry libEntry = abiEntries.get(i);
						String libName = getLibFileName(libEntry.getName());
						if (libName != null) {
							File dst = new File(dstDir, libName);
							// Rejects entries whose resolved path leaves dstDir, such as
							// "lib/x86/../../a.so".
							if (!isInsideDir(dstDir, dst)) {
								throw new IOException("lib path outside target dir:" + libEntry.getName());
							}
							if (!copyToFile(zf.getInputStream(libEntry), dst)) {
								throw new IOException("can't copy lib:" + libName + " from " + libEntry.getName());
							}
							ret[i] = libName;
						}
					}
					return ret;
				}
			}

			// Reached when no supported ABI has entries, including an APK with no lib/ directory.
			return null;
		} finally {
			try {
				zf.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	public static boolean copyToFile(InputStream inputStream, File dst) throws IOException {
		// Data goes to a "_tmp" sibling first, so dst is only touched by the final rename. The
		// rename result is returned, and both streams are closed, including the caller's input
		// stream.
		File tmpFile = new File(dst.getParentFile(), dst.getName() + "_tmp");
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			os.flush();
			return tmpFile.renameTo(dst);
		} finally {
			NativeLibInstaller.closeQuietly(os);
			NativeLibInstaller.closeQuietly(inputStream);
		}
	}

	/**
	 * Recursively empties dir but keeps dir itself; failures are logged rather than thrown.
	 */
	public static void deleteFilesIn(File dir, String tag) {
		if (dir == null || !dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isFile()) {
				if (!file.delete()) {
					L.e("MagicShellService", "[%s] can't delete file: %s", tag, file);
				}
			} else if (file.isDirectory()) {
				deleteFilesIn(file, tag);
				if (!file.delete()) {
					L.e("MagicShellService", "[%s] can't delete dir: %s", tag, file);
				}
			} else {
				L.e("MagicShellService", "[%s] %s is not file or dir", tag, file);
			}
		}
	}

	/**
	 * Only direct child files are made executable; subdirectories are not visited.
	 */
	public static void fixFilePermissions(File dir, String tag) {
		if (dir == null || !dir.exists()) {
			return;
		}

		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isFile()) {
				if (!file.canExecute()) {
					if (!file.setExecutable(true)) {
						L.e("MagicShellService", "[%s] can't fix permission for: %s", tag, file);
					}
				}
			}
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/libs2" from matching the prefix
		// "/data/libs".
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private static String getLibFileName(String zipEntryName) {
		if (!TextUtils.isEmpty(zipEntryName)) {
			// The search starts at index 5, past "lib/" and the first ABI character. So
			// "lib/x86/libfoo.so" finds '/' at 7 and returns "libfoo.so", while "lib/x86/sub/a.so"
			// keeps "sub/a.so".
			int i = zipEntryName.indexOf('/', 5);
			if (i != -1) {
				return zipEntryName.substring(i + 1);
			}
		}
		return null;
	}

	private static String getAbiFromEntry(String zipEntryName) {
		String abi = null;
		if (!TextUtils.isEmpty(zipEntryName)) {
			// Each prefix ends in '/', so "lib/armeabi-v7a/" does not match armeabi. Any unlisted
			// ABI directory returns null and its entries are skipped.
			if (zipEntryName.startsWith("lib/armeabi/")) {
				abi = "armeabi";
			} else if (zipEntryName.startsWith("lib/armeabi-v7a/")) {
				abi = "armeabi-v7a";
			} else if (zipEntryName.startsWith("lib/x86/")) {
				abi = "x86";
			} else if (zipEntryName.startsWith("lib/x86_64/")) {
				abi = "x86_64";
			} else if (zipEntryName.startsWith("lib/arm64-v8a/")) {
				abi = "arm64-v8a";
			} else if (zipEntryName.startsWith("lib/mips/")) {
				abi = "mips";
			} else if (zipEntryName.startsWith("lib/mips64/")) {
				abi = "mips64";
			}
		}
		return abi;
	}
}
