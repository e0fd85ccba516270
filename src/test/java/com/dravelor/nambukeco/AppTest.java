package com.dravelor.nambukeco;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the screen tests: the device's media player knows every source, the fixed server
 * addresses point at the stub server (stubs/with-server), and the helpers drive screens as a user
 * would.
 */
@RunWith(DeviceTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpDevice() {
        // Every source reports a 1000 ms length and no preparing delay, so prepare and start
        // succeed for any URL.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // commit() writes at once, so the addresses are set before any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("categoryServer", "127.0.0.1").putString("detailServer", "127.0.0.1")
                .putString("franchiseServer", "127.0.0.1").commit();
    }

    /** Starts a screen with String extras given as name, value pairs. */
    static <T extends Activity> T launch(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Extras come as name, value pairs; an odd count throws at the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: background tasks and downloads post back to it. */
    static void waitFor(BooleanSupplier condition) {
        // Fails after 15 seconds. Each pass runs the main looper's pending tasks, then sleeps 20
        // ms so background threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        // Runs whatever the step that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(Activity activity, float x, float y) {
        // Only a press is sent, with no release.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static ListView listOnceFilled(Activity activity, int id) {
        waitFor(() -> {
            ListView list = (ListView) activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView list = (ListView) activity.findViewById(id);
        // Rows and clicks need a laid-out list, so it gets a fixed 480x800 size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The bitmap a row of the list shows, or null. */
    static android.graphics.Bitmap rowImage(ListView list, int position) {
        return ContentScreensTest.bitmapOf((android.widget.ImageView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.list_image));
    }

    static void clickRow(ListView list, int position) {
        // The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static Intent started(Activity activity) {
        // Each call takes the next started intent, and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screenOf(Intent intent) {
        return intent.getComponent().getClassName().replace("com.dravelor.nambukeco.", "");
    }

    static Intent resultOf(Activity activity) {
        return shadowOf(activity).getResultIntent();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void reply(Activity caller, Intent started, Activity finished) {
        // The intent the finished screen was started with finds the caller's request code for it.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), resultOf(finished));
    }
}
