/*
 * Finds bulbs by BLE scan, connects to each, unlocks it, reads its current color, and sends color
 * and effect commands. A scan result calls connectDevice. The connection callback queues service
 * discovery, and discovery queues the unlock write. When the unlock finishes, the bulb is marked
 * connected, an event is posted and notifications are turned on; the first notification is parsed
 * into a stored bulb config, and notifications are turned off again. GATT operations go through
 * pendingTasks, with busyGatt marking the one still waiting for its callback and processNextTask
 * starting the next on the main looper. Maps keyed by device address track bulbs being connected,
 * connected and ever connected.
 */
package com.solvarel.android.app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import com.solvarel.android.app.core.BulbManager;
import com.solvarel.android.app.data.MIMBulbConfig;
import com.solvarel.android.app.data.MIMColor;
import com.solvarel.android.app.data.MIMEffect;
import com.solvarel.android.app.event.BulbAddressEvent;
import com.solvarel.android.app.event.SceneNameEvent;
import com.solvarel.android.app.event.SyncEvent;
import com.solvarel.android.app.util.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class BulbBluetoothController {
    /**
     * Equal to CONTROL_SERVICE_UUID, since UUID.fromString ignores hex case. The scan filter, the
     * discovery check and the notification lookup use this name, while the unlock and command
     * writes use the other.
     */
    public static final UUID NOTIFY_SERVICE_UUID = UUID.fromString("0000CC02-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Bluetooth SIG 16-bit service UUIDs (Generic Access, Generic Attribute, Device
     * Information) expanded on the base UUID.
     */
    public static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_UUID = UUID.fromString("00001801-0000-1000-8000-00805F9B34FB");
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805F9B34FB");
    public static final UUID CONTROL_SERVICE_UUID = UUID.fromString("0000cc02-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000EE01-0000-1000-8000-00805F9B34FB");
    public static final UUID SECRET_CHARACTERISTIC_UUID = UUID.fromString("0000EE02-0000-1000-8000-00805F9B34FB");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("0000EE03-0000-1000-8000-00805F9B34FB");
    public static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("0000EE04-0000-1000-8000-00805F9B34FB");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on
     * or off on the bulb side.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum GattAction {
        CONNECT,
        DISCONNECT,
        WRITE_CHARACTERISTIC,
        SEND_SECRET,
        DISCOVER_SERVICES,
        WRITE_COLOR
    }

    /**
     * One queued GATT operation: the gatt to act on and, for WRITE_COLOR only, the config to send.
     */
    public static class GattTask {
        public GattAction action;
        public BluetoothGatt gatt;
        public MIMBulbConfig config;
    }

    private final String tag = BitmapUtils.describe(this);
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private Handler handler;
    private Context appContext;

    private ScanCallback scanCallback;

    private List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * Holds the latest BluetoothGatt returned by connectGatt for each address. Entries stay after
     * the bulb connects, so connectDevice treats a known address as a retry and checks its link
     * state first.
     */
    private Map<String, BluetoothGatt> connectingGatts = new HashMap<>();
    /**
     * Bulbs that finished the unlock write. Entries are added in onCharacteristicWrite, removed
     * per address on disconnect, and cleared all at once by disconnectAll. connectDevice skips
     * addresses found here.
     */
    private Map<String, BluetoothGatt> connectedGatts = new HashMap<>();
    /**
     * Every address that ever finished unlocking. Nothing here removes entries, so reconnectAll
     * can still reach bulbs after disconnectAll has cleared connectedGatts.
     */
    private HashMap<String, BluetoothGatt> rememberedGatts = new HashMap<>();

    /**
     * FIFO of GATT operations, also used as the lock around every add and poll, because GATT
     * callbacks, queueColorWrite and the main-looper runnable all touch it.
     */
    private Queue<GattTask> pendingTasks = new LinkedList<>();
    /**
     * The gatt whose operation has not reported back yet, or null. Android runs one GATT operation
     * at a time, so the next task waits for that callback.
     */
    private BluetoothGatt busyGatt;

    /**
     * The main-looper handler runs delayed connects, queue steps and the scan timeout. If there is
     * no adapter or it is off, the system enable prompt is started, with FLAG_ACTIVITY_NEW_TASK so
     * it can be launched from a non-Activity context. Construction does not wait for the user's
     * answer.
     */
    public BulbBluetoothController(Context context) {
        this.handler = new Handler(context.getMainLooper());
        this.appContext = context.getApplicationContext();
        this.bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(enableBtIntent);
        }
    }

    /**
     * Connects 1 s later on the main looper. A bulb already in connectedGatts is skipped. For an
     * address already in connectingGatts, connectGatt is called again only when the manager
     * reports GATT as disconnected, so a pending attempt is not duplicated. The new gatt replaces
     * the stored one, which is closed first.
     */
    private void connectDevice(final BluetoothDevice device) {
        if (this.connectedGatts.containsKey(device.getAddress())) {
            Log.i(tag, "Device already connected: " + device.getAddress());
        } else {
            this.handler.postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    BluetoothGatt gatt = null;
                    if (connectingGatts.containsKey(device.getAddress())) {
                        gatt = connectingGatts.get(device.getAddress());
                        int connectionState = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);

                        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.i(tag, "Device additional connection try: " + device.getAddress());
                            gatt.close();
                            // autoConnect false makes a direct attempt. Every connection shares
                            // gattCallback, which tells bulbs apart by the gatt passed to it.
                            gatt = device.connectGatt(appContext, false, gattCallback);
                            connectingGatts.put(device.getAddress(), gatt);
                        }
                    } else {
                        Log.i(tag, "Device first connection try: " + device.getAddress());
                        gatt = device.connectGatt(appContext, false, gattCallback);
                        connectingGatts.put(device.getAddress(), gatt);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Writes the fixed access value the bulb expects to the secret characteristic of the control
     * service. The onCharacteristicWrite callback for this characteristic is what promotes the
     * bulb to connected. Returns whether the write started, which processNextTask uses to decide
     * whether to wait.
     */
    private boolean sendSecret(BluetoothGatt gatt) {
        BluetoothGattService s = gatt.getService(CONTROL_SERVICE_UUID);
        BluetoothGattCharacteristic c = s.getCharacteristic(SECRET_CHARACTERISTIC_UUID);
        // access secret expected by the bulb
        c.setValue(new byte[]{'S', 'E', 'C', 'R', 'E', 'T', 'X'});
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return gatt.writeCharacteristic(c);
    }

    /**
     * Registers local notification delivery, then writes the CCC descriptor so the bulb starts or
     * stops sending. busyGatt is set before the descriptor write, so the queue waits for
     * onDescriptorWrite, and it is reset if the write does not start. Returns false only when
     * local registration fails, in which case no descriptor is written.
     */
    private boolean enableNotifications(BluetoothGatt gatt, boolean enable) {
        BluetoothGattService s = gatt.getService(NOTIFY_SERVICE_UUID);
        BluetoothGattCharacteristic c = s.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);

        if (!gatt.setCharacteristicNotification(c, enable)) {

            return false;
        }

        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
        d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        busyGatt = gatt;
        if (!gatt.writeDescriptor(d)) {
            busyGatt = null;
        }

        return true;
    }

    /**
     * Command frame, 10 bytes as (flag, level) pairs: 0/1 green, 2/3 cold white, 4/5 blue, 6/7
     * red, 8/9 warm white. A channel at 0 keeps its flag 0 even when the bulb is on. Example: on,
     * red 255 only gives {1,0,0,0,1,0,1,255,0,0}; off gives the same bytes with every flag 0.
     * Returns false, sending nothing, when the command characteristic is missing or the write
     * does not start.
     */
    private boolean writeColorConfig(BluetoothGatt gatt, MIMBulbConfig config) {
        boolean result = false;
        byte data[] = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        MIMColor color = config.getColor();

        // A config without a color is sent as a MIMColor built from Color.RED, with its levels
        // read from that object.
        if (color == null) {
            color = new MIMColor(Color.RED);
        }

        // One on/off value is copied into the flag of every channel group that has a nonzero
        // level.
        byte enable = (byte) (config.getOn() ? 1 : 0);
        Log.d(tag, "Setting bulb " + gatt.getDevice().getAddress() + ", type " + config.getType() + " to " + color);

        if (color.getWarmWhite() > 0) {
            data[8] = enable;
            // & 0xFF keeps the low 8 bits. A level of 200 is stored as byte 0xC8, which
            // handleColorData reads back as 200 with its own & 0xFF; a level above 255 wraps.
            data[9] = (byte) (color.getWarmWhite() & 0xFF);
        }

        if (color.getColdWhite() > 0) {
            data[2] = enable;
            data[3] = (byte) (color.getColdWhite() & 0xFF);
        }

        // The three RGB flags are set together whenever any RGB level is nonzero. For red-only,
        // bytes 0 and 4 carry the flag with level 0, while the white pairs are flagged only when
        // their own level is nonzero.
        if (color.getRed() > 0 || color.getGreen() > 0 || color.getBlue() > 0) {
            data[0] = enable;
            data[1] = (byte) (color.getGreen() & 0xFF);

            data[4] = enable;
            data[5] = (byte) (color.getBlue() & 0xFF);

            data[6] = enable;
            data[7] = (byte) (color.getRed() & 0xFF);
        }

        // The result of this write is what processNextTask checks as started.
        BluetoothGattService s = gatt.getService(CONTROL_SERVICE_UUID);
        BluetoothGattCharacteristic c = s.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);

        if (c == null) {
            Log.w(tag, "Bulb does not support characteristic for " + config.getType() + " - not applying config!");
        } else {
            c.setValue(data);
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            result = gatt.writeCharacteristic(c);
        }

        return result;
    }

    /**
     * Does nothing while a scan callback exists, so repeated setScanEnabled(true) calls never
     * start a second scan. stopScan clears the callback so a new one can be built.
     */
    private void startScan() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("callbackType (result)", String.valueOf(callbackType) + " (" + result.toString() + ")");
                    final BluetoothDevice device = result.getDevice();
                    connectDevice(device);
                    // cancelDiscovery stops classic device discovery, not this BLE scan, which
                    // keeps running until stopScan.
                    bluetoothAdapter.cancelDiscovery();
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("Scan Failed", "Error Code: " + errorCode);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Duplicates are dropped only within one batch. Across batches, connectDevice
                    // skips connected addresses and retries pending ones only when the link is
                    // down.
                    Set<String> addresses = new HashSet<>();

                    for (ScanResult result : results) {
                        Log.i("ScanResult - Results", result.toString());
                        final BluetoothDevice device = result.getDevice();

                        if (addresses.contains(device.getAddress())) {
                            Log.i("ScanResult", "ignoring " + device.getAddress() + " as already processed");
                            continue;
                        }

                        connectDevice(device);
                        addresses.add(device.getAddress());
                    }
                }
            };

            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            // A report delay of 100 ms makes results arrive batched in onBatchScanResults rather
            // than one at a time in onScanResult.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(100L)
                    .setUseHardwareBatchingIfSupported(true)
                    .setUseHardwareFilteringIfSupported(true)
                    .setPowerSave(60000L, 30000L)
                    .build();
            // Only devices advertising the notify service UUID are reported.
            ParcelUuid serviceUUID = new ParcelUuid(NOTIFY_SERVICE_UUID);
            scanner.startScan(Arrays.asList(new ScanFilter[]{
                    new ScanFilter.Builder()
                            .setServiceUuid(serviceUUID)
                            .build()
            }), settings, scanCallback);
            Log.i("Start BLE Scan", "Start BLE Scan");
        }
    }

    /**
     * Runs one queued task 20 ms later on the main looper, unless an operation is still waiting
     * for its callback. Every GATT callback below calls this again, so a task starts only after
     * the previous operation reports back, which keeps Android's one-outstanding-GATT-operation
     * limit. Only SEND_SECRET, DISCOVER_SERVICES and WRITE_COLOR do anything here; other actions
     * are dequeued and dropped.
     */
    private void processNextTask() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The lock orders this poll against adds from GATT callbacks and queueColorWrite.
                synchronized (pendingTasks) {
                    if (busyGatt == null && pendingTasks.size() > 0) {
                        GattTask task = pendingTasks.poll();
                        if (task != null) {
                            // busyGatt is claimed before the operation starts, so any other posted
                            // run finds it set and returns without polling.
                            busyGatt = task.gatt;
                            boolean started = false;
                            if (task.action == GattAction.SEND_SECRET) {
                                started = sendSecret(task.gatt);
                            }

                            if (task.action == GattAction.DISCOVER_SERVICES) {
                                started = task.gatt.discoverServices();
                            }

                            if (task.action == GattAction.WRITE_COLOR) {
                                started = writeColorConfig(task.gatt, task.config);
                            }

                            // A task that did not start gets no callback, so the next one may run.
                            if (!started) {
                                busyGatt = null;
                                processNextTask();
                            }
                        }
                    }
                }
            }
        }, 20);
    }

    /**
     * Shared by every connection. Each callback advances the queue by calling processNextTask, and
     * the callbacks that end an operation clear busyGatt first.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The first notification carries the bulb's current color frame. Notifications are
            // then turned off, so no further change is reported until the next unlock turns them
            // on again.
            if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                Log.w(tag, "read color characteristic");
                handleColorData(gatt, characteristic);
                enableNotifications(gatt, false);
            }

            processNextTask();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful read is logged; the queue moves on either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] val = characteristic.getValue();

                System.out.println("val " + val[1]);
            }
            processNextTask();
        }

        /**
         * Characteristic write finished
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any completed write, whether a color write or the unlock, ends the outstanding
            // operation.
            busyGatt = null;
            // Completion of the unlock write, whatever its status, does four things: it registers
            // the bulb in both maps, announces its address, and asks for notifications. That last
            // request sets busyGatt again for the descriptor write.
            if (characteristic.getUuid().equals(SECRET_CHARACTERISTIC_UUID)) {
                String address = gatt.getDevice().getAddress();
                Log.i(tag, "Bulb connected: " + address);
                connectedGatts.put(address, gatt);
                rememberedGatts.put(address, gatt);
                EventBus.getDefault().post(new BulbAddressEvent(address));
                enableNotifications(gatt, true);
            }
            processNextTask();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            busyGatt = null;
            processNextTask();
        }

        /**
         * Connection state changed
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(tag, "BT connection state change: " + gatt.getDevice().getAddress() + " changed to " + newState + ", status " + status);
            // Discovery is queued rather than started here, so it waits behind any operation
            // already in flight.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                GattTask task = new GattTask();
                task.gatt = gatt;
                task.action = GattAction.DISCOVER_SERVICES;
                synchronized (pendingTasks) {
                    pendingTasks.add(task);
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                String address = gatt.getDevice().getAddress();
                // The operation of a lost connection never reports back, and its client is freed.
                if (busyGatt == gatt) {
                    busyGatt = null;
                }
                gatt.close();

                // Only a bulb that finished unlocking gets a SceneNameEvent. connectingGatts keeps
                // the closed gatt, which connectDevice closes and replaces on the next try if the
                // manager reports the link disconnected.
                if (connectedGatts.containsKey(address)) {
                    connectedGatts.remove(address);
                    EventBus.getDefault().post(new SceneNameEvent(address));
                }
            }
            // Checked apart from the branch above, so for status 133 it runs after the close and
            // the map update.
            if (newState == BluetoothGatt.STATE_DISCONNECTED && status == 133) {
                EventBus.getDefault().post(new SyncEvent());
            }

            processNextTask();
        }

        /**
         * Services discovered - ready for instructions...
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Finishing discovery ends the outstanding operation even on failure. On failure
            // nothing is queued, so setup for that bulb stops there.
            busyGatt = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                Log.d(tag, "New device services discovered: " + gatt.getDevice().getAddress());
                for (BluetoothGattService s : services) {
                    UUID serviceId = s.getUuid();
                    Log.d(tag, " - service: " + serviceId);
                }

                for (BluetoothGattService s : services) {
                    UUID serviceId = s.getUuid();

                    // An unlock is queued for each service matching the notify UUID. A bulb
                    // without it stays linked but never reaches connectedGatts.
                    if (serviceId.equals(NOTIFY_SERVICE_UUID)) {
                        GattTask task = new GattTask();
                        task.action = GattAction.SEND_SECRET;
                        task.gatt = gatt;

                        synchronized (pendingTasks) {
                            pendingTasks.add(task);
                        }
                    }
                }
            } else {
                Log.w(tag, "onServicesDiscovered received: " + status);
            }

            processNextTask();
        }
    };

    /**
     * The key is the device address. Returns null unless the bulb finished unlocking and has not
     * disconnected since.
     */
    public BluetoothGatt getConnectedGatt(String ident) {
        return this.connectedGatts.get(ident);
    }

    /**
     * Clearing the callback lets the next startScan build and start a fresh scan.
     */
    public void stopScan() {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    /**
     * Parses a frame laid out like writeColorConfig's into a MIMColor and stores it on the bulb's
     * config. For the flags, later bytes overwrite earlier ones: rgbOn ends as byte 6 and wOn as
     * byte 8. Example: {1,0,0,0,1,0,1,255,0,0} gives r 255, on true, v 255 and new MIMColor(255,
     * 0, 0, 1.0f). Example: {0,0,0,0,0,0,0,0,1,128} gives on true and v 128, then warm white 255
     * with alpha 128/255, about 0.50.
     */
    public void handleColorData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null || !characteristic.getUuid().equals(NOTIFY_CHARACTERISTIC_UUID)) {
            return;
        }

        byte[] data = characteristic.getValue();
        MIMColor color = null;

        if (data != null && data.length > 0) {
            int v, r = 0, g = 0, b = 0, rgbOn = 0, w = 0, wOn = 0, ww = 0;

            // Bytes past index 9 fall through the switch unused; a shorter frame leaves the
            // missing values at 0.
            for (int i = 0; i < data.length; i++) {
                byte bt = data[i];

                switch (i) {
                    case 0:
                    case 4:
                    case 6:
                        rgbOn = bt == 1 ? 1 : 0;
                        break;
                    case 1:
                        g = bt & 0xFF; // green
                        break;
                    case 2:
                        wOn = bt == 1 ? 1 : 0;
                        break;
                    case 3:
                        w = bt & 0xFF; // white
                        break;
                    case 5:
                        b = bt & 0xFF; // blue
                        break;
                    case 7:
                        r = bt & 0xFF; // red
                        break;
                    case 8:
                        wOn = bt == 1 ? 1 : 0;
                        break;
                    case 9:
                        ww = bt & 0xFF; // warm white
                        break;
                }
            }

            // The config is looked up by device address. An unknown bulb gets a fresh config that
            // is cached rather than saved.
            MIMBulbConfig config = BulbManager.getInstance().getConfig().getBulbConfig(gatt.getDevice().getAddress());
            boolean isNew = false;

            if (config == null) {
                config = new MIMBulbConfig(gatt);
                isNew = true;
            }

            config.setOn(rgbOn != 0 || wOn != 0);

            // v is the largest of all five levels, cold white included, though cold white is not
            // otherwise kept in the color.
            v = Collections.max(Arrays.asList(r, g, b, ww, w));
            color = new MIMColor(r, g, b, v / 255.0f);

            // With no RGB level, the color is treated as warm white, and its alpha is replaced by
            // the warm white level alone.
            if (r == 0 && g == 0 && b == 0) {
                color.setWarmWhite(255);
                color.setAlpha(ww / 255.0f);
            }

            config.setColor(color);

            if (isNew) {
                BulbManager.getInstance().cacheBulbConfig(config);
            } else {
                BulbManager.getInstance().saveBulbConfig(config);
            }

            Log.d(tag, "reading color result for " + config.getIdent() + " (new: " + isNew + "): " + config.getColor());
        } else {
            Log.d(tag, "reading color result for " + gatt.getDevice().getAddress() + ": null data or empty");
        }
    }

    /**
     * Public entry for color changes. The write runs after any earlier queued operation, and
     * processNextTask is called in case the queue was idle.
     */
    public void queueColorWrite(BluetoothGatt gatt, MIMBulbConfig config) {
        GattTask task = new GattTask();
        task.action = GattAction.WRITE_COLOR;
        task.gatt = gatt;
        task.config = config;

        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }

        processNextTask();
    }

    /**
     * Builds a 6-byte frame of four fixed header bytes, an effect code and a speed, and writes it
     * to the command characteristic at once rather than through pendingTasks. Speed is clamped to
     * 0..100 first; for example, Pulse at speed 150 gives code 2 and speed 100. None, or any
     * effect not listed, leaves code and speed at 0. The write's result is not returned.
     */
    public void writeEffect(BluetoothGatt gatt, MIMEffect effect, int speed) {
        if (speed < 0) {
            speed = 0;
        } else if (speed > 100) {
            speed = 100;
        }

        byte[] data = new byte[]{'\0', '\0', '\0', '\0', '\0', '\0'};

        data[0] = 'e';
        data[1] = 'b';
        data[2] = 'o';
        data[3] = 'y';
        if (effect == MIMEffect.None) {
            data[4] = '\0';
        } else if (effect == MIMEffect.Flicker) {
            data[4] = 1;
            data[5] = (byte) speed;
        } else if (effect == MIMEffect.Pulse) {
            data[4] = 2;
            data[5] = (byte) speed;
        } else if (effect == MIMEffect.Rainbow) {
            data[4] = 3;
            data[5] = (byte) speed;
        } else if (effect == MIMEffect.ColorChange) {
            data[4] = 4;
            data[5] = (byte) speed;
        }

        BluetoothGattService s = gatt.getService(CONTROL_SERVICE_UUID);
        BluetoothGattCharacteristic c = s.getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
        c.setValue(data);
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.writeCharacteristic(c);
    }

    /**
     * Posted by setScanEnabled(true) to stop scanning after five minutes.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            setScanEnabled(false);
        }
    };

    public void setScanEnabled(boolean enable) {
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
            if (enable) {
                this.startScan();
                // Removing before posting means each enable restarts the 300000 ms timeout instead
                // of adding a second one.
                this.handler.removeCallbacks(stopScanRunnable);
                this.handler.postDelayed(stopScanRunnable, 5 * 60 * 1000);
            } else {
                this.stopScan();
                this.handler.removeCallbacks(stopScanRunnable);
            }
        } else {
            Log.w(tag, "Bluetooth adapter is null or Bluetooth is not enabled!");
        }
    }

    /**
     * Copies the values first because the map is cleared afterwards. Each gatt posts
     * SceneNameEvent as a disconnect callback would, then is closed. A closed gatt reports no
     * further callbacks, so busyGatt is cleared here when it belonged to one of them. Gatts still
     * connecting are not touched.
     */
    public void disconnectAll() {
        List<BluetoothGatt> gatts = new ArrayList<>(this.connectedGatts.values());

        for (BluetoothGatt g : gatts) {
            EventBus.getDefault().post(new SceneNameEvent(g.getDevice().getAddress()));
            g.disconnect();
            g.close();
            if (g == busyGatt) {
                busyGatt = null;
            }
        }

        this.connectedGatts.clear();
    }

    /**
     * Rebuilds links to every address that ever unlocked. connectedGatts is empty after
     * disconnectAll, so no address is skipped, and each connect runs 1 s later through
     * connectDevice.
     */
    public void reconnectAll() {
        this.disconnectAll();
        Set<String> addresses = rememberedGatts.keySet();

        for (String address : addresses) {
            Log.i(tag, "reconnecting device: " + address);
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            this.connectDevice(device);
        }
    }

    /**
     * Returns the live values view of the map, so it reflects later connects and disconnects.
     */
    public Collection<BluetoothGatt> getConnectedGatts() {
        return this.connectedGatts.values();
    }
}
