/*
 * Boots MainActivity against a local LifeAppsServer and captures the first screen, as text on
 * standard output and as a PNG. start passes the server's URL in through a system property and
 * lets pending work settle. It then walks the decor view for texts and draws it into a bitmap.
 * printTexts visits views depth first in child order and skips hidden ones along with their
 * subtrees.
 */
package garrebex.daycounter.quitsmoking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import lifeapps.LifeAppsServer;

/**
 * The app's start (mvn -B test -Pstart): runs the other-apps stand-in server, launches
 * MainActivity, prints the texts on screen and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LifeAppsServer server = LifeAppsServer.start("stubs/lifeapps");
        // Set before the activity is built, so anything its setup reads from this property points
        // at the local server.
        System.setProperty("lifeapps.url", server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sleep gives work off the main thread time to post back, and idleMainLooper then runs
        // what was posted.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap matches the laid-out decor view's size; ARGB_8888 keeps full colour and
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        // Creates target/screenshots when missing; PNG is lossless, so the quality value 100 has
        // no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        // isShown also checks ancestors, so a hidden parent ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
