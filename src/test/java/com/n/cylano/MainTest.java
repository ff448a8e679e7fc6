package com.n.cylano;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.cylano.CustomListItem;
import com.cylano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.SQLiteManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	static SQLiteDatabase db()
	{
		SQLiteDatabase db = RuntimeEnvironment.getApplication()
				.openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
		SQLiteManager.init(db);
		return db;
	}
	
	private static CustomListItem row(Main main, int pos)
	{
		return (CustomListItem) ((ListView) main.findViewById(R.id.listView1)).getAdapter().getItem(pos);
	}
	
	@Test
	public void launchListsStoredCodeWithTranslatedStatusAndIcon() throws Exception
	{
		SQLiteDatabase db = db();
		SQLiteManager.insert(db, "Codigo", new String[] { "codigo", "entregue" },
				new String[] { "TEXT", "BOOL" }, new String[] { "PB123BR", "1" });
		for(String status : new String[] { "enroute", "delivered" })
			SQLiteManager.insert(db, "Status_", new String[] { "Codigo_idCodigo", "status_" },
					new String[] { "INTEGER", "TEXT" }, new String[] { "1", status });
		db.close();
		
		Main main = Start.launch();
		
		assertEquals(1, ((ListView) main.findViewById(R.id.listView1)).getCount());
		assertEquals("PB123BR", row(main, 0).getName());
		assertEquals("Entregue", row(main, 0).getSub());
		assertEquals(R.drawable.home, row(main, 0).getIcon());
	}
}
