/*
 * Covers the relapse recorder and the month calendar that MainActivity shows once a save exists.
 * Tests store a quit, sometimes with relapse entries, through App.saveQuit, then check the record
 * panel's validation, the stored recaidas string, the days counter and the grid cells. The grid is
 * a RecyclerView whose positions start with blank cells before the month's first weekday. blanks
 * and todayCell compute positions that way, and calendar forces a layout so view holders exist to
 * look up. The selected day outlives the activity, so the test that moves it sets it back to
 * today.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RelapseTest {
    private static final long DAY = 86_400_000L;

    /**
     * Opens the date panel from the record date label, sets the day, then passes both the date
     * step and the time step, leaving the time unchanged.
     */
    private static void pickDay(MainActivity activity, Calendar day) {
        App.click(activity, R.id.recordDateText);
        ((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        App.click(activity, R.id.datePanelNext);
        App.click(activity, R.id.datePanelNext);
    }

    private static RecyclerView calendar(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.calendarRecycler);
        // Without an explicit measure and layout no view holders are bound, and
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 700, 2000);
        return grid;
    }

    /** The blank cells before the given first day of a month: weeks start on Monday. */
    private static int blanks(Calendar first) {
        // Calendar numbers Sunday 1 to Saturday 7, so Monday gives (2 + 5) % 7 = 0, Wednesday 2,
        // and Sunday (1 + 5) % 7 = 6.
        return (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    /** The grid cell of today: the leading blanks, then the days of the month. */
    private static View todayCell(MainActivity activity) {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = blanks(first);
        RecyclerView grid = calendar(activity);
        // For a month starting on Wednesday, the 10th sits at position 2 + 10 - 1 = 11.
        return grid.findViewHolderForAdapterPosition(blanks + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1).itemView;
    }

    @Test
    public void aRelapseIsSavedAndShownOnTheCalendar() throws Exception {
        App.saveQuit(3 * DAY, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        assertEquals("3", App.text(activity, R.id.daysText));
        App.click(activity, R.id.calendarButton);
        assertTrue(App.shown(activity, R.id.recordPanel));
        // The count starts at 1, so two clicks make the 3 stored below.
        App.click(activity, R.id.cigarsPlusButton);
        App.click(activity, R.id.cigarsPlusButton);
        ((EditText) activity.findViewById(R.id.recordNoteInput)).setText("after \"dinner\"");
        App.click(activity, R.id.recordConfirmButton);

        assertFalse(App.shown(activity, R.id.recordPanel));
        // The relapse sets the days counter back to 0.
        assertEquals("0", App.text(activity, R.id.daysText));
        JSONObject save = new JSONObject(App.prefs().getString("saves", ""));
        assertTrue(save.getString("recaidas").contains("(3p)cantidad(3p):(3p)3(3p)"));
        assertEquals(View.VISIBLE, todayCell(activity).findViewById(R.id.imgquit).getVisibility());
        RecyclerView entries = activity.findViewById(R.id.dayEntriesRecycler);
        assertTrue(entries.isShown());
        assertEquals(1, entries.getAdapter().getItemCount());
        // Sized and laid out so the first row's view holder is bound before it is read.
        entries.measure(0, 0);
        entries.layout(0, 0, 700, 300);
        View row = entries.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("after \"dinner\"", ((TextView) row.findViewById(R.id.entryNote)).getText().toString());
        assertEquals("x3", ((TextView) row.findViewById(R.id.entryCount)).getText().toString());

        // A fresh activity still shows 0, so the relapse was persisted.
        MainActivity again = App.start();
        assertEquals("0", App.text(again, R.id.daysText));
    }

    @Test
    public void aRelapseInTheFutureOrBeforeTheQuitIsRefused() {
        App.saveQuit(2 * DAY, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        App.click(activity, R.id.calendarButton);
        Calendar day = Calendar.getInstance();
        // Two days ahead is in the future: the warning shows and confirming is refused with
        // recerr1.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDay(activity, day);
        assertTrue(App.shown(activity, R.id.pickedDateFutureWarning));
        App.click(activity, R.id.recordConfirmButton);
        assertEquals(activity.getString(R.string.recerr1), App.text(activity, R.id.recordErrorText));
        // Seven days back from there is five days ago, before the quit two days ago, which is
        // refused with relaperr2.
        day.add(Calendar.DAY_OF_MONTH, -7);
        pickDay(activity, day);
        App.click(activity, R.id.recordConfirmButton);
        assertEquals(activity.getString(R.string.relaperr2), App.text(activity, R.id.recordErrorText));
        assertTrue(App.shown(activity, R.id.recordPanel));
        // Neither attempt stored anything: recaidas is still the empty string.
        assertTrue(App.prefs().getString("saves", "").contains("\"recaidas\":\"\""));
    }

    @Test
    public void theCigarCountStaysWithinOneTo99() {
        App.saveQuit(DAY, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        App.click(activity, R.id.calendarButton);
        // Minus at 1 leaves 1, and a hundred plus clicks stop at 99.
        App.click(activity, R.id.cigarsMinusButton);
        assertEquals("1", App.text(activity, R.id.cigarsCountText));
        for (int i = 0; i < 100; i++) App.click(activity, R.id.cigarsPlusButton);
        assertEquals("99", App.text(activity, R.id.cigarsCountText));
    }

    @Test
    public void theLatestRelapseRestartsTheCounter() {
        long now = System.currentTimeMillis();
        // The relapses are 2 and 5 days old inside a 10-day-old quit; the counter runs from the
        // most recent one.
        App.saveQuit(10 * DAY, 10, 20, 5f, 2f, "{(3p)id(3p):(3p)b(3p),(3p)comment(3p):(3p)(3p),(3p)time(3p):(3p)" + (now - 2 * DAY)
                + "(3p),(3p)cantidad(3p):(3p)1(3p)},{(3p)id(3p):(3p)a(3p),(3p)comment(3p):(3p)(3p),(3p)time(3p):(3p)" + (now - 5 * DAY) + "(3p),(3p)cantidad(3p):(3p)1(3p)}");
        MainActivity activity = App.start();
        assertEquals("2", App.text(activity, R.id.daysText));
    }

    @Test
    public void theMonthGridStartsOnMondayAndRollsOverTheYear() {
        App.saveQuit(DAY, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = blanks(first);
        RecyclerView grid = calendar(activity);
        // The adapter holds the leading blanks plus every day of the month, with blank cells
        // invisible and day 1 right after them.
        assertEquals(blanks + first.getActualMaximum(Calendar.DAY_OF_MONTH), grid.getAdapter().getItemCount());
        if (blanks > 0) assertEquals(View.INVISIBLE, grid.findViewHolderForAdapterPosition(0).itemView.getVisibility());
        assertEquals("1", ((TextView) grid.findViewHolderForAdapterPosition(blanks).itemView.findViewById(R.id.num)).getText().toString());
        int year = first.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so from March (2) three clicks reach December of the
        // previous year, and 13 more reach January of the next.
        for (int i = 0; i <= first.get(Calendar.MONTH); i++) App.click(activity, R.id.prevMonthButton);
        // The title puts the year after a line break.
        assertTrue(App.text(activity, R.id.monthTitle).endsWith("\n" + (year - 1)));
        assertTrue(App.text(activity, R.id.monthTitle).startsWith("December"));
        for (int i = 0; i < 13; i++) App.click(activity, R.id.nextMonthButton);
        assertTrue(App.text(activity, R.id.monthTitle).startsWith("January"));
        assertTrue(App.text(activity, R.id.monthTitle).endsWith("\n" + (year + 1)));
    }

    @Test
    public void dayCellsRecycledFromRelapseDaysShowTheirNumbers() {
        // a past month starting Monday to Thursday, with a relapse on each of its last five days
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Noon keeps each relapse time well inside its date.
        month.set(Calendar.HOUR_OF_DAY, 12);
        int back = 0;
        // Steps back at least one month until blanks is at most 3, a month starting Monday to
        // Thursday, counting the steps for the navigation later.
        do {
            month.add(Calendar.MONTH, -1);
            back++;
        } while (blanks(month) > 3);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        StringBuilder relapses = new StringBuilder();
        for (int day = days - 4; day <= days; day++) {
            month.set(Calendar.DAY_OF_MONTH, day);
            // One relapse on each of the month's last five days, each id made unique by its day.
            relapses.append(relapses.length() > 0 ? "," : "").append("{(3p)id(3p):(3p)r").append(day).append("(3p),(3p)comment(3p):(3p)(3p),(3p)time(3p):(3p)")
                    .append(month.getTimeInMillis()).append("(3p),(3p)cantidad(3p):(3p)1(3p)}");
        }
        App.saveQuit(200 * DAY, 10, 20, 5f, 2f, relapses.toString());
        MainActivity activity = App.start();
        for (int i = 0; i < back; i++) App.click(activity, R.id.prevMonthButton);
        month.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = blanks(month);
        // Selecting day 1 rebinds the cells; after idling, the grid is measured and laid out again
        // before reading.
        calendar(activity).findViewHolderForAdapterPosition(blanks).itemView.performClick();
        App.idle();
        RecyclerView grid = calendar(activity);
        // The days before the last five carry no relapse, and each must still show its number.
        for (int day = 1; day <= days - 5; day++) {
            View cell = grid.findViewHolderForAdapterPosition(blanks + day - 1).itemView;
            assertEquals("day " + day, View.VISIBLE, cell.findViewById(R.id.num).getVisibility());
        }
        // The last day keeps its relapse marker.
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(blanks + days - 1).itemView.findViewById(R.id.imgquit).getVisibility());
        // the selected day outlives the activity: leave today selected for the other tests
        for (int i = 0; i < back; i++) App.click(activity, R.id.nextMonthButton);
        todayCell(activity).performClick();
        // Idling lets the selection of today take effect before the test ends.
        App.idle();
    }

    @Test
    public void tappingADayShowsItsRelapses() {
        App.saveQuit(DAY, 10, 20, 5f, 2f, "");
        MainActivity activity = App.start();
        todayCell(activity).performClick();
        App.idle();
        // A day with no relapses shows the empty text and still names the selected date.
        assertTrue(App.shown(activity, R.id.noEntriesText));
        assertFalse(App.text(activity, R.id.selectedDateText).isEmpty());

        long now = System.currentTimeMillis();
        // Both relapses are a few seconds old, so today's cell lists two entries.
        App.saveQuit(DAY, 10, 20, 5f, 2f, "{(3p)id(3p):(3p)b(3p),(3p)comment(3p):(3p)(3p),(3p)time(3p):(3p)" + (now - 1000)
                + "(3p),(3p)cantidad(3p):(3p)1(3p)},{(3p)id(3p):(3p)a(3p),(3p)comment(3p):(3p)(3p),(3p)time(3p):(3p)" + (now - 2000) + "(3p),(3p)cantidad(3p):(3p)2(3p)}");
        activity = App.start();
        todayCell(activity).performClick();
        App.idle();
        RecyclerView entries = activity.findViewById(R.id.dayEntriesRecycler);
        assertEquals(2, entries.getAdapter().getItemCount());
        assertFalse(App.shown(activity, R.id.noEntriesText));
        // The list sits below the selected date label rather than over it.
        assertTrue(entries.getTop() >= activity.findViewById(R.id.selectedDateText).getBottom());
    }
}
