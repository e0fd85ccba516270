package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The main menu: one button for each screen that nothing else starts. It also schedules
 * AlarmReceive once a day.
 */
public class Moongory extends Activity {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.moongory);

        Intent alarmIntent = new Intent(this, AlarmReceive.class);
        alarmIntent.putExtra("name", getString(R.string.app_name));
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
