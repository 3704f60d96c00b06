package cn.soltera.app.android.marshmallow_home.wiget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.soltera.app.android.marshmallow_home.R;

/**
 * Connects to a gateway over Bluetooth LE: scans, lets the user pick the gateway, connects to its GATT server and
 * turns on the notifications of the characteristics given by addNotifyUuid. The connection outlives the dialog:
 * writeCharacteristic sends a message to the connected gateway, and the GattListener hears what it sends back.
 */
@SuppressLint("MissingPermission")
public class GattHelperDialog extends Dialog {
    /** Client Characteristic Configuration descriptor: turns notifications on. */
    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Requested once connected; if the request cannot be sent, services are discovered at the
     * default MTU.
     */
    public static final int MTU = 512;

    /** The connected gateway, shared with writeCharacteristic. */
    private static BluetoothGatt gatt;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<UUID> notifyUuids = new ArrayList<>();
    /**
     * Descriptors are written one at a time, each after the previous write's callback, since the
     * GATT client runs one operation at a time.
     */
    private final ArrayDeque<BluetoothGattDescriptor> pendingDescriptors = new ArrayDeque<>();
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private GattListener gattListener;
    private OnDoneListener doneListener;
    private BluetoothLeScanner scanner;
    private TextView statusView;
    private Button doneButton;
    private boolean scanning;

    public interface GattListener {
        void onConnectionChanged(BluetoothGatt gatt);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public interface OnDoneListener {
        void onDone();
    }

    public GattHelperDialog(Context context) {
        super(context);
    }

    public GattHelperDialog setGattListener(GattListener listener) {
        this.gattListener = listener;
        return this;
    }

    public GattHelperDialog setOnDoneListener(OnDoneListener listener) {
        this.doneListener = listener;
        return this;
    }

    /**
     * null and duplicates are ignored. Only UUIDs added before service discovery get
     * notifications.
     */
    public GattHelperDialog addNotifyUuid(UUID uuid) {
        if (uuid != null && !notifyUuids.contains(uuid)) {
            notifyUuids.add(uuid);
        }
        return this;
    }

    /** Sends the message (UTF-8) to the characteristic of the connected gateway; false when it could not be sent. */
    public static boolean writeCharacteristic(UUID uuid, String message) {
        BluetoothGatt current = gatt;
        if (current == null || message == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(current, uuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(message.getBytes(StandardCharsets.UTF_8));
        // true only means the write was started and its outcome is not awaited. false also comes
        // back while another GATT operation is pending.
        return current.writeCharacteristic(characteristic);
    }

    /**
     * The first service holding the UUID wins.
     */
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt g, UUID uuid) {
        for (BluetoothGattService service : g.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gatt_helper);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.gatt_title);
        findViewById(R.id.tv_title_bar_back).setOnClickListener(v -> dismiss());
        statusView = findViewById(R.id.tv_status);
        doneButton = findViewById(R.id.btn_done);
        // A connection still open from earlier lets the user finish without reconnecting.
        doneButton.setEnabled(gatt != null);
        doneButton.setOnClickListener(v -> {
            if (doneListener != null) {
                doneListener.onDone();
            } else {
                dismiss();
            }
        });
        findViewById(R.id.btn_scan).setOnClickListener(v -> startScan());
        ListView listView = findViewById(R.id.list_view);
        deviceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(deviceAdapter);
        // devices and the adapter are filled and cleared together, so positions match.
        listView.setOnItemClickListener((parent, view, position, id) -> connect(devices.get(position)));
    }

    @Override
    public void show() {
        super.show();
        startScan();
    }

    @Override
    public void dismiss() {
        // Only scanning stops; the GATT connection stays open.
        stopScan();
        super.dismiss();
    }

    private void setStatus(int resId, Object... args) {
        if (statusView != null) {
            statusView.setText(getContext().getString(resId, args));
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A device advertises repeatedly; each device is listed once.
            if (device == null || devices.contains(device)) {
                return;
            }
            String name = device.getName();
            devices.add(device);
            deviceAdapter.add(TextUtils.isEmpty(name) ? device.getAddress() : name + "  " + device.getAddress());
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanning = false;
            setStatus(R.string.gatt_scan_failed, errorCode);
        }
    };

    private void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            setStatus(R.string.gatt_bluetooth_off);
            return;
        }
        // Stopping first keeps only one scan running with this callback.
        stopScan();
        devices.clear();
        deviceAdapter.clear();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            setStatus(R.string.gatt_bluetooth_off);
            return;
        }
        try {
            scanner.startScan(scanCallback);
            scanning = true;
            setStatus(R.string.gatt_scanning);
        } catch (SecurityException e) {
            setStatus(R.string.gatt_no_permission);
        }
    }

    private void stopScan() {
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException ignored) {
            }
        }
        // Cleared even when stopping threw, so a new scan can start.
        scanning = false;
    }

    private void connect(BluetoothDevice device) {
        stopScan();
        // One connection only: the previous one is closed before connecting again.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        doneButton.setEnabled(false);
        setStatus(R.string.gatt_connecting, device.getAddress());
        try {
            // Direct connection without autoConnect, over LE even for dual-mode devices; results
            // arrive in gattCallback.
            gatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            setStatus(R.string.gatt_no_permission);
        }
    }

    private void writeNextDescriptor(BluetoothGatt g) {
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        // An empty queue means every notification is set up. UI changes go through mainHandler
        // because GATT callbacks run off the main thread.
        if (descriptor == null) {
            mainHandler.post(() -> {
                setStatus(R.string.gatt_ready);
                doneButton.setEnabled(true);
            });
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A refused write is skipped, leaving that notification off, and the next one is tried.
        if (!g.writeDescriptor(descriptor)) {
            writeNextDescriptor(g);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A late callback from a replaced connection is closed and not reported.
                if (gatt != g) {
                    g.close();
                    return;
                }
                // MTU first; discovery follows in onMtuChanged.
                if (!g.requestMtu(MTU)) {
                    g.discoverServices();
                }
                mainHandler.post(() -> setStatus(R.string.gatt_connected));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A stale connection dropping must not clear the current one.
                if (gatt == g) {
                    gatt = null;
                }
                g.close();
                mainHandler.post(() -> {
                    setStatus(R.string.gatt_disconnected);
                    if (doneButton != null) {
                        doneButton.setEnabled(false);
                    }
                });
            }
            // Captured now, so the listener gets the current connection on every state change, or
            // null after it dropped.
            final BluetoothGatt connected = gatt;
            mainHandler.post(() -> {
                if (gattListener != null) {
                    gattListener.onConnectionChanged(connected);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Discovery runs whatever the MTU outcome.
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Starts over, dropping descriptors left from an earlier discovery.
            pendingDescriptors.clear();
            for (UUID uuid : notifyUuids) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(g, uuid);
                // The gateway sends only when local notification is on and the CCC descriptor is
                // written.
                if (characteristic != null && g.setCharacteristicNotification(characteristic, true)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
                    if (descriptor != null) {
                        pendingDescriptors.add(descriptor);
                    }
                }
            }
            writeNextDescriptor(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            writeNextDescriptor(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Unlike the other listener calls, this one is not posted to the main thread.
            if (gattListener != null) {
                gattListener.onCharacteristicChanged(g, characteristic);
            }
        }
    };
}
