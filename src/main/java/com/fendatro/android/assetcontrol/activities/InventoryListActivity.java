/*
 * Shows the inventories the manager reports as pending or in process, with three totals (pending,
 * in process, finished) above the list. The manager is rebuilt and both the list and the totals
 * are refilled on every resume. Choosing a row passes its inventory id to the location selection
 * screen and closes this one; the menu opens the stock audit location selection instead.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.listitems.InventoryItem;
import com.fendatro.android.assetcontrol.managers.InventoryManager;

/**
 * Lists the pending and in-process inventories with the counters per inventory state. A tap opens
 * the location selection of that inventory; the menu starts a new stock audit.
 */
public class InventoryListActivity extends BaseSyncActivity {

    private InventoryManager inventoryManager;
    private ArrayAdapter<InventoryItem> adapter;
    /**
     * Total labels, filled in onResume from the manager's counts.
     */
    private TextView pendingTextView, inProcessTextView, finishedTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_list);

        pendingTextView = findViewById(R.id.inventory_list_pending_qty);
        inProcessTextView = findViewById(R.id.inventory_list_in_process_qty);
        finishedTextView = findViewById(R.id.inventory_list_finished_qty);

        // Each row binds the name, state and location of its inventory, reusing convertView when
        // one is given.
        adapter = new ArrayAdapter<InventoryItem>(this, R.layout.item_inventory) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_inventory, parent, false);
                InventoryItem item = getItem(position);
                ((TextView) view.findViewById(R.id.inventory_name)).setText(item.getName());
                ((TextView) view.findViewById(R.id.inventory_state)).setText(item.getState());
                ((TextView) view.findViewById(R.id.inventory_location)).setText(item.getLocation());
                return view;
            }
        };

        ListView listView = findViewById(R.id.list_inventories);
        // The empty view is shown when the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.inventory_list_empty));
        listView.setAdapter(adapter);
        // The next screen receives the id of the adapter item at the tapped position.
        listView.setOnItemClickListener((parent, view, position, id) ->
                goToLocationSelection(adapter.getItem(position).getId()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloaded on every resume, so an inventory finished or cancelled meanwhile leaves the list.
        inventoryManager = new InventoryManager(this);

        // Cleared before adding, so a repeated resume does not duplicate rows.
        adapter.clear();
        adapter.addAll(inventoryManager.getPendingOrInProcessInventories());

        // Each count is converted to text, for example 3 becomes "3". Passing a number to setText
        // directly would be taken as a string resource id.
        pendingTextView.setText(String.valueOf(inventoryManager.getPendingQty()));
        inProcessTextView.setText(String.valueOf(inventoryManager.getInProcessQty()));
        finishedTextView.setText(String.valueOf(inventoryManager.getFinishedQty()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_new_stock_audit) {
            // The selection screen creates the new stock audit inventory itself.
            startActivity(new Intent(this, AmesudLocationSelectionActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goToLocationSelection(long inventoryId) {
        Intent intent = new Intent(this, LocationSelectionActivity.class);
        // The id travels as a long extra under the key inventoryId.
        intent.putExtra("inventoryId", inventoryId);
        startActivity(intent);

        // Back from the selection screen opens a new list, so this one is not kept.
        finish();
    }
}
