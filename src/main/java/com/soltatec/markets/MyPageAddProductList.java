/*
 * Shows a list of fixed entries under a search box that narrows it, without regard to case, to the
 * entries starting with the typed text, and rebuilds the list after each change. lv_arr holds the
 * source entries and arr_sort the current matches in lv_arr order; CreateList turns the matches
 * into Weather cells for WeatherAdapter. On create the screen also opens a ListElement dialog
 * whose list closes the dialog on any tap. A tap on one layout restarts RalriRixAndroid as a fresh
 * task.
 */
package com.soltatec.markets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.plugin.ListElement;

import java.util.ArrayList;

public class MyPageAddProductList extends Activity {
	public EditText  ed;
	public Boolean bduzenle = false;
	public Boolean bAdd = false;
	private String[] lv_arr = {"","","","",""," ",};
	/**
	 * Current filter result, kept in lv_arr order and cleared and refilled on each text change.
	 */
	private ArrayList<String> arr_sort= new ArrayList<String>();
	int textlength=0;
	final Context context = this;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_page_add_list);
		
		// The dialog's list gets three entries, and any tap on it dismisses the dialog through
		// ListElement's static dialog field.
		ListElement lisi=new ListElement("lisi","Lisi");
		lisi.stringArray=new String[]{"","",""};
		lisi.ShowWithDialog(context, null);
		lisi.lis.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{					
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{	
				ListElement.dialog.dismiss();
			}
		}); 

		

		LinearLayout btn=(LinearLayout)findViewById(R.id.linerMyPageAddList);
		btn.setOnClickListener(new View.OnClickListener() 
	       {
	    	  	    	  
	    	  public void onClick(View arg0) 
		        	{	
		        		
		        		
			        	   // CLEAR_TASK together with NEW_TASK clears the current task so
			        	   // RalriRixAndroid starts as its new root.
			        	   Intent intent = new Intent(context, RalriRixAndroid.class);
			        	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			        	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        	    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    context.startActivity(intent);

		        	}
	       });	
		ed=(EditText)findViewById(R.id.EditText01);


		// Before any typing every entry matches, so the first CreateList shows them all.
		for (int q = 0; q != lv_arr.length; q++) {
			arr_sort.add(lv_arr[q]);
		}

		ed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cursor shows on tap or edit and is hidden again in onBackPressed.
				ed.setCursorVisible(true);
			}
		});

		ed.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) 
			{
			
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				ed.setCursorVisible(true);

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


				// E.g. typing "ab" keeps "Abc", whose first two characters "Ab" match ignoring
				// case; an entry shorter than the text is skipped before subSequence, which would
				// otherwise run past its end.
				textlength = ed.getText().length();
				arr_sort.clear();
				// Keep the entries that start with the typed text
				for (int c = 0; c < lv_arr.length; c++) {
					if (textlength <= lv_arr[c].length()) {
						if (ed.getText().toString()
								.equalsIgnoreCase((String) lv_arr[c]
								.subSequence(0, textlength))) {
							arr_sort.add(lv_arr[c]);
						}
					}
				}
				// The list is rebuilt with a new adapter after every keystroke.
				CreateList();
			}
		});
		CreateList();		
	}
	
	private void CreateList()
	{
        // Cell i takes its title from lv_arr at the same index and its buy text from the i-th
        // match, and its sell text is i+199, e.g. "199" for the first cell; an empty match list
        // gives an empty array.
        Weather myBistData[]=new Weather[arr_sort.size()];
		for (int i=0;i!=arr_sort.size();i++)        	
            myBistData[i] = new Weather(0,lv_arr[i],arr_sort.get(i),""+(i+199),"","" );
 
        Weather myBData[]=myBistData;
        
        WeatherAdapter adapter = new WeatherAdapter(this, R.layout.cell_for_mypage_list, myBData);
        
        ListView list = (ListView)findViewById(R.id.listForMyPage);
        list.setAdapter(adapter);                        	
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
			}
		});
	}
	
	/**
	 * Caches a row's views in the row's tag so recycled rows skip the lookups.
	 */
	static class WeatherHolder
	{
		TextView txtTitle;
		TextView txtSell;
		TextView txtBuy;
		CheckBox cBox;
		TextView txtDate;
	}
	
	public class WeatherAdapter extends ArrayAdapter<Weather> {
		
		int layoutResourceId;
		Context context;
		Weather data[] = null;
		
		public WeatherAdapter(Context context, int layoutResourceId, Weather[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			View row = convertView;
			WeatherHolder holder = null;
			
			if(row == null)
			{
				// The context passed in must be an Activity for this cast.
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				
				holder = new WeatherHolder();
				holder.txtTitle = (TextView)row.findViewById(R.id.TextViewMarketsObject);
				holder.txtSell = (TextView)row.findViewById(R.id.TextViewMarketsSold);
				holder.txtBuy = (TextView)row.findViewById(R.id.TextViewMarketsBuy);
				
				holder.cBox =(CheckBox)row.findViewById(R.id.checkBox1);
				holder.cBox.setTag(position);
			    holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        
					@Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			        }
			    });
				
				
				row.setTag(holder);
				
			}
			else
			{
				holder = (WeatherHolder)row.getTag();
			}
			
			// Only the title, sell and buy texts of a cell are shown.
			Weather weather = data[position];
			holder.txtTitle.setText(weather.title);
			holder.txtSell.setText(weather.sell);
			holder.txtBuy.setText(weather.buy);

			
			return row;
		}
	}
	
		
	  /**
	   * Holds the texts of one row.
	   */
	  public class Weather{
		  public String buy;
		  public String sell;
		  public String diffrance;
		  public String date;
		  public String title;
		  public int icon;
		  public Weather(){
		    super();
		  }
		  
		  public Weather(int icon, String title, String buy, String sell,String diffrance,String date) {
		    super();
		    this.title = title;
		    this.buy = buy;
		    this.sell = sell;
		    this.diffrance = diffrance;
		    this.date = date;
		  }
		}
	
	@Override
	  protected void onPause() {
	super.onPause();

	}
		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calculation, menu);
		return true;
	}

	/**
	 * Hides the cursor before finishing.
	 */
	public void onBackPressed() {

		ed.setCursorVisible(false);

				super.onBackPressed();
				this.finish();

			}	

	
}
