package com.dalvivik.connect.net.messages.common;

/**
 * Common view of an IPC message: the type and sync ID carried in its IpcHeader.
 */
public interface IIpcMessage {

	// Message type of the header (MessageConstants)
	byte getMessageType();

	// Sync ID of the header; replies echo the one of the request
	short getSyncID();
}
