/*
 * An Android screen that lists market rows, such as gold, funds, currency, repo, stocks, eurobonds
 * and bonds, picked by the static typeOfGold and read from the static myMap; callers must set both
 * before starting it. onCreate picks the content view, inflates a matching header and turns each
 * map into a datas row. WeatherAdapter then binds those rows to the matching cell layout. When
 * Markets.bBistAll is set and the type is 4, a search field filters myMap into myMapsearch and
 * rebuilds the list on each keystroke. Row clicks on type 4 store the position for initMainAction,
 * which passes the chosen code to TrentsActivity; type 14 opens ListScreenForResult.
 */
package com.soltatec.listscreens;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.soltatec.markets.Markets;
import com.soltatec.markets.TrentsActivity;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ListScreenForGoldDetail extends ClassHelpForLoading{
	
	/**
	 * Kept as a field so listeners, dialogs and intents built inside anonymous classes can reach
	 * this activity as their Context.
	 */
	Context context = this;
	public static int backscrinId;
	/**
	 * Selects the header and cell layouts, the map keys read and which columns getView fills; any
	 * value other than 1 to 6, including 0 and 14, takes the default layout. onBack resets it to
	 * 0.
	 */
	public static int typeOfGold;
	private ListView listView1;
	 private EditText eTxt = null;
	 private Button btnCancelSearch = null;
	 private InputMethodManager imm = null;
	 /**
	  * Shared input list, filled from outside before this activity starts; it feeds the first
	  * build of the list, the search filter and the type 14 click extras.
	  */
	 public static List<Map<String, String>> myMap = new ArrayList<Map<String,String>>();
	 /**
	  * Holds the rows that match the search text; once a search has run, row positions on screen
	  * refer to this list, not to myMap.
	  */
	 private List<Map<String, String>> myMapsearch = new ArrayList<Map<String,String>>();
	 
	 private WeatherAdapter adapter;
	 /**
	  * Rebuilt by every OnCreateList call, one entry per map, in the same order as the list passed
	  * in.
	  */
	 private 	datas[] what;
	 /**
	  * Position of the last clicked type 4 row, stored before startControll and read by
	  * initMainAction.
	  */
	 private int iPosition;
	 
	 /**
	  * Set by onHeadOfList; IntCellxml must be set before OnCreateList creates the adapter, which
	  * is why onCreate calls them in that order.
	  */
	 private int IntHeadxml,IntCellxml;
	 
	@SuppressLint("CutPasteId")@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		// Has to run before any findViewById, because the layout it sets, with or without a search
		// bar, decides which views exist.
		putScreenContentViewWithSearchOrNonSearchBar();
		
		// Hcontext and activi are inherited fields; they are given this activity so the base class
		// can use it.
		Hcontext = context;
		activi = this;
		
		CreateLeftMenuIfDeviceIsPad();
		
		// The list id is looked up the same way whichever of the two layouts was set.
		listView1 = (ListView) findViewById(R.id.listViewForDetail);
		
		backButton();	
		
		goBackToHome(context);	
		
		onHeadOfList();
		
		// The first build always uses the full shared list; search and cancel rebuild it later
		// from myMapsearch.
		OnCreateList(myMap);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Maps typeOfGold to a header and cell layout pair. Types 2 and 5 share a header, type 3 uses
	 * its repo cell as its own header, and type 1 and the default share the gold detail cell but
	 * not the header.
	 */
	private void onHeadOfList() {
		
		switch (typeOfGold) {
			case 1:	IntHeadxml = R.layout.head_for_funds;
					IntCellxml = R.layout.cell_for_gold_detail;
			break;
			
			case 2:	IntHeadxml = R.layout.head_list_currency;
					IntCellxml = R.layout.cell_for_currency;
			break;
			
			case 3:	IntHeadxml = R.layout.cell_for_repo;
					IntCellxml = R.layout.cell_for_repo;
			break;
			
			case 4:	IntHeadxml = R.layout.head_bist_list;
					IntCellxml = R.layout.cell_for_bist;
			break;
			
			case 5: IntHeadxml = R.layout.head_list_currency;
					IntCellxml = R.layout.cell_for_eurobond;
			break;
			
			case 6: IntHeadxml = R.layout.head_for_bono_tahvil;
					IntCellxml = R.layout.cell_for_tahvil;
			break;
	
			default: IntHeadxml = R.layout.head_for_gold;
					 IntCellxml = R.layout.cell_for_gold_detail;
			break;
		}	
		
		LinearLayout LL = (LinearLayout)findViewById(R.id.head_linear);
		
		// Each call appends one more header to head_linear, so it should run only once per screen.
		LL.addView(this.getLayoutInflater().inflate(IntHeadxml,null));	  
	}

	/**
	 * Turns each map into a datas row using the keys and APPMethods formatting for the current
	 * type. It then swaps in a new adapter and click listener. It is called from onCreate with
	 * myMap and from the search listeners with myMapsearch, so array index i always equals the
	 * index in the list passed in.
	 */
	private void OnCreateList(List<Map<String, String>> Map){
		
		try {
			what = new datas[Map.size()];
		} catch (NullPointerException e) {
			what = null;
		}
		
		// Counts rows so that what[i] lines up with the iteration order of the list.
		int i = 0;
		
		for (Map<String, String> map : Map) {
			
			switch (typeOfGold) {
				// Buy and sell amounts are formatted first and then passed with 5 as the expected
				// length; the last three columns stay empty.
				case 1:		 what[i] = new datas(map.get("fundTypeField"),
														 APPMethods.strAfterDot_MadeExpectedLength(APPMethods.strReplaceKomaWithNumberAndPutManyFormat(map.get("buyAmountField")),5),
														 APPMethods.strAfterDot_MadeExpectedLength(APPMethods.strReplaceKomaWithNumberAndPutManyFormat(map.get("sellAmountField")),5),"","","");
				
				break;
				
				// The fourth column joins the type with the cross rate; for fxTypeField "EUR" it
				// reads "EUR/USD :" followed by the formatted crossCurrencyField. getView shows
				// that column for type 2.
				case 2:		 what[i] = new datas(map.get("fxTypeField"),
														 APPMethods.strAfterDot_MadeExpectedLength(map.get("fxBuyField"),5),
														 APPMethods.strAfterDot_MadeExpectedLength(map.get("fxSellField"),5),
														 map.get("fxTypeField") +"/USD :"+APPMethods.strAfterDot_MadeExpectedLength(map.get("crossCurrencyField"),5),"","");
				
				break;
				
				// All six repo values are passed as they arrive, with no formatting.
				case 3:		 what[i] = new datas(map.get("dateCountField"),
														 map.get("interest_0_1Field"),
														 map.get("interest_1_5Field"),
														 map.get("interest_5_10Field"),
														 map.get("interest_10_15Field"),
														 map.get("interest_15_20Field"));
						break;
								
				case 4:		if (i !=Map.size()) {
							
							// The two BIST sources use different keys: stockField, sessionField
							// and percentField, or stockCodeField, seansCodeField and
							// outDegisimField. The percent value is length-fixed before formatting
							// here, while the other branch formats first.
							if (!Markets.bBistAll) {
								
								what[i] = new datas(map.get("stockField"),
													APPMethods.strReplaceKomaWithNumberAndPutManyFormat(map.get("sessionField")),
													APPMethods.strReplaceKomaWithNumberAndPutManyFormat(APPMethods.strAfterDot_MadeExpectedLength(map.get("percentField"),2)),"","","");
							}else { 
								
								what[i] = new datas(map.get("stockCodeField"),
													APPMethods.strReplaceKomaWithNumberAndPutManyFormat(map.get("seansCodeField")),
													APPMethods.strAfterDot_MadeExpectedLength(APPMethods.strReplaceKomaWithNumberAndPutManyFormat(map.get("outDegisimField")),2),"","","");
							}
				
						}	
				break;
				
				// APPMethods.currency is appended to each converted amount; the ISIN text and the
				// "Vade: " date, formatted with mode 0, fill the fourth and fifth columns.
				case 5: 	 String sSemb = map.get("currenyTypeField");          		   
						 	 String buyed = String.valueOf(APPMethods.currencyConversionType(map.get("buyAmountField")) + APPMethods.currency);
							 String sold = String.valueOf(APPMethods.currencyConversionType(map.get("sellAmountField")) + APPMethods.currency);
							 String dxBuySell = "ISIN : " +  map.get("outIsinField");
		                	 String dxdiffrance = "Vade: " + APPMethods.dateFormatter(map.get("periodEndField"),0);
		                 
						 what[i] = new datas(sSemb,
								 			 buyed,
								 			 sold,
								 			 dxBuySell,
								 			 dxdiffrance,
								 			 "");
				break;
				
				// The maturity label comes from a string resource followed by the formatted date;
				// both interest columns get a "% " prefix, while unit prices pass through
				// unformatted.
				case 6: 	String sDate = String.valueOf(getResources().getString(R.string.str_maturity)) +
													":" + APPMethods.dateFormatter(map.get("maturityEndField"),0);
						 what[i] = new datas		(map.get("bondTypeField"),
									 				 map.get("buyUnitField"),
									 				 map.get("sellUnitField"),
									 				 sDate,
									 				 "% " + map.get("buyInterestField"),
									 				 "% " + map.get("sellInterestField"));					
						
				break;
			
				// Also used for type 14, whose click handler sends the same gold fields to
				// ListScreenForResult.
				default: what[i] = new datas(map.get("goldNameField"),
											 APPMethods.strAfterDot_MadeExpectedLength(APPMethods.currencyConversionType(map.get("lastBuyAmountField")),5),
											 APPMethods.strAfterDot_MadeExpectedLength(APPMethods.currencyConversionType(map.get("lastSellAmountField")),5),"","","");
				break;		
			}
		
		i++;
		 
		}
		
		// Uses IntCellxml chosen by onHeadOfList; each rebuild replaces the previous adapter and
		// its array.
		adapter = new WeatherAdapter(this, IntCellxml, what);
				
		listView1.setAdapter(adapter);

		// Registered again on each rebuild; only types 4 and 14 react to clicks.
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
			@Override
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								
				if(typeOfGold  == 4){

					// Stored before startControll so that initMainAction can later find the
					// clicked row.
					iPosition = position;
					startControll();
				}
				else if(typeOfGold == 14){
					// A static flag on ListScreenForResult, set before the intent is started.
					ListScreenForResult.backscrinId=1;
					Intent intent = new Intent(context, ListScreenForResult.class);
					
					int i=0;
					
					// Walks myMap up to the clicked index and copies its twelve fields as extras
					// prefixed with "EX_". If no entry has that index, the intent starts with no
					// extras.
					for (Map<String, String> temp : myMap) {

						if (i != position) {
							i++;
							continue;
						}
						intent.putExtra("EX_buyBeforeClosingField", temp.get("buyBeforeClosingField"));
						intent.putExtra("EX_buyBottomField", temp.get("buyBottomField"));
						intent.putExtra("EX_buyTopField", temp.get("buyTopField"));
						intent.putExtra("EX_changeBuyField", temp.get("changeBuyField"));
						intent.putExtra("EX_changeSellField", temp.get("changeSellField"));
						intent.putExtra("EX_goldNameField", temp.get("goldNameField"));
						intent.putExtra("EX_goldTypeField", temp.get("goldTypeField"));
						intent.putExtra("EX_lastBuyAmountField", temp.get("lastBuyAmountField"));
						intent.putExtra("EX_lastSellAmountField", temp.get("lastSellAmountField"));
						intent.putExtra("EX_sellBeforeClosingField", temp.get("sellBeforeClosingField"));
						intent.putExtra("EX_sellBottomField", temp.get("sellBottomField"));
						intent.putExtra("EX_sellTopField", temp.get("sellTopField"));
						
						break;
					}
					
					context.startActivity(intent);
				}					
			}
		});		
	}

	@Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	public void onBackPressed() {
		
		// eTxt exists only in BIST search mode, so its width is reset under the same condition
		// that created it.
		if (Markets.bBistAll && typeOfGold == 4) {
			
			editTextPosiztion(0);
		}
		
		onBack();
	}

	@Override
	public void initBackButtonAction() {

		onBack();
		super.initBackButtonAction();
		
	}

	/**
	 * Resets typeOfGold to 0 so that a later start that does not set it gets the default gold
	 * layout, then leaves through the inherited back handling and finishes.
	 */
	private void onBack(){
		
		 typeOfGold = 0;
		 super.onBackPressed();
		 finish();
	}
	
	@Override
	public void initDontThingOfMe() {
		
		LogDialogs lo = new LogDialogs(context);
		
		try {
			
			if(TrentsActivity.myMapHisList.size() == 0){
				lo.diologWork(LogDialogs.kCantServiceError);
			}else{				
				    context.startActivity(new Intent(context,TrentsActivity.class));					
			}
			
		    } catch (NullPointerException e) {
		    lo.dialogWorkWithMessage(context.getResources().getString(R.string.str_unaccepted_response_from_service));
		  } catch (Exception e){	
			lo.dialogWorkWithMessage(context.getResources().getString(R.string.str_an_unexpected_error_has_occurred));  
		  }	
		
		
	}

	@Override
	public void initMainAction() {
		bLoading = false;
		TrentsActivity tre = new TrentsActivity();
		if (!Markets.bBistAll) {
			
			TrentsActivity.semb = myMap.get(iPosition).get("stockField");
		}else{
			
			// myMapsearch stays empty until the first keystroke or cancel, so a click on the first
			// list, which is built from myMap, throws IndexOutOfBoundsException here and falls
			// back to the same index in myMap.
			try {
				
				TrentsActivity.semb = myMapsearch.get(iPosition).get("stockCodeField");
		
			} catch (IndexOutOfBoundsException e) {
				
				TrentsActivity.semb = myMap.get(iPosition).get("stockCodeField");
			}
		
		}
				
		tre.transaction();
	}
	
	/**
	 * Only BIST mode with type 4 gets the search layout and its listeners. Both branches then pass
	 * linear_gold_d to leftMenuToRight.
	 */
	private void putScreenContentViewWithSearchOrNonSearchBar() {
		
	    if(Markets.bBistAll && typeOfGold == 4){
	    	
			setContentView(R.layout.activity_list_screen_with_cell_with_search);
		
			eTxt = new EditText(context);
			eTxt = (EditText) findViewById(R.id.editSearchBist);
									
			// The cursor stays hidden until the field is tapped; a tap widens it to weight 0.2 and
			// shows the cursor.
			eTxt.setCursorVisible(false);
			
			eTxt.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					editTextPosiztion(.2f);
					
					eTxt.setCursorVisible(true);		
				}
			});
			
			// Keeps the keyboard closed when the screen opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			btnCancelSearch = new Button(context);
			
			btnCancelSearch = (Button) findViewById(R.id.btnForCancel);
			
			btnCancelSearch.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Cancel clears the text, hides the cursor and keyboard and copies all of
					// myMap into myMapsearch. The rebuilt list then matches myMapsearch index for
					// index, so initMainAction reads the right row.
					editTextPosiztion(0);
					
					eTxt.setText("");
					
					eTxt.setCursorVisible(false);
					
					imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					
					imm.hideSoftInputFromWindow(eTxt.getWindowToken(), 0);
					
					myMapsearch.clear();
					
					for (Map<String, String> temp : myMap) {
						
						myMapsearch.add(temp);
					
					}
					
					listView1 = null;
					listView1 = (ListView) findViewById(R.id.listViewForDetail);
					OnCreateList(myMapsearch);
		        }
			});
					
			
			//Editexdeki yazıyı kullanıcaz
			
			eTxt.addTextChangedListener(new TextWatcher(){
			    
				@Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				    // Keeps rows whose stockCodeField contains the query in upper case, using
				    // Locale.ENGLISH, so typing "ak" keeps every code containing "AK". An empty
				    // query keeps every row.
				    myMapsearch.clear();						
							
						   for (Map<String, String> temp : myMap) {
								
							   if(temp.get("stockCodeField").indexOf(s.toString().toUpperCase(Locale.ENGLISH)) != -1){					
										
								   myMapsearch.add(temp);						
						
							}
						}
						
						listView1 = null;
						listView1 = (ListView) findViewById(R.id.listViewForDetail);
						// After this rebuild, screen positions index into myMapsearch, which is
						// the list initMainAction reads first.
						OnCreateList(myMapsearch);
				}
			
				@Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			
				@Override
			    public void afterTextChanged(Editable s) {}
			});
		
	    }
	    else {setContentView(R.layout.activity_list_screen_with_cell); }
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_gold_d);
		leftMenuToRight(ll,context);
	}
	
	
	/**
	 * Changes the search field's weight inside its LinearLayout: 0.2 while typing, 0 when the
	 * search ends. It needs eTxt, which exists only in the search layout.
	 */
	private void editTextPosiztion(float x) {
		
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) eTxt.getLayoutParams();
		layoutParams.weight=x;
		eTxt.setLayoutParams(layoutParams);			
	}

	
	 /**
	  * Caches a row's TextViews after the first inflation; fields the current cell layout lacks
	  * stay null.
	  */
	 static class DataHolder
	    {
	    	TextView txtTitle;
	    	TextView txtBuy;
	    	TextView txtSell;
	    	TextView txtDiffrance;
	    	TextView txtDate;
	    	TextView txtIntern;	    	
	    }
	    
	    /**
	     * Values shown in one list row.
	     */
	    public class datas{
	        
	    	public  datas() { }
	        
	        public datas(String title, String buy , String sell, String diffrance, String date, String intern) {
	            this.title=title;
	            this.buy = buy;
	            this.sell = sell;
	            this.diffrance = diffrance;  
	            this.date = date;
	            this.intern = intern;
	        }
	        
	        public int icon;
	        /**
	         * Meaning changes by type: for type 5, diffrance holds the ISIN text and date holds
	         * the maturity; for type 6, diffrance is the maturity text while date and intern hold
	         * the buy and sell interest.
	         */
	        public String title,buy,sell,diffrance,date,intern;
	    }

	    /**
	     * Fills the list rows with the values of {@link datas}.
	     */
	    public class WeatherAdapter extends ArrayAdapter<datas> {
	    	
	    	Context context; 
	        int layoutResourceId;     
	        /**
	         * Kept so getView can index the rows directly; it is the same array given to the
	         * superclass.
	         */
	        datas data[] = null;
	        
	        public WeatherAdapter(Context context, int layoutResourceId, datas[] data) {
	            super(context, layoutResourceId, data);
	            this.layoutResourceId = layoutResourceId;
	            this.context = context;
	            this.data = data;
	        }
	 
	        @Override
	       @SuppressLint("NewApi")
			public View getView(int position, View convertView, ViewGroup parent) {
	            
	            View row = convertView;
	            DataHolder holder = null;
	            
	            if(row == null)
	            {
	                // The cast holds because the adapter is only built with this activity as its
	                // context.
	                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	                row = inflater.inflate(layoutResourceId, parent, false);
	                
	                holder = new DataHolder();
	                
	                // View ids here must match the cell layout chosen in onHeadOfList for the same
	                // type; type 1 and the default both use the gold detail cell ids.
	                switch (typeOfGold) {
					case 1:	holder.txtTitle = (TextView)row.findViewById(R.id.textGoldBigText);
							holder.txtBuy = (TextView)row.findViewById(R.id.TextGoldBuy);
							holder.txtSell = (TextView)row.findViewById(R.id.TextGoldSell);
							
							// Bold style is applied once, at inflation; recycled rows keep it.
							APPMethods.setDoxBoldStyle(holder.txtTitle);
				    		APPMethods.setDoxBoldStyle(holder.txtBuy);
				    		APPMethods.setDoxBoldStyle(holder.txtSell);
	                break;
					case 2: holder.txtTitle = (TextView)row.findViewById(R.id.TextCurrencySembol);
		                	holder.txtBuy = (TextView)row.findViewById(R.id.TextCurranceBuy);
		                	holder.txtSell = (TextView)row.findViewById(R.id.TextCurranceSell);
		                	holder.txtDiffrance = (TextView)row.findViewById(R.id.TextCurrenceCross);
		                	
		                	APPMethods.setDoxBoldStyle(holder.txtTitle);
		                	APPMethods.setDoxBoldStyle(holder.txtBuy);
		                	APPMethods.setDoxBoldStyle(holder.txtSell);
		                	APPMethods.setDoxBoldStyle(holder.txtDiffrance);
					break;
					case 3: holder.txtTitle = (TextView)row.findViewById(R.id.textCellRepoGun);
		                	holder.txtBuy = (TextView)row.findViewById(R.id.textCellRepo1);
		                	holder.txtSell = (TextView)row.findViewById(R.id.textCellRepo2);
		                	holder.txtDiffrance = (TextView)row.findViewById(R.id.textCellRepo3);
		                	holder.txtDate = (TextView)row.findViewById(R.id.textCellRepo4);
		                	holder.txtIntern = (TextView)row.findViewById(R.id.textCellRepo5);
		                	
		                	APPMethods.setDoxBoldStyle(holder.txtTitle);
		                	APPMethods.setDoxBoldStyle(holder.txtBuy);
		                	APPMethods.setDoxBoldStyle(holder.txtSell);
		                	APPMethods.setDoxBoldStyle(holder.txtDiffrance);
		                	APPMethods.setDoxBoldStyle(holder.txtDate);
		                	APPMethods.setDoxBoldStyle(holder.txtIntern);
					break;
	                case 4: holder.txtTitle = (TextView)row.findViewById(R.id.textCellBistSembol);
	                		holder.txtBuy = (TextView)row.findViewById(R.id.textCellBistSon);
	                		holder.txtSell = (TextView)row.findViewById(R.id.textCellBistDegisim);
	                		APPMethods.setDoxBoldStyle(holder.txtTitle);
	                		APPMethods.setDoxBoldStyle(holder.txtBuy);
	                		APPMethods.setDoxBoldStyle(holder.txtSell);
					break;
	                case 5: holder.txtTitle = (TextView)row.findViewById(R.id.TextCurrencySembol);
		                	holder.txtBuy = (TextView)row.findViewById(R.id.TextCurranceBuy);
		                	holder.txtSell = (TextView)row.findViewById(R.id.TextCurranceSell);
		                	holder.txtDiffrance = (TextView)row.findViewById(R.id.TextCurrenceCross);
		                	holder.txtDate = (TextView)row.findViewById(R.id.TextCurrenceCross2);	
		                	
		                	APPMethods.setDoxBoldStyle(holder.txtTitle);
		                	APPMethods.setDoxBoldStyle(holder.txtBuy);
		                	APPMethods.setDoxBoldStyle(holder.txtSell);
		                	APPMethods.setDoxBoldStyle(holder.txtDiffrance);
		                	APPMethods.setDoxBoldStyle(holder.txtDate);
	                break;
	                case 6: holder.txtTitle = (TextView)row.findViewById(R.id.textTahvilsembol);
		                	holder.txtBuy = (TextView)row.findViewById(R.id.textTahvilbuy);
		                	holder.txtSell = (TextView)row.findViewById(R.id.textTahvilSell);
		                	holder.txtDiffrance = (TextView)row.findViewById(R.id.textTahvilout);
		                	holder.txtDate = (TextView)row.findViewById(R.id.textTahvilbuyOran);	
		                	holder.txtIntern = (TextView)row.findViewById(R.id.textTahvilsellOran);
		                	
		                	APPMethods.setDoxBoldStyle(holder.txtTitle);
		                	APPMethods.setDoxBoldStyle(holder.txtBuy);
		                	APPMethods.setDoxBoldStyle(holder.txtSell);
		                	APPMethods.setDoxBoldStyle(holder.txtDiffrance);
		                	APPMethods.setDoxBoldStyle(holder.txtDate);
		                	APPMethods.setDoxBoldStyle(holder.txtIntern);
	                break;
	                default:    
	                			holder.txtTitle = (TextView)row.findViewById(R.id.textGoldBigText);
								holder.txtBuy = (TextView)row.findViewById(R.id.TextGoldBuy);
								holder.txtSell = (TextView)row.findViewById(R.id.TextGoldSell);
								
								APPMethods.setDoxBoldStyle(holder.txtTitle);
					    		APPMethods.setDoxBoldStyle(holder.txtBuy);
					    		APPMethods.setDoxBoldStyle(holder.txtSell);
						break;
					}           
	                // The holder is stored on the row so a recycled row skips the findViewById
	                // calls.
	                row.setTag(holder);
	            }
	            else
	            {
	                holder = (DataHolder)row.getTag();
	            }
	            
	            // Safe to index by position because the array has exactly one entry per row of the
	            // list it was built from.
	            datas weather = data[position];
	            
	            holder.txtTitle.setText(weather.title);
	            holder.txtBuy.setText(weather.buy);
	            holder.txtSell.setText(weather.sell);   
	            
	            if(typeOfGold == 5){
	            	holder.txtDiffrance.setText(weather.diffrance);
	            	holder.txtDate.setText(weather.date);
	            	}else if(typeOfGold == 2){
	            		holder.txtDiffrance.setText(weather.diffrance);
	            	}else if(typeOfGold == 3){
	        			// Errors while binding type 3 columns are logged and the row is still
	        			// returned.
	        			try {
	        				holder.txtDiffrance.setText(weather.diffrance);
		                	holder.txtDate.setText(weather.date);
		                	holder.txtIntern.setText(weather.intern);
						} catch (Exception e) {
							Log.i("Gold_Screen_Repo:",e.toString());
						}
	                	}else if(typeOfGold == 6){
	                		holder.txtDiffrance.setText(weather.diffrance);
		                	holder.txtDate.setText(weather.date);
		                	holder.txtIntern.setText(weather.intern);
	                	}
	           
	            return row;
	        }
	    }
	
}
