/*
 * Moves IPC messages over one socket using two background threads that start in the constructor
 * and idle until setChannel supplies streams. The reader thread repeatedly reads a framed message,
 * checks its version, has MessageHandler decode it and passes the result to the VPN service.
 * sendMessage queues objects that the writer thread serializes and writes in order. A
 * SocketException on either side calls clearChannel, which closes and nulls the streams so both
 * loops wait again, then calls mVpnService.suspendForConnectionResets; freeInstance stops both
 * loops and releases the channel.
 */
package com.dalvivik.connect.net;

import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.util.MessageConstants;
import com.dalvivik.connect.net.util.NetUtil;
import com.dalvivik.connect.tunnel.AvVpnService;
import com.dalvivik.mobileconnect.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class NetMessenger {

    // ==================================================================================================================================================
    // VARIABLES
    // ==================================================================================================================================================
    private static final String TAG = "NetMessenger";
    private Logger              mLogger         = null;
    private AvVpnService        mVpnService     = null;
    private Socket              mMCSocket       = null;
    /**
     * Loop flags read by the reader and writer threads; only freeInstance clears them, and it does
     * so before interrupting the threads, so a woken thread leaves its loop.
     */
    private boolean             mKeepListening  = true;
    private boolean             mKeepWriting    = true;
    private Thread              mReaderThread   = null;
    private Thread              mWriterThread   = null;
    private InputStream         mSockInputStream  = null;
    private OutputStream        mSockOutputStream = null;
    /**
     * Read timeout in milliseconds (20 s), applied in setChannel; a read waiting longer throws
     * SocketTimeoutException, which handleIncomingMessages ignores, so the reader simply tries
     * again.
     */
    private final int           mSockReadTimeout  = 20 * 1000;
    private MessageHandler      mMessageHandler = null;
    /**
     * Outgoing queue shared by callers of sendMessage and the writer thread; each access is
     * synchronized on the list itself, and the head is removed only after a write attempt.
     */
    private final ArrayList<IpcObject> mWriteBuffer = new ArrayList<>();



    // ==================================================================================================================================================
    // NESTED CLASSES - READER THREAD
    // ==================================================================================================================================================
    Runnable mReader = new Runnable() {
        public void run() {
            while (mKeepListening) {
                try {
                    // The thread object doubles as the monitor; the reader waits here while no
                    // input stream is set and is woken by setChannel.
                    synchronized (mReaderThread) {
                        if (mSockInputStream == null) {
                            mReaderThread.wait();
                        }
                    }

                    handleIncomingMessages();
                }
                catch (SocketException sEx) {
                    // A broken connection surfaces here; clearChannel nulls the input stream, so
                    // the next pass waits for a new channel instead of reading the dead one.
                    mLogger.logError(TAG, sEx);
                    clearChannel();
                }
                catch (Exception ex) {
                    // Anything else, including the InterruptedException from freeInstance's
                    // interrupt, is only logged, and the loop condition is checked again.
                    mLogger.logError(TAG, ex);
                }
            }
        }
    };



    // ==================================================================================================================================================
    // NESTED CLASSES - WRITER THREAD
    // ==================================================================================================================================================
    Runnable mWriter = new Runnable() {
        public void run() {
            while (mKeepWriting) {
                try {
                    synchronized (mWriterThread) {
                        // A while loop, so a wakeup with nothing queued or no stream set goes back
                        // to waiting; sendMessage and setChannel both notify this monitor.
                        while ((mSockOutputStream == null) || (mWriteBuffer.isEmpty())) {
                            mWriterThread.wait();
                        }
                    }

                    handleOutgoingMessages();
                }
                catch (SocketException sEx) {
                    mLogger.logError(TAG, sEx);
                    // The unsent message is still at the head of the queue, so it is written again
                    // once a new channel is set.
                    clearChannel();
                }
                catch (Exception ex) {
                    mLogger.logError(TAG, ex);
                }
            }
        }
    };



    // ==================================================================================================================================================
    // CONSTRUCTORS
    // ==================================================================================================================================================
    public NetMessenger(AvVpnService pVpnService) {
        super();
        mLogger = Logger.getInstance();
        mVpnService = pVpnService;

        mMessageHandler = new MessageHandler();

        // The thread fields are assigned before start, so each run method finds its monitor object
        // non-null when it first synchronizes on it.
        mReaderThread = new Thread(mReader, "NetMessenger-Reader");
        mReaderThread.start();

        mWriterThread = new Thread(mWriter, "NetMessenger-Writer");
        mWriterThread.start();
    }



    // ==================================================================================================================================================
    // PUBLIC METHODS
    // ==================================================================================================================================================
    public void setChannel(Socket pSocket) {
        mLogger.logDebug(TAG, "Initializing channels ...");
        try {
            mMCSocket = pSocket;
            // The timeout is set before the streams are taken, so every read on the new socket is
            // bounded by it.
            mMCSocket.setSoTimeout(mSockReadTimeout);

            mSockInputStream = mMCSocket.getInputStream();
            mSockOutputStream = mMCSocket.getOutputStream();


            // Both threads are woken only after both stream fields are assigned, so neither sees a
            // half-set channel.
            if (mReaderThread != null) {
                synchronized (mReaderThread) {
                    mReaderThread.notify();
                }
            }

            if (mWriterThread != null) {
                synchronized (mWriterThread) {
                    mWriterThread.notify();
                }
            }

        }
        catch(Exception ex) {
            mLogger.logError(TAG, ex);
        }
    }

    /**
     * Each resource is closed on its own with close errors ignored, and the finally block nulls
     * the field regardless, so the thread loops see null and wait again. The service is told to
     * suspend even when nothing was open.
     */
    private void clearChannel() {
        mLogger.logDebug(TAG, "Clearing channels ...");
        if (mSockInputStream != null) {
            try {
                mSockInputStream.close();
            }
            catch (Exception ex) {
                ; // Ignore
            }
            finally {
                mSockInputStream = null;
            }
        }

        if (mSockOutputStream != null) {
            try {
                mSockOutputStream.close();
            }
            catch (Exception ex) {
                ; // Ignore
            }
            finally {
                mSockOutputStream = null;
            }
        }

        if (mMCSocket != null) {
            try {
                mMCSocket.close();
            }
            catch (Exception ex) {
                ; // Ignore
            }
            finally {
                mMCSocket = null;
            }
        }

        mVpnService.suspendForConnectionResets();
    }

    /**
     * Ends both loops, releases the socket and drops the handler; no method restarts the threads
     * afterwards.
     */
    public void freeInstance() {
        mKeepListening = false;
        if (mReaderThread != null) {
            mReaderThread.interrupt();
            mReaderThread = null;
        }

        mKeepWriting = false;
        if (mWriterThread != null) {
            mWriterThread.interrupt();
            mWriterThread = null;
        }

        // Closing the streams and socket here also ends a read the reader thread may be blocked
        // in.
        clearChannel();
        mMessageHandler = null;
    }



    // ==================================================================================================================================================
    // PRIVATE METHODS
    // ==================================================================================================================================================
    private void handleIncomingMessages() throws SocketException {
        try {
            ByteBuffer message = readMessageFromStream();
            // A null result means the length field was zero or negative, which is treated as a
            // closed stream; the SocketException makes the reader clear the channel.
            if (message == null) {
                mLogger.logDebug(TAG, "Socket Input Stream closed");
                throw new SocketException("Socket Input Stream closed");
            }

            // Upper nibble of the first byte holds the version

            byte ver  = (byte) ((message.get(0) & 0xF0) >>> 4);
            // Byte 1 is the message type; for the version, a first byte of 0x1F shifts down to 1
            // and passes the check below.
            byte type = message.get(1);

            /*
             * Allow only protocol version 1
             */
            if (ver != 1) {
                // Messages of other versions are logged and dropped without closing the
                // connection; their body has already been consumed, so the next read starts at the
                // next header.
                mLogger.logDebug(TAG, "Invalid Message: Ver:>"+ ver +" Type:>" + type);
                return;
            }

            mLogger.logDebug(TAG, "Processing message: " + getMessageName(type) + " ("+ type + ")");
            notifyOnMessage(type, mMessageHandler.parseMessage(type, message));
        }
        catch (SocketTimeoutException sEx) {
            // No need to take any action. Connection is still live.
        }
        catch (SocketException sEx) {
            // Rethrown so the reader's loop runs clearChannel; any other exception is only logged
            // and the connection is kept.
            mLogger.logError(TAG, sEx);
            throw sEx;
        }
        catch (Exception ex) {
            mLogger.logError(TAG, ex);
        }
    }

    private ByteBuffer readMessageFromStream() throws SocketTimeoutException, SocketException, Exception {

        /*
         *  ------------------------------------------------------
         * |  1 byte |  1 byte |  2 bytes  |      4 bytes          |
         *  ------------------------------------------------------
         * | version |  type   |  sync ID  |        length         |
         *  ------------------------------------------------------
         *                     HEADER
         */

        int msgHeaderLen = 8;
        byte []buff = new byte[msgHeaderLen];
        byte ver  = 0;
        byte type = 0;
        int b = 0;
        int i = 0;

        b = mSockInputStream.read();
        ver = (byte) b;
        buff[i++] = ver;


        b = mSockInputStream.read();
        type = (byte) b;
        buff[i++] = type;


        byte []syncIDBuff = new byte[2];
        for (int j = 0; j < 2; j++) {
            b = mSockInputStream.read();
            syncIDBuff[j] = (byte) b;
            buff[i++] = syncIDBuff[j];
        }

        short syncID;
        // The conversion depends on host byte order: big-endian hosts use
        // NetUtil.convertBytes2Short directly, others pass its result through NetUtil.ntohs.
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            syncID = NetUtil.convertBytes2Short(syncIDBuff);
        }
        else {
            syncID = NetUtil.ntohs(NetUtil.convertBytes2Short(syncIDBuff));
        }



        int len = 0;
        byte []lenBuff = new byte[4];
        for (int j = 0; j < 4; j++) {
            b = mSockInputStream.read();
            lenBuff[j] = (byte) b;
            buff[i++] = lenBuff[j];
        }

        // The length field branches on host byte order the same way as the sync ID.
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            len = NetUtil.convertBytes2Int(lenBuff);
        }
        else {
            len = NetUtil.ntohs(NetUtil.convertBytes2Int(lenBuff));
        }



        /*
         * A non-positive length means the connection is dead
         */
        if (len <= 0) {
            return null;
        }

        mLogger.logDebug(TAG, "Read Ver: [" + ver + "] Type: [" + type + "] SyncID: [" + syncID + "] Len: [" + len + "]");

        // The length includes the 8-byte header, so len 20 leaves 12 body bytes, and len 10008 is
        // read as 8192 then 1808 bytes.
        int bytesLeft = len - msgHeaderLen;
        byte []chunk = new byte[8192];
        // Initial capacity is the body size capped at one chunk and never negative.
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(Math.max(bytesLeft, 0), chunk.length));
        while (bytesLeft > 0) {
            // read may return fewer bytes than asked, so the loop runs until bytesLeft reaches
            // zero; -1 means the stream ended mid-message.
            int n = mSockInputStream.read(chunk, 0, Math.min(chunk.length, bytesLeft));
            if (n < 0) {
                mLogger.logDebug(TAG, "Socket Input Stream closed");
                throw new SocketException("Socket Input Stream closed");
            }
            body.write(chunk, 0, n);
            bytesLeft -= n;
        }

        // The header is written back in front of the body, so the buffer given to MessageHandler
        // is the whole message of len bytes; flip then sets position 0 and the limit to the bytes
        // written.
        ByteBuffer message = IpcObject.allocate(len);
        message.put(ver);
        message.put(type);
        message.putShort(syncID);
        message.putInt(len);
        message.put(body.toByteArray());

        message.flip();
        return message;
    }

    /**
     * Bounds-checked, so negative or out-of-range type bytes give UNKNOWN instead of an index
     * error.
     */
    private static String getMessageName(byte pType) {
        if ((pType < 0) || (pType >= MessageConstants.MessageNames.length))
            return "UNKNOWN";
        return String.valueOf(MessageConstants.MessageNames[pType]);
    }

    /**
     * Peeks at the head, writes it outside the lock so sendMessage can keep queueing, then removes
     * it only on success.
     */
    private void handleOutgoingMessages() throws Exception {
        try {
            IpcObject obj;
            synchronized (mWriteBuffer) {
                obj = mWriteBuffer.get(0);
            }
            writeMessageEx(obj);
            synchronized (mWriteBuffer) {
                mWriteBuffer.remove(0);
            }
        }
        catch (Exception ex) {
            mLogger.logError(TAG, ex);
            // On a SocketException the message stays queued for the next channel; any other
            // failure drops it, so one bad message cannot block the queue. Either way the
            // exception goes back to the writer loop.
            if (!(ex instanceof SocketException)) {
                synchronized (mWriteBuffer) {
                    mWriteBuffer.remove(0);
                }
            }
            throw ex;
        }
    }

    private void writeMessageEx(IpcObject message) throws Exception {
        // A null entry is skipped here, and handleOutgoingMessages then removes it as if written.
        if (message == null)
            return;

        ByteBuffer msgHandleBuff = message.serialize(null);
        byte []b = msgHandleBuff.array();
        // Byte 1 of the serialized form is the type, used here only to name the message in the
        // log.
        String strMsg = "Writing " + MessageConstants.MessageNames[b[1]];
        mLogger.logDebug(TAG, strMsg);

        // Checked after serialization; a missing stream throws SocketException, so the message
        // stays queued.
        if (mSockOutputStream == null) {
            mLogger.logDebug(TAG, "Socket Output Stream closed");
            throw new SocketException("Socket Output Stream closed");
        }
        mSockOutputStream.write(b);
        mSockOutputStream.flush();
    }



    // ==================================================================================================================================================
    // PUBLIC METHODS
    // ==================================================================================================================================================
    public void sendMessage(byte msgType, IpcObject message) {
        mLogger.logDebug(TAG, "Queuing message: " + MessageConstants.MessageNames[msgType]);
        try {
            mLogger.logDebug(TAG, message.toString());

            synchronized (mWriteBuffer) {
                mWriteBuffer.add(message);
            }

            // Wakes the writer, which checks both the queue and the stream again before writing.
            if (mWriterThread != null) {
                synchronized (mWriterThread) {
                    mWriterThread.notify();
                }
            }
        }
        catch(Exception ex) {
            mLogger.logError(TAG, ex);
        }
    }

    /**
     * Passes the decoded object, null for an unknown type, straight to the VPN service on the
     * reader thread.
     */
    public void notifyOnMessage(byte pMsgType, IpcObject pMessage) {
        mVpnService.notifyOnMessage(pMsgType, pMessage);
    }

}
