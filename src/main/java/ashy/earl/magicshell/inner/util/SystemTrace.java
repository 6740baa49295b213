/*
 * Wraps android.os.Trace section markers so they run only on API 18 (JELLY_BEAN_MR2) or later and
 * do nothing on older releases.
 */
package ashy.earl.magicshell.inner.util;

import android.os.Build;
import android.os.Trace;

public class SystemTrace {

    public static void beginSection(String sectionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(sectionName);
        }
    }

    public static void endSection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }
}
