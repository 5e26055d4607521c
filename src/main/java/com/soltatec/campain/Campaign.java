/*
 * Drives a three-level campaign browser: initMainAction downloads the campaign name lists in the
 * background, and each later tap narrows them, first by product type, then by product id and type,
 * until one product's detail is fetched. Results reach the list screen through static fields of
 * ListScreen (values, MapWeb, intListTransaction, bLoading), and bLoading and ListScreen.bLoading
 * are set true only once a background call has finished. The entries chosen at each level are kept
 * in the static lists myMap2 and myMap3, so the index passed to a later transaction refers to the
 * list built by the previous one.
 */
package com.soltatec.campain;

import ServiceHttp.GetProductCampaignList;
import ServiceHttp.GetProductCampaignNameListNew;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPKeys;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Campaign extends ClassHelpForLoading {
	/**
	 * Second-level entries: those of getComNameNew.myMap2 whose product type matches the tapped
	 * top-level entry; rebuilt by each transaction1 call.
	 */
	private static List<Map<String, String>> myMap2 = new ArrayList<Map<String, String>>();
	public static int Ipage;

	/**
	 * Third-level entries: those of getComNameNew.myMap3 sharing product id and type with the
	 * tapped myMap2 entry; rebuilt by transaction2, and its size decides which list transaction3
	 * indexes.
	 */
	private static List<Map<String, String>> myMap3 = new ArrayList<Map<String, String>>();
	private GetProductCampaignList getProd;
	/**
	 * Holds the downloaded lists used by all levels: myMap for the top level, myMap2 and myMap3
	 * for the two narrower ones; replaced on every initMainAction.
	 */
	public static GetProductCampaignNameListNew getComNameNew;
	public static int[] index = new int[6];
	/**
	 * Index into myMap2 saved by transaction2 when it falls through to a detail request, so the
	 * retry can rebuild the same request.
	 */
	private static int inposition;
	/**
	 * Scratch array of display names, sized to the list being filtered and filled only up to the
	 * match count.
	 */
	private String[] StrlistCredids;
	/**
	 * Static; false after a failed load, when initDontThingOfMe shows the error dialog, and true
	 * again when the next load starts.
	 */
	private static Boolean bserviceHelty = true;
	/** True while the detail of the stored position is asked for again after an empty answer. */
	private boolean bRetried = false;
	private Methods methods;
	
	public Campaign() {
		this.methods = Methods.INSTANCE;
	}
	
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign);
		LinearLayout LLForWebView = (LinearLayout) findViewById(R.id.linear_campain);
		leftMenuToRight(LLForWebView, context);
		bLoading = false;
		ScreensetOrientation(context);
		Hcontext = context;
		CreateLeftMenuIfDeviceIsPad();
		startControll();
	}

	public void callServiceForCampainData(){
		bLoading = false;
		startControll();
	}

    @Override
	protected final void onPause() {
		super.onPause();
		// The activity finishes whenever it leaves the foreground, so opening ListScreen also
		// closes it.
		finish();
	}

	public void transaction3(int Status) {
		// A non-empty myMap3 means the third level was shown, so Status indexes into it; otherwise
		// the tap came from the second level and myMap2 is used.
		if (myMap3.size() > 0) {
			getProd = new GetProductCampaignList();
			getProd.StrproductIDField = myMap3.get(Status).get(
					APPKeys.KEYS.productIdField);
			getProd.StrproductTypeField = myMap3.get(Status).get(
					APPKeys.KEYS.productTypeIdField);
			getProd.StrproductSubIDField = myMap3.get(Status).get(
					APPKeys.KEYS.productSubIdField);
			GoWepPageForCampainDetail(Status);
		} else {
			getProd = new GetProductCampaignList();
			getProd.StrproductIDField = myMap2.get(Status).get(
					APPKeys.KEYS.productIdField);
			getProd.StrproductTypeField = myMap2.get(Status).get(
					APPKeys.KEYS.productTypeIdField);
			getProd.StrproductSubIDField = myMap2.get(Status).get(
					APPKeys.KEYS.productSubIdField);
			GoWepPageForCampainDetail(Status);
		}
	}

	public void transaction2(int Status) {
		int i = 0;
		int L = 0;
		StrlistCredids = null;
		// Sized for the case where every entry matches; only the first i slots are filled.
		StrlistCredids = new String[getComNameNew.myMap3.size()];
		String S1 = myMap2.get(Status).get(APPKeys.KEYS.productIdField);

		String S2 = myMap2.get(Status).get(APPKeys.KEYS.productTypeIdField);

		myMap3 = new ArrayList<Map<String, String>>();

		for (Map<String, String> item1 : getComNameNew.myMap3) {
			try {
				// An entry missing either key throws here and is logged and skipped, leaving i
				// unchanged.
				String S3 = item1.get(APPKeys.KEYS.productIdField).toString();
				if (S3.equals(S1)) {
					String S4 = item1.get(APPKeys.KEYS.productTypeIdField)
							.toString();
					if (S4.equals(S2)) {
						StrlistCredids[i] = item1.get(appkeys.KEYS.nameField);
						myMap3.add(item1);
						i++;
					}
				}
			} catch (Exception ex) {
				Log.i("Campain_second_transaction :","" +" "+ ex.toString());
			}
		}
		// Example: with five entries in getComNameNew.myMap3 and two matching, ListScreen.values
		// becomes a two-element array and the list moves to transaction 4; with no match the
		// product itself is opened.
		if (i > 0) {
			ListScreen.values = new String[i];
			for (L = 0; L < i; ++L) {
				ListScreen.values[L] = StrlistCredids[L];
			}
			StrlistCredids = null;
			bLoading = true;
			ListScreen.bLoading = true;
			ListScreen.intListTransaction = 4;
		} else {
			getProd = null;
			getProd = new GetProductCampaignList();
			// Stored before the request so the retry in GoWepPageForCampainDetail can find the
			// same entry.
			inposition = Status;
			getProd.StrproductIDField = myMap2.get(Status).get(
					appkeys.KEYS.productIdField);
			getProd.StrproductTypeField = myMap2.get(Status).get(
					appkeys.KEYS.productTypeIdField);
			getProd.StrproductSubIDField = myMap2.get(Status).get(
					appkeys.KEYS.productSubIdField);
			try {
				GoWepPageForCampainDetail(Status);
			} catch (IndexOutOfBoundsException ex) {
				Log.i("Error:", "" +ex.toString());
			}
		}
	}

	/**
	 * Repeats the detail request of transaction2 for the saved position inposition; it is reached
	 * only from the retry, which first checks that inposition is within myMap2.
	 */
	private void doForCampainIdMix() {
		getProd = null;
		getProd = new GetProductCampaignList();
		getProd.StrproductIDField = myMap2.get(inposition).get(
				appkeys.KEYS.productIdField);
		getProd.StrproductTypeField = myMap2.get(inposition).get(
				appkeys.KEYS.productTypeIdField);
		getProd.StrproductSubIDField = myMap2.get(inposition).get(
				appkeys.KEYS.productSubIdField);
		try {
			GoWepPageForCampainDetail(inposition);
		} catch (IndexOutOfBoundsException ex) {
			Log.i("Error:", "" +ex.toString());
		}
	}

	public void transaction1(int Status) {
		int L = 0;
		int i = 0;
		StrlistCredids = new String[getComNameNew.myMap2.size()];
		// Top-level entries are matched by product type alone, while the second level also
		// compares product id.
		String S1 = getComNameNew.myMap.get(Status).get(
				appkeys.KEYS.productTypeIdField);

		// Rebuilt for each tap, so a type with no matches leaves myMap2 empty, which the retry in
		// GoWepPageForCampainDetail checks for.
		myMap2 = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : getComNameNew.myMap2) {
			try {
				String S2 = item.get(appkeys.KEYS.productTypeIdField)
						.toString();
				if (S2.equals(S1)) {
					myMap2.add(item);
					StrlistCredids[i] = item.get(appkeys.KEYS.nameField);
					i++;
				}
			} catch (Exception ex) {
				Log.i("Campain_first_transaction :","" +" "+ ex.toString());
			}
		}
		if (i > 0) {
			ListScreen.values = new String[i];
			for (L = 0; L < i; ++L) {
				ListScreen.values[L] = StrlistCredids[L];
			}
			bLoading = true;
			ListScreen.bLoading = true;
			ListScreen.intListTransaction = 3;

		} else {
			// No second level exists for this type, so the top-level entry's ids go straight to
			// the detail request.
			getProd = new GetProductCampaignList();
			getProd.StrproductIDField = getComNameNew.myMap.get(Status).get(
					appkeys.KEYS.productIdField);
			getProd.StrproductTypeField = getComNameNew.myMap.get(Status).get(
					appkeys.KEYS.productTypeIdField);
			getProd.StrproductSubIDField = getComNameNew.myMap.get(Status).get(
					appkeys.KEYS.productSubIdField);
			try {
				GoWepPageForCampainDetail(Status);
			} catch (IndexOutOfBoundsException ex) {
				Log.i("Error:", "" +ex.toString());
			}

		}
	}

	/**
	 * Sends the request prepared in getProd off the main thread and, when it returns, exposes the
	 * first result row as ListScreen.MapWeb; callers must fill getProd before calling.
	 */
	public void GoWepPageForCampainDetail(int status) {
		// Cleared here and set again in onPostExecute, so ListScreen.bLoading reads false while
		// the request is in flight.
		ListScreen.bLoading = false;
		new AsyncTask<Void, Void, Void>() {
			@SuppressWarnings("deprecation")
			@Override
			protected Void doInBackground(Void... params) {
				getProd.callWebService();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try{
					// A null result list makes this line throw as well, sending control to the
					// same retry path.
					StrlistCredids = new String[getProd.myMap.size()];
					// get(0) throws on a failed or empty result, which leads to the retry; an
					// empty answer to the retry itself is not retried.
					ListScreen.MapWeb = getProd.myMap.get(0);
					bRetried = false;
				}catch(Exception ex){
					// no detail returned: retry once with the stored position, when myMap2 holds it
					// (transaction1 empties myMap2 for a category without products)
					bRetried = !bRetried && inposition < myMap2.size();
					if (bRetried) {
						doForCampainIdMix();
					}
				}
				bLoading = true;
				ListScreen.bLoading = true;
				ListScreen.intListTransaction = 5;
			}

		}.execute();
	}

	/**
	 * Shows str in a dialog whose OK button cancels it and finishes this activity.
	 */
	private void message(String str) {
		LogDialogs dialog=new LogDialogs(Hcontext);
		dialog.bClassDialog=true;
		dialog.setText= Hcontext.getResources().getString(R.string.ok);
		dialog.onclickListner=new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
						
					}
				};
				dialog.dialogWorkWithMessage(str);

	}

	@Override
	public void initDontThingOfMe() {
		// bserviceHelty reads true unless the last initMainAction found no data or failed.
		if (bserviceHelty == true) {
			// Hands the names built in initMainAction over to ListScreen; after a successful load
			// the array holds one name per top-level entry.
			ListScreen.values = StrlistCredids;
			StrlistCredids = null;
			ListScreen.obj = new Campaign();
			Intent Dark = new Intent(Hcontext, ListScreen.class);
			Dark.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Hcontext.startActivity(Dark);
		} else {
			LogDialogs dialog = new LogDialogs(Hcontext);
			dialog.bClassDialog=true;
			dialog.setText = Hcontext.getResources().getString(R.string.ok);
			dialog.onclickListner = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				};
	         try {
    			 // The message text is read through methods.getLastActivity(); if that lookup
    			 // throws, the failure is only logged and no dialog appears.
    			 dialog.dialogWorkWithMessage(methods.getLastActivity().getResources().
    						getString(R.string.str_an_unexpected_error_has_occurred));
			} catch (Exception ex) {
				Log.i("Error:", "" +ex.toString());
			}
		}
	}

	@Override
	public void initMainAction() {
		// Resets the shared state before a new download: loading flag false, health flag true,
		// page index back to 0.
		bLoading = false;
		bserviceHelty = true;
		Ipage=0;
		ListScreen.intListTransaction = 1;
		// The campaign lists pick their next page by intListTransaction; a second index left by
		// another list (6, the fee tree) would fill them with that list's names.
		ListScreen.inttrans2 = 0;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (getComNameNew != null) {
					getComNameNew = null;
				}
				try {
					getComNameNew = new GetProductCampaignNameListNew();
					getComNameNew.callWebService();
				} catch (Exception ex) {
					// Any failure of the download marks the service unhealthy, so
					// initDontThingOfMe takes its error branch.
					bserviceHelty = false;
					message(Hcontext.getResources().
    						getString(R.string.str_an_unexpected_error_has_occurred));
					
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
		
				try {
					if (StrlistCredids != null) {
						StrlistCredids = null;
					}
					// An empty top-level list counts as a failure; a null getComNameNew.myMap
					// throws and is caught below with the same effect.
					if (getComNameNew.myMap.size() > 0) {
						StrlistCredids = new String[getComNameNew.myMap.size()];
						
					} else {
						bserviceHelty = false;
					}
				} catch (NullPointerException e) {
					Log.i("Campaign","Nullpointexeption");
					bserviceHelty = false;
				} catch (Exception ex) {
					Log.i("Campaign","Error"+ex.toString());
					bserviceHelty = false;
				}
				if (bserviceHelty == true) {
					int i = 0;
					// Example: three top-level entries give StrlistCredids three names in their
					// original order; an entry that throws is skipped without advancing i.
					for (Map<String, String> item : getComNameNew.myMap) {
						try {
							StrlistCredids[i] = item.get(appkeys.KEYS.nameField);
							i++;
						} catch (Exception ex) {
						}
					}
					
				}
				// Set whether or not the load succeeded; the outcome is carried by bserviceHelty.
				bLoading = true;
				ListScreen.bLoading = true;
				ListScreen.intListTransaction = 1;
			}
		}.execute();
	}

}
