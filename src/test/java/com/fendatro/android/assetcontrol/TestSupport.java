package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.fendatro.android.assetcontrol.activities.LoginActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.devices.ConnectableDevice;
import com.fendatro.android.assetcontrol.devices.Device;
import com.fendatro.android.assetcontrol.services.RfidService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zebra.rfid.api3.Handheld;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests share: a database of their own, the licence values a validated licence would
 * have stored (no key is made: the stored values are what LicenseManager.validate keeps), the
 * backend stand-in and waiting for answers that arrive on other threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** ORMLite keeps one helper per JVM; each test starts on its own database. */
    public static void freshDatabase() {
        OpenHelperManager.setHelper(null);
    }

    /** FileProvider keeps the storage roots of the first test that used it; each test has its own. */
    public static void freshFileProvider() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static void storeLicence(String baseUrl, int clientId, boolean standAlone) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("LICENSE_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("PREF_CLIENT_ID", clientId)
                .putString("PREF_BASE_URL", baseUrl)
                .putString("PREF_EPC_HEADER", "")
                .putBoolean("PREF_IS_STANDALONE", standAlone)
                .putString("PREF_AVAILABLE_ENTITIES", "Brand,Condition,Category,CostCenter,Responsible")
                .commit();
    }

    public static BackendServer startBackend() throws Exception {
        BackendServer backend = new BackendServer();
        backend.start(0);
        return backend;
    }

    /** Connects the reader stand-in as the settings screen would, an RFD8500 with no tags in its field. */
    public static void connectReader() throws InterruptedException {
        Handheld.clearTags();
        Application.DEVICE_HANDLER.setContext(RuntimeEnvironment.getApplication());
        Application.DEVICE_HANDLER.setModel(Device.MODEL.RFD8500);
        Application.DEVICE_HANDLER.initialize();
        waitFor(() -> !Application.AVAILABLE_DEVICES.isEmpty());
        ConnectableDevice reader = Application.AVAILABLE_DEVICES.get(0);
        Thread connect = new Thread(() -> Application.DEVICE_HANDLER.connect(reader));
        connect.start();
        connect.join();
    }

    /** Opens the launcher's login screen and logs in; the caller answers the download question. */
    public static LoginActivity logIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** Holds the reader's trigger over the tags in its field, running the RFID requests the screen sends. */
    public static void holdTrigger() throws InterruptedException {
        Handheld.pressTrigger();
        runRfidService();
        waitFor(() -> Application.IS_RFID_STARTED);
        Thread.sleep(300);
        Handheld.releaseTrigger();
        runRfidService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the RFID start and stop requests sent so far. */
    public static void runRfidService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(RfidService.class.getName()))
                Robolectric.buildIntentService(RfidService.class, intent).create().handleIntent();
        }
    }

    /** Scans a barcode, as DataWedge broadcasts it. */
    public static void scan(String barcode) {
        Intent intent = new Intent("com.fendatro.DWBARCODE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.symbol.datawedge.data_string", barcode);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, delayed posts included, until the condition holds or 20 s pass. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
