/*
 * Copies the entries of a JSON "data" array into the Status_ table for one tracking code, storing
 * each entry as one row. It counts that code's existing Status_ rows and starts inserting from
 * that index. This relies on the array keeping earlier entries in the same order.
 */
package com.cylano;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.SQLiteManager;

import exception.DatabaseClosedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	public static void parseAndStore(Integer idCode, JSONObject obj, SQLiteDatabase db) throws JSONException, DatabaseClosedException{
		
		// Acessando o vetor "data" armazenado no JSON.
		JSONArray jArray = obj.getJSONArray("data");
		
		// Armazenar no BD apenas os status ainda não armazenados.
		String field[] = {"Codigo_idCodigo", "data_", "cidade", "estado", "status_", "descricao"};
		String[] fieldType = {"INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};
		Cursor c = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", idCode + "", "INTEGER");
		int stored = c.getCount();
		c.close();
		// The stored count is the index of the first new entry. For example, with 3 rows stored
		// and 5 entries, only entries 3 and 4 are inserted. With stored at or above the array
		// length, nothing is inserted.
		for (int i = stored; i < jArray.length(); i++) {
			JSONObject one = jArray.getJSONObject(i);
			String[] data = new String[6];
			data[0] = idCode.toString();
			// Each missing field is stored as "--" instead of failing the whole entry.
			data[1] = one.has("date") ? one.getString("date") : "--";
			data[2] = one.has("city") ? one.getString("city") : "--";
			data[3] = one.has("state") ? one.getString("state") : "--";
			data[4] = one.has("status") ? one.getString("status") : "--";
			data[5] = one.has("description") ? one.getString("description") : "--";
			
			SQLiteManager.insert(db, "Status_", field, fieldType, data);
		}
	}

}
