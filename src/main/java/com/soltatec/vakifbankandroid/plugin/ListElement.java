/*
 * Builds a form row made of a label and a read-only text field that, when touched, opens a dialog
 * listing stringArray. Picking an entry puts its text in the field and its index, as a string,
 * into the element's value. setView creates the views and must run before the dialog can open,
 * because ShowWithDialog writes into eTxt. The boolca flag guards the touch listener so that one
 * touch opens one dialog, and it is set back to true when the dialog closes through a pick or a
 * handled key. The dialog and bSecildi are static, so every ListElement shares them.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.vakifbankandroid.forms.formDeposit2;

@SuppressLint("NewApi")
public class ListElement extends Element {

	/**
	 * Static, so it holds the dialog of whichever list opened last.
	 */
	public static Dialog dialog;
	public String placeHolder;
	public EditText eTxt, eTxt2;
	public String[] stringArray;
	public String text;
	/**
	 * boolca is true while a touch may open the dialog; it is cleared when the dialog opens and
	 * set again when it closes. isSecure must be non-null before setView runs, since it is unboxed
	 * there.
	 */
	public Boolean isSecure,boolca;
	public int sizePixel, orientation;
	public Boolean bUnSelectedStart = false;
	public Boolean bListnerSelected = false;
	/**
	 * Static and set to true on every pick by any ListElement, so it records that some list had an
	 * item chosen.
	 */
	public static Boolean bSecildi = false;
	
	
	public  ListView lis;
	public TextView label2;
	
	public ListElement(String k, String t)
	{
		super(k, t);
	}
	
	
	Context context2 = null;
	 /**
	  * Always returns true, and root is not used. Replaces the static dialog with a non-cancelable
	  * alert holding a ListView over stringArray, shows it, then wires item clicks.
	  */
	 public Boolean ShowWithDialog(Context context, ViewGroup root)
	 {
		 
		 lis  = new ListView(context);
		 lis.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				 ViewGroup.LayoutParams.WRAP_CONTENT));
		 
		 dialog= new Dialog(context);
		 dialog.setCanceledOnTouchOutside(false);
		 AlertDialog.Builder builder ;
		 // The two-argument themed Builder constructor is missing on old platforms, so the plain
		 // constructor is the fallback there.
		 try{
		 builder = new AlertDialog.Builder(context, R.style.myBackgroundStyle);
		 } catch (java.lang.NoSuchMethodError ex){
		 builder = new AlertDialog.Builder(context);
		 }
		 builder.setTitle(title);
		 builder.setCancelable(false);
		 builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialogInterface, int keyCode,
	                    KeyEvent event) {
	                // The handled keys are consumed and re-arm boolca, so the next touch on the
	                // field can open the list again.
	                if (keyCode == KeyEvent.KEYCODE_BACK
	                    || keyCode == KeyEvent.KEYCODE_D
	                    || keyCode == KeyEvent.KEYCODE_BREAK
	            		|| keyCode == KeyEvent.KEYCODE_BACK) 
	            {
	                	boolca = true;
	                	dialogInterface.dismiss();
	                    return true;
	                }   
	                return false;
	            }
	        });
		 
		 ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context,
				 R.layout.list_dialog_item, android.R.id.text1, stringArray);
		 lis.setAdapter(modeAdapter);
		 builder.setView(lis);
		 dialog = builder.create();
		 dialog.show();

		 lis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
					
					// For example, picking position 2 of {"A","B","C"} stores value "2" and shows
					// "C" in the field.
					setValue( ""+position);
					eTxt.setText(""+stringArray[position]);

					
					APPMethods.setDoxSystemStyleEditText(eTxt);
							
					bSecildi = true; 
					
					// Only lists flagged with bListnerSelected clear the deposit form's date text
					// when a pick is made.
					if(bListnerSelected)
					{
						
						formDeposit2.clearDateText();
						
					}
					
					dialog.dismiss();
					
					// Re-arms the touch listener now that the dialog is gone.
					boolca = true;

			}
		 });
		
		 return true;
	 }
	
	/**
	 * Builds the label and field, wires the touch listener, and lays them out according to
	 * orientation inside the inflated form view.
	 */
	@Override
	public void setView(final Context context, ViewGroup root) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		context2 = context;
		myView = inflater.inflate(R.layout.activity_login_form, root, false);
		
		TextView label = null;		
		
		eTxt = new EditText(context);
		eTxt.setLines(1);
		
		eTxt.setSingleLine();
		
		eTxt.setHint(placeHolder);
		eTxt.setClickable(true);
		
		
		
		// The field takes no focus, so tapping it does not bring up a keyboard; the touch listener
		// handles taps instead.
		eTxt.setFocusableInTouchMode(false);
		eTxt.setFocusable(false);
		eTxt.setWidth(600);
		
		APPMethods.setDoxBoldStyleForEditText(eTxt);  
		eTxt.setTextSize(13);
		eTxt.setGravity(Gravity.CENTER_VERTICAL| Gravity.RIGHT);
		
		boolca = true;
		
	     
		eTxt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				
				// A single touch delivers several events, such as down and up, so clearing boolca
				// after the first one stops the later ones from opening more dialogs. An empty
				// stringArray opens nothing and leaves boolca set. Returning false lets the field
				// handle the event as usual.
				if(boolca)
				{
					if(stringArray.length>0)
					{
						ShowWithDialog(context, null);
						boolca = false;
					}    
						
				}
				
				return false;
			}
		});
		
		// Compares references, not content; the label is always created, because the later label
		// calls expect it to be non-null, and only gets no text when this test fails.
		label = new TextView(context);
		if (title != "") {
			label.setText(title);
			
			label.setTextSize(14);
			
			APPMethods.setDoxBoldStyle(label);
			label.setTextColor(Color.BLACK);
		}
		

		// setAlpha exists from API 11, hence the SDK check; it dims the label and field to 30%
		// opacity.
		if (bUnSelectedStart && Build.VERSION.SDK_INT > 10) {
			eTxt.setAlpha((float) 0.3);
			label.setAlpha((float) 0.3);
		}

		if (isSecure)
		eTxt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		
		
		// Orientation 0 gives a horizontal row in which the label and field share width by the
		// weights 1 and 0.6. Any other value goes to setOrientation, so 1 (LinearLayout.VERTICAL)
		// stacks the label above the field.
		if(orientation==0)
		{


		    LinearLayout rl = new LinearLayout(context);
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT);
		    rl.setLayoutParams(params);
		    
		    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    params1.weight = 1f;
		    label.setLayoutParams( params1 );
		    rl.addView(label);
		    
		    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
		            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    params3.weight = 0.6f;
		    eTxt.setLayoutParams( params3 );
		    rl.addView(eTxt);
		    
		    
		    ((ViewGroup) myView).addView(rl);
			
		}
		else
		{

			LinearLayout ll = new LinearLayout(context);
		    ll.setOrientation(orientation);
		    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT,
		            ViewGroup.LayoutParams.WRAP_CONTENT);
		    // The label and field share one LayoutParams object, so both wrap their content.
		    ll.addView(label, layoutParams);
		    ll.addView(eTxt,layoutParams);
		    ((ViewGroup) myView).addView(ll);
			
		}

	}

	public void setValue(String v) {
		value = v;
	}

	/**
	 * Returns the text shown in the field, which is the chosen item's text after a pick, not the
	 * element's title.
	 */
	public  Editable getTitle() {
		return eTxt.getText();
	}

}
