/*
 * Holds process-wide state as public static fields that other classes read and write directly:
 * server and client settings, the connected and available devices, antenna settings, battery
 * status and session flags. Crash reporting is set up in attachBaseContext, which Android calls
 * before onCreate, so failures during onCreate are reported too. onCreate then builds the shared
 * helper objects and stores the context that getContext returns. The static helpers compare
 * CLIENT_ID against fixed lists of client ids to decide which shipping-location features apply.
 */
package com.fendatro.android.assetcontrol.core;

import android.content.Context;
import android.os.Handler;

import com.fendatro.android.assetcontrol.BuildConfig;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.devices.ConnectableDevice;
import com.fendatro.android.assetcontrol.devices.Device;
import com.fendatro.android.assetcontrol.devices.DeviceHandler;
import com.fendatro.android.assetcontrol.managers.BluetoothManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.annotation.AcraNotification;
import org.acra.sender.HttpSender;

/**
 * ACRA reads these annotations when it is initialized: build data comes from BuildConfig, reports
 * are sent by HTTP POST, and a notification is built from the given string resources.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "https://crash-reports.example/api/reports")
@AcraNotification(resText = R.string.acra_notification_text,
        resChannelName = R.string.acra_notification_channel,
        resTitle = R.string.acra_notification_title)
public class Application extends android.app.Application {

    public static String BASE_URL = "";
    /**
     * Stays -1 until a client is set; isClient compares the listed ids against this value.
     */
    public static int CLIENT_ID = -1;
    public static String REGION;
    public static String REGION_CODE;

    public static String CONNECTED_PORT;
    public static EpcInfo EPC_INFO;
    public static BluetoothManager BLUETOOTH_MANAGER;
    /**
     * Volatile, so a write from one thread is seen by reads on other threads without locking.
     */
    public static volatile ConnectableDevice CONNECTED_DEVICE;
    public static ArrayList<ConnectableDevice> AVAILABLE_DEVICES = new ArrayList<>();
    
    public static boolean IS_STANDALONE;
    public static boolean IS_CONNECTION_REQUESTED;
    public static boolean IS_DISCONNECTION_REQUESTED = false;
    public static boolean updateDisconnectedStatus = true;
    public static volatile boolean IS_AUDIO_STARTED;
    public static volatile boolean IS_RFID_STARTED;
    public static volatile boolean READ_TID;

    public static String USER_NAME = "";
    public static Handler HANDLER;
    public static DeviceHandler DEVICE_HANDLER;
    public static volatile int INTENT_ID = 100;
    public static Permissions PERMISSIONS;
    public static ConfigInfo CONFIG_INFO;
    public static boolean IS_LOCATING_TAG;
    
    public static String DEVICE_INFO_DEBUG;

    public static int BATTERY_LEVEL;
    public static boolean BATTERY_CHARGING;
    public static String BATTERY_CAUSE;

    public static String ADM_OR_BT_PASSWORD;
    
    public static volatile String ANTENNA_POWER_LEVEL = "";
    public static volatile String TARI = "";
    public static volatile int ANTENNA_LINK_PROFILE_INDEX = -1;
    public static volatile int TAG_POPULATION = 0;
    public static boolean HOPPING_CONFIGURABLE;
    public static String ENABLED_CHANNELS;
    public static ArrayList<String> LINKED_PROFILES = new ArrayList<>();
    public static LinkedHashMap<Integer, String> LINKED_PROFILES_WITH_INDEX = new LinkedHashMap<>();
    public static ArrayList<String> SUPPORTED_REGIONS = new ArrayList<>();
    public static ArrayList<String> SUPPORTED_CHANNELS = new ArrayList<>();
    public static boolean USE_FILTER = false;
    
    public static Hashtable VERSION_INFO = new Hashtable(3);
    public static Hashtable<String, String> CAPABILITIES = new Hashtable<>();

    /**
     * Assigned at the end of onCreate and null before then.
     */
    private static Context mContext;

    public static boolean isAccessCriteriaRead = false;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Application.onCreate runs before any activity starts, so these helpers exist by the time
        // screens read them.
        EPC_INFO = new EpcInfo(this);
        PERMISSIONS = new Permissions(this);
        CONFIG_INFO = new ConfigInfo(this);

        DEVICE_HANDLER = new DeviceHandler(this);
        // The handler starts with the model set to UNKNOWN.
        DEVICE_HANDLER.setModel(Device.MODEL.UNKNOWN);

        mContext = this;
    }

    /**
     * Sets the default handler for uncaught exceptions on every thread that has none of its own.
     */
    public static void setAppExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialized here rather than in onCreate so that crashes inside onCreate are captured.
        ACRA.init(this);
    }

    /**
     * True only when CLIENT_ID matches one of the listed ids.
     */
    public static boolean mustSelectShippingLocation() {
        return isClient(Constants.CLIENT_SMG, Constants.CLIENT_LUCERO, Constants.CLIENT_BANFIELD,
                Constants.CLIENT_ESPANOL, Constants.CLIENT_RAMON_CARRILLO, Constants.CLIENT_DEV);
    }

    public static boolean canSendInternalShippingLocation() {
        return isClient(Constants.CLIENT_CEMIC, Constants.CLIENT_SMG, Constants.CLIENT_LUCERO,
                Constants.CLIENT_BANFIELD, Constants.CLIENT_ESPANOL, Constants.CLIENT_FINOCHIETTO,
                Constants.CLIENT_RAMON_CARRILLO);
    }

    /**
     * Scans every id without stopping at a match, and returns false when called with no ids.
     * Example: with CLIENT_ID 5 and ids (3, 5), the first pass leaves false and the second sets
     * true.
     */
    public static boolean isClient(int... clientId) {
        boolean isClientValid = false;

        for (int id : clientId) {
            if (CLIENT_ID == id) {
                isClientValid = true;
            }
        }

        return isClientValid;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }
}
