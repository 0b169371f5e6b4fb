/*
 * Holds the settings of one Bluetooth bulb: its address ident, a numeric id taken from the shared
 * MIMConfig, an optional name, its fixture type, picker, color, on state and scene visibility. The
 * type drives the capability checks, and hasMode routes each BulbMode to one of them. clone gives
 * an independent copy, whose color is also cloned, so scenes can hold their own versions of a
 * bulb. equals and hashCode use the same set of fields.
 */
package com.solvarel.android.app.data;

import android.bluetooth.BluetoothGatt;

import com.solvarel.android.app.AppConstants;
import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.util.BitmapUtils;

import java.io.Serializable;
import java.util.Comparator;

public class MIMBulbConfig
        implements Serializable, Cloneable {

    /**
     * TAG comes from BitmapUtils.describe(this) and is part of equals and hashCode. Two configs
     * are equal only if describe gave them the same string.
     */
    private String TAG = BitmapUtils.describe(this);

    private String ident;
    private Integer bulbId;
    private String name;
    private BulbType type;
    private MIMColorPickerType pickerType;
    private MIMColor color;
    /**
     * A new config starts switched on, while showInScene starts null.
     */
    private Boolean on = true;
    private Boolean showInScene;

    /**
     * Sorts configs by getName with case-sensitive String ordering, so unnamed bulbs sort by their
     * generated names.
     */
    public static Comparator<? super MIMBulbConfig> NameComparator = new Comparator<MIMBulbConfig>() {
        @Override
        public int compare(MIMBulbConfig lhs, MIMBulbConfig rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };

    /**
     * Used by clone. It leaves every field null except on.
     */
    protected MIMBulbConfig() {
    }

    /**
     * The ident must be assigned before updateBulbId runs, because MIMConfig keys the id on
     * getIdent. A bulb seen again with the same address gets its old id back.
     */
    public MIMBulbConfig(
            BluetoothGatt bluetoothGatt) {
        this.ident = bluetoothGatt.getDevice().getAddress();
        BulbManager.getInstance().getConfig().updateBulbId(this);
    }

    @Override
    public MIMBulbConfig clone() {
        // The copy does not take TAG from this object. It computes its own from describe(this)
        // when it is built, and equals later compares that value.
        MIMBulbConfig config = new MIMBulbConfig();
        config.ident = ident;
        config.bulbId = bulbId;
        config.name = name;
        config.type = type;
        config.pickerType = pickerType;
        // The color is cloned rather than shared, so edits to the copy's color do not reach the
        // original.
        config.color = color != null ? color.clone() : null;
        config.on = on;
        config.showInScene = showInScene;
        return config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MIMBulbConfig that = (MIMBulbConfig) o;

        if (TAG != null ? !TAG.equals(that.TAG) : that.TAG != null) return false;
        if (ident != null ? !ident.equals(that.ident) : that.ident != null) return false;
        if (bulbId != null ? !bulbId.equals(that.bulbId) : that.bulbId != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Enum constants are singletons, so comparing them by reference is enough.
        if (type != that.type) return false;
        if (color != null ? !color.equals(that.color) : that.color != null) return false;
        if (on != null ? !on.equals(that.on) : that.on != null) return false;
        return showInScene != null ? showInScene.equals(that.showInScene) : that.showInScene == null;
    }

    public Integer getBulbId() {
        return bulbId;
    }

    public MIMColor getColor() {
        return color;
    }

    public String getIdent() {
        return ident;
    }

    public String getName() {
        // With no name set, a name is built from AppConstants.defaultBulbName and bulbId; if
        // bulbId is also unset it prints as "null".
        return name == null ? AppConstants.defaultBulbName + " " + getBulbId() : name;
    }

    public Boolean getOn() {
        return on;
    }

    public MIMColorPickerType getPickerType() {
        return pickerType;
    }

    public BulbType getType() {
        return type;
    }

    /**
     * Only BULB_WCW reports cold white. A null type gives false.
     */
    public boolean hasColdWhite() {
        boolean hasColdWhite = false;
        if (type != null) {
            switch (type) {
                case BULB_WCW:
                    hasColdWhite = true;
                    break;
            }
        }
        return hasColdWhite;
    }

    /**
     * A null mode, or a type that lacks the mode, gives false.
     */
    public boolean hasMode(BulbMode mode) {
        boolean hasMode = false;
        if (mode != null) {
            switch (mode) {
                case RGB:
                    hasMode = hasRGB();
                    break;
                case WarmWhite:
                    hasMode = hasWarmWhite();
                    break;
                case ColdWhite:
                    hasMode = hasColdWhite();
                    break;
            }
        }
        return hasMode;
    }

    /**
     * Only BULB_RGB and STRIP_RGB report RGB, so CANDLE_RGB does not, despite its name.
     */
    public boolean hasRGB() {
        boolean hasRGB = false;
        if (type != null) {
            switch (type) {
                case BULB_RGB:
                case STRIP_RGB:
                    hasRGB = true;
                    break;
            }
        }
        return hasRGB;
    }

    /**
     * True only for BULB_RGB, BULB_WCW and BULB_WW.
     */
    public boolean hasWarmWhite() {
        boolean hasWarmWhite = false;
        if (type != null) {
            switch (type) {
                case BULB_RGB:
                case BULB_WCW:
                case BULB_WW:
                    hasWarmWhite = true;
                    break;
            }
        }
        return hasWarmWhite;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, with null counted as 0, so equal configs
        // hash alike.
        int result = TAG != null ? TAG.hashCode() : 0;
        result = 31 * result + (ident != null ? ident.hashCode() : 0);
        result = 31 * result + (bulbId != null ? bulbId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (on != null ? on.hashCode() : 0);
        result = 31 * result + (showInScene != null ? showInScene.hashCode() : 0);
        return result;
    }

    public boolean isShowInScene() {
        // A showInScene that was never set counts as false, while getOn returns the Boolean as
        // stored, which may be null.
        return showInScene != null ? showInScene : false;
    }

    public void setBulbId(Integer bulbId) {
        this.bulbId = bulbId;
    }

    public void setColor(MIMColor color) {
        this.color = color;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOn(Boolean on) {
        this.on = on;
    }

    public void setPickerType(MIMColorPickerType pickerType) {
        this.pickerType = pickerType;
    }

    public void setShowInScene(Boolean showInScene) {
        this.showInScene = showInScene;
    }

    public void setType(BulbType type) {
        this.type = type;
    }
}
