/*
 * Builds ArrayAdapters for spinners whose items implement HierarchyEntity, showing each item's
 * full name in one TextView layout for both the closed spinner and its dropdown.
 */
package com.fendatro.android.assetcontrol.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.interfaces.HierarchyEntity;

import java.util.List;

public class SpinnerHelper {

    private static View getDropdownItem(Context context, View convertView, ViewGroup parent, String description) {
        // Reuses the recycled view when one is given, which must be a TextView, and inflates the
        // custom item layout only otherwise.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context)
                    .inflate(R.layout.simple_spinner_dropdown_custom_item, parent, false);
        }
        view.setText(description);
        return view;
    }

    public static <T> ArrayAdapter<T> getHierarchyArrayAdapter(Context context, List<T> list) {
        return new ArrayAdapter<T>(context, R.layout.simple_spinner_dropdown_custom_item, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast requires every list element to be a HierarchyEntity, or a
                // ClassCastException is thrown when that row is drawn; the text is read by
                // position from the list passed in.
                String fullName = ((HierarchyEntity) list.get(position)).getFullname();
                return getDropdownItem(context, convertView, parent, fullName);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                String fullName = ((HierarchyEntity) list.get(position)).getFullname();
                return getDropdownItem(context, convertView, parent, fullName);
            }
        };
    }
}
