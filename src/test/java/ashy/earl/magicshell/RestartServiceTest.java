/*
 * Tests RestartService's start command. Only an intent with action "restart" and a pid extra kills
 * that pid and starts MagicShellService. Every intent, handled or not, ends with the service
 * stopping itself.
 */
package ashy.earl.magicshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RestartServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After public void newProcess() throws Exception {
    Host.newProcess();
  }

  private boolean stopsItself(Intent intent) {
    // Creates the service with the intent and delivers it through onStartCommand with flags 0 and
    // startId 1. The shadow records whether it called stopSelf.
    RestartService service = Robolectric.buildService(RestartService.class, intent).create().startCommand(0, 1).get();
    return shadowOf(service).isStoppedBySelf();
  }

  @Test public void restartKillsPidAndStartsService() {
    assertTrue(stopsItself(new Intent("restart").putExtra("pid", 4242)));
    assertTrue(ShadowProcess.wasKilled(4242));
    assertEquals(MagicShellService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void otherIntentsOnlyStop() {
    assertTrue(stopsItself(new Intent("other").putExtra("pid", 4242)));
    // A "restart" intent without a pid extra is only stopped as well, and pid 4242 is never killed
    // here.
    assertTrue(stopsItself(new Intent("restart")));
    assertFalse(ShadowProcess.wasKilled(4242));
    assertNull(shadowOf(app).getNextStartedService());
  }
}
