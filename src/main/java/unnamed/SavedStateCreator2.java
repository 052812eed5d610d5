/*
 * Lets Android parcels rebuild support-library Fragment.SavedState objects, and create typed
 * SavedState arrays, through the standard Parcelable.Creator contract.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

public final class SavedStateCreator2 implements Parcelable.Creator
{
	// ---- methods ----
	
	public final Object createFromParcel(Parcel in)
	{
		return new Fragment.SavedState(in, null);
	}

	
	public final Object[] newArray(int size)
	{
		// The array elements start as null; only the length is set here.
		return new Fragment.SavedState[size];
	}
}
