/*
 * Lets the user set a bulb's color, brightness and effect, and sends each change to BulbManager.
 * onCreate loads the working bulbConfig from the arguments, either looked up by identifier or
 * taken as a serialized object. onCreateView binds the widgets and wires their listeners, then
 * refreshLayout shows the picker buttons allowed for the bulb type and selects the stored picker.
 * Most user actions edit the shared bulbConfig in place and call saveConfig, which pushes it
 * through updateBulb. Effects go through applyEffect instead. When no config could be found,
 * onCreateView returns no view.
 */
package com.solvarel.android.app.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.solvarel.android.app.MainActivity;
import com.solvarel.android.app.R;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMColorPickerType;
import com.solvarel.android.app.data.MIMEffect;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.ui.ColorWheelPicker;

import java.io.Serializable;
import java.util.List;

public class ColorPickerFragment extends Fragment implements BulbConfigSection {

    /**
     * Argument keys. If both are present, onCreate reads the identifier first and the serialized
     * config then overrides it.
     */
    private static final String ARG_BULB_CONFIG = "ARG_BULB_CONFIG";
    private static final String ARG_BULB_IDENT = "ARG_BULB_IDENT";

    /**
     * Wheel colors in wheel order; refreshLayout and the wheel match positions by index. Positions
     * 0, 9 and 10 are the ones that become warm white on CANDLE_RGB bulbs.
     */
    final private static int[] PALETTE = new int[]{
            Color.rgb(255,255,255), Color.rgb(140,255,0),
            Color.rgb(0,255,0), Color.rgb(0,255,100),
            Color.rgb(0,200,255), Color.rgb(0,0,255),
            Color.rgb(120,0,255), Color.rgb(255,0,255),
            Color.rgb(255,0,0), Color.rgb(255,138,19),
            Color.rgb(255,200,25), Color.rgb(255,255,0)
    };

    /**
     * The working config, edited in place by every listener. It stays null when onCreate finds
     * nothing, and onCreateView then returns no view.
     */
    private MIMBulbConfig bulbConfig;
    /**
     * Set only by newInstance and not kept in the arguments; onDetach clears it.
     */
    private BulbUnavailableListener listener;

    private RadioButton wheelButton;
    private RadioButton rgbButton;
    private RadioButton warmWhiteButton;
    private RadioButton warmColdWhiteButton;
    private RadioButton effectButton;

    private View wheelContainer;
    private View rgbContainer;
    private View warmWhiteContainer;
    private View warmColdWhiteContainer;
    private View effectContainer;

    private ColorWheelPicker wheelPicker;
    private ColorPicker rgbPicker;
    private ColorPicker warmColdPicker;
    private ImageView warmWhiteImage;
    private View effectsPanel;

    private SeekBar brightnessSlider;
    private ImageButton flickerButton;
    private ImageButton colorChangeButton;
    private ImageButton rainbowButton;
    private ImageButton offButton;
    private SeekBar effectSpeedSlider;

    private Handler handler = new Handler();

    private void refreshLayout() {
        // Each bulb type shows a fixed set of picker buttons. For example, STRIP_RGB shows wheel,
        // RGB and warm/cold white but not plain warm white. A type matching none of these branches
        // leaves the layout's own visibilities.
        if (bulbConfig.getType() == BulbType.BULB_RGB) {
            wheelContainer.setVisibility(View.VISIBLE);
            rgbContainer.setVisibility(View.VISIBLE);
            warmWhiteContainer.setVisibility(View.VISIBLE);
            warmColdWhiteContainer.setVisibility(View.GONE);
            effectContainer.setVisibility(View.GONE);
        }
        if (bulbConfig.getType() == BulbType.BULB_WW) {
            wheelContainer.setVisibility(View.GONE);
            rgbContainer.setVisibility(View.GONE);
            warmWhiteContainer.setVisibility(View.VISIBLE);
            warmColdWhiteContainer.setVisibility(View.GONE);
            effectContainer.setVisibility(View.GONE);
        }
        if (bulbConfig.getType() == BulbType.BULB_WCW) {
            wheelContainer.setVisibility(View.GONE);
            rgbContainer.setVisibility(View.GONE);
            warmWhiteContainer.setVisibility(View.GONE);
            warmColdWhiteContainer.setVisibility(View.VISIBLE);
            effectContainer.setVisibility(View.GONE);
        }
        if (bulbConfig.getType() == BulbType.STRIP_RGB) {
            wheelContainer.setVisibility(View.VISIBLE);
            rgbContainer.setVisibility(View.VISIBLE);
            warmWhiteContainer.setVisibility(View.GONE);
            warmColdWhiteContainer.setVisibility(View.VISIBLE);
            effectContainer.setVisibility(View.GONE);
        }
        if (bulbConfig.getType() == BulbType.CANDLE_RGB) {
            wheelContainer.setVisibility(View.VISIBLE);
            rgbContainer.setVisibility(View.VISIBLE);
            warmWhiteContainer.setVisibility(View.VISIBLE);
            warmColdWhiteContainer.setVisibility(View.GONE);
            effectContainer.setVisibility(View.VISIBLE);
        }

        // A config with no picker type gets its bulb type's default, written into the config
        // itself.
        if((bulbConfig.getPickerType() == null) && (bulbConfig.getType() != null))
            bulbConfig.setPickerType(bulbConfig.getType().getDefaultPicker());
        if (bulbConfig.getPickerType() == MIMColorPickerType.WHEEL) {
            // Find the palette index of the current color, falling back to the first entry
            int i;
            // This is an exact int match including alpha. Color.rgb entries are opaque, so a color
            // with any other alpha, or no color, finds no entry and falls back to index 0.
            for (i = 0 ; i < PALETTE.length ; i++)
                if (bulbConfig.getColor() != null && bulbConfig.getColor().getRGBColor() == PALETTE[i])
                    break;
            if (i >= PALETTE.length)
                i = 0;
            // The position must be set before selectPicker, because selectPicker reads the color
            // back through getSelectedColor.
            wheelPicker.setSelectedPosition(i);
            // Besides showing the wheel, this replaces the config's color with the wheel's palette
            // color, in memory only while the fragment is not yet resumed.
            selectPicker(wheelButton);
        }
        if (bulbConfig.getPickerType() == MIMColorPickerType.RGB) {
            selectPicker(rgbButton);
            // selectPicker has just set a color built from rgbPicker, so getColor() is non-null
            // here.
            rgbPicker.setColor(bulbConfig.getColor().getRGBColor());
        }
        if (bulbConfig.getPickerType() == MIMColorPickerType.WARM_WHITE) {
            selectPicker(warmWhiteButton);
        }
        if (bulbConfig.getPickerType() == MIMColorPickerType.WARM_COLD_WHITE) {
            selectPicker(warmColdWhiteButton);
        }
    }

    /**
     * Turns the bulb on even at zero brightness, then sends the whole config. The color must
     * already be set, because its alpha is written next.
     */
    private void saveConfig() {
        bulbConfig.setOn(true);
        // The slider is the source of brightness: its progress over 100 becomes the alpha. For
        // example, progress 75 gives 0.75, replacing whatever alpha the color carried.
        bulbConfig.getColor().setAlpha(brightnessSlider.getProgress()/100f);
        BulbManager.getInstance().updateBulb(bulbConfig);
    }

    /**
     * Changes the icon only while the warm white picker is active: on for any brightness above 0,
     * off at 0.
     */
    private void updateWarmWhiteIcon() {
        if (bulbConfig.getPickerType() == MIMColorPickerType.WARM_WHITE) {
            if (brightnessSlider.getProgress() > 0)
                warmWhiteImage.setImageResource(R.drawable.bulb_warmwhite_on);
            else
                warmWhiteImage.setImageResource(R.drawable.bulb_warmwhite_off);
        }
    }

    /**
     * Passes the config itself as a serializable argument; the listener is kept only in a field.
     */
    public static ColorPickerFragment newInstance(MIMBulbConfig bulbConfig, BulbUnavailableListener listener) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putSerializable(ARG_BULB_CONFIG, bulbConfig);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Passes only an identifier; onCreate looks it up in BulbManager's config, which may find
     * nothing.
     */
    public static ColorPickerFragment newInstance(String bulbIdent, BulbUnavailableListener listener) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        fragment.listener = listener;

        Bundle args = new Bundle();
        args.putString(ARG_BULB_IDENT, bulbIdent);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Acts as a radio group. Exactly the view and button whose id matches b are shown and checked.
     * The matching config change is then saved, once the fragment is resumed: opening the picker
     * only shows the stored one.
     */
    private void selectPicker(View b) {
        wheelPicker.setVisibility(b.getId() == R.id.btnColorPickerWheel ? View.VISIBLE : View.GONE);
        rgbPicker.setVisibility(b.getId() == R.id.btnColorPickerRgb ? View.VISIBLE : View.GONE);
        warmWhiteImage.setVisibility(b.getId() == R.id.btnColorPickerWw ? View.VISIBLE : View.GONE);
        warmColdPicker.setVisibility(b.getId() == R.id.btnColorPickerWcw ? View.VISIBLE : View.GONE);
        effectsPanel.setVisibility(b.getId() == R.id.btnColorPickerEffect ? View.VISIBLE : View.GONE);

        wheelButton.setChecked(b.getId() == R.id.btnColorPickerWheel);
        rgbButton.setChecked(b.getId() == R.id.btnColorPickerRgb);
        warmWhiteButton.setChecked(b.getId() == R.id.btnColorPickerWw);
        warmColdWhiteButton.setChecked(b.getId() == R.id.btnColorPickerWcw);
        effectButton.setChecked(b.getId() == R.id.btnColorPickerEffect);

        // Picking the wheel takes its selected palette color without a brightness argument.
        // Brightness is still applied later by saveConfig when resumed.
        if (b.getId() == R.id.btnColorPickerWheel) {
            bulbConfig.setPickerType(MIMColorPickerType.WHEEL);
            bulbConfig.setColor(new MIMColor(wheelPicker.getSelectedColor()));
            // On candle bulbs, wheel positions 0, 9 and 10 send a copy of MIMColor.WARM_WHITE at
            // slider brightness instead. The same rule is repeated in the wheel listener, so the
            // two must stay in step.
            if ((bulbConfig.getType() == BulbType.CANDLE_RGB) &&
                    ((wheelPicker.getSelectedPosition() == 9) || (wheelPicker.getSelectedPosition() == 10) || (wheelPicker.getSelectedPosition() == 0))) {
                MIMColor wwColor = MIMColor.WARM_WHITE.clone();
                wwColor.setAlpha(brightnessSlider.getProgress()/100f);
                bulbConfig.setColor(wwColor);
            }
        }
        if (b.getId() == R.id.btnColorPickerRgb) {
            bulbConfig.setPickerType(MIMColorPickerType.RGB);
            // An existing RGB color is loaded into the picker first, so switching to RGB keeps it.
            // Otherwise the picker's current color is used.
            if ((bulbConfig.getColor() != null) && (bulbConfig.getColor().isRgbColor()))
                rgbPicker.setColor(bulbConfig.getColor().getRGBColor());
            bulbConfig.setColor(new MIMColor(rgbPicker.getColor()));
        }
        if (b.getId() == R.id.btnColorPickerWw) {
            bulbConfig.setPickerType(MIMColorPickerType.WARM_WHITE);
            bulbConfig.setColor(MIMColor.WARM_WHITE.clone());
        }
        if (b.getId() == R.id.btnColorPickerWcw) {
            bulbConfig.setPickerType(MIMColorPickerType.WARM_COLD_WHITE);
            // The proportion splits 255 between warm and cold. For example, 0.25 gives (int)63.75
            // = 63 warm and (int)191.25 = 191 cold.
            float warmProportion = warmColdPicker.getWhiteValue();
            bulbConfig.setColor(new MIMColor((int) (255 * warmProportion), (int) (255 * (1.0f - warmProportion))));
        }
        // The effect button has no branch above. Choosing it only changes visibility, and the save
        // below sends the config unchanged.
        if (isResumed()) {
            saveConfig();
        }
        // Run last, after the picker type may have changed, so the icon matches the new picker.
        updateWarmWhiteIcon();
    }

    /**
     * The current effect, used again by the speed slider. It is not stored in bulbConfig and
     * starts at None for each new fragment.
     */
    private MIMEffect effect = MIMEffect.None;
    /**
     * Lights one of the three effect icons; None, from the off button, leaves all three off. The
     * speed slider works only while an effect runs. The effect and current speed go to
     * applyEffect, not saveConfig, so the on state and brightness are not sent.
     */
    private void selectEffect(MIMEffect effect) {
        this.effect = effect;

        flickerButton.setImageResource(effect == MIMEffect.Flicker ? R.drawable.effect_candle_on : R.drawable.effect_candle_off);
        colorChangeButton.setImageResource(effect == MIMEffect.ColorChange ? R.drawable.effect_colorchange_on : R.drawable.effect_colorchange_off);
        rainbowButton.setImageResource(effect == MIMEffect.Rainbow ? R.drawable.effect_rainbow_on : R.drawable.effect_rainbow_off);
        effectSpeedSlider.setEnabled(effect != MIMEffect.None);

        int speed = effectSpeedSlider.getProgress();

        BulbManager.getInstance().applyEffect(bulbConfig, effect, speed);
    }

    @Override
    public MIMBulbConfig getBulbConfig() {
        // Callers get bulbConfig.clone(), not the field the listeners keep editing.
        return bulbConfig.clone();
    }

    @Override
    public boolean isSelectable() {
        // This section cannot be selected.
        return false;
    }

    @Override
    public boolean consumeSelection(boolean save) {
        // Ignores save and reports false.
        return false;
    }

    @Override
    public String getTitle() {
        String result = null;
        if (bulbConfig != null) {
            // Uses the bulb's name when it is non-empty; an empty name such as "" falls through to
            // the generic setup title.
            result = bulbConfig.getName();
            if (result.length() > 0)
                return result;
        }

        result = BulbManager.getInstance().getContext().getString(R.string.title_section_setup_bulb);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bulb that could not be loaded was already handed back to the listener: no view.
        if (bulbConfig == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_color_picker, container, false);

        // These containers are shown or hidden per bulb type by refreshLayout. The radio buttons
        // inside are checked by selectPicker.
        wheelContainer = rootView.findViewById(R.id.btnContainerColorPickerWheel);
        rgbContainer = rootView.findViewById(R.id.btnContainerColorPickerRgb);
        warmWhiteContainer = rootView.findViewById(R.id.btnContainerColorPickerWw);
        warmColdWhiteContainer = rootView.findViewById(R.id.btnContainerColorPickerWcw);
        effectContainer = rootView.findViewById(R.id.btnContainerColorPickerEffect);

        wheelButton = (RadioButton)rootView.findViewById(R.id.btnColorPickerWheel);
        // All five picker buttons pass the clicked view to selectPicker, which decides by its id.
        wheelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicker(v);
            }
        });
        rgbButton = (RadioButton)rootView.findViewById(R.id.btnColorPickerRgb);
        rgbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicker(v);
            }
        });
        warmWhiteButton = (RadioButton)rootView.findViewById(R.id.btnColorPickerWw);
        warmWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicker(v);
            }
        });
        warmColdWhiteButton = (RadioButton)rootView.findViewById(R.id.btnColorPickerWcw);
        warmColdWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicker(v);
            }
        });
        effectButton = (RadioButton)rootView.findViewById(R.id.btnColorPickerEffect);
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPicker(v);
            }
        });

        rgbPicker = (ColorPicker)rootView.findViewById(R.id.colorPickerRgb);
        // Only onColorSelected changes the bulb; the hue callback just logs and the changed
        // callback does nothing.
        rgbPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onHueSelected(float value) {
                Log.d("HUE", "value: "+value);
            }

            @Override
            public void onWhiteSelected(float warm, float cold) {
            }

            @Override
            public void onColorSelected(int selectedC) {
                // The color is built with the slider brightness, and saveConfig then sets the same
                // alpha again.
                bulbConfig.setColor(new MIMColor(selectedC, brightnessSlider.getProgress() / 100f));
                saveConfig();
            }
        });
        rgbPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int c) {
            }
        });

        warmWhiteImage = (ImageView)rootView.findViewById(R.id.colorPickerWw);
        // Tapping the image toggles brightness between off and full. For example, 40 becomes 0 and
        // 0 becomes 100. A programmatic setProgress does not reach onStopTrackingTouch, so the
        // save here is needed.
        warmWhiteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brightnessSlider.getProgress() > 0)
                    brightnessSlider.setProgress(0);
                else
                    brightnessSlider.setProgress(100);
                saveConfig();
                updateWarmWhiteIcon();
            }
        });

        warmColdPicker = (ColorPicker)rootView.findViewById(R.id.colorPickerWcw);
        warmColdPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onHueSelected(float s) {
            }

            @Override
            public void onWhiteSelected(float warm, float cold) {
                Log.d("White", "warm: "+warm+" cold: "+cold);
                // Each share is scaled to 0–255 separately. For example, warm 0.5 and cold 0.5
                // give 127 and 127.
                bulbConfig.setColor(new MIMColor((int)(255*warm), (int)(255*cold)));
                saveConfig();
            }

            @Override
            public void onColorSelected(int selectedC) {
            }
        });

        wheelPicker = (ColorWheelPicker)rootView.findViewById(R.id.colorPickerWheel);
        // The palette is set before refreshLayout runs, because refreshLayout selects a wheel
        // position by index into the same array.
        wheelPicker.setColors(PALETTE);
        wheelPicker.setWheelChangeListener(new ColorWheelPicker.WheelChangeListener() {
            @Override
            public void onPositionSelected(int selectedDiv) {
                int selectedColor = wheelPicker.getSelectedColor();
                bulbConfig.setColor(new MIMColor(selectedColor, brightnessSlider.getProgress() / 100f));
                if ((bulbConfig.getType() == BulbType.CANDLE_RGB) &&
                        ((wheelPicker.getSelectedPosition() == 9) || (wheelPicker.getSelectedPosition() == 10) || (wheelPicker.getSelectedPosition() == 0))) {
                    MIMColor wwColor = MIMColor.WARM_WHITE.clone();
                    wwColor.setAlpha(brightnessSlider.getProgress()/100f);
                    bulbConfig.setColor(wwColor);
                }
                saveConfig();
            }
        });

        effectsPanel = rootView.findViewById(R.id.colorPickerEffects);
        brightnessSlider = (SeekBar)rootView.findViewById(R.id.brightnessSlider);
        // The slider starts from the stored alpha times 100, truncated. For example, 0.5 gives 50
        // and 0.999 gives 99. With no color it starts at 100.
        int brightness = bulbConfig.getColor() != null ? (int)(bulbConfig.getColor().getAlpha()*100d) : 100;
        brightnessSlider.setProgress(brightness);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saving only when the finger lifts sends one update per drag, not one per progress
            // step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveConfig();
                updateWarmWhiteIcon();
            }
        });

        flickerButton = (ImageButton)rootView.findViewById(R.id.btnEffectFlicker);
        flickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEffect(MIMEffect.Flicker);
            }
        });
        colorChangeButton = (ImageButton)rootView.findViewById(R.id.btnEffectColorchange);
        colorChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEffect(MIMEffect.ColorChange);
            }
        });
        rainbowButton = (ImageButton)rootView.findViewById(R.id.btnEffectRainbow);
        rainbowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEffect(MIMEffect.Rainbow);
            }
        });
        offButton = (ImageButton)rootView.findViewById(R.id.btnEffectOff);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectEffect(MIMEffect.None);
            }
        });
        effectSpeedSlider = (SeekBar)rootView.findViewById(R.id.effectSpeedSlider);
        // Starts disabled because the effect starts at None; selectEffect enables it once an
        // effect is chosen.
        effectSpeedSlider.setEnabled(false);
        effectSpeedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-sends the current effect with the new speed when the drag ends.
                int speed = effectSpeedSlider.getProgress();
                BulbManager.getInstance().applyEffect(bulbConfig, effect, speed);
            }
        });

        // Runs last because it and selectPicker touch every picker, button and slider bound above.
        refreshLayout();

        return rootView;
    }

    @Override
    public List<Section> collectSections(List<Section> result) {
        // Adds only itself and returns the same list for chaining.
        result.add(this);
        return result;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops whichever item is first in the menu at this point, if the menu has any.
        if (menu.size() > 0)
            menu.removeItem(menu.getItem(0).getItemId());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            String ident = getArguments().getString(ARG_BULB_IDENT);
            if (ident != null) {
                bulbConfig = BulbManager.getInstance().getConfig().getBulbConfig(ident);
            }

            Serializable config = getArguments().getSerializable(ARG_BULB_CONFIG);
            if (config != null) {
                bulbConfig = (MIMBulbConfig) config;
            }
        }

        // With no config, the user is told and the listener, if any, is notified with a null
        // config. A fragment that the system recreated has no listener.
        if (bulbConfig == null) {
            Toast.makeText(getContext(), R.string.error_bulb_cannot_be_configured_as_not_known, Toast.LENGTH_LONG).show();
            if (listener != null) {
                listener.onBulbUnavailable(this, null);
            }
        }
    }

    @Override
    public void onResume() {
        // The host activity must be a MainActivity, or this cast fails.
        super.onResume();
        ((MainActivity)getActivity()).updateTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener here stops it from being called after the fragment leaves its
        // activity.
        this.listener = null;
    }
}
