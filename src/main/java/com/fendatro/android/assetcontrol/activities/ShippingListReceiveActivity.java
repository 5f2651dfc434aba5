package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.widget.Button;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.listitems.ShippingItem;

import java.util.List;

/**
 * Lists the shippings pending reception; picking one opens its reading, which counts the assets
 * read against the shipping's, and the confirmation uploads the reception.
 */
public class ShippingListReceiveActivity extends ShippingListSendActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((Button) findViewById(R.id.button_send)).setText(R.string.shipping_confirm_reception);
    }

    @Override
    protected List<ShippingItem> findShippings() {
        return shippingManager.getReceivePendings();
    }

    @Override
    protected boolean mustSelectLocation() {
        return false;
    }

    @Override
    protected POWER_LEVEL getReadingPower() {
        return Application.CONFIG_INFO.POWER_CONFIG.getPowerForReception();
    }
}
