/*
 * Builds a currency converter form from a box-office/web choice list, a date box, a currency list
 * and a calculate button, shown as rows of a ListView through FormElementAdapter. Each button
 * press walks formArray in order and records each element's value into a JSONObject. When it
 * reaches the currency element with a value, it opens a dialog of rate lines through answerMethod.
 * The choice read from the first list decides whether that dialog shows three or five lines, so
 * that list must stay ahead of the currency list in formArray. Back handling finishes the
 * activity.
 */
package com.soltatec.vakifbankandroid.forms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.ListElement;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class formCurrencyConverter extends ClassHelpForLoading {

    private ListView monthsListView;
    /**
     * The activity itself, used as the Context for the dialogs and views created below and passed
     * to the base-class helpers.
     */
    final Context context = this;
    ArrayList<Object> formArray;
    ArrayList<String> formArray2;

    /**
     * Kept as a field, unlike the other elements, because answerMethod reads its title for the
     * dialog heading.
     */
    private ListElement liDovizCinsi;


    /**
     * Runs the collection loop on each press of the calculate button. A missing list choice shows
     * the missing-parameter dialog and returns before later elements are read.
     */
    public View.OnClickListener onClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            JSONObject jsonObject = new JSONObject();
            // Carries the box-office/web choice forward to the currency element, which relies on
            // giseWeb coming earlier in formArray. A value other than "0" or "1" leaves it at 0.
            int which1 = 0;
            for(int i=0; i<formArray.size();i++){

                Element element = (Element) formArray.get(i);

                try {

                    if(element.key=="giseWeb"){

                        if(element.getValue()==null){
                            LogDialogs lo = new LogDialogs(context);
                            lo.diologWork(LogDialogs.kMissingParamater);
                            return;
                        }
                        // Example: a value of "1" sets which1 to 1, so answerMethod later builds
                        // the five-line list.
                        if(element.getValue().equals("0") ){
                            which1 = 0;
                        }else if(element.getValue().equals("1")){
                            which1 = 1;
                        }
                    }else if(element.key=="doviz"){
                        if(element.getValue()==null){
                            LogDialogs lo = new LogDialogs(context);
                            lo.diologWork(LogDialogs.kMissingParamater);
                            return;
                        }

                        // Opens the result dialog while the loop is still running. The currency
                        // value is still added to jsonObject below, and the button element after
                        // it is processed too.
                        answerMethod(which1);
                    }

                    // Reached for every element that passed its checks, including the date box and
                    // the button, each stored under its own key.
                    jsonObject.put(element.key,element.getValue());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookups for linear_currency and the
        // list view find nothing.
        setContentView(R.layout.activity_form_currency_converter);

        LinearLayout ll = (LinearLayout)findViewById(R.id.linear_currency);
        leftMenuToRight(ll,context);

        initLoginForm();
        backButton();
        goBackToHome(context);
        // Assigns the inherited Hcontext and activi fields before the left-menu call that follows.
        Hcontext=context;
        activi=this;
        CreateLeftMenuIfDeviceIsPad();

    }

    private void initLoginForm() {
        ListElement lisi;
        TextBoxElement Tutar;
        ButtonElement btnLogin;
        // Rebuilt on each call. The order of the adds below is the order the rows appear and the
        // order onClick visits them.
        formArray = new ArrayList<Object>();

        Object dialog =ListElement.dialog;

        lisi = new ListElement("giseWeb",getResources().getString(R.string.str_box_office_web));
        lisi.title = getResources().getString(R.string.str_box_office_and_web);
        lisi.stringArray = new String[]{getResources().getString(R.string.str_web_branch_daily_currency_converter),getResources().getString(R.string.str_daily_box_office_currency_converter)};
        lisi.isSecure = false;
        lisi.placeHolder = getResources().getString(R.string.str_box_office_and_web);
        lisi.orientation = LinearLayout.HORIZONTAL;
        lisi.sizePixel = 650;

        Tutar = new TextBoxElement("tarih",getResources().getString(R.string.str_date));
        Tutar.isSecure = false;
        Tutar.bNotFocusAble = true;
        Tutar.sizePixel = 1000;
        Tutar.placeHolder = getResources().getString(R.string.str_as_the_current_daily_currency_converter);
        Tutar.keyboardStyle = 1;
        Tutar.orientation = LinearLayout.HORIZONTAL;

        liDovizCinsi = new ListElement("doviz",getResources().getString(R.string.str_box_curence));
        liDovizCinsi.title = getResources().getString(R.string.str_currency);
        // Currency choices come from APPMethods.returnStaticStringArray with selector 3.
        liDovizCinsi.stringArray = APPMethods.returnStaticStringArray(3);
        liDovizCinsi.isSecure = false;
        liDovizCinsi.placeHolder = getResources().getString(R.string.str_box_office_chouse);
        liDovizCinsi.orientation = LinearLayout.HORIZONTAL;
        liDovizCinsi.sizePixel = 650;

        btnLogin = new ButtonElement("hesapla", getResources().getString(R.string.str_calculation));
        btnLogin.text = getResources().getString(R.string.str_calculation);
        // Wires the button to onClickListener, so every press runs the collection loop.
        btnLogin.listener = onClickListener;

        formArray.add(lisi);
        formArray.add(Tutar);
        formArray.add(liDovizCinsi);
        formArray.add(btnLogin);
        monthsListView = (ListView)findViewById(R.id.listviewConverter);
        monthsListView.setBackgroundColor(Color.WHITE);
        monthsListView.setAdapter(new FormElementAdapter(this, formArray));
        monthsListView.setSelected(false);
        monthsListView.setClickable(false);
        // The list view is disabled and not clickable, so it handles no item selection and serves
        // only as the container for the rows the adapter supplies.
        monthsListView.setEnabled(false);
    }


    @SuppressLint("NewApi")
    private void answerMethod(int i) {

        formArray2 = new ArrayList<String>();

        TextView DovizAlis =new TextView(context);
        DovizAlis.setText(getResources().getString(R.string.str_currency_buying)+" :"+1002);
        TextView CaprazKur =new TextView(context);
        CaprazKur.setText(getResources().getString(R.string.str_quotes)+" :"+1002);
        TextView EfektifAlis =new TextView(context);
        EfektifAlis.setText(getResources().getString(R.string.str_effective_buying)+" :"+1003);
        TextView EfektifSatis =new TextView(context);
        EfektifSatis.setText(getResources().getString(R.string.str_effective_selling)+" :"+1004);

        ListView lis = new ListView(context);
        // Sized to fill the dialog's width and wrap its rows.
        lis.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String s[];

        if(i==0){
            s = new String[]{getResources().getString(R.string.str_currency_buying) + " :" + 1002, getResources().getString(R.string.str_currency_sales) + " :" + 1003, getResources().getString(R.string.str_quotes) + " :" + 1002};
        }else{
            s = new String[]{getResources().getString(R.string.str_currency_buying) + " :" + 1003, getResources().getString(R.string.str_currency_sales) + " :" + 1003, getResources().getString(R.string.str_quotes) + " :" + 1002, getResources().getString(R.string.str_effective_buying)+" :"+1003, getResources().getString(R.string.str_effective_selling)+" :"+1004};
        }

        Dialog dialog = new Dialog(context);
        // Uses the myBackgroundStyle theme. No buttons are set, so the dialog, created and shown
        // in one step, is closed by cancelling it.
        AlertDialog.Builder aD = new AlertDialog.Builder(context,R.style.myBackgroundStyle);
        aD.setTitle(liDovizCinsi.getTitle());

        // simple_list_item_1, with text1 as the TextView id, shows each string of s as one row.
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, s) ;
        lis.setAdapter(modeAdapter);

        aD.setView(lis);
        aD.create().show();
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
