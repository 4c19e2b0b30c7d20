package com.dalvivik.connect.tunnel;

import com.dalvivik.connect.net.util.NetConstants;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.Util;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MCHandler implements Runnable {
    private static final String TAG  = "MCHandler";

    private final AvVpnService mVpnService;
    private Thread mSrvThread = null;
    /**
     * Volatile because the server thread sets it and stopServer reads it from another thread.
     */
    private volatile ServerSocket mSrvSocket = null;
    private int mSrvPort = -1;
    private volatile boolean mKeepListening = true;
    private long mPid = 0;

    private static final Logger mLogger = Logger.getInstance();

    private static final int AV_SIGNAL_TERM = 15;
    
        
    public MCHandler(AvVpnService vpnService) {
        mVpnService  = vpnService;
        mSrvThread = new Thread(this);
        mSrvThread.setName("Mobile Connect");
        mSrvThread.start();
    }

    @Override
    public void run() {
        try {
            mLogger.logInfo(TAG, "Starting Mobile Connect Server");

            InetAddress inetAddress = InetAddress.getByName(NetConstants.LOOPBACK_IP);
            // Port 0 lets the system choose a free port and backlog 0 selects the default queue
            // length; the port is only known after this bind.
            mSrvSocket = new ServerSocket(0, 0, inetAddress);
            mSrvPort   = mSrvSocket.getLocalPort();
            if (!mKeepListening) {
                // stopServer ran before the socket existed, so close it here.
                mSrvSocket.close();
                return;
            }

            mLogger.logInfo(TAG, "Starting Mobile Connect");
            this.startMobileConnect();
            mKeepListening = true;

            while (mKeepListening) {
                Socket socket = mSrvSocket.accept();
                mLogger.logDebug(TAG, "Connection from " + socket.getRemoteSocketAddress());
                // Runs on the server thread, so the next accept waits until the service returns
                // from this call.
                mVpnService.onClientConnected(socket);
            }
        } catch (Exception e) {
            mLogger.logFatal(TAG, e);
        }
    }

    public void stopServer() {
        try {
            mLogger.logInfo(TAG, "Stopping Mobile Connect Server");

            mKeepListening = false;
            mSrvThread.interrupt();

            if (null != mSrvSocket) {
                mSrvSocket.close();
            }
        } catch (Exception e) { }
    }

    private void stopMobileConnect() {
        if (0 != mPid && isMobileConnectRunning(mPid)) {
            mLogger.logDebug(TAG, "Sending Terminate signal to Mobile Connect");
            // Signal 15 is SIGTERM; mPid is cleared so the same process is signalled only once.
            android.os.Process.sendSignal((int)mPid, AV_SIGNAL_TERM);
            mPid = 0;
        }
    }

    public void startMobileConnect() {
        mLogger.logDebug(TAG, "startMobileConnect() ...");
        stopMobileConnect();

        // E.g. with port 40123 and a log level above zero the line ends in " -d -b -p40123"; the
        // port must be bound first, which run ensures.
        final String mcCmdLine = Util.getMCBinaryPath() + " " + "--app-dir=" + Util.getAppFolder() + (Util.getLogLevel(mVpnService.getApplicationContext()) > 0 ? " -d" : "") + " -b -p" + mSrvPort;
        mLogger.logDebug(TAG, "Starting Mobile Connect at [" + mcCmdLine + "]");
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    Runtime.getRuntime().exec(mcCmdLine);
                } catch (Exception e) {
                    mLogger.logError(TAG, e);
                }
            }
        };
        t.start();
    }
    
    public void setProcessId(long pid) {
         mPid = pid;
    }

    private boolean isMobileConnectRunning(long pid) {
        return true;
    }
}
