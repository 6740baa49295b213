/*
 * A runnable walk-through rather than a check: it asserts nothing and prints what a host would
 * see. It lays the stub module into module-1, binds MagicShellService, and prints the results of
 * transaction 1 (version) and transaction 2 (the "shell" binder). It then sends the log broadcast
 * and prints its output.
 */
package ashy.earl.magicshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, its host: `mvn -q test -Dtest=HostStart` (README). Robolectric
 * creates App from the manifest; the stand-in module lies where an install left it; a host binds
 * MagicShellService, asks it over Binder, and sends the log broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
  @Test public void start() throws Exception {
    // Routes android.util.Log output to stdout, so the service's logging appears in the test run.
    ShadowLog.stream = System.out;
    App app = (App) RuntimeEnvironment.getApplication();
    Host.layModule(app, "module-1");

    IBinder binder = Robolectric.buildService(MagicShellService.class)
        .create().get().onBind(new Intent(app, MagicShellService.class));
    System.out.println("getVersion: " + Host.call(binder, 1, data -> { }).readInt());
    System.out.println("getModule(shell): "
        + Host.call(binder, 2, data -> data.writeString("shell")).readStrongBinder());

    System.out.println("--- ashy.earl.log:");
    app.sendBroadcast(new Intent("ashy.earl.log"));
    // The broadcast is queued on Robolectric's paused main looper, and idle runs the receiver
    // before the test ends.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
