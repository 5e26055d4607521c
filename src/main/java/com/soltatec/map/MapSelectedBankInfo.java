/*
 * Shows one entry passed in as string extras: its name, address, distance from the user and a map
 * marker, plus its phone when p01Field is "1". p01Field also chooses the layout and the marker
 * image. Coordinates are parsed from strings, so a missing or malformed extra throws in onCreate.
 * A favourites button toggles the entry in a RecordHelper store named fav_REC, keyed by one string
 * that joins all six fields. The screen finishes itself on every pause. btnOnClickListener routes
 * side-menu buttons to other screens after setting shared menu state.
 */
package com.soltatec.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralririx.mobile.R;
import com.soltatec.campain.Campaign;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.RecordHelper;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class MapSelectedBankInfo extends FragmentActivity implements
		LocationListener {

	private GoogleMap map;
	/**
	 * Mirrors whether strFavo is stored. It is set in onCreate and on every toggle, but the click
	 * handler checks the store rather than this flag.
	 */
	private Boolean bRecorded;
	Activity RECcontext = this;

	public String strDistance;

	static LatLng KIEL;
	/**
	 * Filled by MyLocationListener with at most one geocoded address.
	 */
	private List<Address> addresses;
	double latitude;
	double longitude;

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every extra is read as a string. strp01Field and both coordinates must be present,
		// because they are dereferenced or parsed below without a check.
		Intent i = getIntent();

		String strBranch = i.getStringExtra("strBranch");
		String strAdress = i.getStringExtra("strAdress");
		String strPhone = i.getStringExtra("strPhone");
		String strlatitudeField = i
				.getStringExtra("strlatitudeField");
		String strlongitudeField = i
				.getStringExtra("strlongitudeField");
		String strp01Field = i.getStringExtra("strp01Field");


		if (!APPMethods.isTablet(RECcontext)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// "0" selects a separate layout; every other value, including "1", uses map_selected.
		if (strp01Field.equals("0")) {
			setContentView(R.layout.map_selected_out_tel);
		} else {

			setContentView(R.layout.map_selected);
		}
		
		// Both layouts must contain the mapview fragment, because the map is configured straight
		// away.
		SupportMapFragment mapFrag = (SupportMapFragment)(getSupportFragmentManager().findFragmentById(R.id.mapview));
		map = mapFrag.getMap();
		
		map.setMyLocationEnabled( true );
		
		//Set MAP UI
		map.getUiSettings().setCompassEnabled( true );
		map.getUiSettings().setZoomControlsEnabled( true );
		map.getUiSettings().setMyLocationButtonEnabled( true );
		map.getUiSettings().setAllGesturesEnabled( true );
		map.getUiSettings().setRotateGesturesEnabled( true );
		map.getUiSettings().setScrollGesturesEnabled( true );
		map.getUiSettings().setZoomGesturesEnabled( true );
		map.setMapType(AppActivity.maptype);
		
		//widgetler

		ImageView btn = (ImageView) findViewById(R.id.btn_go_homepage);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(getBaseContext(),
						RalriRixAndroid.class);
				// CLEAR_TASK together with NEW_TASK empties the task, so the main screen becomes
				// its only activity. NEW_TASK is also required because the start goes through the
				// base context rather than this activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getBaseContext().startActivity(intent);

			}
		});

		ImageView btnBack = (ImageView) findViewById(R.id.btn_go_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		// computeDistanceAndBearing writes into this three-slot array; only slot 0 is read, and it
		// is shown in metres.
		float[] fDistance = new float[3];
		APPMethods.computeDistanceAndBearing(Double.parseDouble(strlatitudeField),
				Double.parseDouble(strlongitudeField), AppActivity.Mylan,
				AppActivity.Mylon, fDistance);

		// The float text is cut at the dot to drop the fraction, e.g. 1234.567 becomes "1234" and
		// then "1234 m".
		strDistance = Float.toString(fDistance[0]);
		strDistance = String.valueOf(strDistance.substring(0,
				strDistance.indexOf(".")));
		strDistance = new StringBuilder(strDistance).append(" m").toString();

        // Create LatLng object for the coordinates
        double lat = Float.parseFloat(strlatitudeField);  // latitude of the point
        double lon = Float.parseFloat(strlongitudeField); // longitude of the point
        LatLng coridnate = new LatLng(lat, lon);
	
		// The marker icon uses the same image lookup as the list rows, keyed by p01Field as an
		// int, and the entry name as its title.
		map.addMarker(new MarkerOptions().position(coridnate)
				.icon(BitmapDescriptorFactory
						.fromResource(APPMethods.bringAtmBranchImage(Integer
								.parseInt(strp01Field)))).title(strBranch));

		// Centres the camera on the entry at zoom 10.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(coridnate, (float) 10.0));

		final Button btnFavorite = (Button) findViewById(R.id.btnFavoriteSici);
		RecordHelper rec;
		rec = new RecordHelper("fav_REC");

		// The store is queried, added to and removed from with this exact joined string, e.g.
		// "1:)name:)addr:)phone:)lat:)lon".
		final String strFavo = String.valueOf(strp01Field) + ":)" + strBranch
				+ ":)" + strAdress + ":)" + strPhone
				+ ":)" + strlatitudeField + ":)" + strlongitudeField;
		if (rec.REC_IsRecordedBefor(strFavo, RECcontext)) {
			bRecorded = true;
			btnFavorite.setBackgroundResource(R.drawable.map_info_favori_remove);
			btnFavorite.setText(getResources().getString(
					R.string.str_remove_from_favorite));
		} else {
			bRecorded = false;
			btnFavorite.setBackgroundResource(R.drawable.map_info_favori_add);
			btnFavorite.setText(getResources().getString(
					R.string.str_add_to_favorite));
		}

		final RecordHelper frec = rec;
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks the store on each click, then flips the record, the button image and text,
				// and bRecorded, and shows the matching dialog.
				if (frec.REC_IsRecordedBefor(strFavo, RECcontext)) {
					frec.REC_removeItemFromRecorde(strFavo, RECcontext);
					bRecorded = false;
					btnFavorite
							.setBackgroundResource(R.drawable.map_info_favori_add);
					btnFavorite.setText(getResources().getString(
							R.string.str_add_to_favorite));
					LogDialogs mlogdialog = new LogDialogs(RECcontext);
					mlogdialog.diologWork(LogDialogs.kOutOfFavorite);
				} else {
					frec.REC_addRecordToYourTrents(strFavo, RECcontext);
					bRecorded = true;
					btnFavorite
							.setBackgroundResource(R.drawable.map_info_favori_remove);
					btnFavorite.setText(getResources().getString(
							R.string.str_remove_from_favorite));
					LogDialogs mlogdialog = new LogDialogs(RECcontext);
					mlogdialog.diologWork(LogDialogs.kAddToFavorite);
				}
			}
		});

		TextView textBranch = (TextView) findViewById(R.id.textBranch);
		textBranch.setText(strBranch);

		TextView textAdress = (TextView) findViewById(R.id.textAdrres);
		textAdress.setText(strAdress);

		TextView textDistance = (TextView) findViewById(R.id.textDistance);
		textDistance.setText(strDistance);

		// Only "1" fills the phone text, and textPhone is looked up only in that case.
		if (strp01Field.equals("1")) {
			TextView textPhone = (TextView) findViewById(R.id.textPhone);
			textPhone.setText(strPhone);
		}
	}

	/**
	 * The activity's own location callbacks do nothing, and onCreate never registers this activity
	 * for location updates.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Reverse-geocodes each fix into addresses, asking for at most one result; an IOException
	 * leaves the previous list in place. Its local latitude and longitude shadow the fields, which
	 * stay unchanged.
	 */
	public class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

			Geocoder gcd = new Geocoder(getApplicationContext(),
					Locale.getDefault());

			try {
				addresses = gcd.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Disabled",
					Toast.LENGTH_SHORT).show();
		}

		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), "Gps Enabled",
					Toast.LENGTH_SHORT).show();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}

	/**
	 * Closes the screen on every pause, so returning to this entry needs a new intent carrying the
	 * extras.
	 */
	public void onPause() {
		super.onPause();

		finish();

	}

	/**
	 * Adds the flags to the given intent and returns that same object, so callers may ignore the
	 * return value.
	 */
	private Intent setFlagsToIntent(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Shared side-menu handler. Each case sets the selected menu item and any static fields the
	 * target screen reads, then starts that screen with setFlagsToIntent applied.
	 */
	public final View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.nearestbracnhatmpad:
				// Find the nearest bank
				APPMethods.selectedMenuItem = 1;
				// Clears the search-form flag and picks filter 2, the all-entries mode MapList
				// reads.
				AppActivity.bsearchWisthFormData = false;
				AppActivity.iBranchAtmAll = 2;
				Intent intent2 = new Intent(v.getContext(), AppActivity.class);
				setFlagsToIntent(intent2);
				startActivity(intent2);
				break;

			case R.id.marketpad:
				// Market to customer
				APPMethods.selectedMenuItem = 2;
				ListScreen.intListTransaction = 11;
				try {
					ListScreen.values = new String[] {
							getResources().getString(R.string.str_my_page),
							getResources().getString(R.string.str_markets), };

				} catch (Exception ex) {

					ListScreen.values = new String[] {
							getResources().getString(R.string.str_my_page),
							getResources().getString(R.string.str_markets),

					};

				}

				Intent intent3 = new Intent(v.getContext(), ListScreen.class);
				setFlagsToIntent(intent3);
				startActivity(intent3);
				break;

			case R.id.calculationtoolspad:
				// Calculation tools
				APPMethods.selectedMenuItem = 3;
				// List code 21 and the five calculation labels are set on ListScreen before it
				// starts.
				ListScreen.intListTransaction = 21;
				ListScreen.values = new String[] {
						getResources().getString(
								R.string.str_calculation_credit_calculations),
						getResources()
								.getString(
										R.string.str_calculation_deposit_interest_rates_and_calculations),
						getResources().getString(
								R.string.str_calculation_exchange_rates),
						getResources().getString(
								R.string.str_calculation_fund_prices),
						getResources()
								.getString(
										R.string.str_calculation_product_and_service_fees) };

				Intent intent4 = new Intent(v.getContext(), ListScreen.class);
				setFlagsToIntent(intent4);
				startActivity(intent4);
				break;

			case R.id.campaignpad:
				// Campaign part
				APPMethods.selectedMenuItem = 4;
				Intent intent5 = new Intent(v.getContext(), Campaign.class);
				setFlagsToIntent(intent5);
				startActivity(intent5);
				break;

			}
		}
	};
}
