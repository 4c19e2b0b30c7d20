package com.dalvivik.sra.service;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;

/**
 * Defines the callbacks that must be implemented in order to process login requests and status messages from
 * SraVpnService.
 */
public interface SraVpnServiceListener {
    

	/**
	 * Login is waiting for one time password (OTP) challenge
	 * 
	 * @param prompt Message prompt from server
	 */
	void loginRequiresOTP(String prompt);
	
	/**
	 * Login is waiting for a DUO challenge
	 * 
	 * @param prompt Message prompt from server
	 * @param smsMessage Message prompt from server for SMS code
	 */
	void loginRequiresDUO(String prompt, String smsMessage);

	/**
	 * Login is waiting for a client certificate
	 */
	void loginRequiresClientCertificate(boolean interimLogin);
	
	/**
	 * Authentication is waiting for confirmation of policy notification.
	 * 
	 * @param title Title of the policy text
	 * @param description Text describing the policy
	 */
	void loginRequiresConfirmation(String title, String description);

	/**
	 * Authentication is waiting for Radius Next Code Challenge (Radius)
	 *
	 * @param prompt Message prompt from server
	 */
	void loginRequiresRadiusHandshake(String prompt);

	/**
	 * Authentication is waiting for next code pin (RSA Native)
	 * 
	 * @param prompt Message prompt from server
	 */
	void loginRequiresRSANextCode(String prompt);
	
	/**
	 * Authentication is waiting for user PIN (RSA Native)
	 * 
	 * @param prompt Message prompt from server
	 */
	void loginRequiresRSAUserPin(String prompt);

	/**
	 * Authentication is waiting for system PIN (RSA Native new PIN)
	 * 
	 * @param prompt Message prompt from server
	 */
	void loginRequiresRSASysPin(String prompt);
	
	/**
	 * User's password is about to expire
	 * 
	 * @param daysToExpire Number of days before the password is scheduled to expire
	 */
	void passwordWillExpireSoon(int daysToExpire, boolean showPasswordChangeOption);
	
	/**
	 * User's password has expired, or user wants to change their password
	 */
	void loginRequiresPasswordChange(String pdaUrlCookie);
	
	/**
	 * User has completed the password change dialog
	 */
	void onPasswordChangeSuccess();
	
	/**
	 * User has cancelled the change password dialog
	 */
	void onPasswordChangeCancel();
	
	/**
	 * User's password was not changed successfully
	 * 
	 * @param message Error message describing why the password was not changed successfully
	 */
	void onPasswordChangeFail(String message);
	
	/**
	 * User made a choice in the Fingerprint dialog
	 * 
	 * @param config
	 * @param store
	 */
	void storeFingerprintCredentials(VPNConfiguration config, boolean store);
	
	/**
	 * A remote site should be handled by displaying a browser
	 */
	void openBrowser(String configName, String url);
	
	/**
	 * The service requires basic credentials.
	 *
	 * @param config The configuration related to this login request.
	 */
	void loginRequiresBasicCredentials(VPNConfiguration config);
	
	/**
	 * Login requires fingerprint credentials
	 */
	void loginRequiresFingerprintCredentials(String username, String password, String domain);
	
	/**
	 * Prompt the user for a fingerprint login
	 */
	void promptFingerprintLogin(VPNConfiguration config);

	/**
	 * The SRA server has indicated that re-login is required
	 */
	void loginRequiresRelogin(String tfaCookie);

    /**
     * The SRA server requires SAML authentication
     */
    void loginRequiresSAML();

    /**
     * End point control check failed during login
     */
    void onEpcFailedDuringLogin();

    void logoutFromSAMLServer();

    void prepareAppForVpn();

    /**
     * Notify the client app of the VPN profile detail
     */
    void updateAppStateVPMConfig(VPNConfiguration mVpnConfig);

    /**
     * Free-form status text, separate from the typed state sent through onVpnServiceStatus.
     */
    void onVpnServiceStatusMessage(String message);

    /**
     * Typed state change. The display text for each state comes from
     * SraVpnServiceStatus.getStringId().
     */
    void onVpnServiceStatus(SraVpnServiceStatus status);

    /**
     * Notify the client app that tunnel connection failed
     */
    void onVpnConnectionFailed(String errCause, boolean fromPdaCheck);
    /**
     * Overload for a failure that carries an exception instead of a message. Implementations
     * should treat fromPdaCheck the same way in both forms.
     */
    void onVpnConnectionFailed(Throwable errCause, boolean fromPdaCheck);

    void loginDidSucceed();

    /**
     * aCheckName is passed through as given. This callback has no return value, so the caller does
     * not get the user's choice back from it.
     */
    void pdaRequiresConfirm(String aCheckName);

    /**
     * Carries no data. Implementations must fetch the current package list themselves.
     */
    void notifyOnPackageListChange();
}
