package com.soltatec.vakifbankandroid.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralririx.mobile.R;

import java.util.ArrayList;

/**
 * Shows a form, a list of Elements, one per row. Each row is built once, the first time it is
 * shown: a form_listview_cell whose elementView holds the view the element builds. The rows are
 * kept and never recycled, so what the user typed survives scrolling; an element listed twice gets
 * a view of its own in each row.
 */
public class FormElementAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<Object> elements;
	/**
	 * One cached row per position, sized once from the list. getCount reads the list live, so the
	 * list must not grow after construction.
	 */
	private final View[] rows;

	public FormElementAdapter(Context context, ArrayList<Object> elements) {
		this.context = context;
		this.elements = elements;
		this.rows = new View[elements.size()];
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The rows are never handed back as convertView for another position, so each row keeps
		// its own element view.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (rows[position] == null) {
			View cell = LayoutInflater.from(context).inflate(R.layout.form_listview_cell, parent, false);
			ViewGroup holder = (ViewGroup) cell.findViewById(R.id.elementView);
			// Every item must be an Element; anything else throws ClassCastException here.
			Element element = (Element) elements.get(position);
			element.setView(context, holder);
			holder.addView(element.getView());
			rows[position] = cell;
		}
		return rows[position];
	}
}
