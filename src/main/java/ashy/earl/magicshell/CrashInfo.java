/*
 * Carries one crash record across Binder as a Parcelable. writeToParcel flattens the descriptor,
 * then the flag, then the time, and CREATOR rebuilds the object through the protected Parcel
 * constructor, so the two must change together. ServiceTest reads one out of a service reply with
 * CREATOR.createFromParcel.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * One crash record: its file opened read-only, the file's executable bit and its last modified
 * time.
 */
@Keep
public class CrashInfo implements Parcelable {
  public static final Parcelable.Creator<CrashInfo> CREATOR
      = new Parcelable.Creator<CrashInfo>() {
    @Override public CrashInfo createFromParcel(Parcel in) {
      return new CrashInfo(in);
    }

    @Override public CrashInfo[] newArray(int size) {
      return new CrashInfo[size];
    }
  };

  public final ParcelFileDescriptor file;
  public final boolean executable;
  public final long time;

  public CrashInfo(ParcelFileDescriptor file, boolean executable, long time) {
    this.file = file;
    this.executable = executable;
    this.time = time;
  }

  @Override public String toString() {
    return "CrashInfo{"
        + "file=" + file
        + ", executable=" + executable
        + ", time=" + time
        + '}';
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Reads in the Parcel constructor are positional, so they must follow exactly this field order.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.file, flags);
    // A boolean travels as an int, 1 or 0, and the reader treats any nonzero int as true.
    dest.writeInt(this.executable ? 1 : 0);
    dest.writeLong(this.time);
  }

  protected CrashInfo(Parcel in) {
    // The descriptor is rebuilt with the framework class loader of ParcelFileDescriptor, and a
    // null file written by writeParcelable comes back as null.
    this.file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
    this.executable = in.readInt() != 0;
    this.time = in.readLong();
  }
}
