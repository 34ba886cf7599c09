/*
 * Drives the first-run questionnaire in MainActivity and the dashboard after it under Robolectric,
 * then checks the stored save and the figures derived from it. next presses the shared forward
 * button, and clicks repeats a counter button to reach or pass its bounds. fragment reaches
 * MenuFragment to call its formatters and updateProgress directly. Tests that begin with
 * App.saveQuit skip the questionnaire, while the others answer it step by step, so the count and
 * order of next presses follow the order of its steps.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;


@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {
    private static void clicks(MainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) App.click(activity, id);
    }

    private static void next(MainActivity activity) {
        App.click(activity, R.id.start_button1);
    }

    private static MenuFragment fragment(MainActivity activity) {
        // Relies on MenuFragment being the first fragment in the activity's manager; the cast
        // fails otherwise.
        return (MenuFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void answersLeadToTheDashboardWithTheirFigures() throws Exception {
        MainActivity activity = App.start();
        next(activity);
        next(activity);
        // dec3 raises the daily count (it stops at 100 in the bounds test), bringing it to the 10
        // checked below.
        clicks(activity, R.id.dec3, 6);
        next(activity);
        next(activity);
        // The currency field already holds $ on this step before any input.
        assertEquals("$", App.text(activity, R.id.cur_edtxt));
        ((EditText) activity.findViewById(R.id.snhug)).setText("5.0");
        next(activity);
        // dec1 lowers the years and f1 lowers the months, leaving the 2 years stored below.
        clicks(activity, R.id.dec1, 3);
        App.click(activity, R.id.f1);
        next(activity);
        // After the last answer a completion panel shows, and one more next stores the save and
        // opens the dashboard.
        assertTrue(App.shown(activity, R.id.complete_panel));
        next(activity);

        // The save is a JSON object whose numbers are kept as strings; recaidas is empty because
        // no relapse has been logged.
        JSONObject save = new JSONObject(App.prefs().getString("saves", ""));
        assertEquals("10", save.getString("dailyCigars"));
        assertEquals("20", save.getString("cigarsPerPack"));
        assertEquals("5.0", save.getString("packprice"));
        assertEquals("2.0", save.getString("yearsSmoking"));
        assertEquals("$", save.getString("currency"));
        assertEquals("", save.getString("recaidas"));
        assertFalse(App.shown(activity, R.id.parent_age_two));
        assertTrue(App.shown(activity, R.id.stats));
        assertEquals("2.00", App.text(activity, R.id.yearsSmokingText));
        // Worked figures: 2 years × 365 × 10 a day is 7,300 cigarettes; 7,300 / 20 a pack × 5.0 is
        // 1,825; at 11 minutes a cigarette that is 80,300 minutes, or 55 d 18 h 20 m.
        assertEquals("1,825.00 $", App.text(activity, R.id.moneySpentText));
        assertEquals("55d 18h 20m 0s", App.text(activity, R.id.lifeLostText));
        assertEquals("7300", App.text(activity, R.id.cigarettesSmokedText));
        // A week is 70 cigarettes: 70 × 11 minutes is 770 minutes, shown as 12.83 hours, and 70 /
        // 20 × 5.0 is 17.50.
        assertEquals("12.83 hours", App.text(activity, R.id.timeWeekText));
        assertEquals("17.50 $", App.text(activity, R.id.moneyWeekText));
        // The quit is timed at the moment of saving, so no whole day has passed yet.
        assertEquals("0", App.text(activity, R.id.daysText));
    }

    @Test
    public void aQuitDateInTheFutureIsWarnedOfAndSaved() throws Exception {
        MainActivity activity = App.start();
        // The date label opens the picker; datePanelNext first moves from the date to the time,
        // then confirms.
        App.click(activity, R.id.datesetter_moto);
        assertTrue(App.shown(activity, R.id.datePicker));
        DatePicker picker = activity.findViewById(R.id.datePicker);
        // A date a year ahead is in the future whatever today is, which brings up the notstarter
        // warning checked below.
        picker.updateDate(picker.getYear() + 1, 0, 15);
        App.click(activity, R.id.datePanelNext);
        assertTrue(App.shown(activity, R.id.timePicker));
        ((TimePicker) activity.findViewById(R.id.timePicker)).setHour(9);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setMinute(5);
        App.click(activity, R.id.datePanelNext);
        assertFalse(App.shown(activity, R.id.datePanel));
        assertTrue(App.shown(activity, R.id.notstarter));
        // The label shows the short month name and an unpadded hour.
        assertEquals("Jan 15, " + picker.getYear() + " 9:05", App.text(activity, R.id.datesetter_moto));
        // Seven presses run through the remaining steps with their default answers and store the
        // save.
        for (int i = 0; i < 7; i++) next(activity);
        Calendar saved = Calendar.getInstance();
        // startTime is epoch milliseconds, read back through Calendar in the default time zone to
        // compare with the picked fields.
        saved.setTimeInMillis(new JSONObject(App.prefs().getString("saves", "")).getLong("startTime"));
        assertEquals(picker.getYear(), saved.get(Calendar.YEAR));
        assertEquals(15, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, saved.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void eachAnswerStaysWithinItsBounds() {
        MainActivity activity = App.start();
        next(activity);
        next(activity);
        // Every counter clamps: d4 and d1 stop at 1, dec3 and d2 at 100, dec2 at 100 years, and
        // the months run from 0 to 11; clicks past a bound leave the value there.
        clicks(activity, R.id.d4, 5);
        assertEquals("1", App.text(activity, R.id.setter_digit));
        clicks(activity, R.id.dec3, 101);
        assertEquals("100", App.text(activity, R.id.setter_digit));
        next(activity);
        clicks(activity, R.id.d1, 21);
        assertEquals("1", App.text(activity, R.id.set_cgt));
        clicks(activity, R.id.d2, 101);
        assertEquals("100", App.text(activity, R.id.set_cgt));
        next(activity);
        next(activity);
        clicks(activity, R.id.dec2, 96);
        assertEquals("100 years", App.text(activity, R.id.set_age));
        clicks(activity, R.id.f2, 11);
        assertEquals("11 months", App.text(activity, R.id.mon_title_set_mont));
        clicks(activity, R.id.f1, 12);
        assertEquals("0 months", App.text(activity, R.id.mon_title_set_mont));
    }

    @Test
    public void nextIsDisabledWhileNoSmokingTimeIsSet() {
        MainActivity activity = App.start();
        for (int i = 0; i < 5; i++) next(activity);
        // Five dec1 clicks and one f1 click leave no smoking time, which disables next and shows
        // agetxt_parent; a single f2 month re-enables it.
        clicks(activity, R.id.dec1, 5);
        App.click(activity, R.id.f1);
        assertFalse(activity.findViewById(R.id.start_button1).isEnabled());
        assertTrue(App.shown(activity, R.id.agetxt_parent));
        App.click(activity, R.id.f2);
        assertTrue(activity.findViewById(R.id.start_button1).isEnabled());
        assertFalse(App.shown(activity, R.id.agetxt_parent));
    }

    @Test
    public void backGoesToThePreviousStep() {
        MainActivity activity = App.start();
        next(activity);
        // close_menu only shows after the first step, and clicking it goes back to that step,
        // where it is hidden again.
        assertTrue(App.shown(activity, R.id.close_menu));
        App.click(activity, R.id.close_menu);
        assertFalse(App.shown(activity, R.id.close_menu));
    }

    @Test
    public void durationsAndHoursUseTheirRanges() {
        MenuFragment fragment = fragment(App.start());
        // formatDuration takes seconds: 90061 is 86,400 + 3,600 + 60 + 1.
        assertEquals("1d 1h 1m 1s", fragment.formatDuration(90061));
        assertEquals("50.00 minutes", fragment.formatHours(30f));
        // formatHours takes minutes: 150 is 2.5 hours, 2,880 is 48 hours or 2 days, and 1,051,200
        // is two 365-day years.
        assertEquals("2.50 hours", fragment.formatHours(150f));
        assertEquals("2.00 days", fragment.formatHours(60f * 48));
        assertEquals("2.00 years", fragment.formatHours(60f * 24 * 365 * 2));
    }

    @Test
    public void theGoalIsTheFirstMilestoneNotReached() {
        App.saveQuit(1000L, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        MenuFragment fragment = fragment(activity);
        // 43,200 seconds is half of the first one-day goal, hence 50%.
        fragment.updateProgress(43200);
        assertEquals("50.00%", App.text(activity, R.id.percentText));
        assertEquals("1 DAY", App.text(activity, R.id.goalText));
        // At two days the one-day goal is passed, so the next shown is 3 days.
        fragment.updateProgress(86400 * 2);
        assertEquals("3 DAYS", App.text(activity, R.id.goalText));
        // 20,000 days lies beyond 50 years, the last goal, which stays shown once passed.
        fragment.updateProgress(86400L * 20000);
        assertEquals("50 YEARS", App.text(activity, R.id.goalText));
    }

    @Test
    public void theCounterShowsTheTimeSinceTheQuitAndTicksEverySecond() {
        App.saveQuit(30_000L, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        assertEquals("30", App.text(activity, R.id.secondsText));
        // Advancing the main looper's clock by two seconds lets the counter tick twice.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("32", App.text(activity, R.id.secondsText));
    }

    @Test
    public void healthDetailsListTheImprovements() {
        // Three hours after the quit, one of the 21 health items counts as complete.
        App.saveQuit(3 * 3_600_000L, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        App.click(activity, R.id.secondIntroButton);
        assertTrue(App.shown(activity, R.id.detailsOverlay));
        assertEquals(21, ((RecyclerView) activity.findViewById(R.id.healthRecyclerView)).getAdapter().getItemCount());
        assertEquals("7.40%", App.text(activity, R.id.healthPercentText));
        assertEquals("1/21", App.text(activity, R.id.completedCountText));
        App.click(activity, R.id.closeDetailsOverlay);
        assertFalse(App.shown(activity, R.id.detailsOverlay));
    }

    @Test
    public void restartAsksFirst() {
        App.saveQuit(1000L, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        // Reset first asks for confirmation; declining only closes the prompt, while confirming
        // shows bluepanel.
        App.click(activity, R.id.resetButton);
        assertTrue(App.shown(activity, R.id.confirmLayout));
        App.click(activity, R.id.no_overlay_confirm_dialog);
        assertFalse(App.shown(activity, R.id.confirmLayout));
        assertFalse(App.shown(activity, R.id.parent_age_two));
        App.click(activity, R.id.resetButton);
        App.click(activity, R.id.yes_overlay_confirm_dialog);
        assertTrue(App.shown(activity, R.id.bluepanel));
    }
}
