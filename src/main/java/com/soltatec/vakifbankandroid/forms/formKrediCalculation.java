/*
 * Builds a loan calculator screen from limits passed in the launching intent, sends the chosen
 * values to a credit web service, and hands the result to a results screen. initLoginForm turns
 * the intent extras into a list of form elements shown by FormElementAdapter. Pressing the
 * calculate button copies every element's key and value into jsonObject. initMainAction then reads
 * that object on a background thread, fills the shared CreditCalculate instance, and calls the
 * service. onPostExecute copies the returned rows into the intent that initDontThingOfMe starts.
 */
package com.soltatec.vakifbankandroid.forms;

import ServiceHttp.CreditCalculate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.listscreens.ListScreenForResult;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.RadioGroupElement;
import com.soltatec.vakifbankandroid.plugin.SegmentElement;
import com.soltatec.vakifbankandroid.plugin.SliderElement;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class formKrediCalculation  extends ClassHelpForLoading {

    /**
     * Hosts the form elements. Each element in formArray takes one row through FormElementAdapter.
     */
    private ListView credListView;
    /**
     * Element order here is the on-screen order. The keys of these elements (vade, tutar, period,
     * odemesiz, social) are the names initMainAction reads back from jsonObject.
     */
    ArrayList<Object> formArray;
    /**
     * Nothing in this class assigns it; its value is passed unchanged as EX_creditNameField.
     */
    public static String selectedName;
    private Intent intent;
    /**
     * One instance is reused for every calculation on this screen. A field set in an earlier
     * calculation keeps its value when a later run skips setting it.
     */
    private CreditCalculate getCredi = new CreditCalculate();
    final Context context = this;
    /**
     * Rebuilt on every button press. It is read only after that, on the background thread in
     * initMainAction.
     */
    JSONObject jsonObject;
    Boolean  bEmptySpace = false;
    /**
     * True while a service response is being processed. It stays true only if the response has no
     * rows.
     */
    Boolean bCantCalculate = false;
    String CredidCode;
    String MonyType;
    /**
     * Kept as a field, unlike the other sliders. It is the only slider whose label is built with
     * the currency format.
     */
    SliderElement amount = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_credi_calculation);


        LinearLayout ll = (LinearLayout)findViewById(R.id.linear_credidcalculation);
        leftMenuToRight(ll,context);

        initLoginForm();
        backButton();
        goBackToHome(context);
        // Hcontext and activi are inherited fields. They are given this activity before the left
        // menu is created.
        Hcontext = context;
        activi = this;

        CreateLeftMenuIfDeviceIsPad();

    }

    /**
     * initLoginForm clears these flags when the grace period or insurance input is left off the
     * form. initMainAction then skips the matching service fields.
     */
    Boolean bOdemesizDonem = true;
    Boolean bSigorta = true;
    private void initLoginForm()
    {
        formArray = new ArrayList<>();
        Bundle extras=getIntent().getExtras();

        // Integer.parseInt throws NumberFormatException if any of these extras is missing or not a
        // whole number. That stops the screen from being built.
        int VadeMax = Integer.parseInt(extras.getString("EX_VADE_MAX"));
        int VadeMin = Integer.parseInt(extras.getString("EX_VADE_MIN"));

        int MikMax = Integer.parseInt(extras.getString("EX_MIK_MAX"));
        int MikMin = Integer.parseInt(extras.getString("EX_MIK_MIN"));

        // A value of zero means the product has no grace period. In that case no grace-period
        // slider is added.
        int GraMax = Integer.parseInt(extras.getString("EX_ODE_MAX"));

        MonyType = extras.getString("EX_MONY_TYPE");
        CredidCode = extras.getString("EX_TYPE");

        SliderElement maturity = new SliderElement("vade",getResources().getString(R.string.str_maturity));
        maturity.orientation = 1;
        maturity.max = VadeMax;
        maturity.min = VadeMin;
        maturity.bTypeConverter = true;
        maturity.text = " : " + VadeMin;
        // Each row is one sixteenth of the display height, for example 1280 / 16 = 80 pixels.
        maturity.height = getWindowManager().getDefaultDisplay().getHeight() / 16;
        maturity.setValue(""+VadeMin);

         amount = new SliderElement("tutar", getResources().getString(R.string.str_amount));
        amount.orientation =1;
        amount.max = MikMax;
        amount.min=  MikMin;
        amount.bTypeConverter = true;
        // The label shows the minimum in currency form. For a minimum of 5000 it is " : " followed
        // by currencyConversionType("5000") and APPMethods.currency.
        amount.text = " : " + APPMethods.currencyConversionType(new StringBuilder(String.valueOf(MikMin)).toString()) + APPMethods.currency;
        amount.height = getWindowManager().getDefaultDisplay().getHeight() / 16;
        amount.setValue(""+MikMin);

        SliderElement lisiTaksitPeri = new SliderElement("period", getResources().getString(R.string.str_instalment_period));
        lisiTaksitPeri.orientation =1;
        // The period slider's range comes from the first and third entries of the static array at
        // index 4.
        lisiTaksitPeri.max =  Integer.parseInt(APPMethods.returnStaticStringArray(4)[2]);
        lisiTaksitPeri.min =  Integer.parseInt(APPMethods.returnStaticStringArray(4)[0]);
        lisiTaksitPeri.bTypeConverter = true;
        lisiTaksitPeri.height = getWindowManager().getDefaultDisplay().getHeight() / 16;
        lisiTaksitPeri.text = " : " + getResources().getString(R.string.str_instalment_period_select);
        // The starting value is a prompt text, not a number. If the user never moves this slider,
        // the later Integer.parseInt on "period" throws.
        lisiTaksitPeri.setValue(getResources().getString(R.string.str_instalment_period_select));

        formArray.add(maturity);
        formArray.add(amount);
        formArray.add(lisiTaksitPeri);

        if(GraMax == 0)
        {
            bOdemesizDonem = false;
        }else {
            // This reads the same extra as GraMax, so the slider's maximum equals that value. The
            // minimum is zero.
            int OdeMax = Integer.parseInt(extras.getString("EX_ODE_MAX"));

            SliderElement gracePeriod = new SliderElement("odemesiz", getResources().getString(R.string.str_grace_period_field));
            gracePeriod.orientation = 1;
            gracePeriod.max = OdeMax;
            gracePeriod.height = getWindowManager().getDefaultDisplay().getHeight() / 16;
            gracePeriod.bTypeConverter = true;
            gracePeriod.min = 0;
            formArray.add(gracePeriod);
        }

        // An extra of a single space means no insurance choice is offered.
        if(extras.getString("EX_INSUR").equals(" ")) {
            bSigorta = false;
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            RadioGroupElement radioInsurance = new RadioGroupElement("social","social");
            radioInsurance.array = new ArrayList<>();
            String casco = getResources().getString(R.string.str_casco);
            radioInsurance.array.add(casco+" "+getResources().getString(R.string.str_casco_from_as));
            radioInsurance.array.add(casco+" "+getResources().getString(R.string.str_casco_from_other));
            radioInsurance.title = getResources().getString(R.string.str_casco_from_ralririx);
            formArray.add(radioInsurance);
        } else {
            SegmentElement radioInsurance = new SegmentElement("social","social");
            radioInsurance.title = getResources().getString(R.string.str_casco_from_ralririx);
            radioInsurance.text = getResources().getString(R.string.str_casco);
            radioInsurance.strLeft = getResources().getString(R.string.str_casco_from_as);
            radioInsurance.strRight = getResources().getString(R.string.str_casco_from_other);
            formArray.add(radioInsurance);
        }

        ButtonElement btnLogin = new ButtonElement("hesapla", getResources().getString(R.string.str_calculation));
        btnLogin.text = getResources().getString(R.string.str_calculation);
        btnLogin.btnHeight = getWindowManager().getDefaultDisplay().getHeight()/16;
        // The button is stored last in formArray. Its value is also put into jsonObject under
        // "hesapla", but nothing reads it there.
        btnLogin.listener=onClickListener;
        formArray.add(btnLogin);



        credListView = (ListView) findViewById(R.id.elementListView);
        credListView.setBackgroundColor(Color.WHITE);
        credListView.setAdapter(new FormElementAdapter(this, formArray));

    }
    @Override
    public  void onBackPressed(){
        // Going back always opens a fresh ListScreen and closes this activity, rather than
        // returning to whatever screen came before.
        intent = new Intent(context, ListScreen.class);
        context.startActivity(intent);
        finish();
    }

    public View.OnClickListener onClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            jsonObject = new JSONObject();

            // Each element's current value is stored under its key. A JSONException on one element
            // is printed and that key is skipped.
            for(int i = 0 ; i < formArray.size() ; i++){
                Element el = (Element) formArray.get(i);

                try {
                    jsonObject.put(el.key,el.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // This intent is filled with results in onPostExecute and started from
            // initDontThingOfMe; the result screen is told to show the loan rows.
            intent = new Intent(context,ListScreenForResult.class);
            // Sets a static field on the results screen before it is started.
            ListScreenForResult.backscrinId = 0;
            // bLoading stays false from here until onPostExecute sets it to true after the service
            // reply is handled.
            bLoading = false;
            startControll();
        }
    };

    @Override
    public void initDontThingOfMe() {
        // Starts the intent prepared in the click handler, carrying whatever extras onPostExecute
        // added.
        context.startActivity(intent);
    }

    @Override
    public void initMainAction() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                // Runs off the main thread, so the blocking web service call does not hold up the
                // UI.
                getCredi.StrcreditTypeField = CredidCode;
                try {
                    getCredi.StrcreditAmountField = jsonObject.getString("tutar");
                    getCredi.StrmaturityPeriodField = jsonObject.getString("vade");
                    getCredi.StrpaymentTypeField = MonyType;
                    // The period text is parsed as a number. If it is still the prompt, the
                    // NumberFormatException is caught and the assignments after it, the loan
                    // period and grace period, are skipped for this run.
                    getCredi.StrloanPeriodField = ""+Integer.parseInt(jsonObject.getString("period"));
                    if(bOdemesizDonem) {
                        getCredi.StrgracePeriodField = jsonObject.getString("odemesiz");
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

                try{
                if(bSigorta){
                    // The left option of the insurance input is taken to report "1". That value
                    // maps to insurance code "E"; any other value maps to "H". Errors here are
                    // swallowed, so the code stays unset.
                    if ("1".equals(jsonObject.getString("social"))) {
                        getCredi.StrinsuranceCodeField = "E";
                    } else {
                        getCredi.StrinsuranceCodeField = "H";
                    }
                }
                }catch (Exception ee){}

                // Called even when reading the form failed. The service then gets whatever fields
                // are set at that point.
                getCredi.callWebService();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // Assumed to fail until at least one result row arrives.
                bCantCalculate = true;
                // Each row overwrites the same extras, so only the last row in myMap reaches the
                // results screen. Amount fields use currency formatting (type 1); the others pass
                // through unchanged (type 0).
                for(Map<String , String > map : getCredi.myMap){
                    intent.putExtra("EX_bSMVRateField", isEmpty(map.get("bSMVRateField"), 0));
                    intent.putExtra("EX_creditAmountField", isEmpty(map.get("creditAmountField"),0));
                    intent.putExtra("EX_creditNameField", selectedName);
                    intent.putExtra("EX_creditTypeField", isEmpty(map.get("creditTypeField"),0));
                    intent.putExtra("EX_gracePeriodField", isEmpty(map.get("gracePeriodField"),0));
                    intent.putExtra("EX_installmentAmountField", isEmpty(map.get("installmentAmountField"),1));
                    intent.putExtra("EX_installmentCountField", isEmpty(map.get("installmentCountField"),1));
                    intent.putExtra("EX_insuranceCodeField", isEmpty(map.get("insuranceCodeField"),0));
                    intent.putExtra("EX_interestRateField", isEmpty(map.get("interestRateField"),0));
                    intent.putExtra("EX_kKDFRateField", isEmpty(map.get("kKDFRateField"),0));
                    intent.putExtra("EX_maturityPeriodField", isEmpty(map.get("maturityPeriodField"),0));
                    intent.putExtra("EX_maturityStartDateField", isEmpty(map.get("maturityStartDateField"),0));
                    intent.putExtra("EX_paymentPeriodField", isEmpty(map.get("paymentPeriodField"),0));
                    intent.putExtra("EX_paymentPlanCountField", isEmpty(map.get("paymentPlanCountField"),0));
                    intent.putExtra("EX_totalInstallmentAmountField", isEmpty(map.get("totalInstallmentAmountField"),1));

                    // Any row at all marks the calculation as successful.
                    bCantCalculate = false;
                }


                // Set last, after the intent is fully filled. bLoading therefore turns true only
                // once the result extras are ready.
                bLoading = true;
            }
        }.execute();
    }

    // type 0 returns the value as is, type 1 formats it as currency
    private String isEmpty(String str, int type){
        String value="";
        // A null, empty, or single-space value is replaced by the "couldn't calculate" text,
        // whatever the type.
        if(str==null || str.equals("") || str.equals(" ")){
            value=getResources().getString(R.string.str_coudnt_calculate);
        }else{
            // For example, "1500" with type 1 becomes currencyConversionType("1500") followed by
            // the currency suffix.
            switch(type){
                case 0:
                    value=str;
                    break;
                case 1:
                    value=""+APPMethods.currencyConversionType(str)+APPMethods.currency;
                    break;
                // Any type other than 0 or 1 returns null.
                default:
                    value=null;
                    break;
            }
        }
        return value;
    }

    @Override
    public void initBackButtonAction() {
        onBackPressed();
        // onBackPressed has already started ListScreen and called finish before the inherited back
        // action runs.
        super.initBackButtonAction();
    }
}
