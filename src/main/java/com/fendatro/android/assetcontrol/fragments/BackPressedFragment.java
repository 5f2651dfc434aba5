package com.fendatro.android.assetcontrol.fragments;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;

/**
 * Settings fragment that handles the back key itself: SettingsDetailActivity passes Back to
 * onBackPressed, and the fragment calls back into the activity when it is done.
 */
public abstract class BackPressedFragment extends Fragment {

    protected AppCompatActivity activity;

    /**
     * Called by the host activity when Back is pressed while this fragment is shown.
     */
    public abstract void onBackPressed();

    /**
     * Finds a view in this fragment's layout.
     */
    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    /**
     * Shows the row when the account may use any of the modules and hides it otherwise.
     */
    protected void enableField(SYSTEM_MODULE[] modules, int textId, int spinnerId) {
        boolean enabled = false;
        for (SYSTEM_MODULE module : modules) {
            enabled |= Application.PERMISSIONS.hasPermission(module);
        }
        setVisible(enabled, textId, spinnerId);
    }

    /**
     * Shows the row and its divider when the account may use the module and hides them otherwise.
     */
    protected void enableField(SYSTEM_MODULE module, int dividerId, int textId, int spinnerId) {
        setVisible(Application.PERMISSIONS.hasPermission(module), dividerId, textId, spinnerId);
    }

    private void setVisible(boolean visible, int... ids) {
        for (int id : ids) {
            findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
