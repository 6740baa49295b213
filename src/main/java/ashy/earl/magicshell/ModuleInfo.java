/*
 * Describes a module to install: a read-only file descriptor, its size, a name and a version. The
 * Builder requires a file and a positive version, the Parcelable methods carry the same four
 * fields across Binder in a fixed order, and close releases the descriptor once the holder is done
 * with it. stateToString turns the STATE_ result codes into text for logs.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@Keep
public class ModuleInfo implements Parcelable, Closeable {
  public static final int STATE_OK = 1;
  public static final int STATE_OTHER_INSTALLING = 2;
  public static final int STATE_REMOTE_ERROR = 3;
  public static final int STATE_SERVICE_NOT_CONNECTED = 4;
  public static final int STATE_DOWNGRADE = 5;
  public static final int STATE_FILE_READ_ERROR = 6;
  public static final int STATE_CANT_LOAD_MODULE = 7;
  public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
  public static final int STATE_SIGNATURE_ERROR = 9;

  @Keep
  public static String stateToString(int state) {
    switch (state) {
      case STATE_OK:
        return "ok";
      case STATE_OTHER_INSTALLING:
        return "other-installing";
      case STATE_REMOTE_ERROR:
        return "remote-error";
      case STATE_SERVICE_NOT_CONNECTED:
        return "service-not-connected";
      case STATE_DOWNGRADE:
        return "downgrade";
      case STATE_FILE_READ_ERROR:
        return "file-read-error";
      case STATE_CANT_LOAD_MODULE:
        return "can't-load-module";
      case STATE_CANT_INSTALL_ON_DEBUG_MODE:
        return "can't-install-on-debug-mode";
      case STATE_SIGNATURE_ERROR:
        return "signature-error";
      default:
        // Unmapped codes keep their number, e.g. 12 gives "unknow-12".
        return "unknow-" + state;
    }
  }

  @Override public String toString() {
    return "ModuleInfo{"
        + "file=" + file
        + ", size=" + size
        + ", name='" + name + '\''
        + ", version=" + version
        + '}';
  }

  /**
   * Fields start as null or zero, so both a dex call and a version call are needed before build
   * succeeds.
   */
  @Keep
  public static final class Builder {
    private ParcelFileDescriptor file;
    private long size;
    private String name;
    private int version;

    @Keep public Builder() { }

    /**
     * Takes the descriptor, size and name exactly as passed; nothing is opened here.
     */
    @Deprecated
    @Keep
    public Builder dex(ParcelFileDescriptor fd, long size, String name) {
      this.file = fd;
      this.size = size;
      this.name = name;
      return this;
    }

    @Keep
    public Builder dex(File file, long size, String name) throws FileNotFoundException {
      // Throws FileNotFoundException if the file can't be opened, before any field changes.
      this.file = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      this.size = size;
      // The name argument is not used; the file's path becomes the name.
      this.name = file.getPath();

      // Makes the file readable by all users; a failure is only logged, and building continues.
      if (!file.setReadable(true, false)) {
        Log.e("zht", "can't set readable!");
      }

      return this;
    }

    @Keep
    public Builder version(int version) {
      this.version = version;
      return this;
    }

    @Keep
    public ModuleInfo build() {
      // Checked in this order, so a builder missing both reports the dex first.
      if (file == null) {
        throw new IllegalArgumentException("dex not set!");
      }
      else if (version <= 0) {
        throw new IllegalArgumentException("version not set!");
      }

      return new ModuleInfo(this);
    }
  }

  /**
   * Rebuilds an instance through the Parcel constructor, which reads the fields in the order
   * writeToParcel wrote them.
   */
  public static final Parcelable.Creator<ModuleInfo> CREATOR
      = new Parcelable.Creator<ModuleInfo>() {
    @Override public ModuleInfo createFromParcel(Parcel in) {
      return new ModuleInfo(in);
    }

    @Override public ModuleInfo[] newArray(int size) {
      return new ModuleInfo[size];
    }
  };

  public final ParcelFileDescriptor file;
  public final long size;
  public final String name;
  public final int version;

  @Keep
  private ModuleInfo(Builder builder) {
    this.file = builder.file;
    this.name = builder.name;
    this.size = builder.size;
    this.version = builder.version;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor: file, size, name, version.
    dest.writeParcelable(this.file, flags);
    dest.writeLong(this.size);
    dest.writeString(this.name);
    dest.writeInt(this.version);
  }

  protected ModuleInfo(Parcel in) {
    // The class loader lets readParcelable create the ParcelFileDescriptor.
    this.file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
    this.size = in.readLong();
    this.name = in.readString();
    this.version = in.readInt();
  }

  @Override
  public void close() {
    // Errors from closing are ignored, and the null check covers an instance read from a parcel
    // that carried no file.
    if (file != null) {
      try {
        file.close();
      }
      catch (IOException ignore) { }
    }
  }
}
