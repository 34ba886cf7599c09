/*
 * Robolectric tests that start MainActivity through App and check its views: with nothing saved,
 * bluepanel and datesetter_moto show while close_menu and rectangleArea do not; with a quit saved
 * by App.saveQuit, parent_age_two is hidden and two text views hold set strings.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsTheQuestionnairesFirstStep() {
        MainActivity activity = App.start();
        assertTrue(App.shown(activity, R.id.bluepanel));
        assertTrue(App.shown(activity, R.id.datesetter_moto));
        assertFalse(App.shown(activity, R.id.close_menu));
        assertFalse(App.shown(activity, R.id.rectangleArea));
    }

    @Test
    public void aSavedQuitOpensTheDashboard() {
        // Called before App.start so that the saved quit already exists when the activity starts.
        App.saveQuit(3_600_000L, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        assertFalse(App.shown(activity, R.id.parent_age_two));
        assertEquals("2.00", App.text(activity, R.id.yearsSmokingText));
        assertEquals("1", App.text(activity, R.id.hoursText));
    }
}
