/*
 * Runs the app's start path under Robolectric and reports what the landing screen shows. It grants
 * the permissions that StartTest lists, launches and touches Splash, then builds Moongory from the
 * intent that Splash started. The visible text is printed depth first, and the decor view is drawn
 * into a bitmap saved as target/screen.png. Native graphics mode and the w480dp-h800dp qualifier
 * make the drawing produce real pixels at a fixed size.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: Robolectric plays the device. Splash is launched and
 * touched, the permissions are granted, and the screen it lands on is printed and saved as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        Activity splash = Robolectric.setupActivity(Splash.class);
        StartTest.touch(splash);
        // Moongory is built from the exact intent that Splash started, so it receives whatever
        // extras Splash gave it.
        Activity screen = Robolectric.buildActivity(Moongory.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(root);
        // setup has laid out the decor view, so its width and height give the bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first, printing each TextView that is shown, including its
     * subclasses such as buttons. isShown leaves out views that are hidden themselves or sit under
     * a hidden parent.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
