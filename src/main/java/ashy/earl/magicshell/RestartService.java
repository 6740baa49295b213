/*
 * Started service that, given the "restart" action and a nonzero "pid" extra, kills that process
 * and starts MagicShellService again; it stops itself on every path.
 */
package ashy.earl.magicshell;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RestartService extends Service {
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      stopSelf();
    }
    else if (!"restart".equals(intent.getAction())) {
      stopSelf();
    }
    else {
      int pid = intent.getIntExtra("pid", 0);
      if (pid == 0) {
        stopSelf();
      }
      else {
        android.os.Process.killProcess(pid);
        startService(new Intent(getApplicationContext(), MagicShellService.class));
        stopSelf();
      }
    }

    // If the system restarts the service with a null intent, the first branch stops it at once.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
