/*
 * Shows the saved VPN profiles from a content provider and lets the user pick one as the active
 * profile, add or edit one in VpnProfileActivity, or multi-select rows to edit or delete. The
 * activity hosts a single list fragment in the content container. A CursorLoader feeds that
 * fragment's adapter. Tapping a row stores the configuration in the application state and in
 * default shared preferences, updates the home screen's profile name and closes the screen.
 * Deletes go through a ConfirmDialog whose onConfirm callback deletes the rows on a background
 * thread and then refreshes the home screen.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.workplace.ui.ConfirmDialog;

import java.util.ArrayList;

/**
 * Holds no state of its own; the list, loader and selection logic all live in the nested fragment.
 */
public class VpnProfileListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setDisplayShowHomeEnabled(true);
        }

        // A fragment is added only when none is already in the content container, because after a
        // configuration change the framework restores the old one and adding again would stack a
        // second list.
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentById(android.R.id.content);
        if (f == null) {
            f = new VpnProfileListFragment();
            fm.beginTransaction().add(android.R.id.content, f).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again on return from VpnProfileActivity; the cast relies on onCreate having put
        // only the list fragment in the content container.
        FragmentManager fm = getFragmentManager();
        VpnProfileListFragment f = (VpnProfileListFragment) fm.findFragmentById(android.R.id.content);
        if (f != null) {
            f.refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This will be called when user presses the back arrow button in action bar.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Reaches the home screen through the service manager's stored activity and tells its first
     * pager page to redisplay the active profile name; does nothing when the activity, the page or
     * its view is absent.
     */
    private void updateProfileName() {
        HomeActivity homeActivity = (HomeActivity) AvVpnServiceManager.getInstance().getHomeActivity();

        if (null != homeActivity) {
            // The tag matches the form FragmentPagerAdapter gives its pages, "android:switcher:"
            // plus the pager id plus the item id, here item 0.
            ConnectionFragment connectionFragment = (ConnectionFragment) homeActivity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            if (null != connectionFragment && null != connectionFragment.getView()) {
                connectionFragment.setProfileName();
            }
        }
    }

    /**
     * Shows every profile row using loader 0, offers a multi-choice modal list for edit and
     * delete, and is the ConfirmDialog listener that performs the delete.
     */
    public static class VpnProfileListFragment extends ListFragment
            implements LoaderManager.LoaderCallbacks<Cursor>, ConfirmDialog.ConfirmDialogListener {

        private static final String TAG = "VpnProfileListFragment";
        private final Logger mLogger = Logger.getInstance();

        /**
         * Created in onActivityCreated; refresh and the loader callbacks dereference it, so they
         * must not run before that.
         */
        private VpnProfileAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setEmptyText(getString(R.string.vpnCnfg_no_vpn_connections));
            setHasOptionsMenu(true);
            mAdapter = new VpnProfileAdapter((Context) getActivity());
            setListAdapter(mAdapter);

            ListView listView = getListView();
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new MultiChoiceModeListener());

            // Shows the progress spinner until onLoadFinished delivers the first cursor.
            setListShown(false);

            // initLoader reuses an existing loader with id 0 across recreation instead of querying
            // again, and reports results to this fragment.
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.add_menu, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.addOption:
                    addConfiguration();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        @Override
        public void onListItemClick(ListView listView, View v, int position, long id) {
            // CursorAdapter.getItem moves the shared cursor to this position and returns it, so
            // the configuration is read from the clicked row.
            Cursor c = (Cursor) listView.getAdapter().getItem(position);
            VPNConfiguration vpnConfiguration = VpnProfileTable.getVPNConfiguration(c);
            ((MobileConnectApplication) getActivity().getApplicationContext()).getAppState().setVpnConfig(vpnConfiguration);
            ((VpnProfileListActivity) getActivity()).updateProfileName();
            // The chosen id is also persisted under "vpnProfileId"; commit writes synchronously
            // before the activity is finished.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("vpnProfileId", vpnConfiguration.getID());
            editor.commit();
            getActivity().finish();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // All columns in PROJECTION with no selection and no sort order, so every row comes
            // back in the provider's default order.
            CursorLoader c = new CursorLoader(getActivity(),
                                              VpnProfileTable.CONTENT_URI,
                                              VpnProfileTable.PROJECTION,
                                              null,
                                              null,
                                              null);
            // After a content change, reloads are spaced at least 2000 ms apart, so a burst of
            // changes such as a multi-row delete yields at most one reload per two seconds.
            c.setUpdateThrottle(2000l);
            return c;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the old cursor; the loader owns and closes the cursors it
            // delivers.
            mAdapter.swapCursor(data);

            // The list animates in only when the fragment is visible; on first creation it appears
            // without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the adapter's reference before the loader closes the cursor.
            mAdapter.swapCursor(null);
        }

        /**
         * Only rebinds rows from the current cursor; no new query is issued.
         */
        public void refresh() {
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Passing null means VpnProfileActivity starts without a "vpnProfile" extra.
         */
        private void addConfiguration() {
            editConfiguration(null);
        }

        private void editConfiguration(VPNConfiguration vpnConfig) {
            Intent intent = new Intent(getActivity(), VpnProfileActivity.class);
            if (vpnConfig != null) {
                // The cast requires VPNConfiguration to implement Parcelable, otherwise a
                // ClassCastException is thrown here.
                intent.putExtra("vpnProfile", (Parcelable) vpnConfig);
            }
            startActivity(intent);
        }

        /**
         * Deletes nothing itself: it packs the dialog texts and the ids into a Bundle, and
         * onConfirm reads the ids back under the same "vpnProfiles" key. The title depends on the
         * count, for example one id gives deleteSingle and three give deleteMultiple.
         */
        private void deleteConfigurations(ArrayList<Integer> vpnProfiles) {
            Bundle b = new Bundle();
            b.putString("title", getString(vpnProfiles.size() == 1 ? R.string.vpnCnfg_deleteSingle : R.string.vpnCnfg_deleteMultiple));
            b.putString("okButton", getString(R.string.common_delete));
            b.putString("cancelButton", getString(R.string.common_cancel));
            b.putIntegerArrayList("vpnProfiles", vpnProfiles);
            ConfirmDialog.newInstance(this, b).show(getFragmentManager(), "ConfirmDialog");
        }

        /* Member classes */

        private class VpnProfileAdapter extends CursorAdapter implements View.OnClickListener {

            private LayoutInflater mInflater;

            public VpnProfileAdapter(Context context) {
                // Starts with no cursor and flags 0, meaning no automatic requery or content
                // observer; rows appear only once onLoadFinished swaps a cursor in.
                super(context, null, 0);
                mInflater = LayoutInflater.from(context);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Passing the parent with attach false gives the row the parent's layout params
                // without adding it, as AdapterView requires.
                View v = mInflater.inflate(R.layout.list_item_connection, parent, false);

                // Caches the child views on the row so bindView avoids findViewById each time a
                // recycled row is rebound.
                ViewHolder holder = new ViewHolder();
                holder.displayName = (TextView) v.findViewById(R.id.vpnCnfgName);
                holder.hostAddress = (TextView) v.findViewById(R.id.vpnCnfgAddress);
                holder.username = (TextView) v.findViewById(R.id.vpnCnfgUser);
                holder.editButton = (ImageButton) v.findViewById(R.id.vpnCnfgEdit);
                v.setTag(holder);

                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.displayName.setText(cursor.getString(cursor.getColumnIndex("name")));
                holder.hostAddress.setText(cursor.getString(cursor.getColumnIndex("hostaddress")));

                String username = cursor.getString(cursor.getColumnIndex("username"));
                // A blank or whitespace-only username hides the view; otherwise it is shown with
                // "@" appended, for example "user" becomes "user@".
                if (username != null && !username.trim().isEmpty()) {
                    holder.username.setText(username + "@");
                    holder.username.setVisibility(View.VISIBLE);
                } else {
                    holder.username.setVisibility(View.GONE);
                }

                // Rows are recycled, so the position tag and listener are reset on every bind; the
                // single adapter instance serves as the listener for all edit buttons.
                holder.editButton.setTag(cursor.getPosition());
                holder.editButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Converts the stored position back into a cursor row and opens that profile in
                // the editor.
                Cursor cursor = (Cursor) getListAdapter().getItem((Integer) v.getTag());
                VPNConfiguration vpnConfig = VpnProfileTable.getVPNConfiguration(cursor);
                editConfiguration(vpnConfig);
            }

            private class ViewHolder {
                TextView displayName;
                TextView hostAddress;
                TextView username;
                ImageButton editButton;
            }
        }

        /**
         * Drives the contextual action bar while rows are checked; the edit item is visible only
         * at one or fewer checked rows.
         */
        private class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                int checkedCount = getListView().getCheckedItemCount();
                // Only crossings between one and two checked rows change edit visibility, so only
                // those re-prepare the menu: unchecking down to 1, or checking up to 2, calls
                // invalidate, which runs onPrepareActionMode; going from 3 to 2 does not.
                if (checkedCount == 1 && !checked || checkedCount == 2 & checked) {
                    mode.invalidate();
                }
                // The title shows the current checked count, for example 2.
                mode.setTitle(String.format(getString(R.string.file_actionMode_title), checkedCount));
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                int checkedCount = getListView().getCheckedItemCount();
                mode.setTitle(String.format(getString(R.string.file_actionMode_title), checkedCount));
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.profile_context_menu, menu);

                // editing is only offered for a single selection; delete is always available
                menu.findItem(R.id.menu_editConnection).setVisible(checkedCount <= 1);
                menu.findItem(R.id.menu_deleteConnection).setVisible(true);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Re-applies the same visibility rules as onCreateActionMode after each
                // invalidate.
                int checkedCount = getListView().getCheckedItemCount();
                menu.findItem(R.id.menu_editConnection).setVisible(checkedCount <= 1);
                menu.findItem(R.id.menu_deleteConnection).setVisible(true);

                return true;
            }

            /*
             * Called when the user selects a contextual menu item
             */
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                ArrayList<Integer> vpnProfiles = new ArrayList<>();
                // The array can keep entries for rows that were unchecked, with value false, so
                // each value is tested before use.
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                VPNConfiguration vpnConfig = null;

                for (int i = 0; i < checked.size(); i++) {
                    int position = checked.keyAt(i);
                    if (checked.get(position)) {
                        Cursor c = (Cursor) getListAdapter().getItem(position);
                        vpnProfiles.add(c.getInt(c.getColumnIndex("_id")));

                        // Keys come back in ascending order, so the first checked row by position
                        // becomes the edit target; edit is only offered when at most one row is
                        // checked.
                        if (vpnConfig == null) {
                            vpnConfig = VpnProfileTable.getVPNConfiguration(c);
                        }
                    }
                }

                switch (item.getItemId()) {
                    case R.id.menu_editConnection:
                        editConfiguration(vpnConfig);
                        // Edit closes the action mode once the editor starts; delete leaves it
                        // open while the confirm dialog is shown.
                        mode.finish();
                        return true;
                    case R.id.menu_deleteConnection:
                        deleteConfigurations(vpnProfiles);
                        return true;
                    default:
                        break;
                }

                // Unhandled items return false so the framework can process them.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        }

        /**
         * Runs the delete off the main thread using the ids the dialog passes back.
         */
        @Override
        public void onConfirm(Bundle args) {
            final ArrayList<Integer> vpnProfiles = args.getIntegerArrayList("vpnProfiles");

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The fragment may be detached by the time the task runs; then nothing is
                    // deleted.
                    if (getActivity() == null) {
                        mLogger.logDebug(TAG, "getActivity() == null");
                        return null;
                    }

                    ContentResolver cr = getActivity().getContentResolver();

                    // Ids are joined with commas, for example [3, 7] gives "_id IN (3,7)", and the
                    // configtype condition limits the delete to user-type profiles, so selected
                    // profiles of other types remain.
                    String deleteWhere = String.format("((_id IN (%s)) AND (configtype=%s))",
                            TextUtils.join(",", vpnProfiles),
                            VPNConfiguration.ConfigType.USER.value());

                    cr.delete(VpnProfileTable.CONTENT_URI, deleteWhere, null);
                    return null;
                }

                @Override
                protected void onPostExecute(Void arg) {
                    // The task can finish after the fragment is detached, so the UI update is
                    // skipped then.
                    if (getActivity() == null) {
                        return;
                    }
                    // Runs on the main thread after the delete has returned, so the home screen's
                    // name update sees the post-delete state.
                    Util.initVpnConnection(getActivity());
                    ((VpnProfileListActivity) getActivity()).updateProfileName();
                }
            }.execute();
        }

        /**
         * Cancelling leaves the profiles untouched.
         */
        @Override
        public void onCancel(Bundle args) {
        }
    }
}
