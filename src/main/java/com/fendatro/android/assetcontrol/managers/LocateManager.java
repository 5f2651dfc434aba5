package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.Application;

import java.util.HashSet;

public class LocateManager
{
    private static final int MAX_RSSI_DIFFERENCE = 40;
    private static final double RSSI_ADJUST_INDEX = 2.0;
    private static final int ABS_MAX_RSSI = 70;
    private static final int ABS_MIN_RSSI = 30;

    private final Context context;

    private String target1;
    private String target2;

    private HashSet<String> targets = new HashSet<>();

    public LocateManager(Context context)
    {
        this.context = context;
    }

    public LocateManager(Context context, HashSet<String> targets)
    {
        this.context = context;
        // The caller's set is kept as given, so later changes to it change the targets.
        this.targets = targets;
    }

    public void setTargets(String target1, String target2)
    {
        this.target1 = target1;
        this.target2 = target2;
    }

    public void setTargets(HashSet<String> targets) { this.targets = targets; }

    /**
     * Converts the rssi of a target EPC into a percent and passes it to the listener.
     * @param epc epc of detected asset
     * @param rssi rssi related to epc
     * @param listener the function that will run when success
     */
    public void getPercentForEpc(String epc, String rssi, OnTagLocatedListener listener)
    {
        if(isTargetEpc(epc))
        {
            double rssiDouble = Double.parseDouble(rssi);
            // The RSSI maps linearly and is capped only at 100: -45 gives 50, -20 gives 100, -80
            // gives -20. rssi must parse as a number.
            double percent = Math.min((rssiDouble + ABS_MAX_RSSI) * RSSI_ADJUST_INDEX, 100);
            listener.OnSuccess(percent);
        }
    }

    public boolean isTargetEpc(String epc)
    {
        if (!Application.EPC_INFO.isValidEpc(epc)) return false;
        // An unset target is null and never equals a valid EPC.
        return (epc.equals(this.target1) || epc.equals(this.target2) || this.targets.contains(epc));
    }

    public interface OnTagLocatedListener
    {
        void OnSuccess(double percent);
    }
}
