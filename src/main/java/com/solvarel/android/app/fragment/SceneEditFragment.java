/*
 * Edits one lighting scene and sends each change to the bulbs at once through
 * BulbManager.applyScene. onCreate loads a clone of a stored scene or builds a new one, and
 * onCreateView builds the name field, image, color picker, brightness slider, sync switch and one
 * cell per bulb. The save menu item calls saveScene, which writes the scene into the stored config
 * and then reports to the callback. Tapping a bulb cell outside sync mode opens a per-bulb editor
 * fragment in place of the scroll view, and closeBulbEditor copies that bulb's config back. Image
 * picking runs through a permission check, a source dialog and an ImageChooserManager whose result
 * comes back in onActivityResult, while EventBus events between onStart and onStop refresh the
 * bulb cells.
 */
package com.solvarel.android.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenImages;
import com.kbeanie.imagechooser.api.ImageChooserBuilder;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.solvarel.android.app.MainActivity;
import com.solvarel.android.app.R;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMColorPickerType;
import com.solvarel.android.app.data.MIMScene;
import com.solvarel.android.app.event.BulbAddressEvent;
import com.solvarel.android.app.event.BulbConfiguredEvent;
import com.solvarel.android.app.event.BulbDiscardedEvent;
import com.solvarel.android.app.event.SceneNameEvent;
import com.solvarel.android.app.util.BitmapUtils;
import com.solvarel.android.app.util.IconHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneEditFragment extends Fragment implements Section {

    /**
     * Path returned by the chooser's choose call, kept so recreateImageChooser can reinitialize a
     * new chooser with it.
     */
    private String chosenFilePath;
    private static final String ARG_SCENE_IDENT = "ARG_SCENE_IDENT";
    private ColorPicker colorPicker;
    private LinearLayout bulbsContainer;
    private Switch syncSwitch;
    private ImageView sceneImage;
    private View pickImageButton;
    private SeekBar brightnessBar;
    /**
     * Set once a picked image is shown; saveScene scales and stores the image only while this is
     * true.
     */
    private boolean imageChanged;
    /**
     * The open per-bulb editor, or null. While it is set, isSelectable returns true and
     * collectSections extends the chain with its sections.
     */
    private BulbConfigSection bulbEditor;
    private View editorContainer;
    private ScrollView scrollView;
    private View brightnessIncreaseView;
    /**
     * Set only by newInstance and not kept in the arguments, so a fragment the system recreates
     * has no callback.
     */
    private SceneEditCallback callback;
    /**
     * Working copy that every control edits. It is null when onCreate found no scene, and then
     * onCreateView builds no view.
     */
    private MIMScene scene;
    private TextView nameField;
    /**
     * True when no scene ident was passed, which makes getTitle show the create title.
     */
    private boolean creatingNewScene;
    /**
     * Chooser type of the last launch, reused by recreateImageChooser.
     */
    private int chooserType;
    private ImageChooserManager imageChooser;
    /**
     * Built in pickSceneImage and given to every chooser that is created, including a recreated
     * one.
     */
    private ImageChooserListener chooserListener;

    /**
     * Uses the slider value as alpha, for example progress 40 gives 0.4. Only bulbs shown in the
     * scene and the scene color get it, so hidden bulbs keep their old alpha. The whole scene is
     * then sent to the bulbs.
     */
    private void applyAlphaToScene() {

        float alpha = getBrightness();

        for (MIMBulbConfig bulbConfig : scene.getBulbs()) {
            if (bulbConfig.isShowInScene()) {
                MIMColor color = bulbConfig.getColor();
                color.setAlpha(alpha);
            }
        }

        MIMColor sceneColor = scene.getSceneColor();
        if (sceneColor != null) {
            sceneColor.setAlpha(alpha);
        }

        BulbManager.getInstance().applyScene(scene);
    }

    /**
     * Rebinds the cells that already exist, by position, without adding or removing any. It sorts
     * by name the same way populateBulbCells does, so that cell i is matched with config i.
     */
    private void refreshBulbCells() {

        Collection<MIMBulbConfig> bulbs = scene.getBulbs();
        List<MIMBulbConfig> list = new ArrayList<>(bulbs.size());
        list.addAll(bulbs);
        Collections.sort(list, MIMBulbConfig.NameComparator);
        for (int i = 0; i < bulbsContainer.getChildCount(); i++) {
            View cell = bulbsContainer.getChildAt(i);
            MIMBulbConfig bulbConfig = list.get(i);
            bindBulbCell(cell, bulbConfig);
        }
    }

    /**
     * BulbManager picks the drawable for this scene; the result is shown as is.
     */
    private void refreshSceneImage() {

        Drawable img = BulbManager.getInstance().getSceneDrawable(scene);

        sceneImage.setImageDrawable(img);
    }

    // 291 and 294 are the two chooser types offered by the image source dialog
    private void launchCameraChooser() {

        // Stored before choose so that a chooser rebuilt in onActivityResult uses the same type.
        chooserType = 291;

        imageChooser = new ImageChooserManager(
                SceneEditFragment.this,
                291, true);

        Bundle bundle = new Bundle();
        // Asks for a single image, so the listener handles one ChosenImage.
        bundle.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        imageChooser.setExtras(bundle);

        imageChooser.setImageChooserListener(chooserListener);
        // Only the camera path asks for a capture file before choosing; the gallery path goes
        // straight to choose.
        imageChooser.pickCaptureFile();
        try {
            // Any exception is only logged. The chooser is then left without a result, and
            // chosenFilePath keeps its old value.
            chosenFilePath = imageChooser.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchGalleryChooser() {

        chooserType = 294;

        imageChooser = new ImageChooserManager(
                SceneEditFragment.this,
                294, true);

        imageChooser.setImageChooserListener(chooserListener);
        try {
            chosenFilePath = imageChooser.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rebuilds the chooser from the saved type and path when a result arrives without one
    private void recreateImageChooser() {

        imageChooser = new ImageChooserManager(
                SceneEditFragment.this,
                chooserType,
                true );

        Bundle bundle = new Bundle();
        bundle.putBoolean( Intent.EXTRA_ALLOW_MULTIPLE, false );
        imageChooser.setExtras(bundle);
        imageChooser.setImageChooserListener(chooserListener);
        // The saved path lets the new chooser finish the pick that the lost chooser started.
        imageChooser.reinitialize(chosenFilePath);
    }

    /**
     * Tag used by every log call in the image chooser flow.
     */
    private String logTag = BitmapUtils.describe(this);

    /**
     * A null ident stores no argument, so onCreate builds a new scene; for example
     * newInstance(null, cb) edits a fresh red scene in sync mode.
     */
    public static SceneEditFragment newInstance(Integer sceneIdent, SceneEditCallback callback) {
        SceneEditFragment fragment = new SceneEditFragment();
        fragment.callback = callback;
        Bundle args = new Bundle();
        if (sceneIdent != null) {
            args.putInt(ARG_SCENE_IDENT, sceneIdent.intValue());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in onCreate on the thread that runs it; the chooser's onError posts its toast
     * through it.
     */
    private Handler handler;

    /**
     * Merges the stored bulb configs with the connected but unconfigured bulbs. An unconfigured
     * bulb with no config gets the default color and the RGB picker. Any bulb the scene lacks is
     * added as a clone shown in the scene; for example, if the scene holds A and bulb B is then
     * discovered, a clone of B is added with showInScene true. One cell is then inflated per scene
     * bulb, sorted by name.
     */
    private void populateBulbCells(LayoutInflater inflater) {

        // Clears old cells so calling this again does not duplicate rows.
        bulbsContainer.removeAllViews();

        Collection<MIMBulbConfig> configuredBulbs = BulbManager.getInstance().getConfig().getBulbs();
        Collection<BluetoothGatt> unconfiguredBulbs = BulbManager.getInstance().getUnconfiguredGatts();
        List<MIMBulbConfig> list = new ArrayList<>(configuredBulbs.size() + unconfiguredBulbs.size());
        list.addAll(configuredBulbs);
        for (BluetoothGatt bulb : unconfiguredBulbs) {
            String address = bulb.getDevice().getAddress();
            MIMBulbConfig bulbConfig = BulbManager.getInstance().getBulbConfig(address);
            if (bulbConfig == null) {
                bulbConfig = new MIMBulbConfig(bulb);
                bulbConfig.setColor(MIMColor.DEFAULT);
                bulbConfig.setPickerType(MIMColorPickerType.RGB);
            }

            list.add(bulbConfig);
        }

        for (MIMBulbConfig bulbConfig : list) {
            if (scene.getBulb(bulbConfig.getIdent()) == null) {
                // The clone keeps scene edits from reaching the bulb's own stored config.
                MIMBulbConfig bcClone = bulbConfig.clone();
                bcClone.setShowInScene(true);
                scene.setBulb(bcClone);
            }
        }

        List<MIMBulbConfig> sceneBulbs = new ArrayList<>(scene.getBulbs());
        Collections.sort(sceneBulbs, MIMBulbConfig.NameComparator);
        for (final MIMBulbConfig bulbConfig : sceneBulbs) {
            final View cell = inflater.inflate(R.layout.cell_scene_bulb, null);
            bindBulbCell(cell, bulbConfig);
            // The tag carries the disclosure view for later lookup from the cell.
            cell.setTag(cell.findViewById(R.id.bulbDisclosure));

            bulbsContainer.addView(cell);
        }
    }

    /**
     * Sets a cell's listeners and shown state; each rebind replaces the listeners from the last
     * bind. Clicks open the editor only outside sync mode, since in sync mode the scene color
     * drives every bulb.
     */
    private void bindBulbCell(final View cell, final MIMBulbConfig bulbConfig) {
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!scene.isSyncMode()) {
                    openBulbEditor(bulbConfig);
                }
            }
        });

        CheckBox bulbTypeIcon = (CheckBox) cell.findViewById(R.id.bulbTypeIcon);
        bulbTypeIcon.setChecked(bulbConfig.isShowInScene());
        bulbTypeIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean showBulb) {

                // The toggle updates the config, rebinds the cell and sends the scene at once, so
                // the bulb joins or leaves the scene live.
                bulbConfig.setShowInScene(showBulb);

                bindBulbCell(cell, bulbConfig);

                BulbManager.getInstance().applyScene(scene);
            }
        });

        TextView nameView = (TextView) cell.findViewById(R.id.bulbName);
        nameView.setText(bulbConfig.getName());
        TextView statusView = (TextView) cell.findViewById(R.id.bulbStatis);
        // The connection state comes from BulbManager at bind time, so the status only changes
        // when the cell is rebound.
        statusView.setText(BulbManager.getInstance().getBulbState(bulbConfig.getIdent()).isConnected()
                ? R.string.bulb_status_connected : R.string.bulb_status_disconnected);

        ImageView colorView = (ImageView) cell.findViewById(R.id.bulbColorIndicator);
        int color = bulbConfig.getColor().getDisplayColor();
        // mutate gives this cell its own drawable state, so setting the color does not change
        // other views that share the same drawable.
        GradientDrawable gradientBackground = (GradientDrawable)colorView.getDrawable().mutate();
        gradientBackground.setColor(color);

        // In sync mode the per-bulb color and the disclosure arrow are hidden, since one scene
        // color drives all bulbs.
        colorView.setVisibility(scene.isSyncMode() ? View.GONE : View.VISIBLE);

        View disclosure = cell.findViewById(R.id.bulbDisclosure);
        disclosure.setVisibility(scene.isSyncMode() ? View.GONE : View.VISIBLE);
    }

    private void openBulbEditor(MIMBulbConfig bulbConfig) {

        // If the bulb becomes unavailable, the editor is closed only when it is still the current
        // one, and any config it hands back is written into the scene.
        bulbEditor = ColorPickerFragment.newInstance(bulbConfig, new BulbUnavailableListener() {
            @Override
            public void onBulbUnavailable(Fragment fragment, MIMBulbConfig bConfig) {
                if (bulbEditor == fragment) {
                    closeBulbEditor(false);
                }

                if (bConfig != null) {
                    scene.setBulb(bConfig);
                }
            }
        });
        // The editor fragment is added into the container view, which is shown while the bulb list
        // is hidden.
        getFragmentManager().beginTransaction().add(R.id.container, (Fragment) bulbEditor).commit();

        editorContainer.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        brightnessIncreaseView.setVisibility(View.GONE);
        // Rebuilds the options menu and the title for the editor state.
        getActivity().invalidateOptionsMenu();
        ((MainActivity)getActivity()).updateTitle();
    }

    /**
     * Builds a color from the picker value with the current brightness as alpha, stores it as the
     * scene color, and gives every scene bulb, hidden ones too, its own clone of it before sending
     * the scene.
     */
    private void applySceneColor(int color) {
        MIMColor aColor = new MIMColor(color);

        aColor.setAlpha(getBrightness());

        scene.setSceneColor(aColor);

        for (MIMBulbConfig bulbConfig : scene.getBulbs()) {
            bulbConfig.setColor(aColor.clone());
            scene.setBulb(bulbConfig);
        }

        BulbManager.getInstance().applyScene(scene);
    }

    /**
     * Back-navigation hook that returns false when no editor is open, so the caller handles back
     * itself. If the editor holds its own selection, only that selection is closed and the editor
     * stays open. save is only forwarded to that nested selection; when the editor itself
     * closes, its config is written into the scene either way.
     */
    private boolean closeBulbEditor(boolean save) {
        boolean result;

        // The keyboard is hidden on every call, even when no editor is open.
        BitmapUtils.hideKeyboard(getActivity());

        if (bulbEditor == null) {
            result = false;
        } else {

            if (bulbEditor.isSelectable()) {
                bulbEditor.consumeSelection(save);
                result = true;
            } else {
                MIMBulbConfig bConfig = bulbEditor.getBulbConfig();
                if (bConfig != null) {
                    scene.setBulb(bConfig);
                }

                // Removes the editor and restores the list, slider and menu; refreshBulbCells then
                // shows the color edited in the editor.
                getFragmentManager().beginTransaction().remove((Fragment) bulbEditor).commit();
                bulbEditor = null;
                editorContainer.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                brightnessIncreaseView.setVisibility(View.VISIBLE);
                getActivity().invalidateOptionsMenu();
                refreshBulbCells();
                ((MainActivity)getActivity()).updateTitle();
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean isSelectable() {
        // True only while a bulb editor is open, which lets back navigation go to
        // consumeSelection.
        return bulbEditor != null;
    }

    public interface SceneEditCallback {
        void onEditFinished(Fragment fragment);
    }

    public float getBrightness() {
        // Progress divided by 100. With the slider's default maximum of 100 this gives 0 to 1, for
        // example 75 gives 0.75.
        return (float)brightnessBar.getProgress() / 100;
    }

    @Override
    public String getTitle() {

        String description;

        if (creatingNewScene) {
            description = BulbManager.getInstance().getContext().getString(R.string.title_section_scenes_create);
        } else if (scene == null) {
            description = null;
        } else {
            description = nameField.getText().toString().trim();
            if (description.length() <= 0) {
                description = BulbManager.getInstance().getContext().getString(R.string.title_section_scenes_edit);
            }
        }

        return description;
    }

    /**
     * A blank trimmed name shows a toast and returns false, and nothing is stored. Otherwise the
     * name is set and the scene is stored with addOrUpdate. If an image was picked, the shown
     * drawable is then scaled to fit 1024 by 1024 and saved for the scene, and the scene number is
     * set to null.
     */
    public boolean saveScene() {
        String sceneName = nameField.getText().toString().trim();
        if (sceneName == null || sceneName.length() == 0) {
            Toast toast = Toast.makeText(getActivity(), R.string.toast_scene_empty_name_text, Toast.LENGTH_LONG);
            toast.show();
            return false;
        }

        scene.setName(sceneName);

        BulbManager.getInstance().getConfig().addOrUpdate(scene);

        if (imageChanged) {
            Drawable drawable = sceneImage.getDrawable();

            Bitmap bitmap = BitmapUtils.toBitmap(drawable);

            BitmapUtils.Size originalSize = new BitmapUtils.Size(bitmap.getWidth(), bitmap.getHeight());
            BitmapUtils.Size targetSize = new BitmapUtils.Size(1024, 1024);
            BitmapUtils.Size newSize = BitmapUtils.fitSize(originalSize, targetSize);

            bitmap = BitmapUtils.scaleBitmap(bitmap, newSize);

            BulbManager.getInstance().saveSceneImage(bitmap, scene);

            scene.setSceneNumber(null);
        }

        return true;
    }

    public void pickSceneImage() {

        // Both storage read and camera permission are needed. If either is missing, both are
        // requested and the chooser is not opened on this call.
        final int readPermAccess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        final int cameraPermAccess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (readPermAccess != PackageManager.PERMISSION_GRANTED || cameraPermAccess != PackageManager.PERMISSION_GRANTED) {
            // 123 is the request code checked again in onActivityResult
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    123);
            return;
        }

        // One listener handles every chooser result. Errors become a toast through the handler, a
        // list of images uses its first image, and a single image is shown from its file path and
        // marks imageChanged.
        chooserListener = new ImageChooserListener() {
            @Override
            public void onError(final String error) {
                Log.e(logTag, "onError: " + error);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onImagesChosen(final ChosenImages imageList) {
                Log.d(logTag, "onImageChosen: " + imageList);
                onImageChosen(imageList.getImage(0));
            }

            @Override
            public void onImageChosen(final ChosenImage image) {
                Log.d(logTag, "onImageChosen: " + image);
                // The view is updated on the UI thread because the image view is touched here.
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Log.d(logTag, "Chosen Image: O - " + (image != null ? image.getFilePath() : null));
                        if (image != null) {
                            Log.d(logTag, "Chosen Image: Is not null");
                            Uri uri = Uri.parse(image.getFilePath());
                            sceneImage.setImageURI(uri);
                            imageChanged = true;
                        } else {
                            Log.d(logTag, "Chosen Image: Is null");
                        }
                    }
                });
            }
        };

        // Dialog letting the user pick the image source
        Dialog dialog = new ImageChooserBuilder( getContext(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {

                Log.d(logTag, "ImageChooserBuilder: " + which);

                // The dialog's which value is matched against the two chooser types; any other
                // value does nothing.
                if (which == 291) {
                    launchCameraChooser();
                } else if (which == 294) {
                    launchGalleryChooser();
                }
            }
        }).create();

        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A scene that could not be loaded was already handed back to the callback: no view.
        if (scene == null) {
            return null;
        }

        View root = inflater.inflate(R.layout.fragment_scene_edit, container, false);
        editorContainer = root.findViewById(R.id.container);
        scrollView = (ScrollView) root.findViewById(R.id.scrollview);
        brightnessIncreaseView = root.findViewById(R.id.scene_edit_brightness_inc);

        nameField = (TextView) root.findViewById(R.id.scene_edit_name);
        // The field starts with the scene name; each edit updates the activity title so it follows
        // getTitle.
        nameField.setText(scene.getName());
        nameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                MainActivity activity = (MainActivity)getActivity();
                activity.updateTitle();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        sceneImage = (ImageView) root.findViewById(R.id.scene_edit_image);
        refreshSceneImage();

        colorPicker = (ColorPicker)root.findViewById(R.id.scene_edit_picker);
        // The picker stays hidden until sync mode is known, further below.
        colorPicker.setVisibility(View.GONE);
        colorPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {

            @Override
            public void onHueSelected(float degrees) {

            }

            @Override
            public void onWhiteSelected(float warm, float cold) {

            }

            @Override
            public void onColorSelected(int color) {
                applySceneColor(color);
            }
        });
        // An existing scene color sets the picker and, further below, the slider; a scene with no
        // color keeps the layout defaults.
        MIMColor sceneColor = scene.getSceneColor();
        if (sceneColor != null) {
            colorPicker.setColor(sceneColor.getRGBColor());
        }

        bulbsContainer = (LinearLayout) root.findViewById(R.id.scene_edit_bulbs_container);

        brightnessBar = (SeekBar)root.findViewById(R.id.brightnessSlider);

        if (sceneColor != null) {
            // The slider is set from the color's alpha, for example alpha 0.6 gives progress 60.
            brightnessBar.setProgress((int)(sceneColor.getAlpha() * 100));
        }
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is applied only when the drag ends, so one update reaches the bulbs
                // per drag.
                applyAlphaToScene();
            }
        });
        syncSwitch = (Switch) root.findViewById(R.id.scene_edit_mode_switch);
        // The listener is cleared before setChecked so that setting the first state does not run a
        // change handler.
        syncSwitch.setOnCheckedChangeListener(null);
        syncSwitch.setChecked(scene.isSyncMode());
        colorPicker.setVisibility(scene.isSyncMode() ? View.VISIBLE : View.GONE);
        syncSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Switching sync mode shows or hides the scene picker and rebinds the cells, which
                // hides or shows the per-bulb color and disclosure.
                colorPicker.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                scene.setSyncMode(isChecked);
                refreshBulbCells();
            }
        });

        pickImageButton = root.findViewById(R.id.scene_edit_pick_image);
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickSceneImage();
            }
        });

        // Runs last because it needs bulbsContainer and adds any missing bulbs to the scene before
        // the cells are built.
        populateBulbCells(inflater);

        return root;
    }

    @Override
    public List<Section> collectSections(List<Section> input) {
        // Adds this fragment, then lets an open editor append its own sections, so the list runs
        // from outer to inner.
        input.add(this);
        return bulbEditor != null ? bulbEditor.collectSections(input) : input;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "OnActivityResult");
        Log.d(logTag, "File Path : " + chosenFilePath);
        Log.d(logTag, "Chooser Type: " + chooserType);

        // The permission request code starts the image pick again once either permission is
        // granted.
        if (requestCode == 123) {
            final int cameraPermAccess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            final int readPermAccess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

            if (cameraPermAccess == PackageManager.PERMISSION_GRANTED || readPermAccess == PackageManager.PERMISSION_GRANTED) {
                pickSceneImage();
            } else {
                Toast.makeText(getActivity(), "No image access, no images...", Toast.LENGTH_LONG).show();
            }
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {

            if (imageChooser == null) {
                recreateImageChooser();
            }
            imageChooser.submit(requestCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sceneedit, menu);

        // Menu icons are tinted to the toolbar tint color.
        IconHelper.tintMenuIcons(menu, getResources().getColor(R.color.toolbar_tint_color));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;

        // Saving with a blank name returns false and keeps the editor open. A successful save
        // tells the callback, if any, that editing finished.
        switch (item.getItemId()) {
            case R.id.action_save_scene:
            {
                boolean saved = saveScene();
                if (!saved) {
                    success = false;
                    break;
                } else if (callback != null) {
                    callback.onEditFinished(this);
                }
                success = true;
                break;
            }

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    @Override
    public boolean consumeSelection(boolean save) {
        // Back navigation goes through closeBulbEditor, which returns false when no editor is
        // open.
        return closeBulbEditor(save);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets this fragment add the save item to the menu.
        setHasOptionsMenu(true);

        handler = new Handler();

        if (getArguments() != null) {

            Integer sceneNumber = null;

            // The key is checked first because getInt returns 0 for a missing key, which would
            // look like a scene ident.
            if (getArguments().containsKey(ARG_SCENE_IDENT))
                sceneNumber = getArguments().getInt(ARG_SCENE_IDENT);

            if (sceneNumber != null) {
                scene = BulbManager.getInstance().getConfig().getScene(sceneNumber);
                // Edits go to a clone, so the stored config only changes when saveScene calls
                // addOrUpdate. Leaving without saving discards them. A scene no longer stored stays
                // null.
                if (scene != null) {
                    scene = scene.clone();
                }
            } else {
                scene = new MIMScene();
                // A new scene starts in sync mode with red as the single color for all bulbs.
                scene.setSyncMode(true);
                scene.setSceneColor(MIMColor.RED);
            }

            // Any passed ident counts as editing, even one whose scene is no longer stored.
            creatingNewScene = sceneNumber == null;
        }

        // scene stays null when there are no arguments or its scene is no longer stored. In that
        // case the user is told and the edit is ended through the callback, if any: a fragment
        // that the system recreated has none.
        if (scene == null) {
            Toast.makeText(getContext(), R.string.error_scene_cannot_be_configured_as_not_known, Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onEditFinished(this);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so bulb events refresh the cells only while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The working scene is sent again on each resume, so the bulbs show the unsaved edits
        // after returning.
        if (scene != null) {
            BulbManager.getInstance().applyScene(scene);
        }
        ((MainActivity)getActivity()).updateTitle();
    }

    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConfiguredEvent(BulbConfiguredEvent event){
        refreshBulbCells();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbConnectedEvent(BulbAddressEvent event){
        // A newly connected bulb also gets the scene sent again, so it takes the edited colors.
        if (scene != null) {
            refreshBulbCells();
            BulbManager.getInstance().applyScene(scene);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDiscardedEvent(BulbDiscardedEvent event){
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBulbDisconnectedEvent(SceneNameEvent event){
        refreshBulbCells();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
