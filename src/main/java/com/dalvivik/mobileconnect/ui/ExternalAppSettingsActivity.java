/*
 * Lets the user pick which external app opens each kind of connection (http, https, RDP, VNC, SSH,
 * Telnet and two remote-desktop services), with an activity that only hosts a preference fragment.
 * Each time the fragment resumes or a list is tapped, setIcons rebuilds every list: entries for
 * missing apps get a tap-to-install line, and the summary and icon show whether the chosen app is
 * present. Choosing an app that is missing calls promptInstall, which either sends the user to an
 * app store or restores the earlier choice. The check methods write the stored choice to the
 * default SharedPreferences, falling back to the first installed option. The open prompt's state
 * lives in a static Bundle so that onPause can dismiss the dialog and onResume can show it again.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.IconListPreference;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.workplace.ui.custom.ShortcutListAdapter;

/**
 * Shows the settings fragment in the activity's content view and makes the action-bar up arrow act
 * as back.
 */
public class ExternalAppSettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    // After a rotation the framework restores the old fragment itself, so a new one is added only
    // when none is attached; otherwise two copies would stack in android.R.id.content.
    FragmentManager fragmentManager = getFragmentManager();

    Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);

    if (fragment == null) {
      fragment = new ExternalAppSettingsFragment();

      fragmentManager
        .beginTransaction()
        .add(android.R.id.content, fragment)
        .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case android.R.id.home: {
        // Going back finishes this screen, so the up arrow returns to whatever screen opened it
        // instead of building a new parent.
        super.onBackPressed();

        return true;
      }

      default: {
        return super.onOptionsItemSelected(item);
      }
    }
  }

  /**
   * Preference screen that keeps the eight app lists, their summaries and their icons in step with
   * which apps are installed. It also runs the install prompt for a choice whose app is missing.
   * Option values are numbers as strings, and the entry at list index i stands for value i + 1.
   */
  public static class ExternalAppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private final Logger mLogger = Logger.getInstance();

    /**
     * Static, so it outlives the fragment instance. When it is non-null, an install prompt was
     * showing and onResume calls promptInstall again with the three strings kept in it. Both
     * dialog buttons set it back to null.
     */
    private static Bundle mPromptState = null;
    /**
     * Only the most recent prompt is kept, and that is the one onPause dismisses.
     */
    private AlertDialog mPrompt = null;

    private static final String TAG = "ExternalAppSettingsFragment";

    /**
     * Summary text for a list whose chosen app is missing; it is loaded in onCreate, which runs
     * before onResume reads it.
     */
    private static String UNINSTALLED;

    // line break plus indentation placed before the tap-to-install hint
    private static final String TAP_TO_INSTALL_FORMATTING = "<br>&nbsp;&nbsp;&nbsp;";

    /**
     * Package of the app the current prompt asks about; the negative button compares it against
     * the packages of the prompt's protocol.
     */
    private static String mInstallAppId;
    /**
     * Each of these four holds a list's value from just before a change, written in
     * onPreferenceChange. The negative button hands it back to the matching update method to undo
     * a choice the user would not install.
     */
    private static String mSavedRdpAppPreferenceValue;
    private static String mSavedVncAppPreferenceValue;
    private static String mSavedSshAppPreferenceValue;
    private static String mSavedTelnetAppPreferenceValue;

    /**
     * These are assigned in setIcons, and the else branches of the update methods use them
     * directly, so setIcons has to run before those methods do; onResume guarantees this.
     */
    private IconListPreference httpApp;
    private IconListPreference httpsApp;
    private IconListPreference rdpApp;
    private IconListPreference vncApp;
    private IconListPreference sshApp;
    private IconListPreference telnetApp;
    private IconListPreference vmwareApp;
    private IconListPreference citrixApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Read here, not in a field initializer, because resources can only be read once the
      // fragment is attached.
      UNINSTALLED = getString(R.string.appUninstalled);

      addPreferencesFromResource(R.xml.external_app_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Every list uses this fragment as both listeners. A key missing from the XML gives null and
      // is skipped, but each preference found must be a ListPreference or the cast throws.
      ListPreference lp = (ListPreference) findPreference("httpApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("httpsApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("rdpApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("vncApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("sshApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("telnetApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("citrixApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }

      lp = (ListPreference) findPreference("vmwareApp");
      if (lp != null) {
        lp.setOnPreferenceChangeListener(this);
        lp.setOnPreferenceClickListener(this);
      }
    }

    /**
     * Makes sure the stored RDP choice names an installed client. If the preferred value's app is
     * installed, that value is stored. Otherwise the first installed option in the order 1 to 5 is
     * stored. Example: preferred "3" is missing and only option 2 is installed, so "2" is stored
     * and the commit result is returned. A null preference skips straight to this scan.
     */
    private boolean checkAndSetInstalledRdpApp(String preferredChoice) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor spe = sp.edit();

      if (preferredChoice != null) {
        // Throws NumberFormatException for a value that is not a number; none of the callers shown
        // catch it.
        int convertedValue = Integer.parseInt(preferredChoice);

        if (Util.isApplicationInstalled(getRdpAppString(convertedValue), getRdpContextString(convertedValue), getActivity())) {
          spe.putString("rdpApp", preferredChoice);

          return spe.commit();
        }
      }

      // This order of checks decides the fallback, so it has to match the option numbers in
      // getRdpAppString.
      if (Util.isApplicationInstalled("com.microsoft.rdc.androidx", "com.microsoft.windowsapp.ui.HomeActivity", getActivity())) {
        spe.putString("rdpApp", "1");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("com.tux.client", "com.tux.client.menus.ActFarmsList", getActivity())) {
        spe.putString("rdpApp", "2");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("org.toremote.rdpdemo", "com.toremote.RemoteActivity", getActivity())) {
        spe.putString("rdpApp", "3");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("org.toremote.serversmanager", "com.toremote.RemoteActivity", getActivity())) {
        spe.putString("rdpApp", "4");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("com.toremote.serversmanager", "com.toremote.RemoteActivity", getActivity())) {
        spe.putString("rdpApp", "5");

        return spe.commit();
      }
      else {
        // With no client installed, "1" is still stored so the list keeps a valid value, and false
        // makes the caller show the uninstalled state.
        spe.putString("rdpApp", "1");

        spe.commit();

        return false;
      }
    }

    /**
     * Same pattern as the RDP check, but only one VNC option exists, so the fallback and the
     * no-app default are both "1".
     */
    private boolean checkAndSetInstalledVncApp(String preferredChoice) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor spe = sp.edit();

      if (preferredChoice != null) {
        int convertedValue = Integer.parseInt(preferredChoice);

        if (Util.isApplicationInstalled(getVncAppString(convertedValue), getVncContextString(convertedValue), getActivity())) {
          spe.putString("vncApp", preferredChoice);

          return spe.commit();
        }
      }

      if (Util.isApplicationInstalled("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity", getActivity())) {
        spe.putString("vncApp", "1");

        return spe.commit();
      }
      else {
        spe.putString("vncApp", "1");

        spe.commit();

        return false;
      }
    }

    /**
     * Same pattern for SSH, checking options 1 to 3 in order and storing "1" when none is
     * installed.
     */
    private boolean checkAndSetInstalledSshApp(String preferredChoice) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor spe = sp.edit();

      if (preferredChoice != null) {
        int convertedValue = Integer.parseInt(preferredChoice);

        if (Util.isApplicationInstalled(getSshAppString(convertedValue), getSshContextString(convertedValue), getActivity())) {
          spe.putString("sshApp", preferredChoice);

          return spe.commit();
        }
      }

      if (Util.isApplicationInstalled("org.connectbot", "org.connectbot.ConsoleActivity", getActivity())) {
        spe.putString("sshApp", "1");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity", getActivity())) {
        spe.putString("sshApp", "2");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("com.server.auditor.ssh.client", "com.server.auditor.ssh.client.navigation.MainActivity", getActivity())) {
        spe.putString("sshApp", "3");

        return spe.commit();
      }
      else {
        spe.putString("sshApp", "1");

        spe.commit();

        return false;
      }
    }

    /**
     * Same pattern for Telnet, with options 1 and 2; these share packages and activities with the
     * first two SSH options.
     */
    private boolean checkAndSetInstalledTelnetApp(String preferredChoice) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor spe = sp.edit();

      if (preferredChoice != null) {
        int convertedValue = Integer.parseInt(preferredChoice);

        if (Util.isApplicationInstalled(getTelnetAppString(convertedValue), getTelnetContextString(convertedValue), getActivity())) {
          spe.putString("telnetApp", preferredChoice);

          return spe.commit();
        }
      }

      if (Util.isApplicationInstalled("org.connectbot", "org.connectbot.ConsoleActivity", getActivity())) {
        spe.putString("telnetApp", "1");

        return spe.commit();
      }
      else if (Util.isApplicationInstalled("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity", getActivity())) {
        spe.putString("telnetApp", "2");

        return spe.commit();
      }
      else {
        spe.putString("telnetApp", "1");

        spe.commit();

        return false;
      }
    }

    /**
     * Stores the chosen RDP value without checking whether its app is installed, so the choice
     * survives the trip to the store. Values above 5 are ignored; for example "4" is stored and
     * "6" is not. A non-numeric value is caught and only printed.
     */
    private void forceSetRdpApp(String rdpApp) {
      try {
        if (Integer.parseInt(rdpApp) <= 5) {
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
          SharedPreferences.Editor spe = sp.edit();

          spe.putString("rdpApp", rdpApp);

          spe.commit();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Stores the VNC value only when it parses to 1 or less, and does not check installation.
     */
    private void forceSetVncApp(String vncApp) {
      try {
        if (Integer.parseInt(vncApp) <= 1) {
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
          SharedPreferences.Editor spe = sp.edit();

          spe.putString("vncApp", vncApp);

          spe.commit();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void forceSetSshApp(String sshApp) {
      try {
        // Values above 3 are not stored, and non-numeric input is caught.
        if (Integer.parseInt(sshApp) <= 3) {
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
          SharedPreferences.Editor spe = sp.edit();

          spe.putString("sshApp", sshApp);

          spe.commit();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Stores the Telnet value only when it parses to 2 or less; parse failures are caught.
     */
    private void forceSetTelnetApp(String telnetApp) {
      try {
        if (Integer.parseInt(telnetApp) <= 2) {
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
          SharedPreferences.Editor spe = sp.edit();

          spe.putString("telnetApp", telnetApp);

          spe.commit();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Runs the RDP check and shows its result. When some client gets stored, the list's summary,
     * icon and entry icons are taken from the adapter. Otherwise the list shows the uninstalled
     * text and the store's icon. The else branch uses the field set in setIcons.
     */
    private void updateRdpApp(String preferredChoice) {
      // A throwaway adapter used only for its icon and summary helpers; the null third argument
      // passes it no items.
      ShortcutListAdapter lc = new ShortcutListAdapter(getActivity(), R.layout.list_item_shortcut, null);

      boolean isInstalled = checkAndSetInstalledRdpApp(preferredChoice);

      if (isInstalled) {
        rdpApp = (IconListPreference) findPreference("rdpApp");
        rdpApp.setIcon(lc.getRdpIcon(getActivity(), 0));
        rdpApp.setSummary(getString(lc.getRdpSummaryStringId(getActivity())));
        rdpApp.setEntryIcons(lc.getAllRdpIcons(getActivity()));
      }
      else {
        rdpApp.setSummary(UNINSTALLED);
        rdpApp.setIcon(
          Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
      }
    }

    /**
     * VNC version of updateRdpApp: runs the check, then shows either the adapter's summary and
     * icons or the uninstalled state.
     */
    private void updateVncApp(String preferredChoice) {
      ShortcutListAdapter lc = new ShortcutListAdapter(getActivity(), R.layout.list_item_shortcut, null);

      boolean isInstalled = checkAndSetInstalledVncApp(preferredChoice);

      if (isInstalled) {
        vncApp = (IconListPreference) findPreference("vncApp");
        vncApp.setSummary(getString(lc.getVncSummaryStringId(getActivity())));
        vncApp.setIcon(lc.getVncIcon(getActivity(), 0));
        vncApp.setEntryIcons(lc.getAllVncIcons(getActivity()));
      }
      else {
        vncApp.setSummary(UNINSTALLED);
        vncApp.setIcon(
          Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
      }
    }

    /**
     * SSH version of updateRdpApp; the else branch needs the sshApp field already set by setIcons.
     */
    private void updateSshApp(String preferredChoice) {
      ShortcutListAdapter lc = new ShortcutListAdapter(getActivity(), R.layout.list_item_shortcut, null);

      boolean isInstalled = checkAndSetInstalledSshApp(preferredChoice);

      if (isInstalled) {
        sshApp = (IconListPreference) findPreference("sshApp");
        sshApp.setSummary(getString(lc.getSshSummaryStringId(getActivity())));
        sshApp.setIcon(lc.getSshIcon(getActivity(), 0));
        sshApp.setEntryIcons(lc.getAllSshIcons(getActivity()));
      }
      else {
        sshApp.setSummary(UNINSTALLED);
        sshApp.setIcon(
          Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
      }
    }

    /**
     * Telnet version of updateRdpApp; the else branch needs the telnetApp field already set by
     * setIcons.
     */
    private void updateTelnetApp(String preferredChoice) {
      ShortcutListAdapter lc = new ShortcutListAdapter(getActivity(), R.layout.list_item_shortcut, null);

      boolean isInstalled = checkAndSetInstalledTelnetApp(preferredChoice);

      if (isInstalled) {
        telnetApp = (IconListPreference) findPreference("telnetApp");
        telnetApp.setSummary(getString(lc.getTelnetSummaryStringId(getActivity())));
        telnetApp.setIcon(lc.getTelnetIcon(getActivity(), 0));
        telnetApp.setEntryIcons(lc.getAllTelnetIcons(getActivity()));
      }
      else {
        telnetApp.setSummary(UNINSTALLED);
        telnetApp.setIcon(
          Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
      }
    }

    /**
     * Returns the text before the first newline, or null for null. Example: an entry built as
     * "Name\n   tap to install" gives "Name". Because of this, the name lookups match entries
     * whether or not they carry the install hint.
     */
    private String cleanupAppString(CharSequence app) {
      String value;

      if (app == null) {
        return null;
      }
      else {
        value = app.toString();
      }

      if (value.contains("\n")) {
        return value.substring(0, value.indexOf("\n"));
      }
      else {
        return value;
      }
    }

    /**
     * Rebuilds all eight lists. For each protocol, entry i gets the app's plain name if it is
     * installed, or its name plus a tap-to-install line. Entry values come from the matching array
     * resource. The current entry is then mapped back to a package and activity: if that app is
     * installed its name becomes the summary, otherwise the list falls back through its update
     * method or shows the uninstalled state.
     */
    private void setIcons() {
      ShortcutListAdapter lc = new ShortcutListAdapter(getActivity(), R.layout.list_item_shortcut, null);

      httpApp = (IconListPreference) findPreference("httpApp");

      httpApp.setIcon(lc.getHttpIcon(getActivity(), 0));

      String[] httpSummary = new String[1];

      // The http and https lists each get one entry from the adapter and no install check; their
      // summaries come from the same helper with index 0.
      httpSummary[0] = lc.getHttpSummary(getActivity(), 1);

      httpApp.setEntries(httpSummary);
      httpApp.setEntryValues(R.array.http_apps_values);
      httpApp.setEntryIcons(lc.getAllHttpIcons(getActivity()));
      httpApp.setSummary(lc.getHttpSummary(getActivity(), 0));

      httpsApp = (IconListPreference) findPreference("httpsApp");

      httpsApp.setIcon(lc.getHttpsIcon(getActivity(), 0));

      String[] httpsSummary = new String[1];

      httpsSummary[0] = lc.getHttpsSummary(getActivity(), 1);

      httpsApp.setEntries(httpsSummary);
      httpsApp.setEntryValues(R.array.https_apps_values);
      httpsApp.setEntryIcons(lc.getAllHttpsIcons(getActivity()));
      httpsApp.setSummary(lc.getHttpsSummary(getActivity(), 0));

      rdpApp = (IconListPreference) findPreference("rdpApp");

      rdpApp.setIcon(lc.getRdpIcon(getActivity(), 0));

      // Array positions 0 to 4 stand for RDP options 1 to 5, so this order must match
      // getRdpAppString and the values array.
      String[] rdpSummary = new String[5];

      if (Util.isApplicationInstalled("com.microsoft.rdc.androidx", "com.microsoft.windowsapp.ui.HomeActivity", getActivity())) {
        rdpSummary[0] = getString(R.string.msrdp);
      }
      else {
        // Html.fromHtml turns the br tag into a newline and each nbsp into a non-breaking space.
        // The entry therefore shows the name with an indented hint on a second line, and toString
        // keeps only the text.
        rdpSummary[0] =
          Html.fromHtml(getString(R.string.msrdp) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install)).toString();
      }

      if (Util.isApplicationInstalled("com.tux.client", "com.tux.client.menus.ActFarmsList", getActivity())) {
        rdpSummary[1] = getString(R.string.rdp2xclient);
      }
      else {
        rdpSummary[1] =
          Html.fromHtml(getString(R.string.rdp2xclient) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install)).toString();
      }

      if (Util.isApplicationInstalled("org.toremote.rdpdemo", "com.toremote.RemoteActivity", getActivity())) {
        rdpSummary[2] = getString(R.string.remoterdplite);
      }
      else {
        rdpSummary[2] =
          Html.fromHtml(getString(R.string.remoterdplite) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install)).toString();
      }

      if (Util.isApplicationInstalled("org.toremote.serversmanager", "com.toremote.RemoteActivity", getActivity())) {
        rdpSummary[3] = getString(R.string.remoterdp);
      }
      else {
        rdpSummary[3] =
          Html.fromHtml(getString(R.string.remoterdp) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install)).toString();
      }

      if (Util.isApplicationInstalled("com.toremote.serversmanager", "com.toremote.RemoteActivity", getActivity())) {
        rdpSummary[4] = getString(R.string.remoterdpenterprise);
      }
      else {
        rdpSummary[4] =
          Html.fromHtml(getString(R.string.remoterdpenterprise) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
            .toString();
      }

      rdpApp.setEntries(rdpSummary);
      rdpApp.setEntryValues(R.array.rdp_apps_values);
      rdpApp.setEntryIcons(lc.getAllRdpIcons(getActivity()));

      // getEntry returns the entry for the list's current value. Its first line is mapped back to
      // a package and activity to test whether the chosen client is installed now.
      if (Util.isApplicationInstalled(appNameToString(rdpApp.getEntry()), appNameToContext(rdpApp.getEntry()), getActivity())) {
        rdpApp.setSummary(cleanupAppString(rdpApp.getEntry()));
      }
      else {
        // The chosen client is missing, so the stored value moves to the first installed client,
        // or to "1" with the uninstalled summary if there is none.
        updateRdpApp(null);
      }

      vncApp = (IconListPreference) findPreference("vncApp");

      vncApp.setIcon(lc.getVncIcon(getActivity(), 0));

      String[] vncSummary = new String[1];

      if (Util.isApplicationInstalled("com.realvnc.viewer.android", "com.realvnc.viewer.android.app.DesktopActivity", getActivity())) {
        vncSummary[0] = getString(R.string.androidrealvncviewer);
      }
      else {
        vncSummary[0] = Html.fromHtml(getString(R.string.androidrealvncviewer) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      vncApp.setEntries(vncSummary);
      vncApp.setEntryValues(R.array.vnc_apps_values);
      vncApp.setEntryIcons(lc.getAllVncIcons(getActivity()));

      // Only the VNC check is wrapped. A NullPointerException here counts as a bad stored value,
      // and the setting is reset by trying option "1".
      try {
        if (Util.isApplicationInstalled(appNameToString(vncApp.getEntry()), appNameToContext(vncApp.getEntry()), getActivity())) {
          vncApp.setSummary(cleanupAppString(vncApp.getEntry()));
        }
        else {
          updateVncApp(null);
        }
      }
      catch (NullPointerException npe) {
        npe.printStackTrace();

        mLogger.logDebug(TAG, "VNC setting in bad state, reset setting");

        updateVncApp("1");
      }

      sshApp = (IconListPreference) findPreference("sshApp");

      sshApp.setIcon(lc.getSshIcon(getActivity(), 0));

      // Positions 0 to 2 stand for SSH options 1 to 3, in the same order as getSshAppString.
      String[] sshSummary = new String[3];

      if (Util.isApplicationInstalled("org.connectbot", "org.connectbot.ConsoleActivity", getActivity())) {
        sshSummary[0] = getString(R.string.connectbot);
      }
      else {
        sshSummary[0] = Html.fromHtml(getString(R.string.connectbot) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      if (Util.isApplicationInstalled("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity", getActivity())) {
        sshSummary[1] = getString(R.string.juicessh);
      }
      else {
        sshSummary[1] = Html.fromHtml(getString(R.string.juicessh) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      if (Util.isApplicationInstalled("com.server.auditor.ssh.client", "com.server.auditor.ssh.client.navigation.MainActivity", getActivity())) {
        sshSummary[2] = getString(R.string.termius);
      }
      else {
        sshSummary[2] = Html.fromHtml(getString(R.string.termius) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      sshApp.setEntries(sshSummary);
      sshApp.setEntryValues(R.array.ssh_apps_values);
      sshApp.setEntryIcons(lc.getAllSshIcons(getActivity()));

      if (Util.isApplicationInstalled(appNameToString(sshApp.getEntry()), appNameToContext(sshApp.getEntry()), getActivity())) {
        sshApp.setSummary(cleanupAppString(sshApp.getEntry()));
      }
      else {
        updateSshApp(null);
      }

      telnetApp = (IconListPreference) findPreference("telnetApp");

      telnetApp.setIcon(lc.getTelnetIcon(getActivity(), 0));

      // Positions 0 and 1 stand for Telnet options 1 and 2.
      String[] telnetSummary = new String[2];

      if (Util.isApplicationInstalled("org.connectbot", "org.connectbot.ConsoleActivity", getActivity())) {
        telnetSummary[0] = getString(R.string.connectbot);
      }
      else {
        telnetSummary[0] = Html.fromHtml(getString(R.string.connectbot) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      if (Util.isApplicationInstalled("com.sonelli.juicessh", "com.sonelli.juicessh.activities.TerminalEmulatorActivity", getActivity())) {
        telnetSummary[1] = getString(R.string.juicessh);
      }
      else {
        telnetSummary[1] = Html.fromHtml(getString(R.string.juicessh) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      telnetApp.setEntries(telnetSummary);
      telnetApp.setEntryValues(R.array.telnet_apps_values);
      telnetApp.setEntryIcons(lc.getAllTelnetIcons(getActivity()));

      if (Util.isApplicationInstalled(appNameToString(telnetApp.getEntry()), appNameToContext(telnetApp.getEntry()), getActivity())) {
        telnetApp.setSummary(cleanupAppString(telnetApp.getEntry()));
      }
      else {
        updateTelnetApp(null);
      }

      citrixApp = (IconListPreference) findPreference("citrixApp");

      // The icon is requested from the installed package, with a bundled drawable passed as the
      // second choice.
      citrixApp.setIcon(Util.getDrawableFromApplication(getActivity(), "com.citrix.Receiver", R.drawable.ic_citrix));

      String[] citrixSummary = new String[1];

      // For this service the package name is passed as both the package and the activity argument,
      // and the same pair is used in the change handler and the name mappings.
      if (Util.isApplicationInstalled("com.citrix.Receiver", "com.citrix.Receiver", getActivity())) {
        citrixSummary[0] = getString(R.string.citrixreceiver);
      }
      else {
        citrixSummary[0] =
          Html.fromHtml(getString(R.string.citrixreceiver) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install)).toString();
      }

      citrixApp.setEntries(citrixSummary);
      citrixApp.setEntryValues(R.array.citrix_apps_values);
      citrixApp.setEntryIcons(lc.getAllCitrixIcons(getActivity()));

      if (Util.isApplicationInstalled(appNameToString(citrixApp.getEntry()), appNameToContext(citrixApp.getEntry()), getActivity())) {
        citrixApp.setSummary(cleanupAppString(citrixApp.getEntry()));
      }
      else {
        // This service and the next have no update method or fallback, so a missing app only
        // changes the summary and icon.
        citrixApp.setSummary(UNINSTALLED);
        citrixApp
          .setIcon(Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
      }

      vmwareApp = (IconListPreference) findPreference("vmwareApp");

      vmwareApp.setIcon(Util.getDrawableFromApplication(getActivity(), "com.vmware.view.client.android", R.drawable.ic_vmware));

      String[] vmwareSummary = new String[1];

      if (Util.isApplicationInstalled("com.vmware.view.client.android", "com.vmware.view.client.android", getActivity())) {
        vmwareSummary[0] = getString(R.string.vmwareview);
      }
      else {
        vmwareSummary[0] = Html.fromHtml(getString(R.string.vmwareview) + TAP_TO_INSTALL_FORMATTING + getString(R.string.tap_to_install))
          .toString();
      }

      vmwareApp.setEntries(vmwareSummary);
      vmwareApp.setEntryValues(R.array.vmware_apps_values);
      vmwareApp.setEntryIcons(lc.getAllVMwareIcons(getActivity()));

      if (Util.isApplicationInstalled(appNameToString(vmwareApp.getEntry()), appNameToContext(vmwareApp.getEntry()), getActivity())) {
        vmwareApp.setSummary(cleanupAppString(vmwareApp.getEntry()));
      }
      else {
        vmwareApp.setSummary(UNINSTALLED);
        vmwareApp
          .setIcon(Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
      }
    }

    /**
     * Rebuilding on every resume makes an app installed while the user was away, for example in
     * the store, show as installed on return. A prompt dismissed by onPause is then shown again
     * from its saved arguments.
     */
    @Override
    public void onResume() {
      super.onResume();

      setIcons();

      if (mPromptState != null) {
        promptInstall(mPromptState.getString("appIdString"), mPromptState.getString("serviceTypeString"),
          mPromptState.getString("serviceValueString"));
      }
    }

    /**
     * Runs before the new value is stored. Returning true always lets it be stored, even when the
     * chosen app is missing. For the numbered lists, the index from findIndexOfValue maps to
     * option i + 1. Example: picking the third RDP entry gives i = 2, so option 3's package and
     * activity are checked. If the app is missing, the install prompt opens and the list shows the
     * uninstalled state.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      ShortcutListAdapter lc = new ShortcutListAdapter(getActivity(), R.layout.list_item_shortcut, null);

      if ("httpApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        int i = lp.findIndexOfValue((String) newValue);

        lp.setSummary(lc.getHttpSummary(getActivity(), 0));
        // The http and https icons are indexed by i + 1 while their summary uses index 0; none of
        // this depends on an install check.
        lp.setIcon(lc.getHttpIcon(getActivity(), i + 1));
      }
      else if ("httpsApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        int i = lp.findIndexOfValue((String) newValue);

        lp.setSummary(lc.getHttpsSummary(getActivity(), 0));
        lp.setIcon(lc.getHttpsIcon(getActivity(), i + 1));
      }
      else if ("rdpApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        int i = lp.findIndexOfValue((String) newValue);

        // getValue still returns the old value because the listener fires before the new one is
        // stored, which is what the negative button needs to undo the change.
        mSavedRdpAppPreferenceValue = lp.getValue();

        // findIndexOfValue returns -1 for an unknown value, which makes i + 1 zero, and the lookup
        // methods return null for zero.
        if (!Util.isApplicationInstalled(getRdpAppString(i + 1), getRdpContextString(i + 1), getActivity())) {
          promptInstall(getRdpAppString(i + 1), "rdpApp", (String) newValue);

          lp.setSummary(UNINSTALLED);
          lp.setIcon(
            Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
        }
        else {
          // The summary uses the plain display name so it never carries the tap-to-install line
          // that the entry text may have.
          lp.setSummary(appIdToDisplayName(getRdpAppString(i + 1)));
          lp.setIcon(lc.getRdpIcon(getActivity(), i + 1));
        }
      }
      else if ("vncApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        int i = lp.findIndexOfValue((String) newValue);

        mSavedVncAppPreferenceValue = lp.getValue();

        if (!Util.isApplicationInstalled(getVncAppString(i + 1), getVncContextString(i + 1), getActivity())) {
          promptInstall(getVncAppString(i + 1), "vncApp", (String) newValue);

          lp.setSummary(UNINSTALLED);
          lp.setIcon(
            Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
        }
        else {
          lp.setSummary(appIdToDisplayName(getVncAppString(i + 1)));
          lp.setIcon(lc.getVncIcon(getActivity(), i + 1));
        }
      }
      else if ("sshApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        int i = lp.findIndexOfValue((String) newValue);

        mSavedSshAppPreferenceValue = lp.getValue();

        if (!Util.isApplicationInstalled(getSshAppString(i + 1), getSshContextString(i + 1), getActivity())) {
          promptInstall(getSshAppString(i + 1), "sshApp", (String) newValue);

          lp.setSummary(UNINSTALLED);
          lp.setIcon(
            Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
        }
        else {
          lp.setSummary(appIdToDisplayName(getSshAppString(i + 1)));
          lp.setIcon(lc.getSshIcon(getActivity(), i + 1));
        }
      }
      else if ("telnetApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        int i = lp.findIndexOfValue((String) newValue);

        mSavedTelnetAppPreferenceValue = lp.getValue();

        if (!Util.isApplicationInstalled(getTelnetAppString(i + 1), getTelnetContextString(i + 1), getActivity())) {
          promptInstall(getTelnetAppString(i + 1), "telnetApp", (String) newValue);

          lp.setSummary(UNINSTALLED);
          lp.setIcon(
            Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
        }
        else {
          lp.setSummary(appIdToDisplayName(getTelnetAppString(i + 1)));
          lp.setIcon(lc.getTelnetIcon(getActivity(), i + 1));
        }
      }
      else if ("citrixApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        // This branch and the vmware one use a fixed package instead of an index, because each of
        // those lists has a single option.
        if (!Util.isApplicationInstalled("com.citrix.Receiver", "com.citrix.Receiver", getActivity())) {
          promptInstall("com.citrix.Receiver", "citrixApp", (String) newValue);

          lp.setSummary(UNINSTALLED);
          lp.setIcon(
            Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
        }
        else {
          lp.setSummary(appIdToDisplayName("com.citrix.Receiver"));
          lp.setIcon(Util.getDrawableFromApplication(getActivity(), "com.citrix.Receiver", R.drawable.ic_citrix));
        }
      }
      else if ("vmwareApp".equals(preference.getKey())) {
        IconListPreference lp = (IconListPreference) preference;

        if (!Util.isApplicationInstalled("com.vmware.view.client.android", "com.vmware.view.client.android", getActivity())) {
          promptInstall("com.vmware.view.client.android", "vmwareApp", (String) newValue);

          lp.setSummary(UNINSTALLED);
          lp.setIcon(
            Util.getDrawableFromApplication(getActivity(), Util.getAppStoreAppId(getActivity()), Util.getAppStoreIcon(getActivity())));
        }
        else {
          lp.setSummary(appIdToDisplayName("com.vmware.view.client.android"));
          lp.setIcon(Util.getDrawableFromApplication(getActivity(), "com.vmware.view.client.android", R.drawable.ic_vmware));
        }
      }

      return true;
    }

    /**
     * Rebuilds the entries just before the list dialog opens so each entry's install hint is
     * current; returning true marks the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
      setIcons();

      return true;
    }

    /**
     * Maps an entry's display name back to its package by comparing the entry's first line with
     * each name resource. Unknown names are logged and give null. Must be kept in step with
     * appNameToContext and appIdToDisplayName.
     */
    private String appNameToString(CharSequence longValue) {
      if (longValue == null) {
        return null;
      }

      String app = cleanupAppString(longValue);

      if (getString(R.string.androidrealvncviewer).equals(app)) {
        return "com.realvnc.viewer.android";
      }
      else if (getString(R.string.rdp2xclient).equals(app)) {
        return "com.tux.client";
      }
      else if (getString(R.string.remoterdplite).equals(app)) {
        return "org.toremote.rdpdemo";
      }
      else if (getString(R.string.remoterdp).equals(app)) {
        return "org.toremote.serversmanager";
      }
      else if (getString(R.string.remoterdpenterprise).equals(app)) {
        return "com.toremote.serversmanager";
      }
      else if (getString(R.string.msrdp).equals(app)) {
        return "com.microsoft.rdc.androidx";
      }
      else if (getString(R.string.connectbot).equals(app)) {
        return "org.connectbot";
      }
      else if (getString(R.string.juicessh).equals(app)) {
        return "com.sonelli.juicessh";
      }
      else if (getString(R.string.termius).equals(app)) {
        return "com.server.auditor.ssh.client";
      }
      else if (getString(R.string.citrixreceiver).equals(app)) {
        return "com.citrix.Receiver";
      }
      else if (getString(R.string.vmwareview).equals(app)) {
        return "com.vmware.view.client.android";
      }
      else {
        mLogger.logWarn(TAG, "unknown app requested: " + app);

        return null;
      }
    }

    /**
     * Inverse of appNameToString: maps a package to its display name. Null gives null, and an
     * unknown package is logged and gives "N/A", which then shows as the summary.
     */
    private String appIdToDisplayName(String appId) {
      if (appId == null) {
        return null;
      }

      switch (appId) {

        case "org.toremote.rdpdemo": {
          return getString(R.string.remoterdplite);
        }

        case "org.toremote.serversmanager": {
          return getString(R.string.remoterdp);
        }

        case "com.toremote.serversmanager": {
          return getString(R.string.remoterdpenterprise);
        }

        case "com.tux.client": {
          return getString(R.string.rdp2xclient);
        }

        case "com.microsoft.rdc.androidx": {
          return getString(R.string.msrdp);
        }

        case "com.realvnc.viewer.android": {
          return getString(R.string.androidrealvncviewer);
        }

        case "org.connectbot": {
          return getString(R.string.connectbot);
        }

        case "com.sonelli.juicessh": {
          return getString(R.string.juicessh);
        }

        case "com.server.auditor.ssh.client": {
          return getString(R.string.termius);
        }

        case "com.citrix.Receiver": {
          return getString(R.string.citrixreceiver);
        }

        case "com.vmware.view.client.android": {
          return getString(R.string.vmwareview);
        }

        default: {
          mLogger.logWarn(TAG, "unknown app ID " + appId);

          return "N/A";
        }
      }
    }

    /**
     * Maps a display name to the activity class used in the install check. The three RDP options
     * that share one activity name all map to it here.
     */
    private String appNameToContext(CharSequence longValue) {
      if (longValue == null) {
        return null;
      }

      String app = cleanupAppString(longValue);

      if (getString(R.string.androidrealvncviewer).equals(app)) {
        return "com.realvnc.viewer.android.app.DesktopActivity";
      }
      else if (getString(R.string.rdp2xclient).equals(app)) {
        return "com.tux.client.menus.ActFarmsList";
      }
      else if (getString(R.string.remoterdplite).equals(app) || getString(R.string.remoterdp).equals(app) || getString(R.string.remoterdpenterprise).equals(app)) {
        return "com.toremote.RemoteActivity";
      }
      else if (getString(R.string.msrdp).equals(app)) {
        return "com.microsoft.windowsapp.ui.HomeActivity";
      }
      else if (getString(R.string.connectbot).equals(app)) {
        return "org.connectbot.ConsoleActivity";
      }
      else if (getString(R.string.juicessh).equals(app)) {
        return "com.sonelli.juicessh.activities.TerminalEmulatorActivity";
      }
      else if (getString(R.string.termius).equals(app)) {
        return "com.server.auditor.ssh.client.navigation.MainActivity";
      }
      else if (getString(R.string.citrixreceiver).equals(app)) {
        return "com.citrix.Receiver";
      }
      else if (getString(R.string.vmwareview).equals(app)) {
        return "com.vmware.view.client.android";
      }
      else {
        mLogger.logWarn(TAG, "unknown app context requested " + app);

        return null;
      }
    }

    /**
     * Option number to package for RDP; the numbers are the stored preference values. Anything
     * outside 1 to 5 gives null. The same numbering is used by the fallback order in
     * checkAndSetInstalledRdpApp, the upper limit in forceSetRdpApp and the entry order in
     * setIcons.
     */
    public static String getRdpAppString(int app) {
      switch (app) {

        case 1: {
          return "com.microsoft.rdc.androidx";
        }

        case 2: {
          return "com.tux.client";
        }

        case 3: {
          return "org.toremote.rdpdemo";
        }

        case 4: {
          return "org.toremote.serversmanager";
        }

        case 5: {
          return "com.toremote.serversmanager";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * Activity class paired with each RDP option for the install check; options 3 to 5 share one
     * class and differ only in package.
     */
    public static String getRdpContextString(int app) {
      switch (app) {

        case 1: {
          return "com.microsoft.windowsapp.ui.HomeActivity";
        }

        case 2: {
          return "com.tux.client.menus.ActFarmsList";
        }

        case 3:
        case 4:
        case 5: {
          return "com.toremote.RemoteActivity";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * VNC has one option, so every other number gives null.
     */
    public static String getVncAppString(int app) {
      switch (app) {

        case 1: {
          return "com.realvnc.viewer.android";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * Activity for the single VNC option; any other number gives null.
     */
    public static String getVncContextString(int app) {
      switch (app) {

        case 1: {
          return "com.realvnc.viewer.android.app.DesktopActivity";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * SSH options 1 to 3; their order matches the fallback order in checkAndSetInstalledSshApp.
     */
    public static String getSshAppString(int app) {
      switch (app) {

        case 1: {
          return "org.connectbot";
        }

        case 2: {
          return "com.sonelli.juicessh";
        }

        case 3: {
          return "com.server.auditor.ssh.client";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * Activity classes for SSH options 1 to 3; any other number gives null.
     */
    public static String getSshContextString(int app) {
      switch (app) {

        case 1: {
          return "org.connectbot.ConsoleActivity";
        }

        case 2: {
          return "com.sonelli.juicessh.activities.TerminalEmulatorActivity";
        }

        case 3: {
          return "com.server.auditor.ssh.client.navigation.MainActivity";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * Telnet options 1 and 2 use the same packages as SSH options 1 and 2.
     */
    public static String getTelnetAppString(int app) {
      switch (app) {

        case 1: {
          return "org.connectbot";
        }

        case 2: {
          return "com.sonelli.juicessh";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * Activity classes for Telnet options 1 and 2, the same as those for SSH options 1 and 2.
     */
    public static String getTelnetContextString(int app) {
      switch (app) {

        case 1: {
          return "org.connectbot.ConsoleActivity";
        }

        case 2: {
          return "com.sonelli.juicessh.activities.TerminalEmulatorActivity";
        }

        default: {
          return null;
        }
      }
    }

    /**
     * The dialog is dismissed so it does not outlive the window. mPromptState is left as it is, so
     * onResume can show the prompt again.
     */
    @Override
    public void onPause() {
      super.onPause();

      if (mPrompt != null) {
        mPrompt.dismiss();
      }
    }

    /**
     * Builds and shows the install dialog for one app. Yes keeps the chosen value and opens a
     * store page for the app. No restores the earlier choice. Its arguments are saved in
     * mPromptState, so the prompt comes back after a pause until a button is pressed.
     */
    public void promptInstall(final String appIdString, final String serviceTypeString, final String serviceValueString) {
      mPrompt = new MaterialAlertDialogBuilder(getActivity()).create();

      mPrompt.setTitle(R.string.appUninstalledTitle);
      // Kept in a static field because the negative button reads it, and a later call to this
      // method replaces it.
      mInstallAppId = appIdString;
      // The message format receives the app's name and the store's name, in that order.
      mPrompt.setMessage(String.format(getString(R.string.appUninstalledMessage), Util.getApplicationName(appIdString, getActivity()),
        Util.getAppStoreName(getActivity())));
      mPrompt.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.common_yes), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Clearing the pending state first stops onResume from showing the prompt again when the
          // user comes back from the store.
          if (mPromptState != null) {
            mPromptState.clear();
            mPromptState = null;
          }

          // Only the numbered protocols store a value here; the two single-option services already
          // had their value kept by onPreferenceChange returning true.
          switch (serviceTypeString) {

            case "rdpApp": {
              forceSetRdpApp(serviceValueString);

              break;
            }

            case "vncApp": {
              forceSetVncApp(serviceValueString);

              break;
            }

            case "sshApp": {
              forceSetSshApp(serviceValueString);

              break;
            }

            case "telnetApp": {
              forceSetTelnetApp(serviceValueString);

              break;
            }
          }

          // Devices for which Util.isAmazonDevice is true open that store's web link and stop
          // here, so the market link below is never tried for them.
          if (Util.isAmazonDevice(getActivity())) {
            mLogger.logDebug(TAG, "fetching app: " + appIdString);

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appIdString));

            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(goToMarket);

            return;
          }

          try {
            mLogger.logDebug(TAG, "fetching app: " + appIdString);

            // The market scheme is handled by an installed store app; if no app can take it,
            // startActivity throws ActivityNotFoundException.
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appIdString));

            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(goToMarket);

            return;
          }
          catch (ActivityNotFoundException e) {
            // No app handles the market link, so the same app's page is opened through an http
            // link instead.
            mLogger.logDebug(TAG, "fetching from web app: " + appIdString);

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appIdString));

            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(goToMarket);
          }
          catch (Exception e) {
            // Any other failure while opening the store shows a dialog saying no app was found.
            e.printStackTrace();

            AlertDialog noAppDialog = new MaterialAlertDialogBuilder(getActivity()).create();

            noAppDialog.setTitle(R.string.noAppFoundTitle);
            noAppDialog.setMessage(getString(R.string.noAppFoundMessage));
            noAppDialog.show();
          }
        }
      });
      mPrompt.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.common_no), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Cleared here too, so that declining also ends the prompt for good.
          if (mPromptState != null) {
            mPromptState.clear();
            mPromptState = null;
          }

          switch (serviceTypeString) {

            case "rdpApp": {
              // Restores only when the prompted package belongs to the RDP list. updateRdpApp
              // re-checks the saved earlier value and stores it, or the first installed client if
              // that one is missing.
              if (mInstallAppId.equals("com.microsoft.rdc.androidx") || mInstallAppId.equals("org.toremote.rdpdemo") ||
                mInstallAppId.equals("org.toremote.serversmanager") || mInstallAppId.equals("com.toremote.serversmanager") ||
                mInstallAppId.equals("com.tux.client")) {
                updateRdpApp(mSavedRdpAppPreferenceValue);
                // onPreferenceChange had already stored the declined value in the list, so the
                // list is set to whatever the check just committed; the default "1" matches the
                // check's own default.
                rdpApp.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("rdpApp", "1"));
              }

              break;
            }

            case "vncApp": {
              if (mInstallAppId.equals("com.realvnc.viewer.android")) {
                updateVncApp(mSavedVncAppPreferenceValue);
                // Brings the VNC list's selection in line with the value the check committed.
                vncApp.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vncApp", "1"));
              }

              break;
            }

            case "sshApp": {
              if (mInstallAppId.equals("org.connectbot") || mInstallAppId.equals("com.sonelli.juicessh") ||
                mInstallAppId.equals("com.server.auditor.ssh.client")) {
                updateSshApp(mSavedSshAppPreferenceValue);
                sshApp.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("sshApp", "1"));
              }

              break;
            }

            case "telnetApp": {
              if (mInstallAppId.equals("org.connectbot") || mInstallAppId.equals("com.sonelli.juicessh")) {
                updateTelnetApp(mSavedTelnetAppPreferenceValue);
                telnetApp.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("telnetApp", "1"));
              }

              break;
            }

            // The two single-option services and any other key only log the cancellation; the
            // declined value stays stored.
            default: {
              mLogger.logDebug(TAG, "cancelled selection for service: " + serviceTypeString);
            }
          }
        }
      });

      // Back and tapping outside are both blocked, so the user has to answer with a button.
      mPrompt.setCancelable(false);
      mPrompt.setCanceledOnTouchOutside(false);

      mPrompt.show();

      // Captured after show so the saved state describes a dialog that is showing. The three
      // arguments are added so onResume can call this method again with the same values.
      mPromptState = mPrompt.onSaveInstanceState();

      mPromptState.putString("appIdString", appIdString);
      mPromptState.putString("serviceTypeString", serviceTypeString);
      mPromptState.putString("serviceValueString", serviceValueString);
    }
  }
}
