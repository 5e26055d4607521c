/*
 * Shows a grid with one cell per language and returns the tapped one to the caller. Three parallel
 * arrays, indexed by position, give each cell its name, code and flag. The adapter's own text cell
 * shows the name, with the flag drawn to its left. A tap sets the result from LANGUAGES at the
 * same position and closes the screen, so the caller reads it in onActivityResult.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.ralririx.mobile.R;

/**
 * Lets the user pick the language of the internet banking pages. The choice goes back with
 * RESULT_OK and the String extras "language" (handed to the page) and "locale" (the app's
 * Locale language).
 */
public class LanguageActivity extends Activity {

	/**
	 * These three arrays must stay the same length and in the same order, because a grid position
	 * indexes all of them.
	 */
	private static final String[] NAMES = { "Türkçe", "English" };
	private static final String[] LANGUAGES = { "tr", "en" };
	private static final int[] FLAGS = { R.drawable.tr, R.drawable.en };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);

		GridView grid = (GridView) findViewById(R.id.gridViewLanguage);
		grid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, NAMES) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The parent adapter builds the TextView from simple_list_item_1 and fills it with
				// NAMES[position]; only the flag is added here.
				TextView cell = (TextView) super.getView(position, convertView, parent);
				cell.setCompoundDrawablesWithIntrinsicBounds(FLAGS[position], 0, 0, 0);
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("language", LANGUAGES[position]);
				// Both extras get the same code, for example "en" for the second cell.
				data.putExtra("locale", LANGUAGES[position]);
				// finish right after setResult ends the screen, so the caller receives RESULT_OK
				// and this data.
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.language, menu);
		return true;
	}
}
