/*
 * Bit flags that choose which host traffic gets logged, with helpers to test each bit and to
 * render a flag set as text.
 */
package ashy.earl.magicshell;

import android.support.annotation.Keep;

@Keep
public class Debug {
  public static final int FLAG_DISABLE = 0;
  public static final int FLAG_LOG_HOST_REQUEST = 1;
  public static final int FLAG_LOG_HOST_RESPONSE = 1<<1;
  public static final int FLAG_LOG_CALLBACK = 1<<2;
  /**
   * All three bits together: 1 | 2 | 4.
   */
  public static final int FLAG_ALL = 7;

  @Keep
  public static String flagToString(int flag) {
    // Negative values count as disabled even though they have bits set.
    if (flag == FLAG_DISABLE || flag < 0) {
      return "disabled";
    }
    StringBuilder sb = new StringBuilder();
    if ((flag & FLAG_LOG_HOST_REQUEST) != 0) {
      sb.append("host-request, ");
    }
    if ((flag & FLAG_LOG_HOST_RESPONSE) != 0) {
      sb.append("host-response, ");
    }
    if ((flag & FLAG_LOG_CALLBACK) != 0) {
      sb.append("callback, ");
    }
    // Strips the trailing ", "; e.g. flag 5 gives "host-request, callback", while a flag with none
    // of the three bits, such as 8, gives an empty string.
    if (sb.length() > 0) {
      sb.delete(sb.length()-2, sb.length());
    }
    return sb.toString();
  }

  @Keep
  public static boolean logHostRequest(int flag) {
    return (flag & FLAG_LOG_HOST_REQUEST) != 0;
  }

  @Keep
  public static boolean logHostResponse(int flag) {
    return (flag & FLAG_LOG_HOST_RESPONSE) != 0;
  }

  @Keep
  public static boolean logHostCallback(int flag) {
    return (flag & FLAG_LOG_CALLBACK) != 0;
  }

  /**
   * True only when all three bits are set, e.g. for 7 but not for 3.
   */
  @Keep
  public static boolean logHostAll(int flag) {
    return (flag & FLAG_LOG_HOST_RESPONSE) != 0
        && (flag & FLAG_LOG_HOST_REQUEST) != 0
        && (flag & FLAG_LOG_CALLBACK) != 0;
  }
}
