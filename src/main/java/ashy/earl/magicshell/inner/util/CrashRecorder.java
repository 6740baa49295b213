/*
 * Captures JVM crashes and native minidumps as text records in a ring of ten slot files under the
 * app's files directory, and can later export them as readable files. init builds the single
 * instance, which restores the next slot index from the offset file, turns any leftover .dmp files
 * into records, and then passes the dump directory path to nativeInitBreakpad. newJvmCrash and
 * newNativeCrash both go through the synchronized newCrash, which writes a header, device info,
 * recent logs, every thread's stack and the crash detail into the current slot, then advances and
 * saves the index. getLastCrashInfo and outputLog walk the slots backward from that index,
 * wrapping modulo ten.
 */
package ashy.earl.magicshell.inner.util;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import ashy.earl.bridge.L;
import ashy.earl.magicshell.CrashInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Records jvm and native crashes into a ring of crash files ("crash_0" .. "crash_9").
 */
@Keep
public class CrashRecorder {
    private static final String TAG = "CrashRecorder";
    /**
     * Size of the ring: slots are named crash_0 to crash_9, and the wrap-around arithmetic in
     * newCrash, getLastCrashInfo and outputLog all depends on this value.
     */
    private static final int MAX_RECORD_COUNT = 10;

    /**
     * Set inside the constructor, so it is already non-null when readLastNativeCrash calls the
     * static newNativeCrash during construction.
     */
    private static CrashRecorder sSelf;

    private final File mCrashDir;
    private final File mNativeCrashDir;
    private final File mOffsetFile;
    /**
     * Index of the next slot to write; the newest record is at this index minus one. It can
     * briefly equal MAX_RECORD_COUNT after a write and is reset to 0 at the start of the next
     * write.
     */
    private int mCrashRecordOffset = 0;

    /**
     * Stays -1 until setModuleInfo is called, and is written into each record as it is.
     */
    private int mModuleVersion = -1;
    /**
     * Stays null until setModuleInfo is called; printFileLayout then writes a "dir is null!" line
     * instead of a listing.
     */
    private File mModuleDir;

    static {
        // Runs when the class is first initialised, so the native library is loaded before the
        // constructor calls nativeInitBreakpad.
        System.loadLibrary("breakpad-test");
    }

    private CrashRecorder(Context context) {
        // Assigned first, because readLastNativeCrash below reaches newCrash through sSelf.
        sSelf = this;
        mCrashDir = new File(context.getFilesDir(), "crash");
        if (!mCrashDir.exists() && !mCrashDir.mkdirs()) {
            Log.e(TAG, "Can't create crash dir " + mCrashDir);
        }

        mNativeCrashDir = new File(mCrashDir, "nativeDump");
        if (!mNativeCrashDir.exists() && !mNativeCrashDir.mkdirs()) {
            Log.e(TAG, "Can't create crash dir " + mCrashDir);
        }

        mOffsetFile = new File(mCrashDir, "offset");

        // Order matters: the offset must be known before leftover dumps are written into slots,
        // and those dumps are recorded before the native handler is set up on the same directory.
        mCrashRecordOffset = readOffset();
        readLastNativeCrash();
        nativeInitBreakpad(mNativeCrashDir.getAbsolutePath());
    }

    /**
     * Creates the singleton; a second call throws IllegalAccessError.
     */
    public static void init(Context context) {
        if (sSelf != null) {
            throw new IllegalAccessError("init called twice!");
        }
        new CrashRecorder(context);
    }

    /**
     * Throws NullPointerException if init has not run yet.
     */
    public static CrashRecorder get() {
        if (sSelf == null) {
            throw new NullPointerException("get before init!");
        }
        return sSelf;
    }

    /**
     * Records each regular file ending in ".dmp" as a native crash, then passes the directory to
     * NativeLibInstaller.deleteFilesIn; if listing fails, nothing is recorded or deleted.
     */
    private void readLastNativeCrash() {
        if (!mNativeCrashDir.exists()) {
            return;
        }
        File[] files = mNativeCrashDir.listFiles();
        if (files != null) {
            for (File dmp : files) {
                if (dmp.isFile() && dmp.getName().endsWith(".dmp")) {
                    newNativeCrash(dmp.getAbsolutePath());
                }
            }
            NativeLibInstaller.deleteFilesIn(mNativeCrashDir, "native-crash");
        }
    }

    /**
     * Affects only records written after this call.
     */
    public void setModuleInfo(int moduleVer, File moduleDir) {
        mModuleVersion = moduleVer;
        mModuleDir = moduleDir;
    }

    /**
     * Parses the offset file as decimal text from at most 20 bytes; a missing file, an empty read,
     * or unparsable text all yield 0, e.g. a file holding "7" gives 7.
     */
    private int readOffset() {
        int offset = 0;
        if (!mOffsetFile.exists()) {
            return offset;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mOffsetFile);
            byte[] data = new byte[20];
            int len = fis.read(data);
            if (len > 0) {
                String str = new String(data, 0, len);
                offset = Integer.valueOf(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            NativeLibInstaller.closeQuietly(fis);
        }
        return offset;
    }

    /**
     * Overwrites the file with the decimal text of the offset and no newline, which keeps
     * readOffset's Integer.valueOf parse valid. IO errors are dropped, so the saved value can lag
     * the in-memory one.
     */
    private void writeOffset(int offset) {
        FileOutputStream fos = null;
        try {
            if (!mOffsetFile.exists() && !mOffsetFile.createNewFile()) {
                Log.e(TAG, "Can't create new file: " + mOffsetFile);
            }
            fos = new FileOutputStream(mOffsetFile);
            String str = String.valueOf(offset);
            fos.write(str.getBytes());
        } catch (IOException e) {
        } finally {
            NativeLibInstaller.closeQuietly(fos);
        }
    }

    public int getCrashRecordOffset() {
        return mCrashRecordOffset;
    }

    /**
     * nthLastCrash 0 means the newest record. Starting at offset-1-nth, it tries up to ten slots
     * going backward and returns the first one that exists and opens. Example: offset 2, nth 0
     * tries crash_1, crash_0, then -1 wraps to crash_9. It returns null if the directory is empty
     * or no slot qualifies.
     */
    public CrashInfo getLastCrashInfo(int nthLastCrash) {
        CrashInfo info = null;
        File[] files = mCrashDir.listFiles();
        if (files == null || files.length == 0) {
            return info;
        }

        int offset = 0;
        for (int i = 0; i < MAX_RECORD_COUNT; i++) {
            offset = mCrashRecordOffset - 1 - nthLastCrash - i;
            // The loop adds ten as many times as needed, so any size of nthLastCrash still wraps
            // into range.
            while (offset < 0) {
                offset += MAX_RECORD_COUNT;
            }
            File crashFile = new File(mCrashDir, "crash_" + offset);
            if (crashFile.exists()) {
                try {
                    // The file's executable flag is passed along; newCrash clears it once a record
                    // is fully written.
                    info = new CrashInfo(ParcelFileDescriptor.open(crashFile, ParcelFileDescriptor.MODE_READ_ONLY), crashFile.canExecute(), crashFile.lastModified());
                    break;
                } catch (FileNotFoundException e) {
                }
            }
        }

        return info;
    }

    /**
     * Clears the target directory, then writes one text file per existing record, numbered by age
     * (00 is newest), plus a decoded dump file for native records that carry dump data.
     */
    public void outputLog(File dir) {
        Log.e(TAG, "output crash log to: " + dir);
        NativeLibInstaller.deleteFilesIn(dir, "output-log");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "output crash log- can't create dir: " + dir);
            return;
        }

        int offset = 0;
        for (int i = 0; i < MAX_RECORD_COUNT; i++) {
            offset = mCrashRecordOffset - 1 - i;
            while (offset < 0) {
                offset += MAX_RECORD_COUNT;
            }
            File crashFile = new File(mCrashDir, "crash_" + offset);
            if (!crashFile.exists()) {
                continue;
            }
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(crashFile));
                String line = null;
                List<String> outList = new ArrayList<>();
                boolean parseDump = false;
                String dumpDetail = null;
                String desc = null;
                String crashTime = null;
                // Lines up to and including the dump marker go to the text output. Every line
                // after it overwrites dumpDetail, so only the last one is kept; this works because
                // the dump is Base64-encoded without line wrapping.
                while ((line = in.readLine()) != null) {
                    if (parseDump) {
                        dumpDetail = line;
                    } else {
                        outList.add(line);
                    }

                    if (line.contains("crashType: ")) {
                        // "native" is checked first; the type line reads "crashType: native crash"
                        // or "crashType: jvm crash".
                        if (line.contains("native")) {
                            desc = "native";
                        } else if (line.contains("jvm")) {
                            desc = "jvm";
                        }
                        continue;
                    }
                    if (line.contains("crashTime: ")) {
                        // The prefix is 11 characters; a line that is exactly the prefix falls
                        // back to unknowTime.
                        int pos = "crashTime: ".length();
                        if (line.length() > pos) {
                            crashTime = line.substring(pos);
                        } else {
                            crashTime = "unknowTime";
                        }
                        continue;
                    }
                    if ("$SampleDev-dump-detail-gzip-base64ed$".equals(line)) {
                        parseDump = true;
                    }
                }

                if (desc == null) {
                    desc = "unknowType";
                }
                if (crashTime == null) {
                    crashTime = "unknowTime";
                }
                // Makes the time usable in a file name, e.g. "~12:05:09.123" becomes
                // "~12-05-09.123".
                crashTime = crashTime.replace(' ', '~').replace(':', '-');

                File outputFile = new File(dir, String.format(Locale.CHINA, "%02d-%s-%s.txt", i, desc, crashTime));
                Log.i(TAG, "outputLog: " + outputFile);
                writeFile(outList, outputFile);
                // dumpDetail is null when nothing followed the marker, such as when the dump could
                // not be read.
                if (!TextUtils.isEmpty(dumpDetail)) {
                    File dumpFile = new File(dir, String.format(Locale.CHINA, "%02d-%s-%s-dump.txt", i, desc, crashTime));
                    writeFileByUnBase64Gzip(dumpDetail, dumpFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                NativeLibInstaller.closeQuietly(in);
            }
        }
    }

    /**
     * Writes each non-null string followed by '\n' using the default charset; an empty or null
     * list creates no file.
     */
    private static void writeFile(List<String> dataList, File file) throws IOException {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        if (file.exists() || file.createNewFile()) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                for (String d : dataList) {
                    if (d != null) {
                        out.write(d.getBytes());
                        out.write('\n');
                    }
                }
            } finally {
                NativeLibInstaller.closeQuietly(out);
            }
        }
    }

    /**
     * Records the given throwable exactly as a real uncaught JVM crash would be recorded.
     */
    public void testCrash(Thread t, Throwable e) {
        newJvmCrash(t, e);
    }

    /**
     * Synchronized so that crashes on different threads never share a slot or race on the offset.
     */
    private synchronized void newCrash(final String type, final String detail) {
        // Wraps to slot 0 once all ten slots have been used, and saves that before writing so a
        // failure still leaves a valid index on disk.
        if (mCrashRecordOffset >= MAX_RECORD_COUNT) {
            mCrashRecordOffset = 0;
            writeOffset(mCrashRecordOffset);
        }

        File outFile = new File(mCrashDir, "crash_" + mCrashRecordOffset);
        LineOutputStream out = null;
        try {
            if (!outFile.exists() && !outFile.createNewFile()) {
                Log.e(TAG, "Can't create new file: " + outFile);
            }
            // FileOutputStream truncates the file, so a reused slot loses its older record.
            out = new LineOutputStream(outFile);
            out.writeLine("crashType: " + type + "\n");
            Calendar c = Calendar.getInstance();
            // Calendar months are 0-based, hence the +1. The result has the form "crashTime:
            // YYYY-MM-DD~HH:MM:SS.mmm", which outputLog parses back.
            String timeStr = String.format(Locale.CHINA, "crashTime: %04d-%02d-%02d~%02d:%02d:%02d.%03d\n", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
            out.write(timeStr.getBytes());
            out.writeLine("\n>>> Package info:\n");
            out.writeLine("packageVersion: 1.0.16\n");
            out.writeLine("packageVersionCode: 1000016\n");
            out.writeLine("buildType: release\n");
            out.writeLine("flavor: systemNexus5\n");
            out.writeLine("moduleVersion:" + mModuleVersion + "\n");

            out.writeLine("\n>>> Module file layout:\n");
            // The listing recurses through every subdirectory of the module directory.
            printFileLayout(out, mModuleDir, "");

            out.writeLine("\n>>> System info:\n");
            out.writeLine("MANUFACTURER: " + Build.MANUFACTURER + "\n");
            out.writeLine("MODEL: " + Build.MODEL + "\n");
            out.writeLine("DEVICE: " + Build.DEVICE + "\n");
            out.writeLine("DISPLAY: " + Build.DISPLAY + "\n");
            out.writeLine("FINGERPRINT: " + Build.FINGERPRINT + "\n");
            out.writeLine("HARDWARE: " + Build.HARDWARE + "\n");
            out.writeLine("PRODUCT: " + Build.PRODUCT + "\n");
            out.writeLine("SERIAL: " + Build.SERIAL + "\n");
            out.writeLine("TAGS: " + Build.TAGS + "\n");
            out.writeLine("VERSION.CODENAME: " + Build.VERSION.CODENAME + "\n");
            out.writeLine("VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL + "\n");
            out.writeLine("VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n");
            out.writeLine("VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\n");
            out.writeLine("CPU_ABI: " + Build.CPU_ABI + "\n");
            out.writeLine("CPU_ABI2: " + Build.CPU_ABI2 + "\n");

            out.writeLine("\n>>> Last record logs:\n");
            // Each log entry L supplies is formatted by LogFormatter and written into this same
            // record.
            L.outputLogs(new LogFormatter(out));

            out.writeLine("\n>>> Jvm threads:\n");
            // Captures every live thread's stack at the time of recording, including the thread
            // that crashed.
            Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
            if (stacks == null) {
                out.writeLine("stacks is null!\n");
            } else {
                for (Map.Entry<Thread, StackTraceElement[]> entry : stacks.entrySet()) {
                    out.writeLine(entry.getKey().toString() + "\n");
                    StackTraceElement[] els = entry.getValue();
                    for (StackTraceElement el : els) {
                        out.writeLine("  " + el + "\n");
                    }
                }
            }

            // Detail must stay the last section: for native crashes it ends with the marker line
            // and the single dump line, which outputLog reads as the final line.
            out.writeLine("\n>>> Crash detail:\n");
            if (detail != null) {
                out.writeLine(detail);
            } else {
                out.writeLine("crash detail is null!\n");
            }

            // The offset advances only after the whole record was written without an IOException;
            // otherwise the same slot is reused next time.
            mCrashRecordOffset++;
            writeOffset(mCrashRecordOffset);
            // Clears the executable bit for all users, which getLastCrashInfo reports through
            // CrashInfo.
            outFile.setExecutable(false, false);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NativeLibInstaller.closeQuietly(out);
        }
    }

    /**
     * Builds the detail from the thread's toString and, if the throwable is non-null, its full
     * stack trace.
     */
    public void newJvmCrash(Thread t, Throwable e) {
        final StringBuilder sb = new StringBuilder();
        sb.append("jvm crash").append(" thread:").append(t).append("\n");
        if (e != null) {
            sb.append(Log.getStackTraceString(e)).append('\n');
        }
        newCrash("jvm crash", sb.toString());
    }

    /**
     * Static and silent when no instance exists. The detail holds the dump path line, the marker
     * line, then the gzip-compressed dump as one Base64 line with no trailing newline; an
     * unreadable dump leaves nothing after the marker.
     */
    public static void newNativeCrash(final String dumpFile) {
        Log.e(TAG, "Found new native crash: " + dumpFile);

        CrashRecorder recorder = sSelf;
        if (recorder == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("dump file:").append(dumpFile).append('\n');
        sb.append("$SampleDev-dump-detail-gzip-base64ed$").append('\n');

        if (!TextUtils.isEmpty(dumpFile)) {
            File dumpF = new File(dumpFile);
            if (dumpF.exists()) {
                final String dumpCat = readFileAsGzipBase64(dumpF);
                if (!TextUtils.isEmpty(dumpCat)) {
                    sb.append(dumpCat);
                }
            }
        }
        recorder.newCrash("native crash", sb.toString());
    }

    /**
     * Streams the file through gzip into memory, then encodes the bytes without line wraps or
     * padding, so the result is one line. If reading fails partway, the data compressed so far is
     * encoded.
     */
    private static String readFileAsGzipBase64(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        byte[] buf = new byte[8192];

        ByteArrayOutputStream originByte = new ByteArrayOutputStream();
        GZIPOutputStream gzOS = null;
        FileInputStream inputStream = null;
        try {
            gzOS = new GZIPOutputStream(originByte);
            inputStream = new FileInputStream(file);
            int count = 0;
            while ((count = inputStream.read(buf)) != -1) {
                gzOS.write(buf, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NativeLibInstaller.closeQuietly(inputStream);
            NativeLibInstaller.closeQuietly(gzOS);
        }
        // Encoded after the gzip stream is closed, so the gzip trailer is included.
        return Base64.encodeToString(originByte.toByteArray(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Reverses readFileAsGzipBase64 into a file, creating its parent directories if needed. It
     * returns false for empty input, when the directory or file cannot be created, or on an IO
     * error such as a corrupt gzip stream.
     */
    private static boolean writeFileByUnBase64Gzip(String base64Str, File file) {
        boolean result = false;
        if (TextUtils.isEmpty(base64Str)) {
            return result;
        }

        byte[] compressBytes = Base64.decode(base64Str, Base64.NO_WRAP | Base64.NO_PADDING);
        ByteArrayInputStream bIn = new ByteArrayInputStream(compressBytes);

        GZIPInputStream gzIn = null;
        FileOutputStream out = null;
        try {
            if (!file.exists()) {
                File dir = file.getParentFile();
                if (!dir.exists() && !dir.mkdirs()) {
                    return result;
                }
                if (!file.createNewFile()) {
                    return result;
                }
            }

            gzIn = new GZIPInputStream(bIn);
            out = new FileOutputStream(file);

            byte[] buf = new byte[8192];
            int count = 0;
            while ((count = gzIn.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NativeLibInstaller.closeQuietly(out);
            NativeLibInstaller.closeQuietly(gzIn);
        }

        return result;
    }

    /**
     * Each nesting level adds two spaces of indent, e.g. a module dir holding lib/a.so gives "
     * dir: lib" then "    file:a.so size:N". A null listing (not a directory or unreadable) prints
     * "dir is empty!".
     */
    private void printFileLayout(OutputStream out, File dir, String prefix) throws IOException {
        if (dir == null) {
            out.write((prefix + "dir is null!\n").getBytes());
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) {
            out.write((prefix + "dir is empty!\n").getBytes());
            return;
        }

        for (File f : children) {
            if (f.isFile()) {
                String info = prefix + "  file:" + f.getName() + " size:" + f.length() + "\n";
                out.write(info.getBytes());
            } else if (f.isDirectory()) {
                String info = prefix + "  dir: " + f.getName() + "\n";
                out.write(info.getBytes());

                printFileLayout(out, f, prefix + "  ");
            }
        }
    }

    /**
     * Receives the absolute path of the nativeDump directory, the same one readLastNativeCrash
     * scans on the next start.
     */
    private static native void nativeInitBreakpad(String crashDir);

    /**
     * writeLine appends no newline, so every caller includes its own "\n".
     */
    private static final class LineOutputStream extends FileOutputStream {
        public LineOutputStream(File file) throws FileNotFoundException {
            super(file);
        }

        public void writeLine(String line) throws IOException {
            super.write(line.getBytes());
        }
    }

    /**
     * Formats each entry as tag, level, "MM-DD HH:MM:SS.mmm", zero-padded "pid-tid" (e.g.
     * 00123-00045), message and any stack trace. Write errors are ignored so that one failed line
     * does not abort the record.
     */
    private static final class LogFormatter implements L.LogOutput {
        private final OutputStream stream;

        /**
         * A single Calendar is reused and reset from each entry's time.
         */
        private Calendar calendar = Calendar.getInstance(Locale.CHINA);
        private final int pid = android.os.Process.myPid();

        private LogFormatter(OutputStream stream) {
            this.stream = stream;
        }

        @Override
        public void onOutput(ashy.earl.bridge.Log log) {
            calendar.setTimeInMillis(log.time);
            String extra = "";
            if (log.e != null) {
                extra = "\n" + Log.getStackTraceString(log.e);
            }
            String info = String.format(Locale.CHINA,
                    "%s %s %02d-%02d %02d:%02d:%02d.%03d %05d-%05d %s %s\n",
                    log.tag, ashy.earl.bridge.Log.levelToString(log.level),
                    calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND),
                    pid, log.tid, log.msg, extra);
            try {
                stream.write(info.getBytes());
            } catch (IOException e) {
            }
        }
    }
}
