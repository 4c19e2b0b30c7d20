/*
 * Shows stored notifications in a list fragment backed by a CursorLoader over NotificationTable,
 * newest first and at most 100 rows. The fragment also has a switch that writes the
 * showNotifications preference and a button that deletes every notification row on a background
 * thread. The activity adds the fragment only when none exists yet and asks it to refresh on each
 * resume.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.db.NotificationTable;
import com.dalvivik.mobileconnect.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState)  {
        super.onCreate( savedInstanceState );

        ActionBar bar = getSupportActionBar();
        if( bar != null )
        {
            bar.setDisplayHomeAsUpEnabled( true );
            bar.setDisplayShowHomeEnabled( true );
        }

        FragmentManager fm = getFragmentManager();

        // After a configuration change the framework restores the fragment itself, so adding
        // another would stack a duplicate.
        if( fm.findFragmentById(android.R.id.content) == null )
        {
            NotificationsFragment fragment = new NotificationsFragment();
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }


   @Override
   protected void onResume() {

       super.onResume();

       // refresh only redraws rows from the current cursor; it does not query the table again.
       NotificationsFragment frag = (NotificationsFragment)getFragmentManager().findFragmentById(android.R.id.content);
       if( frag != null ) {
           frag.refresh();
       }
   }


    public static class NotificationsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
    {
        /**
         * Null until onActivityCreated; refresh dereferences it without a check.
         */
        SimpleCursorAdapter mAdapter;

        private Switch mShowNotifications;
        private Button mClearNotifications;


        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
            View fragView = inflater.inflate(R.layout.notifications, container, false);

            mShowNotifications = (Switch) fragView.findViewById(R.id.showNotifications);
            // The saved value is set before the listener is attached, so this first setChecked
            // does not write the preference back.
            mShowNotifications.setChecked( Util.showNotifications(getActivity()) );
            mShowNotifications.setOnCheckedChangeListener(toggleNotificationsSwitch);

            mClearNotifications = (Button) fragView.findViewById(R.id.clearNotifications);
            mClearNotifications.setOnClickListener(clearNotificationsButtonClick);

            return fragView;
        }


        private final CompoundButton.OnCheckedChangeListener toggleNotificationsSwitch =
        new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged( CompoundButton button, boolean isChecked )
            {
                // commit writes synchronously on the calling thread; its boolean result is
                // ignored.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putBoolean("showNotifications", isChecked);
                editor.commit();
            }
        };


        private final View.OnClickListener clearNotificationsButtonClick =
        new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // The delete runs off the main thread because ContentResolver calls can block. The
                // list's cursor is replaced only through the loader.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground( Void... params ) {

                        // clear notification table
                        ContentResolver resolver = getActivity().getContentResolver();

                        resolver.delete( NotificationTable.CONTENT_URI, null, null );

                        return null;
                    }
                }.execute();
            }
        };


        @Override
        public void onActivityCreated( Bundle savedInstanceState )
        {
            super.onActivityCreated(savedInstanceState);

            // give the ListView an empty view
            setEmptyText( "No Notifications" );

            // populate the ListView with data
            mAdapter = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.list_item_notification,
                    null,
                    new String[]{ "type", "timestamp", "message" },
                    new int[]{ R.id.eventIcon,
                               R.id.eventTime,
                               R.id.eventMessage },
                    0 );

            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
            {
                // Returning true means this binder set the view itself; returning false lets the
                // adapter bind it as plain text, which is what happens for the message column.
                public boolean setViewValue( View view, Cursor cursor, int columnIndex )
                {
                    int viewId = view.getId();

                    if( viewId == R.id.eventIcon )
                    {
                        // Type 1 shows the warning icon, type 2 the error icon, and any other
                        // value the info icon.
                        int eType = cursor.getInt(columnIndex);
                        if( eType == 1 ) {
                            ((ImageView) view).setImageResource(R.drawable.ic_warning);
                        }
                        else if( eType == 2 ) {
                            ((ImageView) view).setImageResource(R.drawable.ic_error);
                        }
                        else {
                            ((ImageView) view).setImageResource(R.drawable.ic_info);
                        }
                        return true;
                    }

                    if( viewId == R.id.eventTime )
                    {
                        // Treated as milliseconds since the epoch and formatted in the device's
                        // default date-time style.
                        long timestamp = cursor.getLong(columnIndex);
                        Date date = new Date(timestamp);
                        DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
                        ((TextView) view).setText(formatter.format(date));
                        return true;
                    }

                    return false;
                }
            });

            setListAdapter(mAdapter);

            // Shows the progress indicator instead of the list until onLoadFinished delivers the
            // first cursor.
            setListShown( false );

            // prepare the loader. Either re-connect with an existing one or start a new one
            getLoaderManager().initLoader( 0, null, this );
        }


        @Override
        public Loader<Cursor> onCreateLoader( int id, Bundle args )
        {
            CursorLoader loader;

            // Null selection arguments load every row; the sort text orders rows newest first and
            // caps the result at 100.
            loader = new CursorLoader(
                    getActivity(),
                    NotificationTable.CONTENT_URI,
                    NotificationTable.PROJECTION,
                    null, null,
                    "timestamp COLLATE LOCALIZED DESC LIMIT 100" );

            // rate-limit updates to every 2 seconds
            loader.setUpdateThrottle( 2000 );

            return loader;
        }


        @Override
        public void onLoadFinished( Loader<Cursor> loader, Cursor data )
        {
            // The loader owns the cursor and closes it, so the old cursor returned by swapCursor
            // is not closed here.
            mAdapter.swapCursor( data );

            // the list should now be shown
            if( isResumed() ) {
                setListShown( true );
            }
            else {
                setListShownNoAnimation( true );
            }
        }


        @Override
        public void onLoaderReset( Loader<Cursor> loader )
        {
            // Drops the adapter's reference before the loader closes the cursor it was reading.
            mAdapter.swapCursor( null );
        }


        public void refresh() {
            mAdapter.notifyDataSetChanged();
        }
    }
}
