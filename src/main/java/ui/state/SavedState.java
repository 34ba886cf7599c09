/*
 * Extends a view's saved state with a map from string keys to Bundles and writes it to a Parcel
 * after the parent's state. The parcel holds the count, then all keys, then all Bundles. The
 * private constructor reads them back in that same order, pairing key i with Bundle i.
 */
package ui.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

public class SavedState extends androidx.customview.view.AbsSavedState {
    public final SimpleArrayMap<String, Bundle> states;

    public SavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap<>();
    }

    private SavedState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        int size = parcel.readInt();
        // Both arrays are sized from the stored count, so their lengths match what
        // writeStringArray and writeTypedArray wrote.
        String[] keys = new String[size];
        parcel.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        parcel.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        int size = this.states.size();
        out.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        // SimpleArrayMap is read by index, so the two arrays keep matching positions.
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(states, 0);
    }

    /**
     * As a ClassLoaderCreator it lets the parcel reader pass a class loader through to the parent
     * state; the one-argument form passes null.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel parcel, ClassLoader loader) {
            return new SavedState(parcel, loader);
        }

        @Override
        public SavedState createFromParcel(Parcel parcel) {
            return new SavedState(parcel, null);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
