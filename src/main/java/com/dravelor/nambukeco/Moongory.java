/*
 * The main menu. setEntry gives each listed button a fixed Intent, started for a result under one
 * request code, and onActivityResult turns any returned content number into a DetailView. onCreate
 * also registers a repeating broadcast to AlarmReceive that carries the app name, first due at
 * once and then every day.
 */
package com.dravelor.nambukeco;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * The main menu: one button for each screen that nothing else starts. A content number that one
 * of them returns opens DetailView for it. It also schedules AlarmReceive once a day.
 */
public class Moongory extends Activity {

    /**
     * One request code serves every entry, so a reply is handled the same whichever screen sent
     * it.
     */
    private static final int MENU_ENTRY = 1;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.moongory);

        setEntry(R.id.platform, new Intent(this, platform.class));
        setEntry(R.id.search, new Intent(this, Search.class));
        setEntry(R.id.travel_category, new Intent(this, TravelCategory.class));
        setEntry(R.id.qrcode_list, new Intent(this, QRCodeList.class));
        // MainMap lets every category level be picked on screen when none is given.
        setEntry(R.id.main_map, new Intent(this, MainMap.class).putExtra("etIdxValue", "").putExtra("etBigValue", "")
                .putExtra("etMiddleValue", "").putExtra("etSamllValue", ""));
        setEntry(R.id.current_pos_map, new Intent(this, CurrentPosMapView.class));
        setEntry(R.id.platform_map, new Intent(this, platformMap.class));

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every onCreate.
        // setRepeating then replaces the existing alarm instead of adding one.
        Intent alarmIntent = new Intent(this, AlarmReceive.class);
        alarmIntent.putExtra("name", getString(R.string.app_name));
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The Intent is built once in onCreate and reused for every click.
     */
    private void setEntry(int buttonId, final Intent intent) {
        findViewById(buttonId).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(intent, MENU_ENTRY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != MENU_ENTRY || resultCode != RESULT_OK || data == null) {
            return;
        }
        // Screens return the number under rtContentNumberValue or rtContentNumValue. The first
        // wins when both are present; with neither, nothing opens.
        String contentNumber = data.getStringExtra("rtContentNumberValue");
        if (contentNumber == null) {
            contentNumber = data.getStringExtra("rtContentNumValue");
        }
        if (contentNumber != null) {
            startActivity(DetailView.forContent(this, contentNumber));
        }
    }
}
