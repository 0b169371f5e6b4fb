/*
 * Lets the user name a bulb and choose its BulbType, then stores that configuration. onCreate
 * reads the ident from the arguments, and loadBulb resolves a MIMBulbConfig in order: the stored
 * configuration, then the manager for a connected bulb, then a new config for that connection.
 * onCreateView builds the type list adapter from that config, and the adapter holds the edited
 * name and type. The save menu item runs saveBulb and, on success, notifies the listener. loadBulb
 * must run in onCreate before onCreateView, which returns no view when the config is still null.
 */
package com.solvarel.android.app.fragment;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.solvarel.android.app.R;
import com.solvarel.android.app.adapter.BulbSetupAdapter;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMColorPickerType;
import com.solvarel.android.app.util.IconHelper;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

public class BulbSetupFragment extends ListFragment implements BulbConfigSection {

    private BulbType selectedType;
    private MIMBulbConfig bulbConfig;

    /**
     * Set only by newInstance and may be null, so every call site checks it first.
     */
    private OnSetupCompleteListener listener;

    private ListView typeListView;
    private BulbSetupAdapter typeAdapter;

    private View.OnClickListener radioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final boolean checked = ((RadioButton) view).isChecked();
            if (!checked) {
            }
        }
    };

    /**
     * Called both after a successful save and when the bulb cannot be loaded at all; the fragment
     * passes itself.
     */
    public interface OnSetupCompleteListener {
        void onSetupComplete(Fragment fragment);
    }

    /**
     * The ident travels in the arguments bundle under ARG_BULB_IDENT and is read back in onCreate(). The
     * listener is kept only in a field, so a fragment that the system recreated has none.
     */
    public static BulbSetupFragment newInstance(String ident, OnSetupCompleteListener listener) {
        BulbSetupFragment fragment = new BulbSetupFragment();
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putString("ARG_BULB_IDENT", ident);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * On return, bulbConfig is null only when the ident is absent from the stored configuration
     * and no connected GATT exists for it.
     */
    private void loadBulb(String ident) {
        final BulbManager manager = BulbManager.getInstance();

        // the config may already be known
        bulbConfig = manager.getConfig().getBulbConfig(ident);

        // if not, the bulb has to be connected
        if (bulbConfig == null) {

            final BluetoothGatt gatt = manager.getBluetoothManager().getConnectedGatt(ident);
            if (gatt != null) {

                // the manager may hold a config for this bulb
                bulbConfig = BulbManager.getInstance().getBulbConfig(ident);

                // new unknown bulb - create a new config
                if (bulbConfig == null) {
                    // A connected bulb that neither source knows gets a fresh config built from
                    // its GATT, with the default color and the RGB picker; saveBulb sets its name
                    // and type later.
                    bulbConfig = new MIMBulbConfig(gatt);
                    bulbConfig.setColor(MIMColor.DEFAULT);
                    bulbConfig.setPickerType(MIMColorPickerType.RGB);
                }
            } else {
                // bulb is neither configured nor connected
                Toast.makeText(getContext(), R.string.error_bulb_cannot_be_configured_as_not_known,
                        Toast.LENGTH_LONG).show();
                // Neither configured nor connected: the caller, if any, is told setup is finished,
                // and bulbConfig stays null.
                if (listener != null) {
                    listener.onSetupComplete(this);
                }
            }
        }
    }

    /**
     * Returns false without touching the config when the trimmed name is empty (for example "  "
     * trims to "") or no type is chosen. Needs onCreateView to have run, since both typeAdapter
     * and bulbConfig are dereferenced here.
     */
    public boolean saveBulb() {

        final String name = (typeAdapter.getName() != null)
                ? typeAdapter.getName().trim() : "";

        if (name.length() == 0) {
            return false;
        }

        if (typeAdapter.getType() == null) {
            return false;
        }

        bulbConfig.setName(name);
        bulbConfig.setType(typeAdapter.getType());

        // Set the type's default picker
        bulbConfig.setPickerType(bulbConfig.getType().getDefaultPicker());

        // This will add/update/save bulb configuration
        BulbManager.getInstance().getConfig().addOrUpdate(bulbConfig);
        // Called after addOrUpdate, so the saved configuration includes this bulb.
        BulbManager.getInstance().saveConfiguration();

        return true;
    }

    @Override
    public MIMBulbConfig getBulbConfig() {
        return bulbConfig;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getTitle() {
        Context context = BulbManager.getInstance().getContext();
        return context.getString(R.string.title_section_setup_bulb);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The options menu is requested even on the path that returns no view.
        setHasOptionsMenu(true);

        // A bulb that could not be loaded was already handed back to the listener: no view.
        if (bulbConfig == null) {
            return null;
        }

        View window = inflater.inflate(R.layout.fragment_bulb_setup, container, false);
        selectedType = bulbConfig.getType();

        /* Fill Bulb Type list */
        typeListView = (ListView) window.findViewById(android.R.id.list);
        List<BulbType> bulbTypes = Arrays.asList(BulbType.values());
        // The adapter gets the config and every BulbType value in declaration order; saveBulb
        // later reads the name and type back from it.
        typeAdapter = new BulbSetupAdapter(getContext(), bulbConfig, bulbTypes);
        typeListView.setAdapter(typeAdapter);

        return window;
    }

    @Override
    public List<Section> collectSections(List<Section> sections) {
        sections.add(this);
        return sections;
    }

    @Override
    public boolean consumeSelection(boolean byUser) {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments bundle, loadBulb is skipped and bulbConfig stays null, so onCreateView
        // returns null.
        Bundle args = getArguments();
        if (args != null) {
            String ident = args.getString("ARG_BULB_IDENT");
            if (ident != null) {
                loadBulb(ident);
            } else {
                // A missing ident fails a JUnit assertion, which throws AssertionFailedError at
                // runtime.
                Assert.assertTrue("BT address not passed as argument!", false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bulbedit, menu);
        // Menu icons are tinted with the toolbar tint color, read through Resources.getColor(int).
        IconHelper.tintMenuIcons(menu, getResources().getColor(R.color.toolbar_tint_color));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);

        // Only rows holding a BulbType change the chosen type; any other item is ignored.
        final Object item = typeAdapter.getItem(position);
        if (item instanceof BulbType) {
            typeAdapter.setType((BulbType) item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save_scene:
                // If validation fails, the item returns false, leaving the fragment open and the
                // listener not called; other item ids go to the superclass.
                if (saveBulb()) {
                    if (listener != null) {
                        listener.onSetupComplete(this);
                    }
                    return true;
                }

                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
