/*
 * Robolectric tests of the achievement celebration that appears when the intro button opens the
 * seconds overlay. Each test seeds the shared preferences with a quit profile or flags, starts
 * MainActivity and clicks through views. It then checks the shown texts and the logro flags, where
 * 1 marks a celebrated achievement and -1 is the value read for an unset or reset one.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
    /**
     * Sixty hours in milliseconds, used as how long ago the user quit.
     */
    private static final long HOURS_60 = 60 * 3_600_000L;

    /** Taps through the celebration and says how many achievements it showed. */
    private static int celebrate(MainActivity activity) {
        // The loop ends only when the layout stops being shown, so each click must either move to
        // the next achievement or close the layout.
        int shown = 0;
        while (App.shown(activity, R.id.achievementLayout)) {
            shown++;
            App.click(activity, R.id.achievementButton);
        }
        return shown;
    }

    @Test
    public void theOverlayCountsAndCelebratesCompletedAchievements() {
        // 60 h at 20 a day: 50 cigarettes and 12.50 avoided, 9.2 h of life regained
        App.saveQuit(HOURS_60, 20, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        App.click(activity, R.id.introButton);
        // Advancing the main looper by 300 ms lets delayed work posted by the opening run before
        // the checks.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(App.shown(activity, R.id.secondsOverlay));
        // Eleven of the fifty-three achievements are complete, and both counters show the same
        // figure.
        assertEquals("11/53", App.text(activity, R.id.progTextNew));
        assertEquals("11/53", App.text(activity, R.id.lg2));
        assertTrue(App.shown(activity, R.id.achievementLayout));
        // The first title is logrostr1's text with the euro sign swapped for EUR, matching the
        // currency the saved profile uses.
        assertEquals(activity.getString(R.string.logrostr1).replace("€", "EUR"), App.text(activity, R.id.achievementTitle));
        assertEquals(11, celebrate(activity));
        // Celebrating marks each shown achievement with 1. One that is not yet reached, such as
        // logro38, stays unset.
        assertEquals(1f, App.prefs().getFloat("logro39", -1f), 0f);
        assertEquals(1f, App.prefs().getFloat("logro18", -1f), 0f);
        assertEquals(-1f, App.prefs().getFloat("logro38", -1f), 0f);
        // cigarettes 35 of 50, life 5 of 9.2 h and time 24 of 60 h are reached; the next ones are not
        for (String done : new String[] {"33", "24", "29"}) assertEquals(1f, App.prefs().getFloat("logro" + done, -1f), 0f);
        for (String open : new String[] {"32", "23", "28"}) assertEquals(-1f, App.prefs().getFloat("logro" + open, -1f), 0f);

        // The second opening shows no celebration, because all eleven are already marked.
        App.click(activity, R.id.closeSecondsOverlay);
        App.click(activity, R.id.introButton);
        assertFalse(App.shown(activity, R.id.achievementLayout));
    }

    @Test
    public void onlyAchievementsNotYetMarkedAreCelebratedAndClosingMarksThemAll() {
        App.saveQuit(HOURS_60, 20, 20, 5f, 2f, "");
        // Two of the eleven completed achievements are marked beforehand, so the celebration still
        // opens for the other nine.
        App.prefs().edit().putFloat("logro39", 1f).putFloat("logro35", 1f).commit();
        MainActivity activity = App.start();
        App.click(activity, R.id.introButton);
        assertTrue(App.shown(activity, R.id.achievementLayout));
        // Closing instead of tapping through still marks the completed ones, as logro21 shows.
        // logro1 reads 0 against a default of 0, so it was not set to 1.
        App.click(activity, R.id.achievementClose);
        assertFalse(App.shown(activity, R.id.achievementLayout));
        assertEquals(0f, App.prefs().getFloat("logro1", 0f), 0f);
        assertEquals(1f, App.prefs().getFloat("logro21", -1f), 0f);

        // Unmarking two completed achievements makes exactly those two celebrate on the next
        // opening.
        App.prefs().edit().putFloat("logro21", -1f).putFloat("logro20", -1f).commit();
        App.click(activity, R.id.closeSecondsOverlay);
        App.click(activity, R.id.introButton);
        assertEquals(2, celebrate(activity));
    }

    @Test
    public void theQuestionnairesEndResetsEveryAchievement() {
        // noti26f is a second flag that the questionnaire's end is checked to reset.
        App.prefs().edit().putFloat("logro39", 1f).putFloat("noti26f", 1f).commit();
        MainActivity activity = App.start();
        // Seven clicks step to the end of the questionnaire, which sets the flags to -1; the reads
        // use 0 as their default, so the -1 is an actual stored value.
        for (int i = 0; i < 7; i++) App.click(activity, R.id.start_button1);
        assertEquals(-1f, App.prefs().getFloat("logro39", 0f), 0f);
        assertEquals(-1f, App.prefs().getFloat("noti26f", 0f), 0f);
    }
}
