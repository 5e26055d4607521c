/*
 * Builds a deposit interest form from a currency list, an amount list and a button, then fetches
 * interest rates and opens ListScreenForResult with them. A button press shows a loading dialog,
 * checks both choices and copies them into the shared jsonObject field. An AsyncTask then fills
 * getDepoInte from that object and calls the web service off the main thread. On completion it
 * hands the result map to ListScreenForResult and sets bServiceReady. A Handler loop started by
 * the same press polls bServiceReady every iDelay milliseconds and starts the result screen once
 * it is true.
 */
package com.soltatec.vakifbankandroid.forms;

import ServiceHttp.GetDepositInterestRateListNew;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreenForResult;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.ListElement;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class formDeposit1 extends ClassHelpForLoading {

    /**
     * The activity itself, used as the Context for the message dialogs and for building and
     * starting the result Intent.
     */
    final Context context = this;
    /**
     * Id shared by every showDialog and dismissDialog call for the loading indicator.
     */
    private static final int DIALOG_LOADING = 0;

    /**
     * Set in onPostExecute and read by whyYouStopNow. It stays null until the service call
     * finishes, which is why the start waits on bServiceReady.
     */
    private Intent intent;

    private ListView monthsListView;
    ArrayList<Object> formArray;


    public View.OnClickListener onClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Cleared first, so a true value left from an earlier press cannot start the result
            // screen before this press's call finishes.
            bServiceReady = false;
            showDialog(DIALOG_LOADING);
            // Stays true only if both required choices have a value. The first missing one shows
            // its message and breaks out of the loop.
            Boolean bvb =true;

            for(int i=0; i<formArray.size();i++){

                Element element = (Element) formArray.get(i);

                try {
                    if(element.key=="paraBirimi"){

                        if(element.getValue()==null){
                            LogDialogs lo = new LogDialogs(context);
                            lo.dialogWorkWithMessage(getResources().getString(R.string.str_please_enter_many_type));
                            bvb=false;
                            break;
                        }else {


                            ListElement list = (ListElement) element;
                            // For the currency, the list's visible text from eTxt is stored rather
                            // than getValue, and that text is what is sent as
                            // StrcurrencyTypeField.
                            jsonObject.put(element.key, list.eTxt.getText());
                        }
                    }else if(element.key=="miktar"){
                        if(element.getValue()==null){
                            LogDialogs lo = new LogDialogs(context);
                            lo.dialogWorkWithMessage(getResources().getString(R.string.str_please_enter_amount));
                            bvb=false;
                            break;
                        }
                        // The amount is stored from getValue and later parsed with
                        // Integer.parseInt, so it has to be an integer string.
                        jsonObject.put(element.key,element.getValue());
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(!bvb){
                // On a failed check the loading dialog is closed and no request is made.
                dismissDialog(DIALOG_LOADING);
            }else{


                // The web service call runs in doInBackground so it does not block the main
                // thread. onPostExecute then runs back on the main thread.
                new AsyncTask<Void,Void,Void>(){
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                           int in = Integer.parseInt(jsonObject.getString("miktar").toString());

                            // Example: a miktar value of "2" is parsed to 2, and
                            // APPMethods.selectedMean(2) supplies the transaction amount field.
                            getDepoInte.StrtransactionAmountField =  APPMethods.selectedMean(in);
                            getDepoInte.StrcurrencyTypeField = jsonObject.getString("paraBirimi");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs even when reading jsonObject threw. In that case the request fields
                        // keep whatever values they already held.
                        getDepoInte.callWebService();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        // The result is handed over through static fields of ListScreenForResult,
                        // so they must be set before the Intent is started. backscrinId is set to
                        // 3 here.
                        ListScreenForResult.myMap = getDepoInte.myMapInterest;
                        ListScreenForResult.backscrinId=3;
                        dismissDialog(DIALOG_LOADING);
                        intent = new Intent(context,ListScreenForResult.class);
                        // Set last, after intent exists, because whyYouStopNow starts that intent
                        // as soon as it sees true.
                        bServiceReady =true;
                    }
                }.execute();

                // Starts polling at once. The click handler returns while the AsyncTask and the
                // Handler loop carry on.
                waitForSumeThings();

            }
        }
    };

    /**
     * Declared after the listener, but read only when the button is pressed, after construction
     * has initialized them.
     */
    private GetDepositInterestRateListNew getDepoInte = new GetDepositInterestRateListNew();
    /**
     * Shared across presses, so each press overwrites the paraBirimi and miktar keys left by the
     * previous one.
     */
    private JSONObject jsonObject = new JSONObject();
    private Boolean bServiceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the linear_deposit and list view lookups
        // find nothing.
        setContentView(R.layout.activity_form_deposit1);

        LinearLayout ll = (LinearLayout)findViewById(R.id.linear_deposit);
        leftMenuToRight(ll,context);


        initLoginForm();
        backButton();
        goBackToHome(context);
        Hcontext=context;
        activi=this;
        CreateLeftMenuIfDeviceIsPad();

    }

    private void initLoginForm() {
        ListElement lisi;
        ListElement lisiMiktar;
        ButtonElement btnHesaplama;
        // Rebuilt on each call. The add order below is the row order and the order onClick checks
        // the elements.
        formArray = new ArrayList<Object>();

        Object dialog =ListElement.dialog;

        lisi = new ListElement("paraBirimi",getResources().getString(R.string.str_many_currency));
        lisi.title = String.valueOf(getResources().getString(R.string.str_currency))+" ";
        // Currency choices come from returnStaticStringArray with selector 1, and amount choices
        // with selector 0.
        lisi.stringArray = APPMethods.returnStaticStringArray(1);
        lisi.isSecure = false;
        lisi.placeHolder = String.valueOf(getResources().getString(R.string.str_currency))+" ";
        lisi.orientation = LinearLayout.HORIZONTAL;
        lisi.sizePixel = 500;

        lisiMiktar = new ListElement("miktar",getResources().getString(R.string.str_amount_mic));
        lisiMiktar.title = String.valueOf(getResources().getString(R.string.str_amount_mic))+" ";
        lisiMiktar.stringArray = APPMethods.returnStaticStringArray(0);
        lisiMiktar.isSecure = false;
        lisiMiktar.placeHolder = String.valueOf(getResources().getString(R.string.str_amount_mic))+" ";
        lisiMiktar.orientation = LinearLayout.HORIZONTAL;
        lisiMiktar.sizePixel = 500;

        btnHesaplama = new ButtonElement("hesaplama", getResources().getString(R.string.str_calculation_deposit_interest_calculator));
         // Button height is one sixteenth of the display height, for example 120 pixels on a
         // 1920-pixel-tall display.
         btnHesaplama.btnHeight =getWindowManager().getDefaultDisplay().getHeight() / 16;
        btnHesaplama.text = getResources().getString(R.string.str_calculation_show);
        btnHesaplama.listener = onClickListener;

        formArray.add(lisi);
        formArray.add(lisiMiktar);
        formArray.add(btnHesaplama);

        // Called only after formArray holds all three elements, so the adapter starts with every
        // row.
        showWhatEver();

    }

    void showWhatEver(){
        monthsListView = (ListView)findViewById(R.id.elementListView);
        monthsListView.setBackgroundColor(Color.WHITE);
        monthsListView.setAdapter(new FormElementAdapter(this, formArray));
        monthsListView.setSelected(false);
        monthsListView.setClickable(false);
        // The list view is disabled and not clickable, so it handles no item selection and only
        // hosts the adapter's rows.
        monthsListView.setEnabled(false);
    }

    // Polls until the web service result is ready, then opens the result screen
    private void waitForSumeThings(){
        // The Handler binds to the calling thread's Looper. This is first reached from onClick on
        // the main thread and then from its own Runnable, so every check runs on the main thread,
        // iDelay milliseconds apart.
        Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                whyYouStopNow();
            }
        }, iDelay);
    }

    /**
     * Each check either starts the result screen or schedules another check, so polling continues
     * until bServiceReady turns true. The loading dialog is dismissed again just before the start.
     */
    private void whyYouStopNow() {
        if(bServiceReady){
            dismissDialog(DIALOG_LOADING);
            context.startActivity(intent);
        }else{
            waitForSumeThings();
        }
    }

    @Override
    public void onBackPressed() {
        // Calls finish explicitly after the default back handling.
        super.onBackPressed();
        finish();
    }

    /**
     * These inherited hooks are left empty on this screen.
     */
    @Override
    public void initMainAction() {
    }
    @Override
    public void initDontThingOfMe() {
    }

    /**
     * Routes the base class's back-button action through onBackPressed first, so the activity is
     * finished before the inherited handling runs.
     */
    @Override
    public void initBackButtonAction() {
        onBackPressed();
        super.initBackButtonAction();
    }
}
