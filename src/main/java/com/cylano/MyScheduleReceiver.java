/*
 * On each broadcast it received, schedules a repeating wakeup alarm that broadcasts to
 * MyStartServiceReceiver, first about 30 seconds later and then roughly every half hour.
 */
package com.cylano;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class MyScheduleReceiver extends BroadcastReceiver {
	// Restart service every 30 minutes
	private static final long REPEAT_TIME = AlarmManager.INTERVAL_HALF_HOUR;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("MYSCHEDULERECEIVER", "ONRECEIVE");
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, MyStartServiceReceiver.class);
			// The fixed request code 0 and FLAG_UPDATE_CURRENT make every call reuse the same
			// PendingIntent, so a repeated broadcast replaces the earlier alarm rather than adding
			// another.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar cal = Calendar.getInstance();
			// Start 30 seconds from now
			cal.add(Calendar.SECOND, 30);
			// Fetch every 30 minutes
			// Inexact repeating allows Android to optimize the energy consumption
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(), REPEAT_TIME, pending);
		}
	
}
