package com.dalvivik.connect.epc;

import com.dalvivik.connect.net.messages.common.IpcSiItem;

/**
 * Told by RecurEPCThread, at each interval, to evaluate the end-point control literals again.
 */
public interface RecurEPCListener {
	void evaluateLiterals(boolean recurring, IpcSiItem[] items);
}
