/*
 * Lists the contents of a remote folder fetched over HTTPS from a gateway's cgi-bin endpoint, and
 * lets the user open folders, download, upload, create, rename and delete entries. The activity
 * calls startLoading, which stores the path, params and protocol and posts UI_START_LOADING to
 * uiHandler; the handler starts a ListFiles or AvListFiles task, whose result comes back as
 * UI_REFRESH_FILELIST and is parsed by displayContents, which ends with UI_STOP_LOADING. Folder
 * operations go through UserInputDialog or ConfirmDialog, whose callbacks run FileAction or
 * AvFileAction tasks that ask the activity to reload on success. Path, params, protocol and the
 * loading and connection flags are shared by all of these, and startLoading must run before menus
 * or tasks read mParams.
 */
package com.dalvivik.mobileconnect.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.exception.UnsupportedPppModeException;
import com.dalvivik.mobileconnect.exception.WebApplicationFirewallException;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.ui.custom.MCFilesEntry;
import com.dalvivik.mobileconnect.ui.custom.MCFilesListAdapter;
import com.dalvivik.mobileconnect.util.AvX509TrustManager;
import com.dalvivik.mobileconnect.util.MCSSLSocketFactory;
import com.dalvivik.mobileconnect.util.Util;
import com.dalvivik.sra.service.SraHttpClientManager;
import com.dalvivik.workplace.ui.ConfirmDialog;
import com.dalvivik.workplace.ui.UserInputDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class MCFilesFragment extends ListFragment implements MCFilesFragmentInterface,
		UserInputDialog.UserInputDialogListener, ConfirmDialog.ConfirmDialogListener {

	private static final String TAG = "MCFilesFragment";
	/**
	 * Message codes for uiHandler: start creates and runs a listing task, stop cancels it and
	 * clears the loading flag, refresh carries a finished listing's status and body, and show only
	 * turns on the spinner.
	 */
	private static final int UI_START_LOADING = 0;
	private static final int UI_STOP_LOADING = 1;
	private static final int UI_REFRESH_FILELIST = 2;
	private static final int UI_SHOW_LOADING = 3;

	/**
	 * Request code that ties the document picker opened by performFileSearch to its result in
	 * onActivityResult.
	 */
	private static final int READ_REQUEST_CODE = 1337;

	// file action codes passed to the activity and the server
	private static final int FILE_ACTION_CREATE_FOLDER = 9;
	/**
	 * The delete code is chosen per path in onConfirm: 13 when MCFilesEntry.isDirectory accepts
	 * the path string, otherwise 12.
	 */
	private static final int FILE_ACTION_DELETE_FILE = 12;
	private static final int FILE_ACTION_DELETE_FOLDER = 13;
	private static final int FILE_ACTION_RENAME = 14;
	private static final int FILE_ACTION_DOWNLOAD_FILE = 25;
	private static final int FILE_ACTION_UPLOAD_FILE = 36;

	// RacNumber of the list files request
	private static final int RAC_LIST_FILES = 16;

	private final Logger mLogger = Logger.getInstance();

	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Folder currently shown; set by startLoading, used as the base when building child paths and
	 * as the key passed to MCFilesAuth.insertAuth.
	 */
	private String mCurrentPath;

	/**
	 * Protocol string from the params, compared with the colon included ("ftp:", "sftp:") and
	 * placed directly in front of the path in the listing URL's Arg1.
	 */
	private String mProtocol;

	/**
	 * True from UI_START_LOADING until UI_STOP_LOADING; while set, a second start message and
	 * swipe refresh are ignored.
	 */
	private boolean mLoading = false;

	/**
	 * The one listing task allowed at a time; cancelled before a new one starts and on stop.
	 */
	private ListFiles mListFilesTask = null;
	/**
	 * For ftp and sftp, records that the new-session request succeeded, so later listings skip it;
	 * for other protocols it is set on the first listing. It is shared by all listing tasks of
	 * this fragment.
	 */
	private boolean mIsConnected = false;

	/**
	 * Bookmark id from the params; used only in the ListFiles URLs, not by AvListFiles.
	 */
	private String mBmId;

	/**
	 * Bundle from the latest startLoading call; null before that. Menus, dialogs and task
	 * constructors read appType, server, sessionId and protocol from it, and the download branch
	 * of startLoading writes into it.
	 */
	private Bundle mParams;

	/**
	 * Inflates the list layout and loads the current folder.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The retained instance keeps the running task, the loading flag and the adapter across
		// configuration changes, which is why the checks below can find a listing already in
		// flight.
		setRetainInstance(true);
		View rootView = inflater.inflate(R.layout.bookmarks, container, false);

		mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);

		// Configure the swipe to refresh colors
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1,
				R.color.swipe_color_2, R.color.swipe_color_3,
				R.color.swipe_color_4);

		// Only a fresh fragment gets the placeholder; a retained one keeps its last listing.
		if (getListAdapter() == null) {
			setEmptyListAdapter();
		}

		// If a listing is still running after recreation, only the spinner is restored; otherwise
		// the activity is asked to load the current folder unless its isRecreated() returns true.
		if (mLoading && !mSwipeRefreshLayout.isRefreshing()) {
			uiHandler.sendEmptyMessage(UI_SHOW_LOADING);
		} else {
			MCFilesActivity activity = (MCFilesActivity) getActivity();
			if (!activity.isRecreated())
				activity.loadCurrentFolder();
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);

		ListView listView = getListView();
		// Multiple-modal choice makes a long press start an action mode handled by
		// MultiChoiceModeListener.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceModeListener());

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// do not refresh if anything is loading
				if (!mLoading) {
					// refresh current folder
					((MCFilesActivity) getActivity()).startLoading(mCurrentPath, null);
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Until the first startLoading sets path and protocol, the menu stays as inflated.
		if (mCurrentPath == null || mProtocol == null)
			return;

		final boolean isFtpProtocol = mProtocol.equals("ftp:") || mProtocol.equals("sftp:");

		// server path
		final boolean isServerPath = MCFilesEntry.isServer(mCurrentPath);

		// parent of mCurrentPath is server path
		String tempPath = mCurrentPath;
		if (tempPath.endsWith("/"))
			tempPath = tempPath.substring(0, tempPath.length() - 1);
		// Parent of the current path, e.g. "/srv/share/" becomes "/srv/share" and then "/srv";
		// when that parent is a server, the current folder is a top-level share and may not be
		// renamed or deleted.
		final boolean isSecondLevelServerPath = MCFilesEntry.isServer(tempPath.substring(0, tempPath.lastIndexOf("/")));

		// current path is neither a directory nor a server
		final boolean isNotDirectory = !MCFilesEntry.isDirectory(mCurrentPath) && !MCFilesEntry.isServer(mCurrentPath);

		// upload is only available for SMA1000
		if (mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value()) != VPNConfiguration.AppType.SMA1000.value()) {
			menu.findItem(R.id.menu_uploadFile).setVisible(false);
		} else {
			menu.findItem(R.id.menu_uploadFile).setVisible(!isFtpProtocol && !isServerPath && !isNotDirectory);
		}

		menu.findItem(R.id.menu_newFolder).setVisible(!isFtpProtocol && !isServerPath && !isNotDirectory);
		menu.findItem(R.id.menu_renameFolder).setVisible(!isFtpProtocol && !isServerPath && !isSecondLevelServerPath && !isNotDirectory);
		menu.findItem(R.id.menu_deleteFolder).setVisible(!isFtpProtocol && !isServerPath && !isSecondLevelServerPath && !isNotDirectory);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These actions apply to the current folder itself; deletion still goes through the
		// confirm dialog with a one-element list.
		switch (item.getItemId()) {
			case R.id.menu_uploadFile:
				performFileSearch();
				return true;
			case R.id.menu_newFolder:
				createFolder();
				return true;
			case R.id.menu_renameFolder:
				rename(mCurrentPath);
				return true;
			case R.id.menu_deleteFolder:
				ArrayList<String> files = new ArrayList<>();
				files.add(mCurrentPath);
				delete(files);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Set an adapter with 1 empty MCFilesEntry.
	 */
	public void setEmptyListAdapter() {
		// A single default entry keeps the list from having zero rows; displayContents uses the
		// same placeholder when a listing yields no visible files.
		MCFilesEntry entry = new MCFilesEntry();
		ArrayList<MCFilesEntry> filesList = new ArrayList<>();
		filesList.add(entry);
		setListAdapter(new MCFilesListAdapter(getActivity(), R.layout.mcf_list_item, filesList));
	}

	/**
	 * Opens the system document picker for any MIME type; the chosen URI returns through
	 * onActivityResult. If no picker exists the error is only logged.
	 */
	private void performFileSearch() {
		try {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, READ_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			mLogger.logError(TAG, e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Cancelled picks and results without a URI are ignored, so no upload starts.
		if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if (resultData != null) {
				Uri uri = resultData.getData();
				if (uri != null) {
					uploadFile(uri);
				}
			}
		}
	}

	private void uploadFile(Uri uri) {
		// Queries the picked content URI for its display name and size.
		Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

				int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
				long size = 0;
				// The size column may be null, in which case 0 is sent as file-size.
				if (!cursor.isNull(sizeIndex)) {
					size = Long.parseLong(cursor.getString(sizeIndex));
				}

				// Target path is the current folder plus the display name, e.g. "/srv/share" and
				// "a.txt" give "/srv/share/a.txt", with no extra slash when the folder already
				// ends in "/". Action 36, size and source URI are handed to the activity's
				// startLoading.
				if (displayName != null) {
					String startPath = mCurrentPath + (mCurrentPath.endsWith("/") ? "" : "/") + displayName;

					Bundle params = new Bundle();
					params.putInt("file-action", FILE_ACTION_UPLOAD_FILE);
					params.putLong("file-size", size);
					params.putParcelable("file-uri", uri);

					((MCFilesActivity) getActivity()).startLoading(startPath, params);
				}

			}
		} finally {
			// The cursor is closed even when reading a column throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The bundle comes back to onUserInput, which reads file-action, file-path and the user's
	 * value from it.
	 */
	private void createFolder() {
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.file_newFolder_title));
		args.putString("message", getString(R.string.file_newFolder_message));
		args.putInt("file-action", FILE_ACTION_CREATE_FOLDER);
		args.putString("file-path", mCurrentPath);

		UserInputDialog.newInstance(this, args).show(getActivity().getFragmentManager(), "UserInputDialog");
	}

	private void rename(String path) {
		boolean isDirectory = MCFilesEntry.isDirectory(path);

		// Extracts the last path segment to prefill the dialog, e.g. "/srv/share/docs/" gives
		// "docs".
		String name = path;
		if (path.endsWith("/")) {
			name = path.substring(0, path.length() - 1);
		}
		name = name.substring(name.lastIndexOf("/") + 1);

		Bundle args = new Bundle();
		args.putString("title", getString(isDirectory ? R.string.file_renameFolder_title : R.string.file_renameFile_title));
		args.putString("message", getString(
				isDirectory ? R.string.file_newFolder_message : R.string.file_renameFile_message));
		args.putString("value", name);
		args.putInt("file-action", FILE_ACTION_RENAME);
		args.putString("file-path", path);
		UserInputDialog.newInstance(this, args).show(getActivity().getFragmentManager(), "UserInputDialog");
	}

	@Override
	public void onUserInput(Bundle args) {
		// The app type selects the task class: only SMA1000 uses AvFileAction.
		final boolean sma1000 = mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value()) ==
				VPNConfiguration.AppType.SMA1000.value();

		// create new file action task
		FileAction fileAction = sma1000 ? new AvFileAction() : new FileAction();

		// get args
		int action = args.getInt("file-action");
		String path = args.getString("file-path");
		String value = args.getString("value");

		// execute
		fileAction.execute(new String[]{
				String.valueOf(action), path, value
		});
	}

	private void delete(ArrayList<String> paths) {
		// One path gets a file or folder wording with its name; several get a count, e.g. 3 paths
		// format the plural message with 3. An empty list leaves title and message null.
		int files = paths.size();

		String title = null;
		String message = null;
		if (files == 1) {
			String path = paths.get(0);

			String name = path;
			if (name.endsWith("/")) {
				name = name.substring(0, name.length() - 1);
			}
			name = name.substring(name.lastIndexOf("/") + 1);

			if (MCFilesEntry.isDirectory(path)) {
				title = getString(R.string.file_deleteFolder_title);
				message = String.format(getString(R.string.file_deleteFolder_message), name);
			} else {
				title = getString(R.string.file_deleteFile_title);
				message = String.format(getString(R.string.file_deleteFile_message), name);
			}
		} else if (files > 1) {
			title = getString(R.string.file_deleteFiles_title);
			message = String.format(getString(R.string.file_deleteFiles_message), files);
		}

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("okButton", getString(R.string.common_delete));
		args.putString("cancelButton", getString(R.string.common_cancel));
		// The path list travels through the dialog and is read back in onConfirm.
		args.putStringArrayList("file-paths", paths);

		ConfirmDialog.newInstance(this, args).show(getActivity().getFragmentManager(), "ConfirmDialog");
	}

	@Override
	public void onConfirm(Bundle args) {
		// get app type of current vpn
		final int appType = mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value());

		// One task per path; on AsyncTask's default serial executor they run one after another,
		// and each success reloads the current folder.
		for (String path : args.getStringArrayList("file-paths")) {
			// create new file action task
			FileAction fileAction = appType == VPNConfiguration.AppType.SMA1000.value() ? new AvFileAction() : new FileAction();

			// execute
			fileAction.execute(new String[]{
					String.valueOf(MCFilesEntry.isDirectory(path) ?
							FILE_ACTION_DELETE_FOLDER : FILE_ACTION_DELETE_FILE), path
			});
		}
	}

	/**
	 * Handle user clicking on list item.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The tapped entry's name is appended to the current folder to form the target path.
		MCFilesEntry entry = (MCFilesEntry) l.getAdapter().getItem(position);
		mLogger.logDebug(TAG, "CLICKED: " + entry.getName());

		// Taps are ignored while the spinner is showing, so a second load cannot start
		// mid-refresh.
		if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
			// build new path
			String newPath = mCurrentPath + (!mCurrentPath.endsWith("/") ? "/" : "") + entry.getName();

			// clear file list on empty root items
			if (MCFilesEntry.isDirectory(newPath) || MCFilesEntry.isServer(newPath))
				setEmptyListAdapter();

			// pass over to activity which will take care of the location change
			MCFilesActivity activity = (MCFilesActivity) getActivity();
			// Folders navigate; files start a download carrying size and time from the listing
			// entry.
			if (entry.isFolder())
				activity.startLoading(newPath, null);
			else {
				// on file selection start the download
				Bundle params = new Bundle();
				params.putInt("file-action", FILE_ACTION_DOWNLOAD_FILE);
				params.putLong("file-size", entry.getSize());
				params.putLong("file-timestamp", entry.getTime());

				activity.startLoading(newPath, params);
			}
		}
	}

	/**
	 * Process the listing content and generate MCFilesEntry array from the returned string.
	 */
	public void displayContents(String response) {
		// Records are separated by '?' and fields by '|' in the order name, size, timestamp,
		// permissions. For "docs|na|na|dr?a.txt|120|0|rw" this yields folder "docs/" with size 0
		// and no time, and file "a.txt" with size 120 and an empty time because 0 is not positive.
		ArrayList<MCFilesEntry> data = new ArrayList<>();

		StringTokenizer tokenizer = new StringTokenizer(response, "?");

		while (tokenizer.hasMoreTokens()) {
			String dataString = null;
			StringTokenizer dataTokenizer;
			String fileName;
			try {
				dataString = tokenizer.nextToken();
				dataTokenizer = new StringTokenizer(dataString, "|");

				fileName = dataTokenizer.nextToken();
			} catch (NoSuchElementException e) {
				mLogger.logWarn(TAG, "error parsing token: " + dataString);
				continue;
			}

			// A missing size or timestamp token throws and is caught at the end, dropping only
			// that record.
			try {
				long fileSize = 0;
				String fileSizeToken = dataTokenizer.nextToken();
				// "na" in any case, after trimming, means unknown and leaves the size at 0; an
				// unparsable size is logged and also stays 0.
				if (!fileSizeToken.trim().equalsIgnoreCase("na")) {
					try {
						fileSize = Long.parseLong(fileSizeToken);
					} catch (NumberFormatException e) {
						mLogger.logError(TAG, e.toString());
					}
				}

				String timestamp = dataTokenizer.nextToken();
				long timestampLong = 0;
				boolean hasTime = !timestamp.trim().equalsIgnoreCase("na");
				if (!hasTime) {
					timestamp = "";
				} else {
					// FTP and SFTP times are shown as received with a numeric value of 0; other
					// protocols parse epoch milliseconds and format them, and zero, negative or
					// unparsable values show as empty.
					if (mProtocol.equals("ftp:") || mProtocol.equals("sftp:")) {
						timestampLong = 0;
					} else {
						try {
							timestampLong = Long.parseLong(timestamp);
						} catch (NumberFormatException e) {
							mLogger.logError(TAG, e.toString());
						}
						if (timestampLong > 0) {
							DateFormat fmt = new SimpleDateFormat("MM/d/yy, h:mm a");
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(timestampLong);
							timestamp = fmt.format(cal.getTime());
						} else {
							timestamp = "";
						}
					}
				}

				String permsString;
				// The permission field is optional; when absent the entry is a visible plain file.
				try {
					permsString = dataTokenizer.nextToken();
				} catch (NoSuchElementException e) {
					permsString = "";
				}
				// parse permission flags
				boolean isDirectory = permsString.indexOf('d') != -1;
				boolean canRead = permsString.indexOf('r') != -1;
				boolean canWrite = permsString.indexOf('w') != -1;
				boolean isHidden = permsString.indexOf('h') != -1;

				// Directory names end in "/", so the paths built from them in onListItemClick and
				// onActionItemClicked end in "/" too.
				if (isDirectory && !fileName.endsWith("/"))
					fileName += "/";

				// pass over current path to entry
				MCFilesEntry file = new MCFilesEntry(fileName, permsString, mCurrentPath, fileSize, timestampLong, timestamp);
				mLogger.logDebug(TAG, "file: name=" + fileName + ", size=" + fileSize + ", read=" + canRead + ", write=" + canWrite +
						", hidden=" + isHidden + ", timestamp=" + timestamp);

				// skip hidden files
				if (!isHidden)
					data.add(file);
			} catch (Exception e) {
				// just as a precaution, if one file is at fault, keep continuing with
				// the rest of the response
				e.printStackTrace();
			}
		}

		// create a empty message when no files were found
		if (data.isEmpty()) {
			data.add(new MCFilesEntry());
		} else {
			// sort array
			Collections.sort(data, new MCFilesEntryComparator());
		}

		// get context
		Context context = getActivity();
		// When the fragment is detached the adapter is left unchanged, but loading is still
		// finished below.
		if (context != null) {
			// create array adapter for list
			MCFilesListAdapter adapter = new MCFilesListAdapter(context, R.layout.mcf_list_item, data);
			adapter.setEmptyFileDescription(context.getString(R.string.file_nofilefound));
			setListAdapter(adapter);
		}

		// is now done loading
		finishLoading();
	}

	/**
	 * Processes UI messages on the main thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what) {
				case UI_SHOW_LOADING:
					mLogger.logDebug(TAG, "ui handler: UI_SHOW_LOADING");
					if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing())
						mSwipeRefreshLayout.setRefreshing(true);
					break;
				case UI_START_LOADING:
					mLogger.logDebug(TAG, "ui handler: UI_START_LOADING");
					// set loading flag
					if (!mLoading) {
						mLoading = true;
						// make sure no task is running currently
						if (mListFilesTask != null) {
							mListFilesTask.cancel(true);
							mListFilesTask = null;
						}

						int appType = msg.arg1;

						// create new list files task
						if (appType == VPNConfiguration.AppType.SMA1000.value())
							mListFilesTask = new AvListFiles();
						else
							mListFilesTask = new ListFiles();

						// execute the list files task
						mListFilesTask.execute(new String[]{mCurrentPath});

						// show pull to refresh animation
						if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing())
							mSwipeRefreshLayout.setRefreshing(true);
					}
					break;
				case UI_STOP_LOADING:
					mLogger.logDebug(TAG, "ui handler: UI_STOP_LOADING");
					// remove loading flag
					mLoading = false;
					// cancel task
					if (mListFilesTask != null) {
						mListFilesTask.cancel(true);
						mListFilesTask = null;
					}
					// hide pull to refresh animation
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
					break;
				case UI_REFRESH_FILELIST:
					mLogger.logDebug(TAG, "ui handler: UI_REFRESH_FILELIST");
					// get message data
					bundle = msg.getData();
					// Status is the HTTP code from the listing task, or 0 or -1 when no response
					// was read.
					int status = bundle.getInt("status");
					if (status == MCFilesActivity.RES_SUCCESS) {
						// get response from bundle and refresh list
						String response = bundle.getString("response");
						if (response != null) {
							displayContents(response);
						}

						// invalidate options menu (like new folder btn etc)
						if (getActivity() != null)
							getActivity().invalidateOptionsMenu();
					} else if (status == MCFilesActivity.RES_NEED_AUTH) {
						// The server asked for credentials: MCFilesAuth's getAndSetAuth is called,
						// loading stops and the list is cleared.
						MCFilesAuth.getInstance().getAndSetAuth();
						finishLoading();
						setEmptyListAdapter();
					} else {
						// cancel the rest of the loads
						mLogger.logError(TAG, "ui handler: UI_REFRESH_FILELIST: Http request failed with code " + status);
						finishLoading();
						setEmptyListAdapter();
						if (getActivity() != null) {
							String text = getActivity().getString(R.string.file_error_listfiles);
							Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					mLogger.logDebug(TAG, "ui handler default: " + msg.what);
			}
		}
	};

	/**
	 * Compares lowercased names in the default locale, e.g. "a/" sorts before "B.txt".
	 */
	private class MCFilesEntryComparator implements Comparator<MCFilesEntry> {
		@Override
		public int compare(MCFilesEntry a, MCFilesEntry b) {
			return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
		}
	}

	private class MultiChoiceModeListener implements ListView.MultiChoiceModeListener {

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// update the title with the number of checked items
			ListView listView = ((ListView) getListView());
			final int checkedCount = listView.getCheckedItemCount();
			// invalidate menu when switching between one and several selected items
			if ((checkedCount == 1 && checked == false) || (checkedCount == 2 && checked == true)) {
				mode.invalidate();
			}
			mode.setTitle(String.format(getString(R.string.file_actionMode_title), checkedCount));
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			final boolean isFtpProtocol = mProtocol.equals("ftp:") || mProtocol.equals("sftp:");
			final boolean isServerPath = MCFilesEntry.isServer(mCurrentPath);

			// no action mode for ftp browsing, server paths or while refreshing
			if (isFtpProtocol || isServerPath || mSwipeRefreshLayout.isRefreshing())
				return false;

			// disable pull to refresh
			mSwipeRefreshLayout.setEnabled(false);

			// set title
			int checkedCount = ((ListView) getListView()).getCheckedItemCount();
			mode.setTitle(String.format(getString(R.string.file_actionMode_title), checkedCount));

			// inflate
			final MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.file_context_menu, menu);

			// set rename option
			menu.findItem(R.id.menu_renameFile).setVisible(checkedCount <= 1);
			menu.findItem(R.id.menu_deleteFile).setVisible(true);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			final boolean isServerPath = MCFilesEntry.isServer(mCurrentPath);

			if (isServerPath)
				return false;

			// set rename options
			int checkedCount = ((ListView) getListView()).getCheckedItemCount();
			menu.findItem(R.id.menu_renameFile).setVisible(checkedCount <= 1);
			menu.findItem(R.id.menu_deleteFile).setVisible(true);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			ArrayList<String> paths = new ArrayList<>();

			// build prefix
			String prefix = mCurrentPath + (mCurrentPath.endsWith("/") ? "" : "/");

			// fetch all checked items
			SparseBooleanArray checked = getListView().getCheckedItemPositions();
			// The array can hold false for positions that were unchecked, so each value is tested.
			for (int i = 0; i < checked.size(); i++) {
				int position = checked.keyAt(i);
				if (checked.get(position)) {
					paths.add(prefix + ((MCFilesEntry) getListAdapter().getItem(position)).getName());
				}
			}

			// run the action and close action mode
			switch (item.getItemId()) {
				case R.id.menu_renameFile:
					// Rename is visible only for a count of one or less, so the first path is the
					// one selected.
					rename(paths.get(0));
					mode.finish();
					return true;
				case R.id.menu_deleteFile:
					// Delete opens the confirm dialog; the action mode closes right away and the
					// work runs from onConfirm.
					delete(paths);
					mode.finish();
					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSwipeRefreshLayout.setEnabled(true);
		}
	}

	/**
	 * AsyncTask for listing folder contents from the server
	 */
	private class ListFiles extends AsyncTask<String, Integer, Integer> {
		MCFilesAuth mAuth = null;

		String mResponse = null; // the raw listing response

		/**
		 * Gateway host from the "server" param, inserted into every request URL.
		 */
		protected String mServer;

		/**
		 * RacNumber 38 opens an FTP session; ftpAddress is the current path with every "/"
		 * removed, e.g. "/ftphost/" becomes "ftphost".
		 */
		private static final String FTP_NEWSESSION = "https://%s/cgi-bin/sonicfiles?RacNumber=38&bmId=%s&Arg1=%s&ftpAddress=%s";
		/**
		 * Arg1 joins the protocol with the URL-encoded path, e.g. "smb:" and "/srv/share" give
		 * smb:%2Fsrv%2Fshare.
		 */
		private static final String FILES_LIST = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&bmId=%s&Arg1=%s%s";

		/**
		 * The params are read on the main thread when the task is created, not when it runs.
		 */
		ListFiles() {
			mAuth = MCFilesAuth.getInstance();
			mServer = mParams.getString("server");
		}

		@Override
		protected Integer doInBackground(String... urlToGet) {
			int status = 0;

			mLogger.logDebug(TAG, "Fetching data: " + urlToGet[0]);

			try {
				// request is from a ftp connection that is not set up
				if (mIsConnected || (!mProtocol.equals("ftp:") && !mProtocol.equals("sftp:"))) {
					mIsConnected = true;
				} else {
					status = addNewFtpSession();
				}

				// if we are connected to ftp
				if (mIsConnected) {
					status = listContents(urlToGet[0]);
				}
			} catch (Exception e) {
				// something went wrong. Do nothing with the error.
				e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer url) {
			if (url != null) {
				try {
					int response = url;
					Message message = uiHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("status", response);
					bundle.putString("response", mResponse);
					message.setData(bundle);
					message.what = UI_REFRESH_FILELIST;
					uiHandler.sendMessage(message);
				} catch (Exception e) {
					// something went wrong.
					e.printStackTrace();
				}
			}
			super.onPostExecute(url);
		}

		protected int listContents(String path) throws IOException,
				UnsupportedPppModeException, WebApplicationFirewallException,
				KeyManagementException, NoSuchAlgorithmException {
			// Stays -1 when getResponseCode throws, which is reported as a failure.
			int status = -1;

			mLogger.logDebug(TAG, "listing: " + path);

			final String listFilesAddress = String.format(
					FILES_LIST, mServer,
					RAC_LIST_FILES, mBmId, mProtocol, URLEncoder.encode(path, "UTF-8"));

			HttpsURLConnection conn = SraHttpClientManager.initSSL(listFilesAddress, mServer, null, null, true);

			conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
			conn.setRequestProperty("accept-charset", "UTF-8");
			// Read timeout of 120 seconds for slow listings.
			conn.setReadTimeout(120 * 1000);

			try {
				// Authentication is added for the value of mCurrentPath at the time the request is
				// sent.
				mAuth.insertAuth(mCurrentPath, conn);

				mLogger.logDebug(TAG, "Sending request");
				try {
					status = conn.getResponseCode();
					mLogger.logDebug(TAG, "Received params response");
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (status != MCFilesActivity.RES_SUCCESS) {
					mLogger.logError(TAG, "Listing files failed, HTTP response: " + status);
					return status;
				}

				// read and store response content
				mResponse = SraHttpClientManager.readResponseContent(conn);

				return status;
			} finally {
				// Released on every exit, including the early return on failure.
				SraHttpClientManager.clearHostnameCacheReference(conn);
			}
		}

		private int addNewFtpSession() throws IOException,
				UnsupportedPppModeException, WebApplicationFirewallException,
				KeyManagementException, NoSuchAlgorithmException {
			// ftp (sftp) needs to start a connection by a special request
			final String ftpConnectStr = String.format(FTP_NEWSESSION,
					mServer, mBmId, mProtocol,
					mCurrentPath.replaceAll("/", ""));

			HttpsURLConnection conn = SraHttpClientManager.initSSL(ftpConnectStr, mServer, null, null, true);

			conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");

			mAuth.insertAuth(mCurrentPath, conn);

			int status = -1;

			mLogger.logDebug(TAG, "Sending request");
			try {
				status = conn.getResponseCode();
				mLogger.logDebug(TAG, "Received params response");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Released before the status is checked, so both outcomes release it.
			SraHttpClientManager.clearHostnameCacheReference(conn);

			if (status != MCFilesActivity.RES_SUCCESS) {
				mLogger.logError(TAG, "Listing files failed, HTTP response: " + status);
				mIsConnected = false;
				return status;
			} else {
				// status is 200
				mIsConnected = true;
				return status;
			}
		}
	}

	/**
	 * SMA1000 variant: no bookmark id, Arg1 is always "smb:" plus the encoded path, the connection
	 * is opened directly with initSsl, and the session goes in the EXTRAWEB_ID cookie. Errors are
	 * logged and the last response code, 0 if none, is returned. The inherited doInBackground
	 * still applies the FTP session step by protocol.
	 */
	private class AvListFiles extends ListFiles {
		private static final String FILES_LIST = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s";

		@Override
		protected int listContents(String path) {
			mLogger.logDebug(TAG, "listing: " + path);

			HttpsURLConnection conn = null;
			int response = 0;
			try {
				String getStr = String.format(
						FILES_LIST, mServer,
						RAC_LIST_FILES,
						URLEncoder.encode(path, "UTF-8"));

				conn = (HttpsURLConnection) new URL(getStr).openConnection();
				initSsl(conn);
				conn.setUseCaches(false);
				conn.setRequestProperty("Cookie", "EXTRAWEB_ID=" + mParams.getString("sessionId"));
				conn.setRequestProperty("User-Agent", Util.getUserAgentString());

				mAuth.insertAuth(mCurrentPath, conn);

				response = conn.getResponseCode();
				if (response != MCFilesActivity.RES_SUCCESS) {
					mLogger.logError(TAG, "Listing files failed, HTTP response: " + response);
					return response;
				}

				mResponse = MCFilesActivity.convertStreamToString(conn.getInputStream());
				return response;
			} catch (Exception e) {
				mLogger.logError(TAG, e);
			}

			return response;
		}
	}

	/**
	 * Runs one create, rename or delete request and reports its status and the entered value back
	 * on the main thread.
	 */
	private class FileAction extends AsyncTask<String, Void, Bundle> {
		private static final String FILE_ACTION = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s&Arg2=%s&Arg3=%s";

		MCFilesAuth mAuth = null;

		/**
		 * Path and action are saved in the background step so onPostExecute can choose the reload
		 * and the error text.
		 */
		private String mPath;

		private int mAction;

		protected String mServer;

		FileAction() {
			mAuth = MCFilesAuth.getInstance();
			mServer = mParams.getString("server");
		}

		@Override
		protected void onPreExecute() {
			// show pull to refresh animation
			mSwipeRefreshLayout.setRefreshing(true);
		}

		@Override
		protected Bundle doInBackground(String... arg) {
			Bundle bundle = null;

			try {
				int action = Integer.parseInt(arg[0]);
				mAction = action;
				String path = mPath = arg[1];
				String value = null;

				// Delete calls pass only two elements, leaving value null.
				if (arg.length > 2)
					value = arg[2];

				int status = fileAction(action, path, value);
				bundle = new Bundle();
				bundle.putInt("status", status);
				bundle.putString("file-name", value);

				return bundle;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Null when parsing the action fails; onPostExecute then only hides the spinner.
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);

			// hide pull to refresh animation
			mSwipeRefreshLayout.setRefreshing(false);

			if (bundle == null)
				return;

			if (bundle.getInt("status") == MCFilesActivity.RES_SUCCESS) {
				MCFilesActivity activity = (MCFilesActivity) getActivity();
				if (activity == null)
					return;

				// the current folder itself was renamed or deleted
				if (mPath.equals(mCurrentPath) && (mAction == FILE_ACTION_RENAME || mAction == FILE_ACTION_DELETE_FOLDER)) {
					activity.finishLoading(mCurrentPath);
				} else {
					activity.startLoading(mCurrentPath, null);
				}

			} else {
				MCFilesActivity activity = (MCFilesActivity) getActivity();
				if (activity == null)
					return;

				// file action has failed
				String title = null;
				// For rename, e.g. mPath "/srv/share/old/" and value "new" give "old" and
				// "/srv/share/new" for the message. For a delete the not-empty text is used.
				if (bundle.getInt("status") == MCFilesActivity.RES_FILE_EXISTS) {
					if (mAction == FILE_ACTION_CREATE_FOLDER) {
						title = getString(R.string.folder_create_exists, mPath);
					} else if (mAction == FILE_ACTION_RENAME) {
						// remove trailing "/" for rename message
						String prevName = mPath;
						if (prevName.endsWith("/")) {
							prevName = prevName.substring(0, prevName.length() - 1);
						}
						String tempPrevName = prevName.substring(prevName.lastIndexOf("/") + 1);
						String tempNewName = prevName.substring(0, prevName.lastIndexOf("/") + 1) + bundle.getString("file-name");
						title = getString(R.string.file_rename_exists, tempPrevName, tempNewName);
					} else if (mAction == FILE_ACTION_DELETE_FOLDER) {
						// remove trailing "/" for delete message
						String deletedFileName = mPath;
						if (deletedFileName.endsWith("/")) {
							deletedFileName = deletedFileName.substring(0, deletedFileName.length() - 1);
						}
						deletedFileName = deletedFileName.substring(deletedFileName.lastIndexOf("/") + 1);
						title = getString(R.string.folder_delete_notempty, deletedFileName, mPath);
					}
				} else if (bundle.getInt("status") == MCFilesActivity.RES_DIR_NOT_EMPTY) {
					// remove trailing "/" for delete message
					String deletedFileName = mPath;
					if (deletedFileName.endsWith("/")) {
						deletedFileName = deletedFileName.substring(0, deletedFileName.length() - 1);
					}
					deletedFileName = deletedFileName.substring(deletedFileName.lastIndexOf("/") + 1);
					title = getString(R.string.folder_delete_notempty, deletedFileName, mPath);
				}

				// The title stays null for other statuses; the activity still receives the status.
				activity.showResponse(bundle.getInt("status"), title);
			}
		}

		/**
		 * Only called with the create, rename and delete codes. Create: "/srv/share" and "docs"
		 * give Arg1 "/srv/share/docs". Rename: "/srv/share/old/" and "new" give Arg1
		 * "/srv/share/", Arg2 "old", Arg3 "new". Delete: Arg1 is the path and the other two are
		 * empty.
		 */
		String getRequestUrl(String url, int action, String path, String value) throws UnsupportedEncodingException {
			String value1 = null;
			String value2 = null;
			String value3 = null;

			// get values by action
			if (action == FILE_ACTION_CREATE_FOLDER) {
				value1 = path + (path.endsWith("/") ? "" : "/") + value;
				value2 = "";
				value3 = "";
			} else if (action == FILE_ACTION_RENAME) {
				String tempPrevName = path;
				if (tempPrevName.endsWith("/")) {
					tempPrevName = tempPrevName.substring(0, tempPrevName.length() - 1);
				}
				value1 = tempPrevName.substring(0, tempPrevName.lastIndexOf("/") + 1);
				value2 = tempPrevName.substring(tempPrevName.lastIndexOf("/") + 1);
				value3 = value;
			} else if (action == FILE_ACTION_DELETE_FOLDER || action == FILE_ACTION_DELETE_FILE) {
				value1 = path;
				value2 = "";
				value3 = "";
			}

			return String.format(
					url, mServer,
					action,
					URLEncoder.encode(value1, "UTF-8"),
					URLEncoder.encode(value2, "UTF-8"),
					URLEncoder.encode(value3, "UTF-8"));
		}

		protected int fileAction(int action, String path, String value) {
			mLogger.logDebug(TAG, "Action: " + action + ", Path: " + path + ", Value: " + value);

			// 0 when building the URL or opening the connection throws, -1 when reading the
			// response code throws.
			int status = 0;

			try {
				HttpsURLConnection conn = null;

				String getStr = getRequestUrl(FILE_ACTION, action, path, value);

				conn = SraHttpClientManager.initSSL(getStr, mServer, null, null, true);
				conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
				conn.setReadTimeout(120 * 1000);

				mAuth.insertAuth(mCurrentPath, conn);

				mLogger.logDebug(TAG, "Sending request");
				try {
					status = conn.getResponseCode();
					mLogger.logDebug(TAG, "Received params response");
				} catch (Exception e) {
					e.printStackTrace();
					status = -1;
				}

				SraHttpClientManager.clearHostnameCacheReference(conn);

				if (status != MCFilesActivity.RES_SUCCESS)
					mLogger.logError(TAG, "File operation failed, HTTP response: " + status);

			} catch (Exception e) {
				mLogger.logError(TAG, e);
			}

			return status;
		}
	}

	/**
	 * SMA1000 variant using the same URL layout, but opening the connection directly with initSsl,
	 * the EXTRAWEB_ID session cookie and the app's user agent. Errors are logged and the last
	 * code, 0 if none, is returned.
	 */
	private class AvFileAction extends FileAction {
		private static final String FILE_ACTION = "https://%s/cgi-bin/sonicfiles?RacNumber=%s&Arg1=smb:%s&Arg2=%s&Arg3=%s";

		@Override
		protected int fileAction(int action, String path, String value) {
			mLogger.logDebug(TAG, "Action: " + action + ", Path: " + path + ", Value: " + value);

			int response = 0;
			try {
				String getStr = getRequestUrl(FILE_ACTION, action, path, value);
				HttpsURLConnection conn = (HttpsURLConnection) new URL(getStr).openConnection();
				initSsl(conn);
				conn.setUseCaches(false);
				conn.setRequestProperty("Cookie", "EXTRAWEB_ID=" + mParams.getString("sessionId"));
				conn.setRequestProperty("User-Agent", Util.getUserAgentString());

				mAuth.insertAuth(mCurrentPath, conn);

				response = conn.getResponseCode();
				if (response != MCFilesActivity.RES_SUCCESS) {
					mLogger.logError(TAG, "File operation failed, HTTP response: " + response);
					return response;
				}

				return response;
			} catch (Exception e) {
				mLogger.logError(TAG, e);
			}

			return response;
		}
	}

	/**
	 * Builds a TLS context whose only trust manager is created from the application's trust store,
	 * and uses the same object as hostname verifier. getContext() must return the attached context
	 * when this runs.
	 */
	protected void initSsl(HttpsURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {
		// SSL initialization
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// trust manager backed by the application trust store
		AvX509TrustManager xtm = new AvX509TrustManager(((MobileConnectApplication)
				getContext().getApplicationContext()).getTrustStore());
		sslContext.init(null, new TrustManager[]{xtm}, new SecureRandom());

		// Creating a SSL socket factory
		SSLSocketFactory sslFactory = new MCSSLSocketFactory(sslContext);

		conn.setSSLSocketFactory(sslFactory);
		conn.setHostnameVerifier(xtm);
	}

	@Override
	public void cancelLoading() {
		uiHandler.sendEmptyMessage(UI_STOP_LOADING);
	}

	/**
	 * params must not be null, since its values are read at once. Directory and server paths post
	 * a start message; any other path is treated as a file, so action 25 is written into the same
	 * params bundle and the activity starts the download. A zero delay queues the start instead of
	 * running it inline.
	 */
	@Override
	public void startLoading(String path, Bundle params) {
		// set path
		mCurrentPath = path;

		// store params and bookmark id
		mParams = params;
		mBmId = mParams.getString("bookmarkId");

		// store protocol
		mProtocol = mParams.getString("protocol");

		// check if that's a special folder that we started to load
		if (MCFilesEntry.isDirectory(mCurrentPath) || MCFilesEntry.isServer(mCurrentPath)) {
			// get app type for init
			int appType = mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value());

			// start list task
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(UI_START_LOADING, appType, 0), 0);
		} else {
			// override no progress on downloads
			mSwipeRefreshLayout.setRefreshing(false);

			// start download from file download fragment
			mParams.putInt("file-action", FILE_ACTION_DOWNLOAD_FILE);
			((MCFilesActivity) getActivity()).startLoading(path, mParams);
		}
	}

	/**
	 * Reuses the last params and path; ignored while a listing is still running.
	 */
	@Override
	public void refresh() {
		// get app type for init
		int appType = mParams.getInt("appType", VPNConfiguration.AppType.UNKNOWN.value());

		// start list task
		uiHandler.sendMessageDelayed(uiHandler.obtainMessage(UI_START_LOADING, appType, 0), 0);
	}

	public void finishLoading() {
		uiHandler.sendEmptyMessage(UI_STOP_LOADING);
	}

	@Override
	public void clearFileList() {
		setEmptyListAdapter();
	}

	/**
	 * Dialog cancel needs no cleanup because nothing is started before confirmation.
	 */
	@Override
	public void onCancel(Bundle extras) {
		// do nothing
	}
}
