/*
 * Exercises the branch and ATM map reached from the main menu, the list and detail screens it
 * opens, and its search form, under Robolectric with a shadowed location manager and map. Before
 * each test the main activity is launched, GPS is enabled and the map's static loading flag and
 * zoom are reset; tests then click through screens and follow each started activity with
 * TestApp.next. A simulated GPS fix makes the map place its pins, and tests wait for the marker
 * list to become non-empty because that work runs off the main thread. Helpers turn markers and
 * list rows into title lists so each filter's result can be compared with the fixed branch and ATM
 * name lists.
 */
package com.soltatec.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ralririx.mobile.R;
import com.ralririx.mobile.TestApp;
import com.soltatec.helper.ListCellData;
import com.soltatec.vakifbankandroid.forms.formMapSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The nearest branch/ATM map from the main menu: markers, filter, map type, list, detail, call and search. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * Each list is in the order its filter shows it; together they are the seven pins the
	 * unfiltered map shows.
	 */
	private static final List<String> BRANCHES = Arrays.asList("Antalya Merkez Şubesi", "Lara Şubesi", "Kepez Şubesi");
	private static final List<String> ATMS = Arrays.asList("Kışla ATM", "Kalekapısı ATM", "Lara Çarşı ATM", "Göksu ATM");

	private Activity main;
	private LocationManager locations;

	@Before
	public void openMainMenu() throws Exception {
		main = TestApp.launch();
		locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// GPSControl opens the map only while a location provider is allowed.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// These static fields survive from test to test in one JVM, so they are reset each time;
		// the camera check below expects this zoom of 13.
		AppActivity.bLoading = false;
		AppActivity.fzoom = 13;
	}

	static GoogleMap mapOf(Activity screen) {
		// The map fragment is found by its layout id, and its map holds the markers, camera and
		// map type the tests read.
		return ((SupportMapFragment) ((AppActivity) screen).getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	static List<String> titles(List<Marker> markers) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : markers) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/** The map from the main menu's entry, once the markers around the fix are placed. */
	private AppActivity openMap(double latitude, double longitude) throws Exception {
		main.findViewById(R.id.nearestbracnhatm).performClick();
		// The fix is simulated only after the map activity has been taken from the main screen.
		final AppActivity map = TestApp.next(main, AppActivity.class);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// Markers are placed off the main thread, so the helper polls until at least one exists.
		TestApp.await(() -> !mapOf(map).getMarkers().isEmpty());
		return map;
	}

	static List<String> rows(MapList list) {
		ListView view = (ListView) list.findViewById(R.id.listViewForDetail);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Each adapter item is a ListCellData; only its title is collected, in adapter order.
			rows.add(((ListCellData) view.getAdapter().getItem(i)).title);
		}
		return rows;
	}

	@Test
	public void mapPlacesAPinPerBranchAndAtmAroundTheFirstFixAndFiltersThem() throws Exception {
		AppActivity map = openMap(36.89, 30.72);
		GoogleMap google = mapOf(map);

		// Three branches and four ATMs make seven markers; containsAll is used because the order
		// of the combined set is not checked.
		assertEquals(7, google.getMarkers().size());
		assertTrue(titles(google.getMarkers()).containsAll(BRANCHES) && titles(google.getMarkers()).containsAll(ATMS));
		// The camera centres exactly on the fix, at the zoom set before the test.
		assertEquals(36.89, google.getCameraTarget().latitude, 1e-9);
		assertEquals(30.72, google.getCameraTarget().longitude, 1e-9);
		assertEquals(13f, google.getCameraZoom(), 0f);

		// The branch filter leaves only branch markers in BRANCHES order, so index 1 is Lara
		// Şubesi.
		map.findViewById(R.id.btnMenuSube).performClick();
		assertEquals(BRANCHES, titles(google.getMarkers()));
		Marker lara = google.getMarkers().get(1);
		assertEquals(R.drawable.branchpin, lara.getIconResourceId());
		// A tolerance of 1e-5 degrees, since the pin's coordinates come from loaded data rather
		// than from the test.
		assertEquals(36.8585, lara.getPosition().latitude, 1e-5);
		assertEquals(30.7494, lara.getPosition().longitude, 1e-5);

		map.findViewById(R.id.btnMenuAtm).performClick();
		assertEquals(ATMS, titles(google.getMarkers()));
		assertEquals(R.drawable.atmpin, google.getMarkers().get(0).getIconResourceId());

		map.findViewById(R.id.btnMenuHepsi).performClick();
		assertEquals(7, google.getMarkers().size());

		// A single press of the layout-type button switches the map to hybrid.
		map.findViewById(R.id.btn_layout_type).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
	}

	@Test
	public void aSegmentPickedBeforeTheFirstFixFiltersThePinsThatCome() throws Exception {
		main.findViewById(R.id.nearestbracnhatm).performClick();
		final AppActivity map = TestApp.next(main, AppActivity.class);
		// The filter is picked while no markers exist yet, so the pins placed after the fix must
		// already be filtered.
		map.findViewById(R.id.btnMenuSube).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.89);
		fix.setLongitude(30.72);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		TestApp.await(() -> !mapOf(map).getMarkers().isEmpty());
		assertEquals(BRANCHES, titles(mapOf(map).getMarkers()));
	}

	@Test
	public void mapStaysClosedWhileLocationIsOff() throws Exception {
		// With GPS off the click starts no activity and shows a dialog instead, whose positive
		// button leads to the location settings.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.findViewById(R.id.nearestbracnhatm).performClick();
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work queued by the button click run before the started intent is read.
		TestApp.idle(0);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void mapCallButtonOfTheTabletMenuDialsTheSupportLine() throws Exception {
		// The large qualifier selects the tablet layouts, which use their own ids for the menu
		// entry and the call button, so the main activity is launched again after setting it.
		RuntimeEnvironment.setQualifiers("large");
		main = TestApp.launch();
		main.findViewById(R.id.nearestbracnhatmpad).performClick();
		AppActivity map = TestApp.next(main, AppActivity.class);
		map.findViewById(R.id.callBtnpad).performClick();
		// The call is on the dialog's negative button, and the number travels as a tel: URI in the
		// intent's data.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle(0);
		Intent call = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:08500000000", call.getDataString());
	}

	@Test
	public void listShowsTheResultsOfTheFilterAndARowOpensItsDetail() throws Exception {
		AppActivity map = openMap(36.89, 30.72);
		map.findViewById(R.id.btn_layout_list).performClick();
		MapList list = TestApp.next(map, MapList.class);
		// The list opens with all seven results, as many as the unfiltered map shows.
		assertEquals(7, rows(list).size());

		list.findViewById(R.id.btnMenuAtm).performClick();
		assertEquals(ATMS, rows(list));

		// Position 2 of the ATM-filtered list is the third ATM name, Lara Çarşı ATM.
		shadowOf((ListView) list.findViewById(R.id.listViewForDetail)).performItemClick(2);
		MapSelectedBankInfo detail = TestApp.next(list, MapSelectedBankInfo.class);
		assertEquals("Lara Çarşı ATM", ((TextView) detail.findViewById(R.id.textBranch)).getText().toString());
		assertEquals("0850 000 00 00", ((TextView) detail.findViewById(R.id.textPhone)).getText().toString());
	}

	@Test
	public void markerDetailShowsTheDistanceFromHereAndKeepsAFavourite() throws Exception {
		AppActivity map = openMap(36.89, 30.72);
		GoogleMap google = mapOf(map);
		// The marker is looked up by title because the test fixes no order for the full set.
		google.clickMarker(google.getMarkers().get(titles(google.getMarkers()).indexOf("Lara Şubesi")));
		// Clicking a marker shows a dialog, and its positive button opens the detail screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle(0);
		MapSelectedBankInfo detail = TestApp.next(map, MapSelectedBankInfo.class);

		float[] metres = new float[1];
		// The expected text is computed the same way, from the Lara branch to the fix, cut to
		// whole metres and followed by a space and m.
		Location.distanceBetween(36.8585, 30.7494, 36.89, 30.72, metres);
		assertEquals((int) metres[0] + " m", ((TextView) detail.findViewById(R.id.textDistance)).getText().toString());
		assertEquals("Şirinyalı Mah. Lara Cad. No:145 Muratpaşa/Antalya",
				((TextView) detail.findViewById(R.id.textAdrres)).getText().toString());

		// The favourite saved on the detail screen is what the map's favourite filter then shows,
		// as its only marker.
		detail.findViewById(R.id.btnFavoriteSici).performClick();
		map.findViewById(R.id.btn_layout_favorite).performClick();
		assertEquals(Arrays.asList("Lara Şubesi"), titles(google.getMarkers()));
	}

	/** The search form, opened from the map's search button once the city list has come. */
	private formMapSearch openSearch() throws Exception {
		final AppActivity map = openMap(36.89, 30.72);
		// The city list is a static field, so clearing it lets the wait below notice the load the
		// search button starts.
		formMapSearch.myCityList = null;
		map.findViewById(R.id.btn_layout_search).performClick();
		TestApp.await(() -> formMapSearch.myCityList != null);
		// The form is started only once the list has arrived, so a second wait is needed for the
		// started intent.
		TestApp.await(() -> shadowOf(map).peekNextStartedActivity() != null);
		return TestApp.next(map, formMapSearch.class);
	}

	/** Touches a list field of the form, picks the name in its list and waits for the next level to load; gives the names listed. */
	private static List<String> choose(formMapSearch form, int field, String name) throws Exception {
		// A single ACTION_DOWN at the origin opens the field's picker dialog, whose view is a
		// ListView of names.
		form.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add((String) list.getAdapter().getItem(i));
		}
		shadowOf(list).performItemClick(names.indexOf(name));
		// Waiting until the dialog is no longer showing keeps the next field from being touched
		// while the pick is still in progress.
		TestApp.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return names;
	}

	/** Presses the form's search button and follows the map it opens to the list of results. */
	private MapList search(formMapSearch form) throws Exception {
		// The map's load clears this flag on its own thread; cleared here so the test clock's first poll can't run ahead of it.
		AppActivity.bLoading = false;
		form.findViewById(R.id.btnSearchAra).performClick();
		final AppActivity map = TestApp.next(form, AppActivity.class);
		// The search starts a new map, which in turn starts the result list; this wait catches
		// that second start.
		TestApp.await(() -> shadowOf(map).peekNextStartedActivity() != null);
		return TestApp.next(map, MapList.class);
	}

	@Test
	public void searchByCityCountyAndDistrictListsTheDistrictsBranchesAndAtms() throws Exception {
		formMapSearch form = openSearch();
		// Each level's list depends on the pick before it: the cities, then Antalya's counties,
		// then Muratpaşa's neighbourhoods.
		assertEquals(Arrays.asList("Ankara", "Antalya", "İstanbul", "İzmir"), choose(form, R.id.editListCity, "Antalya"));
		assertEquals(Arrays.asList("Muratpaşa", "Konyaaltı", "Kepez"), choose(form, R.id.editListIlce, "Muratpaşa"));
		assertEquals(Arrays.asList("Kışla", "Şirinyalı", "Fener"), choose(form, R.id.editListMahalle, "Kışla"));

		// The chosen neighbourhood yields one branch and two ATMs, with the branch first.
		assertEquals(Arrays.asList("Antalya Merkez Şubesi", "Kışla ATM", "Kalekapısı ATM"), rows(search(form)));
	}

	@Test
	public void aListClosedWithoutAPickLeavesTheNextFieldShutAndOpensAgain() throws Exception {
		formMapSearch form = openSearch();
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
		form.findViewById(R.id.editListCity).dispatchTouchEvent(touch);
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		// Back closes the city list without a pick.
		cities.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		form.findViewById(R.id.editListIlce).dispatchTouchEvent(touch); // no city picked: no county list
		// assertSame proves that no county dialog was built.
		assertSame(cities, ShadowAlertDialog.getLatestAlertDialog());

		form.findViewById(R.id.editListCity).dispatchTouchEvent(touch);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The city list can be opened again after a back press, as a new dialog.
		assertTrue(again != cities && again.isShowing());
		again.cancel(); // as a tap outside the list does
		ShadowLooper.idleMainLooper();
		form.findViewById(R.id.editListCity).dispatchTouchEvent(touch);
		// After a cancel the next touch also builds a new dialog instead of reusing the cancelled
		// one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != again);
	}

	@Test
	public void searchByTextNeedsThreeLettersAndListsWhatMatches() throws Exception {
		formMapSearch form = openSearch();
		EditText text = (EditText) form.findViewById(R.id.editTextSubeAdi);
		// Two letters are below the minimum, so the form shows its hint message and starts
		// nothing.
		text.setText("La");
		form.findViewById(R.id.btnSearchAra).performClick();
		assertEquals(form.getString(R.string.str_for_search_branch_and_atm),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(form).peekNextStartedActivity());

		text.setText("Lara");
		// With four letters the search runs and lists the names containing the text, one branch
		// and one ATM.
		assertEquals(Arrays.asList("Lara Şubesi", "Lara Çarşı ATM"), rows(search(form)));
	}
}
