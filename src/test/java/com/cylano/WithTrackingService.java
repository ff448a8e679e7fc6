/*
 * Base class for Robolectric tests that talk to the tracking server. Before each test it starts a
 * TrackingServer on port 80. It routes AsyncTask work into a paused executor, so downloads run
 * only when a test calls network.runAll. It also fixes the default zone at GMT-03:00. After each
 * test it drops queued work and stops the server. The static helpers record events over HTTP,
 * store codes in the app database, open that database and count rows.
 */
package com.cylano;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.n.cylano.Resources;

import database.SQLiteManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tracking.TrackingServer;

/**
 * Runs the tracking service stand-in on port 80 (where stubs/hosts sends its host) for each test,
 * and holds the AsyncTasks' background work until the test runs it.
 */
public abstract class WithTrackingService {
	
	protected TrackingServer server;
	/**
	 * Static so that static helpers in subclasses can run it. It is replaced before each test.
	 */
	protected static PausedExecutorService network;
	
	@Before
	public void startService() throws Exception {
		server = new TrackingServer(80);
		network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		// Recorded events carry a -0300 offset, so with this zone the times shown equal the times
		// recorded.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
	}
	
	@After
	public void stopService() {
		network.shutdownNow();
		// Stopping the server frees port 80 for the server of the next test.
		server.stop();
	}
	
	/** Records an event in the tracking service stand-in, as its README shows with curl. */
	public static void record(String code, String status, String description) throws Exception {
		// The code is URL-encoded so that one with '|' makes a valid URL. The server reads the
		// decoded query, so it files the event under the plain code.
		HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/tracking.json?id=" + URLEncoder.encode(code, "UTF-8")).openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(new JSONObject().put("date", "Tue, Dec 17 10:30:00 -0300 2013").put("city", "Curitiba")
					.put("state", "PR").put("status", status).put("description", description)
					.toString().getBytes(StandardCharsets.UTF_8));
		}
		// 204 is the server's only answer to a recorded POST.
		assertEquals(204, post.getResponseCode());
	}
	
	/** Stores a code as Main does and returns its idCodigo. */
	public static int store(String code) throws Exception {
		SQLiteDatabase db = db();
		SQLiteManager.insert(db, "Codigo", new String[] { "codigo", "entregue" },
				new String[] { "TEXT", "BOOL" }, new String[] { code, "0" });
		// Reads back the idCodigo the database gave the new row. If the code is stored twice,
		// longForQuery returns the id from the first row the query yields.
		int id = (int) DatabaseUtils.longForQuery(db, "SELECT idCodigo FROM Codigo WHERE codigo=?", new String[] { code });
		db.close();
		return id;
	}
	
	public static SQLiteDatabase db() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication()
				.openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
		SQLiteManager.init(db);
		return db;
	}
	
	/**
	 * A null where counts every row of the table. The database is opened and closed inside each
	 * call.
	 */
	public static long count(String table, String where) {
		SQLiteDatabase db = db();
		long n = DatabaseUtils.queryNumEntries(db, table, where);
		db.close();
		return n;
	}
}
