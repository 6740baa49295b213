/*
 * Serves host requests over binder by forwarding version and module lookups to a module object and
 * crash lookups to CrashRecorder, optionally logging each request according to flags set through
 * setLogFlags. When built to wait for a connection, the process exits unless registerCallback has
 * stored a callback before the timeout fires. Once a callback is registered, the process also
 * exits when that callback's binder dies. rootCallback is guarded by the instance lock, which the
 * timeout task shares.
 */
package ashy.earl.magicshell;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.bridge.L;
import ashy.earl.bridge.ModuleInterface;
import ashy.earl.magicshell.inner.util.CrashRecorder;
import ashy.earl.magicshell.inner.util.NativeLibInstaller;

class MagicShellService2 extends IMagicShellService.Stub {
	private static final String TAG = "MagicShellService";
	// milliseconds to wait for the host's callback before quitting
	private static final int CONNECT_TIME_OUT = 5000;

	private final ModuleInterface module;
	private final boolean waitConnection;

	private int logFlags;
	private boolean logHostRequest;
	private boolean logHostResponse;

	private RootCallback rootCallback;
	/**
	 * Ends this process as soon as the host's callback binder dies, so it does not outlive its
	 * host; it is attached in registerCallback.
	 */
	private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			L.e(TAG, "Host died, exit this one...");
			exitProcess();
		}
	};

	MagicShellService2(ModuleInterface module, boolean waitConnection) {
		this.module = module;
		this.waitConnection = waitConnection;

		// The timeout task runs on the main looper after CONNECT_TIME_OUT and checks rootCallback
		// under the same lock that registerCallback uses, so a callback stored before then keeps
		// the process alive.
		if (waitConnection) {
			Handler handler = new Handler(Looper.getMainLooper());
			Runnable task = new Runnable() {
				@Override
				public void run() {
					synchronized (MagicShellService2.this) {
						if (rootCallback == null) {
							L.d(TAG, "wait magic shell connection timeout[%d ms], quit!", CONNECT_TIME_OUT);
							exitProcess();
						}
					}
				}
			};

			handler.postDelayed(task, CONNECT_TIME_OUT);
		}//end if
	}

	public void setLogFlags(int logFlags) {
		this.logFlags = logFlags;

		// With a null module the flags are stored, but the request and response logging switches
		// are left unchanged and nothing is forwarded.
		if (module != null) {
			synchronized (this) {
				this.logHostRequest = Debug.logHostRequest(logFlags);
				this.logHostResponse = Debug.logHostResponse(logFlags);
				module.setLogFlag(logFlags);
			}
		}
	}

	@Override
	public int install(ModuleInfo moduleInfo) throws RemoteException {
		throw new RuntimeException("You must impl this method!");
	}

	@Override
	public void registerCallback(RootCallback callback) {
		synchronized (this) {
			rootCallback = callback;
		}
		// The callback is stored before linking, so the timeout check already sees it; if linking
		// throws, the host is treated as dead and the process exits.
		try {
			callback.asBinder().linkToDeath(deathRecipient, 0);
		} catch (RemoteException e) {
			// The host died before the link was made.
			deathRecipient.binderDied();
		}
	}

	@Override
	public int getVersion() {
		// -1 is returned when no module is attached.
		int result = module == null ? -1 : module.getVersion();

		// The response is logged only when both the request and the response flags are on; the
		// response flag alone logs nothing.
		if (logHostRequest) {
			int pid = Binder.getCallingPid();
			if (logHostResponse) {
				L.d(TAG, "getModuleVersion by %s[%d], result: %d", NativeLibInstaller.getProcessName(pid), pid, result);
			} else {
				L.d(TAG, "getModuleVersion by %s[%d]", NativeLibInstaller.getProcessName(pid), pid);
			}
		}

		return result;
	}

	@Override
	public IBinder getModule(String name) {
		IBinder binder = null;

		// Without a module the result stays null; both branches log the same way and differ only
		// in the reported result.
		if (module == null) {
			if (logHostRequest) {
				int pid = Binder.getCallingPid();
				if (logHostResponse) {
					L.d(TAG, "getModule[%s] by %s[%d], result null", name, NativeLibInstaller.getProcessName(pid), pid);
				} else {
					L.d(TAG, "getModule[%s] by %s[%d]", name, NativeLibInstaller.getProcessName(pid), pid);
				}
			}
		} else {
			binder = module.getModule(name);

			if (logHostRequest) {
				int pid = Binder.getCallingPid();
				if (logHostResponse) {
					L.d(TAG, "getModule[%s] by %s[%d], result: %s", name, NativeLibInstaller.getProcessName(pid), pid, binder);
				} else {
					L.d(TAG, "getModule[%s] by %s[%d]", name, NativeLibInstaller.getProcessName(pid), pid);
				}
			}
		}

		return binder;
	}

	@Override
	public void setDebugMode(boolean openDebug) {
		int pid = Binder.getCallingPid();
		// dump the buffered logs once when switching logcat output on
		if (!L.isLogToLogcat() && openDebug) {
			Log.e("AshyEarl", "======================== priv logs ===============================");
			L.printLogToLogcat();
			Log.e("AshyEarl", "====================== priv logs end =============================");
		}

		// This runs after the dump check above, because that check reads the previous state so the
		// buffered logs are dumped once per switch from off to on.
		L.setLogToLogcat(openDebug);
		L.d(TAG, "setDebug by %s[%d], toLogcat:%b", NativeLibInstaller.getProcessName(pid), pid, openDebug);
	}

	@Override
	public CrashInfo getModuleRecord(int lastIndex) {
		// lastIndex is passed straight to CrashRecorder, which decides its meaning and range.
		CrashInfo result = CrashRecorder.get().getLastCrashInfo(lastIndex);

		if (logHostRequest) {
			int pid = Binder.getCallingPid();
			if (logHostResponse) {
				L.d(TAG, "getLastCrashInfo by %s[%d], lastIndex:%d, result: %s", NativeLibInstaller.getProcessName(pid), pid, lastIndex, result);
			} else {
				L.d(TAG, "getLastCrashInfo by %s[%d], lastIndex:%d", NativeLibInstaller.getProcessName(pid), pid, lastIndex);
			}
		}

		return result;
	}


	/**
	 * Ends the whole process with status zero; the death recipient and the connection timeout both
	 * call it.
	 */
	private void exitProcess() {
		System.exit(0);
	}
}
