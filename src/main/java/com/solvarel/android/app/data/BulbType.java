/*
 * Lists the supported light fixtures. Each constant carries drawable ids for its on and off icons,
 * a string id for its display name, and the color picker it opens with by default.
 */
package com.solvarel.android.app.data;

import com.solvarel.android.app.R;

public enum BulbType {

    BULB_RGB(R.drawable.icon_type_rgb_on, R.drawable.icon_type_rgb_off, R.string.device_type_bulb_rgb, MIMColorPickerType.RGB),
    STRIP_RGB(R.drawable.icon_type_strip_on, R.drawable.icon_type_strip_off, R.string.device_type_strip_rgb, MIMColorPickerType.RGB),
    BULB_WCW(R.drawable.icon_type_white_on, R.drawable.icon_type_white_off, R.string.device_type_bulb_wcw, MIMColorPickerType.WARM_COLD_WHITE),
    BULB_WW(R.drawable.icon_type_ww_on, R.drawable.icon_type_ww_off, R.string.device_type_bulb_ww, MIMColorPickerType.WARM_WHITE),
    /**
     * CANDLE_RGB defaults to the RGB picker, but MIMBulbConfig.hasRGB, hasWarmWhite and
     * hasColdWhite all return false for it.
     */
    CANDLE_RGB(R.drawable.icon_type_candle_on, R.drawable.icon_type_candle_off, R.string.device_type_candle_rgb, MIMColorPickerType.RGB);

    int mTypeImageOn;
    int mTypeImageOff;
    int mTypeName;
    MIMColorPickerType mDefaultPicker;

    /**
     * All four values are fixed per constant when the enum is built, and the getters below only
     * hand them back.
     */
    BulbType(int typeImageOn, int typeImageOff, int typeName, MIMColorPickerType defaultPicker) {
        mTypeImageOn = typeImageOn;
        mTypeImageOff = typeImageOff;
        mTypeName = typeName;
        mDefaultPicker = defaultPicker;
    }

    public MIMColorPickerType getDefaultPicker() {
        return mDefaultPicker;
    }

    public int getTypeImageOff() {
        return mTypeImageOff;
    }

    public int getTypeImageOn() {
        return mTypeImageOn;
    }

    public int getTypeName() {
        return mTypeName;
    }
}
