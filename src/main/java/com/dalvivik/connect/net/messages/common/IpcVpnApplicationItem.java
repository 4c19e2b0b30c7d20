/*
 * Decodes a VPN application item sent as a count followed by a list of name=value strings. The
 * strings are sorted into a name, a version list and a general parameter map. deserialize
 * dispatches the two tagged buffers, and initParamList splits each string at its first '='. The
 * accessors then read known keys from the map, parsing numeric flags with fallbacks. Enabled and
 * installed are local flags set through setters and are never read from the data. The count must
 * arrive before the list, because initParamList reads exactly mParamCount nested buffers.
 */
package com.dalvivik.connect.net.messages.common;

import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IpcVpnApplicationItem extends IpcObject {

private static final String TAG = "IpcVpnApplicationItem";

//VPN application item field IDs
private static final byte CTVpnApplicationIDParamCount = 1;
private static final byte CTVpnApplicationIDParamList = 2;

private String mName = null;
private long mParamCount = 0;
/**
 * Both collections are final and only added to. Parsing twice appends versions again, while map
 * entries with the same key are overwritten.
 */
private final Map<String, String> mParamMap = new HashMap<String, String>();
private final ArrayList<String> mVersions = new ArrayList<String>();
private boolean mEnabled = true;
private boolean mInstalled = false;

/** Class Accessor Methods **/
public String getName() {
	return mName;
}

public void setName(String name) {
	mName = name;
}

public String getDescription() {
	return mParamMap.get("comment");
}

public String getID() {
	return mParamMap.get("applicationId");
}

public ArrayList<String> getVersions() {
	return mVersions;
}

/**
 * "1" gives true and "0" gives false. "true" fails parseByte and falls back to parseBoolean,
 * giving true. A missing key makes parseByte(null) throw, and parseBoolean(null) then gives false.
 */
public boolean isAllowAnyVersion() {
	try {
		return Byte.parseByte(mParamMap.get("allowAnyVersion")) == 1;
	} catch (Exception ex) {
		return Boolean.parseBoolean(mParamMap.get("allowAnyVersion"));
	}
}

/**
 * Returns -1 when the key is missing or its value is not a byte. For example, "300" is out of byte
 * range and gives -1.
 */
public byte getUnconfigured() {
	try {
		return Byte.parseByte(mParamMap.get("unconfigured"));
	} catch (Exception ex) {
		return -1;
	}
}

public byte getHasRegistrationEntry() {
	try {
		return Byte.parseByte(mParamMap.get("hasRegistrationEntry"));
	} catch (Exception ex) {
		return -1;
	}
}

public boolean isEnabled() {
	return mEnabled;
}

public void setEnabled(boolean enabled) {
	mEnabled = enabled;
}

public boolean isInstalled() {
	return mInstalled;
}

public void setInstalled(boolean installed) {
	mInstalled = installed;
}

/**
 * Serialize object into a ByteBuffer
 * @return byte buffer
 */
@Override
public ByteBuffer serialize(ByteBuffer buffer) {	
	boolean is_release = false;
	if (buffer == null) {
		int size = this.size();
		buffer = allocate(size);
		is_release = true;
	}

	if (is_release) ((Buffer) buffer).flip();

	return buffer;
}

@Override
public int size() {
	int total_size = 0;

	return total_size;
}

@Override
public void deserialize(ByteBuffer buffer) {
	while (buffer.hasRemaining()) {   
		IpcBuffer ipc_buffer = new IpcBuffer();
		ipc_buffer.deserialize(buffer);

		switch (ipc_buffer.getID()) {
		case CTVpnApplicationIDParamCount:
			mParamCount = ipc_buffer.getDataAsLong();
			break;
		case CTVpnApplicationIDParamList:
			initParamList(ipc_buffer.getDataAsByteArray());
			break;
		default: 
			Logger.getInstance().logError(TAG, "UNKNOWN IPCBUFFER");
		break;
		}
	}
}

private void initParamList(byte[] data) {
	ByteBuffer buffer = allocate(data.length);
	buffer.put(data);
	((Buffer) buffer).flip();

	// A count of 0 or less reads nothing.
	for (int i = 0; i < mParamCount; i++) {
		IpcBuffer ipc_buffer = new IpcBuffer();
		ipc_buffer.deserialize(buffer);	

		String param_pair = ipc_buffer.getDataAsString();
		// Only the first '=' splits the string. For example, "a=b=c" gives name "a" and value
		// "b=c". A string with no '=' is skipped.
		int pos = param_pair.indexOf("=");
		// apiServerName replaces mName. Both version and versionString append to mVersions,
		// keeping duplicates. Every other name goes into the map.
		if (pos != -1) {
			String name = param_pair.substring(0, pos); 
			String value = param_pair.substring(pos + 1); 

			// Set special params
			if (name.equals("apiServerName"))
				mName = value;
			else if (name.equals("version") || name.equals("versionString"))
				mVersions.add(value);
			else
				mParamMap.put(name, value);
		} 
	}
}

@Override
public String toString() {
	// Returns only the name, which is null if none was set or parsed. toLogString gives the full
	// state.
	return mName;
}

public String toLogString() {
	return 
			"Name=[" + mName + "] " +
					"ParamCount=[" + mParamCount + "] " +
					"ParamList=[" + mParamMap + "] " +
					"Versions=[" + mVersions + "] " +
					"Enabled=[" + mEnabled + "] " +
					"Installed=[" + mInstalled + "]";
}
}
