/*
 * Shows configured bulbs sorted by name, with unconfigured Bluetooth connections as footer rows,
 * and swaps the list for a child setup screen when a row is picked. On resume it reloads the list,
 * writes the address of each unconfigured connection into the stored configuration, and turns
 * scanning on. Between onStart and onStop, event bus messages handled on the main thread trigger
 * list reloads. The setup child is held in one field; whether it is set decides isSelectable, the
 * title refresh through the activity, and collectSections. closeDetail first lets the child
 * consume a nested selection, and otherwise removes the child and shows the list again.
 */
package com.solvarel.android.app.fragment;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.solvarel.android.app.MainActivity;
import com.solvarel.android.app.R;
import com.solvarel.android.app.adapter.DeviceListAdapter;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.event.BulbConfiguredEvent;
import com.solvarel.android.app.event.BulbAddressEvent;
import com.solvarel.android.app.event.BulbDiscardedEvent;
import com.solvarel.android.app.event.SceneNameEvent;
import com.solvarel.android.app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BulbListFragment extends ListFragment implements Section {

    private View detailContainer;
    private ListView bulbList;
    private DeviceListAdapter bulbAdapter;
    private BulbSetupFragment detailFragment;

    public static BulbListFragment newInstance() {
        return new BulbListFragment();
    }

    /**
     * The changed flag makes saveConfiguration run once, and only if at least one address was
     * added. For example, two unconfigured connections give two adds and one save, and none gives
     * no save.
     */
    private void syncBulbs() {
        boolean changed = false;

        for (BluetoothGatt gatt : BulbManager.getInstance().getUnconfiguredGatts()) {
            BulbManager.getInstance().getConfig().addNewBulbToNoPrompt(gatt.getDevice().getAddress());
            changed = true;
        }

        if (changed) {
            BulbManager.getInstance().saveConfiguration();
        }
    }

    private void reloadBulbs() {
        // Sorts a new list so the configuration's own bulb collection keeps its order.
        ArrayList<MIMBulbConfig> items = new ArrayList<>(BulbManager.getInstance().getConfig().getBulbs());
        Collections.sort(items, MIMBulbConfig.NameComparator);

        // Configured bulbs go in the main rows and unconfigured connections in the footer;
        // notifyDataSetChanged makes the ListView redraw with both.
        bulbAdapter.setPrimaryItems(items);
        bulbAdapter.setFooterItems(BulbManager.getInstance().getUnconfiguredGatts());
        bulbAdapter.notifyDataSetChanged();
    }

    /**
     * Yes removes the bulb from the configuration and rebuilds the rows. No closes the swiped row
     * with animation so it springs back over its delete action.
     */
    private void confirmDeleteBulb(final SwipeLayout layout, final MIMBulbConfig config) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.bulb_delete))
                .setMessage(String.format(getString(R.string.bulb_delete_message), config.getName()))
                .setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BulbManager.getInstance().getConfig().remove(config);
                        reloadBulbs();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        layout.close(true);
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns false only when no setup child is showing. A child that is itself selectable gets
     * the save flag and stays open; otherwise the child is removed, the list is shown again and
     * the activity title is refreshed. The keyboard is hidden in every case.
     */
    private boolean closeDetail(boolean save) {
        boolean consumed = false;

        BitmapUtils.hideKeyboard(getActivity());

        if (detailFragment != null) {
            if (detailFragment.isSelectable()) {
                detailFragment.consumeSelection(save);
                consumed = true;
            } else {
                getChildFragmentManager().beginTransaction()
                        .remove(detailFragment)
                        .commit();

                detailFragment = null;
                detailContainer.setVisibility(View.GONE);
                bulbList.setVisibility(View.VISIBLE);

                consumed = true;
                ((MainActivity) getActivity()).updateTitle();
            }
        }

        return consumed;
    }

    /**
     * True while a setup child is shown, meaning this section has a selection that
     * consumeSelection can close.
     */
    @Override
    public boolean isSelectable() {
        return detailFragment != null;
    }

    @Override
    public String getTitle() {
        return BulbManager.getInstance().getContext().getString(R.string.title_section_setup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets this fragment take part in the activity's options menu.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_setup, container, false);

        detailContainer = root.findViewById(R.id.container);

        bulbList = (ListView) root.findViewById(android.R.id.list);

        bulbAdapter = new DeviceListAdapter(getContext());
        bulbList.setAdapter(bulbAdapter);

        // Delete requests and taps on configured bulbs come through this listener, and a
        // configured bulb's setup opens by its ident.
        bulbAdapter.setListener(new DeviceListAdapter.BulbSetupListener() {
            public void onDeleteRequested(SwipeLayout layout, MIMBulbConfig config) {
                confirmDeleteBulb(layout, config);
            }

            public void onBulbSelected(MIMBulbConfig config) {
                BulbSetupFragment.OnSetupCompleteListener cb = new BulbSetupFragment.OnSetupCompleteListener() {
                    public void onSetupComplete(Fragment fragment) {
                        // The identity check makes a callback from an older, replaced setup child
                        // unable to close the one currently shown.
                        if (detailFragment == fragment) {
                            closeDetail(false);
                        }
                    }
                };

                detailFragment = BulbSetupFragment.newInstance(config.getIdent(), cb);

                getChildFragmentManager().beginTransaction()
                        .add(R.id.container, detailFragment)
                        .commit();

                detailContainer.setVisibility(View.VISIBLE);
                bulbList.setVisibility(View.GONE);

                ((MainActivity) getActivity()).updateTitle();
            }
        });

        return root;
    }

    /**
     * Adds this section and then the child's sections, so the list runs from outermost to
     * innermost.
     */
    @Override
    public List<Section> collectSections(List<Section> sections) {
        sections.add(this);
        return detailFragment != null ? detailFragment.collectSections(sections) : sections;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Unconfigured connections open setup by their device address, in the same way onBulbSelected
     * opens configured bulbs.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        BulbSetupFragment.OnSetupCompleteListener cb = new BulbSetupFragment.OnSetupCompleteListener() {
            public void onSetupComplete(Fragment fragment) {
                if (detailFragment == fragment) {
                    closeDetail(false);
                }
            }
        };

        Object item = bulbAdapter.getItem(position);

        // Only bulbs that are not configured yet open the setup screen from here
        if (!(item instanceof MIMBulbConfig) && item instanceof BluetoothGatt) {
            detailFragment = BulbSetupFragment.newInstance(((BluetoothGatt) item).getDevice().getAddress(), cb);

            getChildFragmentManager().beginTransaction()
                    .add(R.id.container, detailFragment)
                    .commit();

            detailContainer.setVisibility(View.VISIBLE);
            bulbList.setVisibility(View.GONE);

            ((MainActivity) getActivity()).updateTitle();
        }
    }

    @Override
    public boolean consumeSelection(boolean save) {
        return closeDetail(save);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so events arrive only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded first and then the unconfigured connections are written to the
        // configuration.
        reloadBulbs();
        syncBulbs();

        // Scanning is switched on on each resume, so new bulbs can show up as footer rows.
        BulbManager.getInstance().getBluetoothManager().setScanEnabled(true);
    }

    /**
     * Runs on the main thread because reloadBulbs changes the adapter and the ListView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConfiguredEvent(BulbConfiguredEvent event) {
        reloadBulbs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConnectedEvent(BulbAddressEvent event) {
        reloadBulbs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDiscardedEvent(BulbDiscardedEvent event) {
        reloadBulbs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDisconnectedEvent(SceneNameEvent event) {
        reloadBulbs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop so no event reloads the list after the fragment stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
