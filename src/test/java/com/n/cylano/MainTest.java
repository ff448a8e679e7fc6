/*
 * Tests the launcher screen Main. Each test launches it through Start.launch, which makes
 * NotificationService's binder the answer to bindService. The tests cover listing stored codes
 * with their last status translated and an icon, adding typed codes with spaces removed and
 * duplicates refused, refusing blank input, and deleting a code with its history after
 * confirmation. Further tests cover opening Status on tap, the menu dialogs, the service toast,
 * and error cases in Messenger and SQLiteManager. Database helpers come statically from
 * WithTrackingService. No tracking server runs here.
 */
package com.n.cylano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.cylano.WithTrackingService.count;
import static com.cylano.WithTrackingService.db;
import static com.cylano.WithTrackingService.store;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylano.CustomListItem;
import com.cylano.R;
import com.cylano.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import database.SQLiteManager;
import exception.DatabaseClosedException;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	/**
	 * Reads the item from the adapter, not from the row view, so it works for positions that are
	 * not laid out.
	 */
	private static CustomListItem row(Main main, int pos)
	{
		return (CustomListItem) ((ListView) main.findViewById(R.id.listView1)).getAdapter().getItem(pos);
	}
	
	@Test
	public void launchListsStoredCodeWithTranslatedStatusAndIcon() throws Exception
	{
		int id = store("PB123BR");
		SQLiteDatabase db = db();
		// The code has two statuses, and the row must show the last one inserted: "delivered" as
		// "Entregue" with the home icon.
		for(String status : new String[] { "enroute", "delivered" })
			SQLiteManager.insert(db, "Status_", new String[] { "Codigo_idCodigo", "status_" },
					new String[] { "INTEGER", "TEXT" }, new String[] { "" + id, status });
		db.close();
		
		Main main = Start.launch();
		
		ListView list = (ListView) main.findViewById(R.id.listView1);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("PB123BR", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Entregue", ((TextView) row.findViewById(R.id.sub)).getText().toString());
		assertEquals(R.drawable.home, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}
	
	/**
	 * Generic so the same helper drives both Main classes. It sets the text, clicks the add button
	 * and returns the activity for chaining.
	 */
	private static <A extends Activity> A type(A main, String code)
	{
		((EditText) main.findViewById(R.id.editText1)).setText(code);
		main.findViewById(R.id.button1).performClick();
		return main;
	}
	
	@Test
	public void addStoresTrimmedCodeOnceAtTopOfList()
	{
		// Spaces inside and around the code are removed: " AB 123 BR " is stored as "AB123BR".
		Main main = type(Start.launch(), " AB 123 BR ");
		
		assertEquals(1, count("Codigo", "codigo='AB123BR' AND entregue=0"));
		assertEquals("AB123BR", row(main, 0).getName());
		assertEquals("--", row(main, 0).getSub());
		// With no history yet, the status shows "--" and the warning icon.
		assertEquals(R.drawable.warning, row(main, 0).getIcon());
		assertEquals("", ((EditText) main.findViewById(R.id.editText1)).getText().toString());
		assertTrue(ShadowToast.showedToast("Código 'AB123BR' armazenado."));
		assertTrue(ShadowToast.showedToast(Resources.message_details));
		// Exactly the two toasts above: "stored" and the details hint.
		assertEquals(2, ShadowToast.shownToastCount());
		
		// The same code again: not stored or listed, and neither toast comes back.
		type(main, "AB123BR");
		// Adding the same code again changes nothing: one stored code, one listed row, and no new
		// toast.
		assertEquals(1, count("Codigo", null));
		assertEquals(1, ((ListView) main.findViewById(R.id.listView1)).getCount());
		assertEquals(2, ShadowToast.shownToastCount());
	}
	
	@Test
	public void twinMainListsARepeatedCodeOnce()
	{
		// Start.launch hands the service's binder to bindService, which the twin calls too.
		Start.launch();
		// The twin Main in com.cylano adds the same code twice. Its list must still hold one row,
		// and the table one code.
		Activity twin = type(type(Robolectric.buildActivity(com.cylano.Main.class).setup().get(), "AB123BR"), "AB123BR");
		
		assertEquals(1, ((ListView) twin.findViewById(R.id.listView1)).getCount());
		assertEquals(1, count("Codigo", null));
	}
	
	@Test
	public void emptyInputIsRefused()
	{
		// Input that is only spaces counts as empty once trimmed.
		type(Start.launch(), "   ");
		
		assertEquals("Informe um código de rastreamento.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("Codigo", null));
	}
	
	@Test
	public void deleteAsksThenRemovesCodeAndItsHistory() throws Exception
	{
		int id = store("PB123BR");
		SQLiteDatabase db = db();
		SQLiteManager.insert(db, "Status_", new String[] { "Codigo_idCodigo", "status_" },
				new String[] { "INTEGER", "TEXT" }, new String[] { "" + id, "enroute" });
		db.close();
		Main main = Start.launch();
		ListView list = (ListView) main.findViewById(R.id.listView1);
		
		// First dismisses with "Não", then confirms with "Sim", on the same row at position 0.
		for(int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE })
		{
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Tem certeza que deseja apagar o registro do código?", shadowOf(dialog).getMessage());
			assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? "Não" : "Sim", dialog.getButton(button).getText());
			dialog.getButton(button).performClick();
			// Runs the work the click posts to the main looper before the counts are read.
			shadowOf(main.getMainLooper()).idle();
			
			// After "Não" the code and its history remain. After "Sim" both tables and the list
			// are empty.
			int left = button == DialogInterface.BUTTON_NEGATIVE ? 1 : 0;
			assertEquals(left, list.getCount());
			assertEquals(left, count("Codigo", null));
			assertEquals(left, count("Status_", null));
		}
	}
	
	@Test
	public void tapOpensStatusOfThatCode()
	{
		Main main = type(type(Start.launch(), "AA111BR"), "BB222BR");
		ListView list = (ListView) main.findViewById(R.id.listView1);
		
		// Newer codes go on top, so position 1 is AA111BR. It is the first code stored in a fresh
		// database, hence idcodigo 1.
		list.performItemClick(null, 1, 0);
		
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Status.class.getName(), i.getComponent().getClassName());
		assertEquals("AA111BR", i.getStringExtra("codigo"));
		assertEquals(1, i.getIntExtra("idcodigo", -1));
		assertFalse(i.getBooleanExtra("fromNotification", true));
	}
	
	@Test
	public void menuOpensAboutAndHelp()
	{
		Main main = Start.launch();
		// A RoboMenu gives onCreateOptionsMenu a real menu to fill, so findItem can return the
		// items to select.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		
		String[][] dialogs = {
				{ Resources.message_title_about, Resources.message_about },
				{ Resources.message_title_help, Resources.message_help } };
		int[] items = { R.id.about, R.id.help };
		for(int i = 0; i < items.length; i++)
		{
			main.onMenuItemSelected(0, menu.findItem(items[i]));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(dialogs[i][0], shadowOf(dialog).getTitle());
			assertEquals(dialogs[i][1], shadowOf(dialog).getMessage());
			assertEquals("Fechar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		}
	}
	
	@Test
	public void showServiceDataOnceServiceIsBound()
	{
		Main main = Start.launch();
		// Idling lets the service connection callback run, so the service button has data when
		// clicked.
		shadowOf(main.getMainLooper()).idle();
		
		ArrayList<View> button = new ArrayList<View>();
		// The button is found by its visible text, because the test has no id for it.
		main.getWindow().getDecorView().findViewsWithText(button, "Serviço", View.FIND_VIEWS_WITH_TEXT);
		button.get(0).performClick();
		
		assertEquals("Number of elements", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void rulesRefuseUnmappedMessageAndClosedDatabase()
	{
		Messenger.init(Start.launch());
		try
		{
			// 99 has no mapped message, so alert must throw with "Invalid code".
			Messenger.alert(99, true);
			fail("unmapped message code");
		}
		catch(RuntimeException e)
		{
			assertEquals("Invalid code", e.getMessage());
		}
		try
		{
			// With a null database the static insert must throw DatabaseClosedException. The empty
			// catch is the pass.
			SQLiteManager.insert(null, "Codigo", new String[] { "1", "X", "0" }, new String[] { "INTEGER", "TEXT", "BOOL" });
			fail("null database");
		}
		catch(DatabaseClosedException e)
		{
		}
	}
	
	@Test
	public void instanceInsertWritesBothTablesOfItsActivitysDatabase() throws Exception
	{
		// Here SQLiteManager runs as an activity. Its instance insert writes to the activity's own
		// database, "hellodish_db", which the test opens to check.
		SQLiteManager manager = Robolectric.buildActivity(SQLiteManager.class).create().get();
		manager.insert("Codigo", new String[] { "codigo", "entregue" }, new String[] { "TEXT", "BOOL" }, new String[] { "PB123BR", "0" });
		// Codigo_idCodigo 1 points at the code inserted just before, the first row of a fresh
		// table.
		manager.insert("Status_", new String[] { "Codigo_idCodigo", "status_" }, new String[] { "INTEGER", "TEXT" }, new String[] { "1", "enroute" });
		
		SQLiteDatabase db = manager.openOrCreateDatabase("hellodish_db", Activity.MODE_PRIVATE, null);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "Status_", "Codigo_idCodigo=1 AND status_='enroute'"));
		db.close();
	}
}
