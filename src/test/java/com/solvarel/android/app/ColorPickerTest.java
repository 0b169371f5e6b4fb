/*
 * Drives the colour picker opened from the Bulbs section. It checks which picker controls each
 * bulb type shows and the frames sent by the wheel, RGB, warm-white and warm/cold-white pickers,
 * the brightness slider and the effect buttons. drag and release are static so SceneJobsTest can
 * reuse them on the scene editor.
 */
package com.solvarel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMColorPickerType;
import com.solvarel.android.app.ui.ColorWheelPicker;

import org.junit.Test;

public class ColorPickerTest extends AppTest {
    /**
     * The frame expected when a picker selects plain warm white at full level.
     */
    static final byte[] WARM_WHITE = {0, 0, 0, 0, 0, 0, 0, 0, 1, (byte) 255};

    SimulatedBulb bulb;

    /**
     * Starts a new activity each time, so a caller that opens several pickers must stop the app in
     * between.
     */
    View openPicker(BulbType type) {
        start();
        bulb = connectBulb();
        configure("Lamp", type);
        return openFirstBulb();
    }

    View openFirstBulb() {
        showSection(0);
        ListView list = list(shown());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(100);
        return detail().getView();
    }

    /**
     * Presses at angle from, drags to angle to (degrees counterclockwise from the right) and lets
     * go.
     */
    static void drag(View view, double from, double to) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // The radius is 80% of the smaller half-size, so every point falls inside the view.
        // Subtracting the sine turns angles counterclockwise on a screen whose y grows downwards;
        // for example, 180° gives (cx - r, cy), left of centre.
        float r = Math.min(cx, cy) * 0.8f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The up event repeats the move's point, so the release lands where the drag ended.
        double[] angles = {from, to, to};
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(angles[i]);
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), actions[i],
                    (float) (cx + r * Math.cos(a)), (float) (cy - r * Math.sin(a)), 0);
            view.dispatchTouchEvent(event);
        }
        idle(100);
    }

    static void release(SeekBar slider, int progress) {
        slider.setProgress(progress);
        // setProgress does not reach onStopTrackingTouch, and the frame is only sent from there.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle(100);
    }

    @Test
    public void controlsFollowBulbType() {
        int[] containers = {R.id.btnContainerColorPickerWheel, R.id.btnContainerColorPickerRgb,
                R.id.btnContainerColorPickerWw, R.id.btnContainerColorPickerWcw, R.id.btnContainerColorPickerEffect};
        // One character per container in the order listed above; for example, BULB_RGB's "11100"
        // shows the wheel, RGB and warm-white pickers.
        String[] shown = {"11100", "11010", "00010", "00100", "11101"};
        BulbType[] types = {BulbType.BULB_RGB, BulbType.STRIP_RGB, BulbType.BULB_WCW, BulbType.BULB_WW, BulbType.CANDLE_RGB};
        for (int t = 0; t < types.length; t++) {
            View picker = openPicker(types[t]);
            StringBuilder visible = new StringBuilder();
            for (int id : containers) {
                visible.append(picker.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            assertEquals(types[t].name(), shown[t], visible.toString());
            // Tears down this iteration's activity before openPicker starts the next; the manager
            // is not reset, so later iterations reconnect to the same address.
            stopApp();
        }
    }

    @Test
    public void candleWheelBrightnessAndEffects() {
        View picker = openPicker(BulbType.CANDLE_RGB);
        picker.findViewById(R.id.btnColorPickerWheel).performClick();
        idle(100);
        // Position 0 of a candle sends warm white.
        assertArrayEquals(WARM_WHITE, bulb.lastCommand());
        View wheel = picker.findViewById(R.id.colorPickerWheel);
        drag(wheel, 30, 0);
        // Position 11 is yellow.
        assertArrayEquals(new byte[]{1, (byte) 255, 0, 0, 1, 0, 1, (byte) 255, 0, 0}, bulb.lastCommand());
        drag(wheel, 60, 0);
        assertArrayEquals(WARM_WHITE, bulb.lastCommand());
        drag(wheel, 30, 0);
        // Position 8 is red.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 1, (byte) 255, 0, 0}, bulb.lastCommand());

        // Half brightness turns red's 255 into 127.
        release((SeekBar) picker.findViewById(R.id.brightnessSlider), 50);
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 1, 127, 0, 0}, bulb.lastCommand());

        SeekBar speed = picker.findViewById(R.id.effectSpeedSlider);
        picker.findViewById(R.id.btnEffectFlicker).performClick();
        idle(100);
        // Choosing an effect enables the speed slider, and the chosen speed, 30, carries over to
        // the later effects.
        assertTrue(speed.isEnabled());
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 1, 0}, bulb.lastCommand());
        release(speed, 30);
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 1, 30}, bulb.lastCommand());
        picker.findViewById(R.id.btnEffectColorchange).performClick();
        idle(100);
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 4, 30}, bulb.lastCommand());
        picker.findViewById(R.id.btnEffectRainbow).performClick();
        idle(100);
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 3, 30}, bulb.lastCommand());
        picker.findViewById(R.id.btnEffectOff).performClick();
        idle(100);
        // Off sends speed 0 and disables the slider.
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 0, 0}, bulb.lastCommand());
        assertTrue(!speed.isEnabled());

        // Segment 8 stays selected only while the wheel has that many colours.
        ColorWheelPicker colours = (ColorWheelPicker) wheel;
        // With only two colours, the earlier selection of segment 8 no longer fits, and the
        // selection falls back to the first colour.
        colours.setColors(new int[]{Color.RED, Color.GREEN});
        assertEquals(Color.RED, colours.getSelectedColor());
    }

    @Test
    public void wheelPickerOfBulbWithoutColourOpens() {
        start();
        bulb = connectBulb();
        configure("Lamp", BulbType.BULB_RGB);
        // Changes the stored config in place before opening, so the picker opens on the wheel with
        // no colour at all.
        MIMBulbConfig config = manager().getConfig().getBulbConfig(ADDRESS);
        config.setPickerType(MIMColorPickerType.WHEEL);
        config.setColor(null);
        View picker = openFirstBulb();
        assertTrue(((CompoundButton) picker.findViewById(R.id.btnColorPickerWheel)).isChecked());
    }

    @Test
    public void rgbAndWarmWhitePickers() {
        View picker = openPicker(BulbType.BULB_RGB);
        // Opening shows the type's default picker and sends nothing.
        assertNull(bulb.lastCommand());
        drag(picker.findViewById(R.id.colorPickerRgb), 180, 180);
        assertArrayEquals(new byte[]{1, (byte) 255, 0, 0, 1, (byte) 255, 1, 0, 0, 0}, bulb.lastCommand());

        picker.findViewById(R.id.btnColorPickerWw).performClick();
        idle(100);
        assertArrayEquals(WARM_WHITE, bulb.lastCommand());
        picker.findViewById(R.id.colorPickerWw).performClick();
        idle(100);
        // A click on the selected warm-white picker sends all zeros, and a second click sends warm
        // white again.
        assertArrayEquals(new byte[10], bulb.lastCommand());
        // MIMColor.WARM_WHITE is shared, and toggling must not change its alpha.
        assertEquals(1f, MIMColor.WARM_WHITE.getAlpha(), 0f);
        picker.findViewById(R.id.colorPickerWw).performClick();
        idle(100);
        assertArrayEquals(WARM_WHITE, bulb.lastCommand());
    }

    @Test
    public void warmColdWhitePicker() {
        View picker = openPicker(BulbType.BULB_WCW);
        View wcw = picker.findViewById(R.id.colorPickerWcw);
        // Dragging to the left and to the right end of the picker gives two different frames; the
        // right end sends WARM_WHITE.
        drag(wcw, 180, 180);
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 255, 0, 0, 0, 0, 0, 0}, bulb.lastCommand());
        drag(wcw, 0, 0);
        assertArrayEquals(WARM_WHITE, bulb.lastCommand());
    }
}
