/*
 * Gathers the app's shared constants: numeric client and product identifiers, dotted string keys
 * and actions for reader broadcasts and intent data, reader command words and status messages,
 * timeouts, retry and attribute numbers, preference and notification keys, and a debug flag. Every
 * member is static, so code reads the values as Constants.NAME without an instance.
 */
package com.fendatro.android.assetcontrol.core;

public class Constants {

    //clientes
    public static final int CLIENT_DEMO = 999999;
    /**
     * Client identifiers are plain ints. Permissions passes CLIENT_DEV together with CEMIC,
     * LUCERO, BANFIELD, SMG, ESPANOL and RAMON_CARRILLO to Application.isClient, and only that
     * group can reach the reception, shipping and statistics modules.
     */
    public static final int CLIENT_DEV = 0;
    public final static int CLIENT_CEMIC = 17;
    public final static int CLIENT_SMG = 18;
    public final static int CLIENT_FINOCHIETTO = 19;
    public final static int CLIENT_ANSES = 12;
    public final static int CLIENT_BANFIELD = 28;
    public final static int CLIENT_LUCERO = 25;
    public final static int CLIENT_ESPANOL = 32;
    public final static int CLIENT_RAMON_CARRILLO = 34;

    public final static int PRODUCT_ID_ASSETCONTROL = 1;
    public final static int PRODUCT_ID_LAUNDRY = 2;
    public final static int PRODUCT_ID_TRAZAMED = 3;
    public final static int PRODUCT_ID_AMESUD = 4;


    public final static String DATA_BLUETOOTH_DEVICE = "com.rfidreader.data.bluetooth.device";

    public final static String ACTION_READER_BATTERY_LOW = "com.rfidreader.battery.low";
    public final static String ACTION_READER_BATTERY_CRITICAL = "com.rfidreader.battery.critical";

    public final static int BATTERY_FULL = 100;

    public final static String MESSAGE_BATTERY_LOW = "Battery level low";
    public final static String MESSAGE_BATTERY_CRITICAL = "Battery level critical";

    public final static String COMMAND_CONNECT = "connect";
    public final static String COMMAND_ADMCONNECT = "admconnect";
    public final static String COMMAND_ADMDISCONNECT = "admdisconnect";
    public final static String COMMAND_ABORT = "abort";

    public final static String CONNECTION_SUCCESS = "Connection Successful";
    public static final String PASSWORD_MISMATCH = "Password mismatch error";

    public final static String ACTION_READER_STATUS_OBTAINED = "com.rfidreader.status.received";

    public final static String INTENT_ACTION = "intent_action";
    public final static String INTENT_DATA = "intent_data";

    public final static int RESPONSE_TIMEOUT = 6000;
    /**
     * CONNECT_TIMEOUT is not final, so any code can reassign it at runtime and every later reader
     * sees the new value. RESPONSE_TIMEOUT above cannot change.
     */
    public static long CONNECT_TIMEOUT = 45000;

    public final static int AUTO_RECONNECTION_COUNT = 5;

    public final static String READER_PASSWORDS = "ReadersPasswords";
    public final static String MANAGEMENT_PORT = "ManagementPort";

    public final static int TYPE_DEBUG = 60;
    public final static int TYPE_ERROR = 61;

    public final static String SETTING_ITEM_ID = "settingItemId";


    public final static int BATCH_MODE_ATTR_NUM = 1500;
    //******************************** Attributes of Configure Beeper Command/Command
    // ***************************//
    public final static int BEEPER_ATTR_NUM = 140;
    public final static String DEVICE_SERIAL = "SERIAL_NUMBER";
    public static final String DEVICE_MODEL = "MODEL_NAME";

    public final static String NOTIFICATIONS_ID = "notifications_id";
    public final static String NOTIFICATIONS_TEXT = "notifications_text";

    public final static int NO_OF_BITS_IN_NIBLE = 4;

    /**
     * DEBUG is a compile-time constant, so it is inlined into the classes that read it. Changing
     * it means recompiling those classes, not just this one.
     */
    public static final boolean DEBUG = false;

    public static void logAsMessage(int priority, String typeCode, String message) {
    }
}
