package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalvivik.mobileconnect.MobileConnectApplication;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.mobileconnect.db.VpnProfileTable;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test helper shared by the jobs: the app state, the appliance stand-in on edited settings, a stored (selected) profile,
 * and the user's hands on the home screen's dialogs.
 */
public final class Jobs {
    private static ActivityController<HomeActivity> home;

    private Jobs() {}

    public static AppState state() {
        return ((MobileConnectApplication) RuntimeEnvironment.getApplication()).getAppState();
    }

    /** Stores a profile as the profile editor does and selects it as the profile list does. */
    public static VPNConfiguration select(String name, String host, VPNConfiguration.AppType type) {
        return select(name, host, type, new ContentValues());
    }

    static VPNConfiguration select(String name, String host, VPNConfiguration.AppType type, ContentValues v) {
        insert(name, host, type, v);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VpnProfileTable.CONTENT_URI,
                VpnProfileTable.PROJECTION, "(name=?)", new String[] {name}, null)) {
            c.moveToFirst();
            VPNConfiguration config = VpnProfileTable.getVPNConfiguration(c);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("vpnProfileId", config.getID()).commit();
            state().setVpnConfig(config);
            return config;
        }
    }

    /** Stores a USER profile as the profile editor does, with these fields too. */
    static void insert(String name, String host, VPNConfiguration.AppType type, ContentValues v) {
        v.put("name", name);
        v.put("hostaddress", host);
        v.put("type", type.value());
        v.put("configtype", VPNConfiguration.ConfigType.USER.value());
        RuntimeEnvironment.getApplication().getContentResolver().insert(VpnProfileTable.CONTENT_URI, v);
    }

    /** A new app process with the profile "Office" on the appliance stored (these fields too), on its home screen. */
    static HomeActivity office(Appliance appliance, VPNConfiguration.AppType type, ContentValues v) {
        Host.start();
        insert("Office", appliance.address(), type, v);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Host.pump();
        return home;
    }

    /** Starts the SMA100 stand-in with the project's settings, these texts replaced in them (from, to, ...). */
    public static Appliance sma100(String... replace) throws Exception {
        return appliance(Family.SMA100, replace);
    }

    /** Starts the stand-in of this family with the project's settings, these texts replaced in them (from, to, ...). */
    static Appliance appliance(Family family, String... replace) throws Exception {
        Path settings = Files.createTempFile("settings", ".json");
        String text = settings();
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(settings, text.getBytes("UTF-8"));
        return Appliance.start(family, settings);
    }

    /** Starts the stand-in of this family with the project's settings as edited. */
    static Appliance appliance(Family family, Consumer<JsonObject> edit) throws Exception {
        JsonObject json = JsonParser.parseString(settings()).getAsJsonObject();
        edit.accept(json);
        return appliance(family, settings(), json.toString()); // the whole text replaced
    }

    private static String settings() throws java.io.IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/appliance/settings.json")), "UTF-8");
    }

    /**
     * After Host.start(): the device with the VPN consent already given, the app running on its home screen, and the profile "Office"
     * on the appliance selected, with alice's user name and domain (and password, if given) stored.
     */
    public static HomeActivity officeOn(Appliance appliance, String password) {
        ShadowVpnService.setPrepareResult(null);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        Host.waitForTasks(5000);
        ContentValues v = new ContentValues();
        v.put("username", "alice");
        v.put("domain", "LocalDomain");
        if (password != null) {
            try {
                v.put("password", com.dalvivik.mobileconnect.util.KeyStoreHelper.getInstance().encrypt(password));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        select("Office", appliance.address(), VPNConfiguration.AppType.SMA100, v);
        return home.get();
    }

    /** Delivers an intent the app or a launcher started to the running home screen, resolved as the system does. */
    public static void deliverToHome(Intent intent) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);
        home.newIntent(intent);
        Host.pump();
    }

    /** Starts activities only where they resolve, as a device does that has a permission controller and a browser. */
    public static void resolveAsDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        IntentFilter ask = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS");
        IntentFilter browse = new IntentFilter(Intent.ACTION_VIEW);
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        browse.addDataScheme("https");
        for (IntentFilter f : new IntentFilter[] {ask, browse}) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ComponentName c = new ComponentName(f == ask ? pm.getPermissionControllerPackageName() : "browser", "A");
            shadowOf(pm).addActivityIfNotPresent(c);
            shadowOf(pm).addIntentFilterForActivity(c, f);
        }
    }

    /** Opens the activity that the intent started last resolves to through the manifest, as the system does. */
    public static android.app.Activity openStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing handles " + intent, target);
        try {
            android.app.Activity a = Robolectric.buildActivity(Class.forName(target.activityInfo.name)
                    .asSubclass(android.app.Activity.class), intent).setup().get();
            Host.pump();
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accepts the appliance's self-signed certificate when asked (once per run of the app) and waits for the state. */
    public static boolean acceptAndAwait(HomeActivity home, AppState.UiState uiState) {
        Host.waitFor(() -> state().getAppUIState() == uiState || showing(home, "CertDialog") != null, 20000);
        DialogFragment cert = showing(home, "CertDialog");
        if (cert != null) {
            cert.getDialog().findViewById(R.id.acceptButton).performClick();
        }
        assertTrue(state().getStatus() + " " + home.getFragmentManager().getFragments(),
                Host.waitFor(() -> state().getAppUIState() == uiState, 30000));
        return true;
    }

    /** The dialog fragment with this tag on the home screen while its dialog shows, else null. */
    static DialogFragment showing(HomeActivity home, String tag) {
        DialogFragment f = (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    /** Pumps until the condition holds, accepting the appliance's certificate whenever the app asks about it. */
    static boolean acceptUntil(HomeActivity home, BooleanSupplier condition, long millis) {
        return Host.waitFor(() -> {
            if (showing(home, "CertDialog") != null) {
                click(showing(home, "CertDialog"), R.id.acceptButton);
            }
            return condition.getAsBoolean();
        }, millis);
    }

    /** Waits until the sign-in dialog has fetched the domains, accepting the certificate when asked (OK is enabled meanwhile). */
    static void awaitDomains(HomeActivity home, DialogFragment login) {
        Spinner domains = login.getView().findViewById(R.id.domainSpinner);
        String fetching = home.getString(R.string.fetching_domains);
        assertTrue(acceptUntil(home, () -> domains.getCount() > 0
                && !fetching.equals(domains.getItemAtPosition(domains.getCount() - 1)), 20000));
    }

    /** Taps the view with this id in the dialog. */
    static void click(DialogFragment d, int id) {
        d.getDialog().getWindow().getDecorView().findViewById(id).performClick();
        Host.pump();
    }

    /** Fills the dialog's text fields in order and presses the button with this label. */
    static void answer(DialogFragment d, String button, String... answers) {
        List<View> views = views(d.getView());
        int i = 0;
        for (View v : views) {
            if (v instanceof EditText && i < answers.length) {
                ((EditText) v).setText(answers[i++]);
            }
        }
        for (View v : views) {
            if (v instanceof Button && button.equalsIgnoreCase(((Button) v).getText().toString())) {
                v.performClick();
            }
        }
        Host.pump();
    }

    /** The view and all views below it. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>(List.of(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Turns the switch off as the user does, unless disconnected (the app's managers outlive a test in this JVM). */
    static void turnOff(HomeActivity home) {
        if (state().getAppUIState() != AppState.UiState.DEFAULT) {
            // The switch ignores a tap within 700 ms of the last one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            home.findViewById(R.id.connectSwitch).performClick();
            Host.waitFor(() -> state().getAppUIState() == AppState.UiState.DEFAULT, 20000);
        }
    }

    /** Waits for the dialog fragment with this tag on the home screen. */
    public static DialogFragment await(HomeActivity home, String tag) {
        assertTrue("no " + tag, Host.waitFor(() -> showing(home, tag) != null, 20000));
        return showing(home, tag);
    }

    /** Ends a connect job: turns the VPN off if it is still on, as the user would, then stops the appliance. */
    public static void end(Appliance appliance) {
        if (state().getAppUIState() != AppState.UiState.DEFAULT) {
            SraVpnServiceManager.getInstance().stopVpnService();
            Host.waitFor(() -> state().getAppUIState() == AppState.UiState.DEFAULT, 20000);
        }
        appliance.stop();
        // The tunnel's monitor thread polls once a second; let it see the end before the next job starts.
        Host.waitFor(() -> false, 2500);
    }

    /** An app on the device pings 10.0.0.1 (inside the appliance's routes) through the VPN interface; its reply must come back. */
    static void ping() throws Exception {
        SocketChannel tun = Host.VpnBuilder.lastInterface();
        byte[] client = {10, 8, 0, 2}, host = {10, 0, 0, 1};
        tun.write(ByteBuffer.wrap(echo(8, client, host)));
        ByteBuffer reply = ByteBuffer.allocate(1500);
        tun.configureBlocking(false);
        Host.waitFor(() -> {
            try {
                return tun.read(reply) < 0 || reply.position() >= 28;
            } catch (IOException e) {
                return true;
            }
        }, 10000);
        assertArrayEquals(echo(0, host, client), Arrays.copyOf(reply.array(), reply.position()));
    }

    /** An ICMP echo message (IPv4) of this type, with its checksums. */
    private static byte[] echo(int type, byte[] from, byte[] to) {
        ByteBuffer p = ByteBuffer.allocate(28).put(new byte[] {0x45, 0, 0, 28, 0, 1, 0, 0, 64, 1, 0, 0}).put(from).put(to)
                .put(new byte[] {(byte) type, 0, 0, 0, 0, 1, 0, 1});
        return p.putShort(10, checksum(p.array(), 0, 20)).putShort(22, checksum(p.array(), 20, 28)).array();
    }

    private static short checksum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i += 2) {
            sum += ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
        }
        return (short) ~((sum & 0xffff) + (sum >> 16));
    }
}
