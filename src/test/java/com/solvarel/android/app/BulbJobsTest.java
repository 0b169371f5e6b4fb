/*
 * Drives the bulb jobs through the UI: scanning and connecting from Setup, reconnecting after a
 * lost link, setting up, editing and deleting a bulb, and the Bulbs section's slider and colour
 * picker. Each test starts the app, advances the main looper so Bluetooth callbacks and fragment
 * transactions run, and then checks the manager's state, the saved configuration, the activity
 * title or the last frame the SimulatedBulb received.
 */
package com.solvarel.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.solvarel.android.app.core.BulbState;
import com.solvarel.android.app.data.BulbType;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColorPickerType;
import com.solvarel.android.app.fragment.ColorPickerFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BulbJobsTest extends AppTest {
    @Test
    public void scanFindsConnectsAndDecodesBulb() {
        start();
        SimulatedBulb bulb = new SimulatedBulb(ADDRESS, RED_ON);
        bulb.advertise();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A second device whose scan record does not name the bulb service; the check at the end
        // of this block shows that no connection is ever opened to it.
        BluetoothDevice battery = adapter.getRemoteDevice("AA:BB:CC:DD:EE:0F");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(battery, ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x0F, 0x18}), -50, 0));
        showSection(2);
        // Opening Setup has only started the scan; nothing is delivered until the looper idles.
        assertEquals(BulbState.Unknown, manager().getBulbState(ADDRESS));
        idle(1500);
        // Set once the connection sequence has run on the bulb.
        assertTrue(bulb.secretAccepted);
        assertEquals(BulbState.UnconfiguredConnected, manager().getBulbState(ADDRESS));
        // The first notification is decoded into a cached config of the unknown bulb.
        MIMBulbConfig cached = manager().getBulbConfig(ADDRESS);
        assertTrue(cached.getOn());
        assertEquals(255, (int) cached.getColor().getRed());
        // The decoded state lives only in the manager's cache; the bulb is not added to the saved
        // configuration until it is set up.
        assertNull(manager().getConfig().getBulbConfig(ADDRESS));
        // The scan is filtered on the bulb service.
        assertTrue(shadowOf(battery).getBluetoothGatts().isEmpty());

        // A registered scan callback means the scan is still running, and after five minutes of
        // looper time it has been stopped.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        idle(5 * 60 * 1000);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void disconnectAndReconnect() {
        start();
        SimulatedBulb bulb = connectBulb();
        configure("Desk", BulbType.BULB_RGB);
        BluetoothGatt lost = bulb.gatt;
        // Status 133 both closes the lost GATT and posts the SyncEvent that MainActivity answers
        // with reconnectAll.
        bulb.disconnect(133);
        assertEquals(BulbState.ConfiguredDisconnected, manager().getBulbState(ADDRESS));
        assertTrue(shadowOf(lost).isClosed());
        // Status 133 posts SyncEvent, which the start hands to reconnectAll.
        idle(1500);
        assertEquals(BulbState.ConfiguredConnected, manager().getBulbState(ADDRESS));
        // The reconnect opens a new GATT rather than reusing the closed one.
        assertNotSame(lost, bulb.gatt);
    }

    @Test
    public void retryClosesUnansweredAttempt() {
        start();
        SimulatedBulb away = new SimulatedBulb(ADDRESS, RED_ON);
        // An interceptor that does nothing leaves the first connection attempt unanswered. A
        // second bulb at the same address then advertises, and retrying must close the hanging
        // attempt before connecting to it.
        shadowOf(away.device).setGattConnectionInterceptor(gatt -> { });
        away.advertise();
        showSection(2);
        idle(1500);
        BluetoothGatt unanswered = shadowOf(away.device).getBluetoothGatts().get(0);
        SimulatedBulb bulb = new SimulatedBulb(ADDRESS, RED_ON);
        bulb.advertise();
        idle(1500);
        assertTrue(shadowOf(unanswered).isClosed());
        assertTrue(bulb.secretAccepted);
        assertEquals(BulbState.UnconfiguredConnected, manager().getBulbState(ADDRESS));
    }

    @Test
    public void setupSectionListsMyBulbsAndNewBulbs() {
        start();
        showSection(2);
        ListView list = list(shown());
        // Headers and the placeholder are rows too, so a bulb's row position depends on how many
        // bulbs sit under each header.
        assertEquals("[My bulbs, No bulbs set up yet, New bulbs]", rows(list).toString());
        connectBulb();
        list = list(shown());
        assertEquals("[My bulbs, No bulbs set up yet, New bulbs, New bulb]", rows(list).toString());
        configure("Desk", BulbType.BULB_RGB);
        // The same ListView is reused, so its adapter must refresh on its own; once set up, the
        // bulb moves under My bulbs and the placeholder disappears.
        assertEquals("[My bulbs, Desk, New bulbs]", rows(list).toString());
        // Disconnecting the GATT directly leaves the bulb configured, so its row stays at index 1
        // and only the subtext changes.
        manager().getBluetoothManager().getConnectedGatt(ADDRESS).disconnect();
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Not connected", ((TextView) row.findViewById(R.id.subtext)).getText().toString());
    }

    /**
     * Taps the new bulb's row in the Setup section; returns the list of the setup that opens.
     */
    ListView openSetupOfNewBulb() {
        start();
        connectBulb();
        ListView list = list(shown());
        int row = rowOf(list, "New bulb");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        idle(100);
        return list(detail());
    }

    static EditText nameField(ListView types) {
        return types.getAdapter().getView(1, null, types).findViewById(R.id.editText1);
    }

    @Test
    public void setUpNewBulb() {
        ListView types = openSetupOfNewBulb();
        assertEquals("Set up bulb", activity.getTitle().toString());
        EditText name = nameField(types);
        // A name of only spaces counts as missing, so saving is refused even with a type chosen.
        name.setText("   ");
        int candle = 3 + BulbType.CANDLE_RGB.ordinal();
        types.performItemClick(types.getAdapter().getView(candle, null, types), candle, 0);
        // clickMenuItem returns false when the save is refused, and nothing is stored.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_save_scene));
        assertNull(manager().getConfig().getBulbConfig(ADDRESS));

        name.setText("Candle");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save_scene));
        idle(100);
        MIMBulbConfig saved = manager().getConfig().getBulbConfig(ADDRESS);
        assertEquals("Candle", saved.getName());
        assertEquals(BulbType.CANDLE_RGB, saved.getType());
        // The picker type is derived from the chosen type; a candle gets RGB.
        assertEquals(MIMColorPickerType.RGB, saved.getPickerType());
        // A successful save closes the nested setup and puts the title back to the section's own.
        assertNull(detail());
        assertEquals("Setup", activity.getTitle().toString());
    }

    @Test
    public void setupRefusesMissingType() {
        ListView types = openSetupOfNewBulb();
        nameField(types).setText("Desk");
        // With a name but no type chosen, the save is refused as well.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_save_scene));
        assertNull(manager().getConfig().getBulbConfig(ADDRESS));
    }

    /**
     * The Setup section's list, holding the connected bulb set up as Desk.
     */
    ListView setupListWithDesk(BulbType type) {
        start();
        connectBulb();
        configure("Desk", type);
        return list(shown());
    }

    /**
     * Taps the row of the connected bulb set up as Desk in the Setup section.
     */
    void openSetupOfDesk(BulbType type) {
        ListView list = setupListWithDesk(type);
        // The upper layout opens the setup, while a tap on the whole SwipeLayout row asks to
        // delete, as in deleteBulbAsksFirst.
        list.getAdapter().getView(rowOf(list, "Desk"), null, list).findViewById(R.id.cell_setup_upper_layout).performClick();
        idle(100);
    }

    @Test
    public void editConfiguredBulb() {
        openSetupOfDesk(BulbType.BULB_WW);
        EditText name = nameField(list(detail()));
        assertEquals("Desk", name.getText().toString());
        name.setText("Lamp");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save_scene));
        MIMBulbConfig saved = manager().getConfig().getBulbConfig(ADDRESS);
        assertEquals("Lamp", saved.getName());
        assertEquals(MIMColorPickerType.WARM_WHITE, saved.getPickerType());
    }

    @Test
    public void setupOfUnknownBulbToastsAndCloses() {
        ListView list = setupListWithDesk(BulbType.BULB_RGB);
        View row = list.getAdapter().getView(rowOf(list, "Desk"), null, list);
        // The row was built while Desk was known. Removing its config and disconnecting first
        // makes the tap reach a bulb the manager no longer knows.
        manager().getConfig().remove(manager().getConfig().getBulbConfig(ADDRESS));
        manager().getBluetoothManager().disconnectAll();
        row.findViewById(R.id.cell_setup_upper_layout).performClick();
        idle(100);
        assertEquals(activity.getString(R.string.error_bulb_cannot_be_configured_as_not_known), ShadowToast.getTextOfLatestToast());
        assertNull(detail());
    }

    @Test
    public void setupOfBulbGoneWhenRecreatedCloses() {
        openSetupOfNewBulb();
        manager().getBluetoothManager().disconnectAll();
        // Recreating with the setup of a bulb that is no longer connected shows the error toast,
        // and onCreate lands on Bulbs.
        activity = controller.recreate().get();
        idle(100);
        assertEquals(activity.getString(R.string.error_bulb_cannot_be_configured_as_not_known), ShadowToast.getTextOfLatestToast());
        assertEquals("Bulbs", activity.getTitle().toString());
    }

    @Test
    public void setupRestoredAfterProcessDeath() throws Exception {
        openSetupOfDesk(BulbType.BULB_RGB);
        // Clearing the singleton acts out a process restart; the recreated activity loads Desk
        // back from the saved configuration.
        resetManager();
        activity = controller.recreate().get();
        idle(100);
        assertEquals("Bulbs", activity.getTitle().toString());
        assertEquals("Desk", manager().getConfig().getBulbConfig(ADDRESS).getName());
    }

    @Test
    public void deleteBulbAsksFirst() {
        ListView list = setupListWithDesk(BulbType.BULB_RGB);
        SwipeLayout row = (SwipeLayout) list.getAdapter().getView(rowOf(list, "Desk"), null, list);
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling keeps the bulb. Confirming removes only its configuration, so the
        // still-connected bulb returns as a New bulb row.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(manager().getConfig().getBulbConfig(ADDRESS));

        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(manager().getConfig().getBulbConfig(ADDRESS));
        assertEquals("[My bulbs, No bulbs set up yet, New bulbs, New bulb]", rows(list).toString());
    }

    @Test
    public void bulbsSectionSliderAndPicker() {
        start();
        SimulatedBulb bulb = connectBulb();
        configure("Desk", BulbType.BULB_RGB);
        showSection(0);
        ListView list = list(shown());
        // Desk is the only set-up bulb, so it is row 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Desk", ((TextView) row.findViewById(R.id.bulbName)).getText().toString());
        SeekBar slider = row.findViewById(R.id.brightnessSlider);
        assertTrue(slider.isEnabled());
        slider.setProgress(40);
        // setProgress alone does not notify the listener, so the test calls onStopTrackingTouch
        // itself, which is when the frame is sent.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle(100);
        // Compared with RED_ON, only byte 7 changes, to 102, which is 255 × 40 / 100.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 1, 0, 1, 102, 0, 0}, bulb.lastCommand());

        list.performItemClick(row, 0, 0);
        idle(100);
        assertTrue(detail() instanceof ColorPickerFragment);
        assertEquals("Desk", activity.getTitle().toString());
        // Back closes the open picker instead of leaving the activity.
        activity.onBackPressed();
        idle(100);
        assertNull(detail());

        // Once the bulb is disconnected, its row's slider is disabled and tapping the row opens
        // nothing.
        bulb.disconnect(0);
        row = list.getAdapter().getView(0, null, list);
        assertFalse(((SeekBar) row.findViewById(R.id.brightnessSlider)).isEnabled());
        list.performItemClick(row, 0, 0);
        idle(100);
        assertNull(detail());
    }
}
