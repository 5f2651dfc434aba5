/*
 * Narrows LocateManager's target test to the single EPC that EpcHelper derives from a stored
 * serial number, so the inherited getPercentForEpc reports signal strength only for that tag. A
 * flag can instead make every read count as a target. The serial number must be set before
 * isTargetEpc or getEpcBySerialNumber are called.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;

public class SerialNumberLocateManager extends LocateManager
{
    private boolean isReadEnabledToReadAllEpc = false;

    private String serialNumber;

    public SerialNumberLocateManager(Context context)
    {
        super(context);
    }

    public String getSearchedSerialNumber()
    {
        return serialNumber;
    }

    public void setSearchedSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getEpcBySerialNumber()
    {
        return EpcHelper.getEpcBySerialNumber(serialNumber);
    }

    public boolean isReadEnabledToReadAllEpc() {
        return isReadEnabledToReadAllEpc;
    }

    public void setReadEnabledToReadAllEpc(boolean readEnabledToReadAllEpc)
    {
        isReadEnabledToReadAllEpc = readEnabledToReadAllEpc;
    }

    @Override
    public boolean isTargetEpc(String epc)
    {
        // With the flag set this returns true before the EPC validity check, so even invalid EPCs
        // are reported.
        if (isReadEnabledToReadAllEpc)
        {
            return true;
        }

        if (!Application.EPC_INFO.isValidEpc(epc))
        {
            return false;
        }

        // The EPC is derived again from the serial number on every call.
        if(epc.equals(getEpcBySerialNumber()))
        {
            return true;
        }

        return false;
    }

    public boolean isValidSerialNumberEpc()
    {
        String searchEpc = getEpcBySerialNumber();

        return Application.EPC_INFO.isValidEpc(searchEpc);
    }

    public boolean have15CharactersInSize(String serialNumber)
    {
        // A null serial number throws here.
        return serialNumber.length() == 15;
    }

    public void saveResult()
    {

    }
}
