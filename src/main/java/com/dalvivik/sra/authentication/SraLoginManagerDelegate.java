package com.dalvivik.sra.authentication;

import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;

/**
 * Callbacks for the result of a login attempt against the SSL appliance. Each method names one
 * outcome or one further step the appliance asks for: an OTP, an RSA PIN or next code, DUO, SAML,
 * device registration, a client certificate, an EULA or a password change. The implementer decides
 * what the user sees next. The two loginCancelledByFailure overloads are separate outcomes. Per
 * their notes, the String one leads back to a new login and the no-argument one drops the cached
 * password. An implementation has to handle both. passwordWillExpireSoon carries the day count
 * plus whether the user may change the password at all.
 */
public interface SraLoginManagerDelegate {

	/**
	 * Called everytime we successfully log into the SSL appliance
	 * 通过 VO 或 VPN 登录认证成功时回调
	 */
	void loginDidSucceed();

	/**
	 * Called everytime we fail to log into the SSL appliance
	 * VO 或 VPN 的登录认证失败
	 * @param errorMsg error message
	 */
	void loginDidFail(String errorMsg);

	/**
	 * Handles the notification that the user has canceled the login request
	 * 登录认证取消
	 */
	void loginCancelledByUser();

	/**
	 * Called when the login requires the user to log in again
	 * 恢复登录
	 * @param errorMsg
	 */
	void loginRequiresRelogin(String errorMsg);

	/**
	 * Called when the login fails because it needs to handshake with the radius server
	 * @param errorMsg
	 */
	void loginRequiresRadiusHandshake(String errorMsg);

	/**
	 * Handles the cancellation of the login request after a failure
	 * 登录认证取消 -> 重新登录
	 * @param errorMsg
	 */
	void loginCancelledByFailure(String errorMsg);

	/**
	 * Handles the cancellation of the login request after a failure
	 * 登录认证取消 -> 移除密码缓存
	 */
	void loginCancelledByFailure();

	/**
	 * Called when the login request fails because the password will expire soon
	 * 密码即将过期
	 * @param passwordExpirationDays
	 */
	void passwordWillExpireSoon(int passwordExpirationDays,  boolean userMayChangePassword);

	/**
	 * Called when a login fails for authentication credentials
	 * 认证证书缺失
	 * @param config
	 */
	void loginRequiresBasicCredentials(VPNConfiguration config);

	/**
	 * Called when a login fails for an RSA DOMAIN
	 * @param message
	 */
	void loginRequiresRSASysPin(String message);

	/**
	 * Called when a login fails for an RSA PIN
	 * @param message
	 */
	void loginRequiresRSAUserPin(String message);

	/**
	 * Called when a login requires the next RSA token code
	 * @param message
	 */
	void loginRequiresRSANextCode(String message);

	/**
	 * Called when a failed login requires TOTP or SMSOTP validation
	 * 登录失败需要 OTP 认证
	 * @param message
	 */
	void loginRequiresOTP(String message);

	/**
	 * Called when a failed login requires Password change
	 * 登录失败需要改变 VPN 密码
	 * @param message
	 */
	void loginRequiresPasswordChange(String message);

	/**
	 * Called when a failed login requires DUO Authentication
	 * 登录失败需要 DUO 身份认证
	 * @param responseCookie
	 * @param loginUrl
	 */
	void loginRequiresDUO(String responseCookie, String loginUrl);

	/**
	 * Called when a failed login requires SAML login authentication
	 * 认证登录需要 SAML
	 */
	void loginRequiresSAML();

	/**
	 * Called when a login requires device registration (PDA)
	 */
	void loginRequiresPDAuth();

	/**
	 * Called when user disconnects and a user preference is stored to include fingerprint credential
	 * 登录认证失败，重新认证指纹证书
	 * @param responseCookie
	 * @param excludedDomains
	 * @param loginUrl
	 */
	void loginRequiresFingerprintCredentials(String responseCookie, String excludedDomains, String loginUrl);

	/**
	 * Called when a failed login requires accepting an EULA
	 * 登录认证确认
	 * @param message
	 * @param responseCookie
	 */
	void loginRequiresConfirmation(String message, String responseCookie);
	
	/**
	 * Called when a failed login requires a client certificate
	 * 登录失败需要客户端证书
	 * @param advanced
	 */
	void loginRequiresClientCertificate(boolean advanced);

	/**
	 * Called when the login fails with a hostname mis-match.
	 * @param e
	 */
	void loginFailVerifyHost(ServerCertHostnameMismatchException e);

	/**
	 * Called when we post logout
	 */
	void logoutDidFinish();

	/**
	 * onPasswordChangeSuccess
	 * @param statement
	 */
	void onPasswordChangeSuccess(String statement);

	/**
	 * onPasswordChangeFail
	 * @param statement
	 */
	void onPasswordChangeFail(String statement);

	/**
	 * onPasswordChangeCancel
	 */
	void onPasswordChangeCancel();

	/**
	 * clearPasswordFromCache
	 */
	void clearPasswordFromCache();
}
