// Stand-in for the device's Knox SDK interface com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService
// (Samsung Knox SDK AIDL, not available): only the members the app implements and calls.
package com.sec.enterprise.mdm.services.vpn.knoxvpn;

import android.app.enterprise.CertificateInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The calls the Knox MDM framework makes on a VPN vendor's service.
 */
public interface IKnoxVpnService extends IInterface {
    int createConnection(String profile) throws RemoteException;

    int removeConnection(String profileName) throws RemoteException;

    List<String> getAllConnections() throws RemoteException;

    String getConnection(String profileName) throws RemoteException;

    boolean setUserCertificate(String profileName, byte[] certificate, String password) throws RemoteException;

    boolean setCACertificate(String profileName, byte[] certificate) throws RemoteException;

    CertificateInfo getUserCertificate(String profileName) throws RemoteException;

    CertificateInfo getCACertificate(String profileName) throws RemoteException;

    int startConnection(String profileName) throws RemoteException;

    int stopConnection(String profileName) throws RemoteException;

    int getState(String profileName) throws RemoteException;

    String getErrorString(String profileName) throws RemoteException;

    int setVpnModeOfOperation(String profileName, int mode) throws RemoteException;

    int getVpnModeOfOperation(String profileName) throws RemoteException;

    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enable, List certificates,
            int alertMode) throws RemoteException;

    boolean setAutoRetryOnConnectionError(String profileName, boolean enable) throws RemoteException;

    /**
     * Local binder that the vendor's service returns from onBind.
     */
    abstract class Stub extends Binder implements IKnoxVpnService {
        private static final String DESCRIPTOR = "com.sec.enterprise.mdm.services.vpn.knoxvpn.IKnoxVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
