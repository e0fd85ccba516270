/*
 * Checks the start flow. Splash moves on to Moongory only when the permissions are granted, closes
 * with a toast naming a denied permission, and starts nothing if it is left during its wait.
 * Moongory schedules a daily repeating alarm aimed at AlarmReceive, and AlarmReceive posts no
 * notification for the intent given here. PERMISSIONS and touch are shared with Start, so both
 * begin the same way.
 */
package com.dravelor.nambukeco;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: Splash, its permission check, Moongory and its daily alarm. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The full set granted before Splash starts. Denying any one of them, as the denial test does
     * with CAMERA, must keep Splash from moving on.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Sends a single ACTION_DOWN at (240, 400) with no matching UP. The tests rely on the down
     * event alone to make Splash act.
     */
    static void touch(android.app.Activity activity) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
    }

    @Test
    public void touchWithAllPermissionsOpensMoongory() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Splash splash = Robolectric.setupActivity(Splash.class);
        touch(splash);
        // With every permission granted, the touch starts Moongory and finishes Splash.
        assertEquals(Moongory.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aDeniedPermissionShowsTheToastAndCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Denying after granting all of them leaves exactly CAMERA missing, and the toast must
        // name that permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Splash splash = Robolectric.setupActivity(Splash.class);
        touch(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.CAMERA));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashDuringItsWaitOpensNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        org.robolectric.android.controller.ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        // Two seconds of main-looper time pass before back is pressed and the activity is torn
        // down. A further six seconds then pass, and after that no activity may have been started.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void moongorySchedulesTheDailyAlarm() {
        Moongory moongory = Robolectric.setupActivity(Moongory.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) moongory.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm repeats every INTERVAL_DAY. The intent saved in its
        // PendingIntent targets AlarmReceive and carries a name extra.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceive.class.getName(), broadcast.getComponent().getClassName());
        assertTrue(broadcast.hasExtra("name"));
    }

    @Test
    public void alarmOutsideTheEventPeriodPostsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // onReceive is called directly with a name extra, and the notification manager must end up
        // holding no notifications.
        new AlarmReceive().onReceive(context, new Intent().putExtra("name", "x"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
