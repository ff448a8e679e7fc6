/*
 * Shows a list of CustomListItem in a list view, one row each. getCount and getItem read the list
 * passed in, and the item id is the row's position. getView fills the icon, name and sub views of
 * the row from the item at that position.
 */
package com.cylano;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Mostra cada <code>CustomListItem</code> numa linha com ícone, código e situação.
 */
public class CustomListAdapter extends BaseAdapter {
	
	private ArrayList<CustomListItem> items;
	private LayoutInflater inflater;
	
	public CustomListAdapter(ArrayList<CustomListItem> items, Context context) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row that the ListView hands back for reuse still holds its old views, so list_row is
		// inflated only when convertView is null. Every row is then refilled from its item,
		// because a reused row still shows the text and icon of the item it showed before.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_row, parent, false);
		CustomListItem item = items.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.sub)).setText(item.getSub());
		return convertView;
	}
}
