/*
 * Adapts a Zebra RFID reader, reached through the Zebra RFID API3 SDK, to the app's Device
 * abstraction, and handles barcode input through DataWedge broadcasts. The constructor builds a
 * Readers object for the subclass's transport. initialize() runs loadAvailableReaders on an
 * AsyncTask, which seeds the single entry of Application.AVAILABLE_DEVICES and fills in its serial
 * and password. open() connects to the first SDK reader, registers this object for reader events,
 * applies fixed defaults and copies reader capabilities into Application globals. Inventory,
 * power, session, targeting and write calls all dereference rfidReader, which only connect()
 * assigns, so open() must have run first. Tags, trigger presses and battery data come back through
 * eventReadNotify and eventStatusNotify to listeners held by the superclass.
 */
package com.fendatro.android.assetcontrol.devices;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.OPERATING_MODE;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION_RESULT;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.receivers.DataWedgeReceiver;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BATCH_MODE;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.Events;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.LOCK_DATA_FIELD;
import com.zebra.rfid.api3.LOCK_PRIVILEGE;
import com.zebra.rfid.api3.MEMORY_BANK;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.RFModeTable;
import com.zebra.rfid.api3.RFModeTableEntry;
import com.zebra.rfid.api3.RFModes;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RegulatoryConfig;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.SetAttribute;
import com.zebra.rfid.api3.SupportedRegions;
import com.zebra.rfid.api3.TARGET;
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract device for Zebra devices.
 */
public abstract class DeviceZebraBase extends Device implements RfidEventsListener, Readers.RFIDReaderEventHandler
{

    private static final String TAG = "DeviceZebraBase";

    /**
     * Becomes the model and part of the name of the single listed device, and is stored as
     * Application.CONNECTED_PORT on connect. It is empty unless changed.
     */
    protected String DEVICE_MODEL = "";
    /**
     * Applied to the reader's regulatory config during connect by setDefaultRegion. An empty value
     * skips that step.
     */
    protected String DEFAULT_REGION = "USA";
    /**
     * Only read by disableBatchMode. With UNKNOWN, batch mode is disabled.
     */
    protected MODEL model = MODEL.UNKNOWN;
    private Context context;
    /**
     * The receiver currently registered with the context, or null. It is kept so it can be
     * unregistered when the listener is replaced or cleared.
     */
    private DataWedgeReceiver receiver;
    private final Readers readers;
    /**
     * Set only after loadAvailableReaders finishes without an exception, so a failed attempt is
     * retried on the next initialize().
     */
    private boolean isInitialized = false;
    private final IntentFilter filter;
    /**
     * Null until connect() runs. Every method that uses it before then throws a
     * NullPointerException, except isInValidState and updateBattery, which check for null.
     */
    private RFIDReader rfidReader;

    /**
     * Defaults to S1. It is copied into antenna 1's singulation control by setTargetByBank,
     * applyHeaderFilter and setSession.
     */
    private SESSION zebraSession = SESSION.SESSION_S1;

    //Constructor
    DeviceZebraBase(Context context) {
        this.context = context;
        // getTransport() is abstract and is called from this constructor, before subclass field
        // initializers run. Its implementation must therefore not depend on subclass instance
        // fields.
        readers = new Readers(this.context, getTransport());
        // Registers this object for reader appeared and disappeared callbacks, which are empty
        // below.
        Readers.attach(this);
        // Only broadcasts with this action and the default category reach the DataWedgeReceiver
        // registered in setBarcodeListener.
        filter = new IntentFilter();
        filter.addAction("com.fendatro.DWBARCODE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
    }

    /* Public methods */

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // SDK discovery runs off the caller's thread. The task holds this device only weakly and
        // reports nothing back.
        new InitializeTask(this).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConnectionReady()
    {
        // readers is final and assigned in the constructor, so this is true for every constructed
        // instance. It says nothing about the reader's connection.
        return (readers != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInValidState()
    {
        // Requires both that connect() has assigned the reader and that the SDK reports it as
        // connected.
        return (rfidReader != null && rfidReader.isConnected());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ConnectableDevice> getAvailableReaders()
    {
        //Update device information
        updateConnectedDeviceDetails(Application.CONNECTED_DEVICE, isInValidState());

        // Makes the empty check and the load one step, because both the background InitializeTask
        // and other callers reach this method and share the global list.
        synchronized (this)
        {
            // Loads only when the list is empty, so an existing entry, whose serial and password
            // loadAvailableReaders may have filled, is kept.
            if (Application.AVAILABLE_DEVICES == null || Application.AVAILABLE_DEVICES.size() == 0)
            {
                //We have to load it first loading the reader
                loadReader();
            }
        }
        // Returns the shared global list itself, so callers see later updates to it.
        return Application.AVAILABLE_DEVICES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean open(ConnectableDevice reader)
    {
        // The superclass configuration update and dialog dismissal run only after connect()
        // succeeds. A failed connect returns false and leaves any dialog open.
        if (connect(reader))
        {
            sendConfigurationUpdate();
            dismissDialog();
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean close()
    {
        try
        {
            // Returns false when the SDK throws. The event listener added in attachEvents is not
            // removed here.
            rfidReader.disconnect();
            return true;
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOperatingMode(OPERATING_MODE mode)
    {
        try
        {
            // One broadcast to the DataWedge API turns barcode scanning off for RFID mode and on
            // for barcode mode, matching the trigger mode set on the reader.
            Intent intent = new Intent();
            intent.setAction("com.symbol.datawedge.api.ACTION");

            // A mode not listed leaves the trigger unchanged, and still sends the intent without
            // the enable extra.
            switch (mode)
            {
                case MODE_RFID:
                    rfidReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, false);
                    intent.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", false);
                    break;
                case MODE_BARCODE:
                    rfidReader.Config.setTriggerMode(ENUM_TRIGGER_MODE.BARCODE_MODE, false);
                    intent.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", true);
                    break;
            }

            // Sent only after setTriggerMode succeeds, because an exception jumps straight to the
            // catch.
            context.sendBroadcast(intent);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startRfid()
    {
        try
        {
            // When TID reading is on, a TID-bank read access is queued before the inventory
            // starts. Inventoried tags then also report their TID, which eventReadNotify forwards
            // as READ_TID.
            if (Application.READ_TID)
            {
                TagAccess tagAccess = new TagAccess();
                TagAccess.ReadAccessParams readAccessParams = tagAccess.new ReadAccessParams();
                readAccessParams.setCount(0);
                readAccessParams.setOffset(0);
                readAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_TID);
                //Perform read operation after issuing start inventory command
                rfidReader.Actions.TagAccess.readEvent(readAccessParams, null, null);
            }
            rfidReader.Actions.Inventory.perform();
            // The global flag changes only when perform() does not throw.
            Application.IS_RFID_STARTED = true;
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRfid()
    {
        try
        {
            rfidReader.Actions.Inventory.stop();
            Application.IS_RFID_STARTED = false;
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(String targetEpc, String targetTid, String epc, boolean lockEpc, boolean lockUserBank)
    {
        TagAccess tagAccess = new TagAccess();
        TagAccess.WriteAccessParams writeAccessParams = tagAccess.new WriteAccessParams();
        // Writes use access password 0. The lock below uses the same value, 0X00 decodes to 0.
        writeAccessParams.setAccessPassword(0L);
        // The EPC is a hex string and a Gen2 word is 16 bits, or 4 hex digits. For example, a
        // 24-digit EPC gives a length of 6 words.
        writeAccessParams.setWriteDataLength(epc.length() / 4);
        writeAccessParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
        // Under EPC Gen2, words 0 and 1 of the EPC bank hold the CRC and the PC, so the EPC itself
        // starts at word 2.
        writeAccessParams.setOffset(2);  // starting word address to write epc
        writeAccessParams.setWriteData(epc);

        // lock params
        TagAccess.LockAccessParams accessParams = null;
        if (lockEpc)
        {
            // Perma-lock is permanent under EPC Gen2, and this locks the TID and both passwords as
            // well as the EPC, and the user bank only when lockUserBank is set.
            accessParams = tagAccess.new LockAccessParams();
            // Decodes to 0L, the same access password used for the write.
            accessParams.setAccessPassword(Long.decode("0X00"));
            accessParams.setLockPrivilege(LOCK_DATA_FIELD.LOCK_EPC_MEMORY, LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK);
            accessParams.setLockPrivilege(LOCK_DATA_FIELD.LOCK_TID_MEMORY, LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK);
            if (lockUserBank)
            {
                accessParams.setLockPrivilege(LOCK_DATA_FIELD.LOCK_USER_MEMORY, LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK);
            }
            accessParams.setLockPrivilege(LOCK_DATA_FIELD.LOCK_ACCESS_PASSWORD, LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK);
            accessParams.setLockPrivilege(LOCK_DATA_FIELD.LOCK_KILL_PASSWORD, LOCK_PRIVILEGE.LOCK_PRIVILEGE_PERMA_LOCK);
        }

        //Start a write task to launch the write and lock operations
        new WriteTask(targetTid, targetEpc, writeAccessParams, epc, accessParams, this).execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBarcodeListener(BarcodeListener listener)
    {
        try
        {
            if (listener != null)
            {
                // A receiver still registered for an earlier listener is replaced, not kept.
                if (receiver != null)
                {
                    context.unregisterReceiver(receiver);
                }
                // The new receiver wraps the given listener and is registered with the filter
                // built in the constructor.
                receiver = new DataWedgeReceiver(listener);
                context.registerReceiver(receiver, filter);
            }
            else
            {
                if (receiver != null)
                {
                    context.unregisterReceiver(receiver);
                    // Cleared so a later call with null does not try to unregister it again.
                    receiver = null;
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The exception is caught, so the superclass is still updated.
            e.printStackTrace();
        }
        // Runs on every path, including after a caught unregister failure.
        super.setBarcodeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTargetEpc(String target, int tagPopulation)
    {
        // With an empty target, only the pre-filters are cleared.
        setTargetByBank(MEMORY_BANK.MEMORY_BANK_EPC, target, tagPopulation);
    }

    /**
     * Clears the pre-filters and, if a target is given, resets the singulation control of antenna 1.
     *
     * @param memoryBank    Memory bank of the target (currently not used).
     * @param target        Target value; if empty only the pre-filters are cleared.
     * @param tagPopulation Tag population (currently not used; {@code Application.TAG_POPULATION} is applied).
     */
    private void setTargetByBank(MEMORY_BANK memoryBank, String target, int tagPopulation)
    {
        try
        {
            // Pre-filters are cleared before the empty check, so the empty-target call from
            // WriteTask resets filtering without touching singulation.
            rfidReader.Actions.PreFilters.deleteAll();

            if (target.isEmpty())
            {
                return;
            }

            //Set config for antenna 1
            Antennas.SingulationControl s1_singulationControl = rfidReader.Config.Antennas.getSingulationControl(1);
            s1_singulationControl.setSession(zebraSession);
            s1_singulationControl.setTagPopulation((short) Application.TAG_POPULATION);
            // State A together with SL_ALL singulates every tag in inventory state A of the chosen
            // session, whatever its SL flag.
            s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
            s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
            rfidReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTargetEpc(String epc, String tid)
    {
        try
        {
            // Only the pre-filters are cleared. Antenna 1's singulation control is left as it is.
            rfidReader.Actions.PreFilters.deleteAll();
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyHeaderFilter()
    {
        try
        {
            // Applies the same singulation settings as the non-empty path of setTargetByBank,
            // without any target check.
            rfidReader.Actions.PreFilters.deleteAll();

            // Set config for antenna 1
            Antennas.SingulationControl s1_singulationControl = rfidReader.Config.Antennas.getSingulationControl(1);
            s1_singulationControl.setSession(zebraSession);
            s1_singulationControl.setTagPopulation((short) Application.TAG_POPULATION);
            s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
            s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
            rfidReader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gets the TARGET value according to the current session.
     *
     * @return The TARGET value according to the current session.
     */
    private TARGET getTargetBySession()
    {
        // Matches on the SDK enum's name. Any name other than S0 to S3 maps to the SL target.
        switch (zebraSession.toString())
        {
            case "SESSION_S0":
                return TARGET.TARGET_INVENTORIED_STATE_S0;
            case "SESSION_S1":
                return TARGET.TARGET_INVENTORIED_STATE_S1;
            case "SESSION_S2":
                return TARGET.TARGET_INVENTORIED_STATE_S2;
            case "SESSION_S3":
                return TARGET.TARGET_INVENTORIED_STATE_S3;
            default:
                return TARGET.TARGET_SL;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(Configuration newConfig)
    {
        try
        {
            // Power, tari and link profile share one read-modify-write of antenna 1's RF config. A
            // change flag for any one of them also re-sends the other two from newConfig.
            if (newConfig.powerChanged || newConfig.tariChanged || newConfig.linkProfileIndexChanged)
            {
                Antennas.AntennaRfConfig antennaRfConfig = rfidReader.Config.Antennas.getAntennaRfConfig(1);
                antennaRfConfig.setTransmitPowerIndex(newConfig.getPower());
                antennaRfConfig.setTari(newConfig.getTari());
                antennaRfConfig.setrfModeTableIndex(newConfig.getLinkProfileIndex());
                rfidReader.Config.Antennas.setAntennaRfConfig(1, antennaRfConfig);
            }
            // Tag population is written separately through the singulation control, so other
            // singulation fields keep their current values.
            if (newConfig.tagPopulationChanged)
            {
                Antennas.SingulationControl currentConfig = rfidReader.Config.Antennas.getSingulationControl(1);
                currentConfig.setTagPopulation((short) newConfig.getTagPopulation());
                rfidReader.Config.Antennas.setSingulationControl(1, currentConfig);
            }
            // Region and hopping are written together. An exception in any block skips the blocks
            // after it.
            if (newConfig.regionChanged || newConfig.hoppingEnabledChanged)
            {
                RegulatoryConfig regulatoryConfig = rfidReader.Config.getRegulatoryConfig();
                regulatoryConfig.setRegion(newConfig.getRegion());
                regulatoryConfig.setIsHoppingOn(newConfig.isHoppingEnabled());
                rfidReader.Config.setRegulatoryConfig(regulatoryConfig);
            }
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSession(RFID_SESSION session)
    {
        try
        {
            // The field is assigned before any reader call. If the SDK call below throws, later
            // targeting still uses the new session.
            zebraSession = SESSION.GetSession(session.getEnumValue());
            Antennas.SingulationControl currentConfig = rfidReader.Config.Antennas.getSingulationControl(1);
            currentConfig.setSession(zebraSession);
            rfidReader.Config.Antennas.setSingulationControl(1, currentConfig);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPower(short newPower)
    {
        try
        {
            // The value goes straight to antenna 1 as its transmit power index, and the other RF
            // settings are read back and kept.
            Antennas.AntennaRfConfig currentConfig = rfidReader.Config.Antennas.getAntennaRfConfig(1);
            currentConfig.setTransmitPowerIndex(newPower);
            rfidReader.Config.Antennas.setAntennaRfConfig(1, currentConfig);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPower(POWER_LEVEL level)
    {
        // Each level maps to a fixed index that is passed to setPower(short). For example, MEDIUM
        // sends 150. A level without a case would send 0.
        short power = 0;

        switch (level)
        {
            case MIN:
                power = 15;
                break;
            case VERY_LOW:
                power = 20;
                break;
            case LOW:
                power = 60;
                break;
            case MEDIUM:
                power = 150;
                break;
            case HIGH:
                power = 230;
                break;
            case VERY_HIGH:
                power = 270;
                break;
            case MAX:
                power = 300;
                break;
        }

        setPower(power);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBattery()
    {
        // Returns early when there is no connected reader, so this is safe to call before open().
        if (!isInValidState())
        {
            return;
        }
        try
        {
            // Only requests a status report. Battery data arrives later as a BATTERY_EVENT, which
            // eventStatusNotify stores and forwards.
            rfidReader.Config.getDeviceStatus(true, false, false);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /* Private methods */

    /**
     * Loads the reader into the list of available devices.
     */
    private void loadReader()
    {
        // Clears the list and adds exactly one entry, so the list holds one device afterwards.
        // Code elsewhere relies on this by reading index 0.
        Application.AVAILABLE_DEVICES.clear();
        ConnectableDevice device = new ConnectableDevice();
        device.setModel(DEVICE_MODEL);
        device.setAddress("COM_PORT");
        device.setName("Zebra" + DEVICE_MODEL);
        Application.AVAILABLE_DEVICES.add(device);
    }

    /**
     * Loads the available readers into the list of available devices.
     */
    private void loadAvailableReaders()
    {
        if (!isInitialized)
        {
            try
            {
                Log.d(TAG, "loadAvailableReaders: start");
                // Called first so the list has its single entry before the get(0) calls below.
                getAvailableReaders();
                Log.d(TAG, "loadAvailableReaders: gotAvailableReaders");
                List<ReaderDevice> availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                Log.d(TAG, "loadAvailableReaders: gotReadersList");
                // Every SDK reader writes into the same entry. With several readers, the last
                // one's name and password remain.
                for (ReaderDevice readerDevice : availableRFIDReaderList)
                {
                    Log.d(TAG, "loadAvailableReaders: reader" + readerDevice.getName());
                    Application.AVAILABLE_DEVICES.get(0).setSerial(readerDevice.getName());
                    Application.AVAILABLE_DEVICES.get(0).setPassword(readerDevice.getPassword());
                }
                // Reached only when no exception was thrown. Otherwise the flag stays false and a
                // later initialize() tries again.
                isInitialized = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the available device information with connection data.
     *
     * @param device    Represents the connectable device.
     * @param connected Indicates if the device is connected or not.
     */
    private void updateConnectedDeviceDetails(ConnectableDevice device, boolean connected)
    {
        // A null device, meaning nothing has been connected yet, leaves the list unchanged.
        if (device != null)
        {
            if (connected)
            {
                // Serial and model come from CAPABILITIES only when those keys exist. Otherwise
                // the entry keeps its earlier values.
                Application.AVAILABLE_DEVICES.get(0).setConnected(true);
                if (Application.CAPABILITIES.containsKey("SERIAL_NUMBER"))
                {
                    Application.AVAILABLE_DEVICES.get(0).setSerial(Application.CAPABILITIES.get("SERIAL_NUMBER"));
                }
                if (Application.CAPABILITIES.containsKey("MODEL_NAME"))
                {
                    Application.AVAILABLE_DEVICES.get(0).setModel(Application.CAPABILITIES.get("MODEL_NAME"));
                }
            }
            else
            {
                // On disconnection, serial and model are cleared as well as the connected flag.
                Application.AVAILABLE_DEVICES.get(0).setConnected(false);
                Application.AVAILABLE_DEVICES.get(0).setSerial(null);
                Application.AVAILABLE_DEVICES.get(0).setModel(null);
            }
        }
    }

    /**
     * Connects the Zebra SDK with the provided device.
     *
     * @param connectableDevice Represents the connectable device.
     * @return True if success, false otherwise.
     */
    private boolean connect(ConnectableDevice connectableDevice)
    {
        try
        {
            // Always takes the first SDK reader. The argument is only stored as CONNECTED_DEVICE.
            // An empty SDK list throws, which is caught below, and connect returns false.
            ReaderDevice reader = readers.GetAvailableRFIDReaderList().get(0);

            rfidReader = reader.getRFIDReader();

            //Set the reference to the connected device
            Application.CONNECTED_DEVICE = connectableDevice;
            Application.CONNECTED_PORT = DEVICE_MODEL;

            // Each step appends its name, so after a failure DEVICE_INFO_DEBUG shows how far the
            // connection got, followed by the stack trace. Success replaces the text.
            Application.DEVICE_INFO_DEBUG += "Connect... ";
            rfidReader.connect();

            Application.DEVICE_INFO_DEBUG += "attachEvents... ";
            // Events are attached after connect() because they are registered on the live reader.
            // Defaults are written before loadConfiguration reads them back, so the Application
            // values reflect the applied settings.
            attachEvents();

            Application.DEVICE_INFO_DEBUG += "initializeConfiguration... ";
            initializeConfiguration();

            Application.DEVICE_INFO_DEBUG += "loadConfiguration... ";
            loadConfiguration();

            Application.DEVICE_INFO_DEBUG = "Connected OK";
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Application.DEVICE_INFO_DEBUG += Arrays.toString(e.getStackTrace());
            return false;
        }
    }

    private void attachEvents() throws InvalidUsageException, OperationFailureException
    {
        // If the SDK exposes no Events object, no listener is registered and no tag or status
        // callbacks arrive.
        if (rfidReader.Events != null)
        {
            rfidReader.Events.setReaderDisconnectEvent(true);
            rfidReader.Events.setInventoryStartEvent(true);
            rfidReader.Events.setInventoryStopEvent(true);
            rfidReader.Events.setTagReadEvent(true);
            rfidReader.Events.setHandheldEvent(true);
            rfidReader.Events.setBatteryEvent(true);
            rfidReader.Events.setPowerEvent(true);
            rfidReader.Events.setOperationEndSummaryEvent(true);

            // register for events
            rfidReader.Events.addEventsListener(this);
        }
    }

    /**
     * Loads de default configuration of the device.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void loadConfiguration() throws InvalidUsageException, OperationFailureException
    {
        // Loads default configuration
        Application.TAG_POPULATION = rfidReader.Config.Antennas.getSingulationControl(1).getTagPopulation();
        // Power index and tari are stored as strings, while tag population is stored as a number.
        Application.ANTENNA_POWER_LEVEL = String.valueOf(rfidReader.Config.Antennas.getAntennaRfConfig(1).getTransmitPowerIndex());
        Application.TARI = String.valueOf(rfidReader.Config.Antennas.getAntennaRfConfig(1).getTari());

        //Linked profiles
        Application.LINKED_PROFILES.clear();
        Application.LINKED_PROFILES_WITH_INDEX.clear();
        RFModes modes = rfidReader.ReaderCapabilities.RFModes;
        // Only RF mode table 0 is read. Each entry becomes a space-separated text of its BDR,
        // modulation, PIE and tari range.
        RFModeTable rfModeTableInfo = modes.getRFModeTableInfo(0);
        for (int i = 0; i < rfModeTableInfo.length(); i++)
        {
            RFModeTableEntry rfModeTableEntry = rfModeTableInfo.getRFModeTableEntryInfo(i);
            Application.LINKED_PROFILES.add(rfModeTableEntry.getBdrValue() + " " +
                    rfModeTableEntry.getModulation() + " " +
                    rfModeTableEntry.getPieValue() + " " +
                    rfModeTableEntry.getMinTariValue() + " " +
                    rfModeTableEntry.getMaxTariValue() + " " +
                    rfModeTableEntry.getStepTariValue());
            // The key is the entry's position in the table, which is also its position in
            // LINKED_PROFILES.
            Application.LINKED_PROFILES_WITH_INDEX.put(i, Application.LINKED_PROFILES.get(i));
        }

        //Regions
        Application.SUPPORTED_REGIONS.clear();
        SupportedRegions supportedRegions = rfidReader.ReaderCapabilities.SupportedRegions;
        for (int i = 0; i < supportedRegions.length(); i++)
        {
            // Region names are copied in the order the reader reports them.
            Application.SUPPORTED_REGIONS.add(supportedRegions.getRegionInfo(i).getName());
        }
    }

    /**
     * Initialize default configuration and loads the default.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void initializeConfiguration() throws InvalidUsageException, OperationFailureException
    {
        //Disable batch mode. Skipped on RFD40 and MC3300XR
        disableBatchMode();
        //disable sound for successful read
        disableSound();
        // disable unique tag report
        disableBeepOnUniqueTag();
        // Disable dynamic power
        disableDynamicPower();
        //Sets the default region
        setDefaultRegion();
        //Set attribute 1765 to 0
        setAttributeBatteryDisconnect();
    }

    /**
     * Unlike the other initialization steps, this one catches its own SDK errors, so a reader that
     * rejects this attribute does not make connect() fail.
     */
    private void setAttributeBatteryDisconnect()
    {
        SetAttribute setAttribute = new SetAttribute();
        setAttribute.setAttvalue("0");
        setAttribute.setAtttype("B");
        setAttribute.setAttnum(1765);
        try
        {
            rfidReader.Config.setAttribute(setAttribute);
        }
        catch (InvalidUsageException | OperationFailureException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Disables the Batch Mode.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void disableBatchMode() throws InvalidUsageException, OperationFailureException
    {
        // RFD40 and MC3300XR, as the subclasses set model, keep their batch mode setting.
        if (model != MODEL.RFD40 && model != MODEL.MC3300XR)
        {
            rfidReader.Config.setBatchMode(BATCH_MODE.DISABLE);
        }
    }

    /**
     * Disables the default sound.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void disableSound() throws InvalidUsageException, OperationFailureException
    {
        rfidReader.Config.setBeeperVolume(BEEPER_VOLUME.QUIET_BEEP);
    }

    /**
     * Disables the unique tag report.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void disableBeepOnUniqueTag() throws InvalidUsageException, OperationFailureException
    {
        rfidReader.Config.setUniqueTagReport(false);
    }

    /**
     * Disables Dynamic Power.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void disableDynamicPower() throws InvalidUsageException, OperationFailureException
    {
        rfidReader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
    }

    /**
     * Sets the default region if any set.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    private void setDefaultRegion() throws InvalidUsageException, OperationFailureException
    {
        // An exception from the reader here propagates through initializeConfiguration, and
        // connect() returns false.
        if (!DEFAULT_REGION.equals(""))
        {
            RegulatoryConfig regulatoryConfig = rfidReader.Config.getRegulatoryConfig();
            regulatoryConfig.setRegion(DEFAULT_REGION);
            rfidReader.Config.setRegulatoryConfig(regulatoryConfig);
        }
    }

    /* Methods needed by interface RfidEventsListener */

    @Override
    public void eventReadNotify(RfidReadEvents rfidReadEvents)
    {
        // At most 100 buffered tags are fetched for each read notification.
        TagData[] tagData = rfidReader.Actions.getReadTags(100);
        if (tagData != null)
        {
            for (TagData tag : tagData)
            {
                // Reports that carry location information are skipped entirely.
                if (!tag.isContainsLocationInfo())
                {
                    // A null op status marks a plain inventory report. Failed access operations
                    // are dropped.
                    if (tag.getOpStatus() == null || tag.getOpStatus() == ACCESS_OPERATION_STATUS.ACCESS_SUCCESS)
                    {
                        String epc = tag.getTagID();
                        // Peak RSSI is passed as a decimal string.
                        String rssi = Integer.toString(tag.getPeakRSSI());

                        //Listens for TID
                        if (accessTagListener != null && tag.getOpCode() != null && tag.getOpCode().toString().equalsIgnoreCase("ACCESS_OPERATION_READ"))
                        {
                            String bankData = tag.getMemoryBank().toString();
                            String data = tag.getMemoryBankData();

                            if (bankData.equalsIgnoreCase("MEMORY_BANK_TID"))
                            {
                                accessTagListener.onAccessTagListened(epc, data, TAG_ACCESS_OPERATION.READ_TID, TAG_ACCESS_OPERATION_RESULT.OK);
                            }
                        }

                        if (epcListener != null)
                        {
                            epcListener.onEpcListened(epc, rssi);
                        }

                        Log.d("EPC_READ", epc);
                    }
                }
            }
        }
    }

    @Override
    public void eventStatusNotify(RfidStatusEvents rfidStatusEvents)
    {
        // Trigger presses and releases go to the trigger listener only when one is set. Other
        // trigger events are ignored.
        if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT)
        {
            if (triggerListener != null)
            {
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED)
                {
                    triggerListener.onTriggerPressed();
                }
                else if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED)
                {
                    triggerListener.onTriggerReleased();
                }
            }
        }
        else if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.BATTERY_EVENT)
        {
            // Battery values are stored in Application before the listener is called, so they are
            // updated even when no listener is set.
            Events.BatteryData batteryData = rfidStatusEvents.StatusEventData.BatteryData;
            Application.BATTERY_CAUSE = batteryData.getCause();
            Application.BATTERY_CHARGING = batteryData.getCharging();
            Application.BATTERY_LEVEL = batteryData.getLevel();
            if (batteryStatusListener != null)
            {
                batteryStatusListener.onBatteryStatus(batteryData.getLevel(), batteryData.getCharging(), batteryData.getCause());
            }
        }
        //TODO: Interpret other events if necessary
    }

    /* Methods needed by interface RFIDReaderEventHandler */

    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice)
    {
        //Not needed
    }

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice)
    {
        //Not needed
    }


    /* Protected methods */

    /**
     * Gets the Zebra SDK transport.
     *
     * @return Zebra SDK transport.
     */
    protected abstract ENUM_TRANSPORT getTransport();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid()
    {
        // Always true for Zebra devices, whatever the connection state.
        return true;
    }

    /* Private classes */

    /**
     * Asynchronous task to launch the initialization.
     */
    private static class InitializeTask extends AsyncTask<Void, Void, Boolean>
    {

        /**
         * Held weakly so a pending task does not keep the device alive. If the device has been
         * collected, the task does nothing.
         */
        private final WeakReference<DeviceZebraBase> deviceRef;

        InitializeTask(DeviceZebraBase device) {
            this.deviceRef = new WeakReference<>(device);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            DeviceZebraBase device = deviceRef.get();
            if (device != null)
            {
                device.loadAvailableReaders();
            }
            // The result is unused because this task has no onPostExecute.
            return null;
        }
    }

    /**
     * Asynchronous task to launch the write and lock operation.
     */
    private static class WriteTask extends AsyncTask<Void, Void, Boolean>
    {

        /**
         * Stays false when the device has been collected or an SDK call fails.
         */
        private Boolean bResult = false;

        private final String targetTid;
        private final String targetEpc;
        private final TagAccess.WriteAccessParams writeAccessParams;
        private final String epc;
        private final TagAccess.LockAccessParams lockAccessParams;
        private final WeakReference<DeviceZebraBase> deviceRef;

        WriteTask(String targetTid, String targetEpc, TagAccess.WriteAccessParams writeAccessParams, String epc, TagAccess.LockAccessParams lockAccessParams, DeviceZebraBase device) {
            this.targetTid = targetTid;
            this.targetEpc = targetEpc;
            this.writeAccessParams = writeAccessParams;
            this.epc = epc;
            this.lockAccessParams = lockAccessParams;
            this.deviceRef = new WeakReference<>(device);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            DeviceZebraBase device = deviceRef.get();
            if (device != null)
            {
                try
                {
                    //Set target tag
                    if (targetTid == null)
                    {
                        device.setTargetByBank(MEMORY_BANK.MEMORY_BANK_EPC, targetEpc, 0);
                    }
                    else
                    {
                        device.setTargetByBank(MEMORY_BANK.MEMORY_BANK_TID, targetTid, 0);
                    }

                    //Write operation
                    device.rfidReader.Actions.TagAccess.writeWait(targetEpc, writeAccessParams, null, null);

                    //Lock operation
                    if (lockAccessParams != null)
                    {
                        // After the write succeeds, the tag carries the new EPC, so the lock
                        // addresses it by epc.
                        device.setTargetByBank(MEMORY_BANK.MEMORY_BANK_EPC, epc, 0);
                        device.rfidReader.Actions.TagAccess.lockWait(epc, lockAccessParams, null);
                    }
                    bResult = true;
                }
                catch (InvalidUsageException | OperationFailureException e)
                {
                    e.printStackTrace();
                }
                // Runs after success or a caught failure, and clears the pre-filters through the
                // empty-target path.
                device.setTargetByBank(MEMORY_BANK.MEMORY_BANK_EPC, "", 0);
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread, where listener callbacks and dialog dismissal happen.
            DeviceZebraBase device = deviceRef.get();
            if (device != null)
            {
                // With no access listener set, nothing is reported and the dialog is left as it
                // is.
                if (device.accessTagListener == null)
                {
                    return;
                }

                // A failure dismisses the dialog and reports UNDEFINED. Success reports OK without
                // dismissing it here.
                if (!result)
                {
                    device.dismissDialog();
                    device.accessTagListener.onAccessTagListened(epc, null, TAG_ACCESS_OPERATION.WRITE, TAG_ACCESS_OPERATION_RESULT.UNDEFINED);
                }
                else
                {
                    device.accessTagListener.onAccessTagListened(epc, null, TAG_ACCESS_OPERATION.WRITE, TAG_ACCESS_OPERATION_RESULT.OK);
                }
            }
        }
    }
}
