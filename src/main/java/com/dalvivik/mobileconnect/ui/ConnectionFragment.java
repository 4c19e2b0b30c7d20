/*
 * Shows the connection header and the bookmark list below it, and turns the connect switch into
 * VPN session starts and stops. Shared state lives in the application's AppState: the VPN
 * configuration with its appliance type, the UI state (DEFAULT, INPROGRESS, CONNECTED) and the
 * status text, which updateUIState and showStatus copy into the header views. When the switch is
 * turned on while the type is UNKNOWN, an ApplianceTypeChecker probes the server first, and its
 * listener callbacks save the detected type and then call startSession or stopSession. The
 * appliance type also decides where bookmarks, filters and link launches come from:
 * WorkplaceClient for SMA1000, or SraWorkplaceClient plus the SRA service for SMA100 and UTM. The
 * header views are only bound in onCreateView, so the methods that touch them depend on it having
 * run.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvivik.connect.ui.ErrorDialog;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.AppState.UiState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.dao.VPNConfiguration.AppType;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.ApplianceTypeChecker;
import com.dalvivik.mobileconnect.util.ApplianceTypeCheckerListener;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.authentication.SraLoginManager;
import com.dalvivik.sra.service.SraVpnServiceImpl;
import com.dalvivik.virtualoffice.engine.SraWorkplaceClient;
import com.dalvivik.virtualoffice.links.ISraLinkItem;
import com.dalvivik.workplace.engine.WorkplaceClient;
import com.dalvivik.workplace.links.ILinkItem;
import com.dalvivik.workplace.ui.custom.ShortcutListAdapter;

/**
 * Listens both to the appliance-type probe and to the progress dialog shown during it, so either
 * one can report back into this fragment's session logic.
 */
public class ConnectionFragment extends ListFragment implements ApplianceTypeCheckerListener, VpnProgressDialogListener {

  private final static String TAG = "ConnectionFragment";
  private final Logger mLogger = Logger.getInstance();

  /**
   * Holds the running appliance-type probe. It is set when detection starts and cleared when a
   * result arrives or the dialog is cancelled. onDestroy hands it back to AppState so that a
   * recreated fragment can reattach to it in onCreate.
   */
  private ApplianceTypeChecker mApplianceTypeChecker = null;
  private AppState mAppState = null;
  private AvVpnServiceManager mAvVpnServiceManager = null;
  private SraVpnServiceManager mSraVpnServiceManager = null;
  /**
   * Refreshed from Util.isAlwaysOnVpn on each updateUIState call. When true, the switch is
   * disabled whenever it is shown checked.
   */
  private boolean mIsAlwaysOnVpn = false;

  private View mHeaderView;
  private LinearLayout mBookmarksFilterLayout;
  private Button mBookmarksFilterBtn;

  // Views from header layout.
  private Switch mConnectSwitch;
  private TableRow mConnectionRow;
  private TextView mAddConnectionText;
  private TableRow mVpnRow;
  private View mVpnRowSeparator;
  private TableRow mStatusRow;
  private View mStatusRowSeparator;
  private TextView mStatusView;
  private ProgressBar mProgressBar;

  private SwipeRefreshLayout mSwipeRefreshLayout;

  /**
   * Used both for the profile activity started from the connection row and as the target request
   * code of the filter dialog. onActivityResult does not check it.
   */
  private static final int REQUEST_CODE = 100;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // AppState comes from the application object, so the state kept there survives recreation of
    // this fragment.
    mAppState = ((MobileConnectApplication) getActivity().getApplicationContext()).getAppState();
    mAvVpnServiceManager = AvVpnServiceManager.getInstance();
    mSraVpnServiceManager = SraVpnServiceManager.getInstance();

    // Load initial Connection name/VPN Configuration data if necessary.
    if (mAppState.getVpnConfig() == null) {
      Util.initVpnConnection(getActivity());
    }

    // Load the Appliance Type Checker if there is one active.
    mApplianceTypeChecker = mAppState.getApplianceTypeChecker();
    if (mApplianceTypeChecker != null) {
      // Reattaches to a probe started by an earlier instance of this fragment, so that its
      // detection result still reaches the current UI.
      mApplianceTypeChecker.setListener(this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
    View v = inflater.inflate(R.layout.bookmarks, viewGroup, false);

    mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
    // Pull-to-refresh starts disabled. showBookmarks enables it once a list can be refreshed, and
    // setConnectSwitchMode disables it again in DEFAULT and INPROGRESS.
    mSwipeRefreshLayout.setEnabled(false);
    mSwipeRefreshLayout.setColorSchemeResources(
            R.color.swipe_color_1, R.color.swipe_color_2,
            R.color.swipe_color_3, R.color.swipe_color_4);

    // Inflated without a parent because onActivityCreated adds it as a list header instead of as
    // part of the returned layout.
    mHeaderView = inflater.inflate(R.layout.connection, null);

    // Connection row (changes mode based on state).
    mConnectionRow = (TableRow) mHeaderView.findViewById(R.id.connectionRow);
    mConnectionRow.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        connectionRowClick();
      }
    });

    // Add Connection Text (changes mode based on state).
    mAddConnectionText = (TextView) mHeaderView.findViewById(R.id.addConnectionText);

    // Status Row View.
    mStatusRow = (TableRow) mHeaderView.findViewById(R.id.statusRow);
    mStatusRowSeparator = mHeaderView.findViewById(R.id.statusRowSeparator);
    mStatusView = (TextView) mHeaderView.findViewById(R.id.statusLabel);
    mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.progress_small);

    // VPN Row.
    mVpnRow = (TableRow) mHeaderView.findViewById(R.id.vpnRow);
    mVpnRowSeparator = mHeaderView.findViewById(R.id.vpnRowSeparator);

    // Connect on/off switch (changes mode based on state).
    mConnectSwitch = (Switch) mHeaderView.findViewById(R.id.connectSwitch);
    // toggleConnectSwitchWithNoChangeListenerCallback reattaches this same field, so the listener
    // must remain this single instance.
    mConnectSwitch.setOnCheckedChangeListener(toggleConnectSwitch);

    mBookmarksFilterLayout = (LinearLayout) mHeaderView.findViewById(R.id.bookmarksFilterLayout);
    mBookmarksFilterBtn = (Button) mHeaderView.findViewById(R.id.bookmarksFilterButton);
    mBookmarksFilterBtn.setOnClickListener(bookmarksFilterButtonClick);

    // Fills the header from the stored AppState so that a recreated view shows the existing
    // connection state instead of defaults. These calls need the header views found above.
    setProfileName();
    updateUIState(mAppState.getAppUIState());
    showStatus(mAppState.getStatus());

    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    // The listener only fires while the layout is enabled, which setConnectSwitchMode and
    // showBookmarks control.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mLogger.logDebug(TAG, "onRefresh called from SwipeRefreshLayout");
            initiateRefresh();
        }
    });
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Show no list or header to start.
    setListAdapter(null);
    // The header is added while the list has no adapter. Real adapters are set later by
    // showBookmarks.
    if (mHeaderView!=null)
    	getListView().addHeaderView(mHeaderView);

    // Load the Portal/Bookmarks.
    showBookmarks(mAppState.isPortalEnabled());
  }

  @Override
  public void onStart() {
    super.onStart();

    // Toggle VPN state or Connect on Launch based on state.
    HomeActivity homeActivity = (HomeActivity) getActivity();
    // HomeActivity holds these as one-shot flags. Each is cleared before acting so the toggle or
    // the auto-connect runs only once, and a toggle request takes priority over connect-on-launch.
    if (homeActivity.isToggleVPN()) {
      homeActivity.setToggleVPN(false);
      // performClick flips the switch, which fires toggleConnectSwitch exactly as a user tap
      // would, debounce included.
      mConnectSwitch.performClick();
    } else if (homeActivity.isConnectOnLaunch()) {
      homeActivity.setConnectOnLaunch(false);
      doConnectOnLaunch();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Detaching the listener keeps the probe from calling into this destroyed fragment. The probe
    // itself stays in AppState, and the next instance picks it up.
    if (mApplianceTypeChecker != null) {
      // Save active Appliance Type Checker and detach this fragment as its listener.
      mAppState.setApplianceTypeChecker(mApplianceTypeChecker);
      mApplianceTypeChecker.setListener(null);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Runs whenever the profile activity returns, whatever the result. A profile may have been
    // created or renamed there, so the configuration is loaded if it is still missing and the
    // header name is redrawn.
    mLogger.logDebug(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

    // Load initial Connection name/VPN Configuration data if not done already.
    if (mAppState.getVpnConfig() == null) {
      Util.initVpnConnection(getActivity());
    }
    setProfileName();
  }

  /**
   * Triggered by the pull-to-refresh gesture. The task always ends in onRefreshComplete, which
   * stops the spinner.
   */
  private void initiateRefresh() {
      mLogger.logDebug(TAG, "initiateRefresh");
      new RefreshBookmarksTask().execute();
  }

  /**
   * Reloads bookmarks off the UI thread. It returns true only when the SMA100/UTM branch finishes;
   * every other path, including any exception, returns false.
   */
  private class RefreshBookmarksTask extends AsyncTask<Void, Void, Boolean> {

      @Override
      protected Boolean doInBackground(Void... params) {

          try {
              // A missing configuration, service or login manager throws somewhere in this block,
              // and the catch below turns that into false.
              AppType appType = mAppState.getVpnConfig().getType();

              if (appType == AppType.SMA1000) {
                  mAvVpnServiceManager.refreshPersonalLinks();
              } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
                  SraWorkplaceClient client = SraWorkplaceClient.getInstance();
                  SraVpnServiceImpl serviceimpl = mSraVpnServiceManager.getSraVpnServiceImpl();
                  SraLoginManager loginmanager = serviceimpl.getSraLoginManager();
                  // The service fetches and keeps the full bookmark set. The client then receives
                  // the session id, server, bookmarks and version, and showBookmarks later builds
                  // the list from this same client instance.
                  serviceimpl.fetchAndSetFullBookmarks();
                  client.setBookmarkAdditional(loginmanager.getEncodedSessionId(), loginmanager.getServer());
                  client.setSraBookmarks(serviceimpl.getFullMCBookmarks(), loginmanager.getSraBookmarkVersion());
                  return true;
              }
          }
          catch (Exception e) {
              e.printStackTrace();
          }
          return false;
      }

      @Override
      protected void onPostExecute(Boolean result) {
          // onPostExecute runs on the UI thread, so the result can go straight to the view code.
          super.onPostExecute(result);

          onRefreshComplete(result);
      }
  }
  
  /**
   * Redraws only on success, because showBookmarks(false) would replace the current list with an
   * empty one. The refresh spinner is stopped either way.
   */
  private void onRefreshComplete(Boolean result) {
      mLogger.logDebug(TAG, "onRefreshComplete");
      if (result)
          showBookmarks(result);

      mSwipeRefreshLayout.setRefreshing(false);
  }
  
  /**
   * With no configuration the user is sent to create one; otherwise to the list of saved profiles.
   * The result comes back through onActivityResult, which refreshes the header name.
   */
  private void connectionRowClick() {
    Intent myIntent = null;

    // Choose child activity to launch depending on VPN Configuration state.
    if (mAppState.getVpnConfig() == null) {
      myIntent = new Intent(getActivity(), VpnProfileActivity.class);
    } else {
      myIntent = new Intent(getActivity(), VpnProfileListActivity.class);
    }

    HomeActivity homeActivity = (HomeActivity) getActivity();
    homeActivity.setOnActivityResultCalled();

    // Launch the chosen activity for the result.
    startActivityForResult(myIntent, REQUEST_CODE);
  }

  /**
   * Filter choices depend on the appliance type: a fixed string array for SMA1000, the service's
   * own filter names for SMA100/UTM, and null otherwise. The dialog targets this fragment, and
   * setBookmarksFilter takes an index into this same array.
   */
  private final View.OnClickListener bookmarksFilterButtonClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      String title = getString(R.string.bookmarks_filter_title);
      String[] filterItems;
      // This dereferences the configuration without a check. The button is only shown by
      // showBookmarks(true), which also requires a configuration.
      AppType appType = mAppState.getVpnConfig().getType();
      if (appType == AppType.SMA1000) {
        filterItems = getResources().getStringArray(R.array.filter_items);
      } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
        filterItems = mSraVpnServiceManager.getSraVpnServiceImpl().getSraFilters();
      } else {
        filterItems = null;
      }

      BookmarksFilterDialog dialog = BookmarksFilterDialog.newInstance(title, filterItems);

      dialog.setTargetFragment(ConnectionFragment.this, REQUEST_CODE);

      dialog.show(getFragmentManager(), "BookmarksFilterDialog");
    }
  };

  /**
   * newFilter is a position in the array the filter dialog showed. For SMA1000 the client stores
   * the index itself, and showBookmarks later looks its label up in filter_items. For SMA100/UTM
   * the index is turned back into a name, so index 2 selects getSraFilters()[2]. Both lists must
   * keep the same order as the dialog's items.
   */
  public void setBookmarksFilter(int newFilter) {
    AppType appType = mAppState.getVpnConfig().getType();
    if (appType == AppType.SMA1000) {
      // Save new filter value
      WorkplaceClient.getInstance().setcurrentFilter(newFilter);
    } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
      SraVpnServiceImpl impl = mSraVpnServiceManager.getSraVpnServiceImpl();
      impl.setCurrentSraFilter(impl.getSraFilters()[newFilter]);
    }

    // Force a filtering of the list adapter.
    showBookmarks(true);
  }

  // Handle Bookmarks icon clicks.
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Adapter items are typed by appliance, matching how showBookmarks built the adapter:
    // ILinkItem for SMA1000 and ISraLinkItem for SMA100/UTM.
    if (mAppState.getVpnConfig() == null) {
      // A bookmarks tap shouldn't occur unless there is a VPN Configuration.
    } else {
      AppType appType = mAppState.getVpnConfig().getType();
      if (appType == AppType.SMA1000) {
        // l.getAdapter() is the list's header-aware adapter, so the click position maps directly
        // to its item without any offset.
        ILinkItem linkItem = (ILinkItem) l.getAdapter().getItem(position);
        WorkplaceClient.getInstance().launchShortcut(linkItem);
      } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
        ISraLinkItem linkItem = (ISraLinkItem) l.getAdapter().getItem(position);
        SraWorkplaceClient.getInstance().launchBookmark(linkItem);
        try {
          // The accessed bookmark is reported after the launch on a background task. A failure
          // here is only logged and does not undo the launch.
          updateAccessedBookmarkAsync(linkItem.getId());
        } catch (Exception e) {
          mLogger.logError(TAG, "Error updating accessed");
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Fire-and-forget: the task returns null, nobody reads the result, and errors both inside and
   * around it are only printed.
   */
  public void updateAccessedBookmarkAsync(final String id) {
    try {
      AsyncTask<Void, Void, String> updateTask = new AsyncTask<Void, Void, String>() {

        @Override
        protected String doInBackground(Void... params) {
          try {
            mSraVpnServiceManager.getSraVpnServiceImpl().updateAccessedBookmark(id);
          } catch (Exception e) {
            e.printStackTrace();
          }
          return null;
        }
      };

      updateTask.execute();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Try to Connect On Launch if possible.
  public boolean doConnectOnLaunch() {
    // Returns true only when a connect was actually triggered, which needs a configuration and the
    // UI in DEFAULT. Every other state only logs and returns false.
    boolean attempted = false;
    UiState uiState;
    if (mAppState.getVpnConfig() == null) {
      mLogger.logDebug(TAG, "No VPN Connection - unable to Connect On Launch.");
    } else if ((uiState = mAppState.getAppUIState()) == UiState.DEFAULT) {
      mLogger.logInfo(TAG, "Connect On Launch");
      // Going through the switch makes the auto-connect take the same path as a tap, including
      // appliance detection when the type is UNKNOWN.
      mConnectSwitch.performClick();
      attempted = true;
    } else if (uiState == UiState.CONNECTED) {
      mLogger.logDebug(TAG, "Already connected - no Connect On Launch needed.");
    } else if (uiState == UiState.INPROGRESS) {
      mLogger.logDebug(TAG, "Already connecting - no Connect On Launch needed.");
    }
    return attempted;
  }

  // Toggle VPN state on/off
  private final CompoundButton.OnCheckedChangeListener toggleConnectSwitch
          = new CompoundButton.OnCheckedChangeListener() {
            // Time of the last accepted event for the debounce. 0 means no event has been accepted
            // yet, so the first tap always passes.
            private long previousClickTS = 0;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              if (mAppState.getVpnConfig() == null) {
                // Do this only if the user has configured a VPN site.
              } else {
                // Debounce rapid/repeated taps of the switch.
                long currentClickTS = SystemClock.uptimeMillis();
                // Events within 700 ms of the last accepted one are dropped, and the stored time
                // does not move. Example: with an accepted tap at 10000 ms, a tap at 10600 is
                // dropped, and one at 10800 passes because it is still compared with 10000.
                boolean isDupeEvent = (previousClickTS != 0
                        && currentClickTS - previousClickTS <= 700);
                if (!isDupeEvent) {
                  previousClickTS = currentClickTS;

                  AppType appType = mAppState.getVpnConfig().getType();
                  // Only switching on triggers detection. Switching off with an UNKNOWN type falls
                  // to the branch below, where stopSession handles UNKNOWN by calling
                  // onDisconnect.
                  if (isChecked && appType == AppType.UNKNOWN) {
                    // Appliance type is not known yet, so detect it first.
                    mAppState.setStatus(getString(R.string.connecting));
                    mAppState.setAppUIState(UiState.INPROGRESS);
                    showStatus(mAppState.getStatus());
                    updateUIState(mAppState.getAppUIState());
                    VpnProgressDialog dialog = VpnProgressDialog.newInstance(getString(R.string.vpnCnfg_detecting), ConnectionFragment.this);
                    dialog.show(getFragmentManager(), "VpnProgressDialog");
                    // The new checker replaces any earlier one in the field. It reports back
                    // through the ApplianceTypeCheckerListener methods at the end of this class.
                    mApplianceTypeChecker = new ApplianceTypeChecker(ConnectionFragment.this);
                    mApplianceTypeChecker.checkApplianceTypeForServer(mAppState.getVpnConfig().getHostAddress(),
                            false);
                  } else {
                    UiState uiState = mAppState.getAppUIState();
                    // The switch position and the stored state must agree. On only starts from
                    // DEFAULT, off stops from CONNECTED or cancels from INPROGRESS, and any other
                    // combination does nothing.
                    if (isChecked && uiState == UiState.DEFAULT) {
                      mLogger.logInfo(TAG, "User clicked CONNECT button");
                      // This runs even when a configuration is already loaded, unlike in onCreate,
                      // where it only runs when none is present.
                      Util.initVpnConnection(getActivity());
                      startSession();
                    } else if (!isChecked && uiState == UiState.CONNECTED) {
                      mLogger.logInfo(TAG, "User clicked DISCONNECT button");
                      stopSession();
                    } else if (!isChecked && uiState == UiState.INPROGRESS) {
                      // Allow cancel during connection attempts.
                      mLogger.logInfo(TAG, "User clicked CANCEL button");
                      stopSession();
                    }
                  }
                }
              }
            }
          };

  /**
   * The header shows either the add-connection prompt with the VPN row hidden, or the profile's
   * display name with the row shown. It needs the header views, so it only works after
   * onCreateView.
   */
  public void setProfileName() {
    if (mAppState.getVpnConfig() == null) {
      mAddConnectionText.setText(R.string.add_connection);
      mVpnRow.setVisibility(View.GONE);
      mVpnRowSeparator.setVisibility(View.GONE);
    } else {
      mAddConnectionText.setText(mAppState.getVpnConfig().getDisplayName());
      mVpnRow.setVisibility(View.VISIBLE);
      mVpnRowSeparator.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The always-on setting is read first because the switch enabling in setConnectSwitchMode
   * depends on it. The progress spinner shows only in INPROGRESS.
   */
  public void updateUIState(final UiState uiState) {
    mIsAlwaysOnVpn = Util.isAlwaysOnVpn(getActivity());

    setConnectSwitchMode(uiState);
    showProgress(uiState == UiState.INPROGRESS);
  }

  /**
   * Without removing the listener, setChecked would fire toggleConnectSwitch and start or stop a
   * session just from redrawing state. The switch is disabled only when it is checked and
   * always-on is set.
   */
  private void toggleConnectSwitchWithNoChangeListenerCallback(boolean isChecked) {
    // Temporarily remove listener to prevent spurious callbacks when we're merely changing state.
    mConnectSwitch.setOnCheckedChangeListener(null);
    mConnectSwitch.setChecked(isChecked);
    mConnectSwitch.setEnabled(!isChecked || !mIsAlwaysOnVpn);
    mConnectSwitch.setOnCheckedChangeListener(toggleConnectSwitch);
  }

  // Updates the switch and status rows on the UI thread.
  private void setConnectSwitchMode(final UiState mode) {
    // runOnUiThread runs the block at once when called on the UI thread and posts it otherwise, so
    // callers on any thread can use this. CONNECTED leaves pull-to-refresh as it was, because
    // showBookmarks decides that once bookmarks load.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mode == UiState.DEFAULT) {
          toggleConnectSwitchWithNoChangeListenerCallback(false);
          mStatusRow.setVisibility(View.GONE);
          mStatusRowSeparator.setVisibility(View.GONE);
          mSwipeRefreshLayout.setEnabled(false);
        } else if (mode == UiState.CONNECTED) {
          toggleConnectSwitchWithNoChangeListenerCallback(true);
          mStatusRow.setVisibility(View.VISIBLE);
          mStatusRowSeparator.setVisibility(View.VISIBLE);
        } else if (mode == UiState.INPROGRESS) {
          toggleConnectSwitchWithNoChangeListenerCallback(true);
          mStatusRow.setVisibility(View.VISIBLE);
          mStatusRowSeparator.setVisibility(View.VISIBLE);
          mSwipeRefreshLayout.setEnabled(false);
        }

        // The connection row opens profile selection, so it is clickable only in DEFAULT. That
        // keeps the profile from changing during a session or a connection attempt.
        mConnectionRow.setClickable(mode == UiState.DEFAULT);
      }
    });
  }

  /**
   * Returns early before onCreateView has bound the views. It logs only when the text differs from
   * the stored status, so callers that store the status in AppState first and then pass the same
   * text, as startSession does, produce no log line.
   */
  public void showStatus(final String status) {
    if (mStatusView == null) {
      return;
    }

    if (status != null && !status.equals(mAppState.getStatus())) {
      mLogger.logInfo(TAG, "Status: " + status);
    }

    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A null status shows as an empty label.
        mStatusView.setText(status != null ? status : "");
      }
    });
  }

  /**
   * Posted like the other view updates. GONE also frees the bar's space in the layout, not just
   * hides it.
   */
  private void showProgress(final boolean flag) {
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (flag) {
          mProgressBar.setVisibility(View.VISIBLE);
        } else {
          mProgressBar.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Keeps the stored RDP app choice usable. If the chosen index maps to an app that is not
   * installed, the first installed candidate in a fixed order is stored instead, as its index in
   * string form. If no candidate is installed, the stored value is left unchanged.
   */
  private void checkAndSetInstalledRdpApp() {
    // See if the app chosen from Advanced Settings is installed.
    if (getActivity() == null) {
      mLogger.logDebug(TAG, "getActivity() == null");
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor editor = prefs.edit();

      // The value is stored as a string such as "2", and "1" is used when nothing is saved. A
      // non-numeric value would make parseInt throw here.
      String rdpApp = prefs.getString("rdpApp", "1");
      int index = Integer.parseInt(rdpApp);
      String packageStr = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getRdpAppString(index);
      String className = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getRdpContextString(index);

      if (!Util.isApplicationInstalled(packageStr, className, getActivity())) {
        // The indices written below must match what getRdpAppString and getRdpContextString
        // expect, since the next check maps this value through them.
        if (Util.isApplicationInstalled("com.microsoft.rdc.androidx",
                "com.microsoft.windowsapp.ui.HomeActivity", getActivity())) {
          // Microsoft Remote Desktop is installed, so check it.
          editor.putString("rdpApp", "1");
          // commit writes synchronously on the calling thread, which here is the UI thread,
          // because showBookmarks calls this from its posted block.
          editor.commit();
        } else if (Util.isApplicationInstalled("com.tux.client",
                "com.tux.client.menus.ActFarmsList", getActivity())) {
          // Second RDP app option is installed, so check it.
          editor.putString("rdpApp", "2");
          editor.commit();
        } else if (Util.isApplicationInstalled("org.toremote.rdpdemo",
                "com.toremote.RemoteActivity", getActivity())) {
          // Third RDP app option is installed, so check it.
          editor.putString("rdpApp", "3");
          editor.commit();
        } else if (Util.isApplicationInstalled("org.toremote.serversmanager",
                "com.toremote.RemoteActivity", getActivity())) {
          // Fourth RDP app option is installed, so check it.
          editor.putString("rdpApp", "4");
          editor.commit();
        } else if (Util.isApplicationInstalled("com.toremote.serversmanager",
                "com.toremote.RemoteActivity", getActivity())) {
          // Fifth RDP app option is installed, so check it.
          editor.putString("rdpApp", "5");
          editor.commit();
        }
      }
    }
  }

  /**
   * Same check for the VNC choice, with one fallback candidate stored as index 1.
   */
  private void checkAndSetInstalledVncApp() {
    // See if the app chosen from Advanced Settings is installed.
    if (getActivity() == null) {
      mLogger.logDebug(TAG, "getActivity() == null");
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor editor = prefs.edit();

      String vncApp = prefs.getString("vncApp", "1");
      int index = Integer.parseInt(vncApp);
      String packageStr = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getVncAppString(index);
      String className = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getVncContextString(index);

      if (!Util.isApplicationInstalled(packageStr, className, getActivity())) {
        if (Util.isApplicationInstalled("com.realvnc.viewer.android",
                "com.realvnc.viewer.android.app.DesktopActivity", getActivity())) {
          // RealVNC Viewer is installed, so check it.
          editor.putString("vncApp", "1");
          editor.commit();
        }
      }
    }
  }

  /**
   * Same check for the SSH choice, with three candidates tried in the order 1, 2, 3.
   */
  private void checkAndSetInstalledSshApp() {
    // See if the app chosen from Advanced Settings is installed.
    if (getActivity() == null) {
      mLogger.logDebug(TAG, "getActivity() == null");
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor editor = prefs.edit();

      String sshApp = prefs.getString("sshApp", "1");
      int index = Integer.parseInt(sshApp);
      String packageStr = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getSshAppString(index);
      String className = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getSshContextString(index);

      if (!Util.isApplicationInstalled(packageStr, className, getActivity())) {
        if (Util.isApplicationInstalled("org.connectbot",
                "org.connectbot.ConsoleActivity", getActivity())) {
          // ConnectBot is installed, so check it.
          editor.putString("sshApp", "1");
          editor.commit();
        } else if (Util.isApplicationInstalled("com.sonelli.juicessh",
                "com.sonelli.juicessh.activities.TerminalEmulatorActivity", getActivity())) {
          // JuiceSSH is installed, so check it.
          editor.putString("sshApp", "2");
          editor.commit();
        } else if (Util.isApplicationInstalled("com.server.auditor.ssh.client",
                "com.server.auditor.ssh.client.navigation.MainActivity", getActivity())) {
          // Third SSH app option is installed, so check it.
          editor.putString("sshApp", "3");
          editor.commit();
        }
      }
    }
  }

  /**
   * Same check for the Telnet choice, with the same first two candidates as SSH but stored under
   * its own key.
   */
  private void checkAndSetInstalledTelnetApp() {
    // See if the app chosen from Advanced Settings is installed.
    if (getActivity() == null) {
      mLogger.logDebug(TAG, "getActivity() == null");
    } else {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor editor = prefs.edit();

      String telnetApp = prefs.getString("telnetApp", "1");
      int index = Integer.parseInt(telnetApp);
      String packageStr = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getTelnetAppString(index);
      String className = ExternalAppSettingsActivity.ExternalAppSettingsFragment.getTelnetContextString(index);

      if (!Util.isApplicationInstalled(packageStr, className, getActivity())) {
        if (Util.isApplicationInstalled("org.connectbot",
                "org.connectbot.ConsoleActivity", getActivity())) {
          // ConnectBot is installed, so check it.
          editor.putString("telnetApp", "1");
          editor.commit();
        } else if (Util.isApplicationInstalled("com.sonelli.juicessh",
                "com.sonelli.juicessh.activities.TerminalEmulatorActivity", getActivity())) {
          // JuiceSSH is installed, so check it.
          editor.putString("telnetApp", "2");
          editor.commit();
        }
      }
    }
  }

  // Shows bookmarks in the list.
  public void showBookmarks(final boolean showBookmarks) {
    // Returns quietly when the fragment is detached, so callers such as onRefreshComplete need no
    // check of their own.
    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    // Update the list on the UI thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // true builds the real list for the current appliance type and first reconciles the stored
        // external app choices; false shows an empty list and hides the filter.
        if (showBookmarks) {
          // Check which Remote Desktop/SSH apps are installed.
          checkAndSetInstalledRdpApp();
          checkAndSetInstalledVncApp();
          checkAndSetInstalledSshApp();
          checkAndSetInstalledTelnetApp();

          // The configuration is used without a null check, so showBookmarks(true) requires one to
          // be loaded.
          AppType appType = mAppState.getVpnConfig().getType();
          if (appType == AppType.SMA1000) {
        	WorkplaceClient client = WorkplaceClient.getInstance();
            // show filter layout only if appliance has more than 5 bookmarks
            if (client.getAllShortcuts().size() > 5) {
              String[] filterItems = getResources().getStringArray(R.array.filter_items);
              mBookmarksFilterBtn.setText(getString(R.string.bookmarks_filter, filterItems[client.getCurrentFilter()]));
              mBookmarksFilterLayout.setVisibility(View.VISIBLE);
            } else {
              mBookmarksFilterLayout.setVisibility(View.GONE);
            }

            // Create the adapter to handle link buttons for this session.
            ShortcutListAdapter adapter = new ShortcutListAdapter(activity,
                    R.layout.list_item_shortcut, client.getFilteredShortcuts());
            setListAdapter(adapter);
            mSwipeRefreshLayout.setEnabled(true);
          } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
            // The service chain may not exist yet, and then the SRA list is left exactly as it
            // was.
            if (mSraVpnServiceManager != null
                    && mSraVpnServiceManager.getSraVpnServiceImpl() != null
                    && mSraVpnServiceManager.getSraVpnServiceImpl().getSraLoginManager() != null) {
              // A bookmark version of 0 leaves pull-to-refresh as it was. Any other version
              // enables it.
              int UPDATE_BOOKMARKS_VERSION = 0;
              if (mSraVpnServiceManager.getSraVpnServiceImpl().getSraLoginManager()
                      .getSraBookmarkVersion() != UPDATE_BOOKMARKS_VERSION) {
                mSwipeRefreshLayout.setEnabled(true);
              }
              SraWorkplaceClient client = SraWorkplaceClient.getInstance();
              SraVpnServiceImpl serviceImpl = mSraVpnServiceManager.getSraVpnServiceImpl();
              // show filter layout only if appliance has more than 5 bookmarks
              if (client.getAllBookmarks().size() > 5) {
                mBookmarksFilterBtn.setText(getString(R.string.bookmarks_filter, serviceImpl.getCurrentSraFilter()));
                mBookmarksFilterLayout.setVisibility(View.VISIBLE);
              } else {
                // With 5 or fewer bookmarks the filter is cleared to null, so getFilteredBookmarks
                // below receives null and a filter chosen earlier does not persist once the button
                // is hidden.
                serviceImpl.setCurrentSraFilter(null);
                mBookmarksFilterLayout.setVisibility(View.GONE);
              }

              // Create the adapter to handle link buttons for this session.
              ShortcutListAdapter adapter = new ShortcutListAdapter(activity,
                      R.layout.list_item_shortcut, client.getFilteredBookmarks(serviceImpl.getCurrentSraFilter()));
              setListAdapter(adapter);
            }
          }
        } else {
          // Show the empty version with no adapter.
          mBookmarksFilterLayout.setVisibility(View.GONE);
          // The empty state still sets an adapter, built with a null list, instead of clearing the
          // adapter.
          ShortcutListAdapter adapter = new ShortcutListAdapter(activity,
                  R.layout.list_item_shortcut, null);
          setListAdapter(adapter);
        }
      }
    });
  }

  /**
   * Marks the state as connecting and redraws before handing off to the manager for the type;
   * later state changes are not made here. UNKNOWN starts nothing and calls onDisconnect instead.
   */
  private void startSession() {
    AppType appType = mAppState.getVpnConfig().getType();

    if (appType == AppType.UNKNOWN) {
      mLogger.logDebug(TAG, "startSession: unknown appliance type");
      mAvVpnServiceManager.onDisconnect();
    } else {
      mAppState.setStatus(getString(R.string.connecting));
      mAppState.setAppUIState(UiState.INPROGRESS);
      showStatus(mAppState.getStatus());
      updateUIState(mAppState.getAppUIState());

      if (appType == AppType.SMA1000) {
        mAvVpnServiceManager.startSession(null, null);
      } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
        mSraVpnServiceManager.startService();
      }
    }
  }

  /**
   * Mirror of startSession. The state becomes INPROGRESS with the disconnecting text, not DEFAULT,
   * so the switch stays checked and the spinner keeps showing until a later update.
   */
  public void stopSession() {
    AppType appType = mAppState.getVpnConfig().getType();

    if (appType == AppType.UNKNOWN) {
      mLogger.logDebug(TAG, "stopSession: unknown appliance type");
      mAvVpnServiceManager.onDisconnect();
    } else {
      mAppState.setStatus(getString(R.string.disconnecting));
      mAppState.setAppUIState(UiState.INPROGRESS);
      showStatus(mAppState.getStatus());
      updateUIState(mAppState.getAppUIState());

      if (appType == AppType.SMA1000) {
        mAvVpnServiceManager.stopSession();
      } else if (appType == AppType.SMA100 || appType == AppType.UTM) {
        mSraVpnServiceManager.stopVpnService();
      }
    }
  }

  /**
   * Showing a dialog after the state is saved throws IllegalStateException. That exception is
   * swallowed, so the message is then only in the log.
   */
  private void showErrorDialog(String msg) {
    mLogger.logError(TAG, msg);
    ErrorDialog dialog = ErrorDialog.newInstance(null, msg);
    try {
      dialog.show(getFragmentManager(), "ErrorDialog");
    } catch (IllegalStateException ise) {
    }
  }

  /**
   * Found by the tag used when the dialog was shown. A missing dialog, or a dismiss after the
   * state is saved, is ignored.
   */
  private void hideProgressDialog() {
    // Dismiss the Progress Dialog.
    VpnProgressDialog dialog = (VpnProgressDialog) getFragmentManager().findFragmentByTag("VpnProgressDialog");
    if (dialog != null) {
      try {
        dialog.dismiss();
      } catch (IllegalStateException ise) {
      }
    }
  }

  /**
   * VpnProgressDialogListener interface methods
   *
   */
  @Override
  public void onVpnProgressDialogCancel(VpnProgressDialog dialog) {
    // Cancels and drops the running probe, then resets through stopSession. With the type still
    // UNKNOWN, that ends in onDisconnect.
    if (mApplianceTypeChecker != null) {
      mApplianceTypeChecker.cancel(true);
      mApplianceTypeChecker = null;
    }
    stopSession();
  }

  /**
   * ApplianceTypeCheckerListener interface methods
   */
  private void onDetectedApplianceType(final AppType appType, final String hostAddr) {
    // Shared by every detection callback below. The type is saved before the posted UI step, so
    // startSession and stopSession read the new type from the configuration.
    mApplianceTypeChecker = null;

    // Store latest AppType with VPN Configuration.
    saveAppType(appType);

    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Dismiss the Progress Dialog.
        hideProgressDialog();

        if (appType == AppType.UNKNOWN) {
          // A null host means the probe judged the server invalid, and then no error dialog is
          // shown. UNKNOWN always ends in stopSession, which calls onDisconnect.
          if (hostAddr != null) {
            showErrorDialog(getString(R.string.ERROR_UNREACHABLE_OR_INVALID, hostAddr));
          }

          stopSession();
        } else {
          startSession();
        }
      }
    });
  }

  /**
   * Updates the in-memory configuration and writes appType.value() to its stored row under the
   * "type" column through the content resolver. With no configuration nothing is saved.
   */
  private void saveAppType(AppType appType) {
    VPNConfiguration vpnConfig = mAppState.getVpnConfig();
    if (vpnConfig != null) {
      vpnConfig.setType(appType);
      ContentValues cvs = new ContentValues();
      cvs.put("type", appType.value());
      vpnConfig.update(cvs, getActivity().getContentResolver());
    }
  }

  /**
   * Each detection callback maps to exactly one AppType and passes the probed server along.
   */
  @Override
  public void onDetectAventailEXAppliance(ApplianceTypeChecker checker) {
    onDetectedApplianceType(AppType.SMA1000, checker.getServer());
  }

  @Override
  public void onDetectDalviVikSRAAppliance(ApplianceTypeChecker checker) {
    onDetectedApplianceType(AppType.SMA100, checker.getServer());
  }

  @Override
  public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker) {
    onDetectedApplianceType(AppType.UTM, checker.getServer());
  }

  /**
   * The port is not used, so this gives the same result as the overload without it.
   */
  @Override
  public void onDetectDalviVikUTMAppliance(ApplianceTypeChecker checker, int port) {
    onDetectedApplianceType(AppType.UTM, checker.getServer());
  }

  @Override
  public void onDetectUnknownApplianceType(ApplianceTypeChecker checker, boolean isValidServer) {
    onDetectedApplianceType(AppType.UNKNOWN, isValidServer ? checker.getServer() : null);
  }

  /**
   * An unreachable server always passes its host, so the error dialog is shown, unlike an invalid
   * server reported through onDetectUnknownApplianceType.
   */
  @Override
  public void onCouldNotReachAppliance(ApplianceTypeChecker checker) {
    onDetectedApplianceType(AppType.UNKNOWN, checker.getServer());
  }
}
