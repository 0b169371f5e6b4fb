/*
 * Lists stored scenes, applies a tapped scene to the bulbs at the slider's brightness, and opens
 * an edit child fragment for an existing scene or for a new one from the menu. The brightness
 * slider stays disabled until a scene is tapped. After that, each release of the slider reapplies
 * selectedScene at the new level. The options menu is built only while no editor is showing.
 * openScene and closeDetail invalidate the menu so it is rebuilt, and they refresh the title
 * through MainActivity. Bulb events refresh the title and scene events reload the list.
 */
package com.solvarel.android.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.daimajia.swipe.SwipeLayout;
import com.solvarel.android.app.MainActivity;
import com.solvarel.android.app.R;
import com.solvarel.android.app.adapter.SceneAdapter;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMScene;
import com.solvarel.android.app.event.BulbConfiguredEvent;
import com.solvarel.android.app.event.BulbAddressEvent;
import com.solvarel.android.app.event.BulbDiscardedEvent;
import com.solvarel.android.app.event.SceneNameEvent;
import com.solvarel.android.app.event.SceneConfiguredEvent;
import com.solvarel.android.app.event.SceneDiscardedEvent;
import com.solvarel.android.app.util.BitmapUtils;
import com.solvarel.android.app.util.IconHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneListFragment extends ListFragment implements Section {

    /**
     * Log tag built from this instance, used when turning all bulbs off.
     */
    private final String tag = BitmapUtils.describe(this);

    private View detailContainer;
    private View sceneListLayout;
    private ListView sceneList;
    private SceneAdapter sceneAdapter;
    private SceneEditFragment detailFragment;
    /**
     * Last scene tapped in the list. It is null until the first tap, and applyBrightness does
     * nothing while it is null.
     */
    private MIMScene selectedScene;
    private SeekBar brightnessSlider;

    public static SceneListFragment newInstance() {
        return new SceneListFragment();
    }

    /**
     * Hands the adapter a copy of the stored scenes, so the adapter never holds the
     * configuration's own collection.
     */
    private void reloadScenes() {
        sceneAdapter.setScenes(new ArrayList<>(BulbManager.getInstance().getConfig().getScenes()));
    }

    /**
     * percent is the slider progress divided by 100, so progress 40 gives 0.4.
     */
    private void applyBrightness(float percent) {
        if (selectedScene != null) {
            BulbManager.getInstance().applySceneWithAlpha(selectedScene, percent);
        }
    }

    private void confirmDeleteScene(final SwipeLayout layout, final MIMScene scene) {
        // A scene with an empty name gets the message without a name, so no blank name is
        // formatted into the text.
        String message = scene.getName().length() > 0
                ? String.format(getString(R.string.scene_delete_message), scene.getName())
                : getString(R.string.scene_delete_message_noname);

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.scene_delete))
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes removes the scene and rebuilds the list. No closes the swiped row
                        // back over its delete action.
                        BulbManager.getInstance().getConfig().remove(scene);
                        reloadScenes();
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
     * A null scene passes a null ident, which is the path the create action uses for a new scene.
     * The callback closes the editor only if it is still the current child.
     */
    private void openScene(MIMScene scene) {
        SceneEditFragment.SceneEditCallback cb = new SceneEditFragment.SceneEditCallback() {
            public void onEditFinished(Fragment fragment) {
                if (detailFragment == fragment) {
                    closeDetail(false);
                }
            }
        };

        detailFragment = SceneEditFragment.newInstance(scene != null ? scene.getIdent() : null, cb);

        getChildFragmentManager().beginTransaction()
                .add(R.id.container, detailFragment)
                .commit();

        setDetailVisible(true);
        getActivity().invalidateOptionsMenu();

        ((MainActivity) getActivity()).updateTitle();
    }

    /**
     * Returns false only when no editor is showing. If the editor is selectable, the save flag
     * goes to it and it stays open. Otherwise the scene is saved first when save is true, then the
     * editor is removed, the list layout and menu come back, and the scenes are reloaded so edits
     * appear.
     */
    private boolean closeDetail(boolean save) {
        boolean consumed = false;

        BitmapUtils.hideKeyboard(getActivity());

        if (detailFragment != null) {
            if (detailFragment.isSelectable()) {
                detailFragment.consumeSelection(save);
                consumed = true;
            } else {
                if (save) detailFragment.saveScene();
                getChildFragmentManager().beginTransaction()
                        .remove(detailFragment)
                        .commit();

                detailFragment = null;
                setDetailVisible(false);
                getActivity().invalidateOptionsMenu();

                reloadScenes();

                consumed = true;
                ((MainActivity) getActivity()).updateTitle();
            }
        }

        return consumed;
    }

    /**
     * Switches the whole list layout, which holds the list and the slider, not only the ListView.
     */
    private void setDetailVisible(boolean visible) {
        detailContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        sceneListLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isSelectable() {
        return detailFragment != null;
    }

    @Override
    public String getTitle() {
        return BulbManager.getInstance().getContext().getString(R.string.title_section_scenes);
    }

    /**
     * The cast before dividing avoids integer division, so progress 75 gives 0.75 rather than 0.
     */
    public float getBrightness() {
        return (float) brightnessSlider.getProgress() / 100;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scenes, container, false);

        detailContainer = root.findViewById(R.id.container);
        sceneListLayout = root.findViewById(R.id.scene_list_layout);
        sceneList = (ListView) root.findViewById(android.R.id.list);

        sceneAdapter = new SceneAdapter(getContext(), new SceneAdapter.SceneActionListener() {
            public void onSceneDelete(SwipeLayout layout, MIMScene scene) {
                confirmDeleteScene(layout, scene);
            }

            public void onSceneClicked(MIMScene scene) {
                openScene(scene);
            }
        });

        sceneList.setAdapter(sceneAdapter);

        brightnessSlider = (SeekBar) root.findViewById(R.id.brightnessSlider);
        // Stays disabled until onListItemClick picks a scene.
        brightnessSlider.setEnabled(false);

        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Brightness is applied only when the drag ends, so one drag sends one update to the
            // bulbs instead of one per step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyBrightness((float) seekBar.getProgress() / 100);
            }
        });

        return root;
    }

    @Override
    public List<Section> collectSections(List<Section> sections) {
        sections.add(this);
        return detailFragment != null ? detailFragment.collectSections(sections) : sections;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added only while no editor is showing and the fragment is added and visible,
        // so the editor screen never shows the list's create and turn-off actions.
        if (detailFragment == null && isAdded() && !isHidden()) {
            inflater.inflate(R.menu.scenelist, menu);
            IconHelper.tintMenuIcons(menu, getResources().getColor(R.color.toolbar_tint_color));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        Object item = sceneAdapter.getItem(position);

        if (item instanceof MIMScene) {
            // Stores the tapped scene as selectedScene, applies it at the current slider level,
            // and then enables the slider for later changes.
            BulbManager.getInstance().applySceneWithAlpha(selectedScene = (MIMScene) item, getBrightness());
            brightnessSlider.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        // Create opens a blank editor and turn-off powers down every bulb, and both report the
        // item as handled. Any other id is passed to super, and its result is returned.
        switch (item.getItemId()) {
            case R.id.action_create_scene:
                openScene(null);
                break;
            case R.id.action_turn_off_all:
                Log.d(tag, "Turning off all bulbs...");
                BulbManager.getInstance().setAllBulbsPower(false);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public boolean consumeSelection(boolean save) {
        return closeDetail(save);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu participation is turned on here so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadScenes();
    }

    /**
     * A bulb change only refreshes the activity title; the scene list is not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConfiguredEvent(BulbConfiguredEvent event) {
        ((MainActivity) getActivity()).updateTitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConnectedEvent(BulbAddressEvent event) {
        ((MainActivity) getActivity()).updateTitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDiscardedEvent(BulbDiscardedEvent event) {
        ((MainActivity) getActivity()).updateTitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDisconnectedEvent(SceneNameEvent event) {
        ((MainActivity) getActivity()).updateTitle();
    }

    /**
     * A saved or discarded scene reloads the list, on the main thread because it touches the
     * adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSceneConfiguredEvent(SceneConfiguredEvent event) {
        reloadScenes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSceneDiscardedEvent(SceneDiscardedEvent event) {
        reloadScenes();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
