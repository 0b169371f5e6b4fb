/*
 * Checks the rules for turning colours into frames and notifications back into colours, the effect
 * frame, bulb ids and bulb states, each on a bulb that the @Before method connects. frameFor
 * pushes a colour through updateBulb and reads what the bulb received. decode hands a notification
 * straight to handleColorData and reads the saved result.
 */
package com.solvarel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.solvarel.android.app.bluetooth.BulbBluetoothController;
import com.solvarel.android.app.core.BulbState;
import com.solvarel.android.app.data.BulbMode;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMConfig;
import com.solvarel.android.app.data.MIMEffect;

import org.junit.Before;
import org.junit.Test;

public class BulbRulesTest extends AppTest {
    SimulatedBulb bulb;

    @Before
    public void connect() {
        start();
        bulb = connectBulb();
    }

    byte[] frameFor(MIMColor color, boolean on) {
        // Modifies the manager's own config object, so fields other than colour and power carry
        // over between calls in one test.
        MIMBulbConfig config = manager().getBulbConfig(ADDRESS);
        config.setColor(color);
        config.setOn(on);
        manager().updateBulb(config);
        idle(100);
        return bulb.lastCommand();
    }

    /**
     * Reads the result from the saved configuration, which only holds a configured bulb, so
     * callers run configure first.
     */
    MIMBulbConfig decode(byte... frame) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                BulbBluetoothController.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(frame);
        manager().getBluetoothManager().handleColorData(bulb.gatt, characteristic);
        return manager().getConfig().getBulbConfig(ADDRESS);
    }

    @Test
    public void colourFrameFlagsAndChannels() {
        // Any RGB channel flags all three; the strongest channel is scaled to full.
        assertArrayEquals(new byte[]{1, 127, 0, 0, 1, 0, 1, (byte) 255, 0, 0}, frameFor(new MIMColor(128, 64, 0), true));
        // Turning the bulb off clears the flag bytes and keeps the channel values.
        assertArrayEquals(new byte[]{0, 127, 0, 0, 0, 0, 0, (byte) 255, 0, 0}, frameFor(new MIMColor(128, 64, 0), false));
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 200, 0, 0, 0, 0, 1, 100}, frameFor(new MIMColor(100, 200), true));
        // Alpha 0.5 halves the full channel: 255 × 0.5 = 127.5, sent as 127.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 1, 127, 0, 0}, frameFor(new MIMColor(255, 0, 0, 0.5f), true));
        // A config without a colour is sent as full red.
        assertArrayEquals(RED_ON, frameFor(null, true));
    }

    @Test
    public void colourWritesQueuedTogetherAllReachTheBulb() {
        // Two clones are queued without idling between them; both frames must arrive, in order,
        // with blue last.
        MIMBulbConfig green = manager().getBulbConfig(ADDRESS).clone();
        green.setColor(new MIMColor(0, 255, 0));
        MIMBulbConfig blue = green.clone();
        blue.setColor(new MIMColor(0, 0, 255));
        manager().updateBulb(green);
        manager().updateBulb(blue);
        idle(100);
        assertEquals(2, bulb.commands.size());
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, (byte) 255, 1, 0, 0, 0}, bulb.lastCommand());
    }

    @Test
    public void decodingShortAndFullFrames() {
        configure("Desk", BulbType.BULB_RGB);
        MIMBulbConfig config = decode((byte) 1, (byte) 51);
        assertTrue(config.getOn());
        // The expected alpha 0.2 is 51 / 255.
        assertEquals(new MIMColor(0, 255, 0, 0.2f), config.getColor());

        // No RGB: warm white at the ww level; byte 8 decides the white flag over byte 2.
        config = decode((byte) 0, (byte) 0, (byte) 1, (byte) 200, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 102);
        assertTrue(config.getOn());
        assertEquals(102, (int) config.getColor().getWarmWhite());
        assertEquals(0, (int) config.getColor().getRed());
        config = decode((byte) 0, (byte) 0, (byte) 1, (byte) 200, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        assertFalse(config.getOn());
        // A known bulb's decoded state is saved.
        assertTrue(activity.getFileStreamPath("appconfig.prefs").length() > 0);
    }

    @Test
    public void effectFrameClampsSpeed() {
        BulbBluetoothController controller = manager().getBluetoothManager();
        controller.writeEffect(bulb.gatt, MIMEffect.Pulse, 150);
        idle(100);
        // A speed of 150 is sent as 100, and -5 as 0.
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 2, 100}, bulb.lastCommand());
        controller.writeEffect(bulb.gatt, MIMEffect.Flicker, -5);
        idle(100);
        assertArrayEquals(new byte[]{'e', 'b', 'o', 'y', 1, 0}, bulb.lastCommand());
    }

    @Test
    public void bulbIdsKeptForAddressSeenBefore() {
        MIMConfig config = manager().getConfig();
        MIMBulbConfig first = manager().getBulbConfig(ADDRESS);
        // The first bulb seen gets id 1 and the second 2. After the first is added, removed and
        // renumbered, it keeps id 1 and the name "Bulb 1", because its address was seen before.
        assertEquals(1, (int) first.getBulbId());
        SimulatedBulb second = new SimulatedBulb("AA:BB:CC:DD:EE:02", RED_ON);
        second.advertise();
        idle(1500);
        assertEquals(2, (int) manager().getBulbConfig(second.address).getBulbId());
        config.addOrUpdate(first);
        config.remove(first);
        config.updateBulbId(first);
        assertEquals(1, (int) first.getBulbId());
        assertEquals("Bulb 1", first.getName());
    }

    @Test
    public void bulbStates() {
        // A null or never-seen address gives Unknown rather than throwing.
        assertEquals(BulbState.Unknown, manager().getBulbState(null));
        assertEquals(BulbState.UnconfiguredConnected, manager().getBulbState(ADDRESS));
        configure("Desk", BulbType.BULB_WW);
        assertEquals(BulbState.ConfiguredConnected, manager().getBulbState(ADDRESS));
        assertTrue(manager().getBulbConfig(ADDRESS).hasMode(BulbMode.WarmWhite));
        assertTrue(manager().getBulbState(ADDRESS).isConnected());
        // Status 0 drops the connection without a resync, so the bulb stays
        // ConfiguredDisconnected.
        bulb.disconnect(0);
        assertEquals(BulbState.ConfiguredDisconnected, manager().getBulbState(ADDRESS));
        assertFalse(manager().getBulbState(ADDRESS).isConnected());
        assertEquals(BulbState.Unknown, manager().getBulbState("AA:BB:CC:DD:EE:09"));
    }
}
