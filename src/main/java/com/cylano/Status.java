package com.cylano;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import database.SQLiteManager;

import exception.DatabaseClosedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Status extends Activity {
	
	//ID do registro do banco de dados, tambem equivale ao ID do codigo de rastreamento.
	private int idcodigo;
	//A String contendo o codigo universal de rastreamento.
	private String codigo;
	private boolean entregue,vazio;
	private FrameLayout scroll;
	private TableLayout layout;
	private LinearLayout llayout;
	private TableRow tr;
	private SQLiteDatabase db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("DEBUGANDO","ESTOU NO onCreate");
		super.onCreate(savedInstanceState);
		//Seta o layout da atividade.

		setContentView(R.layout.status);
		db = openOrCreateDatabase("rastreamento_db",MODE_PRIVATE,null);
		SQLiteManager.init(db);
		//Recupera o ID e o codigo de rastreamento da tabela Codigo.
		idcodigo = getIntent().getIntExtra("idcodigo", 0);
		codigo = getIntent().getStringExtra("codigo");
		Cursor c = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", ""+idcodigo, "INTEGER");
		//Mostra a tabela na tela.
		if(c.getCount() > 0){//Existe algo na tabela, entao setupTable.
			setupUI();
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setupTable(0);
            else setupTable(1);
			c.moveToLast();
			String status = c.getString(c.getColumnIndex("status_"));
			//Checa se a encomenda ja foi entregue.
			if(status.equals("delivered"))
				entregue = true;//Se estiver, entao o processo de rastreamento ja esta finalizado.
			else
				entregue = false;
			vazio = false;
		}
		else{//Nao existe nada na tabela
			vazio = true;
		}
			//Verifica o status da conexao internet.
			ConnectivityManager connMgr = (ConnectivityManager) 
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			//Busca a situacao atualizada se houver conexao (wifi ou movel) e a atividade nao foi aberta por uma notificacao.
			if (networkInfo != null && networkInfo.isConnected() && !getIntent().getBooleanExtra("fromNotification", false) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)){
				//Verifica se a encomenda ja foi entregue.
				if(!entregue)
					Toast.makeText(Status.this, "Buscando nova situação", Toast.LENGTH_SHORT).show();
				//Inicia o download da tabela atualizada.
				String stringUrl = "http://services.encomendaz.net/tracking.json?id="+Uri.encode(codigo);
				new DownloadWebpageTask().execute(stringUrl);
			}else if(vazio){//Sem busca e sem dados salvos
				Toast.makeText(Status.this, "Conecte-se para realizar o rastreamento", Toast.LENGTH_SHORT).show();
				db.close();
				finish();
			}
			c.close();
			db.close();
	}
	@Override
    protected void onDestroy(){
    	super.onDestroy();
    	if(db.isOpen())
    	    db.close();
    }
    @Override
    protected void onPause(){
    	super.onPause();
                            
    	if(db.isOpen())
    	    db.close();
    }
    @Override
    protected void onStart(){
    	super.onStart();
    	if(!db.isOpen())
    		db = openOrCreateDatabase("rastreamento_db",MODE_PRIVATE,null);
    }
	private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String result = "Unable to retrieve web page. URL may be invalid.";
			try {
				//Faz o download da pagina.
				Log.d("DownloadWebPage",urls[0]);
				result = downloadUrl(urls[0]);			
			} catch (IOException e) {}
			//Retorna a String do JSON ou a mensagem de erro
			return result;
		}
	    @Override
	    protected void onPostExecute(String result) {
	    	Log.d("RESULT",result);
	    	try {
	    		db = openOrCreateDatabase("rastreamento_db",MODE_PRIVATE,null);
				if(!result.contains("Unable")){
					//Converte a String em JSON.
					JSONObject obj = new JSONObject(result);
					//Verifica se o codigo eh valido.
					if(obj.isNull("data") || obj.getJSONArray("data").length() == 0){
		    			Toast.makeText(com.cylano.Status.this,"Código inválido ou não cadastrado no Sistema de Rastreamento de Objetos dos Correios",Toast.LENGTH_LONG).show();
		    			finish();
					}else{//Faz o parsing do JSON e guarda os dados no banco de dados.
						JSONParser.parseAndStore(idcodigo, obj,db);
						setupUI();
	                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	                        setupTable(0);
	                    else setupTable(1);
					}}
                else if(vazio){//Nao foi possivel recuperar o web page do codigo e nao ha dados salvos.
            	    	Toast.makeText(com.cylano.Status.this,"Conecte-se para realizar o rastreamento",Toast.LENGTH_SHORT).show();
            	    	finish();
			}
				db.close();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (DatabaseClosedException e) {
				e.printStackTrace();
			}
	    }
	}
	
	private void setupTable(){
		Log.d("DEBUGANDO","ESTOU NO setupTable");
		int nivel = 0;
		addCell("Data",nivel);
    	addCell("Descrição",nivel);
    	addCell("Situação",nivel);
    	addRow();
    	Cursor c = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", ""+idcodigo, "INTEGER");
    	while(c.moveToNext()){
    			SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd HH:mm:ss Z yyyy", Locale.US);
    			SimpleDateFormat sdfBR = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.US);
    			Date date;
    			try {
    				date = sdf.parse(c.getString(c.getColumnIndex("data_")));
    				
    				addCell(sdfBR.format(date),nivel);
    			} catch (ParseException e) {
    				e.printStackTrace();
    			}
    			String desc = c.getString(c.getColumnIndex("descricao"));
    			//Quebra a linha no primeiro espaco entre as posicoes 25 e 31.
    			if(desc.length() >= 32){
	    			char[] charArray = desc.toCharArray();
	    			boolean continua = true;
	    			for(int i = 25; i < 32 && continua; i++){
	    				if(charArray[i] == ' '){
	    					charArray[i] = '\n';
	    					continua = false;
	    				}
	    			}
	    			desc = new String(charArray);
    			}
    			addCell(desc,nivel);
    			String status = c.getString(c.getColumnIndex("status_"));
    			status = formatStatus(status);
    			if(status.equals("Entregue")){//Se estiver, entao o processo de rastreamento ja esta finalizado.
				    db.execSQL("UPDATE Codigo" +
			                " SET entregue " + " = 1 WHERE codigo=?;", new Object[]{codigo});
    			}
    			addCell(status,nivel);
    			addRow();
    	}
    	c.close();
		//Finaliza a tabela.
    	finishTable();
	}
	private void setupTable(int nivel){
        Log.d("DEBUGANDO","ESTOU NO setupTable");
        addCell("Data",nivel);
        addCell("Descrição",nivel);
        addCell("Situação",nivel);
        addRow();
        Cursor c = SQLiteManager.select(db, "Status_", "Codigo_idCodigo", ""+idcodigo, "INTEGER");
        while(c.moveToNext()){
            SimpleDateFormat sdf = new SimpleDateFormat("E, MMM dd HH:mm:ss Z yyyy", Locale.US);
            SimpleDateFormat sdfBR = new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.US);
            Date date;
            try {
                date = sdf.parse(c.getString(c.getColumnIndex("data_")));

                addCell(sdfBR.format(date),nivel);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String desc = c.getString(c.getColumnIndex("descricao"));
            //Quebra a linha no primeiro espaco entre as posicoes 25 e 31.
            if(desc.length() >= 32){
                char[] charArray = desc.toCharArray();
                boolean continua = true;
                for(int i = 25; i < 32 && continua; i++){
                    if(charArray[i] == ' '){
                        charArray[i] = '\n';
                        continua = false;
                    }
                }
                desc = new String(charArray);
            }
            addCell(desc,nivel);
            String status = c.getString(c.getColumnIndex("status_"));
            status = formatStatus(status);
            if(status.equals("Entregue")){//Se estiver, entao o processo de rastreamento ja esta finalizado.
                db.execSQL("UPDATE Codigo" +
                        " SET entregue " + " = 1 WHERE codigo=?;", new Object[]{codigo});
            }
            addCell(status,nivel);
            addRow();
        }
        c.close();
        //Finaliza a tabela.
        finishTable();
	}
	
	private String downloadUrl(String myurl) throws IOException {
		StringBuilder builder = new StringBuilder();
    	HttpClient client = new DefaultHttpClient();
    	HttpGet httpGet = new HttpGet(myurl);
    	httpGet.setHeader("Content-type", "application/json");
    	HttpResponse response = client.execute(httpGet);   
    	StatusLine statusLine = response.getStatusLine();
    	int statusCode = statusLine.getStatusCode();
    	if (statusCode == 200) {
    	    HttpEntity entity = response.getEntity();
    	    InputStream content = entity.getContent();
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
    	    String line;
    	    while ((line = reader.readLine()) != null) {
    	        builder.append(line);
    	    }
    	}
        return builder.toString();
    
    }
	
	private String formatStatus(String sit){
		if(sit.equals("checked"))
			return "Conferido";
		else if (sit.equals("acceptance"))
			return "Postado";
		else if (sit.equals("enroute"))
			return "Encaminhado";
		else if (sit.equals("delivered"))
			return "Entregue";
		else if (sit.equals("awaiting"))
			return "Esperando retirada";
		else if (sit.equals("delivering"))
			return "Saiu para entrega";
		else if(sit.equals("unknown"))
            return "Destinatário ausente";
		else return sit;
	}
	
	public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");        
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }
	private void finishTable(){
		
		layout.addView(tr);
		ScrollView s = new ScrollView(this);
	    s.addView(layout);
		scroll.addView(s);
	    setContentView ( scroll);
	}
	
	private void setupUI(){
		Log.d("DEBUGANDO","ESTOU NO setupUI");
		//Cria o layout da tabela
		scroll = findViewById(R.id.horizontalScrollView1);
		scroll.removeAllViews();
		layout = new TableLayout(this);
		layout.setGravity(Gravity.CENTER);
		//Cria a primeira linha.
		tr = new TableRow(this);
		tr.setGravity(Gravity.CENTER);
		tr.setBackgroundColor(Color.parseColor("#e5e5e5"));
		tr.setPadding(0,0,0,0);
		
	}
	private void addRow(){
		//Adiciona a ultima linha criada.
		layout.addView(tr);
		//Cria nova linha
		tr = new TableRow(this);
		tr.setBackgroundColor(Color.parseColor("#e5e5e5"));
		tr.setPadding(0,0,0, 0);
	}
	private void addCell(String texto,int nivel){
		//Cria um nova celula com estas caracteristicas de layout.
		TableRow.LayoutParams llp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
		llp.setMargins(1, 1, 1, 1);
		// linha horizontal
		llayout = new LinearLayout(this);
		llayout.setBackgroundColor(Color.parseColor("#ffffff"));
		llayout.setLayoutParams(llp);
		llayout.setGravity(Gravity.CENTER);
		//cria o textview
		TextView tv = new TextView(this);
		Resources r = getResources();
		int px;
		if(nivel == 0)
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, r.getDisplayMetrics());
		else
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 71, r.getDisplayMetrics());
		llayout.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (2.5*px), ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setText(texto);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(params);
		tv.setPadding(0,0,4, 3);
		llayout.addView(tv);
		//coloca o textview no layout da linha
		tr.addView(llayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
