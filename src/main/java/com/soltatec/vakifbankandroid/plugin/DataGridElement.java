/*
 * Renders two parallel string arrays as a two-column table under a fixed header row, optionally
 * preceded by a caption line. setView reads stringArray, stringArray2 and textForTextView, so
 * these must be set beforehand, and stringArray2 needs at least as many entries as stringArray. It
 * also builds an array of Weather pairs from both arrays. WeatherAdapter is a list adapter that
 * binds Weather pairs to a row layout, reusing rows through a WeatherHolder stored in each row's
 * tag.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralririx.mobile.R;

public class DataGridElement extends Element {

	public DataGridElement(String k, String t) {
		super(k, t);
	}

	/**
	 * When non-null, shown as a text line above the table.
	 */
	public String textForTextView = null;

	public String text = null;

	public View.OnClickListener listener;

	public ListView listView1;
	
	public String[] stringArray;
	public String[] stringArray2;

	@Override
	public void setView(Context context, ViewGroup root) {

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		myView = mInflater.inflate(R.layout.activity_login_form, root, false);

		// Throws if stringArray is null; an empty array yields only the header row.
		Weather[] what = new Weather[stringArray.length];
		
		// Fills every slot of what from stringArray and stringArray2.
		for (int i = 0; i < stringArray.length; i++) {
			what[i] = new Weather(stringArray[i], stringArray2[i]);
		}

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		TableLayout table = new TableLayout(context);
		table.setStretchAllColumns(true);
		table.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT,
				TableLayout.LayoutParams.MATCH_PARENT));
		table.setWeightSum(4);

		if (textForTextView != null) {
			TextView txt = new TextView(context);
			txt.setText(textForTextView);
			txt.setTextSize(14);
			txt.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			ll.addView(txt);
		}

		// row -1 is the header row
		for (int i = -1; i < stringArray.length; i++) {

			// Row i takes index i from both arrays; for arrays of length 3 the loop builds four
			// rows, the header plus three.
			TableRow row = new TableRow(context);

			row.setGravity(Gravity.CENTER);
			row.setLayoutParams(new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.MATCH_PARENT, 1f));

			// Each row has exactly two cells: the left from stringArray and the right from
			// stringArray2.
			for (int j = 0; j < 2; j++) {
				TextView text = new TextView(context);
				text.setBackgroundColor(Color.LTGRAY);

				int cellId = j + (i * 2);

				if (i == -1) {

					if (j == 0) {
						text.setText("Vade");
					} else {
						text.setText("Oran");
					}
				} else {
					if (j == 0) {
						text.setText("" + stringArray[i]);
					} else {
						text.setText("" + stringArray2[i]);
					}
				}

				TableRow.LayoutParams lp = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT,
						TableRow.LayoutParams.MATCH_PARENT);
				// Margins are in pixels and leave small gaps between the light gray cells.
				lp.setMargins(10, 1, 10, 1);
				text.setLayoutParams(lp);

				row.addView(text);
			}

			table.addView(row);
		}

		ll.addView(table);
		((ViewGroup) myView).addView(ll);

	}

	/**
	 * Holds one left/right text pair; icon is set by neither constructor.
	 */
	public class Weather {
		public String Sleft;
		public String Sright;
		public int icon;

		public Weather() {
		}

		public Weather(String textleft, String textright) {
			this.Sleft = textleft;
			this.Sright = textright;
		}
	}

	public class WeatherAdapter extends ArrayAdapter<Weather> {
		Context context;
		int layoutResourceId;
		Weather data[] = null;

		public WeatherAdapter(Context context, int layoutResourceId,
				Weather[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			WeatherHolder holder = null;

			// Only a new row is inflated and has its two TextViews looked up; a recycled row
			// reuses the holder kept in its tag.
			if (row == null) {
				// Requires the context to be an Activity.
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);

				holder = new WeatherHolder();
				holder.txtLeft = (TextView) row
						.findViewById(R.id.cell_textviewleft);
				holder.txtRight = (TextView) row
						.findViewById(R.id.cell_textviewRight);

				row.setTag(holder);
			} else {
				holder = (WeatherHolder) row.getTag();
			}

			// position indexes data directly, so data must hold the adapter's items in the same
			// order.
			Weather weather = data[position];
			holder.txtLeft.setText(weather.Sleft);
			holder.txtRight.setText(weather.Sright);

			return row;
		}
	}

	/**
	 * Caches the two cell TextViews of one inflated row.
	 */
	static class WeatherHolder {
		TextView txtLeft;
		TextView txtRight;
	}
}
