/*
 * Runs the same setup as the tests once, as a manual check: the activity is driven to visible,
 * given the requested controls mode, and the looper is idled so that the controls are laid out
 * before the window is drawn. The decor view is then drawn into a bitmap of its own size and saved
 * as a PNG, and each NativeGame log entry is printed with its tag.
 */
package com.valrifen.megaman64;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program with Robolectric as its Android host: `mvn test -Dtest=MegaManLauncher`,
 * with -DcontrolsMode=N for the mode that the game sets first (1 when not given). Writes a picture
 * of the window to target/megaman64.png and prints what the game's stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MegaManLauncher {
    @Test public void start() throws Exception {
        MegaManActivity activity = Robolectric.buildActivity(MegaManActivity.class)
                .create().start().resume().visible().get();
        // Integer.getInteger reads a JVM system property, not an environment variable, and gives 1
        // when the property is absent or not a number.
        activity.setControlsMode(Integer.getInteger("controlsMode", 1));
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it depends on the visible and idle
        // steps above; a zero size would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the stream fails to open
        // if the target folder does not exist.
        try (FileOutputStream output = new FileOutputStream("target/megaman64.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGame"))
            System.out.println(item.tag + ": " + item.msg);
        System.out.println("Window picture: target/megaman64.png");
    }
}
