/*
 * Drives the notification broadcast under Robolectric and checks what it posts and which
 * preference flags it leaves behind. Each test stores a quit through App.saveQuit, whose first
 * argument is how long ago the quit was. It then runs PushBroadcast either directly via receive or
 * through the alarm that App.start schedules. Notification id 0 holds the milestone and later ids
 * hold achievements, and a pass flags what it posts so a repeat pass posts nothing. Preferences
 * carry over between calls inside a test, so the order of saves, presets and passes matters.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Milliseconds in one hour, the unit saveQuit's first argument takes here.
     */
    private static final long HOUR = 3_600_000L;

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Clears earlier notifications first so the returned list holds only what this one onReceive
     * call posted.
     */
    private static List<Notification> receive() {
        notifications().cancelAll();
        new PushBroadcast().onReceive(context(), new Intent());
        return shadowOf(notifications()).getAllNotifications();
    }

    private static Notification byId(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    private static String title(Notification notification) {
        // A notification without these extras would throw here, since toString is called on the
        // null CharSequence.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theScheduledAlarmNotifiesTheMilestoneAndNewAchievements() throws Exception {
        // 60 h at 10 a day and 40 a pack of 20: 25 cigarettes and 50 EUR avoided
        App.saveQuit(60 * HOUR, 10, 20, 40f, 2f, "");
        // App.start both creates the channel and schedules the hourly alarm, so these checks
        // follow it rather than the save.
        App.start();
        assertTrue(notifications().getNotificationChannel("garrebex.daycounter.quitsmoking") != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent fires the broadcast, and App.idle lets the receiver
        // run before anything is counted.
        alarm.operation.send();
        App.idle();

        // Six is the milestone at id 0 plus five achievements.
        assertEquals(6, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(context().getString(R.string.vad), title(byId(0)));
        assertEquals(context().getString(R.string.notiy1), text(byId(0)));
        assertEquals("Save 10 EUR", text(byId(1)));
        // The milestone's flag key ends in the relapse count: 1d0 with none here, 1d1 after one
        // relapse in the next test.
        assertEquals(1f, App.prefs().getFloat("1d0", -1f), 0f);
        // past the five shown, the rest are marked all the same
        assertEquals(1f, App.prefs().getFloat("noti18", -1f), 0f);
        // The alarm pass flagged every candidate, so a second pass posts nothing.
        assertEquals(0, receive().size());
    }

    @Test
    public void aMilestoneComesOncePerRelapse() {
        App.saveQuit(60 * HOUR, 10, 20, 5f, 2f, "");
        receive();
        assertEquals(context().getString(R.string.vad), title(byId(0)));
        assertEquals(0, receive().size());
        // One relapse 30 hours ago keeps the same milestone window, as the unchanged title shows,
        // but moves the flag key, so the milestone is posted again.
        App.saveQuit(60 * HOUR, 10, 20, 5f, 2f, "{(3p)id(3p):(3p)r(3p),(3p)comment(3p):(3p)(3p),(3p)time(3p):(3p)"
                + (System.currentTimeMillis() - 30 * HOUR) + "(3p),(3p)cantidad(3p):(3p)1(3p)}");
        receive();
        assertEquals(context().getString(R.string.vad), title(byId(0)));
        assertEquals(1f, App.prefs().getFloat("1d1", -1f), 0f);
    }

    @Test
    public void eachWindowHasItsOwnKey() {
        // Each elapsed time falls in its own window, matched by index to a flag key and a title
        // string.
        long[] hours = {5 * 24, 15 * 24, 30 * 24, 100 * 24, 200 * 24, 400 * 24};
        String[] keys = {"30", "100", "210", "900", "60", "120"};
        int[] titles = {R.string.df, R.string.days2, R.string.days21, R.string.mnes3, R.string.seis, R.string.any};
        for (int i = 0; i < hours.length; i++) {
            // Clearing on each round stops the previous window's flags from suppressing this one;
            // commit writes them before the pass runs.
            App.prefs().edit().clear().commit();
            App.saveQuit(hours[i] * HOUR, 10, 20, 5f, 2f, "");
            receive();
            assertTrue(title(byId(0)).startsWith(context().getString(titles[i])));
            assertEquals(1f, App.prefs().getFloat(keys[i], -1f), 0f);
        }
    }

    @Test
    public void celebratedAchievementsAreNotNotified() {
        App.saveQuit(60 * HOUR, 10, 20, 40f, 2f, "");
        // With the milestone and logro39 preset, id 1, which held Save 10 EUR at this price in the
        // first test, stays empty while id 2 still gets the next amount.
        App.prefs().edit().putFloat("1d0", 1f).putFloat("logro39", 1f).commit();
        receive();
        assertEquals(null, byId(1));
        assertEquals("Save 20 EUR", text(byId(2)));
        // The skipped achievement gets no noti39 flag; -1 is only the default getFloat returns for
        // an absent key.
        assertEquals(-1f, App.prefs().getFloat("noti39", -1f), 0f);
    }

    @Test
    public void nothingWithoutASaveOrWhenSwitchedOff() {
        assertEquals(0, receive().size());
        App.saveQuit(60 * HOUR, 10, 20, 5f, 2f, "");
        // With notis at 0 the pass flags nothing, so all six still arrive once it is back at 1.
        App.prefs().edit().putFloat("notis", 0f).commit();
        assertEquals(0, receive().size());
        App.prefs().edit().putFloat("notis", 1f).commit();
        assertEquals(6, receive().size());
    }
}
