package com.cylano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import database.SQLiteManager;

import exception.DatabaseClosedException;

import java.util.ArrayList;

/**
 * <p><b>Main Activity</b></p>
 * 
 * <p>Description: This class represents the main screen of the app.</p>
 *
 */
@SuppressWarnings("unused")
public class Main extends Activity {

	/** Lista completa (<i>visual</i>) dos códigos salvos. */
	private ListView list;
	/** Adaptador do vetor de strings dos códigos. */
	private ArrayAdapter<String> itemAdapter;
	/** Vetor de strings que representa os códigos da lista. */
	private ArrayList<String> itemArray;
	
	/** Adaptador do vetor da classe <code>CustomListItem</code> ao invés de strings. */
	private CustomListAdapter listAdapter;
	/** Vetor da classe <code>CustomListItem</code> que possui ícone da encomenda, nome e status. */
	ArrayList<CustomListItem> details;
	
	/** Campo para inserção dos códigos de rastreamento. */
	private EditText etCodigo;
	/** Botão para inserção do código na lista de códigos salvos. */
	private Button btInserir;
	
	/** Referência para o banco de dados. */
	private SQLiteDatabase db;
	
	/** Referência para o serviço em segundo plano. */
	private NotificationService service;
	
	/** Variável que controla o <code>Toast</code> (mensagem flutuante) da primeira inserção de um código. */
	private boolean once = false;

	/**
	 * Cria a conexão entre a <code>Activity</code> e o <code>Service</code>.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// service stays null until binding completes or after a disconnect, so every use must
			// check it.
			service = ((NotificationService.MyBinder) binder).getService();
			Log.d("Serviço", "Conectado");
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
			Log.d("Serviço", "Desconectado");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.n_main);

		// The database must be open and initialised before setupUI, because setupUI loads the list
		// from it.
		db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
		SQLiteManager.init(db);
		setupUI();
		
		// Clique no botão "inserir" armazena o dado escrito no campo de texto no vetor de códigos.
		btInserir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only input that still has characters after its spaces are removed is accepted.
				// For example, "AB 12" is stored as "AB12".
				if (!(etCodigo.getText().toString().replace(" ","").equals(""))) {
					String nCode = etCodigo.getText().toString().replace(" ","").trim();
					
					try {
						// onPause closes db, so the database is reopened here when closed before
						// writing, and closed again afterwards.
						if (!db.isOpen()) db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
						addCodeToDB(nCode);
						if (!once) {
							Toast.makeText(Main.this, "Você pode escolher uma opção da lista para obter mais detalhes", Toast.LENGTH_SHORT).show();
							once = true;
						}
						db.close();
					} catch (DatabaseClosedException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(Main.this, "Informe um código de rastreamento.", Toast.LENGTH_SHORT).show();
				}
				// The field is cleared on both branches, including after rejected input.
				etCodigo.setText(null);
			}
		});
		
		doBindService();

		Log.d("Main", "onCreate");
	}

	/**
	 * Faz a conexão com a <code>Service</code> e fica pronto para utilizá-la.
	 */
	void doBindService() {
		// BIND_AUTO_CREATE starts the service if it isn't running, which runs its onCreate. The
		// logged result is false when binding cannot happen.
		boolean bound = bindService(new Intent(this, NotificationService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		Log.d("Serviço", "" + bound);
	}

	/**
	 * Método que administra a comunicação entre a <code>Activity</code> e o <code>Service</code> a partir de um comando.
	 * @param view <code>View</code> atual da aplicação.
	 */
	public void showServiceData(View view) {
		if (service != null) {
			Toast.makeText(this, "Number of elements", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Main", "onDestroy");

		// This pairs with the bind made in onCreate.
		unbindService(mConnection);
		// db may already have been closed by onPause or by a click handler, so isOpen is checked
		// before closing.
		if (db.isOpen()) db.close();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (db.isOpen()) {
			db.close();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Needed after onPause, which closes db.
		if(!db.isOpen()) {
			db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
		}
		// setupUI builds fresh lists and reloads them from the database. Calling it from both
		// onCreate and onStart therefore replaces rows rather than duplicating them.
		setupUI();
	}

	/**
	 * Inicializa os componentes visuais (campos, listas, botão) da <code>View</code>.
	 */
	private void setupUI() {
		// Look up the AdView as a resource and load a request.
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Lista.
		list = findViewById(R.id.listView1);
		
		// Função que permite segurar o item da lista para exclusão do mesmo.
		list.setLongClickable(true);
		
		// Adicionando uma linha abaixo de cada item da lista.
		list.setDivider(new ColorDrawable(Color.WHITE));
		list.setDividerHeight(1);
		
		// Evento para segurar e deletar o item da lista.
		// Segurar cada item da lista exclui o elemento no banco de dados e nas notificações de atualização automática.
		list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int pos, long id) {
				
				// pos indexes details, which is the list the adapter shows, so the row and the
				// item stay in step.
				new AlertDialog.Builder(Main.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Código de Rastreamento")
				.setMessage("Tem certeza que deseja apagar o registro do código?")
				.setPositiveButton("Sim", new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	// The database may have been closed by onPause, so it is reopened for the
				    	// delete.
				    	if (!db.isOpen()) db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
				    	// The code name must be read from details before removeListItem runs.
				    	// Removing the row first would shift pos onto the next item.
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
		
		// Clicar no item da lista abre a nova tela contendo o código e as informações específicas.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {			
				if(!db.isOpen()) {
					db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
				}
				
				// Cria o Intent com suas informações.
				Intent i = new Intent(Main.this, Status.class);
				// This requires a Codigo row whose codigo equals the displayed name; otherwise the
				// cursor has no row to read.
				Cursor c = SQLiteManager.select(db, "Codigo", "codigo", details.get(position).getName(), "TEXT");
				c.moveToNext();
				i.putExtra("codigo", c.getString(c.getColumnIndex("codigo")));
				// idCodigo is read as a string and parsed, because the Status screen receives it
				// as an int extra.
				i.putExtra("idcodigo", Integer.parseInt(c.getString(c.getColumnIndex("idCodigo"))));
				i.putExtra("fromNotification", false);
				c.close();
				
				// Inicia a nova tela de status.
				startActivity(i);
			}
		});
		
		// Campo para inserção do código.
		etCodigo = findViewById(R.id.editText1);
		
		// Botão "inserir" capaz de inserir o código no campo de texto.
		btInserir = findViewById(R.id.button1);
		
		// Inicialização do vetor de strings.
		itemArray = new ArrayList<String>();
		itemArray.clear();
		itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemArray);
		
		// Inicialização do vetor de CustomListItem's.
		details = new ArrayList<CustomListItem>();
		listAdapter = new CustomListAdapter(details, this);
		
		// CustomListAdapter.
		list.setAdapter(listAdapter);
		
		// Carrega a lista a partir do banco de dados.
		setupList();
	}
	
	/**
	 * Carrega a lista de códigos e status a partir do banco de dados local.
	 */
	private void setupList() {
		// addListItem inserts at position 0, so rows appear in reverse cursor order.
		Cursor c = SQLiteManager.select(db, "Codigo");
		while (c.moveToNext()) {
			// Blank codes are deleted here and never shown.
			if (c.getString(c.getColumnIndex("codigo")).replace(" ","").equals("")) {
				SQLiteManager.delete(db, "Codigo", new String[]{"idCodigo"}, new String[]{c.getString(c.getColumnIndex("idCodigo"))}, new String[]{"INTEGER"});
				continue;
			}
			Cursor c2 = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", c.getString(c.getColumnIndex("idCodigo")), "INTEGER");
			if (c2.getCount() > 0) {
				// The last Status_ row is treated as the current status, since JSONParser appends
				// entries in array order.
				c2.moveToLast();
				addListItem(c.getString(c.getColumnIndex("codigo")), formatStatus(c2.getString(c2.getColumnIndex("status_"))));
			} else {
				addListItem(c.getString(c.getColumnIndex("codigo")), "--");
			}
			c2.close();
		}
		c.close();
	}
	
	/**
	 * Converte strings secundárias para status completo.
	 * @param s String com o status atual da encomenda contido no BD.
	 * @return String com o status traduzido para o português correspondente.
	 */
	private String formatStatus(String s) {
		// Values that aren't listed are returned unchanged. iconFor then falls back to the warning
		// icon; for example, "--" shows the warning icon.
		if (s.equals("checked")) s = "Conferido";
		else if (s.equals("acceptance")) s = "Postado";
		else if (s.equals("enroute")) s = "Encaminhado";
		else if (s.equals("delivered")) s = "Entregue";
		else if (s.equals("awaiting")) s = "Esperando retirada";
		else if (s.equals("delivering")) s = "Saiu para entrega";
		else if (s.equals("unknown")) s = "Destinatário ausente";
		return s;
	}

	/**
	 * Adiciona um elemento com ícone padrão ao vetor que o ListView irá utilizar.
	 */
	private void addListItem(String item) {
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
	 * Adiciona um elemento ao início do vetor da lista.
	 * @param item String que representa o código de rastreamento a ser adicionado na lista.
	 * @param status String que representa o status da lista.
	 */
	private void addListItem(String item, String status) {
		// The status must already be translated, because iconFor matches the Portuguese labels.
		CustomListItem Detail = new CustomListItem();
		Detail.setIcon(iconFor(status));
		Detail.setName(item);
		Detail.setSub(status);
		details.add(0, Detail);
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Retorna o ícone correspondente ao status da encomenda.
	 * @param s String contendo o status da encomenda traduzido.
	 * @return drawable de inteiro representando o ID do ícone.
	 */
	private int iconFor(String s) {
		// Any label not listed below keeps the warning icon.
		int i = R.drawable.warning;
		if (s.equals("Conferido")) i = R.drawable.checked;
		else if (s.equals("Postado")) i = R.drawable.mail;
		else if (s.equals("Encaminhado")) i = R.drawable.road;
		else if (s.equals("Entregue")) i = R.drawable.home;
		else if (s.equals("Esperando retirada")) i = R.drawable.warning;
		else if (s.equals("Saiu para entrega")) i = R.drawable.mailman;
		else if (s.equals("Destinatário ausente")) i = R.drawable.warning;
		return i;
	}

	/**
	 * Remove o item especificado do vetor da lista.
	 * @param pos Posição do item na lista.
	 */
	private void removeListItem(int pos) {
		details.remove(pos);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Remove o código do banco de dados.
	 * @param code String com o código de rastreamento a ser removido.
	 */
	private void removeCodeFromDB(String code) {
		Cursor cursor = SQLiteManager.select(db, "Codigo", "codigo", code, "TEXT");
		// This loop leaves the cursor past the end; moveToFirst below rewinds it.
		while(cursor.moveToNext()) {
			Log.d("REMOVE_CODE_FROM_DB", cursor.getString(cursor.getColumnIndex("idCodigo")) + " - " +cursor.getString(cursor.getColumnIndex("codigo")));
		}
		
		
		if (cursor != null && cursor.moveToFirst()) {
			// Códigos possuem seus status, que precisam ser excluídos manualmente antes.
			Cursor c2 = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", cursor.getString(cursor.getColumnIndex("idCodigo")), "INTEGER");
			if (c2.getCount() > 0) {
				Log.d("DELETANDO", "TUDO");
				SQLiteManager.delete(db, "Status_", new String[]{"Codigo_idCodigo"}, new String[]{cursor.getString(cursor.getColumnIndex("idCodigo"))}, new String[]{"TEXT"});
			}
			c2.close();
			
			// Agora sim é possível remover o código do banco.
			SQLiteManager.delete(db, "Codigo", new String[]{"codigo"}, new String[]{code}, new String[]{"TEXT"});
		}
		cursor.close();
	}

	/**
	 * Insere o código especificado no banco de dados.
	 * @param code String contendo o código a ser inserido.
	 * @throws DatabaseClosedException
	 */
	private void addCodeToDB(String code) throws DatabaseClosedException{
		Cursor cursor = SQLiteManager.select(db, "Codigo", "codigo", code, "TEXT");
		// A row is inserted, and listed, only when no row has this code. "entregue" starts at "0",
		// which makes NotificationService poll the code.
		if (cursor.getCount() == 0) {
			SQLiteManager.insert(db, "Codigo", new String[]{"codigo", "entregue"}, new String[]{"TEXT", "BOOL"}, new String[]{code, "0"});
			// UI
			addListItem(code, "--");
			Toast.makeText(this, "Código '" + code + "' armazenado.", Toast.LENGTH_SHORT).show();
		}
		cursor.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// The two ifs are independent, and the method returns true for any item.
		if(item.getItemId() == R.id.about) {
			// função de quando clicar em opção.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 
			alert.setTitle("Sobre");
			alert.setMessage("Este aplicativo foi desenvolvido por Autor Exemplo.\n" +
							"Contato: contato@autor.example");

			alert.setPositiveButton("Fechar", null);
			alert.show();
		}
		if (item.getItemId() == R.id.help){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			 
			alert.setTitle("Ajuda");
			alert.setMessage("Pressione por mais tempo um código de rastreamento para excluí-lo.");

			alert.setPositiveButton("Fechar", null);
			alert.show();
		}
		return true;
	}
}
