/*
 * Shows a one-column list of labels that the previous screen left in the static values, with rows
 * in myMap, and turns a tap on a row into the next step of a campaign, market, calculation or
 * personal-page flow. onCreate snapshots intListTransaction, values and myMap, CreateList builds
 * the adapter, and AllTransactionControls routes each tap by that snapshot. Handlers that need
 * server data record the choice in static index arrays of Campaign, Markets or Calculation, set
 * inttrans2, show the loading dialog and start a request. onListOpen later maps inttrans2 and
 * inttrans to the screen to open. Many handlers open another ListScreen after calling into those
 * classes, so each new ListScreen reads whatever statics were set before it starts.
 */
package com.soltatec.listscreens;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralririx.mobile.R;
import com.soltatec.calculation.Calculation;
import com.soltatec.calculation.CalculationProAndPay;
import com.soltatec.campain.Campaign;
import com.soltatec.campain.CampainWebScreen;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.ListCellAdapter;
import com.soltatec.helper.ListCellData;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.markets.Markets;
import com.soltatec.markets.MyPage;
import com.soltatec.markets.MyPageAddProductList;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.MidAppConst;
import com.soltatec.vakifbankandroid.forms.formDeposit1;
import com.soltatec.vakifbankandroid.forms.formDeposit2;
import com.soltatec.vakifbankandroid.forms.formKrediCalculation;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ListScreen extends ClassHelpForLoading {
	
	/**
	 * Id passed to showDialog and dismissDialog for the loading dialog; it is the only managed
	 * dialog id used here.
	 */
	private final static int DIALOG_LOADING = 0;
	Context context = this;

    private static Methods methods = Methods.INSTANCE;
    
	/**
	 * Rows for the next list, copied in onCreate; CalculationSelectedIndex1 reads loan limits from
	 * the copy by row position.
	 */
	public static List<Map<String, String>> myMap = new ArrayList<Map<String, String>>();
	public static List<Map<String, Map>> myMapPro = new ArrayList<Map<String, Map>>();
	public static Map<String, Map> Map2 = new HashMap<String, Map>();
	public static Map<String, Map> Map3 = new HashMap<String, Map>();
	public static Map<String, String> Map4 = new HashMap<String, String>();
	public static Map<String, String> MapWeb = new HashMap<String, String>();
	/**
	 * Labels for the next list; each ListScreen clones them in onCreate and builds one row per
	 * entry, so they must be set before the activity starts.
	 */
	public static String[] values;
	public static String[] values0, values1, values2, values3, valuesi;
	public static ListCellAdapter adapter;
	/**
	 * Transaction code for the next list; onCreate copies it into inttrans, which picks the tap
	 * handler, and CreateList uses it to look up row icons.
	 */
	public static int intListTransaction;
	/**
	 * Follow-up code set by the handlers before a load; onListOpen passes it with inttrans to
	 * OnListOpen to choose the screen opened once loading ends.
	 */
	public static int inttrans2;
	public static ListView listView1;
	Boolean bWithRess ;
	public static Object obj;
	/**
	 * inttrans, screenValues and screenMap are per-instance copies taken in onCreate, so taps here
	 * keep their meaning after another screen overwrites the statics.
	 */
	private int inttrans;
	private String[] screenValues;
	private List<Map<String, String>> screenMap;
	/**
	 * When true, the next ListScreen taps its own first row and closes; see
	 * ProductAndPaymantJumpToNextScreenIfThisOneSame.
	 */
	public static Boolean bAlone = false;
	public static int IntAlone = 0;
	/**
	 * Set in onCreate to the most recently created ListScreen; getAppContext depends on it.
	 */
	static ListScreen currentInstance;
	 /**
	  * Result dialog content, inflated once in onCreate and reused for every product result that
	  * ProductAndPaymantResultList shows.
	  */
	 View checkBoxView;
	 /**
	  * The product result dialog currently shown, or null; it is dismissed on pause, on back and
	  * before a new one is built.
	  */
	 Dialog pdialog;
	 private AppData appData = AppData.INSTANCE;
	
	/**
	 * Precondition: a ListScreen has been created, otherwise currentInstance is null and this call
	 * throws.
	 */
	public static Context getAppContext() {
        return currentInstance.getApplicationContext();
    }
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentInstance = this; 
		 checkBoxView = View.inflate(this, R.layout.dialog_result, null);
		setContentView(R.layout.list_activity);
		LinearLayout ll = (LinearLayout) findViewById(R.id.listlinear);
		leftMenuToRight(ll, context);
		APPMethods.IWINumber = 0;
		inttrans = intListTransaction;
		try{
			// A null values, or any failure while building the list, is only logged; the screen
			// then opens without rows, and the back, home and menu setup below still runs.
			screenValues = values.clone();
			if(myMap != null) screenMap = new ArrayList<Map<String, String>>(myMap);
			if(values.length > 0)
			CreateList();
		}catch(Exception e){
			Log.i("Error", e.toString());
		}
		
		backButton();
		goBackToHome(context);
		Hcontext = context;
		activi = this;
		CreateLeftMenuIfDeviceIsPad();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	/**
	 * Once bLoading is true, the loading dialog is closed and OnListOpen turns the pair
	 * (inttrans2, inttrans) into a code: 1 opens another ListScreen, 2 the gold detail screen and
	 * 5 the campaign web screen, while any other code opens nothing.
	 */
	@Override
	public void onListOpen()
	{
		if(bLoading)
		{
			dismissDialog(DIALOG_LOADING);
			OnListOpen onOpen = new OnListOpen();
			switch(onOpen.onListOpener(inttrans2, inttrans)){
			case 1:
				Intent intent = new Intent(context, ListScreen.class);
				context.startActivity(intent);
				break;
			case 2:
				// With no detail rows, the treasury prices message is shown instead of an empty
				// detail screen.
				if(ListScreenForGoldDetail.myMap.size()> 0)
				{
					// only the first entry decides which screen or message is shown
					for(Map<String, String> map:ListScreenForGoldDetail.myMap)
					{
						Intent intent2 = new Intent(context, ListScreenForGoldDetail.class);
						try{
						// Status 02 and 00 show a message and keep the user on this screen; any
						// other status opens the detail screen.
						if(map.get("transactionStatusField").equals("02"))
						{
							LogDialogs log= new LogDialogs(context);
							log.dialogWorkWithMessage(getResources().getString(R.string.str_eurobonds_are_not_salable));
						}else if (map.get("transactionStatusField").equals("00"))
						{
							LogDialogs log= new LogDialogs(context);
							log.dialogWorkWithMessage(getResources().getString(R.string.str_treasury_prices_have_not_been_determined));
						}
						else {
							context.startActivity(intent2);
						}
						}catch (NullPointerException e) {
							// If the status field is absent, get returns null and equals throws,
							// so the detail screen opens as it does for any other status.
							context.startActivity(intent2);
						}
						break;
					}
				}else
				{
					LogDialogs log= new LogDialogs(context);
					log.dialogWorkWithMessage(getResources().getString(R.string.str_treasury_prices_have_not_been_determined));
				}
				break;
			case 5:
				 intent = new Intent(context, CampainWebScreen.class);
				context.startActivity(intent);
				break;
			}
		}else
			DelayForLoading();
	}
	/**
	 * Builds one cell per label. Row icons come from APPMethods.bringRightImageAdress for this
	 * transaction code; when it returns null, every row uses the same calculation icon and the
	 * layout without image. A non-null icon array must hold at least values.length entries, or
	 * itRes[k] fails.
	 */
	private void CreateList() {
		
		int[] itRes = null;
		bWithRess =  false;
		if(APPMethods.bringRightImageAdress(intListTransaction) == null)
			bWithRess = false;
		else  {
			itRes = APPMethods.bringRightImageAdress(intListTransaction);
			bWithRess = true;
		}
		if(intListTransaction == 21)
		{
			// Labels of the first calculation list (code 21) are kept in valuesi.
			valuesi = values;
		}
        ListCellData[] what = new ListCellData[values.length];
        for(int k = 0;k != values.length;k++) {
        	if(!bWithRess)
				 what[k] =  new ListCellData(R.drawable.calculation_currency, values[k]);
        	else  what[k] = new ListCellData(itRes[k], values[k]);
        }
        if(!bWithRess)
        	 adapter = new ListCellAdapter(this, 
        			R.layout.cell_for_common_list_without_image, what);
        else adapter = new ListCellAdapter(this, 
        			R.layout.cell_for_cammon_list, what);
        adapter.bWithRess = bWithRess;
        listView1 = (ListView) findViewById(R.id.listView1);
        listView1.setAdapter(adapter);
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			 
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// Taps are routed by inttrans, the code captured when this screen was created.
					AllTransactionControls(position);
			}
        });
        // Runs after the listener is set, because the simulated tap in that method goes through
        // it.
        ProductAndPaymantJumpToNextScreenIfThisOneSame();
	}
	
	/**
	 * Codes without a case, for example 2, ignore taps. Codes 23 and 24 store the position as the
	 * third or fourth campaign index and open a new ListScreen at once, without the loading
	 * dialog.
	 */
	public void AllTransactionControls(int position){
		switch (inttrans) {
		case 1://Kampanyalar İlk transaction1
			CampainSelected(position);
			break;
		case 3://Kampanyalar İlk transaction2
			CampainSelected2(position);
			break;
		case 4://Kampanyalar İlk transaction3
			CampainSelected3(position);
			break;
		case 11://Piyasalar İlk transaction1
			MarketInformationSelectedIndex1(position);
			break;
		case 12://Piyasalar İlk transaction2
			MarketInformationSelectedIndex2(position);
			break;
		case 13://Piyasalara bilgi
			MarketInformationFreeMarket(position);
			break;	
		case 21://Hesaplama İlk i indexler -> seconlist
			CalculationIndex1(position);
			break;
		case 22://Hesaplamaİkinci i
			CalculationSelectedIndex1(position);
			break;
		case 23://Hesaplama ürünler ödemeler 1
			Campaign.index[2] = position;
			CalculationProAndPay.ProuctAndPaymantIndex2(position);
			Intent intent = new Intent(context, ListScreen.class);
			context.startActivity(intent);
			break;
		case 24://Hesaplama ürünler ödemeler 2
			Campaign.index[3] = position;
			CalculationProAndPay.ProuctAndPaymantIndex3(position);
			intent = new Intent(context, ListScreen.class);
			context.startActivity(intent);
			break;
		case 25://Hesaplama Ürün ödeme liste
			ProductAndPaymantResultList(position);
			break;
		case 31:
		{
			MyPage.index[0] = position;
			intent = new Intent(context, MyPageAddProductList.class);
			context.startActivity(intent);
		}
			break;
		}
	}
	/**
	 * Row 0 requests calculation index 2 with inttrans2 1, and row 1 requests index 5 with
	 * inttrans2 4. Any other row keeps the previous Calculation.index[0] and inttrans2 and
	 * requests those again.
	 */
	private void MarketInformationFreeMarket(int position) {
		Calculation cal = new Calculation();
		if(position == 0)
		{
			Calculation.index[0] = 2;
			inttrans2 = 1;
		}
		else if (position == 1) {
			Calculation.index[0] = 5;
			inttrans2 = 4;
		}
		// When offline, only a short connection-error toast is shown and nothing is requested.
		if(isOnline()) {
			showDialog(DIALOG_LOADING);
			cal.transaction1(Calculation.index[0], context);
			DelayForLoading();
		}
		else Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
	}
	/**
	 * The tapped row becomes Calculation.index[0]. Rows 0, 2 and 3 load data first with inttrans2
	 * 0, 1 and 3 and need a connection. Row 1 calls transaction1 without the online check and
	 * opens the next list directly. Row 4 loads with inttrans2 6, and rows above 4 do nothing.
	 */
	private void CalculationIndex1(int position) {
		Calculation cal = new Calculation();
		Calculation.index[0] = position;
		if(Calculation.index[0] == 0)
		{
			inttrans2 = 0;
			if(isOnline()) {
				showDialog(DIALOG_LOADING);
				cal.transaction1(Calculation.index[0], context);
				DelayForLoading();
			}
			else Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
		}else if(Calculation.index[0] == 2)
		{
			inttrans2 = 1;
			if(isOnline()) {
				showDialog(DIALOG_LOADING);
				cal.transaction1(Calculation.index[0], context);
				DelayForLoading();
			}else Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
		}else if(Calculation.index[0] == 1)
		{
			cal.transaction1(Calculation.index[0], context);
			Intent intent = new Intent(context, ListScreen.class);
			context.startActivity(intent);	
		}else if(Calculation.index[0] == 3)
		{
			inttrans2 = 3;
			if(isOnline()) {
				showDialog(DIALOG_LOADING);
				cal.transaction1(Calculation.index[0], context);
				DelayForLoading();
			}else Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
		}else if(Calculation.index[0] == 4)
		{
			inttrans2 = 6;
			if(isOnline()) {
				showDialog(DIALOG_LOADING);
				cal.transaction1(Calculation.index[0], context);
				// Only this branch resets bLoading before polling, so onListOpen keeps waiting
				// until the load started just above sets it again.
				bLoading = false;
				DelayForLoading();
			}
			else Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Acts only after the first market list chose row 1 (Markets.index[0] == 1); with any other
	 * first choice a tap does nothing. Row 5 fetches and opens the next list with code 13 at once.
	 * Rows 0 to 4, 6 and 7 fetch, show the loading dialog and poll. Rows 8 and up only show the
	 * connection-error toast, and no branch runs when offline.
	 */
	private void MarketInformationSelectedIndex2(int position) {
		Markets mar = new Markets();
		Markets.index[1] = position;
		if(Markets.index[0] == 1)
		{
			Markets.index[2] = position;
			inttrans2 = 13;
			if(isOnline()) 
				{
					if(position >= 5 && position != 7 && position != 6)
					{
						if(position == 5){
							mar.transaction2(Markets.index[0], Markets.index[1]);
							intListTransaction = 13;
							Intent intent = new Intent(context, ListScreen.class);
							context.startActivity(intent);
						}
						else
						Toast.makeText(getApplicationContext(),
		                        getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
					}else {
						mar.transaction2(Markets.index[0], Markets.index[1]);
						// inttrans2 is set to 7 and then overwritten for row 6 and rows below 5;
						// for example row 3 ends at 13, row 6 at 8 and row 7 stays 7.
						inttrans2 = 7;
						showDialog(DIALOG_LOADING);
						if(position == 6)inttrans2 = 8;
						else if(position < 5) inttrans2 = 13;
						DelayForLoading();
					}
				}
		}
		
	}
	/**
	 * Row 0 opens MyPage. Any other row is stored as Markets.index[0], which
	 * MarketInformationSelectedIndex2 reads later, and transaction1 runs before the next
	 * ListScreen opens.
	 */
	private void MarketInformationSelectedIndex1(int position) {
		Markets mar = new Markets();
		Markets.index[0] = position;
		if(Markets.index[0] == 0)
		{
			Intent intent = new Intent(context, MyPage.class);
			context.startActivity(intent);	
		}else 
		{
			mar.transaction1(Markets.index[0]);
			Intent intent = new Intent(context, ListScreen.class);
			context.startActivity(intent);
		}
		
	}
	
	/**
	 * Stores the row as Campaign.index[0]. When online it shows the loading dialog, starts the
	 * first campaign request and polls, and onListOpen then opens the result.
	 */
	private void CampainSelected(int position){
		try{
			Campaign cam = new Campaign();
			Campaign.index[0] = position;
			if(isOnline()) {
				showDialog(DIALOG_LOADING);
				cam.transaction1(Campaign.index[0]);
				DelayForLoading();
			}
			else {
				Toast.makeText(getApplicationContext(),
	                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
				 }
		}catch (Exception e) {
			// On a failure, a "missing parameter" message is shown through this screen's context.
			LogDialogs logDialogs = new LogDialogs(context);
			logDialogs.dialogWorkWithMessage(getResources().getString(R.string.str_missing_parametre));
		}
		
	}
	/**
	 * Follows the CampainSelected flow for the second campaign level with transaction2; its error
	 * message reads resources through getAppContext.
	 */
	private void CampainSelected2(int position){
		try{
			Campaign cam = new Campaign();
			Campaign.index[0] = position;
			if(isOnline()) {
				showDialog(DIALOG_LOADING);
				cam.transaction2(Campaign.index[0]);
				DelayForLoading();
			}else {
				Toast.makeText(getApplicationContext(),
	                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
				 }
		}catch (Exception e) {
			 LogDialogs logDialogs = new LogDialogs(context);
				logDialogs.dialogWorkWithMessage(getAppContext().getResources().getString(R.string.str_missing_parametre));
		}
		
	}
	/**
	 * Third campaign level; it passes position itself, which equals the stored Campaign.index[0].
	 */
	private void CampainSelected3(int position){
		try{
		Campaign cam = new Campaign();
		Campaign.index[0] = position;
		if(isOnline()) {
			showDialog(DIALOG_LOADING);
			cam.transaction3(position);
			DelayForLoading();
		}else {
			Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.str_err_internet_connection_err), Toast.LENGTH_SHORT).show();
			 }
		}catch (Exception e) {
			LogDialogs logDialogs = new LogDialogs(context);
			logDialogs.dialogWorkWithMessage(getResources().getString(R.string.str_missing_parametre));
		}
	}
	/**
	 * The tap is handled by the first choice in Calculation.index[0]. Loans (0) open the loan form
	 * with the tapped label and that row's limits and then close this screen. Products and
	 * payments (4) advance CalculationProAndPay and open the next list. Deposits (1) open the
	 * first deposit form for row 0 and the second for any other row, and other first choices do
	 * nothing.
	 */
	private void CalculationSelectedIndex1(int position) {
		Calculation.index[1] = position;
		if(Calculation.index[0] == 0)//Krediler
		{
			Intent intent = new Intent(context, formKrediCalculation.class);
			// screenValues is used rather than values, because the static may already hold another
			// list's labels.
			formKrediCalculation.selectedName = screenValues[position];
			int i =0;
			// The rows copied in onCreate are lined up with the copied labels by position, so row
			// `position` holds the loan limits passed to the form.
			for(Map<String, String> map: screenMap)
			{
				// If screenMap has fewer than position + 1 rows, the loop ends without opening the
				// form.
				if(i == position)
				{
					intent.putExtra("EX_VADE_MAX", map.get("maturityPeriodTopField"));
					intent.putExtra("EX_VADE_MIN", map.get("maturityPeriodBottomField"));
					intent.putExtra("EX_MIK_MAX", map.get("maxCreditAmountField"));
					intent.putExtra("EX_ODE_MAX", map.get("maxGracePeriodField"));
					intent.putExtra("EX_TYPE", map.get("creditTypeField"));
					intent.putExtra("EX_MONY_TYPE", map.get("paymentTypeField"));
					intent.putExtra("EX_INSUR", map.get("insuranceFlagField"));
					intent.putExtra("EX_MIK_MIN", map.get("minCreditAmountField"));
					context.startActivity(intent);
					// This list is finished after the loan form starts, so back from the form does
					// not return to it.
					finish();
					break;
				}
				i++;
			}
		}else if (Calculation.index[0] == 4)//Ürünler ve Ödemeler
		{
			CalculationProAndPay.ProuctAndPaymantIndex1(position);
			Intent intent = new Intent(context, ListScreen.class);
			context.startActivity(intent);
		}else if (Calculation.index[0] == 1)//Vadeli Mevduatlar
		{
			if(Calculation.index[1] == 0)//Vadeli mevduat
			{
				Intent intent = new Intent(context, formDeposit1.class);
				context.startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(context, formDeposit2.class);
				context.startActivity(intent);	
			}
		}
		
			
	}
	/**
	 * Shows a product's terms in a dialog. Values come from Map4 under a field name plus the row
	 * number; for row 2 the keys are minimumAmountField2, maximumRateField2, tarih2 and so on.
	 * Each call reuses checkBoxView.
	 */
	private void ProductAndPaymantResultList(int position) {
		// Either dismiss may throw when nothing is showing; the exceptions are swallowed so the
		// new dialog is still built.
		try{dismissDialog(DIALOG_LOADING);}catch(Exception e){}
		try{pdialog.dismiss();}catch(Exception e){}
		if (pdialog != null) {
			pdialog.dismiss();
			pdialog = null;
		}
		
		TextView textminam = (TextView) checkBoxView.findViewById(R.id.text_minimum_mount);
	    TextView textminummrate = (TextView) checkBoxView.findViewById(R.id.text_minumm_rate);
	    TextView textmaximumamount = (TextView) checkBoxView.findViewById(R.id.text_maximum_amount);
	    TextView textmaximumrate = (TextView) checkBoxView.findViewById(R.id.text_maximum_rate);
	    TextView textexplanation = (TextView) checkBoxView.findViewById(R.id.text_explanation);
	    TextView textdateofrenovation = (TextView) checkBoxView.findViewById(R.id.text_date_of_renovation);
	    APPMethods.setDoxBoldStyle(textminam);
	    APPMethods.setDoxBoldStyle(textminummrate);
	    APPMethods.setDoxBoldStyle(textmaximumamount);
	    APPMethods.setDoxBoldStyle(textmaximumrate);
	    APPMethods.setDoxBoldStyle(textexplanation);
	    APPMethods.setDoxBoldStyle(textdateofrenovation);
	    String str_many = "";
	    int iposition = position;
	    // tarih holds the currency label added after both amounts; the text "null" means no label,
	    // which leaves str_many empty.
	    if(!Map4.get("tarih"+iposition).equals("null"))
	    str_many = Map4.get("tarih"+iposition);
	    String strSpace = "                            ";
		textminam.setText(String.valueOf(APPMethods.currencyConversionType(
				APPMethods.strReplaceKomaWithNumberAndPutManyFormat(Map4.get("minimumAmountField"+iposition))))+" "+str_many+strSpace);
		textminummrate.setText(String.valueOf(APPMethods.strAftherKommaUnNecessaryZero(Map4.get("minimumRateField"+iposition)))+" %");
		textmaximumamount.setText(String.valueOf(APPMethods.currencyConversionType(
				APPMethods.strReplaceKomaWithNumberAndPutManyFormat(Map4.get("maximumAmountField"+iposition))))+" "+str_many);
		textmaximumrate.setText(String.valueOf(APPMethods.strAftherKommaUnNecessaryZero(Map4.get("maximumRateField"+iposition)))+" %");
		textexplanation.setText(Map4.get("descriptionField"+iposition));
		textdateofrenovation.setText(APPMethods.dateFormatter(Map4.get("updateDateField"+iposition),0));
	    Button btnclosedialog = (Button) checkBoxView.findViewById(R.id.btn_cancel_dialog);
 
	    btnclosedialog.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Dismisses whichever dialog pdialog refers to at click time, which is the one
	            // built below.
	            pdialog.dismiss();
	        }
	    });
	    pdialog = new Dialog(context);
	    AlertDialog.Builder mBuilder;
	    // The themed builder constructor is missing on old platforms, where the NoSuchMethodError
	    // fallback builds an unthemed dialog.
	    try {
	    	mBuilder = new AlertDialog.Builder(context,R.style.myBackgroundStyle);
		}catch (NoSuchMethodError e) {
			mBuilder = new AlertDialog.Builder(context);
		}
		// A view can have only one parent, and checkBoxView is reused, so it is detached from the
		// previous dialog before setView adds it again. On the first call it has no parent, and
		// the resulting exception is ignored.
		try{
			((ViewGroup) checkBoxView.getParent()).removeView(checkBoxView);
		}catch(Exception e){}
	    mBuilder.setTitle("").setView(checkBoxView);
	    pdialog = mBuilder.create();
	    pdialog.show();
	}
	/**
	 * When bAlone is set, the list is skipped: row 0 is tapped through the normal listener and
	 * this screen finishes. Clearing the flag first means the screen opened by that tap skips
	 * ahead only if something sets bAlone again.
	 */
	private void ProductAndPaymantJumpToNextScreenIfThisOneSame() {
		if(bAlone)
		{
			bAlone = false;
			listView1.performItemClick(
	                listView1.getAdapter().getView(0, null, null), 
	                0, 
	                listView1.getAdapter().getItemId(0));
			finish();
		}
		
	}
	@Override
	public void initDontThingOfMe() {}
	@Override
	public void initMainAction() {}
	@Override
	protected void onPause() {
		// Closing the result dialog here keeps it from outliving the activity window; a row tap
		// builds it again.
		if (pdialog != null) {
			pdialog.dismiss();
			pdialog = null;
		}
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Back is routed through onBack, which ignores it while a load is running.
	 */
	@Override
	public void onBackPressed() {
		onBack();
	}
	/**
	 * The on-screen back button runs the same steps as the hardware key before the base class
	 * action.
	 */
	@Override
	public void initBackButtonAction() {
		onBack();
		super.initBackButtonAction();
	}
	/**
	 * Acts only when bLoading is true, so back is ignored while a request is pending. Every
	 * accepted back also lets CalculationProAndPay step its state back, closes the result dialog
	 * and finishes through the default back handling.
	 */
	private void onBack() {
		if(bLoading) {
			if(inttrans == 1){ 
				 // For the first campaign list (inttrans 1), back goes to the main
				 // RalriRixAndroid screen instead of the previous activity. This screen is also
				 // removed from the activity stack kept by methods, and the campaign page counter
				 // is stepped back.
				 Campaign.Ipage--;
				 appData.appState = MidAppConst.AppState.START; 
				 RalriRixAndroid.DoNotLogOut = false; 
				 // Also remove it from activity stack
		        methods.removeActivity(this);
				finish();
				Intent intent = new Intent(context, RalriRixAndroid.class);
				startActivity(intent);
			}
			CalculationProAndPay.ProductAndPaymantBackStapDataControll();
			if (pdialog != null) {
				pdialog.dismiss();
				pdialog = null;
			}
			super.onBackPressed();
		}
	 
	}
	
	/**
	 * Static, so code without a ListScreen at hand can show the eurobond-not-salable message;
	 * methods.getLastActivity() serves as both the dialog context and the resource source.
	 */
	public static void showMessageDialog(){
		LogDialogs log= new LogDialogs(methods.getLastActivity());
		log.dialogWorkWithMessage(methods.getLastActivity().getResources().getString(R.string.str_eurobonds_are_not_salable));
	}

}
