/*
 * Lists the picker kinds that BulbType names as a default and MIMBulbConfig stores as pickerType.
 */
package com.solvarel.android.app.data;

public enum MIMColorPickerType {
    WHEEL,
    RGB,
    WARM_WHITE,
    WARM_COLD_WHITE,
    EFFECTS,
    NONE
}
