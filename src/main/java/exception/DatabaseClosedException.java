/*
 * Checked exception that SQLiteManager's insert methods throw when their database handler is null.
 */
package exception;

import android.util.Log;

public class DatabaseClosedException extends Exception {

	public DatabaseClosedException(){
		// The error is logged as soon as the exception is created, even if it is later caught.
		Log.e("Database Exception", "Make sure that the database has been initialized.");	
	}
}
