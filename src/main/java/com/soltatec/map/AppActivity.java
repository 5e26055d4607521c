/*
 * Shows bank branch and ATM markers on a map, centred either on the device's location or on
 * coordinates that a search form places in the static fields before this activity starts. onCreate
 * sets up the map, the segment and menu buttons, and a loading dialog. Loading starts from the
 * first device location fix, or at once in form mode, through startControll. That method fetches
 * data on a background task while DelayForLoading polls onListOpen until bLoading turns true.
 * onListOpen then draws markers with addMarksToMap, or opens the list or search screen. Favourites
 * come from a record store whose entries are split on ":)" into fields.
 */
package com.soltatec.map;

import ServiceHttp.GetBranchATMList;
import ServiceHttp.GetCityList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralririx.mobile.R;
import com.soltatec.campain.Campaign;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.Definations;
import com.soltatec.helper.RecordHelper;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.forms.formMapSearch;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class AppActivity extends FragmentActivity implements GoogleMap.OnMarkerClickListener,
		LocationListener, GoogleMap.OnMyLocationChangeListener {
	/**
	 * Dialog id passed to showDialog and dismissDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_LOADING = 0;

	/**
	 * Text coordinates used only when bsearchWisthFormData is true: strX is parsed into Mylon
	 * (longitude) and strY into Mylan (latitude).
	 */
	public static String strX;
	public static String strY;
	/**
	 * The three admin values and strT go unchanged into the form-search branch request in
	 * startControll.
	 */
	public static String strAdmin7 = "";
	public static String strAdmin8 = "";
	public static String strAdmin9 = "";
	public static String strT;
	/**
	 * Mirrors the map's current type after setup and after every tap on the type button.
	 */
	public static int maptype;

	/**
	 * Must be set before this activity is created, because setCordinatAndStartLoading unboxes it
	 * and a null would throw NullPointerException.
	 */
	public static Boolean bsearchWisthFormData;
	/**
	 * Camera zoom level; the first draw starts at fzoom - 5 (8) and animates to fzoom (13).
	 */
	public static float fzoom = 13;
	/**
	 * Segment filter: 0 means branches, 1 means ATMs and 2 means all. Entries are matched by
	 * parsing their p01Field as an int, so an entry with p01Field "1" is drawn only when this is 1
	 * or 2.
	 */
	public static int iBranchAtmAll = 2;
	/**
	 * Result of the last branch request; each map carries nameField, telephoneField, addressField,
	 * latitudeField, longitudeField and p01Field, read by onMarkerClick and handed to MapList.
	 */
	public static List<Map<String, String>> myMapBranchAtmList;
	/**
	 * Rebuilt from the favourite records on every favourites draw in addMarksToMap.
	 */
	public static List<Map<String, String>> myFavoriteMapBranchAtmList;

	static final LatLng KIEL = new LatLng(53.551, 9.993);
	private GoogleMap map;
	/**
	 * Centre used for the request box and the camera, taken from the device fix or from the parsed
	 * form coordinates.
	 */
	public static double Mylon;
	public static double Mylan;
	private Button btnBranch;
	private Button btnThemAll;
	private Button btnAtm;
	/**
	 * mContext and RECcontext both point at this activity.
	 */
	final Context mContext = this;
	Activity RECcontext = this;
	/**
	 * Static handshake between the background task and the poller: it is cleared when background
	 * work starts and set in onPostExecute, and onListOpen waits for it.
	 */
	public static Boolean bLoading = false;
	/**
	 * Toggled by the star button; while true, markers and marker details come from stored
	 * favourites instead of the last request.
	 */
	private Boolean bFavoriteOn = false;
	/**
	 * True while a search-button city-list request runs; it selects the branch taken in
	 * startControll, onPostExecute and onListOpen.
	 */
	private Boolean bSearch = false;
	private GetBranchATMList getBranchAtm;
	private GetCityList getCityList;
	private ClassHelpForLoading clas;

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Resets all three segment backgrounds, then performClick runs the selected button's own
	 * listener, so the map is cleared and redrawn for a filter that may have changed while this
	 * screen was hidden.
	 */
	@Override
	protected void onRestart() {
		btnAtm.setBackgroundResource(R.drawable.sgm_middle);
		btnBranch.setBackgroundResource(R.drawable.sgm_left);
		btnThemAll.setBackgroundResource(R.drawable.sgm_right);
		switch (iBranchAtmAll) {
		case 0:
			btnBranch.setBackgroundResource(R.drawable.sgm_left_pressed);
			btnBranch.performClick();
			break;
		case 1:
			btnAtm.setBackgroundResource(R.drawable.sgm_center_pressed);
			btnAtm.performClick();
			break;
		case 2:
			btnThemAll.setBackgroundResource(R.drawable.sgm_right_pressed);
			btnThemAll.performClick();
			break;
		}
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();

	}

	/**
	 * Order matters: the map must be set up before loading starts, and the loading dialog must be
	 * shown through showDialog before the poller can later call dismissDialog on it, since
	 * dismissDialog rejects an id that was never shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_map);
		// Both callbacks are empty; the helper is used only to place the left menu and set the
		// screen orientation.
		clas = new ClassHelpForLoading() {

			@Override
			public void initMainAction() {

			}

			@Override
			public void initDontThingOfMe() {

			}

		};
		clas.leftMenuToRight(ll, mContext);
		clas.ScreensetOrientation(mContext);

		// On phones the left menu pad is collapsed to zero width. On tablets its entries share
		// btnOnClickListener and the nearest-ATM entry is highlighted.
		if (!APPMethods.isTablet(mContext)) {
			LinearLayout padleftmenu = (LinearLayout) this
					.findViewById(R.id.pad_left_menu);
			ViewGroup.LayoutParams params = padleftmenu.getLayoutParams();
			params.width = 0;
			padleftmenu.setLayoutParams(params);
		} else {

			LinearLayout nearestbracnhatm = (LinearLayout) this
					.findViewById(R.id.nearestbracnhatmpad);
			nearestbracnhatm.setOnClickListener(btnOnClickListener);

			LinearLayout market = (LinearLayout) this.findViewById(R.id.marketpad);
			market.setOnClickListener(btnOnClickListener);

			LinearLayout campaign = (LinearLayout) this.findViewById(R.id.campaignpad);
			campaign.setOnClickListener(btnOnClickListener);

			LinearLayout calculationtools = (LinearLayout) this
					.findViewById(R.id.calculationtoolspad);
			calculationtools.setOnClickListener(btnOnClickListener);

			ImageView infoBtn = (ImageView) this.findViewById(R.id.callBtnpad);
			infoBtn.setOnClickListener(btnOnClickListener);

			LeftMenuSelectedIconGoldColor();
		}

		setHomeAndBackButtons();
		setMappreferencees();
		setSegmentControler();
		setMenuButtons();

		// Stays up until onListOpen sees bLoading true.
		showDialog(DIALOG_LOADING);

		setCordinatAndStartLoading();
		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	static LatLng HAMBURG;

	/**
	 * Colours the nearest-ATM menu text gold and swaps in its selected icon. The drawable is
	 * loaded through the resources of the activity that Methods.INSTANCE reports as last, falling
	 * back to this activity when that lookup throws ArrayIndexOutOfBoundsException.
	 */
	public void LeftMenuSelectedIconGoldColor() {
		int resourceImage;
		int drawableId;
		TextView textMenu;
		resourceImage = R.id.img_menu_atm;
		drawableId = R.drawable.btn_menu_nearestatm_selected;
		textMenu = (TextView) this.findViewById(R.id.text_menu_atm);
		textMenu.setTextColor(Color.parseColor("#fcb000"));

		ImageView imageLeftSeleceted = (ImageView) this.findViewById(resourceImage);
		try {
			imageLeftSeleceted.setImageDrawable(Methods.INSTANCE.getLastActivity()
					.getResources().getDrawable(drawableId));
		} catch (ArrayIndexOutOfBoundsException e) {
			imageLeftSeleceted.setImageDrawable(mContext.getResources().getDrawable(
					drawableId));
		}

	}

	/**
	 * Each tablet "pad" id sets APPMethods.selectedMenuItem and then falls through to the case of
	 * the matching phone id. For example, campaignpad sets 4 and then opens Campaign. The
	 * ListScreen static fields must be filled before that screen starts.
	 */
	public final View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.campaignpad:
				APPMethods.selectedMenuItem = 4;
			case R.id.campaign:
				intent = new Intent(v.getContext(), Campaign.class);
				setFlagsToIntent(intent);
				startActivity(intent);
				break;

			case R.id.calculationtoolspad:
				APPMethods.selectedMenuItem = 3;
			case R.id.calculationtools:
				ListScreen.intListTransaction = 21;
				ListScreen.values = new String[] {
						getResources().getString(
								R.string.str_calculation_credit_calculations),
						getResources()
								.getString(
										R.string.str_calculation_deposit_interest_rates_and_calculations),
						getResources().getString(R.string.str_calculation_exchange_rates),
						getResources().getString(R.string.str_calculation_fund_prices),
						getResources().getString(
								R.string.str_calculation_product_and_service_fees) };

				intent = new Intent(v.getContext(), ListScreen.class);
				setFlagsToIntent(intent);
				startActivity(intent);
				break;
			case R.id.marketpad:
				APPMethods.selectedMenuItem = 2;
				ListScreen.intListTransaction = 11;

				try {
					final String[] values = new String[] {
							AppActivity.this.getResources().getString(
									R.string.str_my_page),
							AppActivity.this.getResources().getString(
									R.string.str_markets) };
					ListScreen.values = values;
				} catch (Exception Ex) {
					final String[] values = new String[] {
							AppActivity.this.getResources().getString(
									R.string.str_my_page),
							AppActivity.this.getResources().getString(
									R.string.str_markets) };
					ListScreen.values = values;
				}

				intent = new Intent(v.getContext(), ListScreen.class);
				setFlagsToIntent(intent);
				startActivity(intent);
				break;
			// Leaves form mode, selects the all filter and restarts this activity, so loading
			// again waits for a device fix.
			case R.id.nearestbracnhatmpad:
				APPMethods.selectedMenuItem = 1;
			case R.id.nearestbracnhatm:
				bsearchWisthFormData = false;
				iBranchAtmAll = 2;
				intent = new Intent(v.getContext(), AppActivity.class);
				setFlagsToIntent(intent);
				startActivity(intent);
				break;
			case R.id.callBtnpad:
			case R.id.callBtn:
				// The positive button carries the cancel text and only dismisses; the negative
				// button carries the call text and starts ACTION_CALL, which needs the CALL_PHONE
				// permission.
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

				builder.setCancelable(true);
				builder.setTitle("0850 000 0 000");
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton(
						AppActivity.this.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(
						AppActivity.this.getResources().getString(R.string.call),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_CALL);
								i.setData(Uri.parse("tel:08500000000"));
								startActivity(i);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}

		};
	};


	/**
	 * Adds CLEAR_TOP and CLEAR_TASK to the given intent and returns that same object; callers
	 * ignore the return value.
	 */
	private Intent setFlagsToIntent(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	/**
	 * Also locks phones to sensor portrait. Home starts the main screen as the root of a new,
	 * cleared task, and back goes through onBackPressed.
	 */
	private void setHomeAndBackButtons() {
		if (!APPMethods.isTablet(mContext))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		ImageView btn = (ImageView) findViewById(R.id.btn_go_homepage);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, RalriRixAndroid.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		ImageView btnBack = (ImageView) findViewById(R.id.btn_go_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * When getMap returns null, no listener is registered and map stays null, so no location
	 * callbacks arrive and loading only starts in form mode.
	 */
	private void setMappreferencees() {
		SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapview);
		map = mapFrag.getMap();
		if (map != null) {
			map.setMyLocationEnabled(true);
			map.setOnMarkerClickListener(this);
			map.setOnMyLocationChangeListener(this);
			map.getUiSettings().setCompassEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.getUiSettings().setAllGesturesEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(true);
			map.getUiSettings().setScrollGesturesEnabled(true);
			map.getUiSettings().setZoomGesturesEnabled(true);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			maptype = map.getMapType();

		}
	}

	/**
	 * The initial pressed button follows the static iBranchAtmAll. Each tap updates the filter,
	 * clears the map and redraws from data already loaded, without a new request.
	 */
	private void setSegmentControler() {
		btnBranch = (Button) findViewById(R.id.btnMenuSube);
		btnThemAll = (Button) findViewById(R.id.btnMenuHepsi);
		btnAtm = (Button) findViewById(R.id.btnMenuAtm);
		APPMethods.setDoxSystemStyleForButtonText(btnBranch);
		APPMethods.setDoxSystemStyleForButtonText(btnThemAll);
		APPMethods.setDoxSystemStyleForButtonText(btnAtm);

		switch (iBranchAtmAll) {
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

		btnBranch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnThemAll.setBackgroundResource(R.drawable.sgm_right);
				btnAtm.setBackgroundResource(R.drawable.sgm_middle);
				btnBranch.setBackgroundResource(R.drawable.sgm_left_pressed);
				iBranchAtmAll = 0;
				map.clear();
				addMarksToMap();

			}
		});
		btnThemAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnThemAll.setBackgroundResource(R.drawable.sgm_right_pressed);
				btnAtm.setBackgroundResource(R.drawable.sgm_middle);
				btnBranch.setBackgroundResource(R.drawable.sgm_left);
				iBranchAtmAll = 2;
				map.clear();
				addMarksToMap();

			}
		});
		btnAtm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnThemAll.setBackgroundResource(R.drawable.sgm_right);
				btnAtm.setBackgroundResource(R.drawable.sgm_center_pressed);
				btnBranch.setBackgroundResource(R.drawable.sgm_left);
				iBranchAtmAll = 1;
				map.clear();
				addMarksToMap();

			}
		});
	}

	/**
	 * Star toggles favourites and redraws. Type cycles NORMAL, HYBRID, SATELLITE, TERRAIN and back
	 * to NORMAL. List opens MapList. Search starts a city-list load. Location recentres on
	 * Mylan/Mylon at fzoom.
	 */
	private void setMenuButtons() {
		ImageView imgFavoriteStar = (ImageView) findViewById(R.id.img_favorite_star);
		LinearLayout nearestFavorite = (LinearLayout) findViewById(R.id.btn_layout_favorite);
		nearestFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (bFavoriteOn) {
					bFavoriteOn = false;
					imgFavoriteStar.setImageDrawable(getResources().getDrawable(
							R.drawable.btn_star));
				} else {
					bFavoriteOn = true;
					imgFavoriteStar.setImageDrawable(getResources().getDrawable(
							R.drawable.btn_selected_star));
				}
				map.clear();
				addMarksToMap();


			}
		});

		LinearLayout nearestType = (LinearLayout) findViewById(R.id.btn_layout_type);
		nearestType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				} else if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				} else if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				} else if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				maptype = map.getMapType();


			}
		});
		LinearLayout nearestList = (LinearLayout) findViewById(R.id.btn_layout_list);
		nearestList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				goToListScreen();

			}

		});
		LinearLayout nearestSearch = (LinearLayout) findViewById(R.id.btn_layout_search);
		nearestSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is shown on every tap, but bSearch lets only one city-list request
				// run at a time.
				showDialog(DIALOG_LOADING);
				if (!bSearch) {
					bSearch = true;
					bLoading = true;
					startControll();
				}

			}
		});
		LinearLayout nearestloca = (LinearLayout) findViewById(R.id.btn_layout_userlocation);
		nearestloca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LatLng coridnate = new LatLng(Mylan, Mylon);
				map.moveCamera(CameraUpdateFactory
						.newLatLngZoom(coridnate, fzoom));

			}
		});

	}

	/**
	 * Only acts in form mode. A parse failure is swallowed and leaves the previous Mylan/Mylon in
	 * place before the request starts. Outside form mode, loading waits for onMyLocationChange.
	 */
	private void setCordinatAndStartLoading() {
		if (bsearchWisthFormData) {

			try {
				Mylan = Double.parseDouble(strY);
				Mylon = Double.parseDouble(strX);
			} catch (Exception e) {

			}

			startControll();

		}
	}

	/**
	 * Both buttons have null listeners, so either one just closes the dialog.
	 */
	public void showDialog(Activity activity, String title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,
				R.style.myBackgroundStyle);
		if (title != null)
			builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("Detay", null);
		builder.setNegativeButton("İptal", null);
		builder.show();

	}

	public float LonSearch = 0;
	public float LanSearch = 0;
	public String TextSearch = "";

	/**
	 * Returns false so the map also runs its default marker handling. "Detay" finds the entry by
	 * marker title, so names must identify entries. The favourites path opens a screen for every
	 * record with that name, while the list path opens only the first match. The distance passed
	 * on is the fixed text "2000.00 m".
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		final String ar = marker.getTitle();
		dialog.setTitle(marker.getTitle());
		dialog.setMessage(marker.getSnippet());

		dialog.setPositiveButton("Detay",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String strp01Field = "";
						String strBranch = "";
						String strAdress = "";
						String strPhone = "";
						String strDistance = "";
						String strlatitudeField = "";
						String strlongitudeField = "";
						
						// Each record has the form p01:)name:)address:)phone:)lat:)lon, and each
						// step cuts the leading field plus the two-character separator. For
						// example, "1:)A:)B:)C:)41.0:)29.0" yields p01 "1", name "A" and lon
						// "29.0". A record with fewer separators makes substring throw
						// StringIndexOutOfBoundsException.
						if (bFavoriteOn) {
							RecordHelper rec = new RecordHelper("fav_REC");
							String[] strAll = rec.REC_ReadYourRecords(RECcontext);
							for (int i = 0; i != strAll.length; i++) {

								strp01Field = strAll[i].substring(0, strAll[i]
										.indexOf(":)"));
								strAll[i] = strAll[i].substring(strAll[i]
										.indexOf(":)") + 2, strAll[i].length());
								strBranch = strAll[i].substring(0, strAll[i]
										.indexOf(":)"));
								if (strBranch.equals(ar)) {
									strAll[i] = strAll[i].substring(strAll[i]
											.indexOf(":)") + 2, strAll[i].length());
									strAdress = strAll[i].substring(0, strAll[i]
											.indexOf(":)"));
									strAll[i] = strAll[i].substring(strAll[i]
											.indexOf(":)") + 2, strAll[i].length());
									strPhone = strAll[i].substring(0, strAll[i]
											.indexOf(":)"));
									strAll[i] = strAll[i].substring(strAll[i]
											.indexOf(":)") + 2, strAll[i].length());
									strlatitudeField = strAll[i].substring(0, strAll[i]
											.indexOf(":)"));
									strAll[i] = strAll[i].substring(strAll[i]
											.indexOf(":)") + 2, strAll[i].length());
									strlongitudeField = strAll[i].substring(0, strAll[i]
											.length());

									strDistance = "2000.00 m";
									Context mContext = AppActivity.this.mContext;
									Intent intent = new Intent(mContext,MapSelectedBankInfo.class);
									intent.putExtra("strDistance", strDistance);
									intent.putExtra("strBranch", strBranch);
									intent.putExtra("strPhone", strPhone);
									intent.putExtra("strAdress", strAdress);
									intent.putExtra("strlatitudeField",
													strlatitudeField);
									intent.putExtra("strlongitudeField",
													strlongitudeField);
									intent.putExtra("strp01Field",
													strp01Field);
									mContext.startActivity(intent);
								}
							}

							// Favourites mode never falls back to the request list, even when no
							// record matches.
							return;

						}
						
						for (Map<String, String> mapa : myMapBranchAtmList) {

							if (ar.equals(mapa.get("nameField"))) {
								Context mContext = AppActivity.this.mContext;
								Intent intent = new Intent(mContext,MapSelectedBankInfo.class);
								intent.putExtra("strDistance", "2000.00 m");
								intent.putExtra("strBranch", mapa
										.get("nameField"));
								intent.putExtra("strPhone", mapa
										.get("telephoneField"));
								intent.putExtra("strAdress", mapa
										.get("addressField"));
								intent.putExtra("strlatitudeField",
										mapa.get("latitudeField"));
								intent.putExtra("strlongitudeField",
										mapa.get("longitudeField"));
								intent.putExtra("strp01Field",
										mapa.get("p01Field"));
								mContext.startActivity(intent);
								break;
							}
						}

					}
				});

		dialog.setNegativeButton("İptal",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		dialog.show();

		return false;
	}

	/**
	 * LocationListener callback that moves the camera at fzoom without loading anything.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (bsearchWisthFormData) {

			// In form search mode the camera follows the parsed strY/strX values (latitude,
			// longitude) and not the device.
			LatLng coridnate = new LatLng(Double.parseDouble(strY),
					Double.parseDouble(strX));
			map.moveCamera(CameraUpdateFactory
					.newLatLngZoom(coridnate, fzoom));

		} else {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location
					.getLatitude(), location.getLongitude()), fzoom));
		}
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

	private int ImapCallcount = 0;

	/**
	 * Outside form mode every fix updates Mylan/Mylon. While bOpenfirstTime is true, only the
	 * first fix starts a request; later fixes just move the stored centre. Once the first draw
	 * clears the flag, fixes never start loading again.
	 */
	@Override
	public void onMyLocationChange(Location location) {

		if (!bsearchWisthFormData) {
			Mylan = location.getLatitude();
			Mylon = location.getLongitude();

			if (bOpenfirstTime) {
				ImapCallcount++;
				if (ImapCallcount == 1) {
					startControll();
				}

			}
		}

	}

	/**
	 * In normal mode the request box is the centre plus or minus 0.04 degrees. For example, Mylan
	 * 41.00 and Mylon 29.00 give x 28.96 to 29.04 and y 40.96 to 41.04, turned into text by string
	 * concatenation. Form mode sends an empty box with the admin and text filters. Search mode
	 * loads the city list. The catch covers only exceptions thrown while creating or starting the
	 * task, not those inside doInBackground.
	 */
	public void startControll() {
		try {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					// Clearing the flag here makes onListOpen keep polling until onPostExecute
					// sets it again.
					bLoading = false;

					if (!bSearch) {
						if (getBranchAtm != null) {
							getBranchAtm = null;
						}

						if (!bsearchWisthFormData) {
							getBranchAtm = new GetBranchATMList();
							getBranchAtm.Strx1Field = "" + (Mylon - 0.04);
							getBranchAtm.Strx2Field = "" + (Mylon + 0.04);

							getBranchAtm.Stry1Field = "" + (Mylan - 0.04);
							getBranchAtm.Stry2Field = "" + (Mylan + 0.04);
							getBranchAtm.callWebService();
						} else {
							getBranchAtm = null;
							getBranchAtm = new GetBranchATMList();

							getBranchAtm.Strx1Field = "";
							getBranchAtm.Strx2Field = "";
							getBranchAtm.Stry1Field = "";
							getBranchAtm.Stry2Field = "";
							getBranchAtm.Stradmin7Field = strAdmin7;
							getBranchAtm.Stradmin8Field = strAdmin8;
							getBranchAtm.Stradmin9Field = strAdmin9;
							getBranchAtm.StrtextField = strT;
							getBranchAtm.callWebService();
						}
						bSearch = false;
					} else {
						if (getCityList != null) {
							getCityList = null;
						}
						getCityList = new GetCityList();
						getCityList.callWebService();
					}

					return null;
				}

				// Runs on the UI thread, so the static lists change only there. The city list is
				// copied only when non-null, while the branch result is copied even when null.
				@Override
				protected void onPostExecute(Void result) {
					if (!bSearch) {
						myMapBranchAtmList = getBranchAtm.myMap;
					} else if (getCityList.myMap != null) {
						formMapSearch.myCityList = getCityList.myMap;
					}

					bLoading = true;
				}

			}.execute();
			// Starts polling right after the task is queued; the first check runs after
			// Definations.iDelay.
			DelayForLoading();
		} catch (Exception Ex) {
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.str_err_internet_connection_err),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * True until the first successful draw; it gates both the first-fix request and the zoom-in
	 * animation.
	 */
	private Boolean bOpenfirstTime = true;

	private void addMarksToMap() {

		// Before the first branch load there is nothing to draw, and the first-time state below
		// must stay for the fix that starts that load.
		if (getBranchAtm == null && !bFavoriteOn) {
			return;
		}
		// This centre is used only by the first-draw camera move; coridnate is then reused for
		// each marker.
		double lat = Mylan;
		double lon = Mylon;
		LatLng coridnate = new LatLng(lat, lon);
		// The first draw jumps to fzoom - 5 and animates to fzoom over 2000 ms. Resetting the
		// counter and the flag here stops later fixes from reloading.
		if (bOpenfirstTime) {

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(coridnate,
					fzoom - 5));
			map.animateCamera(CameraUpdateFactory.zoomTo(fzoom), 2000, null);
			ImapCallcount = 0;
			bOpenfirstTime = false;
		}

		// Markers are only added here, so callers that redraw clear the map first.
		if (bFavoriteOn) {

			RecordHelper rec = new RecordHelper("fav_REC");
			String[] strAll = rec.REC_ReadYourRecords(RECcontext);
			String strp01Field = "";
			String strBranch = "";
			String strAdress = "";
			String strPhone = "";
			String strlatitudeField = "";
			String strlongitudeField = "";

			if (myFavoriteMapBranchAtmList != null) {
				myFavoriteMapBranchAtmList.clear();
				myFavoriteMapBranchAtmList = null;
			}
			myFavoriteMapBranchAtmList = new ArrayList<Map<String, String>>();

			// Records with an empty latitude stay in the favourites list but get no marker.
			// Coordinates go through Float.parseFloat, so they keep float precision before being
			// widened to double.
			for (int i = 0; i != strAll.length; i++) {

				strp01Field = strAll[i].substring(0, strAll[i]
						.indexOf(":)"));
				strAll[i] = strAll[i].substring(strAll[i]
						.indexOf(":)") + 2, strAll[i].length());
				strBranch = strAll[i].substring(0, strAll[i]
						.indexOf(":)"));
				strAll[i] = strAll[i].substring(strAll[i]
						.indexOf(":)") + 2, strAll[i].length());
				strAdress = strAll[i].substring(0, strAll[i]
						.indexOf(":)"));
				strAll[i] = strAll[i].substring(strAll[i]
						.indexOf(":)") + 2, strAll[i].length());
				strPhone = strAll[i].substring(0, strAll[i]
						.indexOf(":)"));
				strAll[i] = strAll[i].substring(strAll[i]
						.indexOf(":)") + 2, strAll[i].length());
				strlatitudeField = strAll[i].substring(0, strAll[i]
						.indexOf(":)"));
				strAll[i] = strAll[i].substring(strAll[i]
						.indexOf(":)") + 2, strAll[i].length());
				strlongitudeField = strAll[i].substring(0, strAll[i].length());

				Map<String, String> mapF = new HashMap<String, String>();

				mapF.put("p01Field", strp01Field);
				mapF.put("nameField", strBranch);
				mapF.put("addressField", strAdress);
				mapF.put("telephoneField", strPhone);
				mapF.put("latitudeField", strlatitudeField);
				mapF.put("longitudeField", strlongitudeField);

				myFavoriteMapBranchAtmList.add(mapF);

				// With filter 2 every located record is drawn; otherwise only those whose p01
				// parses to the selected filter.
				if (iBranchAtmAll == 2) {

					if (!strlatitudeField.equals("")) {
						double latitude = Float.parseFloat(strlatitudeField);
						double longitude = Float.parseFloat(strlongitudeField);
						coridnate = new LatLng(latitude, longitude);
						map.addMarker(new MarkerOptions()
								.position(coridnate)
								.icon(
										BitmapDescriptorFactory
												.fromResource(APPMethods
														.bringAtmBranchImage(Integer
																.parseInt(strp01Field))))
								.title(strBranch));
						coridnate = null;
					}
				} else {
					if ((!strlatitudeField.equals(""))
							&& (Integer.parseInt(strp01Field) == iBranchAtmAll)) {
						double latitude = Float.parseFloat(strlatitudeField);
						double longitude = Float.parseFloat(strlongitudeField);
						coridnate = new LatLng(latitude, longitude);
						map
								.addMarker(new MarkerOptions()
										.position(coridnate)
										.icon(
												BitmapDescriptorFactory
														.fromResource(APPMethods
																.bringAtmBranchImage(Integer
																		.parseInt(strp01Field))))
										.title(strBranch));
						coridnate = null;
					}
				}

			}

		} else {
			// A null result from the last request shows the timeout dialog instead of markers.
			if (getBranchAtm.myMap != null) {
				for (Map<String, String> mapa : getBranchAtm.myMap) {
					if (iBranchAtmAll == 2) {
						double latitude = Float
								.parseFloat(mapa.get("latitudeField"));
						double longitude = Float
								.parseFloat(mapa.get("longitudeField"));
						coridnate = new LatLng(latitude, longitude);
						map.addMarker(new MarkerOptions().position(coridnate)
								.icon(
										BitmapDescriptorFactory.fromResource(APPMethods
												.bringAtmBranchImage(Integer
														.parseInt(mapa
																.get("p01Field")))))
								.title(mapa.get("nameField")));
						coridnate = null;
					} else {
						if (Integer.parseInt(mapa.get("p01Field")) == iBranchAtmAll) {
							double latitude = Float
									.parseFloat(mapa.get("latitudeField"));
							double longitude = Float
									.parseFloat(mapa.get("longitudeField"));
							coridnate = new LatLng(latitude, longitude);
							map.addMarker(
									new MarkerOptions()
											.position(coridnate)
											.icon(
													BitmapDescriptorFactory
															.fromResource(APPMethods
																	.bringAtmBranchImage(Integer
																			.parseInt(mapa
																					.get("p01Field")))))
											.title(mapa.get("nameField")));
							coridnate = null;
						}

					}
				}
			} else {
				LogDialogs lo = new LogDialogs(mContext);
				lo.diologWork(LogDialogs.kTimeOut);
			}
		}

	}

	/**
	 * Hands MapList either the favourites built by the last favourites draw or the last request
	 * result, through its static field.
	 */
	private void goToListScreen() {
		if (bFavoriteOn) 
		{
			MapList.myMapBranchAtmList = myFavoriteMapBranchAtmList;
		} 
		else 
		{
			MapList.myMapBranchAtmList = myMapBranchAtmList;
		}

		Intent intent = new Intent(mContext, MapList.class);
		startActivity(intent);
	}

	/**
	 * Polled through DelayForLoading until bLoading is true. In normal mode it draws markers; in
	 * form mode it opens the list and finishes this screen; after a search it opens formMapSearch
	 * and resets bSearch. Otherwise it reschedules itself, so polling goes on for as long as
	 * loading has not finished.
	 */
	public void onListOpen() {
		if (bLoading) {
			dismissDialog(DIALOG_LOADING);
			if (!bSearch) {
				if (bsearchWisthFormData) {
					goToListScreen();
					AppActivity.this.finish();
				} else {
					addMarksToMap();
				}
			} else {
				Intent intent = new Intent(mContext, formMapSearch.class);
				mContext.startActivity(intent);
				bSearch = false;
				dismissDialog(DIALOG_LOADING);
			}
		} else {
			DelayForLoading();
		}
	}

	/**
	 * The Handler binds to the calling thread's looper, which is the UI thread for every call
	 * here, and each call schedules exactly one check.
	 */
	public void DelayForLoading() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				onListOpen();
			}
		}, Definations.iDelay);
	}

	/**
	 * Returns true only when an active network exists and is connected or connecting; no active
	 * network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the translucent full-screen loading dialog. Its key listener consumes every key, so
	 * back cannot close it, and only dismissDialog in onListOpen removes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			dialog = new Dialog(this, android.R.style.Theme_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.loading);
			dialog.setCancelable(true);
			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
				}
			});

			break;

		}
		return dialog;
	}
}
