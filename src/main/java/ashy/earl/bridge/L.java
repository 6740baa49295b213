/*
 * Keeps the most recent log entries in a fixed-size ring of pooled Log objects, and can echo each
 * entry to logcat as it is written. The level helpers (v, d, i, w, e, a) all funnel into log(),
 * which formats the message, fills an entry from the pool and stores it at sOffset under LOCK.
 * outputLogs replays the ring oldest first, and printLogToLogcat feeds that replay into a logcat
 * formatter. setLogCount resizes the ring by replaying and trimming it, and dumpLogs hands out
 * copies. sLogs, sOffset and sLogCount are read and changed only while LOCK is held.
 */
package ashy.earl.bridge;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@Keep
public class L {
  public static final int VERBOSE = 2;
  public static final int DEBUG = 3;
  public static final int INFO = 4;
  public static final int WARN = 5;
  public static final int ERROR = 6;
  public static final int ASSERT = 7;
  
  /**
   * Ring capacity; the list grows until its size equals this, after which new entries overwrite
   * slots in place.
   */
  private static int sLogCount = 150;
  /**
   * Next slot to write; while the ring is not yet full it equals sLogs.size(), and once full it
   * points at the oldest entry.
   */
  private static int sOffset;
  private static boolean sToLogcat;
  private static List<Log> sLogs = new ArrayList<>(sLogCount);
  private static final Object LOCK = new Object();

  /**
   * Replays stored entries through logcat with a date, time, pid and thread id prefix, because
   * println stamps the replay time rather than the entry's own time. The shared calendar is used
   * only from outputLogs, which holds LOCK.
   */
  private static final LogOutput LOGCAT_OUTPUT = new LogOutput() {
    private final int pid = android.os.Process.myPid();
    private Calendar calendar = Calendar.getInstance(Locale.CHINA);

    @Override public void onOutput(Log log) {
      calendar.setTimeInMillis(log.time);

      // Calendar.MONTH is zero-based, hence the +1; e.g. 14 March at 09:05:07.042 from pid 1234
      // and thread 56 gives "03-14 09:05:07.042 01234-00056 msg".
      String msg = String.format(Locale.CHINA, "%02d-%02d %02d:%02d:%02d.%03d %05d-%05d %s",
          calendar.get(Calendar.MONTH) + 1,
          calendar.get(Calendar.DAY_OF_MONTH),
          calendar.get(Calendar.HOUR_OF_DAY),
          calendar.get(Calendar.MINUTE),
          calendar.get(Calendar.SECOND),
          calendar.get(Calendar.MILLISECOND),
          pid, log.tid, log.msg);
      
      if (log.e != null) {
        msg += '\n'+android.util.Log.getStackTraceString(log.e);
      }

      android.util.Log.println(log.level, log.tag, msg);
    }
  };

  /**
   * Example: with 150 entries and count 100, the 50 oldest are recycled, leaving a full ring of
   * 100.
   */
  public static void setLogCount(int count) {
    synchronized (LOCK) {
      // outputLogs gives the entries oldest first; the oldest beyond the new count go back to the
      // pool.
      final List<Log> logs = new ArrayList<>(sLogs.size());
      outputLogs(new LogOutput() {
        @Override public void onOutput(Log log) {
          logs.add(log);
        }
      });
      while (!logs.isEmpty() && logs.size() > count) {
        logs.remove(0).recycle();
      }
      sLogCount = count;
      // A ring that is not full keeps sOffset equal to its size, which is what log() and
      // outputLogs expect; e.g. growing from 150 to 200 leaves sOffset at 150.
      sOffset = logs.size();

      // In a full ring the offset equals the new count and would index beyond the list on the next
      // write, so writing restarts at slot 0, the oldest entry.
      if (sOffset >= sLogCount) {
        sOffset = 0;
      }

      sLogs = logs;
    }
  }

  public static void printLogToLogcat() {
    outputLogs(LOGCAT_OUTPUT);
  }
  
  /**
   * The callback gets the stored instances, not copies, and runs while LOCK is held, so log calls
   * from other threads wait until it returns.
   */
  public static void outputLogs(LogOutput output) {
    int logCount, offset;
    
    synchronized (LOCK) {
      logCount = sLogs.size();
      
      // In a full ring sOffset holds the oldest entry, so reading from there and wrapping modulo
      // the size gives chronological order; e.g. capacity 3 holding [d, b, c] with sOffset 1
      // yields b, c, d.
      if (logCount == sLogCount) {
        offset = sOffset;
      }
      else {
        // Not yet full: the entries sit in slots 0 to sOffset-1 in the order they were written.
        logCount = sOffset;
        offset = 0;
      }

      for (int i=0; i < logCount; i++) {
        output.onOutput(sLogs.get((offset+i)%logCount));
      }
    }
  }

  /**
   * Returns pooled copies in slot order, which is not chronological once the ring has wrapped; the
   * copies share the tag, message and throwable references and belong to the caller.
   */
  public static List<Log> dumpLogs() {
    synchronized (LOCK) {
      Object[] logs = sLogs.toArray();
      List<Log> list = new ArrayList<>(logs.length);
      for (Object o: logs) {
        list.add(((Log)o).makeSame());
      }
      return list;
    }
  }

  public static void setLogToLogcat(boolean enable) {
    if (sToLogcat != enable) {
      sToLogcat = enable;
    }
  }
  
  public static boolean isLogToLogcat() {
    return sToLogcat;
  }

  /**
   * args is null only when an overload without varargs passes (Object[]) null, and then fmt is
   * stored unformatted so a literal '%' is kept; a varargs call with no arguments passes an empty
   * array and is still formatted.
   */
  private static void log(int level, String tag, Throwable throwable, String fmt, Object ... args) {
    if (args != null) {
      fmt = String.format(Locale.CHINA, fmt, args);
    }

    Log log = Log.obtain();
    log.e = throwable;
    log.level = level;
    log.msg = fmt;
    log.tag = tag;
    log.tid = Thread.currentThread().getId();
    log.time = System.currentTimeMillis();
    
    // Ring buffer: the slot at sOffset holds the oldest entry once the buffer is full.
    synchronized (LOCK) {
      // Only a full ring has an entry at sOffset; it goes back to the pool before its slot is
      // overwritten.
      if (sOffset < sLogs.size()) {
        Log old = sLogs.get(sOffset);
        if (old != null) {
          old.recycle();
        }
      }
      
      if (sLogs.size() == sLogCount) {
        sLogs.set(sOffset, log);
      }
      else {
        sLogs.add(sOffset, log);
      }
      
      // Wraps to slot 0 at capacity; e.g. with capacity 150 the 150th entry leaves sOffset at 0.
      if (++sOffset >= sLogCount) {
        sOffset = 0;
      }
    }
    
    // Read outside LOCK; the echo goes straight to logcat and is independent of the ring.
    if (sToLogcat) {
      if (throwable != null) {
        fmt += '\n'+android.util.Log.getStackTraceString(throwable);
      }
      
      android.util.Log.println(level, tag, fmt);
    }
  }

  public static void d(String tag, String msg) {
    // The cast makes args null rather than an empty array, so the message is never treated as a
    // format string.
    log(DEBUG, tag, null, msg, (Object[])null);
  }

  public static void d(String tag, Throwable throwable, String msg) {
    log(DEBUG, tag, throwable, msg, (Object[])null);
  }

  public static void d(String tag, String msg, Object ... args) {
    log(DEBUG, tag, null, msg, args);
  }

  public static void d(String tag, Throwable throwable, String msg, Object ... args) {
    log(DEBUG, tag, throwable, msg, args);
  }

  public static void v(String tag, String msg) {
    log(VERBOSE, tag, null, msg, (Object[])null);
  }

  public static void v(String tag, Throwable throwable, String msg) {
    log(VERBOSE, tag, throwable, msg, (Object[])null);
  }

  public static void v(String tag, String msg, Object ... args) {
    log(VERBOSE, tag, null, msg, args);
  }

  public static void v(String tag, Throwable throwable, String msg, Object ... args) {
    log(VERBOSE, tag, throwable, msg, args);
  }

  public static void i(String tag, String msg) {
    log(INFO, tag, null, msg, (Object[])null);
  }

  public static void i(String tag, Throwable throwable, String msg) {
    log(INFO, tag, throwable, msg, (Object[])null);
  }

  public static void i(String tag, String msg, Object ... args) {
    log(INFO, tag, null, msg, args);
  }

  public static void i(String tag, Throwable throwable, String msg, Object ... args) {
    log(INFO, tag, throwable, msg, args);
  }

  public static void e(String tag, String msg) {
    log(ERROR, tag, null, msg, (Object[])null);
  }

  public static void e(String tag, Throwable throwable, String msg) {
    log(ERROR, tag, throwable, msg, (Object[])null);
  }

  public static void e(String tag, String msg, Object ... args) {
    log(ERROR, tag, null, msg, args);
  }

  public static void e(String tag, Throwable throwable, String msg, Object ... args) {
    log(ERROR, tag, throwable, msg, args);
  }

  public static void w(String tag, String msg) {
    log(WARN, tag, null, msg, (Object[])null);
  }

  public static void w(String tag, Throwable throwable, String msg) {
    log(WARN, tag, throwable, msg, (Object[])null);
  }

  public static void w(String tag, String msg, Object ... args) {
    log(WARN, tag, null, msg, args);
  }

  public static void w(String tag, Throwable throwable, String msg, Object ... args) {
    log(WARN, tag, throwable, msg, args);
  }

  public static void a(String tag, String msg) {
    log(ASSERT, tag, null, msg, (Object[])null);
  }

  public static void a(String tag, Throwable throwable, String msg) {
    log(ASSERT, tag, throwable, msg, (Object[])null);
  }

  public static void a(String tag, String msg, Object ... args) {
    log(ASSERT, tag, null, msg, args);
  }

  public static void a(String tag, Throwable throwable, String msg, Object ... args) {
    log(ASSERT, tag, throwable, msg, args);
  }

  @Keep
  public interface LogOutput {
    void onOutput(Log log);
  }
}
