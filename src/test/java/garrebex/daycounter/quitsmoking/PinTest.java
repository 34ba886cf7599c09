/*
 * Walks the PIN lock of MainActivity through keypad clicks under Robolectric: choosing a PIN,
 * being locked out at the next start, backspacing, and changing or removing a stored PIN. Digits
 * go in through type, and choose enters a PIN and its confirmation, each sent with a pinHint
 * click. Results are read from view visibility, the dot drawables, the latest alert dialog and the
 * PIN preference, where an empty string means no PIN.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * Indexed by digit value, so KEYS[3] is the key for 3.
     */
    private static final int[] KEYS = {R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
            R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9};

    private static void type(MainActivity activity, String digits) {
        // Only the characters 0 to 9 are expected: c - '0' maps '7' to 7, and any other character
        // falls outside the array.
        for (char c : digits.toCharArray()) App.click(activity, KEYS[c - '0']);
    }

    private static boolean filled(MainActivity activity, int dot) {
        // A dot counts as filled when its drawable was created from filledcircle.
        return shadowOf(((ImageView) activity.findViewById(dot)).getDrawable()).getCreatedFromResId() == R.drawable.filledcircle;
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void choose(MainActivity activity, String first, String second) {
        type(activity, first);
        App.click(activity, R.id.pinHint);
        type(activity, second);
        App.click(activity, R.id.pinHint);
    }

    @Before
    public void saved() {
        // A save from a day ago exists before every test, so start shows the screen with the lock
        // button.
        App.saveQuit(86_400_000L, 10, 20, 5f, 2f, "");
    }

    @Test
    public void aChosenPinLocksTheNextStart() {
        MainActivity activity = App.start();
        App.click(activity, R.id.lockButton);
        assertEquals(activity.getString(R.string.escogepin), App.text(activity, R.id.pinTitle));
        // Matching entries store the PIN, close the PIN screen and confirm it in a dialog.
        choose(activity, "1905", "1905");
        assertFalse(App.shown(activity, R.id.pinLayout));
        assertEquals(activity.getString(R.string.configcorr), lastMessage());
        assertEquals("1905", App.prefs().getString("PIN", ""));

        // A second start now opens on the PIN screen with the main layout hidden.
        MainActivity locked = App.start();
        assertTrue(App.shown(locked, R.id.pinLayout));
        assertFalse(App.shown(locked, R.id.mainLayout));
        // A wrong four-digit entry keeps the lock and empties the dots for a fresh try.
        type(locked, "1904");
        assertTrue(App.shown(locked, R.id.pinLayout));
        assertFalse(filled(locked, R.id.pinDot1));
        type(locked, "1905");
        assertFalse(App.shown(locked, R.id.pinLayout));
        assertTrue(App.shown(locked, R.id.mainLayout));
    }

    @Test
    public void aMismatchedConfirmationSavesNothing() {
        MainActivity activity = App.start();
        App.click(activity, R.id.lockButton);
        // When the confirmation differs, the dialog reports it and the preference stays empty.
        choose(activity, "1234", "4321");
        assertEquals(activity.getString(R.string.incorrectpin), lastMessage());
        assertEquals("", App.prefs().getString("PIN", ""));
    }

    @Test
    public void backspaceRemovesTheLastDigit() {
        MainActivity activity = App.start();
        App.click(activity, R.id.lockButton);
        type(activity, "12");
        assertTrue(filled(activity, R.id.pinDot2));
        // pinActionButton works as backspace: two filled dots become one.
        App.click(activity, R.id.pinActionButton);
        assertTrue(filled(activity, R.id.pinDot1));
        assertFalse(filled(activity, R.id.pinDot2));
    }

    @Test
    public void theStoredPinCanBeRemovedOrChanged() {
        // Stored before start, so the app opens locked and 2468 unlocks it.
        App.prefs().edit().putString("PIN", "2468").commit();
        MainActivity activity = App.start();
        type(activity, "2468");
        // With a PIN stored, the lock button asks for the current PIN instead of a new one.
        App.click(activity, R.id.lockButton);
        assertEquals(activity.getString(R.string.intrpin), App.text(activity, R.id.pinTitle));
        // A wrong PIN keeps the options hidden and resets the dots; only the right one reveals
        // change and remove.
        type(activity, "1111");
        assertFalse(App.shown(activity, R.id.pinOptions));
        assertFalse(filled(activity, R.id.pinDot1));
        type(activity, "2468");
        assertTrue(App.shown(activity, R.id.pinOptions));
        App.click(activity, R.id.changePinButton);
        choose(activity, "1357", "1357");
        assertEquals("1357", App.prefs().getString("PIN", ""));

        // Removing also needs the current PIN, now 1357; afterwards the preference is empty and
        // the PIN screen closes.
        App.click(activity, R.id.lockButton);
        type(activity, "1357");
        App.click(activity, R.id.removePinButton);
        assertEquals(activity.getString(R.string.pinrem), lastMessage());
        assertEquals("", App.prefs().getString("PIN", ""));
        assertFalse(App.shown(activity, R.id.pinLayout));
    }
}
