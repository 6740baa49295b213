/*
 * Stand-in for the app's native crash reporter (libbreakpad-test.so, built on Google Breakpad),
 * which is not served here. nativeInitBreakpad keeps the dump dir and installs a SIGABRT handler;
 * when the process dies of a fatal native crash it writes a small text .dmp file (signal, pid,
 * thread, time) into that dir, then lets the crash go on. CrashRecorder turns each .dmp into a
 * "native crash" record at the next start. Under the JVM a fatal native error arrives as SIGABRT;
 * SIGSEGV and SIGBUS are the JVM's own, so they are left alone.
 */
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

static char dump_dir[512];
static struct sigaction old_action;

static void on_crash(int sig, siginfo_t *info, void *context) {
  char path[600];
  char text[256];
  time_t now = time(NULL);
  long tid = (long) syscall(SYS_gettid);
  snprintf(path, sizeof(path), "%s/%ld-%ld.dmp", dump_dir, (long) now, tid);
  int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
  if (fd >= 0) {
    int len = snprintf(text, sizeof(text), "signal: %d\npid: %d\ntid: %ld\ntime: %ld\n",
                       sig, (int) getpid(), tid, (long) now);
    if (write(fd, text, len) < 0) {
      /* nothing more can be done while crashing */
    }
    close(fd);
  }
  /* Hand the signal on to whoever had it before, so the process still dies. */
  sigaction(SIGABRT, &old_action, NULL);
  raise(sig);
}

JNIEXPORT void JNICALL
Java_ashy_earl_magicshell_inner_util_CrashRecorder_nativeInitBreakpad(JNIEnv *env, jclass clazz,
                                                                      jstring crash_dir) {
  const char *dir = (*env)->GetStringUTFChars(env, crash_dir, NULL);
  snprintf(dump_dir, sizeof(dump_dir), "%s", dir);
  (*env)->ReleaseStringUTFChars(env, crash_dir, dir);

  struct sigaction action;
  memset(&action, 0, sizeof(action));
  action.sa_sigaction = on_crash;
  action.sa_flags = SA_SIGINFO;
  sigemptyset(&action.sa_mask);
  struct sigaction previous;
  sigaction(SIGABRT, &action, &previous);
  /* A second init keeps the handler that was there before the first one. */
  if (previous.sa_sigaction != on_crash) {
    old_action = previous;
  }
}
