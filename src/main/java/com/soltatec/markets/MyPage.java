/*
 * Shows the user's saved symbols, read from RecordHelper("_List"), each with its end value and
 * change taken from HelpStaticHashMaps.myMapStockNameList, and lets the user remove entries. The
 * edit button switches between view and remove mode. In remove mode the row checkboxes write marks
 * into strYourDeleteDate, a parallel copy of strYourData, and the next press removes each record
 * whose two copies differ, then rereads. In view mode a row tap hands its symbol to
 * TrentsActivity, starts its load and shows a loading dialog. initDontThingOfMe, a hook from
 * ClassHelpForLoading, either builds the list or checks ListScreenForGoldDetail.bLoading before
 * opening TrentsActivity.
 */
package com.soltatec.markets;

import ServiceHttp.GetStockNameList;
import ServiceHttp.HelpStaticHashMaps;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.ListCellData;
import com.soltatec.helper.RecordHelper;
import com.soltatec.listscreens.ListScreenForGoldDetail;

import java.util.List;
import java.util.Map;

public class MyPage extends ClassHelpForLoading {
	final Context context = this;
	public Boolean bduzenle = false;
	public Boolean bAdd = false;
	public static int[]index = new int[5];
	private Button btnDuzenle;
	RecordHelper record = new RecordHelper("_List");
	/**
	 * Both arrays come from the same stored records, so index i names one record in each; in
	 * remove mode the checkboxes change only strYourDeleteDate, and a difference at i marks record
	 * i.
	 */
	private String[] strYourData;
	private String[] strYourDeleteDate;
	
	private static final int DIALOG_LOADING = 0;
	/**
	 * Private and static, so shared by every MyPage; when true the next button press rereads the
	 * records and rebuilds the list instead of toggling remove mode.
	 */
	private static Boolean bRefreshButtonActive = false;
	public static int backscrinId;
	private GetStockNameList getStocNameList;
	/**
	 * Chooses the branch of initDontThingOfMe: true builds the list, false waits for the detail
	 * data and then opens TrentsActivity.
	 */
	private Boolean bListWillOpen;
	Activity activiContext = this;
	/**
	 * Kept to guard the setAlpha calls, since View.setAlpha needs API level 11 or later.
	 */
	int currentapiVersion;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_page);
		
		LinearLayout prtUl = (LinearLayout)findViewById(R.id.linear_mypage);
		leftMenuToRight(prtUl,context);
		
		backButton();
		goBackToHome(context);
		CreateLeftMenuIfDeviceIsPad();
		
		currentapiVersion = android.os.Build.VERSION.SDK_INT;
		
		
		strYourData = record.REC_ReadYourRecords(activiContext);
		strYourDeleteDate = record.REC_ReadYourRecords(activiContext);
		btnDuzenle=(Button)findViewById(R.id.butDuzenle);
		
		// With no stored records the button is shrunk to zero size and dimmed.
		if(strYourData.length==0){
			btnDuzenle.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			if (currentapiVersion > 10)
			btnDuzenle.setAlpha((float) 0.5);
		}


		
		APPMethods.setDoxBoldStyleForButtonText(btnDuzenle);
		btnDuzenle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			
				
				if(strYourData.length==0){
					if (currentapiVersion > 10)
						btnDuzenle.setAlpha((float) 0.5);
					btnDuzenle.setText(getResources().getString(R.string.str_my_list_button_name_edit));
				}
					
				if(bRefreshButtonActive){
					strYourData = record.REC_ReadYourRecords(activiContext);
					strYourDeleteDate = record.REC_ReadYourRecords(activiContext);				
					
					CreateList();
					bRefreshButtonActive = false;
					
					btnDuzenle.setText(getResources().getString(R.string.str_my_list_button_name_edit));
					if (currentapiVersion > 10)btnDuzenle.setAlpha((float) 1);
					
				}
				else if(bduzenle ==true){
					// Second press in remove mode: remove every marked record, then reread both
					// arrays so indexes match the store again and all marks are cleared.
					bduzenle = false;
					btnDuzenle.setText(getResources().getString(R.string.str_my_list_button_name_edit));				
					
					appkeys.getClass();
					RecordHelper recorHelper = new RecordHelper("_List");
					
					// Entries marked with "*Del" differ from the stored ones and get removed
					for (int i=0;i!=strYourData.length;i++) {
						if(!strYourData[i].equals(strYourDeleteDate[i]))					
						{
							recorHelper.REC_removeItemFromRecorde(strYourData[i], activiContext);	
							
							
						}
					}
					
					appkeys.getClass();
					RecordHelper rec = new RecordHelper("_List");
					strYourData = rec.REC_ReadYourRecords(activiContext);
					strYourDeleteDate = rec.REC_ReadYourRecords(activiContext);
					
					CreateList();
					
				}else{
					
					// First press: enter remove mode; CreateList sets a new adapter, so rows are
					// built again and their boxes follow the new mode.
					bduzenle = true;
					btnDuzenle.setText(getResources().getString(R.string.str_my_list_button_name_remove));	
					
					
					CreateList();
					
					
				}
			}
		});
		
		bListWillOpen = true;
		startControll();	
	}
	
	private List<Map<String, String>> TrueMap(){
		
		return HelpStaticHashMaps.myMapStockNameList;
		
	}
	
	/**
	 * Builds one cell per stored record in record order, matching each symbol against stockField
	 * or stockCodeField of the shared stock-name maps; with no records it shows a single no-info
	 * cell and disables the button.
	 */
	private void CreateList()
	{
        ListCellData myBistData[]= null;
        if(strYourData.length == 0)
        {
        		myBistData = new ListCellData[1];
        }else
        {
        		myBistData = new ListCellData[strYourData.length];
        		
        }
        if(strYourData.length==0){
        	btnDuzenle.setEnabled(false);
        	if (currentapiVersion > 10)
        	btnDuzenle.setAlpha((float) 0.5);
        }else{
        	btnDuzenle.setEnabled(true);
        	if (currentapiVersion > 10)btnDuzenle.setAlpha((float) 1);
        }
 
        if(strYourData.length==0){        	
        	String strdeneme = getResources().getString(R.string.str_non_info_for_list);
            myBistData[0] = new ListCellData(0,strdeneme,"","","","");
        }
        
        for (int i=0;i!=strYourData.length;i++) {	
        	
        	String strAll =strYourData[i];
      
        	// Records are stored as "<symbol>_<rest>"
        	String myData =strYourData[i].substring(0,  strAll.indexOf("_")) ;	
        
        	
        	String strall =strYourData[i];
        	strall = strall.substring(strall.indexOf("_") +1,strall.length());  
        	
        	List<Map<String, String>> strList = TrueMap();
				   
			for(Map<String, String> map: strList)
			{
				
		           int symbolIndex =0;
		           
		           String data = myData;
		 	       	    	
		 	      appkeys.getClass();
		 	      if(data.equals(map.get("stockField")) ||data.equals(map.get("stockCodeField")) ) {
		    	    // The cell goes to the record's own index, so row i and tap position i refer
		    	    // to record i; a record with no matching map leaves its cell null, and
		    	    // getView's try block then skips its title.
		    	    symbolIndex =i;
		    	    
		    	    
		    	    appkeys.getClass();
		    	    // E.g. a map whose seansCodeField is 12.5 gives the end label followed by
		    	    // ":12.5".
		    	    String senSon = String.valueOf(getResources().getString(R.string.str_end))  + ":" +map.get("seansCodeField")  ;
		    	    
		    	    appkeys.getClass();
		    	    String senSessionChange = String.valueOf(getResources().getString(R.string.str_change)) + ":"+ map.get("outDegisimField");
		    	 

		            myBistData[symbolIndex] = new ListCellData(0,data,senSon,senSessionChange,"1.1","");
		            // The first matching map wins.
		            break;
		    	}
		    } 

	        
        }

        WeatherAdapter adapter = new WeatherAdapter(this, R.layout.cell_for_mypage_list, myBistData);
        
        ListView list = (ListView)findViewById(R.id.listForMyPage);
        list.setAdapter(adapter);       
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (bduzenle == false) {
					
					TrentsActivity tre = new TrentsActivity();
					
					// The length check keeps a tap on the no-info placeholder from reading a
					// record; when offline a toast is shown whatever the list holds.
					if (isOnline() && strYourData.length > 0) {
						showDialog(DIALOG_LOADING);
						// bListWillOpen false makes the loading hook wait for the detail data
						// instead of rebuilding this list; semb receives the symbol before
						// transaction() runs.
						bListWillOpen = false;
						TrentsActivity.semb = strYourData[position]
								.substring(
										0,
										strYourData[position].indexOf("_"));
						
						tre.transaction();
						
						// Cleared after the load is started and before waiting; initDontThingOfMe
						// opens the detail screen only once it reads true.
						ListScreenForGoldDetail.bLoading = false;
						
						DelayForLoading();
						

					} else if (isOnline() == false) {
						CharSequence text = getResources().getString(R.string.str_err_internet_connection_err);
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(getApplicationContext(),
								text, duration);
						toast.show();
					}

				} else {
					// A tap in remove mode leaves it without removing anything; marks stay in
					// strYourDeleteDate, so entering remove mode again shows them checked.
					bduzenle = false;
					btnDuzenle.setText(getResources().getString(
							R.string.str_my_list_button_name_edit));
					CreateList();

				}
			}
		});
	}
	
	/**
	 * Caches a row's views in the row's tag so recycled rows skip the lookups.
	 */
	static class MyPageHolder
	{
		TextView txtTitle;
		CheckBox cBox;
	}
	
	public class WeatherAdapter extends ArrayAdapter<ListCellData> {
		
		int layoutResourceId;
		Context context;
		ListCellData data[] = null;
		
		public WeatherAdapter(Context context, int layoutResourceId, ListCellData[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			View row = convertView;
			MyPageHolder holder = null;
			
			if(row == null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				
				holder = new MyPageHolder();
				holder.txtTitle = (TextView)row.findViewById(R.id.TextViewMarketsObject);
				APPMethods.setDoxBoldStyle(holder.txtTitle);
				
				holder.cBox =(CheckBox)row.findViewById(R.id.checkBox1);
			    // Added once per inflated row; it reads the position from the box's tag when it
			    // fires, so it follows the record a recycled row now shows.
			    holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			        
					@Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			            			        	
			            // In edit mode a checked row is marked for deletion by a "*Del" suffix
			            if(isChecked && bduzenle == true) {
			        		// The mark is set on the stored record, e.g. "ABC_x" becomes "ABC_x*Del",
			        		// and unchecking puts the record back, so a box set twice marks once.
			        		strYourDeleteDate[Integer.parseInt(buttonView.getTag().toString())]= strYourData[Integer.parseInt(buttonView.getTag().toString())] + "*Del";
			            }
			            else if(isChecked==false && bduzenle == true)
			            {
			            	strYourDeleteDate[Integer.parseInt(buttonView.getTag().toString())]= strYourData[Integer.parseInt(buttonView.getTag().toString())];
			            	
			            }
			        }
			    });
			    
			    
			    // In view mode the box is only made transparent, and the listener ignores changes
			    // outside remove mode.
			    if(bduzenle == false && currentapiVersion > 10)
			    {
			    	holder.cBox.setAlpha((float) 0);
			    }
				
				row.setTag(holder);

				
			}
			else
			{
				holder = (MyPageHolder)row.getTag();
			}
			// A recycled row's box is pointed at this row's record and shows its mark.
			holder.cBox.setTag(position);
			// setChecked runs the listener, which reads the tag set just above; in remove mode it
			// writes back the mark this state reflects, so redrawing leaves the marks unchanged.
			holder.cBox.setChecked(position < strYourData.length && !strYourData[position].equals(strYourDeleteDate[position]));
			
			ListCellData weather = data[position];
			
			try{	
				holder.txtTitle.setText(weather.title);
			}catch(Exception e){
				
			}


			return row;
		}
	}
	
	@Override
	  protected void onPause() {
	super.onPause();

	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		this.finish();
		
	}	
	
	@Override
	public void initDontThingOfMe()
	{
		// True from onCreate until a row is tapped.
		if(bListWillOpen)
			CreateList();
		else
		{
			//-- Data loaded: open the detail screen
			if(ListScreenForGoldDetail.bLoading == true)
			{
				// The dialog is dismissed and the flag cleared before TrentsActivity starts, so
				// the next wait begins from false.
				dismissDialog(DIALOG_LOADING);
				ListScreenForGoldDetail.bLoading = false;

				Intent intent = new Intent(context, TrentsActivity.class);
			    context.startActivity(intent);
			    
			}else
			{
				//-- Still loading: wait again
				DelayForLoading();
				
				}
			}
		
	}
	
	@Override
	public void initBackButtonAction()
	{
		onBackPressed();
		super.initBackButtonAction();
	}

	@Override
	public void initMainAction()
	{
		// bLoading, inherited from ClassHelpForLoading, stays false while a fresh GetStockNameList
		// fetches and turns true in onPostExecute on the UI thread.
		bLoading = false;
		
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				if(getStocNameList != null)
					getStocNameList = null;
				
				getStocNameList = new GetStockNameList();
				getStocNameList.callWebService();

				return null;
			}
			
			protected void onPostExecute(Void result) {
				bLoading = true;
			}
		}.execute();
		
	}
}
