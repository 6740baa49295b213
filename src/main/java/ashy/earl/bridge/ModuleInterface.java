/*
 * Contract between the service host and a loaded module: it hands out binders by name, reports its
 * version, takes the log flag and follows the service's create and destroy calls.
 */
package ashy.earl.bridge;

import android.content.Context;
import android.os.IBinder;
import android.support.annotation.Keep;

@Keep
public interface ModuleInterface {
  String TAG = "ModuleInterface";
  
  IBinder getModule(String name);
  
  int getVersion();
  
  void setLogFlag(int flag);
  
  void serviceOnCreate(Context ctx);
  
  void serviceOnDestory();
}
