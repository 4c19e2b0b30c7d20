/*
 * Shows connection statistics as a list of TunnelStat rows, where a row named "header" is a
 * section title. onCreate builds the adapter with a two-row status list. While the tunnel is
 * connected and tab 1 of the HomeActivity host is selected, a TimerTask asks the service manager
 * that matches the VPN type for stats. Results come back through onRecieveTunnelStats and are
 * posted to the UI thread. Tunnel and log-level updates start, stop or reschedule the poll, and
 * onStop and onDestroy cancel it.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivik.connect.ui.AppAccessInfoDialog;
import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.AppState.UiState;
import com.dalvivik.mobileconnect.dao.TunnelStat;
import com.dalvivik.mobileconnect.dao.VPNConfiguration.AppType;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.logging.LoggerConstants.LogLevel;
import com.dalvivik.mobileconnect.ui.custom.AvListAdapter;
import com.dalvivik.mobileconnect.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorFragment extends Fragment
{
    private static final String TAG = "MonitorFragment";

    private final Logger mLogger = Logger.getInstance();

    /**
     * Each row view holds both a header text and a name/value layout; bindHolder makes exactly one
     * of them visible.
     */
    static class MyStatsHolder extends AvListAdapter.ViewHolder
    {
        public MyStatsHolder( TextView statHeader, RelativeLayout statItem, TextView statName, TextView statValue )
        {
            mStatHeader = statHeader;
            mStatItem = statItem;
            mStatName = statName;
            mStatValue = statValue;
        }

        TextView mStatName;
        TextView mStatValue;
        TextView mStatHeader;
        RelativeLayout mStatItem;
    }

    private MyStatsAdapter mStatsAdapter = null;

    private class MyStatsAdapter extends AvListAdapter
    {
        public MyStatsAdapter( Context context, int resource, List<TunnelStat> items ) {
            super(context, resource, items);
        }

        @Override
        public void setData( List list ) {
            super.setData(list);
        }


        /**
         * Must match getItemViewType, which returns only 0 (header or null item) or 1 (stat row).
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType( int position )
        {
            TunnelStat item = (TunnelStat) getItem(position);
            if( item == null || item.getName().equals("header") ) {
                return 0;
            }
            return 1;
        }

        /**
         * Returning false makes ListView ask isEnabled for each row, so header rows cannot be
         * clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled( int position )
        {
            TunnelStat item = (TunnelStat) getItem(position);
            return item != null && !item.getName().equals("header");
        }


        /**
         * Example: TunnelStat("header", connection-info string) shows that string as a section
         * title and hides the name/value layout.
         */
        @Override
        protected void bindHolder( ViewHolder holder )
        {
            MyStatsHolder statsHolder = (MyStatsHolder) holder;
            TunnelStat stat = (TunnelStat) statsHolder.data;

            if( stat.getName().equals("header") )
            {
                statsHolder.mStatHeader.setVisibility(View.VISIBLE);
                statsHolder.mStatItem.setVisibility(View.GONE);

                statsHolder.mStatHeader.setText(stat.getValue());
            }
            else
            {
                statsHolder.mStatHeader.setVisibility(View.GONE);
                statsHolder.mStatItem.setVisibility(View.VISIBLE);

                statsHolder.mStatName.setText(stat.getName());
                statsHolder.mStatValue.setText(stat.getValue());
            }
        }


        /**
         * Looks up the four child views once per row view, so binding does no further findViewById
         * calls.
         */
        @Override
        protected ViewHolder createHolder( View row )
        {
            TextView statHeader = (TextView)  row.findViewById(R.id.pStatHeader);
            RelativeLayout statItem = (RelativeLayout) row.findViewById(R.id.pStatItem);
            TextView statName = (TextView) row.findViewById(R.id.pStatName);
            TextView statValue = (TextView) row.findViewById(R.id.pStatValue);

            return new MyStatsHolder(statHeader, statItem, statName, statValue);
        }
    }


    private AppState mAppState = null;


    /**
     * Both intervals are in milliseconds.
     */
    private static final int STATS_POLL_INTERVAL = 1 * 1000; // 1 second;
    private static final int DSTATS_POLL_INTERVAL = 60 * 1000; // 60 seconds;

    /**
     * Non-null exactly while a poll task is scheduled; initStatsPollTimer checks it to avoid
     * scheduling a second task.
     */
    private TimerTask mStatsPollTimer = null;
    private AvVpnServiceManager mAvVpnServiceManager = null;
    private SraVpnServiceManager mSraVpnServiceManager = null;

    /**
     * One timer thread for the fragment's lifetime. A TimerTask can be scheduled only once, so
     * each start creates a new task on this timer.
     */
    private Timer mTimer = null;


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        this.mAppState = ((MobileConnectApplication) getActivity().getApplicationContext()).getAppState();
        mAvVpnServiceManager = AvVpnServiceManager.getInstance();
        mSraVpnServiceManager = SraVpnServiceManager.getInstance();

        mTimer = new Timer();

        // getStatus calls getString, which is valid here because onCreate runs with the fragment
        // attached.
        mStatsAdapter = new MyStatsAdapter(getActivity().getApplicationContext(),R.layout.list_item_tunnelstat,getStatus());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.monitor, container, false);

        ListView monitorPage = (ListView) view.findViewById(R.id.statsInfoList);

        monitorPage.setAdapter(mStatsAdapter);
        monitorPage.setOnItemClickListener(statRowClick);

        return view;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // When not connected, no stats will arrive, so the static status rows are shown instead.
        if( mAppState.getAppUIState() == UiState.CONNECTED ) {
            initStatsPollTimer();
        }
        else {
            mStatsAdapter.setData(getStatus());
            mStatsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // Stops polling while the fragment is not visible; onStart starts it again if still
        // connected.
        resetStatsPollTimer();
    }

    @Override
    public void onDestroy()
    {
        // The adapter is cleared first so that a stats callback arriving late finds it null and
        // skips the update.
        mStatsAdapter = null;
        resetStatsPollTimer();
        // Ends the timer thread; the timer cannot schedule anything after this.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Builds two rows: a connection-info title row and the current status text.
     */
    private ArrayList<TunnelStat> getStatus()
    {
        ArrayList<TunnelStat> stats = new ArrayList<TunnelStat>();

        stats.add(new TunnelStat("header", this.getString(R.string.connectionInfo)));
        stats.add(new TunnelStat(this.getString(R.string.status), this.mAppState.getStatus()));
        return stats;
    }


    /**
     * Starts polling only when the fragment is attached, the HomeActivity host shows tab 1, the
     * tunnel is connected, a VPN config exists and no task is running. The first request always
     * comes after 1 s. The period is 1 s, or 60 s when the configured log level is at or above
     * DEBUG's value.
     */
    private void initStatsPollTimer()
    {
        if( isAdded() && ((HomeActivity) getActivity()).getSelectedTabPosition() == 1 &&
            mAppState.getAppUIState() == UiState.CONNECTED &&
            mAppState.getVpnConfig() != null && mStatsPollTimer == null )
        {
            mLogger.logInfo(TAG, "Starting Tunnel-Stats-Poll Timer ...");
            final AppType appType = mAppState.getVpnConfig().getType();

            // appType is read once, so the task keeps polling the same manager until it is
            // replaced. Types other than SMA1000, SMA100 and UTM make the task do nothing.
            mStatsPollTimer = new TimerTask()
            {
                @Override
                public void run()
                {
                    if( appType == AppType.SMA1000 ) {
                        mAvVpnServiceManager.requestStats();
                    }
                    else if( appType == AppType.SMA100 || appType == AppType.UTM )  {
                        mSraVpnServiceManager.requestStats();
                    }
                }
            };

            int timeout = STATS_POLL_INTERVAL;
            if( Util.getLogLevel(getActivity()) >= LogLevel.DEBUG.value() ) {
                timeout = DSTATS_POLL_INTERVAL;
            }

            mTimer.schedule(mStatsPollTimer, STATS_POLL_INTERVAL, timeout);
        }
    }


    /**
     * Cancels only the task and keeps mTimer alive so that polling can restart later.
     */
    private void resetStatsPollTimer()
    {
        if( mStatsPollTimer != null )
        {
            mLogger.logInfo(TAG, "Stopping Tunnel-Stats-Poll Timer ...");
            mStatsPollTimer.cancel();
            mStatsPollTimer = null;
        }
    }


    /**
     * DEFAULT stops polling and CONNECTED starts it; any other state leaves the poll as it is.
     */
    public void onRecieveTunnelUpdate( UiState uiState )
    {
        if( uiState == UiState.DEFAULT ) {
            resetStatsPollTimer();
        }
        else if( uiState == UiState.CONNECTED ) {
            initStatsPollTimer();
        }
    }


    /**
     * May be called off the UI thread, so the adapter update is posted to it. A detached fragment
     * returns early, and a destroyed one has a null adapter. Exceptions during the update are
     * dropped.
     */
    public void onRecieveTunnelStats( final ArrayList<TunnelStat> stats )
    {
        if( getActivity() == null ) {
            return;
        }

        getActivity().runOnUiThread(
            new Runnable() {
                public void run()  {
                    try {
                        if( mStatsAdapter != null ) {
                            mStatsAdapter.setData(stats);
                            mStatsAdapter.notifyDataSetChanged();
                        }
                    }
                    catch( Exception ignore ) {}
                }
            });
    }


    /**
     * Acts only while a poll is running: it replaces the task with one that differs only in its
     * period, which is taken from logLvl. It assumes the VPN config is still set.
     */
    public void onRecieveLogLevelUpdate( byte logLvl )
    {
        if( mStatsPollTimer != null ) {
            mStatsPollTimer.cancel();
            final AppType appType = mAppState.getVpnConfig().getType();
            mStatsPollTimer = new TimerTask() {
                @Override
                public void run() {
                    if( appType == AppType.SMA1000 ) {
                        mAvVpnServiceManager.requestStats();
                    }
                    else if( appType == AppType.SMA100 || appType == AppType.UTM )  {
                        mSraVpnServiceManager.requestStats();
                    }
                }
            };

            int timeout = STATS_POLL_INTERVAL;
            if( logLvl >= LogLevel.DEBUG.value() ) {
                timeout = DSTATS_POLL_INTERVAL;
            }

            mTimer.schedule(mStatsPollTimer, STATS_POLL_INTERVAL, timeout);
        }
    }

    /**
     * Acts only for SMA1000 configs that use device authorization, and then only for the row at
     * position 9, where it shows the data privacy warning. show throws IllegalStateException if
     * the fragment state has already been saved; that exception is ignored here.
     */
    private final OnItemClickListener statRowClick = new OnItemClickListener()
    {
        public void onItemClick( AdapterView<?> parent, View view, int position, long id )
        {
            String message = "";

            if( mAppState.getVpnConfig() != null )
            {
                if( mAppState.getVpnConfig().getType() == AppType.SMA1000 ) {
                    if( mAvVpnServiceManager.isDeviceAuthorization() ) {
                        if( position == 9 ) {
                            message = mAvVpnServiceManager.getDataPrivacyWarning();
                            AppAccessInfoDialog appAccessDialog = AppAccessInfoDialog.newInstance(MonitorFragment.this.getString(R.string.authorizeTermsInfo), message);
                            try {
                                appAccessDialog.show(getFragmentManager(), "AppAccessInfoDialog");
                            }
                            catch( IllegalStateException ignore ) {}
                        }
                    }
                }
            }
        }
    };

}
