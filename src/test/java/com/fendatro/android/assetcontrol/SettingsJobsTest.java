package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fendatro.android.assetcontrol.activities.ControlReadActivity;
import com.fendatro.android.assetcontrol.activities.MainActivity;
import com.fendatro.android.assetcontrol.activities.SettingsDetailActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.devices.DeviceHandler;
import com.fendatro.android.assetcontrol.devices.DeviceZebraBase;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RegulatoryConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Jobs of the reader settings screens, opened from the home screen's settings tile, with the
 * reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The activity built by setUp from the settings tile's intent; every test drives this one
     * instance.
     */
    private SettingsDetailActivity settings;

    @Before
    public void setUp() {
        // Reader values are process statics: start each test as a fresh process would.
        Application.AVAILABLE_DEVICES.clear();
        Application.CONNECTED_DEVICE = null;
        Application.REGION = null;
        Application.ANTENNA_LINK_PROFILE_INDEX = -1;
        // A licence is stored so that MainActivity builds its home screen.
        TestSupport.storeLicence("http://127.0.0.1:1", 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_settings).performClick();
        // Robolectric records started activities instead of launching them, so the settings screen
        // is built by hand from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsDetailActivity.class, intent).setup().get();
    }

    /** Picks the RFD40 model, connects the reader listed and goes back to the settings entries. */
    private ListView connectReader() throws InterruptedException {
        settings.findViewById(R.id.button_settings_model).performClick();
        settings.findViewById(R.id.button_device_rfd40).performClick();
        ListView readers = settings.findViewById(R.id.bondedReadersList);
        // The list is polled until exactly one reader row is present; clicking child 0 before then
        // would find no child.
        waitFor(() -> readers.getChildCount() == 1);
        readers.performItemClick(readers.getChildAt(0), 0, 0);
        // Connection counts as done only once the row's connected mark turns VISIBLE, so later
        // steps never run against a half-connected reader.
        waitFor(() -> readers.getChildAt(0).findViewById(R.id.reader_connected).getVisibility() == View.VISIBLE);
        return readers;
    }

    /** Reads the reader's antenna values into the app, as connecting does. */
    private static void readReader() {
        // Blanking the app's copies first means the asserts can only pass if connect filled them
        // from the reader, not if an earlier step left them set.
        Application.ANTENNA_POWER_LEVEL = "";
        Application.TARI = "";
        Application.TAG_POPULATION = 0;
        assertTrue(Application.DEVICE_HANDLER.connect(Application.CONNECTED_DEVICE));
    }

    @Test
    public void connectsTheReaderPickedFromTheList() throws Exception {
        connectReader();
        assertEquals(View.GONE, settings.findViewById(R.id.empty).getVisibility());
        assertTrue(Application.DEVICE_HANDLER.isDeviceInValidState());
        // After connecting, the most recent dialog must no longer be showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        settings.onBackPressed();
        // Back from the reader list returns to the entries, where the antenna entry must be
        // enabled once a reader is connected.
        assertTrue(settings.findViewById(R.id.button_settings_antenna).isEnabled());
    }

    @Test
    public void storesThePowerUsedByTheNextReadingScreen() throws Exception {
        connectReader();
        settings.onBackPressed();
        settings.findViewById(R.id.button_settings_power).performClick();
        Spinner controlRead = settings.findViewById(R.id.spinner_power_control_read);
        // With nothing stored yet, the control-read spinner opens on the MEDIUM position.
        assertEquals(POWER_LEVEL.getPosition(POWER_LEVEL.MEDIUM), controlRead.getSelectedItemPosition());
        controlRead.setSelection(POWER_LEVEL.getPosition(POWER_LEVEL.LOW));
        settings.onBackPressed();
        // Leaving the power screen is what stores the spinner's choice in the power config.
        assertEquals(POWER_LEVEL.LOW, Application.CONFIG_INFO.POWER_CONFIG.getPowerForControlRead());

        // Building ControlReadActivity applies the stored LOW power to the reader; readReader then
        // reads it back as "60", so LOW becomes 60 on the reader.
        Robolectric.buildActivity(ControlReadActivity.class).setup();
        readReader();
        assertEquals("60", Application.ANTENNA_POWER_LEVEL);
    }

    @Test
    public void sendsChangedAntennaSettingsToTheReader() throws Exception {
        connectReader();
        settings.onBackPressed();
        settings.findViewById(R.id.button_settings_antenna).performClick();
        ((EditText) settings.findViewById(R.id.powerLevel)).setText("200");
        ((EditText) settings.findViewById(R.id.tari)).setText("12500");
        ((Spinner) settings.findViewById(R.id.tagPopulation)).setSelection(0);
        ((Spinner) settings.findViewById(R.id.linkProfile)).setSelection(1);
        // Leaving the antenna screen sends the four edited values to the reader.
        settings.onBackPressed();

        readReader();
        assertEquals("200", Application.ANTENNA_POWER_LEVEL);
        assertEquals("12500", Application.TARI);
        // Tag population spinner position 0 reads back from the reader as 30.
        assertEquals(30, Application.TAG_POPULATION);

        // The screen reopens on the chosen profile, so a later power change keeps it on the reader.
        settings.findViewById(R.id.button_settings_antenna).performClick();
        // Position 1 here is the profile chosen in the first pass, restored when the screen
        // reopens.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.linkProfile)).getSelectedItemPosition());
        ((EditText) settings.findViewById(R.id.powerLevel)).setText("250");
        settings.onBackPressed();
        // Reads rfModeTableIndex of antenna 1 from the reader's own config; it must still be 1
        // after a pass that only changed the power to 250.
        assertEquals(1L, field(readerDevice().Config.Antennas.getAntennaRfConfig(1), Antennas.AntennaRfConfig.class, "rfModeTableIndex"));
    }

    @Test
    public void sendsTheRegionChosenFromTheReadersRegions() throws Exception {
        connectReader();
        settings.onBackPressed();
        settings.findViewById(R.id.button_settings_regulatory).performClick();
        Spinner regions = settings.findViewById(R.id.currentRegionSpinner);
        // The region spinner offers exactly the entries of SUPPORTED_REGIONS, one per position.
        assertEquals(Application.SUPPORTED_REGIONS.size(), regions.getCount());
        regions.setSelection(Application.SUPPORTED_REGIONS.indexOf("Japan"));
        settings.onBackPressed();
        // Leaving the regulatory screen must have set "Japan" on the reader.
        assertEquals("Japan", readerRegion());
    }

    @Test
    public void refusesEmptyAntennaFieldsAndSendsNothingUnchanged() throws Exception {
        connectReader();
        settings.onBackPressed();
        settings.findViewById(R.id.button_settings_antenna).performClick();
        ((EditText) settings.findViewById(R.id.powerLevel)).setText("");
        ((EditText) settings.findViewById(R.id.tari)).setText("12500");
        settings.onBackPressed();
        readReader();
        // The reader still reports its own TARI of "25000", not 12500: one empty field stops the
        // whole screen from sending.
        assertEquals("25000", Application.TARI);

        // The app holds another power than the reader: leaving unchanged must not send it.
        Application.ANTENNA_POWER_LEVEL = "150";
        settings.findViewById(R.id.button_settings_antenna).performClick();
        settings.onBackPressed();
        readReader();
        // The reader keeps its own "300"; opening and leaving with nothing edited sends nothing,
        // even though the app held "150".
        assertEquals("300", Application.ANTENNA_POWER_LEVEL);
    }

    @Test
    public void leavesAntennaSettingsWhenTheReadersPopulationIsNotInTheModelsList() throws Exception {
        connectReader();
        settings.onBackPressed();
        Antennas.SingulationControl singulation = readerDevice().Config.Antennas.getSingulationControl(1);
        // The reader is given a population of 500 directly, and readReader copies it into the app
        // before the antenna screen opens.
        singulation.setTagPopulation((short) 500);
        readerDevice().Config.Antennas.setSingulationControl(1, singulation);
        readReader();
        settings.findViewById(R.id.button_settings_antenna).performClick();
        settings.onBackPressed();
        // Back still returns to the settings menu when the screen opened on a population it cannot
        // show.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_menu).getVisibility());
    }

    /** The region the connected stand-in reader holds; the app reads no region back. */
    private static String readerRegion() throws Exception {
        // Reads the private region field of the reader's RegulatoryConfig.
        return (String) field(readerDevice().Config.getRegulatoryConfig(), RegulatoryConfig.class, "region");
    }

    /**
     * Two hops: DeviceHandler's private device, then the rfidReader that DeviceZebraBase declares
     * on that object.
     */
    private static RFIDReader readerDevice() throws Exception {
        return (RFIDReader) field(field(Application.DEVICE_HANDLER, DeviceHandler.class, "device"),
                DeviceZebraBase.class, "rfidReader");
    }

    /**
     * getDeclaredField finds only fields declared on the exact class given, not inherited ones, so
     * each caller names the declaring type; a renamed field fails with NoSuchFieldException.
     */
    private static Object field(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
