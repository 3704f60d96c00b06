// Stands in for an IG1-03 gateway near the phone, as seen over Bluetooth LE (reference/jobs.md §9.4), on Robolectric's
// Bluetooth shadows. It advertises as IoT_Gateway with the service 0000ffff-0000-1000-8000-00805f9b34fb to the
// phone's running scans, takes the GATT connections the app opens to it (MTU, service discovery, notifications), and
// answers the app's writes with notifications on the same characteristic, computed from what it was sent and holds:
//   0001 set-up {seq, data{taskId, manu, mode, room, network, place, mqttCloud, wifi?}}: kept (config), answer
//        {seq, ret, data{ssid?}};
//   0002 network {seq, data{network, sn, wifi?}}: kept (network), answer {seq, ret, data{ssid?}};
//   0003 {seq}: answer {seq, ret, data:[ssid…]}, the Wi-Fi networks it sees;
//   0005 restore {seq, data{…baseInfo, network?, wifi?, recovery{aim, backup}}}: kept (restore), answer
//        {seq, ret, data{sn}}.
// In AP mode (network 2) it serves a Wi-Fi network of its own, IoT_<last 4 hex digits of its address>, and says so
// in data.ssid. A write without data gets ret 1. Works only inside Robolectric, on the test's main looper.
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleGateway {
    public static final String NAME = "IoT_Gateway";
    public static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = chr(1), NETWORK = chr(2), QUERY = chr(3), RESTORE = chr(5);
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How often it advertises. */
    static final long ADVERTISING_MS = 500;

    public final String sn;
    private final String apSsid;
    private final List<String> wifiNearby;
    private final ScanResult advert;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Runnable advertising = this::advertise;

    /** The data of the last set-up (0001), network (0002) and restore (0005) message it took; null before one. */
    public JSONObject config, network, restore;

    /** A gateway with that serial number and Bluetooth address that sees those Wi-Fi networks. */
    public BleGateway(String sn, String address, String... wifiNearby) {
        this.sn = sn;
        this.apSsid = "IoT_" + address.replace(":", "").substring(8);
        this.wifiNearby = Arrays.asList(wifiNearby);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this::accept);
        advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -50,
                SystemClock.elapsedRealtimeNanos());
    }

    public BleGateway start() {
        air.post(advertising);
        return this;
    }

    public void stop() {
        air.removeCallbacksAndMessages(null);
    }

    private static UUID chr(int n) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
    }

    /** Flags, complete local name and the complete list of 16-bit service UUIDs (0xffff). */
    private static byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        out.writeBytes(new byte[]{3, 0x03, (byte) 0xff, (byte) 0xff});
        return out.toByteArray();
    }

    /** Tells the phone's running scans whose filters it matches that it is here. */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                List<ScanFilter> filters = scan.scanFilters();
                boolean matches = filters == null || filters.isEmpty()
                        || filters.stream().anyMatch(f -> f.matches(advert));
                if (scan.scanCallback() != null && matches) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                }
            }
        }
        air.postDelayed(advertising, ADVERTISING_MS);
    }

    /** A GATT connection the app opened to it: offers the service and connects. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{CONFIG, NETWORK, QUERY, RESTORE}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        air.post(gatt::connect);
    }

    /** The answer to a message written to the characteristic, or null for none. */
    JSONObject answer(UUID uuid, String message) throws JSONException {
        JSONObject m = new JSONObject(message);
        JSONObject data = m.optJSONObject("data");
        JSONObject answer = new JSONObject().put("seq", m.optInt("seq"));
        if (uuid.equals(QUERY)) {
            return answer.put("ret", 0).put("data", new JSONArray(wifiNearby));
        }
        if (data == null) {
            return answer.put("ret", 1);
        }
        if (uuid.equals(CONFIG)) {
            config = data;
        } else if (uuid.equals(NETWORK)) {
            network = data;
        } else if (uuid.equals(RESTORE)) {
            restore = data;
            return answer.put("ret", 0).put("data", new JSONObject().put("sn", sn));
        } else {
            return null;
        }
        JSONObject result = new JSONObject();
        if (data.optInt("network") == 2) {
            result.put("ssid", apSsid);
        }
        return answer.put("ret", 0).put("data", result);
    }

    /**
     * The radio link between the app's GATT client and the gateway: hands the app's callbacks to it later on the main
     * looper (as a device does, not inside the call that caused them, and none after the client is closed), and
     * answers each write with a notification.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void deliver(Runnable callback) {
            air.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            deliver(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String message = new String(c.getValue(), StandardCharsets.UTF_8);
            deliver(() -> app.onCharacteristicWrite(g, c, status));
            JSONObject answer;
            try {
                answer = answer(c.getUuid(), message);
            } catch (JSONException e) {
                return; // not a message it understands: no answer
            }
            if (answer != null) {
                byte[] value = answer.toString().getBytes(StandardCharsets.UTF_8);
                deliver(() -> {
                    c.setValue(value);
                    app.onCharacteristicChanged(g, c, value);
                });
            }
        }
    }
}
