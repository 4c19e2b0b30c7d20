/*
 * Turns one received IPC message into a typed message object chosen by its type byte. parseMessage
 * switches on the type and calls one private handler per type. Each handler creates a fresh
 * message object, lets it deserialize itself from the buffer, logs its toString and, for some
 * types, selected fields, then returns it. Unknown types are dumped as hex at error level and give
 * null. The only state is the logger, so messages share nothing between calls.
 */
package com.dalvivik.connect.net;

import com.dalvivik.connect.net.messages.IPC_Alert_Msg;
import com.dalvivik.connect.net.messages.IPC_Cert_Alert_Msg;
import com.dalvivik.connect.net.messages.IPC_Connect_Msg;
import com.dalvivik.connect.net.messages.IPC_Disconnect_Msg;
import com.dalvivik.connect.net.messages.IPC_Error_Msg;
import com.dalvivik.connect.net.messages.IPC_Init_Msg;
import com.dalvivik.connect.net.messages.IPC_NetChange_Msg;
import com.dalvivik.connect.net.messages.IPC_ReStart_Tunnel_Msg;
import com.dalvivik.connect.net.messages.IPC_Settings_Msg;
import com.dalvivik.connect.net.messages.IPC_Start_Tunnel_Msg;
import com.dalvivik.connect.net.messages.IPC_Tunnel_Config_Msg;
import com.dalvivik.connect.net.messages.IPC_Tunnel_Status_Msg;
import com.dalvivik.connect.net.messages.common.IpcObject;
import com.dalvivik.connect.net.util.MessageConstants;
import com.dalvivik.connect.net.util.NetUtil;
import com.dalvivik.mobileconnect.logging.Logger;

import java.nio.ByteBuffer;

public class MessageHandler {

    // ==================================================================================================================================================
    // VARIABLES
    // ==================================================================================================================================================
    private final String     TAG         = "MessageHandler";
    /**
     * Shared logger from Logger.getInstance, set once in the constructor; every handler logs
     * through it.
     */
    private Logger           mLogger     = null;



    // ==================================================================================================================================================
    // CONSTRUCTORS
    // ==================================================================================================================================================
    public MessageHandler() {
        super();
        mLogger = Logger.getInstance();
    }



    // ==================================================================================================================================================
    // PUBLIC METHODS - GENERAL
    // ==================================================================================================================================================
    public IpcObject parseMessage(byte pMessageType, ByteBuffer pBuffer) {
        // Each case returns directly, so nothing falls through; adding a type needs a case here
        // and a matching handler below.
        switch (pMessageType) {

            case MessageConstants.CTIPCInit:
                return handleMessage_INIT_ACK(pBuffer);

            case MessageConstants.CTIPCConnect:
                return handleMessage_CONNECT_ACK(pBuffer);

            // The cert-accept type is decoded as an IPC_Cert_Alert_Msg, through the cert-alert
            // handler.
            case MessageConstants.CTIPCCertAccept:
                return handleMessage_CERTALERT(pBuffer);

            case MessageConstants.CTIPCAlert:
                return handleMessage_ALERT_ACK(pBuffer);

            case MessageConstants.CTIPCStartTunnel:
                return handleMessage_START_TUNNEL(pBuffer);

            case MessageConstants.CTIPCReStartTunnel:
                return handleMessage_RESTART_TUNNEL(pBuffer);

            case MessageConstants.CTIPCTunnelConfig:
                return handleMessage_TUNNEL_CONFIG(pBuffer);

            case MessageConstants.CTIPCTunnelStatus:
                return handleMessage_TUNNEL_STATUS(pBuffer);

            case MessageConstants.CTIPCNetChange:
                return handleMessage_NET_CHANGE(pBuffer);

            case MessageConstants.CTIPCSettings:
                return handleMessage_SETTINGS(pBuffer);

            case MessageConstants.CTIPCDisconnect:
                return handleMessage_DISCONNECT(pBuffer);

            case MessageConstants.CTIPCError:
                return handleMessage_ERROR(pBuffer);

            // Any byte not listed above, including negative values, ends here and yields no
            // message object.
            default:
                return handleMessage_UNKNOWN(pBuffer);
        }
    }



    // ==================================================================================================================================================
    // PRIVATE METHODS - MESSAGE HANDLERS
    // ==================================================================================================================================================
    private IpcObject handleMessage_UNKNOWN(ByteBuffer pMessage) {
        // Logged at error level rather than debug, with the whole buffer dumped in hex so the raw
        // bytes of the unrecognised message can be inspected.
        mLogger.logError(TAG, "=================== Handler - UNKNOWN - Start ===================");
        mLogger.logError(TAG, NetUtil.printByte(pMessage, NetUtil.HEX_FORMAT));
        mLogger.logError(TAG, "=================== Handler - UNKNOWN - Done ===================");
        // No object is built, so the caller receives null for this message.
        return null;
    }

    private IpcObject handleMessage_INIT_ACK(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - Init-A - Start ===================");

        // A new object per message, so nothing decoded earlier carries into this one; deserialize
        // fills its fields from the buffer.
        IPC_Init_Msg initAckMsg = new IPC_Init_Msg();
        initAckMsg.deserialize(pMessage);
        // The toString argument is built before the call, so its cost is paid even when debug
        // output is suppressed.
        mLogger.logDebug(TAG, initAckMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - Init-A - Done ===================");
        return initAckMsg;
    }

    private IpcObject handleMessage_ERROR(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - Error-R - Start ===================");

        // Error messages follow the same decode-and-log steps as the other types; the object is
        // returned for the service to act on.
        IPC_Error_Msg errMsg = new IPC_Error_Msg();
        errMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, errMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - Error-R - Done ===================");
        return errMsg;
    }

    private IpcObject handleMessage_CONNECT_ACK(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - Connect-A - Start ===================");

        IPC_Connect_Msg connectMsg = new IPC_Connect_Msg();
        // Decoded into a new IPC_Connect_Msg and returned with only its toString logged.
        connectMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, connectMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - Connect-A - Done ===================");
        return connectMsg;
    }

    private IpcObject handleMessage_CERTALERT(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - CertAlert-R - Start ===================");

        IPC_Cert_Alert_Msg certAlertmsg = new IPC_Cert_Alert_Msg();
        // Besides the generic dump, the sync ID held by the decoded object is logged on its own
        // line.
        certAlertmsg.deserialize(pMessage);
        mLogger.logDebug(TAG, certAlertmsg.toString());
        mLogger.logDebug(TAG, "Sync ID: [" + certAlertmsg.getSyncID() + "]");

        mLogger.logDebug(TAG, "=================== Handler - CertAlert-R - Done ===================");
        return certAlertmsg;
    }

    private IpcObject handleMessage_ALERT_ACK(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - Alert-A - Start ===================");

        IPC_Alert_Msg alertAckMsg = new IPC_Alert_Msg();
        // Alert messages are decoded and returned like the others, with no extra fields logged.
        alertAckMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, alertAckMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - Alert-A - Done ===================");
        return alertAckMsg;
    }

    private IpcObject handleMessage_START_TUNNEL(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - StartTunnel-A - Start ===================");

        IPC_Start_Tunnel_Msg startTunnelMsg = new IPC_Start_Tunnel_Msg();
        // Both cipher descriptions are logged on top of the toString output; the getters run after
        // deserialize, so they show the received values.
        startTunnelMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, startTunnelMsg.toString());
        mLogger.logDebug(TAG, "CipherDetails: [" + startTunnelMsg.getCipherDetails() + "]");
        mLogger.logDebug(TAG, "EspCipherDetails: [" + startTunnelMsg.getEspCipherDetails() + "]");

        mLogger.logDebug(TAG, "=================== Handler - StartTunnel-A - Done ===================");
        return startTunnelMsg;
    }

    private IpcObject handleMessage_RESTART_TUNNEL(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - ReStartTunnel-A - Start ===================");

        IPC_ReStart_Tunnel_Msg reStartTunnelMsg = new IPC_ReStart_Tunnel_Msg();
        // Restart is decoded with its own class rather than the start-tunnel one, and logs only
        // the toString output.
        reStartTunnelMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, reStartTunnelMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - ReStartTunnel-A - Done ===================");
        return reStartTunnelMsg;
    }

    private IpcObject handleMessage_TUNNEL_CONFIG(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - TunnelConfig-R - Start ===================");

        IPC_Tunnel_Config_Msg tunnelConfigMsg = new IPC_Tunnel_Config_Msg();
        // The widest handler: after decoding, every configuration list is logged next to its
        // count, so a count that does not match its list shows up in the log.
        tunnelConfigMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, tunnelConfigMsg.toString());
        mLogger.logDebug(TAG, "VPN IP Address Count: [" + tunnelConfigMsg.getVpnAddressCount() + "]");
        mLogger.logDebug(TAG, "VPN IP Addresses: [" + tunnelConfigMsg.getVpnAddressList() + "]");
        mLogger.logDebug(TAG, "MTU: [" + tunnelConfigMsg.getMtu() + "]");
        mLogger.logDebug(TAG, "Dns Server Count: [" + tunnelConfigMsg.getDnsServerCount() + "]");
        mLogger.logDebug(TAG, "Dns Servers: [" + tunnelConfigMsg.getDnsServerList() + "]");
        mLogger.logDebug(TAG, "Dns Suffix Count: [" + tunnelConfigMsg.getDnsSufficCount() + "]");
        mLogger.logDebug(TAG, "Dns Suffixes: [" + tunnelConfigMsg.getDnsSuffixList() + "]");
        mLogger.logDebug(TAG, "Route Count: [" + tunnelConfigMsg.getRouteCount() + "]");
        mLogger.logDebug(TAG, "Routes: [" + tunnelConfigMsg.getRouteList() + "]");
        mLogger.logDebug(TAG, "ExRoute Count: [" + tunnelConfigMsg.getExRouteCount() + "]");
        mLogger.logDebug(TAG, "ExRoutes: [" + tunnelConfigMsg.getExRouteList() + "]");
        // The proxy, program, parameter, directory and PAC values follow the lists; all getters
        // here are read only for logging, and the object is returned unchanged.
        mLogger.logDebug(TAG, "RaProxy: [" + tunnelConfigMsg.getRaProxy() + "]");
        mLogger.logDebug(TAG, "RunProg: [" + tunnelConfigMsg.getRunProg() + "]");
        mLogger.logDebug(TAG, "RunParam: [" + tunnelConfigMsg.getRunParam() + "]");
        mLogger.logDebug(TAG, "RunDir: [" + tunnelConfigMsg.getRunDir() + "]");
        mLogger.logDebug(TAG, "PacUrl: [" + tunnelConfigMsg.getPacUrl() + "]");
        mLogger.logDebug(TAG, "ExtendedAttributesList: [" + tunnelConfigMsg.getExtendedAttributesList() + "]");

        mLogger.logDebug(TAG, "=================== Handler - TunnelConfig-R - Done ===================");
        return tunnelConfigMsg;
    }

    private IpcObject handleMessage_TUNNEL_STATUS(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - TunnelStatus-A - Start ===================");

        IPC_Tunnel_Status_Msg tunnelStatusMsg = new IPC_Tunnel_Status_Msg();
        // Status messages are decoded the same way; the caller decides what to do with the result.
        tunnelStatusMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, tunnelStatusMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - TunnelStatus-A - Done ===================");
        return tunnelStatusMsg;
    }

    private IpcObject handleMessage_NET_CHANGE(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - NetChange-R - Start ===================");

        IPC_NetChange_Msg netChangeMsg = new IPC_NetChange_Msg();
        // Network change messages go through the same steps and return the decoded object.
        netChangeMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, netChangeMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - NetChange-R - Done ===================");
        return netChangeMsg;
    }

    private IpcObject handleMessage_SETTINGS(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - Settings-A - Start ===================");

        IPC_Settings_Msg settingsmsg = new IPC_Settings_Msg();
        // Settings are decoded and returned with only the toString output logged.
        settingsmsg.deserialize(pMessage);
        mLogger.logDebug(TAG, settingsmsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - Settings-A - Done ===================");
        return settingsmsg;
    }

    private IpcObject handleMessage_DISCONNECT(ByteBuffer pMessage) {
        mLogger.logDebug(TAG, "=================== Handler - Disconnect-A - Start ===================");

        IPC_Disconnect_Msg disconnectMsg = new IPC_Disconnect_Msg();
        // Disconnect messages are decoded like the rest; this handler does not close anything
        // itself.
        disconnectMsg.deserialize(pMessage);
        mLogger.logDebug(TAG, disconnectMsg.toString());

        mLogger.logDebug(TAG, "=================== Handler - Disconnect-A - Done ===================");
        return disconnectMsg;
    }

}
