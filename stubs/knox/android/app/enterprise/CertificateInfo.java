// Stand-in for the device's Knox SDK class android.app.enterprise.CertificateInfo (Samsung framework, not
// available): the app only names it as a return type, so it has no members.
package android.app.enterprise;

/**
 * A certificate held for a Knox VPN profile.
 */
public class CertificateInfo {
}
