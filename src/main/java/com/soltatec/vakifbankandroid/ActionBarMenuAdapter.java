/*
 * Feeds a spinner-style list from two parallel arrays, where a row's position indexes both icons
 * and titles. getView reuses a recycled row when it gets one and otherwise inflates the layout. It
 * then fills the row's image and text for that position. The drop-down list shows the same rows as
 * the closed spinner.
 */
package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralririx.mobile.R;

/**
 * Rows of the ActionBar's list navigation: one icon and one title per page, each row built from
 * the given layout (its ImageView imageViewSpinner and TextView textViewSpinner).
 */
public class ActionBarMenuAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int layout;
	private final int[] icons;
	private final String[] titles;

	public ActionBarMenuAdapter(Context context, int layout, int[] icons, String[] titles) {
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.icons = icons;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// The count comes from titles alone, so icons needs at least as many entries or getView
		// throws for the extra rows.
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the right layout, so only its icon and text are replaced.
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(layout, parent, false);
		}
		ImageView icon = (ImageView) row.findViewById(R.id.imageViewSpinner);
		TextView title = (TextView) row.findViewById(R.id.textViewSpinner);
		icon.setImageResource(icons[position]);
		title.setText(titles[position]);
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The open drop-down shows rows identical to the closed spinner's row.
		return getView(position, convertView, parent);
	}
}
