package com.n.cylano;

public class Util
{
	/**
	 * Método que valida se a String está em branco, ou não!
	 * <p>
	 * @param text - String a ser validada
	 * @return true, se a string esta em branco, false, caso contrário.
	 */
	public static boolean isStringEmpty(String text)
	{
		// Spaces are removed first, then trim drops the other leading and trailing control
		// characters. For example, " \t " yields "" and counts as empty.
		return text.replace(" ", "").trim().equals("");
	}
	
	/**
	 * Método que remove espaços em branco de uma string.
	 * Por se tratar de um código, apenas espaços são removidos.
	 * <p>
	 * @param text - String para remover espaços
	 * @return String sem espaços em branco
	 */
	public static String removeWhitespaces(String text)
	{
		return text.replace(" ", "").trim();
	}
}
