/*
 * Checks biometric login on an SMA100 appliance whose settings allow keeping the password in the
 * keystore but not in the profile. The biometric manager is set to report that it can
 * authenticate. The first connect takes a typed password and accepts the app's offer to keep it;
 * the test then reads the encrypted user name and password back from the fingerprint credentials
 * table. After a disconnect, the next connect must be unlocked by a successful biometric prompt
 * alone, with no sign-in dialog. Jobs.end runs in finally, so the VPN and the appliance are
 * stopped even when an assertion fails.
 */
package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.db.FingerprintCredentialsTable;
import com.dalvivik.mobileconnect.util.KeyStoreHelper;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;

/** Biometric login on an SMA100 appliance that allows it: offered after a connect, used on the next one. */
@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {

    /**
     * Idling the main looper for a second puts the tap past the 700 ms window in which the switch
     * ignores taps, as Jobs.turnOff notes; Host.pump then runs the work the tap starts.
     */
    private static void tapSwitch(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.connectSwitch).performClick();
        Host.pump();
    }

    @Test
    public void afterAConnectCredentialsAreStoredAndTheNextConnectUnlocksThem() throws Exception {
        // The appliance lets the password be kept for biometric login only, not in the profile.
        Appliance appliance = Jobs.sma100("\"allowSavePasswordInKeystore\": 0", "\"allowSavePasswordInKeystore\": 1",
                "\"allowSavePassword\": 1", "\"allowSavePassword\": 0");
        try {
            // The biometric manager must report that authentication is possible and the permission
            // must be granted, otherwise the app has no reason to offer or show a biometric
            // prompt.
            Application app = Host.start();
            ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
            shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC);
            // A null password stores only alice's user name and domain, so the first connect has
            // to ask for the password.
            HomeActivity home = Jobs.officeOn(appliance, null);

            // First connect: the password is typed, then the app offers to keep it for biometric login.
            tapSwitch(home);
            android.app.DialogFragment login = Jobs.await(home, "SraLoginActivity");
            Jobs.awaitDomains(home, login);
            assertTrue(login.getView().findViewById(R.id.okButton).isEnabled());
            ((EditText) login.getView().findViewById(R.id.passwordEditText)).setText("alice-pass");
            login.getView().findViewById(R.id.okButton).performClick();
            // The offer only appears after OK because the edited settings permit keeping the
            // password for biometric login.
            AlertDialog offer = (AlertDialog) Jobs.await(home, "FingerprintAlertDialogFragment").getDialog();
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.CONNECTED, 30000));
            // Waiting for background tasks lets the credentials row be written before the table is
            // queried.
            assertTrue(Host.waitForTasks(5000));
            try (Cursor c = app.getContentResolver().query(FingerprintCredentialsTable.CONTENT_URI,
                    new String[] {"username", "password", "permitted"}, null, null, "vpnid")) {
                assertTrue(c.moveToFirst());
                // The stored values are ciphertext, so they are compared only after KeyStoreHelper
                // decrypts them; permitted is 1 because the offer was accepted.
                assertEquals("alice", KeyStoreHelper.getInstance().decrypt(c.getString(0)));
                assertEquals("alice-pass", KeyStoreHelper.getInstance().decrypt(c.getString(1)));
                assertEquals(1, c.getInt(2));
            }
            tapSwitch(home);
            assertTrue(Host.waitFor(() -> Jobs.state().getAppUIState() == AppState.UiState.DEFAULT, 20000));

            // Next connect (once the old tunnel's monitor has seen it end): the biometric prompt unlocks the
            // stored credentials; no password is asked.
            Host.waitFor(() -> false, 2500);
            tapSwitch(home);
            assertTrue(Host.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 20000));
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            // acceptAndAwait accepts the certificate dialog if it shows, then waits up to 30 s for
            // CONNECTED.
            assertTrue(Jobs.acceptAndAwait(home, AppState.UiState.CONNECTED));
            // showing returns null unless the sign-in dialog is added and showing, so this proves
            // that no password was asked.
            assertNull(Jobs.showing(home, "SraLoginActivity"));
        } finally {
            Jobs.end(appliance);
        }
    }
}
