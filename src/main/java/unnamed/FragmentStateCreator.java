/*
 * Lets Android rebuild FragmentState objects from a Parcel, and allocate typed arrays of them,
 * when saved fragment state is restored.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentState;

public final class FragmentStateCreator implements Parcelable.Creator<FragmentState> {
  @Override
  public final FragmentState createFromParcel(Parcel parcel) {
    return new FragmentState(parcel);
  }

  @Override
  public final FragmentState[] newArray(int size) {
    return new FragmentState[size];
  }
}
