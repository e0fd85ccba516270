/*
 * Posts a notification when a broadcast arrives on a day listed in a fixed schedule. onReceive
 * formats today's date as yyyyMMdd and uses diffOfDate to check that it falls between the first
 * and last scheduled dates. It then reads the eventalarm preference and scans the parallel date
 * and event arrays for today's entry. A matching entry whose event name passes the name check
 * builds a notification that opens Moongory when tapped, carrying the broadcast's name extra as
 * sendId.
 */
package com.dravelor.nambukeco;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmReceive extends BroadcastReceiver {
    /**
     * Returns the whole days from begin to end, each parsed as midnight of a yyyyMMdd date; the
     * result is negative when end is earlier. For begin 20140101 and end 20140106 the gap is 5 ×
     * 86,400,000 ms, which gives 5. Long division truncates toward zero, and an unparseable string
     * throws ParseException.
     */
    public static long diffOfDate(String begin, String end) throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date beginDate = formatter.parse(begin);
        Date endDate = formatter.parse(end);

        long diff = endDate.getTime() - beginDate.getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);

        return diffDays;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This array and m_arrEvent are parallel by index, one event per day from 20140106 to
        // 20140405, 90 entries each.
        String[] m_arrDate = {"20140106","20140107","20140108","20140109","20140110","20140111","20140112",
                "20140113","20140114","20140115","20140116","20140117","20140118",
                "20140119","20140120","20140121","20140122","20140123","20140124",
                "20140125","20140126","20140127","20140128","20140129",
                "20140130","20140131","20140201","20140202","20140203",
                "20140204","20140205","20140206","20140207","20140208",
                "20140209","20140210","20140211","20140212","20140213",
                "20140214","20140215","20140216","20140217","20140218",
                "20140219","20140220","20140221","20140222","20140223",
                "20140224","20140225","20140226","20140227","20140228",
                "20140301","20140302","20140303","20140304","20140305",
                "20140306","20140307","20140308","20140309","20140310",
                "20140311","20140312","20140313","20140314","20140315",
                "20140316","20140317","20140318","20140319","20140320",
                "20140321","20140322","20140323","20140324","20140325",
                "20140326","20140327","20140328","20140329","20140330",
                "20140331","20140401","20140402","20140403","20140404",
                "20140405"};
        String[] m_arrEvent = {"영월","평창","제천","단양","영주","봉화","중부내륙",
                "영월","평창","제천","단양","영주","봉화","중부내륙","봉화",
                "영월","평창","제천","단양","영주","중부내륙","봉화",
                "영월","평창","제천","단양","영주","중부내륙","영주","봉화",
                "영월","평창","제천","단양","중부내륙","영주","봉화",
                "영월","평창","제천","단양","중부내륙","단양","영주","봉화",
                "영월","평창","제천","중부내륙","단양","영주","봉화",
                "영월","평창","제천","중부내륙","제천","단양","영주","봉화",
                "영월","평창","중부내륙","제천","단양","영주","봉화",
                "영월","평창","중부내륙","평창","제천","단양","영주","봉화",
                "영월","중부내륙","평창","제천","단양","영주","봉화",
                "영월","중부내륙","영월","평창","제천","단양","영주","봉화"};

        try
        {
            Calendar calendar = Calendar.getInstance( );
            SimpleDateFormat sdfNow = new SimpleDateFormat( "yyyyMMdd",Locale.KOREA);
            String strDateNow = sdfNow.format( calendar.getTime() );

            // firstday is positive while today is before the first date, for example 5 on
            // 20140101, and lastday becomes negative once today is past the last date.
            long firstday = diffOfDate(strDateNow, "20140106");
            long lastday = diffOfDate(strDateNow, "20140405");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The alarm stays on unless the eventalarm preference has been stored as false.
            boolean isSound = prefs.getBoolean("eventalarm", true);

            // Only alert inside the event period and when the user has the alarm enabled
            if(firstday > 0 || lastday < 0 || !isSound) {
                return;
            }

            int index = 0;

            // This loop checks all 90 dates, 20140405 at index 89 the last.
            for(index = 0; index < 90; index++) {
                // A zero difference marks today's entry, and its index picks the event name from
                // the parallel array.
                if(diffOfDate(strDateNow, m_arrDate[index]) == 0) {
                    String eventName = m_arrEvent[index];

                    // Only the one event name compared here leads to a notification; for any other
                    // entry on today's date the receiver returns without posting.
                    if(!eventName.equals("제천")) return;

                    // A broadcast without the name extra passes on a null sendId.
                    // FLAG_UPDATE_CURRENT with request code 0 makes each alarm replace the extras
                    // of the previous pending intent.
                    PendingIntent mapPendingIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, Moongory.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("sendId", intent.getStringExtra("name")),
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // The app name doubles as the channel ID, so the builder and the channel
                    // created below must use the same string.
                    String channelId = context.getString(R.string.app_name);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("제천여행")
                            .setContentText("["+eventName+"]여행퀴즈 3문제 쯤이야~ 풀어서 맞추고 경품받으세요.")
                            .setAutoCancel(true)
                            .setContentIntent(mapPendingIntent);

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= 26) {

                        String channelName = "Channel human readable title";
                        int importance = NotificationManager.IMPORTANCE_DEFAULT;

                        // Channels exist from API 26 on, and creating one whose ID already exists
                        // does not add a second channel, so repeating this on every broadcast is
                        // harmless.
                        mNotificationManager.createNotificationChannel(new NotificationChannel(channelId,
                                channelName, importance));

                    }

                    Notification notification = builder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // The pattern alternates off and on times in milliseconds, starting with a 200
                    // ms wait.
                    notification.vibrate = new long[]{200,200,500,300};
                    // A freshly built notification has number 0, so this makes it 1 and notify
                    // always uses ID 1, which replaces any earlier alert still shown.
                    notification.number+=1;
                    mNotificationManager.notify(notification.number,notification);

                    // At most one notification is posted per broadcast.
                    break;
                }
            }
        }
        catch(Exception e) {}
    }
}
