/*
 * Robolectric tests of the main menu's tips list, rating row and other-apps panel. Before each
 * test, a one-day-old quit profile is saved and the cached other-apps response is emptied. Tests
 * that need the app list start a LifeAppsServer on a data folder and set the lifeapps.url system
 * property, which HttpRequest uses in place of its own URL. After each test, the server stops and
 * the property is cleared.
 */
package garrebex.daycounter.quitsmoking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lifeapps.LifeAppsServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private LifeAppsServer server;

    @Before
    public void saved() {
        App.saveQuit(86_400_000L, 10, 20, 5f, 2f, "");
        // An empty cached response counts as not yet fetched, so each test starts without a
        // response left over from an earlier one.
        MainActivity.Companion.setLifeAppsResponse("");
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        // Clearing the property keeps later tests from sending requests to a stopped server.
        System.clearProperty("lifeapps.url");
    }

    private MainActivity startWithServer(String dataFolder) throws Exception {
        server = LifeAppsServer.start(dataFolder);
        // The property is set before the activity starts, so any request made from then on goes to
        // this server.
        System.setProperty("lifeapps.url", server.url());
        MainActivity activity = App.start();
        // Waits up to 100 rounds of 50 ms, 5 seconds in all, for the cached response to fill. Each
        // round idles the looper, so results posted to the main thread are applied.
        for (int i = 0; i < 100 && MainActivity.Companion.getLifeAppsResponse().isEmpty(); i++) {
            Thread.sleep(50);
            App.idle();
        }
        return activity;
    }

    private static RecyclerView laidOut(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The list is measured and laid out at 700 by up to 5000 pixels so that its rows get view
        // holders, which findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 700, 5000);
        return list;
    }

    /**
     * Reads the title of each bound row in adapter order, so laidOut must run first.
     */
    private static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tipsShowTheThirtyThreeTips() {
        MainActivity activity = App.start();
        App.click(activity, R.id.historyButton);
        assertTrue(App.shown(activity, R.id.tipsLayout));
        // The tips are checked only by their count and by the rows at either end.
        List<String> tips = titles(laidOut(activity, R.id.tipsList), R.id.consejo);
        assertEquals(33, tips.size());
        assertEquals(activity.getString(R.string.consejo1), tips.get(0));
        assertEquals(activity.getString(R.string.consejo33), tips.get(32));
        App.click(activity, R.id.tipsClose);
        assertFalse(App.shown(activity, R.id.tipsLayout));
    }

    @Test
    public void aHighRatingOpensTheStorePageAndHidesTheRowForGood() {
        MainActivity activity = App.start();
        assertTrue(App.shown(activity, R.id.ratingLayout));
        // Five stars followed by rate opens the store page through a market URI and stores 5 under
        // rated. A fresh start then no longer shows the rating row.
        App.click(activity, R.id.mstar5);
        App.click(activity, R.id.rateButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=garrebex.daycounter.quitsmoking", intent.getDataString());
        assertEquals(activity.getString(R.string.gracias), App.text(activity, R.id.ratingThanksText));
        assertEquals(5f, App.prefs().getFloat("rated", -1f), 0f);
        assertFalse(App.shown(App.start(), R.id.ratingLayout));
    }

    @Test
    public void aLowRatingOnlyThanksAndTheStarsLightUpToThePick() {
        MainActivity activity = App.start();
        // Picking 5 and then 3 keeps only the last pick: star 3 is selected and star 4 is not.
        App.click(activity, R.id.mstar5);
        App.click(activity, R.id.mstar3);
        assertEquals(R.drawable.starsel, shadowOf(activity.findViewById(R.id.mstar3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.starun, shadowOf(activity.findViewById(R.id.mstar4).getBackground()).getCreatedFromResId());
        App.click(activity, R.id.rateButton);
        // A 3-star rating starts no activity, but it still shows the thanks text, and rated still
        // reads 5.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(App.shown(activity, R.id.ratingThanksText));
        assertEquals(5f, App.prefs().getFloat("rated", -1f), 0f);
    }

    @Test
    public void theFetchedAppListLeavesThisAppOutAndOpensTheApps() throws Exception {
        MainActivity activity = startWithServer("stubs/lifeapps");
        App.click(activity, R.id.menuButton);
        assertTrue(App.shown(activity, R.id.promoPanel));
        RecyclerView list = laidOut(activity, R.id.recyclerView);
        // The panel lists exactly these two titles, in this order.
        assertEquals(List.of("Habit Tracker", "Step Counter"), titles(list, R.id.title));

        // Step Counter has no launch intent here, so the click falls back to its store link.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.menuImg).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=garrebex.stepcounter", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName installed = new ComponentName("garrebex.habittracker", "garrebex.habittracker.Main");
        // Giving the habit tracker package a launcher activity lets getLaunchIntentForPackage find
        // it, so the next click opens that app itself.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installed, launcher);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menuImg).performClick();
        assertEquals("garrebex.habittracker", shadowOf(activity).getNextStartedActivity().getPackage());
        View menuButton = activity.findViewById(R.id.menuButton);
        int[] at = new int[2];
        menuButton.getLocationInWindow(at);
        // A real touch down and up at the button's centre goes through the activity's touch
        // dispatch, which runs touch listeners that performClick would skip, and closes the panel.
        float x = at[0] + menuButton.getWidth() / 2f, y = at[1] + menuButton.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        App.idle();
        assertFalse(App.shown(activity, R.id.promoPanel));
    }

    @Test
    public void theDeviceLanguageIsPosted() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("es", "ES"));
        try {
            MainActivity activity = startWithServer("stubs/lifeapps");
            // With Spanish as the default locale, the list shows only the Spanish title, so the
            // language reaches the server.
            assertEquals(List.of("Contador de hábitos"), titles(laidOut(activity, R.id.recyclerView), R.id.title));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aMalformedListFallsBackToTheStoredCopy() throws Exception {
        Path folder = Files.createTempDirectory("lifeapps");
        // An unterminated JSON array makes parsing fail. The cached response becomes error, and
        // the panel shows the two apps from the stored copy.
        Files.writeString(folder.resolve("apps-en.json"), "[{\"title\":\"Broken\"");
        MainActivity activity = startWithServer(folder.toString());
        assertEquals("error", MainActivity.Companion.getLifeAppsResponse());
        assertEquals(List.of("Water Tracker", "Sleep Diary"), titles(laidOut(activity, R.id.recyclerView), R.id.title));
    }
}
