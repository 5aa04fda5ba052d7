/*
 * Stand-in for the stimulator device (a Bluetooth LE peripheral) under Robolectric's Bluetooth
 * shadows, for tests and the start command. It lets the app's own BLE code (PairDevicePresenter's
 * scan, BleService's GATT exchange) run against a peer: it advertises its serial, exposes the
 * services and characteristics the app reads, and answers each command written to 0x1401 with
 * bytes computed from its own state below, in plain mode or, once keys are given, in the
 * encrypted mode (0x1402 present, handshake and AES-CBC as BleService implements them). Every
 * callback is posted to the main looper, as a phone delivers them asynchronously.
 *
 * How a test uses it:
 *   StimulatorDevice device = new StimulatorDevice("0A1B2C3D4E");     // state: the public fields
 *   device.days.add(new StimulatorDevice.Day(LocalDate.now().minusDays(1), 120, 120));
 *   device.setEncrypted(backend.key("bgtPrivate"), backend.key("initialIV"),
 *           backend.key("ASUnlock"), backend.key("ASUnlockConfirm")); // optional, the issued keys
 *   device.register();                     // answers the app's connectGatt for device.address
 *   // the phone's part, done by the test: shadowOf(BluetoothAdapter.getDefaultAdapter())
 *   //   .setEnabled(true) and the app's Bluetooth and location permissions granted
 *   // PairDeviceActivity: type device.serial, tap Connect (the app starts its scan), then
 *   device.advertise();                    // the scans running now receive its advertisement
 *   shadowOf(Looper.getMainLooper()).idle();   // delivers the callbacks; BleService then connects
 *   // and loads as MainActivity starts it; idle again until the load is done.
 *   device.commands, device.prescribedTimeWritten: what the app wrote.
 *   device.notifyStatus(): sends the status values to the app after a test changes them.
 *   device.outOfRange(): the link drops and the device answers no connection until register().
 */
package com.dalvirel.demosot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StimulatorDevice {

    /** One daily usage record; its index in {@link #days} is its day index. */
    public static class Day {
        public final LocalDate date;
        public final int minutes;
        public final int prescribedMinutes;

        public Day(LocalDate date, int minutes, int prescribedMinutes) {
            this.date = date;
            this.minutes = minutes;
            this.prescribedMinutes = prescribedMinutes;
        }
    }

    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // State; a test sets these before the app reads them.
    public String serial;
    /** Derived from the serial ("02:" + its five bytes); any valid upper-case address will do. */
    public String address;
    public String name = "Stimulator";
    public String manufacturer = "Device stand-in";
    public String model = "5212";
    public String firmware = "2.0";
    /** Sent in the 0x85 reply; the app reads 14 characters. */
    public String phone = "1-800-555-0150";
    public int remainingSeconds = 0;
    /** Battery segments 0-4; 0 and 1 also raise the low-battery flag (0x1103). */
    public int battery = 4;
    public int infoCode = 200;
    public int standby = 0;
    /** Prescription in minutes: range and current value. */
    public int minPrescribed = 60;
    public int maxPrescribed = 240;
    public int prescribed = 120;
    /** The device clock's offset from UTC in minutes; the app writes the phone's when they differ. */
    public int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    /** Byte 19 of the 0x51 reply; the app goes on only with a device that sends 1. */
    public boolean demo = true;
    public final List<Day> days = new ArrayList<>();

    // What the app wrote.
    /** Every command written to 0x1401, decrypted, its first four bytes. */
    public final List<byte[]> commands = new ArrayList<>();
    /** The minutes of the last prescribed-time write (32 02 hi lo), or null. */
    public Integer prescribedTimeWritten;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private byte[] key, initialIV, unlock, confirm;   // null: plain mode
    private Link link;                                 // the app's current connection
    private byte[] reply = new byte[0];                // what 0x1401 reads back
    private byte[] handshake;                          // what 0x1402 reads back
    private byte[] pairingIV, sessionIV;
    private int lastStatus = 1;

    public StimulatorDevice(String serial) {
        this.serial = serial;
        this.address = ("02" + serial).toUpperCase(Locale.US).replaceAll("(..)(?!$)", "$1:");
    }

    /**
     * Encrypted mode: 0x1402 is exposed and the exchange is encrypted with these keys, given as
     * the backend issues them (hex; the last 32 digits are used, as the app does).
     */
    public void setEncrypted(String bgtPrivate, String initialIV, String asUnlock, String asUnlockConfirm) {
        key = hex(bgtPrivate);
        this.initialIV = hex(initialIV);
        unlock = hex(asUnlock);
        confirm = hex(asUnlockConfirm);
    }

    public void setPlain() {
        key = null;
    }

    /** Answers the app's connectGatt to this address with this device's services. */
    public void register() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
    }

    /** One advertisement: posted to every scan running now whose filters it matches. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer data = ByteBuffer.allocate(7 + 4 + serialBytes.length);
        data.put(new byte[]{2, 0x01, 0x06});                          // flags
        data.put(new byte[]{3, 0x03, 0x00, 0x14});                    // service 0x1400
        data.put((byte) (3 + serialBytes.length)).put((byte) 0xFF);   // manufacturer data:
        data.put(new byte[]{(byte) 0xFF, (byte) 0xFF}).put(serialBytes); // test company id, serial
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(data.array()), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                main.post(() -> {
                    if (shadowScanner.getScanCallbacks().contains(callback)) {
                        // Every match is delivered once, with CALLBACK_TYPE_ALL_MATCHES whatever
                        // callback type the scan's settings asked for and with a fixed RSSI of
                        // -50, whereas Android reports the callback type that the scan's settings
                        // request.
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                });
            }
        }
    }

    /** Sends the current status values the app subscribed to (0x1101-0x1106) as notifications, in handle order. */
    public void notifyStatus() {
        Link current = link;
        if (current == null) {
            return;
        }
        for (BluetoothGattCharacteristic c : current.notifying.stream().sorted(Comparator.comparingInt(StimulatorDevice::id)).toList()) {
            main.post(() -> {
                c.setValue(read(c));
                current.app.onCharacteristicChanged(current.gatt, c, c.getValue());
            });
        }
    }

    /** The device goes out of range: the app's connection drops and connectGatt gets no answer until {@link #register()}. */
    public void outOfRange() {
        // From here on, connectGatt gets no callback at all, whereas Android reports a failed
        // connection attempt to the app once its connection timeout has passed.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> { });
        if (link != null) {
            shadowOf(link.gatt).notifyDisconnection(address);
        }
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        link = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(link);
        reply = new byte[0];
        handshake = null;
        sessionIV = null;
        BluetoothGattService info = service("0000180a-0000-1000-8000-00805f9b34fb", 1);
        for (int id : new int[]{0x2a29, 0x2a24, 0x2a25, 0x2a26}) {
            info.addCharacteristic(characteristic(id, BluetoothGattCharacteristic.PROPERTY_READ));
        }
        BluetoothGattService status = service("fb341100-8000-0080-0010-000000110000", 2);
        for (int id = 0x1101; id <= 0x1106; id++) {
            BluetoothGattCharacteristic c = characteristic(id, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            c.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            status.addCharacteristic(c);
            shadowGatt.allowCharacteristicNotification(c);
        }
        BluetoothGattService data = service("fb341400-8000-0080-0010-000000140000", 3);
        data.addCharacteristic(characteristic(0x1401, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        if (key != null) {
            data.addCharacteristic(characteristic(0x1402, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE));
        }
        shadowGatt.addDiscoverableService(info);
        shadowGatt.addDiscoverableService(status);
        shadowGatt.addDiscoverableService(data);
        shadowGatt.notifyConnection(address);
    }

    private static BluetoothGattService service(String uuid, int order) {
        // ShadowBluetoothGatt keeps discoverable services in a HashSet. A phone lists them in
        // handle order, and BleService needs the device information (firmware) before the command
        // service: small hash codes keep that order.
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            @Override
            public int hashCode() {
                return order;
            }
        };
    }

    private static BluetoothGattCharacteristic characteristic(int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id)), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[0]);   // the shadow delivers no read of a characteristic without a value
        return c;
    }

    private static int id(BluetoothGattCharacteristic c) {
        return (int) (c.getUuid().getMostSignificantBits() >>> 32);
    }

    /** The value a read of the characteristic gets now. */
    private byte[] read(BluetoothGattCharacteristic c) {
        switch (id(c)) {
            case 0x2a29: return manufacturer.getBytes(StandardCharsets.US_ASCII);
            case 0x2a24: return model.getBytes(StandardCharsets.US_ASCII);
            case 0x2a25: return serial.getBytes(StandardCharsets.US_ASCII);
            case 0x2a26: return firmware.getBytes(StandardCharsets.US_ASCII);
            case 0x1101: return sealed(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(remainingSeconds).array());
            case 0x1102: return sealed(new byte[]{(byte) battery});
            case 0x1103: return sealed(new byte[]{(byte) (battery <= 1 ? 1 : 0)});
            case 0x1104: return sealed(new byte[]{(byte) Math.min(days.size(), 255)});
            case 0x1105: return sealed(new byte[]{(byte) infoCode, (byte) (infoCode >> 8)});
            case 0x1106: return sealed(new byte[]{(byte) standby});
            case 0x1401: return reply;
            default:
                if (handshake == null) {   // 0x1402: the pairing IV, for the app's token
                    pairingIV = random(16);
                    handshake = aes(Cipher.ENCRYPT_MODE, concat(pairingIV, random(16)), initialIV);
                }
                return handshake;
        }
    }

    private void written(BluetoothGattCharacteristic c, byte[] value) {
        if (id(c) == 0x1402) {
            // The token: [the pairing IV | ASUnlock encrypted under it], encrypted under initialIV.
            // The answer: [session IV | ASUnlockConfirm encrypted under it], the same way.
            byte[] token = aes(Cipher.DECRYPT_MODE, value, initialIV);
            byte[] iv = Arrays.copyOfRange(token, 0, 16);
            if (Arrays.equals(iv, pairingIV) && Arrays.equals(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(token, 16, 32), iv), unlock)) {
                sessionIV = random(16);
                handshake = aes(Cipher.ENCRYPT_MODE, concat(sessionIV, aes(Cipher.ENCRYPT_MODE, confirm, sessionIV)), initialIV);
            } else {
                handshake = random(32);   // no confirmation: the app gives up
            }
            return;
        }
        byte[] command = Arrays.copyOf(key != null && sessionIV != null ? aes(Cipher.DECRYPT_MODE, value, sessionIV) : value, 4);
        commands.add(command);
        // BleService looks for the time-zone echo before it decrypts, so that one is sent plain.
        reply = command[0] == 0x25 ? answer(command) : sealed(answer(command));
    }

    /** The plain reply to a command, laid out as BleService decodes it. */
    private byte[] answer(byte[] command) {
        int value = (command[2] & 0xFF) << 8 | (command[3] & 0xFF);
        boolean write = command[1] == 0x02;
        int treatmentDays = (int) days.stream().filter(d -> d.minutes >= d.prescribedMinutes).count();
        switch (command[0] & 0xFF) {
            case 0x85:   // 85, phone number (14 characters)
                return concat(new byte[]{(byte) 0x85}, String.format("%-14.14s", phone).getBytes(StandardCharsets.US_ASCII));
            case 0x51:   // 51, min, max, prescribed, calendar days, treatment days, time zone (16 bits each,
                         // high byte first), compliance "ddd.d", 0, demo flag
                return ByteBuffer.allocate(20).put((byte) 0x51).putShort((short) minPrescribed)
                        .putShort((short) maxPrescribed).putShort((short) prescribed).putShort((short) days.size())
                        .putShort((short) treatmentDays).putShort((short) timeZoneOffset)
                        .put(String.format(Locale.US, "%05.1f", days.isEmpty() ? 0f : treatmentDays * 100f / days.size()).getBytes(StandardCharsets.US_ASCII))
                        .put((byte) 0).put((byte) (demo ? 1 : 0)).array();
            case 0x50:   // 50, prescribed, compliance % (8 bits), calendar days, treatment days, time zone
                return ByteBuffer.allocate(10).put((byte) 0x50).putShort((short) prescribed)
                        .put((byte) (days.isEmpty() ? 0 : treatmentDays * 100 / days.size()))
                        .putShort((short) days.size()).putShort((short) treatmentDays).putShort((short) timeZoneOffset).array();
            case 0xCC:   // CC, status of the last write (1 success)
                return new byte[]{(byte) 0xCC, (byte) lastStatus};
            case 0x08:   // 08, day index (high byte first), month, day, year (16 bits, low byte first),
                         // sessions, used, prescribed and motion count (16 bits, low byte first);
                         // past the last record the date is 0, which ends the app's reading
                ByteBuffer record = ByteBuffer.allocate(14).put((byte) 0x08).putShort((short) value);
                if (value < days.size()) {
                    Day day = days.get(value);
                    record.put((byte) day.date.getMonthValue()).put((byte) day.date.getDayOfMonth())
                            .order(ByteOrder.LITTLE_ENDIAN).putShort((short) day.date.getYear())
                            .put((byte) (day.minutes > 0 ? 1 : 0)).putShort((short) day.minutes)
                            .putShort((short) day.prescribedMinutes).putShort((short) 0);
                }
                return record.array();
            case 0x25:   // 25, 01 or 02, time zone offset in minutes (signed, high byte first)
                if (write) {
                    timeZoneOffset = (short) value;
                    lastStatus = 1;
                }
                return new byte[]{0x25, command[1], (byte) (timeZoneOffset >> 8), (byte) timeZoneOffset};
            case 0x32:   // 32, 01 or 02, prescribed minutes (high byte first)
                if (write) {
                    prescribedTimeWritten = value;
                    lastStatus = value >= minPrescribed && value <= maxPrescribed ? 1 : 0;
                    if (lastStatus == 1) {
                        prescribed = value;
                    }
                }
                return new byte[]{0x32, command[1], (byte) (prescribed >> 8), (byte) prescribed};
            default:
                return command;
        }
    }

    /** In encrypted mode after the handshake: zero-padded to 16-byte blocks, AES-CBC under the session IV. */
    private byte[] sealed(byte[] plain) {
        if (key == null || sessionIV == null) {
            return plain;
        }
        return aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(plain, (plain.length + 15) / 16 * 16), sessionIV);
    }

    private byte[] aes(int mode, byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte[] hex(String value) {
        String digits = value.substring(value.length() - 32);
        byte[] bytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Stands between ShadowBluetoothGatt, which calls back at once, and the app's callback: the
     * device takes each write and answers each read, and every callback is posted to the main
     * looper.
     */
    private class Link extends BluetoothGattCallback {
        /**
         * Callbacks arrive on the main looper here, while Android runs a BluetoothGattCallback on
         * a binder thread unless connectGatt was given a Handler, so a test sees them only when it
         * idles the main looper.
         */
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            // A phone delivers nothing to a GATT the app has closed by then (BleService closes
            // right after it disconnects).
            main.post(() -> {
                if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            main.post(() -> {
                written(c, value);
                app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> {
                // The value is computed from the device's state when the posted callback runs, not
                // when the app asked for the read, so a field that a test changes in between shows
                // up in the reply.
                c.setValue(read(c));
                app.onCharacteristicRead(g, c, c.getValue(), status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic());
            } else {
                notifying.remove(d.getCharacteristic());
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }
    }
}
