/*
 * Shows one stock's detail screen, made of a chart of its price history, a table of its current
 * quote fields, and a button that adds it to or removes it from a stored favorites list. onCreate
 * reads the static myMapStocList and myMapHisList directly. transaction() fills these lists for
 * the code in semb using two background tasks, and sets ListScreenForGoldDetail.bLoading once both
 * have finished. onCreate charts the full history, builds the table from the first quote row and
 * wires up the Year, Month and Week buttons, each of which reloads the chart over a different
 * window. Chart and pager-dot settings are passed through static fields on Polygon and
 * PagerPoints.
 */
package com.soltatec.markets;

import ServiceHttp.GetStockHistoryList;
import ServiceHttp.GetStockList;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.HorizontalPager;
import com.soltatec.helper.PagerPoints;
import com.soltatec.helper.Polygon;
import com.soltatec.helper.RecordHelper;
import com.soltatec.listscreens.ListScreenForGoldDetail;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrentsActivity extends ClassHelpForLoading {
	Activity context=this;
	private View poly4;
	 Button  btnYear,btnMounth,btnWeek;
	/**
	 * Holds the last period button chosen. The switch in addListenerForRaidoButons reads it only
	 * once, during setup, so with the starting value 0 the Year button gets the pressed centre
	 * background.
	 */
	int iBranchAtmAll=0;
	/**
	 * Stock code shared by all instances. It is sent to both web services and starts the favorites
	 * key, so callers set it before transaction() and before this screen opens.
	 */
	public static String semb;
	 Button btnAdd;
	PagerPoints pagPoint;
	
	  View pag1;
	 private GetStockList getStocList;
		  /**
		   * Quote rows from GetStockList. Only the first row is read, both for the favorites key
		   * and for the table.
		   */
		  private static List<Map<String, String>> myMapStocList;

	  private GetStockHistoryList getStocHis;
	 /**
	  * History rows from GetStockHistoryList. Each row supplies a date (outDateField) and an
	  * amount (lastTransactionAmountField) for the chart.
	  */
	 public static List<Map<String, String>>	 myMapHisList;

	 RecordHelper recordHe;
		/**
		 * Favorites key built in onCreate as semb + "_" + the first quote row's status, e.g.
		 * "ABC_1". It stays null if the quote list is empty.
		 */
		public String str;
		public static int backscrinId;
		
	/**
	 * myMapStocList must be non-null when this runs, or the loop below throws. The chart is
	 * prepared before the button listeners are added because those listeners call
	 * poly4.invalidate(), and poly4 is only looked up inside prepareForCreatePoligonScreen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poligon_trent);
		 LinearLayout ll = (LinearLayout) findViewById(R.id.linear_trent);
			leftMenuToRight(ll, context);
		btnYear=(Button)findViewById(R.id.btnMenuYear);
		btnMounth=(Button)findViewById(R.id.btnMenuMount);
		btnWeek=(Button)findViewById(R.id.btnMenuWeek);
		APPMethods.setDoxSystemStyleForButtonText(btnYear);
		APPMethods.setDoxSystemStyleForButtonText(btnMounth);
		APPMethods.setDoxSystemStyleForButtonText(btnWeek);
		
		backButton();
		goBackToHome(context);
		   Hcontext= context;
      	   activi = this;
      		 CreateLeftMenuIfDeviceIsPad();
		    
		    Context con = getBaseContext();
		    pagPoint=new PagerPoints(con);
		    pag1=findViewById(R.id.pagerPoints);
		    
			btnAdd=(Button)findViewById(R.id.but_put_my_trents2);  
			appkeys.getClass();
			recordHe=new RecordHelper("_List");
			
			// Only the first stock entry is used for the favorites key
			for (Map<String, String> map : myMapStocList) {
				// String.valueOf turns a null semb into the text "null" rather than throwing.
				String semb2=String.valueOf(semb);
			   str = semb2 +  "_" +map.get("status") ;

				break;
			}
			
			// The label starts as remove or add depending on whether the key is already stored
			// under the "_List" record set.
			if (recordHe.REC_IsRecordedBefor(str,context)) {
				btnAdd.setText(getResources().getString(R.string.str_remove_from_your_favorites));
			 }else {
				 btnAdd.setText(getResources().getString(R.string.str_add_to_your_favorites));
			}
			
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					appkeys.getClass();
					// The stored state is checked again on every click, so the toggle follows what
					// is stored rather than the current label.
					RecordHelper recordHe=new RecordHelper("_List");

					// A stored key is removed and the label switches to add. Otherwise the key is
					// stored and the label switches to remove. Either way a LogDialogs message
					// follows.
					if (recordHe.REC_IsRecordedBefor(str,context)) {
						recordHe.REC_removeItemFromRecorde(str,context);
						btnAdd.setText(getResources().getString(R.string.str_add_to_your_favorites));
						 new LogDialogs(context).diologWork(LogDialogs.kRecordNotValid);
					} else {
						recordHe.REC_addRecordToYourTrents(str,context);
						btnAdd.setText(getResources().getString(
								R.string.str_remove_from_your_favorites));
						 new LogDialogs(context).diologWork(LogDialogs.kRecordValid);
					}
				}
			});
		    
		// Iwhich 1 charts every history row, the same window the Year button selects.
		prepareForCreatePoligonScreen(1);
		
	
		
		listViewCompare();
		addListenerForRaidoButons();
	}

	void addListenerForRaidoButons() {

// Runs once, during setup, to give the starting highlight. After that, each click sets all three
// backgrounds directly.
switch (iBranchAtmAll) {
case 0:
	btnYear
			.setBackgroundResource(R.drawable.sgm_center_pressed);
	break;
case 1:
	btnMounth
			.setBackgroundResource(R.drawable.sgm_left_pressed);
	break;
case 2:
	btnWeek
			.setBackgroundResource(R.drawable.sgm_right_pressed);
	break;

default:
	break;
}
		// Year charts the full history (Iwhich 1). invalidate() only schedules a redraw, so the
		// view draws after prepareForCreatePoligonScreen has set the new points.
		btnYear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v1) {

				btnWeek.setBackgroundResource(R.drawable.sgm_right);
				btnMounth.setBackgroundResource(R.drawable.sgm_middle);
				btnYear.setBackgroundResource(R.drawable.sgm_left_pressed);
				poly4.invalidate();
				iBranchAtmAll = 1;
				
				prepareForCreatePoligonScreen(1);
			}
		});
		// Week charts the last 8 history rows (Iwhich 3).
		btnWeek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v1) {

				btnWeek.setBackgroundResource(R.drawable.sgm_right_pressed);
				btnMounth.setBackgroundResource(R.drawable.sgm_middle);
				btnYear.setBackgroundResource(R.drawable.sgm_left);
				poly4.invalidate();
				iBranchAtmAll = 2;
				
				prepareForCreatePoligonScreen(3);
			}
		});
		// Month charts the last 32 history rows (Iwhich 2).
		btnMounth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v1) {

				btnWeek.setBackgroundResource(R.drawable.sgm_right);
				btnMounth
						.setBackgroundResource(R.drawable.sgm_center_pressed);
				btnYear.setBackgroundResource(R.drawable.sgm_left);
				poly4.invalidate();
				iBranchAtmAll = 0;
				prepareForCreatePoligonScreen(2);
			}
		});

		// Swiping stores the new page index in the static PagerPoints.IntSelection and invalidates
		// the dots view pag1 so it redraws with that page marked.
		HorizontalPager hotr = (HorizontalPager) findViewById(R.id.horizontal_pager);
		hotr.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
			@Override
			public void onScreenSwitched(final int screen) {
			
			    PagerPoints.IntSelection = screen;
			    pagPoint.refreshDrawableState(); 
			    pag1.invalidate();
			    pag1.refreshDrawableState();
			}
		});

	}

	
	/**
	 * Sets the chart sizes and loads one window of history into Polygon. Iwhich 1 takes every row,
	 * 2 the last 32 and 3 the last 8. Iwhich 0, or any other value, leaves IKey at 0, so no points
	 * and no pager sizes are set.
	 */
	void prepareForCreatePoligonScreen(int Iwhich){
		// Text size follows screen width: a 1080 px wide screen gives 1080/40 = 27. Tablets
		// replace this with height/80.
		Polygon.textSize=this.getWindowManager().getDefaultDisplay().getWidth()/40;
		
		
		if (APPMethods.isTablet(context)) {
			Polygon.CanvasH=650;
			Polygon.CanvasW=520;
			Polygon.textSize=this.getWindowManager().getDefaultDisplay().getHeight()/80;
			
		} else {
			// Phones under 1920 px tall get the smaller 320 by 250 canvas.
			if(this.getWindowManager().getDefaultDisplay().getHeight()<1920){
				Polygon.CanvasH=320;
				Polygon.CanvasW=250;
			}else{
				Polygon.CanvasH=400;
				Polygon.CanvasW=340;
			}
		}
		int fillIndex=0,i=0,Isat=0,IKey=0;
		float[] fHisList=null;
		String oldDate="";
		switch (Iwhich) {
		case 0:
			IKey=0;
			break;
		case 1:
			IKey=myMapHisList.size();
			Isat=0;
			i=0;
			break;
		case 2:
			IKey=31;
			// Isat is the index of the first row used, so the window holds IKey+1 rows. With 100
			// rows it starts at 100-31-1 = 68 and takes rows 68 to 99. With fewer than IKey+1 rows
			// Isat is negative, never equals i, and every slot stays 0.0f.
			Isat=myMapHisList.size()-IKey-1;
			break;
		case 3:
			IKey=7;
			Isat=myMapHisList.size()-IKey-1;
			break;

		default:
			break;
		}
		
		 // Slots that are never filled keep 0.0f. That happens for every slot skipped by a repeated
		 // date.
		 fHisList=new float[Iwhich==1?IKey:IKey+1];
		// poly4 is assigned on every call, so the button listeners can always call invalidate().
		poly4=findViewById(R.id.poly4);
		 
		 // Besides Iwhich 0, IKey is also 0 for case 1 when the history list is empty.
		 if(IKey!=0){ 
		// Entries with the same date as the previous one overwrite the previous slot
		for (Map<String, String> map : myMapHisList) {
   		 // Once i reaches Isat, Isat rises in step with i, so every later row is taken.
   		 if(Isat==i) {
   			 appkeys.getClass();
   			 // A row with the same date as the last stored one is dropped. The decrement here and
   			 // the increment below cancel out, so fillIndex stays put and the first amount for
   			 // that date is kept. Example: dates A, A, B fill slot 0 with A's first amount and
   			 // slot 1 with B's, and slot 2 stays 0.0f.
   			 if(oldDate.equals(map.get("outDateField"))){
   				fHisList[fillIndex]= fHisList[fillIndex];
   				fillIndex--;
   			 }else{
   				appkeys.getClass();

   				// Float.parseFloat throws if the amount is missing or not a number.
   				fHisList[fillIndex]= Float.parseFloat(map.get("lastTransactionAmountField"));
   				appkeys.getClass();

   				oldDate=map.get("outDateField");

   			 }
   			 Isat++;
   			 fillIndex++;
   		 }
   		 i++;
		}
		 Polygon.setDegrees(fHisList);

		
    	// Dot height comes from screen height: 1920 px tall gives 1920/150 = 12. The width is the
    	// full screen width.
    	PagerPoints.CanvasH=this.getWindowManager().getDefaultDisplay().getHeight()/150;
    	if (APPMethods.isTablet(context)) {
    		
    	}
    	 
	PagerPoints.CanvasW=0+this.getWindowManager().getDefaultDisplay().getWidth();
    PagerPoints.number=2;
		}
	}

	/**
	 * The quote fetch starts first, through transaction2, then the history fetch. Each
	 * onPostExecute runs on the UI thread, swaps in the service's myMap and increments sayac, so
	 * bLoading is set by whichever task finishes second.
	 */
	public void transaction() {
		 transaction2();
		 
			 new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... arg0) {
						if (myMapHisList != null) {
							myMapHisList = null;
						}

						// Until onPostExecute replaces it, any reader sees this empty list.
						myMapHisList = new ArrayList<Map<String, String>>();
						getStocHis = new GetStockHistoryList();
						getStocHis.StrinStockField = semb;
						getStocHis.callWebService();
						return null;
					}

					@Override
					 protected void onPostExecute(final Void unused) {
							myMapHisList=getStocHis.myMap;
							sayac++;
								if(sayac==2){
									ListScreenForGoldDetail.bLoading=true;
								}
						}
					}.execute();
	}

	/**
	 * Counts finished fetches. It starts at 0 and is never reset, so bLoading is set only when
	 * this instance's first pair of fetches completes.
	 */
	private int sayac=0;
	/**
	 * Same pattern as the history fetch, applied to the quote list. It also counts toward sayac.
	 */
	public void transaction2()
	{
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				if (myMapStocList != null) {
					myMapStocList = null;
				}

				myMapStocList = new ArrayList<Map<String, String>>();
				getStocList = new GetStockList();
				getStocList.StrstockCodeField = semb;
				getStocList.callWebService();
				return null;
			}

			@Override
			 protected void onPostExecute(final Void unused) {

					myMapStocList=getStocList.myMap;
					sayac++;
						if(sayac==2){
							ListScreenForGoldDetail.bLoading=true;
						}
				}
			}.execute();
	
	}
	
	/**
	 * One table row: a label and its formatted value.
	 */
	public class Cell {
		public String title, Answer;
		public int icon;
		public Cell(){}
		public Cell(String title, String Answer){
			super();
			this.title = title;
			this.Answer = Answer;
			}
	  }
	/**
	 * Builds the 11-row quote table from the first quote row only. If the list is empty, what
	 * stays an array of 11 nulls. getView then throws a NullPointerException on each row, its
	 * catch blocks swallow it, and 11 blank rows appear.
	 */
	private void listViewCompare(){
		
		Cell[] what=new Cell[11];
		String aOFF="",base="",ceiling="",change="",lastTransaction="",closing="",
				difference="",highest="",lowest="",lastBuy="",lastSell="";
		 for(Map<String, String> map : myMapStocList) {
	
			 aOFF=map.get("aOFField");
			 base=map.get("baseField");
			 ceiling=map.get("ceilingField");
			 change=map.get("changeField");
			 lastTransaction=map.get("lastTransactionField");
			 closing=map.get("closingField");
			 difference=map.get("differenceField");
			 highest=map.get("highestField");
			 lowest=map.get("lowestField");
			 lastBuy=map.get("lastBuyField");
			 lastSell=map.get("lastSellField"); 
			
 String[] IDs	={ getResources().getString(R.string.str_aOFF),
 getResources().getString(R.string.str_base),
 getResources().getString(R.string.str_ceiling),
 "% "+getResources().getString(R.string.str_change),
 getResources().getString(R.string.str_last_transaction),
 getResources().getString(R.string.str_closing_before),
 getResources().getString(R.string.str_difference),
 getResources().getString(R.string.str_highest),
 getResources().getString(R.string.str_lowest),
 getResources().getString(R.string.str_last_buy),
  getResources().getString(R.string.str_last_sell),};
 	 		 
	 
 			 
 			 
 	         	ArrayList<Cell> listDetailsCompare = new ArrayList<Cell>(); 

			 // Labels and values line up because each add takes IDs[++i], with i running from 0 to
			 // 10 in the same order as the IDs array.
			 int i = -1;					 
			 
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(aOFF)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(base)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(ceiling)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(change)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(lastTransaction)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(closing)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(difference)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(highest)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(lowest)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(lastBuy)));
			 appkeys.getClass();
			listDetailsCompare.add(new Cell(IDs[++i],APPMethods.currencyConversionType(lastSell)));

			 what = listDetailsCompare.toArray(new Cell[listDetailsCompare.size()]); 
   		 		break;
		 }
		 
		 
		 
		 
        Cell weather_data[] = what;
    
        WeatherAdapter adapter = new WeatherAdapter(this,R.layout.cell_for_list_detay, 
        weather_data);
        
        ListView listView1 = (ListView)findViewById(R.id.listViewForMarketsDetail);
        
        listView1.setAdapter(adapter);
        listView1.setOnItemClickListener(new ListView.OnItemClickListener() {
        	@TargetApi(12)
			@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
        	{
        	}
        	   });
        
	}
	
	/**
	 * View holder kept in each row's tag so that reused rows skip findViewById.
	 */
	static class WeatherHolder
    {
        TextView txtTitle;
        TextView txtAnswer;
    }
 
    public class WeatherAdapter extends ArrayAdapter<Cell>
    {
        Context context; 
        int layoutResourceId;    
        Cell data[] = null;
       
        public WeatherAdapter(Context context, int layoutResourceId, Cell[] data) 
        {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        /**
         * Reuses convertView when one is passed and inflates cell_for_list_detay only for new
         * rows. If a title or value is null, that TextView keeps whatever text the recycled row
         * already had.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View row = convertView;
            WeatherHolder holder = null;
           
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
               
                holder = new WeatherHolder();
                holder.txtTitle = (TextView)row.findViewById(R.id.TextCellForDetaySembol);
                holder.txtAnswer = (TextView)row.findViewById(R.id.TextCellForDetayCevap);
               
                row.setTag(holder);
            }
            else
            {
                holder = (WeatherHolder)row.getTag();
            }
           
            Cell weather = data[position];
            try{
	            if(weather.title!=null){
	                holder.txtTitle.setText(weather.title);
	            }
             }
            catch(NullPointerException e)
            {
            }
            try{
	             if(weather.Answer!=null){
		                holder.txtAnswer.setText(weather.Answer); 
		             }
             }
             catch(NullPointerException e)
             {
             }
           
            
           
            return row;
        }
    }
	
	@Override
	public void initDontThingOfMe() {
	
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Inflates the calculation menu. Returning true shows it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calculation, menu);
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	
	/**
	 * The on-screen back button first runs onBackPressed, which also calls finish(), and then the
	 * base handler.
	 */
	@Override
	public void initBackButtonAction() {
		onBackPressed();
		 super.initBackButtonAction();
	}
	@Override
	public void initMainAction() {
		
	}
}
