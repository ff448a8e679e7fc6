package com.n.cylano;

import android.app.Activity;
import android.widget.Toast;

/**
 * Keeps one Activity in a static field for showing toasts. init must run before alert, and a later
 * init replaces the Activity.
 */
public final class Messenger
{
	private static Activity activity = null;
	
	/**
	 * Método que recebe a atividade (Activity - Context)
	 * que irá utilizar o utilitário. Para que a sua inicialização
	 * possa ser feita de maneira adequada.
	 * <p>
	 * @param activity - Activity do Context de execução.
	 */
	public static void init(Activity activity)
	{
		Messenger.activity = activity;
	}
	
	/**
	 * Método que recebe um código de menssagem e mostra a respectiva menssagem
	 * ao usuário.
	 * <p>
	 * @param code - Código da Menssagem
	 * @param toastShortenLength - boolean condicional, que especifica se o tempo
	 * de exibição da menssagem deve ser curto ou longo.
	 */
	public static void alert(int code, boolean toastShortenLength)
	{
		int length = (toastShortenLength) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
		Toast.makeText(activity, mapper(code), length).show();
	}
	
	/*
	 * Método que mapeia o código de menssagem para a menssagem correspondente.
	 * <p>
	 * Se recebe um código de menssagem inváldo, este método levanta uma exceção
	 * do tipo <code>RuntimeException</code>
	 * <p>
	 * @params code - Código de menssagem enviado
	 * @return String da menssagem correspondente
	 */
	private static String mapper(int code) throws RuntimeException
	{
		String message;
		
		if(code == Resources.CODE_MESSAGE_DETAILS)
		{
			message = Resources.message_details;
		}
		else if(code == Resources.CODE_MESSAGE_EMPTY)
		{
			message = Resources.message_empty;
		}
		else if(code == Resources.CODE_MESSAGE_INVALID)
		{
			message = Resources.message_invalid;
		}
		else
		{
			// Reached for any value other than the three CODE_MESSAGE constants.
			throw new RuntimeException("Invalid code");
		}
		return message;
	}
}
