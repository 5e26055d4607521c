/*
 * Shows a filtered list of the entries in the static myMapBranchAtmList and opens a detail screen
 * for the tapped one. Three segmented buttons set the shared AppActivity.iBranchAtmAll to 0, 1 or
 * 2 and rebuild the list. With 2 every entry is kept; with 0 or 1 only entries whose p01Field
 * parses to that number are kept. CreateList sizes an array with getCount, fills it with matching
 * entries, and installs an adapter and a row click handler. The click handler walks the same list
 * with the same filter to find the tapped entry, so both loops must stay in step with the list
 * order and the filter.
 */
package com.soltatec.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.ListCellAdapter;
import com.soltatec.helper.ListCellData;
import com.soltatec.vakifbankandroid.forms.formMapSearch;

import java.util.List;
import java.util.Map;

public class MapList extends ClassHelpForLoading {

	Context context = this;
	private Button btnBranch;
	private Button btnThemAll;
	private Button btnAtm;
	/**
	 * Every method here iterates this list without a null check, so it must be filled before this
	 * screen starts. Each map is read for p01Field, nameField, addressField, telephoneField,
	 * latitudeField and longitudeField.
	 */
	public static List<Map<String, String>> myMapBranchAtmList;
	/**
	 * True when real entries are shown; false when only the placeholder row is shown, which turns
	 * row taps off.
	 */
	private Boolean bListFullForClickOnIt;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_list);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_maplist);
		leftMenuToRight(ll, context);
		
		btnBranch = (Button) findViewById(R.id.btnMenuSube);
		btnThemAll = (Button) findViewById(R.id.btnMenuHepsi);
		btnAtm = (Button) findViewById(R.id.btnMenuAtm);

		backButton();
		goBackToHome(context);
		Hcontext = context;
		activi = this;
		APPMethods.selectedMenuItem = 1;
		CreateLeftMenuIfDeviceIsPad();
		ScreensetOrientation(context);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		// Highlights the button matching the filter left in shared state; any other value
		// highlights none.
		switch (AppActivity.iBranchAtmAll) {
		case 0:
			btnBranch.setBackgroundResource(R.drawable.sgm_left_pressed);
			break;

		case 1:
			btnAtm.setBackgroundResource(R.drawable.sgm_center_pressed);
			break;

		case 2:
			btnThemAll.setBackgroundResource(R.drawable.sgm_right_pressed);
			break;
		}

		// Each button resets the other two to their unpressed images, stores its filter code and
		// rebuilds the list.
		btnBranch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnThemAll.setBackgroundResource(R.drawable.sgm_right);
				btnAtm.setBackgroundResource(R.drawable.sgm_middle);
				btnBranch.setBackgroundResource(R.drawable.sgm_left_pressed);

				AppActivity.iBranchAtmAll = 0;

				CreateList();
			}
		});

		btnThemAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnThemAll.setBackgroundResource(R.drawable.sgm_right_pressed);
				btnAtm.setBackgroundResource(R.drawable.sgm_middle);
				btnBranch.setBackgroundResource(R.drawable.sgm_left);

				AppActivity.iBranchAtmAll = 2;

				CreateList();
			}
		});

		btnAtm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnThemAll.setBackgroundResource(R.drawable.sgm_right);
				btnAtm.setBackgroundResource(R.drawable.sgm_center_pressed);
				btnBranch.setBackgroundResource(R.drawable.sgm_left);

				AppActivity.iBranchAtmAll = 1;

				CreateList();
			}
		});
		
		// First build uses whatever filter AppActivity.iBranchAtmAll already holds.
		CreateList();
	}
	
	
	/**
	 * Counts entries passing the current filter. A missing or non-integer p01Field throws when the
	 * filter is 0 or 1, but is not read here when it is 2.
	 */
	private int getCount(){
		int count = 0;
		
		for (Map<String, String> mapa : myMapBranchAtmList) {
			if (AppActivity.iBranchAtmAll == 2) {
				count++;
			} else {
				if (Integer.parseInt(mapa.get("p01Field")) == AppActivity.iBranchAtmAll){
					count++;
				}
			}
		}
		
		return count;
	}

	private void CreateList() {

		APPMethods.IWINumber = 3;
		AppActivity.fzoom = 13;
		ListCellData LData[];
		
		// With no match the array still gets one slot, so the placeholder row can be stored at
		// index 0 below.
		if(getCount()==0){
			LData = new ListCellData[1];
		}else{
			LData = new ListCellData[getCount()];
		}

		int i = 0;
		for (Map<String, String> mapa : myMapBranchAtmList) {

			// Even with filter 2, every p01Field is parsed to choose the row image.
			if (AppActivity.iBranchAtmAll == 2) {
				// Take its all value and show in the screen
				LData[i++] = new ListCellData(APPMethods.bringAtmBranchImage(Integer.parseInt(mapa.get("p01Field"))),
						mapa.get("nameField"), mapa.get("addressField"));
			} else {
				// Take its all value and show in the screen
				if (Integer.parseInt(mapa.get("p01Field")) == AppActivity.iBranchAtmAll) {
					LData[i++] = new ListCellData(APPMethods.bringAtmBranchImage(Integer.parseInt(mapa.get("p01Field"))),
							mapa.get("nameField"), mapa.get("addressField"));

				}
			}
		}
		
		bListFullForClickOnIt = true;
		// i counts rows written. Zero means nothing matched, e.g. filter 1 with only "0" entries,
		// so slot 0 gets a message row with image -1 and taps are disabled.
		if(i==0){
			bListFullForClickOnIt = false;
			String strNoInfo = getResources().getString(R.string.str_non_info_for_map_to_list);
			LData[i] = new ListCellData(-1, "", strNoInfo);
		}
		

		ListCellAdapter adapter = new ListCellAdapter(this,
				R.layout.cell_for_map_list, LData);
		ListView listView = (ListView) findViewById(R.id.listViewForDetail);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			public void onItemClick(AdapterView<?> parent, View container,
					int position, long id) {

				// Position is found by counting only entries that pass the filter, in the order
				// CreateList used. E.g. with filter 1 and p01Field values 0, 1, 1, tapping
				// position 1 skips the first entry, counts the second as 0, and sends the third.
				if(bListFullForClickOnIt){
					int i = 0;
					Intent value = new Intent (context, MapSelectedBankInfo.class);
					for (Map<String, String> mapa : myMapBranchAtmList) {
	
						if (AppActivity.iBranchAtmAll == 2) {
							// Take its all value and show in the screen
							if(i!=position){
								i++;
								continue;
							}	
							
							// Distance goes out empty; MapSelectedBankInfo computes its own from
							// the coordinates.
							value.putExtra("strDistance", "");
	
							value.putExtra("strBranch", mapa.get("nameField"));
							value.putExtra("strPhone", mapa.get("telephoneField"));
							value.putExtra("strAdress", mapa.get("addressField"));
							value.putExtra("strlatitudeField", mapa.get("latitudeField"));
							value.putExtra("strlongitudeField", mapa.get("longitudeField"));
							value.putExtra("strp01Field", mapa.get("p01Field"));
							
							break;
	
						} else {
							// Take its all value and show in the screen
							if (Integer.parseInt(mapa.get("p01Field")) == AppActivity.iBranchAtmAll) {
								if(i!=position){
									i++;
									continue;
								}	
								
								value.putExtra("strDistance", "");
		
								value.putExtra("strBranch", mapa.get("nameField"));
								value.putExtra("strPhone", mapa.get("telephoneField"));
								value.putExtra("strAdress", mapa.get("addressField"));
								value.putExtra("strlatitudeField", mapa.get("latitudeField"));
								value.putExtra("strlongitudeField", mapa.get("longitudeField"));
								value.putExtra("strp01Field", mapa.get("p01Field"));
								
								break;
							}
						}
					}
	
					// Starts the detail screen with extras copied from the chosen entry; that
					// screen parses p01Field and both coordinates from them.
					context.startActivity(value);
				}
	
			}
		});
	}

	@Override
	public void initBackButtonAction() {
		onBackPressed();
	}

	@Override
	public void initDontThingOfMe() {
		
	}

	@Override
	public void initMainAction() {
		
	}
	
	/**
	 * If the list came from the search form, the shared flag is cleared and the form is opened
	 * again; otherwise the normal back step runs. finish then closes this screen in both cases.
	 */
	@Override
	public void onBackPressed() {
		if(AppActivity.bsearchWisthFormData){
			AppActivity.bsearchWisthFormData = false;
			Intent value = new Intent (context, formMapSearch.class);
			context.startActivity(value);
		}else{
			super.onBackPressed();
		}
		finish();
		

	}
}
