/*
 * Tests the self-exit timer of MagicShellService2. Built with no host callback, it exits once
 * about five seconds of main-looper time have passed. A callback binder registered through
 * transaction 5 keeps it alive. exitsWithin advances Robolectric's paused main-looper clock and
 * reports whether System.exit was attempted on the way.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallbackTest {
  @After public void newProcess() throws Exception {
    Host.newProcess();
  }

  private static boolean exitsWithin(long millis) {
    return Host.exits(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)));
  }

  @Test public void registeredHostKeepsProcessAlive() throws Exception {
    MagicShellService2 shell = new MagicShellService2(null, true);
    RootCallback host = new RootCallback.RootCallbackStub() {
      @Override public int reportModuleInfo(ModuleInfo module) {
        return 0;
      }
    };
    Host.call(shell, 5, data -> data.writeStrongBinder(host.asBinder()));
    assertFalse(exitsWithin(10_000));
  }

  @Test public void processQuitsWithoutHostAfterTimeout() {
    new MagicShellService2(null, true);
    // No exit happens within 4,900 ms, and 200 ms more does trigger it, so the deadline lies in
    // (4.9 s, 5.1 s].
    assertFalse(exitsWithin(4_900));
    assertTrue(exitsWithin(200));
  }
}
