/*
 * An activity that shows a waiting screen with two validation text blocks and lets the user switch
 * pages, use a session menu or leave, reading and writing the shared AppData and AppConfigData
 * singletons as it goes. onCreate builds an action-bar page list only when more than one default
 * page is configured. onResume rebuilds the whole content, resets per-visit flags, handles any
 * queued messages and arms a one-shot inactivity timer. When that timer fires, its task hops to
 * the UI thread, saves state and calls methods.restartApp(true). Pausing with the screen off,
 * pressing Back and several menu items also end this screen, through methods.restartApp or
 * finish().
 */
package com.soltatec.vakifbankandroid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.plugin.TextViewEx;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MessageSignActivity extends ClassHelpForLoading {

	/**
	 * These point at the shared INSTANCE objects, so every write below changes state that outlives
	 * this activity instance.
	 */
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;

	private Methods methods = Methods.INSTANCE;
	/**
	 * Selects the branch in onPrepareOptionsMenu. 0 gives the full session menu, while 1 and any
	 * other value hide items once and then fall back to 0. onResume sets it to 0 on every visit.
	 */
	private int menuSettings = 0;
	/*
	 * when false (set by an activity result code 10), the next onResume
	 * keeps the current changeView flag instead of resetting it
	 */
	private boolean resetChangeView = true;
	/**
	 * Assigned when the activity is constructed, so this is the activity itself and can be used as
	 * its Context.
	 */
	Context context = this;

	/**
	 * Handling inactivity (waiting for user) timeout by runnable
	 */
	private Runnable timerInactivityThread = new Runnable() {

		// Runs on the UI thread because timerInactivity posts it. appInitAfterLogout is set after
		// the save and before methods.restartApp(true), so the flag is already true when the
		// restart call runs.
		public void run() {

			D
					.debug(1,
							appData.ID
									+ "inactivity timeout - now logging out",
							null);
			methods.appSaveState();

			appData.appInitAfterLogout = true;

			methods.restartApp(true);
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		D.debug(1, new StringBuilder()
				.append(appData.ID).append("onCreate ").append(
						getClass().getSimpleName()).append(" - App status: ")
				.append(appData.appState).toString(), null);
		super.onCreate(savedInstanceState);
		// Waiting progress dialog
		methods.removeConnectingDlg();
		// The navigation and menu handlers below remove methods.getLastActivity() from this list
		// before calling finish().
		appData.appActivityList.add(this);

		// set menu bar with a navigation list
		if (appData.cfgDefaultPages.size() > 1
				&& Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// getActionBar exists only from API 11, which is why the check above requires SDK_INT
			// above GINGERBREAD_MR1 (API 10). With one page or none, no navigation list is built.
			final ActionBar bar = getActionBar();
			bar.setDisplayShowTitleEnabled(false);
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

			String[] pageList = new String[appData.cfgDefaultPages.size()];
			int[] pageIcons = new int[appData.cfgDefaultPages.size()];

			// Each page name is compared with the localized menu strings, and a name matching
			// neither the web view nor the message sign string gets the QR login icon. Both arrays
			// share idx, so the adapter pairs each icon with its label.
			for (int idx = 0; idx < appData.cfgDefaultPages.size(); idx++) {
				String pageName = appData.cfgDefaultPages.get(idx).toString();
				int icon;
				if (pageName.equals(getString(R.string.menu_web_view))) {
					icon = R.drawable.webview;
				} else if (pageName
						.equals(getString(R.string.menu_message_sign))) {
					icon = R.drawable.websign;
				} else {
					icon = R.drawable.qr_login;
				}

				pageList[idx] = pageName;
				pageIcons[idx] = icon;
			}

			// define adapter then set it to the spinner
			ActionBarMenuAdapter dataAdapter = new ActionBarMenuAdapter(this,
					R.layout.navi_item, pageIcons, pageList);

			// itemPosition indexes cfgDefaultPages directly, because pageList was filled in the
			// same order. Picking this page does nothing. Returning false reports the selection as
			// not handled.
			bar.setListNavigationCallbacks(dataAdapter,
					new ActionBar.OnNavigationListener() {

						@Override
						public boolean onNavigationItemSelected(
								int itemPosition, long itemId) {

							if (appData.cfgDefaultPages.get(itemPosition)
									.toString()
									.equals(getString(R.string.menu_message_sign))) {
								// already on this page
							} else if (appData.cfgDefaultPages.get(itemPosition)
									.toString()
									.equals(getString(R.string.menu_web_view))) {

								methods.removeActivity(methods.getLastActivity());
								finish();
							} else if (appData.cfgDefaultPages.get(itemPosition)
									.toString().equals(
											getString(R.string.menu_qr_login))) {

								// changeView is set before finishing so that onUserLeaveHint skips
								// its disconnect path during this switch.
								appData.changeView = true;
								methods.removeActivity(methods.getLastActivity());
								finish();
							}
							return false;
						}
					});

			// Index 1 needs at least two pages, which the outer size check guarantees.
			if (!appConfigData.useWebView) {

				bar.setSelectedNavigationItem(0);
			} else {

				bar.setSelectedNavigationItem(1);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// onActivityResult runs before onResume when returning from a started activity, so a
		// result code of 10 affects exactly that next resume.
		if (resultCode == 10) {
			resetChangeView = false;
		}
	}

	@Override
	public void initDontThingOfMe() {
	}

	@Override
	public void beForeGoBacktToHome() {
		methods.restartApp(false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();

		D.debug(1,
				new StringBuilder().append(appData.ID).append("onResume ")
						.append(getClass().getSimpleName()).append(
								" - App status: ").append(appData.appState)
						.toString(), null);

		// Waiting progress dialog
		methods.removeConnectingDlg();

		// The tag is refreshed here, so the debug line above still used the previous ID.
		appData.ID = D.getTag(this);
		menuSettings = 0;

		appData.requestCancelled = false;

		/*
		 * if activity has restarted inactivity timeout is running cancel it now.
		 */
		methods.cancelInactivityTimeout();

		// When the flag is set, changeView is cleared. queueCallbacks becomes false only under
		// policy both with idleView naming this activity; for example, policy both with idleView
		// set to another screen gives true.
		if (resetChangeView) {
			appData.changeView = false;
			if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both
					&& appConfigData.idleView.equals("MessageSignActivity")) {
				appData.queueCallbacks = false;
			} else {
				appData.queueCallbacks = true;
			}
		} else {
			resetChangeView = true;
		}

		appData.appTask = MidAppConst.AppTask.MESSAGE_SIGN;

		try {
			
			// The layout is set anew on every resume, including each configuration change, because
			// onConfigurationChanged calls onResume. The text views are therefore always added to
			// a fresh container and never stack up.
			setContentView(R.layout.waiting);
			LinearLayout l = (LinearLayout) this
					.findViewById(R.id.dlg_about_internet_banking);
			// Tablets get centered plain TextViews at size 15. Other devices get TextViewEx with
			// FILL gravity at size 16. Both show the same two strings in the same order.
			if(APPMethods.isTablet(context)){
				final TextView txt = new TextView(context);
				final TextView txt2 = new TextView(context);
				txt.setGravity(Gravity.CENTER);
				txt.setTextColor(Color.BLACK);
				txt.setBackgroundColor(Color.TRANSPARENT);
				txt.setTextSize(15);

				txt.setText(this.getResources().getString(
						R.string.str_validation_text));
				

				l.addView(txt);

				txt2.setGravity(Gravity.CENTER);
				txt2.setTextColor(Color.BLACK);
				txt2.setBackgroundColor(Color.TRANSPARENT);
				txt2.setTextSize(15);
				
				txt2.setText(this.getResources().getString(
						R.string.str_validation_text2));
				
				l.addView(txt2);
			}else{
				final TextView  txt = new TextViewEx(context);
				final TextView  txt2 = new TextViewEx(context);
				txt.setGravity(Gravity.FILL);
				txt.setTextColor(Color.BLACK);
				txt.setBackgroundColor(Color.TRANSPARENT);
				txt.setTextSize(16);
				txt.setText(this.getResources().getString(
						R.string.str_validation_text));
				l.addView(txt);

				txt2.setGravity(Gravity.FILL);
				txt2.setTextColor(Color.BLACK);
				txt2.setBackgroundColor(Color.TRANSPARENT);
				txt2.setTextSize(16);
				txt2.setText(this.getResources().getString(
						R.string.str_validation_text2));
				l.addView(txt2);
			}
			
			backButton();
			goBackToHome(this.context);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
			
			Hcontext = context;
			activi = this;
			APPMethods.selectedMenuItem = 0;
			ScreensetOrientation(context);
			CreateLeftMenuIfDeviceIsPad();
			LinearLayout ll = (LinearLayout) this.findViewById(R.id.waiting_small);
			leftMenuToRight(ll,context);
			
			
		} catch (Exception e) {
		}

		try {
			// Only policy both looks at messageQueue. If the queue is non-empty, it raises a
			// notification when idleView names another screen, or runs the queue when idleView
			// names this activity. An empty queue does nothing.
			if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
				if (!appData.messageQueue.isEmpty()
						&& !appConfigData.idleView
								.equals("MessageSignActivity")) {

					methods.showNotification();
				} else if (!appData.messageQueue.isEmpty()
						&& appConfigData.idleView
								.equals("MessageSignActivity")) {

					methods.runMessageQueue();
				}
			}

			/*
			 * start activity inactivity timeout.
			 */
			startInactivityTimeout();

			// set activity for pop up
			MidAppDialogAlert.setActivity(this);
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// if screen was turned off
		appData.activityVisibility = true;
		// isScreenOn tells a pause caused by the screen turning off apart from other pauses. Only
		// the screen-off case saves state and calls methods.restartApp(false); every pause sets
		// activityVisibility.
		PowerManager pManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		if (!pManager.isScreenOn()) {
			methods.appSaveState();
			appData.appInitAfterLogout = true;
			methods.restartApp(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Calling onResume directly rebuilds the layout for the new configuration. It also cancels
		// the inactivity timeout through methods.cancelInactivityTimeout and arms a new one.
		onResume();

	}

	@Override
	public void onUserLeaveHint() {

		// Nothing happens while the device name is changing or while changeView marks an in-app
		// switch. Otherwise state is saved only when LOGGED_IN, and then disconnectByUser is set
		// before closing the activities.
		if (appData.appState != MidAppConst.AppState.CHANGING_DEVICE_NAME
				&& !appData.changeView) {
			if (appData.appState == MidAppConst.AppState.LOGGED_IN) {
				methods.appSaveState();
			}
			appData.disconnectByUser = true;

			methods.closeActivities();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		try {
			getMenuInflater().inflate(R.menu.session_menu, menu);

		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
		return true;

	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final boolean r = true;

        try {
            // In the full menu, change PIN is hidden under policy both. Web view and QR login
            // visibility is set only on API 10 and below, where onCreate builds no action-bar
            // list.
            if (menuSettings == 0) {
                MenuItem logoutMenu = menu.findItem(R.id.item_logout);
                MenuItem changePinMenu = menu.findItem(R.id.item_changepin);
                MenuItem deactivateMenu = menu.findItem(R.id.item_deactivate);
                MenuItem reloadMenu = menu.findItem(R.id.item_reload);

                MenuItem forgotPinMenu = menu.findItem(R.id.item_forgot_pin);
                MenuItem forgotActiviationCodeMenu = menu.findItem(R.id.item_forgot_activation);
                MenuItem newUserMenu = menu.findItem(R.id.item_new_user);
                MenuItem reactivateMenu = menu.findItem(R.id.item_reactivate);

                MenuItem webViewMenu = menu.findItem(R.id.item_web_view);
                MenuItem qrLoginItem = menu.findItem(R.id.item_qr_login);
                MenuItem infoMenu = menu.findItem(R.id.item_info);
                MenuItem settingsMenu = menu.findItem(R.id.item_settings);

                deactivateMenu.setVisible(true);

                if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
                    changePinMenu.setVisible(false);
                } else {
                    changePinMenu.setVisible(true);
                }

                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                    webViewMenu.setVisible(appConfigData.useWebView);
                    qrLoginItem.setVisible(appConfigData.useQRCode);
                }

                infoMenu.setVisible(true);
                settingsMenu.setVisible(true);

                logoutMenu.setVisible(appConfigData.showLogoutButton);

                reloadMenu.setVisible(false);

                newUserMenu.setVisible(false);
                forgotActiviationCodeMenu.setVisible(false);
                forgotPinMenu.setVisible(false);
                reactivateMenu.setVisible(false);
            }

            else if (menuSettings == 1) {
                // Both the 1 branch and the fallback branch hide these four items, and 1 also
                // shows change PIN. Each branch resets menuSettings to 0, so the next prepare
                // shows the full menu again.
                menu.findItem(R.id.item_logout).setVisible(false);
                menu.findItem(R.id.item_settings).setVisible(false);
                menu.findItem(R.id.item_info).setVisible(false);
                menu.findItem(R.id.item_reload).setVisible(false);

                menu.findItem(R.id.item_changepin).setVisible(true);

                // Initial menu setup
                menuSettings = 0;
            }

            else {
                menu.findItem(R.id.item_logout).setVisible(false);
                menu.findItem(R.id.item_settings).setVisible(false);
                menu.findItem(R.id.item_info).setVisible(false);
                menu.findItem(R.id.item_reload).setVisible(false);

                // Initial menu setup
                menuSettings = 0;
            }
        } catch (final Exception e) {
            D.debug(4, appData.ID, e);
        }

        super.onPrepareOptionsMenu(menu);
        return r;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean r = true;
		super.onOptionsItemSelected(item);

		try {
			int id = item.getItemId();

			// onResume clears requestCancelled, and while it is true every item is ignored.
			if (!appData.requestCancelled) {
				switch (id) {
				
				case R.id.item_web_view:
					methods.removeActivity(methods.getLastActivity());
					finish();
					break;

				case R.id.item_qr_login:
					// The QR item acts only on API 10 and below, matching onPrepareOptionsMenu,
					// which sets its visibility only there.
					if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
						appData.changeView = true;
						methods.removeActivity(methods.getLastActivity());
						finish();
					}
					break;

				// Settings and info only set changeView in this method.
				case R.id.item_settings:
					appData.changeView = true;
					break;

				case R.id.item_info:
					appData.changeView = true;
					break;

				case R.id.item_changepin:
					try {

						// The device type is switched to VIRTUALDEVICE before the PIN change
						// request when the policy is both.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
							appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
						}

						appData.changeView = true;
						appData.appSdkManager.sdkPinChangeRequest();

						// The progress text and the shown flag are set before showConnectingDlg is
						// called.
						appData.appProgressDlgText = getResources().getString(
								R.string.connecting_ssms);
						appData.appProgressDlgIsShown = true;
						methods.showConnectingDlg();

					} catch (Exception ex) {
						D.debug(3, appData.ID, ex);
					}

					break;

				case R.id.item_logout:
					// restart the whole application here
					appData.appInitAfterLogout = true;
					methods.restartApp(true);
					break;

				case R.id.item_deactivate:
					methods.appDeactivate();
					break;

			}
			}
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
		return r;
	}


	@Override
	public void initMainAction() {

	}

	@Override
	public void initBackButtonAction() {
		Log.i("Messa", "initBackButtonAction");
		// DoNotLogOut is cleared before the save and restart, and this activity is removed from
		// the list only after methods.restartApp(false) returns.
		RalriRixAndroid.DoNotLogOut = false;
		methods.appSaveState();
		appData.appInitAfterLogout = true;
		methods.restartApp(false);
		methods.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back saves state, restarts, then starts RalriRixAndroid and returns true, which consumes
		// the key so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			
			methods.appSaveState();
			appData.appInitAfterLogout = true;
			methods.restartApp(false);
			
			Intent i = new Intent(context, RalriRixAndroid.class);
			startActivity(i);
			Log.i("Back","Back action....");
			result = true;

			D.debug(1,
					appData.ID
							+ "onKeyDown: we are in WEB, ignore if appWebView is not null",
					null);
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * starts the timer to logout the app when idle for
	 * 'cfgInactivityTimeout' secs
	 */
	private void startInactivityTimeout() {

		// Each call replaces appData.appInactivityTimer with a new Timer whose single task runs
		// once.
		appData.appInactivityTimer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					// The task runs on the Timer's own background thread. Exceptions are caught
					// here because an uncaught one would end that thread.
					timerInactivity();
				} catch (final Exception e) {
					D.debug(4, appData.ID, e);
				}
			}
		};

		// cfgInactivityTimeout is in seconds, so 300 becomes a 300000 ms delay. Values above
		// 2147483 wrap in the int multiply, and a negative delay makes schedule throw
		// IllegalArgumentException.
		appData.appInactivityTimer.schedule(timerTask,
				appConfigData.cfgInactivityTimeout * 1000);

	}
	/**
	 * called if the activity is idle for specified time
	 */
	protected void timerInactivity() {

		// Posts the logout runnable to the UI thread, since this method is called from the Timer
		// thread.
		runOnUiThread(timerInactivityThread);

	}

}
