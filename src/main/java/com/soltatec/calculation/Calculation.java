/*
 * Loads the list data for one calculation category and publishes it through static fields of
 * ListScreen. transaction1 picks a loader by category number. Most loaders clear
 * ListScreen.bLoading, fetch on an AsyncTask background thread, then on the main thread store rows
 * in ListScreen.myMap or myMapPro and set bLoading back to true. The deposit category fills
 * ListScreen.values at once instead. Credit and product rows are cached in HelpStaticHashMaps and
 * fetched only while that cache is null.
 */
package com.soltatec.calculation;

import ServiceHttp.GetCreditList;
import ServiceHttp.GetDetailGoldList;
import ServiceHttp.GetFundList;
import ServiceHttp.GetFxRateList;
import ServiceHttp.GetProductServicePaymentList;
import ServiceHttp.HelpStaticHashMaps;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ralririx.mobile.R;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreen;

import java.util.ArrayList;
import java.util.Map;

public class Calculation extends ClassHelpForLoading {
	/**
	 * Selection path shared with CalculationProAndPay, which reads slot 0 as the category (4 means
	 * products) and stores later chosen positions in slots 2 and 3.
	 */
	public static int[] index = new int[6];
	private GetCreditList getCreList;
	private GetFxRateList getFx;
	private GetFundList getFundList;
	private GetProductServicePaymentList getPro;
	private GetDetailGoldList getDetailGold;
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
           

    }  
   
    /**
     * The index parameter hides the static index array here. intListTransaction becomes 22 as soon
     * as a loader starts, before any fetch finishes; an index outside 0..5 starts nothing but
     * still sets it.
     */
    public void transaction1(int index, Context cont) {
		switch(index)
		{
			case 0:// Interest Rate
    			trans1getCredidtList();
				break;
			case 1://getDepositList
				trans1getDepositList();
				break;
			case 2:// Bank´s selling/buying rates 
				trans1getFXList();
				break;
			case 3://Insurance fund
				trans1getFundList();
				break;
			case 4://Product, Services and Payment
				trans1getProductList();
				break;
			case 5://Gold Price
				trans1goldPrice();
				break;
		}
		ListScreen.intListTransaction = 22;
	} 

	/**
	 * Stores the labels first and only then sets bLoading, the flag each loader clears before
	 * fetching.
	 */
	public void endJob(String[] str)
	{		
		ListScreen.values = str;
		ListScreen.bLoading = true;
	}
	
	private void trans1getCredidtList()//Interest Rate
	{				
		ListScreen.bLoading = false;
		
		if(getCreList != null) {getCreList = null;} 
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				// Skips the request when an earlier call already filled the shared credit cache,
				// so a repeat selection reuses those rows.
				if(HelpStaticHashMaps.myMapCreditList==null)
				{
					getCreList = new GetCreditList();
					
					getCreList.callWebService();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				int i =0;

				// If the fetch leaves myMapCreditList null, an empty list is published instead.
				if (HelpStaticHashMaps.myMapCreditList == null) {
					endJob(new String[0]);
					return;
				}
				String[] StrlistCredids = new String[HelpStaticHashMaps.myMapCreditList.size()]; 
				ListScreen.myMap = HelpStaticHashMaps.myMapCreditList;

				
				// Each row contributes its credit type name as a label in list order, so three
				// rows give a three-element array.
				for (Map<String, String> map : HelpStaticHashMaps.myMapCreditList) {  
					StrlistCredids[i] = map.get(appkeys.creditTypeNameField); i++;}

				endJob(StrlistCredids);
			}
			
		}.execute();
		
		
	} 
	
	private void trans1getFXList()//Bank´s selling/buying rates
	{
		ListScreen.bLoading = false;
		
		if(getFx != null) {getFx = null;} 
		getFx = new GetFxRateList();
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				getFx.callWebService();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// If the fetch leaves myMap null, an empty list is published instead.
				if (getFx.myMap == null) {
					getFx.myMap = new ArrayList<Map<String, String>>();
				}
				// The array is sized to the row count but its slots stay null; the rows reach
				// ListScreen only through myMap.
				String[] StrlistCredids = new String[getFx.myMap.size()]; 
				ListScreen.myMap = getFx.myMap;
				
				endJob(StrlistCredids);
			}
			
		}.execute();
	}
    
	private void trans1getDepositList()//getDepositList
	{	
		
		// Runs synchronously and leaves bLoading and myMap untouched; both labels come from string
		// resources.
		ListScreen.values = new String[]{ListScreen.getAppContext().getString(R.string.str_calculation_deposit_interest_interest_rates),
				ListScreen.getAppContext().getString(R.string.str_calculation_deposit_interest_calculator)
				};
	}
	
	private void trans1getFundList()//Insurance fund
	{	
		ListScreen.bLoading = false;
	
		if(getFundList != null) {getFundList = null;} 
		getFundList = new GetFundList();

		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				getFundList.callWebService();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// If the fetch leaves myMap null, an empty list is published instead.
				if (getFundList.myMap == null) {
					getFundList.myMap = new ArrayList<Map<String, String>>();
				}
				String[] StrlistCredids = new String[getFundList.myMap.size()]; 
				ListScreen.myMap= getFundList.myMap;

				endJob(StrlistCredids);
			}
			
		}.execute();
	}

	private void trans1getProductList()//Product, Services and Payment
	{	 
		ListScreen.bLoading = false;
		
		if(getPro != null) {getPro = null;} 
		getPro = new GetProductServicePaymentList();
		
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Reuses cached product rows when present; onPostExecute publishes the cache as it
				// stands and does not call endJob, so ListScreen.values is unchanged.
				if(HelpStaticHashMaps.myMapProduct==null)
				{
					getPro.callWebService();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				ListScreen.myMapPro=HelpStaticHashMaps.myMapProduct;
				
				ListScreen.bLoading = true;
			}
			
		}.execute();
	} 
	
	private void trans1goldPrice() 
	{	 
		ListScreen.bLoading = false;
	
		if(getDetailGold != null) {getDetailGold = null;} 
		getDetailGold = new GetDetailGoldList();
            
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				getDetailGold.callWebService();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// No empty-list fallback is applied here, so a null result is published as is.
				ListScreen.myMap= getDetailGold.myMap;
				
				ListScreen.bLoading = true;
			}
			
		}.execute();
	}
	
	@Override protected void onPause() {
		super.onPause();
    	// Closes the activity whenever it leaves the foreground; fetches already started still
    	// complete and write to ListScreen.
    	finish();
	}

	@Override
	public void initDontThingOfMe()
	{}

	@Override
	public void initMainAction()
	{}


}
