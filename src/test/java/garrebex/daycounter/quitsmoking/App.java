/*
 * Helpers shared by the Robolectric tests. They read the same private preferences file that
 * MainActivity uses, write a quit profile as a JSON string, start the activity, and flush the main
 * looper after each start and each click, so that posted work has run before any assertion.
 */
package garrebex.daycounter.quitsmoking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the app's preferences, a start of MainActivity and the user's taps. */
final class App {
    private App() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE);
    }

    /** A save as the questionnaire writes it, quit the given milliseconds ago. */
    static void saveQuit(long agoMillis, int daily, int perPack, float price, float years, String recaidas) {
        // Every value is written as a string, numbers included. startTime is the current time
        // minus agoMillis, so 86_400_000 means the user quit one day ago. commit writes
        // synchronously, before the activity starts.
        prefs().edit().putString("saves", "{\"startTime\":\"" + (System.currentTimeMillis() - agoMillis) + "\",\"dailyCigars\":\"" + daily
                + "\", \"cigarsPerPack\": \"" + perPack + "\",\"packprice\":\"" + price + "\",\"yearsSmoking\":\"" + years
                + "\",\"currency\":\"EUR\",\"goals\":\"\",\"recaidas\":\"" + recaidas + "\"}").commit();
    }

    static MainActivity start() {
        // setup drives the activity through create, start, resume and visible before returning it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown also needs every ancestor to be visible, unlike visible, which checks only the
     * view's own visibility flag.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
