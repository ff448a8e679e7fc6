package database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import exception.DatabaseClosedException;

/**
 * Instance methods share the static handler below, which onCreate opens with the Activity context;
 * the static methods work on a handler the caller passes in.
 */
public class SQLiteManager extends Activity {
	
	// Database handler.
	private static SQLiteDatabase db = null;
	
	/**
	 * Check whether an instance of database was successful instantiated.
	 * @return {@code true} if so. Otherwise, {@code false}.
	 */
	private boolean isOpened(){
		return (db == null)?false:true;
	}
	
	/**
	 * Check whether an instance of database was successful instantiated.
	 * @return {@code true} if so. Otherwise, {@code false}.
	 */
	public static boolean isOpened(SQLiteDatabase db){
		// Checks only the handler passed in, never the static field.
		return (db == null)?false:true;
	}
	
	/**
	 * Create or open an exists database.
	 */
	private void createOrOpen(){
		// MODE_PRIVATE limits the database file to this application.
		db = openOrCreateDatabase("hellodish_db", MODE_PRIVATE, null);
		
		String sql = 
				"CREATE TABLE IF NOT EXISTS Codigo (idCodigo INTEGER  NOT NULL,codigo TEXT    , " + 
				" entregue BOOL      ,PRIMARY KEY(idCodigo));" + "" + 	
				
				"CREATE TABLE IF NOT EXISTS Status_ (idStatus INTEGER  NOT NULL,Codigo_idCodigo INTEGER  NOT NULL,data_ TEXT,cidade TEXT,"
				+ "estado TEXT,status_ TEXT,descricao TEXT,PRIMARY KEY(idStatus),  "
				+ "FOREIGN KEY(Codigo_idCodigo)    REFERENCES Codigo(idCodigo));" + "" +
				
				"CREATE INDEX IF NOT EXISTS Status_2_FKIndex1 ON Status_ (Codigo_idCodigo);";
		
		// execSQL runs one statement at a time.
		for (String statement : sql.split(";"))
			db.execSQL(statement);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		createOrOpen();
	}
	
	/**
	 * Create the tables and index if they don't exist.
	 */
	private static void createOrOpen(SQLiteDatabase db){
		// IF NOT EXISTS makes repeat calls harmless, but it also leaves an existing table's
		// columns unchanged.
		db.execSQL("CREATE TABLE IF NOT EXISTS Codigo (idCodigo INTEGER  NOT NULL,codigo TEXT    ,  entregue BOOL      ,PRIMARY KEY(idCodigo));");	
		db.execSQL("CREATE TABLE IF NOT EXISTS Status_ (idStatus INTEGER  NOT NULL," +
				"Codigo_idCodigo INTEGER  NOT NULL,data_ TEXT,cidade TEXT,estado TEXT,status_ TEXT,descricao TEXT," +
				"PRIMARY KEY(idStatus),  FOREIGN KEY(Codigo_idCodigo)    REFERENCES Codigo(idCodigo));");
		db.execSQL("CREATE INDEX IF NOT EXISTS Status_2_FKIndex1 ON Status_ (Codigo_idCodigo);");
	}
	
	/**
	 * Create the tables if they don't exist.
	 * @param db Database handler.
	 */
	public static void init(SQLiteDatabase db){
		// Safe to call on every start, because each statement is skipped when its object already
		// exists.
		createOrOpen(db);
	}
	
	/**
	 * Generic insert method.
	 * @param table 	(Table name) where data will be inserted.
	 * @param data		(Content) Data to be inserted.
	 * @param fieldType	(Content format) Content format. 
	 * @throws DatabaseClosedException An exception when {@link #db} variable is {@code null}. 
	 * @see <ul><li>{@link #createOrOpen()}</li></ul> 
	 */
	public void insert(String table, String[] data, String[] fieldType) throws DatabaseClosedException{
		if (!isOpened())
			throw new DatabaseClosedException();
		
		// With no column list, data must supply a value for every column, in table order. For
		// example, a row for Codigo would be {"1", "ABC", "0"}.
		String sql = "INSERT INTO " + table + " VALUES ";
		sql += "(";
		Object[] args = new Object[data.length];
		// fieldType must be at least as long as data. One placeholder is emitted per value, so
		// three values give "(?,?,?)". An empty array gives "VALUES ();", which SQLite rejects.
		for (int i = 0; i < data.length; i++){
			sql += "?";
			args[i] = bindArg(data[i], fieldType[i]);
			if (i != data.length - 1)
				sql += ",";						
		}
		sql += ");";
		
		db.execSQL(sql, args);
	}
		
	/**
	 * Generic insert method.
	 * @param table 	(Table name) where data will be inserted.
	 * @param field		(Field name). Table's fields.
	 * @param fieldType	(Content format) Field's content format.
	 * @param data		(Content) Data to be inserted.
	 * @throws DatabaseClosedException An exception when {@link #db} variable is {@code null}. 
	 * @see <ul><li>{@link #createOrOpen()}</li></ul> 
	 */
	public void insert(String table, String[] field, String[] fieldType, String[] data) throws DatabaseClosedException{		
		if (!isOpened())
			throw new DatabaseClosedException();
		
		String sql = "INSERT INTO " + table;
		sql += " (";
		int i;
		// field and data must have the same length, with matching positions.
		for (i = 0; i < field.length; i++){
			sql += field[i];
			if (i != field.length - 1){
				sql += ",";
			}
		}
		sql += ")";	
		sql += " VALUES (";
		Object[] args = new Object[data.length];
		for (i = 0; i < data.length; i++){
			sql += "?";
			args[i] = bindArg(data[i], fieldType[i]);
			if (i != data.length - 1)
				sql += ",";
		}
		sql += ");";
		
		db.execSQL(sql, args);
	}
	
	/**
	 * Generic insert method.
	 * @param db Database handler.
	 * @param table 	(Table name) where data will be inserted.
	 * @param data		(Content) Data to be inserted.
	 * @param fieldType	(Content format) Content format. 
	 * @throws DatabaseClosedException An exception when {@code db} is {@code null}. 
	 */
	public static void insert(SQLiteDatabase db, String table, String[] data, String[] fieldType) 
			throws DatabaseClosedException{
		if (!isOpened(db))
			throw new DatabaseClosedException();
		
		String sql = "INSERT INTO " + table + " VALUES ";
		sql += "(";
		Object[] args = new Object[data.length];
		for (int i = 0; i < data.length; i++){
			sql += "?";
			args[i] = bindArg(data[i], fieldType[i]);
			if (i != data.length - 1)
				sql += ",";						
		}
		sql += ");";
		
		db.execSQL(sql, args);
	}
		
	/**
	 * Generic insert method.<br><br>
	 * 
	 * <b>Note:</b> In this method the database must already exists. 
	 * @param db Database handler.
	 * @param table 	(Table name) where data will be inserted.
	 * @param field		(Field name). Table's fields.
	 * @param fieldType	(Content format) Field's content format.
	 * @param data		(Content) Data to be inserted.
	 * @throws DatabaseClosedException An exception when {@code db} is {@code null}. 
	 */
	public static void insert(SQLiteDatabase db, String table, String[] field, 
			String[] fieldType, String[] data) throws DatabaseClosedException{		
		if (!isOpened(db))
			throw new DatabaseClosedException();
		
		String sql = "INSERT INTO " + table;
		sql += " (";
		int i;
		for (i = 0; i < field.length; i++){
			sql += field[i];
			if (i != field.length - 1){
				sql += ",";
			}
		}
		sql += ")";	
		sql += " VALUES (";
		Object[] args = new Object[data.length];
		for (i = 0; i < data.length; i++){
			sql += "?";
			args[i] = bindArg(data[i], fieldType[i]);
			if (i != data.length - 1)
				sql += ",";
		}
		sql += ");";
		
		db.execSQL(sql, args);
	}
	
	/**
	 * Select all rows.
	 * @param db Database handler.
	 * @param table Table's name.
	 * @return Results.
	 */
	public static Cursor select(SQLiteDatabase db, String table){
		String sql = "SELECT * FROM " + table + ";";
		
		return db.rawQuery(sql, null);		
	}
	
	/**
	 * Convert a value to the argument bound to insert, update or select data.
	 * Text values are bound as text; other values as numbers when they are numeric.
	 * @param data Content.
	 * @param fieldType Data's type.
	 * @return Bind argument.
	 */
	private static Object bindArg(String data, String fieldType){
		// TEXT values are always bound as strings, so "007" keeps its leading zeros; null binds SQL NULL.
		if (fieldType.equals("TEXT"))
			return data;
		// For other types, null or "NULL" in any case, with surrounding spaces, binds SQL NULL.
		if (data == null || data.trim().equalsIgnoreCase("NULL"))
			return null;
		// Long is tried before Double so that "42" stays the integer 42 and not 42.0. "3.5" and
		// "1e3" fall through to Double, giving 3.5 and 1000.0.
		try {
			return Long.valueOf(data.trim());
		} catch (NumberFormatException e) {}
		try {
			return Double.valueOf(data.trim());
		} catch (NumberFormatException e) {}
		// Non-numeric text is bound unchanged.
		return data;
	}
	
	/**
	 * Get data from database.
	 * @param db Database handler.
	 * @param table Table's name.
	 * @param where Field names to compare.
	 * @param p Values the fields must be equal to.
	 * @param fieldType Data type of each value.
	 * @return Results.
	 */
	public static Cursor select(SQLiteDatabase db, String table, 
			String[] where, String[] p, String[] fieldType){
		String sql = "SELECT * FROM " + table + " WHERE ";
		
		// Every value is bound as a string. SQLite applies an INTEGER column's affinity, so "5"
		// still matches 5.
		String[] args = new String[where.length];
		for (int i = 0; i < where.length; i++){
			sql += where[i] + "=?";
			args[i] = String.valueOf(p[i]);
			if (i != where.length - 1)
				sql += " AND ";
		}
		sql += ";";
		
		return db.rawQuery(sql, args);	
	}
	
	/**
	 * Get data from database.
	 * @param db Database handler.
	 * @param table Table's name.
	 * @param where Field name to compare.
	 * @param p Value the field must be equal to.
	 * @param fieldType Data type of the value.
	 * @return Results.
	 */
	public static Cursor select(SQLiteDatabase db, String table, 
			String where, String p, String fieldType){
		String sql = "SELECT * FROM " + table + " WHERE ";
		
		sql += where + "=?;";
		
		return db.rawQuery(sql, new String[]{ String.valueOf(p) });	
	}
	
	public static void deleteAllRows(SQLiteDatabase db, String table){
		// A null where clause deletes every row.
		db.delete(table, null, null);
	}
	
	/**
	 * Delete data from table.
	 * @param db Database handler.
	 * @param table Table's name.
	 * @param where Field names to compare.
	 * @param p Values the fields must be equal to.
	 * @param fieldType Data type of each value.
	 */
	public static void delete(SQLiteDatabase db, String table,
							String[] where, String[] p, String[] fieldType){
		String sql = "DELETE FROM " + table + " WHERE ";
		
		// Unlike select, values here are typed through bindArg.
		Object[] args = new Object[where.length];
		for (int i = 0; i < where.length; i++){
			sql += where[i] + "=?";
			args[i] = bindArg(p[i], fieldType[i]);
			if (i != where.length - 1)
				sql += " AND ";
		}
		
		db.execSQL(sql, args);		
	}
}
