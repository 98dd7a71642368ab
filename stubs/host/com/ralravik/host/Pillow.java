// Stand-in for the smart pillow (test/start scope): a BLE device on Robolectric's Bluetooth shadows that speaks the pillow protocol.
package com.ralravik.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

/**
 * The pillow next to the phone. {@link #start()} switches the phone's Bluetooth on and powers the
 * pillow up:
 * <ul>
 * <li>it advertises every 100 ms on the main looper while no phone is connected: each LE scan
 * callback registered on the adapter gets {@link #SCAN_RECORD}, whose bytes 11..22 carry the id
 * without its dash;</li>
 * <li>a GATT connection to {@link #ADDRESS} is accepted (posted on the main looper, so the caller
 * has its gatt first) with service ffe0 (notify characteristic ffe4 and its 0x2902 descriptor)
 * and service ffe5 (write characteristic ffe9);</li>
 * <li>every chunk written to ffe9 is taken in; each whole frame is answered from the pillow's
 * state, in 20-byte notifications on ffe4 once the phone has subscribed. All notifications go out
 * on one thread, in order, as a phone's Bluetooth stack delivers them.</li>
 * </ul>
 * Frames: 0x12 0xEF, u16 length, flags 0, frame type, frame sequence, CRC-8 of bytes 0..6; then (if
 * the type is not 0) message type and u16 message sequence; the body; CRC32 of all before it.
 * A reply is frame type 3 with the request's sequences (frame type 0, a bare status, for the
 * frame-type-1 switches of message 6).
 * <p>
 * Time runs fast here: while collecting, one record of the night (one minute, interval 60 s) is
 * measured every {@link #RECORD_MS} ms, sent as a realtime row (message 7) if realtime is on, with
 * ten raw samples (message 29) if raw data is on. A stopped collection with records is kept as a
 * night for the history requests. All state is guarded by this object's monitor.
 */
public final class Pillow implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final String ADDRESS = "C4:7C:8D:6A:42:01";
    public static final String NAME = "RL-P1";
    public static final String ID = "RL-2308150042";
    public static final long RECORD_MS = 20;

    static final UUID NOTIFY_SERVICE = uuid("ffe0");
    static final UUID NOTIFY = uuid("ffe4");
    static final UUID WRITE_SERVICE = uuid("ffe5");
    static final UUID WRITE = uuid("ffe9");
    static final UUID CLIENT_CONFIG = uuid("2902");
    static final int BATCH = 40;
    static final byte[] SCAN_RECORD = scanRecord();

    /** One night as the pillow keeps it: start (epoch seconds) and one entry per record. */
    public static final class Night {
        public final int startTime;
        public final List<int[]> records = new ArrayList<int[]>();

        Night(int startTime) {
            this.startTime = startTime;
        }

        /** Breath, heart, status or movement strength (column 0..3) of each record. */
        public int[] column(int c) {
            int[] a = new int[records.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = records.get(i)[c];
            }
            return a;
        }
    }

    /** One GATT connection from the phone. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        final BluetoothGattCharacteristic notify;
        final ByteArrayOutputStream input = new ByteArrayOutputStream();
        boolean subscribed;

        Link(BluetoothGatt gatt, BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.phone = phone;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            synchronized (Pillow.this) {
                subscribed = CLIENT_CONFIG.equals(d.getUuid())
                        && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (WRITE.equals(c.getUuid())) {
                received(this, c.getValue().clone());
            }
            phone.onCharacteristicWrite(g, c, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(g, c);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(g, c, status);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "pillow");
            t.setDaemon(true);
            return t;
        }
    });
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private Link link;
    private byte frameSequence;
    private short messageSequence;
    private int frames;

    private int battery = 86;
    private int firmwareMajor = 2;
    private int firmwareMinor = 5;
    private int user;
    private Night night;
    private ScheduledFuture<?> clock;
    private final List<Night> nights = new ArrayList<Night>();
    private boolean realtime;
    private boolean raw;
    private int rawOffset;
    private boolean lowPowerWarning = true;
    private int[] autoStart = {0, 0, 0, 0};
    private int[] alarm = {0, 0, 0, 0, 0};
    private byte[] firmware;
    private int firmwareReceived;
    private int[] upgradeVersion;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!connected()) {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
                        shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -56, SCAN_RECORD.clone());
                }
            }
            main.postDelayed(this, 100);
        }
    };

    private Pillow() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Switches the phone's Bluetooth on and powers the pillow up, advertising. */
    public static Pillow start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Pillow pillow = new Pillow();
        pillow.main.post(pillow.advertise);
        return pillow;
    }

    /** Powers the pillow down: no more advertising, records or notifications. */
    public synchronized void stop() {
        main.removeCallbacks(advertise);
        radio.shutdownNow();
        link = null;
    }

    // ---- state a test may read ----

    public synchronized boolean connected() {
        return link != null && shadowOf(link.gatt).isConnected() && !shadowOf(link.gatt).isClosed();
    }

    /** Frames the phone has written to the pillow. */
    public synchronized int frames() {
        return frames;
    }

    public synchronized int user() {
        return user;
    }

    public synchronized int battery() {
        return battery;
    }

    public synchronized String firmwareVersion() {
        return firmwareMajor + "." + (firmwareMinor < 10 ? "0" : "") + firmwareMinor;
    }

    public synchronized boolean collecting() {
        return night != null;
    }

    /** Records measured so far in the running collection (0 when not collecting). */
    public synchronized int records() {
        return night == null ? 0 : night.records.size();
    }

    public synchronized List<Night> nights() {
        return new ArrayList<Night>(nights);
    }

    public synchronized boolean realtime() {
        return realtime;
    }

    public synchronized boolean raw() {
        return raw;
    }

    public synchronized boolean lowPowerWarning() {
        return lowPowerWarning;
    }

    /** Enable, hour, minute, days, as last set. */
    public synchronized int[] autoStart() {
        return autoStart.clone();
    }

    /** Hour, minute, repeat, type, mode, as last set. */
    public synchronized int[] alarm() {
        return alarm.clone();
    }

    /** The firmware image taken in by the last upgrade, null if none was started. */
    public synchronized byte[] firmware() {
        return firmware == null ? null : firmware.clone();
    }

    // ---- the link ----

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(notify);
        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(notifyService);
        shadow.addDiscoverableService(writeService);
        shadow.allowCharacteristicNotification(notify);
        Link l = new Link(gatt, shadow.getGattCallback(), notify);
        shadow.setGattCallback(l);
        synchronized (this) {
            link = l;
            realtime = false;
            raw = false;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(gatt).notifyConnection(ADDRESS);
            }
        });
    }

    private synchronized void received(Link from, byte[] chunk) {
        if (radio.isShutdown()) {
            return;
        }
        from.input.write(chunk, 0, chunk.length);
        byte[] in = from.input.toByteArray();
        int at = 0;
        while (in.length - at >= 12) {
            if (in[at] != 0x12 || in[at + 1] != (byte) 0xEF || in[at + 4] != 0 || crc8(in, at) != in[at + 7]) {
                at++;
                continue;
            }
            int length = ((in[at + 2] & 0xFF) << 8) | (in[at + 3] & 0xFF);
            if (length < 12 || in.length - at < length) {
                break;
            }
            ByteBuffer frame = ByteBuffer.wrap(Arrays.copyOfRange(in, at, at + length));
            at += length;
            CRC32 crc = new CRC32();
            crc.update(frame.array(), 0, length - 4);
            if ((int) crc.getValue() == frame.getInt(length - 4)) {
                frames++;
                answer(from, frame);
            }
        }
        from.input.reset();
        from.input.write(in, at, in.length - at);
    }

    /** Answers one whole frame from the phone. */
    private void answer(Link from, ByteBuffer in) {
        int type = in.get(5);
        byte seq = in.get(6);
        if (type == 0) {
            return;
        }
        in.position(8);
        int msg = in.get();
        short msgSeq = in.getShort();
        in.limit(in.limit() - 4);
        if (type == 1 && msg == 6) {
            switches(in);
            send(from, frame(0, seq, 0, (short) 0, new byte[]{0}));
            return;
        }
        if (type != 2) {
            return;
        }
        byte[] body = reply(msg, in);
        if (body != null) {
            send(from, frame(3, seq, msg, msgSeq, body));
        }
    }

    /** Message 6: count, then (code, value) pairs. */
    private void switches(ByteBuffer in) {
        int count = in.get() & 0xFF;
        for (int i = 0; i < count; i++) {
            int code = in.get();
            int value = in.get();
            if (code == 0 || code == 1) {
                realtime = code == 0;
            } else if (code == 2 || code == 3) {
                raw = code == 2;
            } else if (code == 16) {
                lowPowerWarning = value != 1;
            }
        }
    }

    /** The body answering a frame-type-2 request, or null for a message the pillow does not know. */
    private byte[] reply(int msg, ByteBuffer in) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        switch (msg) {
            case 0: { // login: 13-byte id, time, channel layout, one value per channel
                byte[] id = new byte[13];
                in.get(id);
                in.getInt();
                int n = in.get() & 0xFF;
                int[][] layout = new int[n][];
                for (int i = 0; i < n; i++) {
                    layout[i] = new int[]{in.get(), in.get()};
                }
                int userId = 0;
                for (int[] channel : layout) {
                    if (channel[0] == 2) {
                        userId = in.getInt();
                    } else if (channel[0] == 3) {
                        in.getInt(); // the phone's UTC offset in seconds
                    } else if (channel[0] == 0 || channel[0] == 1) {
                        in.position(in.position() + channel[1]);
                    }
                }
                if (!ID.equals(new String(id, StandardCharsets.US_ASCII))) {
                    return new byte[]{1};
                }
                user = userId;
                return ByteBuffer.allocate(5).put((byte) 0).putInt(now).array();
            }
            case 1: // logout
                if (user == 0) {
                    return new byte[]{1};
                }
                user = 0;
                return ByteBuffer.allocate(5).put((byte) 0).putInt(now).array();
            case 25: { // collect: time, flag 1 start / 0 stop
                int time = in.getInt();
                if (in.get() == 1) {
                    if (night == null) {
                        night = new Night(time);
                        clock = radio.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                measure();
                            }
                        }, RECORD_MS, RECORD_MS, TimeUnit.MILLISECONDS);
                    }
                } else if (night != null) {
                    clock.cancel(false);
                    if (!night.records.isEmpty()) {
                        nights.add(night);
                    }
                    night = null;
                }
                return new byte[]{0};
            }
            case 26: // status
                return new byte[]{0, (byte) (night != null ? 1 : 0)};
            case 28: // power: not charging, percent
                return new byte[]{0, 0, (byte) battery};
            case 20: // version: hardware 1.0, firmware
                return new byte[]{0, 1, 0, (byte) firmwareMajor, (byte) firmwareMinor};
            case 27: // id: version bytes, 4 reserved, the 13-byte id
                return ByteBuffer.allocate(22).put((byte) 0).put(new byte[]{1, 0, (byte) firmwareMajor, (byte) firmwareMinor})
                        .putInt(0).put(ID.getBytes(StandardCharsets.US_ASCII)).array();
            case 9: { // summary: kind, start, end; the nights in it newest first
                in.get();
                int start = in.getInt();
                int end = in.getInt();
                List<Night> found = new ArrayList<Night>();
                for (Night each : nights) {
                    if (each.startTime >= start && each.startTime <= end) {
                        found.add(0, each);
                    }
                }
                ByteBuffer out = ByteBuffer.allocate(4 + 11 * found.size()).put((byte) 0).put((byte) 0)
                        .putShort((short) found.size());
                for (Night each : found) {
                    out.putInt(each.startTime).putShort((short) 60).putInt(each.records.size()).put((byte) 0);
                }
                return out.array();
            }
            case 11: { // detail: night start, record offset, record count, the channels wanted
                int start = in.getInt();
                int offset = in.getInt();
                in.getShort();
                int n = in.get() & 0xFF;
                int[][] layout = new int[n][];
                for (int i = 0; i < n; i++) {
                    layout[i] = new int[]{in.get(), in.get()};
                }
                Night wanted = null;
                for (Night each : nights) {
                    if (each.startTime == start) {
                        wanted = each;
                    }
                }
                if (wanted == null || offset < 0 || offset >= wanted.records.size()) {
                    return new byte[]{1};
                }
                int count = Math.min(BATCH, wanted.records.size() - offset);
                ByteBuffer out = ByteBuffer.allocate(2048).put((byte) 0).putInt(start).putInt(offset)
                        .putShort((short) count).put((byte) n);
                for (int[] channel : layout) {
                    out.put((byte) channel[0]).put((byte) channel[1]);
                }
                for (int r = offset; r < offset + count; r++) {
                    for (int[] channel : layout) {
                        put(out, channel[1], channel[0] >= 0 && channel[0] < 4 ? wanted.records.get(r)[channel[0]] : 0);
                    }
                }
                return Arrays.copyOf(out.array(), out.position());
            }
            case 21: // firmware upgrade: 0 = start, 1 = chunk
                return upgrade(in);
            case 30: // auto start: four bytes as sent
                autoStart = new int[]{in.get(), in.get(), in.get(), in.get()};
                return new byte[]{0};
            case 32: // alarm: five bytes as sent
                alarm = new int[]{in.get(), in.get(), in.get(), in.get(), in.get()};
                return new byte[]{0};
            default:
                return null;
        }
    }

    /** Start: 'P' '1', version, i32 length, two i32. Chunk: i32 offset, i16 length, the bytes. Answers flag 0 + i16. */
    private byte[] upgrade(ByteBuffer in) {
        int accepted = 0;
        if (in.get() == 0) {
            int p = in.get();
            int one = in.get();
            int major = in.get();
            int minor = in.get();
            int length = in.getInt();
            if (p == 'P' && one == '1' && length > 0) {
                firmware = new byte[length];
                firmwareReceived = 0;
                upgradeVersion = new int[]{major, minor};
                accepted = 1;
            }
        } else if (firmware != null) {
            int offset = in.getInt();
            int length = in.getShort();
            if (offset == firmwareReceived && length > 0 && offset + length <= firmware.length && in.remaining() >= length) {
                in.get(firmware, offset, length);
                firmwareReceived += length;
                if (firmwareReceived == firmware.length) {
                    firmwareMajor = upgradeVersion[0];
                    firmwareMinor = upgradeVersion[1];
                }
                accepted = 1;
            }
        }
        return ByteBuffer.allocate(3).put((byte) 0).putShort((short) accepted).array();
    }

    /** One record of the running night, then its realtime row and raw samples if switched on. */
    private void measure() {
        Link to;
        byte[] row = null;
        byte[] samples = null;
        synchronized (this) {
            if (night == null) {
                return;
            }
            int minute = night.records.size();
            int[] record = record(minute);
            night.records.add(record);
            to = connected() ? link : null;
            if (to != null && realtime) {
                boolean awake = record[3] >= 20;
                ByteBuffer body = ByteBuffer.allocate(25).putInt(night.startTime + minute * 60).putShort((short) 6)
                        .putShort((short) 1).put((byte) 5)
                        .put(new byte[]{0, 1, 1, 2, 2, 1, 5, 1, 6, 1})
                        .put((byte) record[0]).putShort((short) record[1]).put((byte) record[2])
                        .put((byte) (awake ? 0 : 1)).put((byte) (awake ? 1 : 0));
                row = frame(1, frameSequence++, 7, messageSequence++, body.array());
            }
            if (to != null && raw) {
                ByteBuffer body = ByteBuffer.allocate(28).putInt(rawOffset).putShort((short) 0).putShort((short) 10);
                for (int i = 0; i < 10; i++, rawOffset++) {
                    body.putShort((short) (2048 + (int) (400 * Math.sin(rawOffset * 2 * Math.PI * record[0] / 600.0))));
                }
                samples = frame(1, frameSequence++, 29, messageSequence++, body.array());
            }
        }
        if (row != null) {
            deliver(to, row);
        }
        if (samples != null) {
            deliver(to, samples);
        }
    }

    /**
     * What the pillow measures in minute m of a night: breath, heart, status (0 still, 1 body move,
     * 2 turn over) and movement strength (20 or more: awake). Twelve minutes lying awake, then
     * 90-minute cycles of light (30), deep (30) and REM (30) sleep.
     */
    public static int[] record(int m) {
        if (m < 12) {
            return new int[]{16 + m % 2, 72 + m % 3, m == 4 ? 1 : 0, 24};
        }
        int phase = (m - 12) % 90 / 30;
        int breath = (phase == 1 ? 13 : phase == 0 ? 15 : 16) + m % 3 - 1;
        int heart = (phase == 1 ? 56 : phase == 0 ? 62 : 66) + m % 5 - 2;
        int status = m % 37 == 0 ? 1 : m % 53 == 0 ? 2 : 0;
        int value = status == 1 ? 12 : status == 2 ? 15 : phase == 1 ? 0 : phase == 0 ? 6 : 2;
        return new int[]{breath, heart, status, value};
    }

    // ---- frames ----

    private void send(final Link to, final byte[] frame) {
        radio.execute(new Runnable() {
            @Override
            public void run() {
                deliver(to, frame);
            }
        });
    }

    /** Notifies the frame on ffe4 in 20-byte pieces; runs on the pillow's thread. */
    @SuppressWarnings("deprecation")
    private void deliver(Link to, byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            synchronized (this) {
                if (to != link || !connected() || !to.subscribed) {
                    return;
                }
            }
            to.notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            to.phone.onCharacteristicChanged(to.gatt, to.notify);
        }
    }

    static byte[] frame(int type, byte seq, int msg, short msgSeq, byte[] body) {
        int length = 8 + (type == 0 ? 0 : 3) + body.length + 4;
        ByteBuffer out = ByteBuffer.allocate(length);
        out.put((byte) 0x12).put((byte) 0xEF).putShort((short) length).put((byte) 0).put((byte) type).put(seq);
        out.put(crc8(out.array(), 0));
        if (type != 0) {
            out.put((byte) msg).putShort(msgSeq);
        }
        out.put(body);
        CRC32 crc = new CRC32();
        crc.update(out.array(), 0, length - 4);
        out.putInt((int) crc.getValue());
        return out.array();
    }

    /** CRC-8 of the seven header bytes from at: polynomial 0x07, initial 0xFF, result inverted. */
    static byte crc8(byte[] a, int at) {
        int crc = 0xFF;
        for (int i = at; i < at + 7; i++) {
            crc ^= a[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) (crc ^ 0xFF);
    }

    private static void put(ByteBuffer out, int width, int value) {
        if (width == 1) {
            out.put((byte) value);
        } else if (width == 2) {
            out.putShort((short) value);
        } else if (width == 4) {
            out.putInt(value);
        }
    }

    /** Flags; the 16-bit service ffe0; maker data (test company 0xFFFF) with the 12 id characters at bytes 11..22; the name. */
    private static byte[] scanRecord() {
        ByteBuffer out = ByteBuffer.allocate(62);
        out.put(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF, 15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        out.put(ID.replace("-", "").getBytes(StandardCharsets.US_ASCII));
        out.put((byte) (NAME.length() + 1)).put((byte) 0x09).put(NAME.getBytes(StandardCharsets.US_ASCII));
        return out.array();
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
