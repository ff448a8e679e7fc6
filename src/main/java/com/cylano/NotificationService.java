package com.cylano;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import database.SQLiteManager;

import exception.DatabaseClosedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p><b>NotificationService</b></p>
 * 
 * <p>Description: This class represents the service responsable to update the status of each delivery code automatically.</p>
 *
 */
public class NotificationService extends Service {
	
	/** Binder do serviço. */
	private final IBinder mBinder = new MyBinder();
	
	/** Notificação para o usuário. */
	private NotificationCompat.Builder mBuilder;
	
	/** Referência para a base de dados local. */
	private SQLiteDatabase db;
	
	/**
	 * Faz conexão com a NotificationService.
	 */
	public class MyBinder extends Binder {
		/**
		 * Returns the running instance so a bound Activity in the same process can call it
		 * directly.
		 */
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	/**
	 * Acessa a URL web da API de consulta utilizada para consultar a situação da encomenda.
	 * @param myurl endereço web com a queryString do código de rastreamento.
	 * @param codigo Código de rastreamento consultado.
	 * @param id Id do código na base de dados.
	 * @return resposta da API seguida do código e do id, separados por '#'.
	 * @throws IOException
	 */
	private String downloadUrl(String myurl, String codigo, String id) throws IOException {
		
        StringBuilder builder = new StringBuilder();

		HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(myurl);
        
        httpGet.setHeader("Content-type", "application/json");
        HttpResponse response = client.execute(httpGet);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // For any status other than 200 the body stays empty, and the result becomes "#codigo#id".
        if (statusCode == 200) {
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    content));
            String line;
            while ((line = reader.readLine()) != null) {
                    builder.append(line);
            }
        }
        
        // onPostExecute splits this on '#', so the body, code and id must not contain '#'.
        return builder.toString() + "#" + codigo + "#" + id;
    }
	
	/**
	 * Classe secundária para a internet funcionar sem lentidão ou travamento no dispositivo móvel.
	 */
	private class DownloadWebpageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			// This text contains no '#'. onPostExecute recognises it by "Unable" and does nothing.
			String result = "Unable to retrieve web page. URL may be invalid.";
            try {
            	Log.d("DownloadWebPage", urls[0]);
            	result = downloadUrl(urls[0], urls[1], urls[2]);
            } catch (IOException e) {
            	// Mantém a mensagem padrão de erro.
            }
            return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("RESULT", result);
			try {
				String[] r = result.split("#");
				
				// After a non-200 reply r[0] is empty. new JSONObject("") then throws
				// JSONException, which is caught below.
				if (!r[0].contains("Unable")) {
					JSONObject obj = new JSONObject(r[0]);
					
					db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
					// A null or empty "data" array leaves the stored rows untouched and sends no
					// notification.
					if (!obj.isNull("data") && obj.getJSONArray("data").length() != 0) {
						Cursor c = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", r[2], "INTEGER");
						while (c.moveToNext()) {
							Log.d("Cursor", c.getString(c.getColumnIndex("status_")));
						}
						// The count is taken before parseAndStore adds rows, so comparing it with
						// the array length shows whether new entries arrived. For example, 3
						// stored and 4 received triggers a notification.
						int stored = c.getCount();
						
						try {
							JSONParser.parseAndStore(Integer.valueOf(r[2]), obj, db);
							JSONArray array = obj.getJSONArray("data");
							Log.d("Notification", stored + "");
							Log.d("Notification", array.length() + "");
							if (stored < array.length()) {
								Log.d("Notification", "Deveria notificar");
								// The last entry is treated as the current status, matching the
								// order parseAndStore relies on.
								JSONObject jsonObject = array.getJSONObject(array.length() - 1);
								NotificationService.this.notify(r[1], r[2], jsonObject.has("status") ? jsonObject.getString("status") : "--");
							}
						} catch (DatabaseClosedException | JSONException e) {
							e.printStackTrace();
						}
						
						c.close();
					}
					
					db.close();
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("SERVIÇO", "ONSTART");
		
		// Checa disponibilidade da connectivity antes de executar a AsyncTask
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected() && 
			(networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
			// Atualização da lista de códigos de rastreabilidade.
			
			if (!db.isOpen()) db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
			// Only codes with Entregue "0" are polled.
			Cursor c = SQLiteManager.select(db, "Codigo", "Entregue", "0", "BOOL");
			
			while (c.moveToNext()) {
				// Limpando o banco de dados do restante de lixo.
				if (c.getString(c.getColumnIndex("codigo")).replace(" ", "").equals("")) {
					SQLiteManager.delete(db, "Codigo", new String[]{"idCodigo"}, new String[]{c.getString(c.getColumnIndex("idCodigo"))}, new String[]{"INTEGER"});
					continue;
				}
				
				// Endereço da API utilizada.
				// The code is escaped, since it may hold characters that a URL can't.
				String stringUrl = "http://services.encomendaz.net/tracking.json?id=" + Uri.encode(c.getString(c.getColumnIndex("codigo")));
				
				// Async Task que retorna o JSON para nós.
				new DownloadWebpageTask().execute(stringUrl, c.getString(c.getColumnIndex("codigo")), c.getString(c.getColumnIndex("idCodigo")));
				
			}
			c.close();
			// The tasks finish after this returns, so onPostExecute opens its own connection
			// instead of using this handle.
			db.close();
		} else {
			// Não há conexão
			Log.d("Conexão", "Sem conexão");
		}
		
		// If the process is killed, the service is not recreated until something starts it again.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Opens the database and runs SQLiteManager.init before any onStartCommand call.
		db = openOrCreateDatabase("rastreamento_db", Context.MODE_PRIVATE, null);
		SQLiteManager.init(db);
	}
	
	@Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) db.close();
	}
	
	/**
	 * Converte strings secundárias para status completo.
	 * @param s String com o status atual da encomenda contido no BD.
	 * @return String com o status traduzido para o português correspondente.
	 */
	private String formatStatus(String s) {
		// Values that aren't listed, including "--", are returned unchanged.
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
	 * Notifica o usuário quando o status mudou.
	 */
	private void notify(String codigo, String id, String status){
		// Cria a notificação.
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(codigo)
			    .setContentText(formatStatus(status));
		
		// Cria a Intent.
		Intent resultIntent = new Intent(this, Status.class);
		resultIntent.putExtra("codigo", codigo);
		resultIntent.putExtra("idcodigo", Integer.valueOf(id).intValue());
		resultIntent.putExtra("fromNotification", true);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adiciona o pai para o backstack, assim o botão voltar funciona como é pra ser
		stackBuilder.addParentStack(Status.class);

		// Adiciona a Intent que está sendo criada agora.
		stackBuilder.addNextIntent(resultIntent);
		// The code's id is the request code, so each code's notification keeps its own PendingIntent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Integer.valueOf(id), PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// O id do código permite atualizar a notificação depois.
		mNotificationManager.notify(Integer.valueOf(id), mBuilder.build());
	}
}
