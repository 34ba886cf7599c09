/*
 * Robolectric tests of three library pieces: the byte encoding of the Snapshot message, the topics
 * helper's result when the Topics API is not available, and the round trip of SavedState through a
 * Parcel. The expected encodings list fields by tag number, whatever order the builder set them
 * in.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Bounds;
import app.model.Interval;
import app.model.Item;
import app.model.Snapshot;
import app.model.Value;
import app.model.Wrapper;
import app.topics.TopicsFutures;
import ui.state.SavedState;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Casting each int keeps only its low eight bits, so values above 127 can be listed as plain
     * numbers.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void aSnapshotEncodesItsFieldsInTagOrder() {
        // The label is set first but expected last, and the two entries stay in the order they
        // were added.
        Snapshot snapshot = Snapshot.newBuilder()
                .setLabel("x")
                .setWrapper(Wrapper.newBuilder().setInterval(Interval.newBuilder().setStart(5).setEnd(10).build()).build())
                .setBounds(Bounds.newBuilder().setMin(1).setMax(300).build())
                .addEntry(Item.newBuilder().setName("a").setValues(List.of(new Value(), new Value())).build())
                .addEntry(Item.newBuilder().setName("b").setValues(List.of(new Value())).build())
                .build();
        assertArrayEquals(bytes(
                0x0A, 5, 0x08, 1, 0x10, 0xAC, 0x02,           // 1: bounds {min 1, max 300}
                0x12, 7, 0x0A, 1, 'a', 0x12, 0, 0x12, 0,      // 2: entry "a" with two values
                0x12, 5, 0x0A, 1, 'b', 0x12, 0,               // 2: entry "b" with one value
                0x1A, 6, 0x0A, 4, 0x08, 5, 0x10, 10,          // 3: wrapper {interval {5, 10}}
                0x22, 1, 'x'), snapshot.toByteArray());       // 4: label
    }

    @Test
    public void defaultsAreLeftOut() {
        // A message with nothing set encodes to zero bytes, and setting only max leaves min out of
        // the output.
        assertArrayEquals(new byte[0], Snapshot.newBuilder().build().toByteArray());
        Snapshot snapshot = Snapshot.newBuilder().setBounds(Bounds.newBuilder().setMax(7).build()).build();
        assertArrayEquals(bytes(0x0A, 2, 0x10, 7), snapshot.toByteArray());
    }

    @Test
    public void topicsAreUnavailableWithoutTheTopicsApi() {
        // Without the Topics API available in this environment, create gives null instead of a
        // future.
        assertNull(TopicsFutures.create(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void savedStateComesBackFromAParcel() {
        SavedState state = new SavedState(AbsSavedState.EMPTY_STATE);
        Bundle first = new Bundle();
        first.putInt("count", 3);
        Bundle second = new Bundle();
        second.putString("name", "quit");
        state.states.put("a", first);
        state.states.put("b", second);
        // The state is read back both ways: through ClassLoaderCreator with a class loader, and
        // through the plain creator without one.
        for (boolean withLoader : new boolean[] {true, false}) {
            Parcel parcel = Parcel.obtain();
            state.writeToParcel(parcel, 0);
            // The parcel must be rewound to position 0 before reading back what was just written.
            parcel.setDataPosition(0);
            SavedState read = withLoader
                    ? ((Parcelable.ClassLoaderCreator<SavedState>) SavedState.CREATOR).createFromParcel(parcel, getClass().getClassLoader())
                    : SavedState.CREATOR.createFromParcel(parcel);
            assertEquals(2, read.states.size());
            assertEquals(3, read.states.get("a").getInt("count"));
            assertEquals("quit", read.states.get("b").getString("name"));
            // recycle returns the parcel to the pool; the next round writes the same state into a
            // new parcel.
            parcel.recycle();
        }
    }
}
