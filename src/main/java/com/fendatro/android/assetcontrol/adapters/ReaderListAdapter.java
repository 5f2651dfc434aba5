/*
 * Fills each row of the readers list from a ConnectableDevice, using the layout resource passed
 * in. A recycled view is rebound and a new one is inflated only when none is given. Missing model
 * or serial values show as empty text. The connected marker is hidden, not left blank, when the
 * reader is not connected.
 */
package com.fendatro.android.assetcontrol.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.devices.ConnectableDevice;

import java.util.ArrayList;

/**
 * Rows of the readers list: name, model and serial, and whether the reader is connected.
 */
public class ReaderListAdapter extends ArrayAdapter<ConnectableDevice> {

    /**
     * Kept because getView is overridden and inflates its rows itself.
     */
    private final int resource;

    public ReaderListAdapter(Context context, int resource, ArrayList<ConnectableDevice> readers) {
        super(context, resource, readers);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view holder is used, so the three view lookups run on every bind.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        ConnectableDevice reader = getItem(position);

        ((TextView) view.findViewById(R.id.reader_name)).setText(reader.getName());
        // A null model or serial becomes "". With no model and serial "123", the text " 123" trims
        // to "123"; with both null it is empty.
        String model = reader.getModel() != null ? reader.getModel() : "";
        String serial = reader.getSerial() != null ? reader.getSerial() : "";
        ((TextView) view.findViewById(R.id.reader_detail)).setText((model + " " + serial).trim());
        // GONE rather than INVISIBLE, so the marker takes no space in rows of readers that are not
        // connected.
        view.findViewById(R.id.reader_connected).setVisibility(reader.isConnected() ? View.VISIBLE : View.GONE);
        return view;
    }
}
