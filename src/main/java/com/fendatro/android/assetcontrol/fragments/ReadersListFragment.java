/*
 * Lists the reader devices reported by Application.DEVICE_HANDLER and starts a background
 * DeviceConnectTask when the user taps a reader that is not already the connected one. Connection
 * callbacks such as bluetoothDeviceConnected, bluetoothDeviceDisConnected,
 * bluetoothDeviceConnFailed and capabilitiesReceivedforDevice update the matching list item and
 * redraw the adapter, while paired and unpaired callbacks add or remove items and switch between
 * the list and its empty view. Only one connect task can run at a time: a new one starts when the
 * field is null or the previous task was cancelled through cancelConnectTask. The static
 * PasswordDialog.isDialogShowing flag carries a pending password prompt across pauses, so onResume
 * can show it again with the last listener.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.BaseReceiverActivity;
import com.fendatro.android.assetcontrol.adapters.ReaderListAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.devices.ConnectableDevice;
import com.fendatro.android.assetcontrol.dialogs.CustomProgressDialog;
import com.fendatro.android.assetcontrol.dialogs.PasswordDialog;
import com.fendatro.android.assetcontrol.tasks.DeviceConnectTask;

import java.util.ArrayList;

/**
 * This fragment will contain a list view to hold the list of reader devices.
 *
 */
public class ReadersListFragment extends Fragment implements DeviceConnectTask.DeviceConnectionHandler {

    /**
     * Boolean argument key; when true and exactly one reader is available, onActivityCreated
     * connects to it without waiting for a tap.
     */
    public static final String PARAM_AUTO_CONNECT = "autoConnect";

    private TextView tv_emptyView;
    private ReaderListAdapter readerListAdapter;
    private CustomProgressDialog progressDialog;

    /**
     * Kept together with its listener so the dialog can be rebuilt in onResume after onPause
     * dismissed it.
     */
    private PasswordDialog passwordDialog;
    private PasswordDialog.PasswordObtainedListener
        passwordObtainedListener;

    /**
     * Stays non-null after cancellation; connectToReader treats a cancelled task as free and
     * replaces it.
     */
    private DeviceConnectTask deviceConnectTask;

    private ListView pairedListView;

    /**
     * Backing list handed to ReaderListAdapter; it is cleared and refilled from DEVICE_HANDLER
     * each time onActivityCreated runs.
     */
    private ArrayList<ConnectableDevice> readersList = new ArrayList<ConnectableDevice>();

    private AdapterView.OnItemClickListener mDeviceClickListener = (parent, view, position,
                                                                     id) -> checkAndConnectToReader(position);

    /**
     * This method will connect to a reader on user click of reader list item,
     * unless it is already the connected device.
     *
     * @param position position of the item in the list view.
     */
    private void checkAndConnectToReader(int position) {

        // Looked up by list position, so this depends on the adapter order matching what was
        // displayed when the user tapped.
        ConnectableDevice item = readerListAdapter.getItem(position);

        // Tapping the already connected reader does nothing; any other reader, or any reader while
        // nothing is connected, starts a connection attempt.
        if (Application.CONNECTED_DEVICE == null) {
            connectToReader(position, item);
        } else {
            if (!Application.CONNECTED_DEVICE.equals(item)) {
                connectToReader(position, item);
            }
        }
    }

    private void connectToReader(int position, ConnectableDevice item) {

        if (Application.DEVICE_HANDLER.canConnect()) {

            // A task that finished without being cancelled still blocks new attempts, so
            // cancelConnectTask (called directly, on connection failure, or on a disconnect of the
            // connecting device) must run before another connection can start.
            if (deviceConnectTask == null || deviceConnectTask.isCancelled()) {

                Application.IS_CONNECTION_REQUESTED = true;

                // Created here but not shown here; DeviceConnectTask reaches it through
                // getProgressDialog, and cancelConnectTask dismisses it.
                progressDialog = new CustomProgressDialog(getActivity(),
                    getResources().getString(R.string.connecting_with) + " " + item.getName());

                deviceConnectTask = new DeviceConnectTask(ReadersListFragment.this, item);
                // The thread-pool executor lets the connection run in parallel with other
                // AsyncTasks instead of queuing behind them on the default serial executor.
                deviceConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        } else {

            if (getActivity() != null) {
                // Bluetooth is disabled.
                Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.error_bluetooth_disabled), Toast.LENGTH_SHORT)
                    .show();
            }

            // Clears the checked state the tap left on the row, since no connection was started.
            pairedListView.setItemChecked(position, false);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_readers_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setIcon(R.drawable.dl_rdl);
                actionBar.setTitle(R.string.title_readers_list);
            }

            // Clearing first prevents duplicates when the view is recreated but the fragment
            // instance, and so this list, is kept.
            readersList.clear();
            readersList.addAll(Application.DEVICE_HANDLER.getAvailableDevices());

            // Build list adapter with data
            readerListAdapter = new ReaderListAdapter(activity,
                R.layout.item_reader, readersList);

            pairedListView = activity.findViewById(R.id.bondedReadersList);
            tv_emptyView = activity.findViewById(R.id.empty);

            // An empty list gets only the empty view and no adapter; bluetoothDevicePaired
            // attaches the adapter later when the first device arrives.
            if (readerListAdapter.getCount() == 0) {
                pairedListView.setEmptyView(tv_emptyView);
            } else {
                pairedListView.setAdapter(readerListAdapter);
            }

            pairedListView.setOnItemClickListener(mDeviceClickListener);

            Bundle bundle = getArguments();
            if (bundle != null) {
                boolean autoConnect = bundle.getBoolean(PARAM_AUTO_CONNECT, false);
                // Auto-connect only happens when there is no choice to make, always at position 0.
                if (autoConnect && readersList.size() == 1) {
                    checkAndConnectToReader(0);
                }
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // The flag is set by onPause, by a disconnect, or by showPasswordDialog while the activity
        // was hidden; reopening here uses the listener stored by the last showPasswordDialog call.
        if (PasswordDialog.isDialogShowing) {
            if (passwordDialog == null ||
                !passwordDialog.isShowing()) {

                showPasswordDialog(passwordObtainedListener);
            }
        }

    }


    @Override
    public void onPause() {

        super.onPause();

        if (passwordDialog != null) {
            if (passwordDialog.isShowing()) {

                // Recorded before dismissing so onResume knows to show the prompt again instead of
                // losing it.
                PasswordDialog.isDialogShowing = true;

                passwordDialog.dismiss();
            }
        }

    }

    public void bluetoothDevicePaired(ConnectableDevice connectedDevice) {

        if (readerListAdapter != null && connectedDevice != null) {

            // Mirrors onActivityCreated: a list that started empty has no adapter set, so the
            // first paired device hides the empty view and attaches the adapter before adding.
            if (readerListAdapter.getCount() == 0) {
                tv_emptyView.setVisibility(View.GONE);
                pairedListView.setAdapter(readerListAdapter);
            }

            readerListAdapter.add(connectedDevice);
            readerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Method will be called when a reader is connected. It will mark the
     * reader item as connected.
     *
     * @param connectedDevice device with which
     *                        connection is established.
     */
    public void bluetoothDeviceConnected(ConnectableDevice connectedDevice) {

        if (connectedDevice != null) {
            changeTextStyle(connectedDevice, true);
        }
    }

    /**
     * Method will be called when a reader is disconnected. It will mark the
     * reader item as disconnected.
     *
     * @param connectedDevice device which is
     *                        disconnected.
     */
    public void bluetoothDeviceDisConnected(ConnectableDevice connectedDevice) {

        // Cancels the running connect attempt only when the disconnected device has the same name
        // as the one being connected, compared without regard to case.
        if (connectedDevice != null && deviceConnectTask != null && !deviceConnectTask.isCancelled()) {
            if (deviceConnectTask.getConnectingDevice().getName().
                equalsIgnoreCase(connectedDevice.getName())) {
                cancelConnectTask();
            }
        }

        if (passwordDialog != null) {
            if (passwordDialog.isShowing()) {

                // Disconnecting closes any open password prompt, but the flag makes onResume show
                // it again.
                PasswordDialog.isDialogShowing = true;

                passwordDialog.dismiss();
            }
        }

        if (connectedDevice != null) {
            changeTextStyle(connectedDevice, false);
        }
    }

    /**
     * Method will be invoked when connection gets fail with device. It will
     * cancel the connect task.
     *
     * @param connectedDevice device
     */
    public void bluetoothDeviceConnFailed(ConnectableDevice connectedDevice) {

        // Always cancels, even when connectedDevice is null, so a failed attempt releases the
        // single-task slot for the next tap.
        cancelConnectTask();

        if (connectedDevice != null) {
            changeTextStyle(connectedDevice, false);
        }

    }

    public void bluetoothDeviceUnPaired(ConnectableDevice pairedDevice) {

        if (readerListAdapter != null && pairedDevice != null) {

            readerListAdapter.remove(pairedDevice);
            // Once the last device is removed the list falls back to the empty view.
            if (readerListAdapter.getCount() == 0) {
                pairedListView.setEmptyView(tv_emptyView);
            }

            readerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method will update the reader item in list based on
     * connected status.
     *
     * @param connectedDevice instance.
     * @param isConnected     flag value for connection status.
     */
    private void changeTextStyle(ConnectableDevice connectedDevice,
                                 boolean isConnected) {
        // A negative index means the device is not in the list, and nothing changes; matching uses
        // the adapter's position lookup rather than object identity alone.
        int index = readerListAdapter.getPosition(connectedDevice);
        if (index >= 0) {
            ConnectableDevice item = readerListAdapter.getItem(index);
            if (item != null) {
                if (isConnected) {
                    item.setConnected(true);
                } else {
                    // Model and serial are cleared on disconnect so stale details from the
                    // previous session are not shown; capabilitiesReceivedforDevice fills them
                    // again after the next connection.
                    item.setModel("");
                    item.setSerial("");
                    item.setConnected(false);
                }
                readerListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * This method will be invoked by connected device in case anyone of
     * capabilities received.
     */
    public void capabilitiesReceivedforDevice() {

        if (getActivity() != null) {

            // The adapter and its views are only touched on the UI thread, because this method can
            // be called from whichever thread delivers the device's capabilities.
            getActivity().runOnUiThread(() -> {

                if (readerListAdapter.getPosition(Application.CONNECTED_DEVICE) >= 0) {

                    // The list item may be a separate object matched by position lookup, so model
                    // and serial are copied from CONNECTED_DEVICE onto it before redrawing.
                    ConnectableDevice item = readerListAdapter.getItem(
                        readerListAdapter.getPosition(Application.CONNECTED_DEVICE));

                    if (item != null) {
                        item.setModel(Application.CONNECTED_DEVICE.getModel());
                        item.setSerial(Application.CONNECTED_DEVICE
                            .getSerial());
                        item.setConnected(true);
                    }
                    readerListAdapter.notifyDataSetChanged();
                }
            });
        }

    }

    public void showPasswordDialog(PasswordDialog.PasswordObtainedListener listener) {

        passwordObtainedListener = listener;

        // The dialog is shown only when the host is a BaseReceiverActivity that reports itself
        // visible; otherwise the request is parked in the static flag for onResume.
        if ((getActivity() instanceof BaseReceiverActivity) &&
            ((BaseReceiverActivity) getActivity()).isActivityVisible) {

            passwordDialog = new PasswordDialog(getContext(), passwordObtainedListener);
            passwordDialog.show();

        } else {
            PasswordDialog.isDialogShowing = true;
        }

    }

    @Override
    public CustomProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Method cancels the device connection task if the task is not null.
     */
    @Override
    public void cancelConnectTask() {
        // Dismisses the progress dialog first so it is not left on screen, then calls
        // cancel(true), which may interrupt the task's background thread; the field is kept, and
        // its cancelled state lets connectToReader start a new task.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (deviceConnectTask != null) {
            deviceConnectTask.cancel(true);
        }
    }

}
