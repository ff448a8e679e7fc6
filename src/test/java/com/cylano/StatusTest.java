/*
 * Tests the Status screen. Each test opens it with the extras Main or a notification sends, runs
 * the queued download, then drains the main looper. The checks cover four cases. New events are
 * fetched, only unseen ones are stored, and they are shown in a table. A "delivered" event marks
 * the code. An unknown code, or no connection with nothing stored, shows a toast and finishes the
 * screen. A launch from a notification shows stored rows without fetching. table flattens the
 * shown view tree into rows of texts for these checks.
 */
package com.cylano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusTest extends WithTrackingService {
	
	/** Opens Status as Main (or a notification) starts it, and lets its download finish. */
	private static Status open(String code, int id, boolean fromNotification) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Status.class)
				.putExtra("codigo", code).putExtra("idcodigo", id).putExtra("fromNotification", fromNotification);
		// setup takes the activity through its lifecycle to resumed. The download it queues runs
		// only at runAll.
		Status status = Robolectric.buildActivity(Status.class, i).setup().get();
		network.runAll();
		ShadowLooper.idleMainLooper();
		return status;
	}
	
	/** The texts of each table row the screen shows. */
	private static List<List<String>> table(View v, List<List<String>> rows) {
		// Each TableRow opens a new list, and each TextView found below it adds its text to the
		// last list. A TextView reached before any TableRow would make get(-1) throw, so v must
		// hold only text that sits inside rows.
		if (v instanceof TableRow)
			rows.add(new ArrayList<String>());
		if (v instanceof TextView)
			rows.get(rows.size() - 1).add(((TextView) v).getText().toString());
		// The walk is depth-first in child order, so rows and cells come out in screen order. A
		// TableRow is itself a ViewGroup, so its cells are visited right after it opens its row.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				table(((ViewGroup) v).getChildAt(i), rows);
		return rows;
	}
	
	@Test
	public void historyIsFetchedStoredAndShown() throws Exception {
		int id = store("PB111BR");
		record("PB111BR", "acceptance", "Objeto postado");
		record("PB111BR", "enroute", "Objeto entregue ao remetente em Curitiba PR");
		
		Status status = open("PB111BR", id, false);
		
		// This toast means a fetch was started, as opposed to the messages shown when the screen
		// closes.
		assertEquals("Buscando nova situação", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("Status_", null));
		List<List<String>> rows = table(status.findViewById(R.id.horizontalScrollView1), new ArrayList<List<String>>());
		// The first row is the header, and events follow in the order recorded. The date shows as
		// day/month/year hour:minute, unchanged, because the event's -0300 offset matches the
		// default zone set for tests.
		assertEquals(List.of("Data", "Descrição", "Situação"), rows.get(0));
		assertEquals(List.of("17/12/2013 10:30", "Objeto postado", "Postado"), rows.get(1));
		// The status is translated ("enroute" becomes "Encaminhado"). The longer description is
		// shown split before "em Curitiba PR".
		assertEquals(List.of("17/12/2013 10:30", "Objeto entregue ao remetente\nem Curitiba PR", "Encaminhado"), rows.get(2));
		assertEquals(0, count("Codigo", "entregue=1"));
		
		// One more event: only that one is stored, and "delivered" marks the code.
		record("PB111BR", "delivered", "Objeto entregue");
		// The server now returns three events, but only the new one is added, so the count goes
		// from 2 to 3. Its "delivered" status sets entregue on the code.
		open("PB111BR", id, false);
		assertEquals(3, count("Status_", null));
		assertEquals(1, count("Codigo", "entregue=1"));
	}
	
	@Test
	public void unknownCodeClosesWithInvalidMessage() throws Exception {
		// A mistyped code, with a character that a URL must escape.
		Status status = open("XX|000BR", store("XX|000BR"), false);
		
		// The server answers an unrecorded code with an empty data array. The screen then shows
		// this message and finishes.
		assertEquals("Código inválido ou não cadastrado no Sistema de Rastreamento de Objetos dos Correios", ShadowToast.getTextOfLatestToast());
		assertTrue(status.isFinishing());
	}
	
	@Test
	public void noNetworkAndNothingStoredCloses() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		
		Status status = open("PB111BR", store("PB111BR"), false);
		
		// With no connection and no stored history, there is nothing to show, so the screen
		// finishes.
		assertEquals("Conecte-se para realizar o rastreamento", ShadowToast.getTextOfLatestToast());
		assertTrue(status.isFinishing());
	}
	
	@Test
	public void unreachableServiceClosesOnlyWithNothingStored() throws Exception {
		// With the server stopped, the download cannot connect.
		server.stop();
		
		int id = store("PB111BR");
		Status status = open("PB111BR", id, false);
		assertEquals("Conecte-se para realizar o rastreamento", ShadowToast.getTextOfLatestToast());
		assertTrue(status.isFinishing());
		
		SQLiteDatabase db = db();
		// Stores one event directly, without a fetch. Keys missing from the event are stored as
		// "--".
		JSONParser.parseAndStore(id, new JSONObject("{\"data\":[{\"status\":\"enroute\"}]}"), db);
		db.close();
		status = open("PB111BR", id, false);
		assertEquals("Buscando nova situação", ShadowToast.getTextOfLatestToast());
		// Once history is stored, a failed download no longer closes the screen. The stored row is
		// shown instead, with "--" for its date.
		assertFalse(status.isFinishing());
		assertEquals(List.of("--", "Encaminhado"), table(status.findViewById(R.id.horizontalScrollView1), new ArrayList<List<String>>()).get(1));
	}
	
	@Test
	public void fromNotificationShowsStoredEventsWithoutFetching() throws Exception {
		int id = store("PB111BR");
		SQLiteDatabase db = db();
		// The stored event is "awaiting". The server also holds "delivered", which must not be
		// fetched when the screen is opened from a notification.
		JSONParser.parseAndStore(id, new JSONObject("{\"data\":[{\"date\":\"Tue, Dec 17 10:30:00 -0300 2013\","
				+ "\"status\":\"awaiting\",\"description\":\"Aguardando retirada\"}]}"), db);
		db.close();
		record("PB111BR", "awaiting", "Aguardando retirada");
		record("PB111BR", "delivered", "Objeto entregue");
		
		Status status = open("PB111BR", id, true);
		
		// Still one row: opening from a notification only reads what is stored. That stored row
		// shows "awaiting" translated as "Esperando retirada".
		assertEquals(1, count("Status_", null));
		assertEquals(List.of("17/12/2013 10:30", "Aguardando retirada", "Esperando retirada"),
				table(status.findViewById(R.id.horizontalScrollView1), new ArrayList<List<String>>()).get(1));
	}
	
	@Test
	public void eventLackingAKeyIsStoredWithDashes() throws Exception {
		SQLiteDatabase db = db();
		// Only "status" is present, so date, city, state and description are each stored as "--".
		JSONParser.parseAndStore(store("PB111BR"), new JSONObject("{\"data\":[{\"status\":\"enroute\"}]}"), db);
		
		Cursor c = db.rawQuery("SELECT data_, cidade, estado, status_, descricao FROM Status_", null);
		c.moveToFirst();
		assertArrayEquals(new String[] { "--", "--", "--", "enroute", "--" },
				new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) });
		c.close();
		db.close();
	}
}
