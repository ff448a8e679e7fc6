/*
 * Tests the background update path under Robolectric, using the database, local tracking server
 * and paused AsyncTask executor from WithTrackingService. A boot broadcast must schedule a
 * repeating wake-up alarm. Firing that alarm reaches MyStartServiceReceiver, which starts
 * NotificationService. In the other tests, codes are stored and events recorded first. Then poll
 * starts the service, runs its queued downloads and drains the main looper. The tests then check
 * the stored Status_ rows and the notifications posted for each code.
 */
package com.cylano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.n.cylano.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest extends WithTrackingService {
	
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow lists every notification posted during the test, so size() counts them and
	 * getNotification looks one up by its id.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	
	/** Starts NotificationService as Android would on startService, and lets its downloads finish. */
	private void poll() {
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		// The service's download waits in the paused executor until runAll runs it. Only after
		// that does idling the main looper deliver the results that store rows and post
		// notifications. Idling first would find no finished work.
		network.runAll();
		ShadowLooper.idleMainLooper();
	}
	
	@Test
	public void bootSchedulesAlarmThatStartsTheService() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Thirty minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
		assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
		assertEquals(MyStartServiceReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		
		// Firing sends the saved broadcast. Once the looper idles, the receiver's startService
		// call is recorded on the application shadow.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		assertEquals(NotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
	
	@Test
	public void pollStoresNewEventsAndNotifiesEachCode() throws Exception {
		int first = store("PB111BR");
		// The second code holds a character that a URL must escape.
		int second = store("PB|222BR");
		record("PB111BR", "acceptance", "Objeto postado");
		record("PB111BR", "delivering", "Objeto saiu para entrega");
		record("PB|222BR", "unknown", "Destinatário ausente");
		
		poll();
		
		// Three rows: two events for the first code and one for the second.
		assertEquals(3, count("Status_", null));
		assertEquals(2, notifications.size());
		// For a known status the text is its translation, so "delivering" becomes "Saiu para
		// entrega". For "unknown" the test expects the event's description instead.
		String[][] expected = { { "PB111BR", "Saiu para entrega" }, { "PB|222BR", "Destinatário ausente" } };
		int[] ids = { first, second };
		for (int i = 0; i < ids.length; i++) {
			// Each notification is posted under its code's idCodigo, so the two codes give two
			// separate notifications.
			Notification n = notifications.getNotification(ids[i]);
			assertEquals(expected[i][0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(expected[i][1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(R.drawable.logo, n.getSmallIcon().getResId());
			// The content intent holds a back stack. Main comes first, then Status with the extras
			// that Main itself would send, plus fromNotification set to true.
			Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
			assertEquals(Main.class.getName(), stack[0].getComponent().getClassName());
			assertEquals(Status.class.getName(), stack[1].getComponent().getClassName());
			assertEquals(expected[i][0], stack[1].getStringExtra("codigo"));
			assertEquals(ids[i], stack[1].getIntExtra("idcodigo", -1));
			assertTrue(stack[1].getBooleanExtra("fromNotification", false));
		}
	}
	
	@Test
	public void pollSkipsNoNewsDeliveredCodesAndNoNetwork() throws Exception {
		store("PB111BR");
		record("PB111BR", "enroute", "Objeto encaminhado");
		poll();
		// Clears the first poll's notification, so later counts only see what a new poll posts.
		app.getSystemService(NotificationManager.class).cancelAll();
		
		// No new events: nothing new is posted.
		poll();
		// The server still returns the one event, which is already stored, so nothing is stored
		// and no notification is posted.
		assertEquals(0, notifications.size());
		assertEquals(1, count("Status_", null));
		
		// A delivered code is not fetched.
		SQLiteDatabase db = db();
		// With entregue set, the delivered event just recorded must not be fetched, so the count
		// stays at 1.
		db.execSQL("UPDATE Codigo SET entregue=1");
		db.close();
		record("PB111BR", "delivered", "Objeto entregue");
		poll();
		assertEquals(1, count("Status_", null));
		
		// No network: nothing is fetched.
		store("PB222BR");
		record("PB222BR", "acceptance", "Objeto postado");
		// A null active network means no connection. The new code's event stays on the server, and
		// no row and no notification are added.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		poll();
		assertEquals(1, count("Status_", null));
		assertEquals(0, notifications.size());
	}
}
