/*
 * Connects a test to the app's Bluetooth code through Robolectric shadows. The constructor hooks
 * the device's connection interceptor, so a connect by the app lands in accept(). accept() builds
 * the services and wraps the app's GATT callback. Each characteristic or descriptor write then
 * passes through refused() and answer(), which share the busy flag. Tests read commands or
 * lastCommand(), and may replace state before notifications are enabled.
 */
package com.solvarel.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.solvarel.android.app.bluetooth.BulbBluetoothController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stands in for the device: a Bluetooth LE bulb played on Robolectric's Bluetooth shadows. It
 * answers a scan with service 0000cc02, offers the control service (EE01 notify, EE02 secret, EE03
 * command), accepts the secret, sends its state as the 10-byte frame once notifications are
 * switched on, and records every command written to it. Like Android's stack it answers a write 10
 * ms later and refuses one that comes while another waits for its answer.
 */
public class SimulatedBulb {
    private static final byte[] SECRET = {'S', 'E', 'C', 'R', 'E', 'T', 'X'};

    public final String address;
    public final BluetoothDevice device;
    /**
     * Copies of each non-secret write, oldest first.
     */
    public final List<byte[]> commands = new ArrayList<>();
    /**
     * Sent as the notify value whenever notifications are enabled after an accepted secret, so a
     * test that changes it beforehand changes what the app reads.
     */
    public byte[] state;
    /**
     * Holds the outcome of the latest secret write; a wrong secret sets it back to false.
     */
    public boolean secretAccepted;
    public BluetoothGatt gatt;
    /**
     * True from an accepted write until answer() runs for it.
     */
    private boolean busy;
    /**
     * Answers run only when the main looper is run, as by the tests' idle calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SimulatedBulb(String address, byte[] state) {
        this.address = address;
        this.state = state;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Robolectric calls accept() when the app connects to this device's address.
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Advertises the bulb service: to the scans running now and to those started later.
     */
    public void advertise() {
        // One AD structure in the standard BLE layout: length 3, type 0x03 (complete list of
        // 16-bit service UUIDs), then the UUID little-endian, giving 0xCC02.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 0x03, 0x02, (byte) 0xCC});
        ScanResult result = new ScanResult(device, record, -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void disconnect(int status) {
        shadowOf(device).simulateGattConnectionChange(status, BluetoothGatt.STATE_DISCONNECTED);
    }

    public byte[] lastCommand() {
        // Null when nothing has been written yet.
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BulbBluetoothController.CONTROL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                BulbBluetoothController.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor lets the app enable notifications by a descriptor
        // write, which onDescriptorWrite below inspects.
        notify.addDescriptor(new BluetoothGattDescriptor(BulbBluetoothController.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(writable(BulbBluetoothController.SECRET_CHARACTERISTIC_UUID));
        service.addCharacteristic(writable(BulbBluetoothController.COMMAND_CHARACTERISTIC_UUID));
        shadow.addDiscoverableService(service);
        // Without this, the shadow would not let the app switch on notification for the
        // characteristic.
        shadow.allowCharacteristicNotification(notify);

        // The callback the app registered; the wrapper forwards to it, so the app still receives
        // every event.
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                // A refused write is dropped: it is neither recorded nor answered, so the app
                // never gets onCharacteristicWrite for it.
                if (refused()) {
                    return;
                }
                if (c.getUuid().equals(BulbBluetoothController.SECRET_CHARACTERISTIC_UUID)) {
                    secretAccepted = Arrays.equals(SECRET, c.getValue());
                } else {
                    // getValue() returns the characteristic's own array, which later writes
                    // replace, so a clone keeps each recorded command as written.
                    commands.add(c.getValue().clone());
                }
                answer(() -> app.onCharacteristicWrite(g, c, status));
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                if (refused()) {
                    return;
                }
                // Taken at write time: notifications start only if the secret was already accepted
                // and the value is the enable value. A disable write, or one before the secret, is
                // answered but sends no state.
                final boolean enabled = secretAccepted && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                answer(() -> {
                    app.onDescriptorWrite(g, d, status);
                    // The app sees its descriptor write confirmed before the state frame arrives.
                    if (enabled) {
                        notify.setValue(state);
                        app.onCharacteristicChanged(g, notify);
                    }
                });
            }
        });
        // Comes last, so the app learns of the connection only once the services, the notification
        // permission and the wrapper are in place.
        shadow.notifyConnection(address);
    }

    /**
     * The first write takes the slot. Example: two writes with no idle between them leave the
     * second one refused.
     */
    private boolean refused() {
        if (busy) {
            return true;
        }
        busy = true;
        return false;
    }

    private void answer(final Runnable callback) {
        handler.postDelayed(() -> {
            // busy is cleared before the app's callback runs, so the app can start its next write
            // from inside that callback without being refused.
            busy = false;
            callback.run();
        }, 10);
    }

    private static BluetoothGattCharacteristic writable(java.util.UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }
}
