/*
 * Process-wide wrapper around one private SharedPreferences file named "ShellPrefrence", created
 * lazily by get. Each save commits synchronously on the caller's thread, and each getter returns
 * the stored value or the given default.
 */
package ashy.earl.magicshell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;

import java.util.Set;

@Keep
public class ShellPrefrence {
  public static final String KEY_CRASH_COUNT = "crash-count";
  public static final String KEY_USING_DIR_1 = "using-dir-1";
  private static final String TAG = "ShellPrefrence";
  /**
   * volatile lets the unlocked check in get see a fully built instance.
   */
  private static volatile ShellPrefrence sSelf;
  private SharedPreferences mPreferences;

  @Keep private ShellPrefrence(Context context) {
    mPreferences = context.getSharedPreferences("ShellPrefrence", Context.MODE_PRIVATE);
  }

  /**
   * Usable only after get(Context) has created the instance; otherwise the constructor is handed a
   * null context.
   */
  @Keep public static ShellPrefrence get() {
    return get(null);
  }

  /**
   * Double-checked creation: only the first call that builds the instance uses its context, and
   * later calls ignore theirs.
   */
  @Keep public static ShellPrefrence get(Context ctx) {
    if (sSelf != null) {
      return sSelf;
    }

    synchronized (ShellPrefrence.class) {
      if (sSelf == null) {
        sSelf = new ShellPrefrence(ctx);
      }
    }

    return sSelf;
  }

  @Keep public String getString(String key, String default_value) {
    return mPreferences.getString(key, default_value);
  }

  @SuppressLint("ApplySharedPref")
  @Keep
  public void saveString(String key, String value) {
    // commit blocks until the value is written, and its boolean result is dropped; the other save
    // methods work the same way.
    mPreferences.edit().putString(key, value).commit();
  }

  @Keep public boolean getBoolean(String key, boolean default_value) {
    return mPreferences.getBoolean(key, default_value);
  }

  @SuppressLint("ApplySharedPref")
  @Keep
  public void saveBoolen(String key, boolean value) {
    mPreferences.edit().putBoolean(key, value).commit();
  }

  @Keep
  public int getInt(String key, int default_value) {
    return mPreferences.getInt(key, default_value);
  }

  @SuppressLint("ApplySharedPref")
  @Keep
  public void saveInt(String key, int value) {
    mPreferences.edit().putInt(key, value).commit();
  }

  @Keep
  public long getLong(String key, long default_value) {
    return mPreferences.getLong(key, default_value);
  }

  @SuppressLint("ApplySharedPref")
  @Keep
  public void saveLong(String key, long value) {
    mPreferences.edit().putLong(key, value).commit();
  }

  @Keep
  public float getFloat(String key, float default_value) {
    return mPreferences.getFloat(key, default_value);
  }

  @SuppressLint("ApplySharedPref")
  @Keep
  public void saveFloat(String key, float value) {
    mPreferences.edit().putFloat(key, value).commit();
  }

  @Keep
  public Set<String> getStringSet(String key, Set<String> default_value) {
    // The set comes straight from SharedPreferences, or is the given default when the key is
    // absent.
    return mPreferences.getStringSet(key, default_value);
  }

  @SuppressLint("ApplySharedPref")
  @Keep
  public void saveStringSet(String key, Set<String> value) {
    mPreferences.edit().putStringSet(key, value).commit();
  }
}
