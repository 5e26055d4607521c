/*
 * Fills the static fields that ListScreen reads for the markets menu. transaction1 puts eight
 * localized menu labels into ListScreen.values when the menu code is 1, and it always sets
 * intListTransaction to 12. transaction2 loads the data for a chosen item on a background task.
 * Back on the UI thread it points ListScreen.myMap at the matching result, sets bLoading back to
 * true and sets intListTransaction to 13. Item 5 instead swaps in two free-market labels with no
 * download.
 */
package com.soltatec.markets;

import ServiceHttp.GetEuroBondList;
import ServiceHttp.GetStocBistList;
import ServiceHttp.GetStockNameList;
import ServiceHttp.GetTreasuryBillInterestRateList;
import ServiceHttp.HelpStaticHashMaps;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ralririx.mobile.R;
import com.soltatec.listscreens.ListScreen;

public class Markets extends Activity {

	private GetStocBistList getStocBist;
	private GetTreasuryBillInterestRateList getTre;
	private GetEuroBondList getEuro;
	private GetStockNameList getStocName;
	final Context context = this;
	public static int[]index = new int[5];
	/**
	 * True after item 0, the full stock-name list, was shown, and false after items 1 to 4; items
	 * 6 and 7 leave it as it was.
	 */
	public static Boolean bBistAll = false;
	public Markets(){
	}
	
	public void transaction1(int txtLeftMenuManagement){		

		
		if(txtLeftMenuManagement==1){
			
			ListScreen.values = new String[]{ListScreen.getAppContext().getResources().getString(R.string.str_bist_delayed),
							 ListScreen.getAppContext().getResources().getString(R.string.str_rising_bist),
							 ListScreen.getAppContext().getResources().getString(R.string.str_fallin_bist),
							 ListScreen.getAppContext().getResources().getString(R.string.str_rising_warrants_bist),
							 ListScreen.getAppContext().getResources().getString(R.string.str_falling_warrants_bist),
							 ListScreen.getAppContext().getResources().getString(R.string.str_free_market),
							 ListScreen.getAppContext().getResources().getString(R.string.str_bills_bills),
							 ListScreen.getAppContext().getResources().getString(R.string.str_eurobonds)
			};
			// valuesi refers to the same array, so a later reassignment of values, as
			// freeMarketFill does, leaves valuesi on these eight labels.
			ListScreen.valuesi = ListScreen.values;
		}
		ListScreen.intListTransaction= 12;
	}

	
	public void transaction2(int txtLeftMenuManagement,final int selectedIndex){
		
		// Items 0 to 4, 6 and 7 download only under menu code 1; item 5 reaches the else branch
		// under any menu code, and other items do nothing.
		if((txtLeftMenuManagement==1 ) && (selectedIndex<5 || selectedIndex==7 || selectedIndex==6 || selectedIndex==0 )){
			ListScreen.bLoading = false;
		  	new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					if(selectedIndex==7)
					//Avro list olacak.
					{
						getEuro = new GetEuroBondList();
					  	getEuro.callWebService();
					}else if(selectedIndex==6)
					{
						getTre = new GetTreasuryBillInterestRateList();
					  	getTre.callWebService();
					}else if(selectedIndex ==0)
					//burasi tum symbollerin listi olacak.
					{
						
						// The stock-name list lives in HelpStaticHashMaps and is fetched only
						// while that map is null, so opening item 0 again reuses it.
						if(HelpStaticHashMaps.myMapStockNameList == null)
						{
							getStocName = new GetStockNameList();
							getStocName.callWebService();
						}						
					}
					else
					{
						getStocBist = new GetStocBistList();
						getStocBist.callWebService();	
					}	

					
					return null;
				}
				
				protected void onPostExecute(Void result) {
					
					// Items 1 to 4 all read one GetStocBistList result; e.g. item 3 takes its
					// myMapWUp map.
					if(selectedIndex==7){
						ListScreen.myMap=getEuro.myMap;
					}
					else if(selectedIndex==6){
						ListScreen.myMap=getTre.myMap;
					}
					else if(selectedIndex==0){
						ListScreen.myMap=HelpStaticHashMaps.myMapStockNameList;
						bBistAll = true;
					}
					else if(selectedIndex==1){
						ListScreen.myMap=getStocBist.myMapUp;
						bBistAll = false;
					}
					else if(selectedIndex==2){
						ListScreen.myMap=getStocBist.myMapDown;
						bBistAll = false;
					}
					else if(selectedIndex==3){
						ListScreen.myMap=getStocBist.myMapWUp;
						bBistAll = false;
					}
					else if(selectedIndex==4){
						ListScreen.myMap=getStocBist.myMapWDown;
						bBistAll = false;
					}
				
				
					// Set after myMap is assigned, so code that sees 13 finds the new map in
					// place.
					ListScreen.bLoading = true;
					ListScreen.intListTransaction=13;
				}
			}.execute();

		}else if(selectedIndex == 5){
			freeMarketFill();
		}
	}
	
	private void freeMarketFill(){
		ListScreen.values = new String[]{ListScreen.getAppContext().getResources().getString(R.string.str_internet_banking_currency_exchange_rates),
							ListScreen.getAppContext().getResources().getString(R.string.str_gold_price),
		};

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.finish();
	}
	
}
