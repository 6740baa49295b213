/*
 * Mutable log record with a bounded free list. obtain takes a cleared instance from the pool or
 * allocates a new one, and recycle clears an instance and pushes it back, keeping at most 50.
 * POOL_LOCK guards sPool and sPoolSize.
 */
package ashy.earl.bridge;

import android.support.annotation.Keep;

@Keep
public class Log {
  private static final Object POOL_LOCK = new Object();
  private static final int MAX_POOL_SIZE = 50;
  private static Log sPool = null;
  private static int sPoolSize = 0;
  
  public int level;
  public String tag;
  public String msg;
  public long tid;
  public Throwable e;
  public long time;
  
  /**
   * Link to the next free instance; obtain sets it to null before handing an instance out.
   */
  private Log mNext;

  public static Log obtain() {
    synchronized (POOL_LOCK) {
      Log log;

      if (null != sPool) {
        log = sPool;
        sPool = sPool.mNext;
        log.mNext = null;
        --sPoolSize;
        log.clearForReuse();
      }
      else {
        log = new Log();
      }
      
      return log;
    }
  }

  public void recycle() {
    clearForReuse();
    
    synchronized (POOL_LOCK) {
      // When the pool is full, the cleared instance is not kept and is left for the garbage
      // collector.
      if (sPoolSize < MAX_POOL_SIZE) {
        mNext = sPool;
        sPool = this;
        ++sPoolSize;
      }
    }
  }
  
  private void clearForReuse() {
    level = L.VERBOSE;
    tag = null;
    msg = null;
    e = null;
    time = 0;
    tid = 0;
  }

  /**
   * The copy comes from the pool, so the caller can recycle it separately from the original.
   */
  public Log makeSame() {
    Log log = obtain();
    log.tag = tag;
    log.e = e;
    log.tid = tid;
    log.msg = msg;
    log.level = level;
    log.time = time;
    return log;
  }

  public static String levelToString(int level) {
    switch (level) {
      case L.VERBOSE:
        return "V";
      case L.DEBUG:
        return "D";
      case L.INFO:
        return "I";
      case L.WARN:
        return "W";
      case L.ERROR:
        return "E";
      case L.ASSERT:
        return "A";
      default:
        return "?";
    }
  }
}
