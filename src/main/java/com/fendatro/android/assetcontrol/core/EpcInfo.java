/*
 * Checks scanned EPC strings against a header prefix that the license manager supplies once, at
 * construction.
 */
package com.fendatro.android.assetcontrol.core;

import android.content.Context;

import com.fendatro.android.assetcontrol.managers.LicenseManager;

public class EpcInfo {

    private final String epcHeader;

    public EpcInfo(Context context) {
        LicenseManager licenseManager = new LicenseManager( context );
        this.epcHeader = licenseManager.getEpcHeader();
    }



    public boolean isValidEpc(String epc){
        // A null or empty header accepts any EPC without reading it. Otherwise the EPC must start
        // with the header, and a null EPC would throw.
        return (this.epcHeader == null || this.epcHeader.isEmpty() || (epc.startsWith(this.epcHeader) && isValidEpcForAmesud(epc)));
    }

    private boolean isValidEpcForAmesud(String epc) {
        return true;
    }

    public String getEpcHeader() {
        return this.epcHeader;
    }
}
