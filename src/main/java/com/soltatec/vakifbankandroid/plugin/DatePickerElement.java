/*
 * A read-only date field that opens a DatePickerDialog when touched and stores as its value the
 * number of days from DateMinDiffrens to the chosen date. setView builds the label and field and
 * must run first, because it stores the context used by both the picker and the message dialog.
 * onCreateDialog builds the dialog. Its listener either writes the formatted date and day count
 * or, beyond 750 days, clears the value and shows the allowed range. pickerOpenCount keeps a
 * second dialog from opening, and a touch clears the linked field eTxt2 when one is set.
 */
package com.soltatec.vakifbankandroid.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.vakifbankandroid.forms.formDeposit2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DatePickerElement extends Element {

	/**
	 * The only id onCreateDialog handles; any other id returns null.
	 */
	static final int DATE_DIALOG_ID = 100;

	public String placeHolder;

	public Boolean isSecure;

	public String text;

	public EditText eTxt;

	public TextView label;
	
	public TextView label2;

	/**
	 * Optional linked field; when set, touching this field empties it and restyles label2, so
	 * label2 must be set too.
	 */
	public EditText eTxt2;

	public Boolean bUnSlectedStart = false;

	public int sizePixel = 0;

	/**
	 * 0 places the label and field side by side by weight; any other value goes to
	 * LinearLayout.setOrientation, so 1 stacks them vertically.
	 */
	public int orientation = 0;

	Context context2 = null;

	public DatePickerElement(String k, String t) {
		super(k, t);
		label = null;
	}

	/**
	 * Overwritten by setCurrentDate in setView; month holds Calendar's 0-based month.
	 */
	private int year = 2014;
	private int month = 1;
	private int day = 1;

	// set when touching this field has cleared the linked field
	public Boolean bListnerSelected = false;

	/**
	 * 0 while no dialog is open; a touch sets it to 1, and choosing a date, any key or the cancel
	 * button resets it.
	 */
	int pickerOpenCount = 0;

	/**
	 * calendar is already initialized here because field initializers run at construction, before
	 * any method.
	 */
	public void setCurrentDate() {
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * onCreateDialog shifts this for the minimum and maximum dates, then replaces it with a fresh
	 * instance.
	 */
	Calendar calendar = Calendar.getInstance();

	int minYear1 = calendar.get(Calendar.YEAR);
	int minMonth1 = calendar.get(Calendar.MONTH);
	int minDay1 = calendar.get(Calendar.DATE);

	Date convertedDate = new Date();
	Date DateMin = new Date();
	/**
	 * Reference point for the day count, taken once when the element is constructed.
	 */
	Date DateMinDiffrens = new Date();
	
	public String dateOutput = null;

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:

			DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {

				public void onDateSet(DatePicker view, int yeare,
						int monthOfYear, int dayOfMonth) {

					// When this touch emptied eTxt2, formDeposit2.clearListText is called as well.
					if (bListnerSelected) {
						formDeposit2.clearListText();
					}

					pickerOpenCount = 0;
                    year = yeare;
					month = monthOfYear;
					day = dayOfMonth;

					
					calendar.add(Calendar.DATE, 1);
					
					// The picker's month counts from 0, the text's from 1.
					String dateStringOutput = year + "-" + (month + 1) + "-"
							+ (day + 1) + " " + "10:00:00 +0300";
					// For year 2015, month index 2 and day 10 the text reads 2015-3-11 10:00:00
					// +0300, at a fixed time and zone.
					SimpleDateFormat simpledateformat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss Z"); // Format with Time Zone
					// On a parse failure convertedDate keeps its earlier value.
					try {
						convertedDate = simpledateformat
								.parse(dateStringOutput);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (java.text.ParseException e) {
						e.printStackTrace();
					}

					long diff = convertedDate.getTime()
							- DateMinDiffrens.getTime();
					// Integer division truncates: two instants 36 hours apart give 1 day.
					long diffDays = diff / (24 * 60 * 60 * 1000);

					String monthf = "" + (day);
					String dayf = "" + (month);

					if (month + 1 < 10) {
						dayf = "0" + dayf;
					}
					if (day < 10) {
						monthf = "0" + monthf;
					}
					
					// the maturity has to lie within 750 days from today
					if (diffDays > 750) {

						// c is today plus 750 days, the upper end of the range shown; the lower
						// end is today.
						Calendar c = Calendar.getInstance();
						c.add(Calendar.DATE, 750);

						Calendar currentDate = Calendar.getInstance();
						
						LogDialogs log = new LogDialogs(context2);
						// Clears the value so an out-of-range pick leaves no day count; the field
						// text keeps its previous content.
						setValue("");

						int int1 = currentDate.get(currentDate.MONTH);
						int int2 = c.get(c.MONTH);

						// Calendar months are 0-based, hence the +1 when printing day.month.year.
						log.dialogWorkWithMessage(context2.getResources().getString(R.string.str_matury_ending_data) + " " + APPMethods.dateF(currentDate.get(Calendar.DATE)) + "." + APPMethods.dateF(int1 + 1) + "." + currentDate.get(Calendar.YEAR) 
							    		  + "-" + APPMethods.dateF(c.get(Calendar.DATE)) + "." + APPMethods.dateF(int2 + 1) + "." + c.get(Calendar.YEAR)
							    		  + " " + context2.getResources().getString(R.string.str_have_to_be_between_that));

					} else {
						 // The field shows day.month.year through APPMethods.dateFormatter, and
						 // the value is the day count as text, for example 30.
						 eTxt.setText(APPMethods.dateFormatter( day + "", 1 ) + "." + APPMethods.dateFormatter( (month + 1) +"",1) + "." + year);
						 setValue(diffDays + "");
					}
				}
			};

			DatePickerDialog pDpd = null;
			// On API levels above 11 the stored month field itself is lowered by one, while the
			// day is lowered only in the argument below.
			if (Build.VERSION.SDK_INT > 11) {
				month = month - 1;
			}
			pDpd = new DatePickerDialog(context2, pDateSetListener, year, month,
					day - 1);

			// Today's date with a 1-based month; parsed below into DateMin, the earliest
			// selectable date.
			String dateStringInput = calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DATE) + " " + "10:00:00 +0300";

			// Moves calendar 750 days ahead for dateStringOutput2, which uses the 0-based month;
			// the listener overwrites the parsed convertedDate when a date is chosen.
			calendar.add(Calendar.DATE, 750);

			String dateStringOutput2 = calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH)) + "-"
					+ calendar.get(Calendar.DATE) + " " + "10:00:00 +0300";
			SimpleDateFormat simpledateformat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss Z"); // Format with Time Zone
			try {
				convertedDate = simpledateformat.parse(dateStringOutput2);
				DateMin = simpledateformat.parse(dateStringInput);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
			// Resets calendar to now, dropping the 750-day shift.
			calendar = Calendar.getInstance();

			if (Build.VERSION.SDK_INT > 11) {
				// Only on these API levels are earlier dates blocked in the picker itself;
				// elsewhere only the 750-day upper check in the listener applies.
				pDpd.getDatePicker().setMinDate(DateMin.getTime());
			}

			// Any key, back included, closes the dialog and consumes the event, freeing the guard
			// for the next touch.
			pDpd.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					pickerOpenCount = 0;
					dialog.dismiss();
					return true;
				}
			});

			// Without this, an outside touch could close the dialog with pickerOpenCount still 1,
			// blocking further openings.
			pDpd.setCanceledOnTouchOutside(false);
			// The negative button dismisses the dialog and frees the guard.
			pDpd.setButton(DialogInterface.BUTTON_NEGATIVE, "İptal",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pickerOpenCount = 0;
						}
					});

			return pDpd;
		}
		return null;
	}

	@Override
	public void setView(Context context, ViewGroup root) {

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		context2 = context;
		myView = mInflater.inflate(R.layout.activity_login_form, root, false);
		setCurrentDate();

		// Not focusable, so a touch opens the picker instead of a keyboard.
		eTxt = new EditText(context);

		eTxt.setLines(1);
		eTxt.setSingleLine();
		eTxt.setHint(placeHolder);
		eTxt.setClickable(true);
		eTxt.setTextSize(14);

		eTxt.setFocusableInTouchMode(false);
		eTxt.setFocusable(false);
		eTxt.setWidth(600);

		eTxt.setLayoutParams(new ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		eTxt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		eTxt.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// open the picker only once until it is closed
				if (pickerOpenCount == 0) {

					pickerOpenCount += 1;

					if (eTxt2 != null) {
						bListnerSelected = true;
						eTxt2.setText("");
						APPMethods.setDoxSystemStyle(label2);
					}

					onCreateDialog(DATE_DIALOG_ID).show();

				}
				// Returning false leaves the touch unconsumed, so normal click handling continues.
				return false;
			}

		});

		// This compares references, not content; the label is always created, because the layout
		// code below needs it to be non null.
		label = new TextView(context);
		if (title != "") {
			label.setText(title);
			label.setTextSize(14);
			APPMethods.setDoxBoldStyle(label);
			label.setTextColor(Color.BLACK);
		}

		// Starts empty at 30 percent opacity; setAlpha exists only from API 11, hence the check.
		if (bUnSlectedStart) {
			eTxt.setText("");
			if (Build.VERSION.SDK_INT > 10) {
				eTxt.setAlpha(0.3F);
				label.setAlpha(0.3F);
			}
		}

		// isSecure has no default, so unboxing throws if it was never assigned.
		if (isSecure) {
			eTxt.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		if (orientation == 0) {
			LinearLayout rl = new LinearLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			rl.setLayoutParams(params);

			LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			txtParams.weight = 1f;
			label.setLayoutParams(txtParams);
			rl.addView(label);
			
			LinearLayout.LayoutParams txtParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			txtParams2.weight = 0.6f;
			eTxt.setLayoutParams(txtParams2);
			rl.addView(eTxt);

			((ViewGroup) myView).addView(rl);
		} else {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(orientation);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			ll.addView(label, params);
			ll.addView(eTxt, params);
			((ViewGroup) myView).addView(ll);
		}
	}

	/**
	 * Overloads, rather than overrides, the no-argument Element.setValue.
	 */
	public void setValue(String v) {

		this.value = v;

	}

	/**
	 * Returns the field's shown date text, not the title passed to the constructor.
	 */
	public Editable getTitle() {

		return eTxt.getText();

	}
}
