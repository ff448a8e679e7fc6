/*
 * Runs the main screen of a list of tracking codes. Typed codes are stripped of spaces, stored in
 * the Codigo table through SQLiteManager and prepended to details, which backs the ListView.
 * setupUI runs in onCreate and again in onStart, and rebuilds the list from the database each
 * time. Each code shows its latest Status_ row, translated by formatStatus, with an icon from
 * iconFor. Every handler shares the handle db: onPause closes it, each handler reopens it before
 * use, and some close it again. A tap opens Status for the code, a long press deletes it after
 * confirmation, and the activity stays bound to NotificationService.
 */
package com.n.cylano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.cylano.CustomListAdapter;
import com.cylano.CustomListItem;
import com.cylano.NotificationService;
import com.cylano.R;
import com.cylano.Status;

import database.SQLiteManager;

import exception.DatabaseClosedException;

import java.util.ArrayList;

public class Main extends Activity
{	
	/**
	 * Shared handle that onPause or a handler may have closed, so each user checks isOpen and
	 * reopens it with the same name and mode.
	 */
	private SQLiteDatabase db;
	private EditText etCodigo;
	private Button btInserir;
	private ListView list;
	private ArrayList<String> itemArray;
	private ArrayAdapter<String> itemAdapter;
	/**
	 * Set after the first insert attempt so the details hint appears once per activity instance;
	 * it is not persisted.
	 */
	private boolean once = false;
	/**
	 * Backs listAdapter, so positions here match list positions, which the click handlers use to
	 * find the tapped code.
	 */
	ArrayList<CustomListItem> details;
	private CustomListAdapter listAdapter;
	private NotificationService service;
	/**
	 * Constant false here, so every Log.d call guarded by it is skipped.
	 */
	private boolean DEBUG = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.n_main);
		
		// Inicializando o utilitário de mensagens.
		Messenger.init(this);
				
		// Instanciando o SQLite
		db = openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
		// Later, reopened handles are passed to each SQLiteManager call as an argument.
		SQLiteManager.init(db);
		
		// Configurando a User Interface
		setupUI();
		
		// Adicionando Listeners:
		btInserir.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only space characters are removed, so " AB 12 BR " becomes "AB12BR", while a run
				// of spaces becomes empty and takes the else branch.
				String nCode = Util.removeWhitespaces(etCodigo.getText().toString());
				boolean isEmpty = Util.isStringEmpty(nCode);
				
				if(!isEmpty)
				{
					// Armazenando no Banco de Dados e na lista de códigos armazenados
					try
					{
						// onPause may have closed the shared handle, so it is reopened before the
						// insert.
						if(!db.isOpen()) db = openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
						// Duplicates are skipped inside addCodeToDB, so an existing code adds
						// neither a row nor a list item.
						addCodeToDB(nCode);
						
						if(!once)
						{
							Messenger.alert(Resources.CODE_MESSAGE_DETAILS, true);
							once = true;
						}
						
						db.close();
					}
					catch (DatabaseClosedException e)
					{
						// A failed insert is only printed, and the text field is still cleared
						// below.
						e.printStackTrace();
					}
					
				}
				else
				{
					Messenger.alert(Resources.CODE_MESSAGE_EMPTY, true);
				}
				
				// Runs in both branches, so the field is emptied even when the input was rejected.
				etCodigo.setText(null);
			}
		});
		// BIND_AUTO_CREATE starts the service if it is not running. The field service stays null
		// until onServiceConnected runs.
		doBindService();
		
		if(DEBUG) Log.d("Main", "onCreate");
	}
	
	/**
	 * The binder is cast to NotificationService.MyBinder, so it must come from that service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
	    {
	        service = (( NotificationService.MyBinder) binder).getService();
	        if(DEBUG) Log.d("Serviço", "Conectado");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	        service = null;
	        if(DEBUG) Log.d("Serviço", "Desconectado");
	    }
	};

	void doBindService() 
	{
	    boolean bound = bindService(new Intent(this, NotificationService.class), mConnection, Context.BIND_AUTO_CREATE);
	    if(DEBUG) Log.d("Serviço", bound + "");
	}
	public void showServiceData(View view) 
	{
	    // service is null before the connection completes and after a disconnect.
	    if (service != null) 
	    {
	    	// Mostrar Teste do App Service
	        Toast.makeText(this, "Number of elements", Toast.LENGTH_SHORT).show();
	    }
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(DEBUG) Log.d("Main", "onDestroy");
		// Releases the binding made in onCreate when the activity ends.
		unbindService(mConnection);
		if(db.isOpen()) db.close();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Because of this close, every handler that runs after a resume reopens db before
		// querying.
		if(db.isOpen()) db.close();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Reopened before setupUI because setupList queries db. The list is then rebuilt from
		// stored rows on every return to the screen.
		if(!db.isOpen()) db = openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
		setupUI();
	}
	
	private void setupUI()
	{
		// An ad is requested each time setupUI runs, once on create and again on every start.
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		list = findViewById(R.id.listView1);
		list.setLongClickable(true);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long id)
			{
				// Mostrando um AlertDialog para confirmar a remoção
				new AlertDialog.Builder(Main.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Código de Rastreamento")
				.setMessage("Tem certeza que deseja apagar o registro do código?")
				.setPositiveButton("Sim", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(!db.isOpen()) db = openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
						// pos indexes details, whose order matches the list. The stored code is
						// deleted first, then the item is dropped from the list.
						removeCodeFromDB(details.get(pos).getName());
						removeListItem(pos);
						db.close();
					}
				})
				.setNegativeButton("Não", null)
				.show();
				
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				if(!db.isOpen())
				{
					db = openOrCreateDatabase(Resources.DATABASE_NAME, Context.MODE_PRIVATE, null);
				}
				
				Intent i = new Intent(Main.this, Status.class);
				
				//Passando parâmetros para a próxima Activity
				Cursor c = SQLiteManager.select(db, "Codigo", "codigo", details.get(position).getName(), "TEXT");
				// Moves to the first matching row. The tapped code is expected to exist in Codigo,
				// since the list is built from that table.
				c.moveToNext();
				i.putExtra("codigo", c.getString(c.getColumnIndex("codigo")));
				// idCodigo is read as text and parsed, so it must hold a number.
				i.putExtra("idcodigo", Integer.parseInt(c.getString(c.getColumnIndex("idCodigo"))));
				// Tells Status it was opened from this list.
				i.putExtra("fromNotification", false);
				c.close();
				
				startActivity(i);
			}
			
		});
		
		etCodigo = findViewById(R.id.editText1);
		btInserir = findViewById(R.id.button1);
		
		// itemArray and itemAdapter are fed only by the one-argument addListItem; the ListView
		// uses listAdapter.
		itemArray = new ArrayList<String>();
		itemArray.clear();
		itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemArray);
		
		// A fresh list on every call, so rerunning setupUI never shows an item twice.
		details = new ArrayList<CustomListItem>();
		listAdapter = new CustomListAdapter(details, this);
		list.setAdapter(listAdapter);
		
		setupList();
	}
	
	private void setupList()
	{
		Cursor c = SQLiteManager.select(db, "Codigo");
		
		while(c.moveToNext())
		{
			// Codes that are empty after removing spaces are deleted during the scan instead of
			// listed.
			if(c.getString(c.getColumnIndex("codigo")).replace(" ", "").equals(""))
			{
				// Códigos em branco são removidos do banco.
				SQLiteManager.delete(
						db,
						"Codigo",
						new String[] { "idCodigo" },
						new String[] { c.getString(c.getColumnIndex("idCodigo")) },
						new String[] { "INTEGER" });
			}
			else
			{
				// Fetches every status row of this code by its id.
				Cursor c2 = 
					SQLiteManager.select(
					db,
					"Status_",
					"Codigo_idCodigo",
					c.getString(c.getColumnIndex("idCodigo")),
					"INTEGER");
				
				if(c2.getCount() > 0)
				{
					// Usa o último status registrado para o código.
					c2.moveToLast();
					addListItem(
							c.getString(c.getColumnIndex("codigo")),
							formatStatus(c2.getString(c2.getColumnIndex("status_"))));
				}
				else
				{
					// Codigo e Status. Como vai retornar vazio, está setado diretamente aqui.
				
					addListItem(c.getString(c.getColumnIndex("codigo")),"--");
				}
				c2.close();
			}
		}
		
		c.close();
	}
	
	/**
	 * Método para converter os códigos de status lidos do banco.
	 */
	private String formatStatus(String s)
	{
		// A value not listed here is returned unchanged, and iconFor then gives it the default
		// warning icon.
		if(s.equals("checked"))
		{
			s = "Conferido";
		}
		else if(s.equals("acceptance"))
		{
			s = "Postado";
		}
		else if(s.equals("enroute"))
		{
			s = "Encaminhado";
		}
		else if(s.equals("delivered"))
		{
			s = "Entregue";
		}
		else if(s.equals("awaiting"))
		{
			s = "Esperando retirada";
		}
		else if(s.equals("delivering"))
		{
			s = "Saiu para entrega";
		}
		else if(s.equals("unknown"))
		{
			s = "Destinatário ausente";
		}
		
		return s;
	}
	
	private void addListItem(String item)
	{
		itemArray.add(0, item);
		itemAdapter.notifyDataSetChanged();

		CustomListItem Detail = new CustomListItem();
		Detail.setIcon(R.drawable.logo);
		Detail.setName(item);
		Detail.setSub("Dinner");
		details.add(0, Detail);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Inserts at index 0, so the newest item is on top. setupList prepends rows in cursor order,
	 * so rows A, B, C show as C, B, A.
	 */
	private void addListItem(String item, String status)
	{
		CustomListItem Detail = new CustomListItem();
		Detail.setIcon(iconFor(status));
		Detail.setName(item);
		Detail.setSub(status);
		details.add(0, Detail);
		listAdapter.notifyDataSetChanged();
	}
	
	private int iconFor(String s)
	{
		// Default for any status not matched below, including the "--" placeholder used when a
		// code has no status.
		int i = R.drawable.warning;
		
		if(s.equals("Conferido"))
			i = R.drawable.checked;
		else if(s.equals("Postado"))
			i = R.drawable.mail;
		else if(s.equals("Encaminhado"))
			i = R.drawable.road;
		else if(s.equals("Entregue"))
			i = R.drawable.home;
		else if(s.equals("Esperando retirada"))
			i = R.drawable.warning;
		else if(s.equals("Saiu para entrega"))
			i = R.drawable.mailman;
		else if(s.equals("Destinatário ausente"))
			i = R.drawable.warning;
		
		return i;
	}
	
	private void removeListItem(int pos)
	{
		// Changes only the in-memory list; removeCodeFromDB handles storage.
		details.remove(pos);
		listAdapter.notifyDataSetChanged();
	}
	
	/*
	 * Método que remover o código do banco de dados. Remove com base no próprio
	 * código.
	 */
	private void removeCodeFromDB(String code)
	{
		Cursor cursor = SQLiteManager.select(db, "Codigo", "codigo", code, "TEXT");
		
		// This loop only logs, and it leaves the cursor past its last row, so moveToFirst below
		// rewinds it.
		while(cursor.moveToNext())
		{
			Log.d("REMOVE_CODE_FROM_DB",
					cursor.getString(cursor.getColumnIndex("idCodigo")) + " - " +
					cursor.getString(cursor.getColumnIndex("codigo")));
		}
		
		// Statuses are deleted before the code row, keyed by the id of the first matching code.
		if(cursor != null && cursor.moveToFirst())
		{
			Cursor c2 =
					SQLiteManager.select(
					db,
					"Status_",
					"Codigo_idCodigo", 
					cursor.getString(cursor.getColumnIndex("idCodigo")),
					"INTEGER");
			
			if(c2.getCount() > 0)
			{
				Log.d("DELETANDO","TUDO");
				
				SQLiteManager.delete(
					db,
					"Status_",
					new String[] { "Codigo_idCodigo" },
					new String[] { cursor.getString(cursor.getColumnIndex("idCodigo")) },
					new String[] { "TEXT" });
			}
			c2.close();
			
			// Deletes by code text, so every Codigo row with this code is removed.
			SQLiteManager.delete(
					db,
					"Codigo",
					new String[] { "codigo" },
					new String[] { code },
					new String[] { "TEXT" });
		}
		cursor.close();
	}
	
	/*
	 * Método que adiciona um novo código ao armazenamento no banco de dados.
	 */
	private void addCodeToDB(String code) throws DatabaseClosedException
	{
		Cursor cursor = SQLiteManager.select(db, "Codigo", "codigo", code, "TEXT");
		
		// Inserts only when no row has this code; entregue starts at "0".
		if(cursor.getCount() == 0)
		{
			SQLiteManager.insert(
					db,
					"Codigo",
					new String[] { "codigo", "entregue" },
					new String[] { "TEXT", "BOOL" },
					new String[] { code, "0" });
			
			// Armazenando na lista de códigos armazenados...
			addListItem(code, "--");
			
			// Confirms only a real insert, since a duplicate reaches no toast.
			Toast.makeText(this, "Código '"+ code + "' armazenado.", Toast.LENGTH_SHORT).show();
		}
		cursor.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		super.onMenuItemSelected(featureId, item);
		
		// The two ids are checked separately, and each shows a dialog whose single button only
		// closes it.
		if(item.getItemId() == R.id.about)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Resources.message_title_about);
			alert.setMessage(Resources.message_about);
			alert.setPositiveButton(Resources.message_close_about, null);
			alert.show();
		}
		
		if(item.getItemId() == R.id.help)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(Resources.message_title_help);
			alert.setMessage(Resources.message_help);
			alert.setPositiveButton(Resources.message_close_about, null);
			alert.show();
		}
		
		// Returns true for every item, including ids matched by neither check.
		return true;
	}
}
