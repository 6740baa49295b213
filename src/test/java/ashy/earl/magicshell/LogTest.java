/*
 * Tests L's in-memory log ring: it keeps the newest entries in order and shrinks to the newest,
 * messages are formatted only when arguments are given, and dumpLogs returns entries that survive
 * later logging.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ashy.earl.bridge.L;
import ashy.earl.bridge.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
  @After public void newProcess() throws Exception {
    Host.newProcess();
  }

  @Test public void ringKeepsNewestInOrderAndShrinksToTheNewest() throws Exception {
    // Resets first because App's start-up may already have filled the ring. With capacity 3,
    // logging a, b and then c, d, e leaves only c, d, e, oldest first.
    Host.newProcess();
    L.setLogCount(3);
    L.d("test", "a");
    L.d("test", "b");
    assertEquals(Arrays.asList("a", "b"), Host.logs());
    for (String msg : new String[] {"c", "d", "e"}) {
      L.d("test", msg);
    }
    assertEquals(Arrays.asList("c", "d", "e"), Host.logs());

    // After shrinking to 2 and adding f, the ring keeps e and f. dumpLogs lists newest first,
    // while Host.logs reads oldest first.
    L.setLogCount(2);
    L.d("test", "f");
    assertEquals("f", L.dumpLogs().get(0).msg);
    assertEquals(Arrays.asList("e", "f"), Host.logs());
  }

  @Test public void formatsOnlyWithArguments() {
    L.setLogToLogcat(true);
    // With arguments the text goes through format, so "%%" becomes "%". Without arguments "100%
    // plain" is logged as is, where String.format would reject the bare "% p".
    L.w("test", "%d%% of %s", 50, "logs");
    L.w("test", "100% plain");
    // A throwable follows the message after a newline, starting with its toString.
    L.w("test", new IllegalStateException("boom"), "failed");
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("test");
    assertEquals("50% of logs", logs.get(0).msg);
    assertEquals("100% plain", logs.get(1).msg);
    assertTrue(logs.get(2).msg.startsWith("failed\njava.lang.IllegalStateException: boom"));
  }

  @Test public void dumpedCopiesOutliveRecycling() {
    L.i("test", "kept");
    // The dumped entry keeps its msg and level after 300 more entries push it out of the ring. So
    // dumpLogs hands out copies, not slots that later logging reuses.
    Log kept = L.dumpLogs().stream().filter(log -> "kept".equals(log.msg)).findFirst().get();
    for (int i = 0; i < 300; i++) {
      L.i("test", "filler");
    }
    assertEquals("kept", kept.msg);
    assertEquals(L.INFO, kept.level);
  }
}
