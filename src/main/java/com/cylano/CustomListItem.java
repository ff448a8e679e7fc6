package com.cylano;

/**
 * Um item da lista de códigos: ícone da situação, código de rastreamento e situação.
 */
public class CustomListItem {
	
	/** Id do drawable do ícone. */
	private int icon;
	private String name;
	private String sub;
	
	public int getIcon() {
		return icon;
	}
	
	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSub() {
		return sub;
	}
	
	public void setSub(String sub) {
		this.sub = sub;
	}
}
