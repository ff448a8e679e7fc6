/*
 * Holds the constants shared by the app: the database file name, dialog titles and texts, and the
 * message codes. Messenger maps each code to its text, and Main passes the codes to Messenger.
 */
package com.n.cylano;

public interface Resources
{
	final static String DATABASE_NAME = "rastreamento_db";
	
	final static String message_about = "Este aplicativo foi desenvolvido por Carlos Pereira."
			+ "\nContato: carlos.pereira@mail.example";
	final static String message_close_about = "Fechar";
	final static String message_title_about = "Sobre";
	
	final static String message_help = "Pressione por mais tempo um código de rastreamento para excluí-lo.";
	final static String message_title_help = "Ajuda";
	
	final static String message_details = "Você pode escolher uma opção da lista para" +
			" obter mais detalhes.";
	/**
	 * Codes 0, 1 and 2 must stay distinct, because Messenger compares them in turn to pick a text,
	 * and an unmatched code throws.
	 */
	final static int CODE_MESSAGE_DETAILS = 0;
	
	final static String message_empty = "Informe um código de rastreamento.";
	final static int CODE_MESSAGE_EMPTY = 1;
	
	final static String message_invalid = "Código inválido ou não cadastrado no Sistema de Rastreamento de Objetos dos Correios";
	final static int CODE_MESSAGE_INVALID = 2;
	
	final static String resource_tracking = "http://developers.agenciaideias.com.br/correios/rastreamento/json/";
}
