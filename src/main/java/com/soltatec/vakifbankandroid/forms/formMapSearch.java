/*
 * Lets the user narrow a branch and ATM map search by free text, by a three-level city, district
 * and neighbourhood picker, or both, then hands the criteria to AppActivity through its static
 * fields and starts it. Each picker field opens a list dialog through ShowWithDialog. Picking an
 * item stores its id and coordinates, clears the lower levels, and starts a background fetch in
 * initMainAction for the next level's list. Itag records the deepest level chosen and decides
 * which field may open, while bDialogOnScreen stops a second dialog from stacking.
 */
package com.soltatec.vakifbankandroid.forms;

import ServiceHttp.GetCountyList;
import ServiceHttp.GetDistrictList;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.map.AppActivity;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class formMapSearch extends ClassHelpForLoading  {

	/**
	 * Shared static input: onCreate reads its size without a null check, so it has to be filled
	 * before the activity is created. The city dialog indexes it in the same order as strCity.
	 */
	public static List<Map<String,String>> myCityList = null;
	/**
	 * District rows for the chosen city, stored in initMainAction's onPostExecute when Itag is 0;
	 * they line up with strIlce by index.
	 */
	private List<Map<String,String>> myCountryList = null;
	/**
	 * Neighbourhood rows for the chosen district, stored when Itag is 1; they line up with
	 * strMahalle by index.
	 */
	private List<Map<String,String>> myDistricList = null;
			     
	final Context context = this;
	/**
	 * Kept as fields because the district fetch looks up the chosen district's id in
	 * getCountyList.myMap, which the earlier city-level call filled.
	 */
	GetCountyList      getCountyList = null;
	GetDistrictList    getDistliste  = null;
    /**
     * Display names for the three list dialogs; each array is built from its matching map list in
     * the same order, so a clicked position indexes both.
     */
    String[] strCity    = null;
    String[] strIlce    = null;
    String[] strMahalle = null;
    Dialog dialogList   = null;
    EditText edtText    = null;
    EditText edtCity    = null;
    EditText edtIlce    = null;
    EditText edtMahalle = null;
    Button textCancel   = null;
    Button btnSearch;
    String strX,strY;
    /**
     * True while a list dialog is showing; the field touch handlers check it so repeated touch
     * events do not open more dialogs.
     */
    Boolean  bDialogOnScreen = false;
    String strT = "";
    /**
     * Ids of the chosen city, district and neighbourhood; an empty string means that level is not
     * chosen, and choosing a higher level clears the ones below it.
     */
    String strAdmin7 = ""; 
    String strAdmin8 = ""; 
    String strAdmin9 = ""; 
	// -1 = nothing selected, 0 = city list, 1 = district list, 2 = neighbourhood list
	private int Itag = -1;
	/**
	 * Itag as it was before a dialog opened, restored on cancel so closing a dialog without a
	 * choice does not advance the level.
	 */
	private int ItagBeforeDialog = -1;
	int Intcase =0; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		 super.onCreate(savedInstanceState); 
		 setContentView(R.layout.activity_map_search);
		 LinearLayout ll = (LinearLayout) findViewById(R.id.linear_mapsearch);
		 leftMenuToRight(ll,context);
		 
		 backButton();
	     goBackToHome(context);
	     
	     Hcontext  = context;
		 activi    = this; 
		 CreateLeftMenuIfDeviceIsPad();
			
		 strAdmin7     = ""; 
		 strAdmin8     = ""; 
		 strAdmin9     = "";
		 strT          = "";
		 strX = "";
		 strY = "";
		 // Copies each city's name into strCity so the dialog can show plain strings; for example,
		 // three maps give a three-entry array in list order.
		 strCity = new String[myCityList.size()]; 
		 int k = 0;
     	
		 for (Map<String, String> map : myCityList) { 
			 strCity[k] = map.get(appkeys.nameField); 
			 k++;
		 }
		 
		 btnSearch = (Button) findViewById(R.id.btnSearchAra);
		 Button btnClear  = (Button) findViewById(R.id.btnSearchClear);
		 
		 APPMethods.setDoxBoldStyleForButtonText(btnSearch);
		 APPMethods.setDoxBoldStyleForButtonText(btnClear);
		 
		 btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Free text needs at least three characters unless a city is chosen: "ab" with no
				// city shows a message, while "ab" with a city chosen goes ahead.
				if(strAdmin7.equals("") && edtText.getText().toString().length()< 3 ){ 
					 LogDialogs logDialog = new LogDialogs(context);
					 logDialog.dialogWorkWithMessage(getResources().getString(R.string.str_for_search_branch_and_atm)); 
				}else{
					Intent intent = new Intent(v.getContext(), AppActivity.class);
					strT = edtText.getText().toString();
					
					if(strAdmin7.equals("") && strAdmin8.equals("") && strAdmin9.equals("") && strT.equals("") ){
						onBackPressed();
					}else{
						// AppActivity reads its criteria from these static fields, so all of them
						// are set before startActivity.
						AppActivity.bsearchWisthFormData = true;  
						AppActivity.strAdmin7 = strAdmin7; 
						AppActivity.strAdmin8 = strAdmin8; 
						AppActivity.strAdmin9 = strAdmin9; 
						AppActivity.strT      = edtText.getText().toString();
						// With no coordinates from the picker, AppActivity gets blank coordinates
						// and a fixed zoom of 4.6.
						if(strX.equals("")){
							strX = ""; 
							strY = "";
							AppActivity.fzoom = 4.6f;
						}
						AppActivity.strX = strX;
						AppActivity.strY = strY;
						startActivity(intent); 
						finish();
					}
				}	 
			}
		}); 
		 btnClear.setOnClickListener(new View.OnClickListener() { 
			 @Override      
			 public void onClick(View v) {
				  // Resets the picker to its start: with Itag at -1, only the city field can open
				  // a dialog again.
				  Itag = -1;
				  edtText   .setText("");
				  edtCity   .setText("");
				  edtIlce   .setText("");    
				  edtMahalle.setText("");
				  strAdmin7     = ""; 
				  strAdmin8     = ""; 
				  strAdmin9     = "";
				  strT          = "";
				  strX = "";
				  strY = "";  
			}
		}); 
		 
		edtText = (EditText) findViewById(R.id.editTextSubeAdi);
		textCancel = (Button) findViewById (R.id.buttonForCancel);
		edtCity = (EditText) findViewById(R.id.editListCity); 
		edtMahalle = (EditText) findViewById(R.id.editListMahalle);
		
		APPMethods.setDoxBoldStyleForEditText(edtText);
		APPMethods.setDoxBoldStyleForEditText(edtCity);
		APPMethods.setDoxBoldStyleForEditText(edtMahalle); 
		
		// The search box starts non-focusable and takes focus only after a touch sets
		// focusable-in-touch-mode.
		edtText.setFocusable(false);   
		edtText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        // The keyboard's search action goes through validation and then a confirmation
		        // dialog whose Yes button clicks btnSearch, so both paths share one search
		        // routine.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	if(validation()){
					  
					  DialogForSearch();
		        	}
		            handled = true; 
		        } 
		        return handled;
			}
		});
		edtText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) { 
				edtText.setFocusableInTouchMode(true);
				LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) edtText.getLayoutParams();
				// Touching the box sets its layout weight to 0.15; the cancel button's handler
				// sets it back to 0 and clears the text.
				layoutParams.weight = 0.15f; 
				edtText.setLayoutParams(layoutParams);
				// Returning false leaves the touch unconsumed, so the EditText still handles it
				// itself.
				return false;
			}
		}); 
		textCancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LinearLayout.LayoutParams layoutParams =  (LinearLayout.LayoutParams) edtText.getLayoutParams();
				layoutParams.weight = 0.0f; 
				edtText.setLayoutParams(layoutParams);
				
				closeEditTextCrusor();	 
	        	edtText.setText("");
	        	return false;
			}
		 }); 
		 
		// The neighbourhood field takes no typing; its touch handler opens the list instead.
		edtMahalle.setClickable(false);  
		edtMahalle.setFocusableInTouchMode(false);
		edtMahalle.setFocusable(false);
		edtMahalle.setTag(1);
		edtMahalle.setOnTouchListener(new View.OnTouchListener() {
		  @Override
		  public boolean onTouch(View v, MotionEvent event) { 
			  closeEditTextCrusor();
				
			  // Opens only once a district is chosen (Itag at least 1). Itag becomes 2 so
			  // ShowWithDialog lists strMahalle and its click handler writes strAdmin9.
			  if(!bDialogOnScreen && Itag>=1){	 
				ItagBeforeDialog = Itag;
				Itag = 2;
				ShowWithDialog(context, null); 
				bDialogOnScreen = true;
			  } 
		     return false;
		  } 
		});   
		edtIlce = (EditText) findViewById(R.id.editListIlce);
		
		APPMethods.setDoxBoldStyleForEditText(edtIlce);
		
		edtIlce.setClickable(false);
		edtIlce.setFocusableInTouchMode(false);
		edtIlce.setFocusable(false);
		edtIlce.setTag(1);
		edtIlce.setOnTouchListener(new View.OnTouchListener() {
		  @Override
		  public boolean onTouch(View v, MotionEvent event) { 
		   closeEditTextCrusor();
				
		  // Opens only once a city is chosen (Itag at least 0). For example, after a city pick
		  // Itag is 0; touching here sets it to 1 and lists strIlce.
		  if(!bDialogOnScreen && Itag>=0){	
		     ItagBeforeDialog = Itag;
		     Itag =  1;
		     ShowWithDialog(context, null); 
		  	 bDialogOnScreen = true;
			} 
		   
		   return false;
		  } 
		}); 
		   
		edtCity.setClickable(true);
		edtCity.setFocusableInTouchMode(false);
		edtCity.setFocusable(false);
		edtCity.setTag(0);
		edtCity.setOnTouchListener(new View.OnTouchListener() {
		  @Override
		  public boolean onTouch(View v, MotionEvent event) { 
		  closeEditTextCrusor();
				
		  // The city list can open whenever no dialog is up; choosing a city again resets the
		  // district and neighbourhood below it.
		  if(strCity.length > 0 && !bDialogOnScreen){	 
				ItagBeforeDialog = Itag;
				Itag = 0;
				ShowWithDialog(context, null); 
				bDialogOnScreen = true;
			} 
		   return false;
		  } 
		 });   
	} 
	//validation edittext the write a word bigger than 3 character
	private Boolean validation(){
		Boolean bValidation = false; 
		
		// Same rule as the search button's check, so an invalid query stops before the
		// confirmation dialog appears.
		if(strAdmin7.equals("") && edtText.getText().toString().length()< 3 ){
			LogDialogs logDialog = new LogDialogs(context);  
			logDialog.dialogWorkWithMessage(getResources().getString(R.string.str_for_search_branch_and_atm));
		}else{
			bValidation = true;
	    }
	return bValidation;
  }
					
	//For Dialog Control
	private void DialogForSearch(){ 
	final AlertDialog.Builder builder1 = new AlertDialog.Builder(context,R.style.myBackgroundStyle); 
	    builder1.setTitle("");
	    builder1.setMessage(getResources().getString(R.string.str_are_you_sure_to_search_with_this_critera));
	    builder1.setCancelable(true);
	    builder1.setPositiveButton(getResources().getString(R.string.str_yes),
	            new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// performClick reruns the search button's own checks and, when they pass, starts
	        	// AppActivity and finishes this screen.
	        	btnSearch.performClick();
	            dialog.cancel();
	        }
	    }); 
	    builder1.setNegativeButton(getResources().getString(R.string.str_cancel),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.cancel();
	        }
	    });
	    AlertDialog alert11 = builder1.create(); 
	    alert11.show();  
	} 
	private void closeEditTextCrusor(){ 
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtText.getWindowToken(), 0);
		// Making the box non-focusable drops the cursor; it becomes focusable again only on its
		// next touch.
		edtText.setFocusable(false);
	}
	void positionOFTextBoxes(){
		 // Only moves Intcase from 0 to 1; later calls leave it unchanged.
		 if(Intcase == 0){ 
			 Intcase = 1;
		 }
	}
	
	/**
	 * Builds a list dialog for the level in Itag: 0 shows cities, 1 shows districts, and any other
	 * value shows neighbourhoods. Cancelling restores the saved Itag and clears bDialogOnScreen.
	 * Picking an item writes that level's name, id and coordinates, clears the levels below it,
	 * and starts the next level's fetch. Always returns true.
	 */
	public Boolean ShowWithDialog(Context context, ViewGroup parent) {
		ListView lis = new ListView(context);
		lis.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); 
		dialogList   = new Dialog(context); 
		
		AlertDialog.Builder builder =   new AlertDialog.Builder(context); 
					       	builder.setOnKeyListener(new Dialog.OnKeyListener() { 
					         @Override
					         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					             if (keyCode == KeyEvent.KEYCODE_BACK) { // here blocked the backbutton on screen
					         	 // bDialogOnScreen is still true while the dialog is up, so this
					         	 // decrement does not run for a dialog opened from the fields;
					         	 // back cancels it, which clears the flag and restores the previous Itag.
					         	 if(Itag != -1 && !bDialogOnScreen){	
					         	     Itag = Itag - 1;
					         	 }
					         	 bDialogOnScreen = false;    
					         	 dialog.cancel(); 
					             return true;  
					             } 
					          	 return false;
					         } 
					     }); 
		ArrayAdapter<String> modeAdapter =null; 
		
		if(Itag == 0){
			modeAdapter =     new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
			                                                  android.R.id.text1, strCity); 
		}else if(Itag == 1){
			modeAdapter =     new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
			                                                  android.R.id.text1, strIlce); 
		}else{
			modeAdapter =  new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
			                                        android.R.id.text1, strMahalle); 
		}
		lis.setAdapter(modeAdapter);
		// Runs on any cancel, including the back-key path above, and undoes the Itag change made
		// by the field that opened the dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Itag = ItagBeforeDialog;
				bDialogOnScreen = false;
			}
		});
		builder.setView(lis); 
		dialogList = builder.create();
		dialogList.show();  
	     lis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @TargetApi(12)
	        @Override 
	        public void onItemClick(AdapterView<?> parent, View view,
	        		                int position, long id) { 
	        	if(Itag==0){ 
	        		edtCity.setText(""+strCity[position]); 
	        		// A new city invalidates any district or neighbourhood, so their text and ids
	        		// are cleared and only the district field is made clickable.
	        		edtIlce.setText("");
			  	    edtMahalle.setText("");
			  	    edtIlce.setClickable(true);
			  	    edtMahalle.setClickable(false);
			  	    strX = myCityList.get(position).get(appkeys.coordinate_XField);
			  	    strY = myCityList.get(position).get(appkeys.coordinate_YField);
	        		strAdmin7 = myCityList.get(position).get(appkeys.idField);
	        		strAdmin8 = "";   
	        		strAdmin9 = "";    
	        	}else if(Itag==1){
	        		edtIlce.setText(""+strIlce[position]); 
			  	    edtMahalle.setText(""); 
			  	    edtMahalle.setClickable(true);
			  	    
	        		// Coordinates come from the picked row, so the deepest chosen level wins; for
	        		// example, picking a district replaces the city's X and Y.
	        		strX = myCountryList.get(position).get(appkeys.coordinate_XField);
			  	    strY = myCountryList.get(position).get(appkeys.coordinate_YField);
	        		strAdmin8 = myCountryList.get(position).get(appkeys.idField);
	        		strAdmin9 = "";        		
	        	}else if(Itag==2){
	        		edtMahalle.setText(""+strMahalle[position]);
	        		strX = myDistricList.get(position).get(appkeys.coordinate_XField);
			  	    strY = myDistricList.get(position).get(appkeys.coordinate_YField);   
	        		strAdmin9 = myDistricList.get(position).get(appkeys.idField);
	        	}
	        	// Clearing bLoading before startControll marks the next-level fetch as pending;
	        	// onPostExecute in initMainAction sets it back to true once the list is stored.
	        	bLoading = false;
				startControll();  
	            // The flag is cleared here because dismiss does not run the cancel listener that
	            // would otherwise reset it.
	            bDialogOnScreen = false; 
	        	dialogList.dismiss(); 
	    
	        }
	    }); 
		return true;
	} 
	/**
	 * Turns the list fetched for the current level into dialog strings: at Itag 0 the districts go
	 * into strIlce, and at Itag 1 the neighbourhoods go into strMahalle. It needs initMainAction
	 * to have filled the matching list for the same Itag first.
	 */
	@Override
	public void initDontThingOfMe() {
		 if(Itag==0){  
			 strIlce = new String[myCountryList.size()]; 
			 int k = 0;
         	
			 for (Map<String, String> map : myCountryList) { 
				 strIlce[k] = map.get(appkeys.nameField); 
				 k++;
			 }
		 }else if(Itag==1){  
			 strMahalle = new String[myDistricList.size()]; 
			 int k = 0;
         	
			 for (Map<String, String> map : myDistricList) { 
				 strMahalle[k] = map.get(appkeys.nameField); 
				 k++;
			 }
		 }
	} 
	/**
	 * Fetches the next level off the main thread: at Itag 0 the districts of the city named in
	 * edtCity, at Itag 1 the neighbourhoods of the district named in edtIlce. The parent id is
	 * found by matching the shown name against nameField. The result is stored and bLoading is set
	 * to true on the main thread.
	 */
	@Override
	public void initMainAction() {
		new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) { 
            	if(Itag == 0){
	            	getCountyList     = new GetCountyList();
	       		   	for (Map<String, String> map : myCityList) {
	       			   	// This local strX shadows the coordinate field, so the lookup leaves the
	       			   	// chosen coordinates as they are.
	       			   	String strX = edtCity.getText().toString(); 
	           		   	if(strX.equals(map.get(appkeys.nameField).toString())){
	           		   		getCountyList.StrparentIDField = map.get(appkeys.idField);
	           		   		break;
	           		   	}
	       		   	} 
					getCountyList.callWebService(); 
				}else if(Itag == 1){  
					getDistliste     = new GetDistrictList();
		       		   	// Searches the previous call's results, so the district-level fetch
		       		   	// depends on the city-level fetch having run first.
		       		   	for (Map<String, String> map : getCountyList.myMap) {
		       			   	String strX = edtIlce.getText().toString(); 
		           		   	if(strX.equals(map.get(appkeys.nameField).toString())){
		           		   		getDistliste.StrparentIDField = map.get(appkeys.idField);
		           		   		break;
		           		   	}
		       		   	} 
					getDistliste.callWebService();
				}
            	return null;
            }
            @Override
             protected void onPostExecute(Void none) {
            	if(Itag == 0){
            		myCountryList = getCountyList.myMap;
            	}else if(Itag == 1){
            		myDistricList = getDistliste.myMap;
            	}
            	bLoading = true;
            }
        }.execute();
	} 
	/**
	 * Steps Itag back one and clears AppActivity's form-search flag before closing, so AppActivity
	 * is not left marked as searching with form data.
	 */
	@Override
	   public void onBackPressed() {  
		    Itag--;
			AppActivity.bsearchWisthFormData = false;
	    	super.onBackPressed();   
	    	finish();
	   }  
	
	/**
	 * The on-screen back button takes the same path as the device back key.
	 */
	@Override
	public void initBackButtonAction() { 
		onBackPressed();
		super.initBackButtonAction();
	} 
}
