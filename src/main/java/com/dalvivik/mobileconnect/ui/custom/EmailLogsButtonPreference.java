/*
 * Collects the app's log files and hands them to a mail app when the preference is tapped.
 * CopyLogFiles first copies each log into a logs folder under the external files directory. It
 * merges each rotated pair by writing the older ".0" file and then appending the current one.
 * SendMail then attaches only the copies that exist there, using FileProvider URIs. It builds a
 * body from version and device details and opens a chooser for a multi-file send intent. The copy
 * step must finish before SendMail, which only looks at what is already in the folder.
 */
package com.dalvivik.mobileconnect.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import androidx.core.content.FileProvider;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EmailLogsButtonPreference extends Preference {

	public EmailLogsButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmailLogsButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}   

	@Override
	public void onClick() // click event handler
	{ 
		Context ctx = getContext();

		// Runs before SendMail so the attachments reflect the current logs.
		CopyLogFiles(ctx);

		// email logs
		SendMail(ctx);
	}


	/**
	 * Any exception stops the remaining copies and returns false. Files copied before the failure
	 * stay in the folder.
	 */
	private boolean CopyLogFiles(Context ctx)
	{
		try {
			File sdcardFolder = new File(Util.getExternalFilesDir(ctx), "logs");
			sdcardFolder.mkdirs();

			// copy UI.log.0 to AppLog.txt
			new File(sdcardFolder, "AppLog.txt").delete();
			writeToFile(new File(Util.getLogFolder(), "UI.log.0"), new File(sdcardFolder, "AppLog.txt"));
			appendToFile(new File(Util.getLogFolder(), "UI.log"), new File(sdcardFolder, "AppLog.txt"));

			writeToFile(new File(Util.getPluginLogFolder(), "MobileConnect.log"), new File(sdcardFolder, "AvPluginLog.txt"));

			writeToFile(new File(Util.getPluginLogFolder(), "MobileConnect.log.cap"), new File(sdcardFolder, "MobileConnect.log.cap"));

			new File(sdcardFolder, "NxPluginLog.txt").delete();
			writeToFile(new File(Util.getLogFolder(), "NxPlugin.log.0"), new File(sdcardFolder, "NxPluginLog.txt"));
			appendToFile(new File(Util.getLogFolder(), "NxPlugin.log"), new File(sdcardFolder, "NxPluginLog.txt"));

			writeToFile(new File(Util.getLogFolder(), "NxPacketTrace.pcap"), new File(sdcardFolder, "NxPacketTrace.pcap"));
			
			return true;
		}
		catch (Exception ex) {        	
			return false;
		}
	}

	/**
	 * Copies source over destination. A missing source leaves destination untouched, so an earlier
	 * copy stays where no pre-delete is done. The copy is made in chunks of up to 16384 bytes.
	 */
	private void writeToFile(File source, File destination) throws Exception {
		if (!source.exists()){
			return;
		}

		if (destination.exists()){
			destination.delete();
		}

		int bytes = 0;
		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(source));
			 FileOutputStream fos = new FileOutputStream(destination)) {
			int len;
			byte[] buffer = new byte[16384];
			while((len = is.read(buffer)) != -1)
			{
				fos.write(buffer, 0, len);
				bytes += len;
			}
		}

		// An empty source removes the new destination, so SendMail does not attach an empty file;
		// for example, an empty UI.log.0 leaves AppLog.txt absent until appendToFile recreates it
		// from UI.log.
		if (bytes == 0){
			destination.delete();
		}
	}

	/**
	 * Append mode creates the destination if it is absent, so the current log is still copied when
	 * the rotated one was missing or empty.
	 */
	private void appendToFile(File source, File destination) throws Exception {
		if (!source.exists()){
			return;
		}

		try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(source));
			 FileOutputStream fos = new FileOutputStream(destination, true)) {
			int len;
			byte[] buffer = new byte[16384];
			while((len = is.read(buffer)) != -1)
			{
				fos.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Attachments are added in a fixed order and only for files that exist. With no logs at all,
	 * the list is empty and the send intent is still started.
	 */
	private void SendMail(Context ctx) {		
		ArrayList<Uri> files = new ArrayList<Uri>();

		// attach the log files to the email message
		File sdcardFolder = new File(Util.getExternalFilesDir(ctx), "logs");

		File logfile = new File(sdcardFolder, "AppLog.txt");
		if (logfile.exists()) {
			// FileProvider needs this authority to match a provider declared in the manifest, and
			// it throws IllegalArgumentException for a file outside that provider's configured
			// paths.
			files.add(FileProvider.getUriForFile(ctx, "com.dalvivik.mobileconnect.fileprovider", logfile));
		}

		File aclientdbgfile = new File(sdcardFolder, "AvPluginLog.txt");
		if (aclientdbgfile.exists()) {
			files.add(FileProvider.getUriForFile(ctx, "com.dalvivik.mobileconnect.fileprovider", aclientdbgfile));
		}
		
		File aclientcapfile = new File(sdcardFolder, "MobileConnect.log.cap");
		if (aclientcapfile.exists()) {
			files.add(FileProvider.getUriForFile(ctx, "com.dalvivik.mobileconnect.fileprovider", aclientcapfile));
		}

		File nxlogfile = new File(sdcardFolder, "NxPluginLog.txt");
		if (nxlogfile.exists()) {
			files.add(FileProvider.getUriForFile(ctx, "com.dalvivik.mobileconnect.fileprovider", nxlogfile));
		}
		
		File pcapfile = new File(sdcardFolder, "NxPacketTrace.pcap");
		if (pcapfile.exists()) {
			files.add(FileProvider.getUriForFile(ctx, "com.dalvivik.mobileconnect.fileprovider", pcapfile));
		}
		
		String version = Util.getAppVersion();

		String msg = "DalviVik Mobile Connect for Android Version " + Util.getAppVersion();
		msg += "\nBuild: " + Util.getAppVersionCode();
		msg += "\nDevice: " + Util.getDeviceModel();
		msg += "\nOS: " + Util.getDeviceOS(ctx);
		msg += "\nDevice ID: " + Util.getDeviceID(ctx);
		msg += "\n";

		String subject = "Logs from " + "DalviVik Mobile Connect for Android Version " + version;
		String emailAddr = null;

		email(ctx, emailAddr, null, subject, msg, files);
	}

	private void email(Context ctx, String emailTo, String emailCC, String subject, String emailText, ArrayList<Uri> filePaths) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
		if(emailCC != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { emailCC });
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
		emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, filePaths);
		// setFlags replaces any earlier flags and lets the receiving app read the content URIs in
		// EXTRA_STREAM.
		emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// When Util.isAmazonDevice reports true, read access to every attachment URI is also
		// granted directly to each activity that can handle the intent.
		if (Util.isAmazonDevice(ctx)) {
			List<ResolveInfo> handlers = ctx.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

			for (ResolveInfo handler : handlers) {
				for (Uri u : filePaths) {
					ctx.grantUriPermission(handler.activityInfo.packageName, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}

		// The in-progress flag is set before the chooser is launched.
		Util.setEmailLogsInProgress(true);
		ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(R.string.sending_mail)));
	}
}
