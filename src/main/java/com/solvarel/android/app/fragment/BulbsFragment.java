/*
 * Lists the configured bulbs sorted by name. Tapping a connected bulb opens a ColorPickerFragment
 * for it as a child fragment, and its detail container takes the place of the list on screen.
 * configFragment holds the open detail and drives isSelectable, collectSections (which appends the
 * detail's sections after this one) and consumeSelection, which either closes the detail or hands
 * the request to it. While started, the fragment is registered on the default EventBus, and each
 * of its four subscribed event types triggers a full list reload.
 */
package com.solvarel.android.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvarel.android.app.MainActivity;
import com.solvarel.android.app.R;
import com.solvarel.android.app.adapter.BulbListAdapter;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.event.BulbAddressEvent;
import com.solvarel.android.app.event.BulbConfiguredEvent;
import com.solvarel.android.app.event.BulbDiscardedEvent;
import com.solvarel.android.app.event.SceneNameEvent;
import com.solvarel.android.app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BulbsFragment extends ListFragment implements Section {

    private BulbListAdapter bulbAdapter;
    private ListView bulbListView;
    private View bulbListLayout;
    private View detailContainer;

    /**
     * Non-null exactly while a detail fragment is shown; showConfig and closeDetail keep it in
     * step with the container's visibility.
     */
    private BulbConfigSection configFragment;

    public static BulbsFragment newInstance() {
        return new BulbsFragment();
    }

    private void reloadBulbs() {
        // The configuration's bulbs are copied before sorting, so the stored list keeps its own
        // order.
        List<MIMBulbConfig> bulbs = new ArrayList<>(BulbManager.getInstance().getConfig().getBulbs());
        Collections.sort(bulbs, MIMBulbConfig.NameComparator);
        bulbAdapter.setBulbs(bulbs);
    }

    private void showConfig(MIMBulbConfig bulbConfig) {
        // Closes the detail only if the reporting fragment is still the current one, so a late
        // callback from an earlier picker is ignored; false marks the close as not started by the
        // user.
        final BulbUnavailableListener unavailableListener = new BulbUnavailableListener() {
            @Override
            public void onBulbUnavailable(Fragment fragment, MIMBulbConfig config) {
                if (configFragment == fragment) {
                    closeDetail(false);
                }
            }
        };
        configFragment = ColorPickerFragment.newInstance(bulbConfig.getIdent(), unavailableListener);
        getChildFragmentManager().beginTransaction()
                .add(R.id.container, (Fragment) configFragment)
                .commit();

        setDetailVisible(true);

        ((MainActivity) getActivity()).updateTitle();
    }

    private void setDetailVisible(boolean visible) {
        detailContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        bulbListLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the keyboard first, then returns false if no detail is open. A selectable detail gets
     * the request and stays open, returning true. Otherwise the child fragment is removed, the
     * list is shown again and the title refreshed.
     */
    private boolean closeDetail(boolean byUser) {
        BitmapUtils.hideKeyboard(getActivity());

        if (configFragment == null) {
            return false;

        } else if (configFragment.isSelectable()) {
            configFragment.consumeSelection(byUser);
            return true;

        } else {
        /* Detach Detail Config Fragment */
            getChildFragmentManager().beginTransaction()
                    .remove((Fragment) configFragment)
                    .commit();

        }

        configFragment = null;

        setDetailVisible(false);

        ((MainActivity) getActivity()).updateTitle();

        return true;
    }

    @Override
    public boolean isSelectable() {
        // True only while a detail fragment is open.
        return configFragment != null;
    }

    @Override
    public String getTitle() {
        Context context = BulbManager.getInstance().getContext();
        return context.getString(R.string.title_section_bulbs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View window = inflater.inflate(R.layout.fragment_bulbs, container, false);

        detailContainer = window.findViewById(R.id.container);

        bulbListLayout = window.findViewById(R.id.bulb_list_layout);
        bulbListView = (ListView) window.findViewById(android.R.id.list);
        bulbAdapter = new BulbListAdapter(getContext());

        bulbListView.setAdapter(bulbAdapter);

        reloadBulbs();

        return window;
    }

    @Override
    public List<Section> collectSections(List<Section> sections) {
        sections.add(this);
        if (configFragment != null) {
            // With a picker open, the list becomes this fragment followed by whatever the picker
            // adds.
            sections = configFragment.collectSections(sections);
        }

        return sections;
    }

    @Override
    public boolean consumeSelection(boolean byUser) {
        return closeDetail(byUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here picks up changes made while the fragment was stopped and unregistered
        // from the bus, when no events reached it.
        reloadBulbs();
    }

    @Override
    public void onStop() {
        // Balances the registration done in onStart(). The event handlers all reload the list on
        // the main thread.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);

        final Object item = bulbAdapter.getItem(position);
        if (item instanceof MIMBulbConfig) {
            final MIMBulbConfig bulbConfig = (MIMBulbConfig) item;

            // A tap on a bulb that is not connected does nothing; only connected bulbs open the
            // picker.
            if (BulbManager.getInstance().getBulbState(bulbConfig.getIdent()).isConnected()) {
                showConfig(bulbConfig);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each handler ignores the event object; the parameter type alone decides which posts cause a
     * reload.
     */
    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConfiguredEvent(BulbConfiguredEvent event) {
        reloadBulbs();
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConnectedEvent(BulbAddressEvent event) {
        reloadBulbs();
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDiscardedEvent(BulbDiscardedEvent event) {
        reloadBulbs();
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDisconnectedEvent(SceneNameEvent event) {
        reloadBulbs();
    }
}
