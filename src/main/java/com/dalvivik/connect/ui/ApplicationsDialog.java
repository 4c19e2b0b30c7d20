/*
 * Lets the user choose which VPN applications are enabled, using a check-box list built from a VPN
 * applications message. newInstance stores the message and the service manager in static fields
 * shared by every instance, and puts only the balloon-tip flag in the arguments. onCreateView
 * shows each application with its current enabled state. Accept writes the check marks back into
 * the message's items and notifies the manager with true flags, while Decline notifies it with
 * false flags. Either button then dismisses the dialog.
 */
package com.dalvivik.connect.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.dalvivik.connect.net.messages.IPC_VpnApplications_Msg;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.messages.common.IpcVpnApplicationItem;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.ui.AvVpnServiceManager;

public class ApplicationsDialog extends DialogFragment {

  public static final String TAG = "ApplicationsDialog";

  /**
   * These are static, so they outlive the fragment's own saved state, and a later newInstance call
   * replaces them for any dialog still showing.
   */
  private static IPC_VpnApplications_Msg vpnAppsAckMsg;
  private static AvVpnServiceManager mVpnManager;

  private boolean mShowBalloonTip = false;

  private ListView mListView = null;

  public static ApplicationsDialog newInstance(AvVpnServiceManager vpnMgr, IpcObject vpnAppsObj, boolean showBalloonTip) {

    mVpnManager = vpnMgr;
    vpnAppsAckMsg = (IPC_VpnApplications_Msg) vpnAppsObj;
    ApplicationsDialog dialog = new ApplicationsDialog();
    Bundle args = new Bundle();
    args.putBoolean("showBalloonTip", showBalloonTip);
    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Recreated after the process was killed, it has no session left to answer, so it closes.
    if (mVpnManager == null) {
      setShowsDialog(false);
      dismiss();
    }

    // Because back presses and outside touches cannot close the dialog, the only ways out are the
    // two buttons, and each of them notifies the manager.
    setCancelable(false);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.DalviVik_Theme_Dialog);
    mShowBalloonTip = getArguments().getBoolean("showBalloonTip");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.vpn_apps_list, container, false);

    Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.appaccess_title);

    // the check-box list
    mListView = (ListView) view.findViewById(R.id.vpnApps);
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    // non-selectable header, shifts item positions by one
    View listViewHeader = inflater.inflate(R.layout.vpn_apps_list_header, null);
    mListView.addHeaderView(listViewHeader, null, false);

    // A missing message or a null array both give an empty adapter rather than a null one.
    IpcVpnApplicationItem[] vpnApplications = null;
    if (vpnAppsAckMsg != null)
    {
      vpnApplications = vpnAppsAckMsg.getVpnApplications();
    }

    ArrayAdapter<IpcVpnApplicationItem> arrayAdapter = new ArrayAdapter<IpcVpnApplicationItem>(
            getActivity(),
            android.R.layout.simple_list_item_multiple_choice,
            vpnApplications != null ? vpnApplications : new IpcVpnApplicationItem[0]);

    mListView.setAdapter(arrayAdapter);

    if (mShowBalloonTip) {
      RelativeLayout balloonTip = (RelativeLayout) view.findViewById(R.id.balloonTip);
      balloonTip.setVisibility(View.VISIBLE);
    }

    // put a check mark on items in the list that are enabled
    if (vpnApplications != null) {
      for (int i = 0; i < vpnApplications.length; ++i) {
        // Item i sits at list position i + 1 because of the header, so item 0 is set at position
        // 1.
        mListView.setItemChecked(i+1, vpnApplications[i].isEnabled());
      }
    }

    Button btn;

    // Accept button behavior
    btn = (Button) view.findViewById(R.id.acceptButton);
    btn.setOnClickListener(acceptButtonClick);
    // Decline button behavior
    btn = (Button) view.findViewById(R.id.declineButton);
    btn.setOnClickListener(declineButtonClick);
    return view;
  }

  /**
   * Reads the items again from the static message at click time, rather than keeping the array
   * from onCreateView.
   */
  private final View.OnClickListener acceptButtonClick = new View.OnClickListener() {
    public void onClick(View v) {
      IpcVpnApplicationItem[] vpnApplications = null;
      if (vpnAppsAckMsg != null) {
        vpnApplications = vpnAppsAckMsg.getVpnApplications();
      }

      if (vpnApplications != null) {

        // copy list item checked state into the item
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        // Positions that were never checked are absent from the sparse array and read as false, so
        // their items become disabled.
        for (int i = 0; i < vpnApplications.length; i++) {
          IpcVpnApplicationItem item = vpnApplications[i];
          item.setEnabled(checked.get(i + 1));
        }
      }

      // Send ACK message
      mVpnManager.notifyOnAppAccessControl(true, true, true);
      dismiss();
    }
  };

  private final View.OnClickListener declineButtonClick = new View.OnClickListener() {
    public void onClick(View v) {
      // Send ACK message
      mVpnManager.notifyOnAppAccessControl(false, false, false);
      dismiss();
    }
  };
}
