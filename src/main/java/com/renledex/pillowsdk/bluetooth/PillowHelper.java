/*
 * Keeps one shared Bluetooth LE client for a pillow device: it scans for devices, connects over
 * GATT, sends framed commands and returns their replies, either blocking the caller or on worker
 * threads that report through callbacks. Every command goes through sendCommand. That method
 * splits the encoded packet into 20-byte characteristic writes, then waits on the static
 * responseQueue for the reply with the same sequence. headerBuffer, headerProgress, frameHeader,
 * packetBuffer and receivedPacket hold the receive-side state used by appendFrameByte while
 * reassembling incoming frames. dispatchRealtimeData and dispatchRawData pass decoded packets to
 * the callbacks stored by seeRealtimeData and seeRawData. Scans stop after 3 seconds and
 * connection attempts time out after 12 seconds, both through tasks posted on the shared handler.
 */
package com.renledex.pillowsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;

import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.domain.Detail;
import com.renledex.pillowsdk.domain.RealTimeData;
import com.renledex.pillowsdk.domain.Summary;
import com.renledex.pillowsdk.interfs.BleScanListener;
import com.renledex.pillowsdk.interfs.BleStateChangedListener;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RawDataCallback;
import com.renledex.pillowsdk.interfs.RealtimeDataCallback;
import com.renledex.pillowsdk.interfs.ResultCallback;
import com.renledex.pillowsdk.interfs.UpgradeCallback;
import com.renledex.pillowsdk.util.SleepUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PillowHelper {
    public static final String ACTION_LOW_POWER = "com.renledex.pillowsdk.Device_LowPower";
    /**
     * Commands are written to characteristic ffe9 of service ffe5, and notifications arrive on
     * ffe4 of service ffe0. 2902 is the standard Client Characteristic Configuration descriptor,
     * which enableNotification writes to turn notifications on.
     */
    static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE_SERVICE_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * isConnected treats only the value 2 as connected. In this class, connDevice sets 1 and
     * disconnect sets 0.
     */
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Static, so every caller shares it, and bounded to 100 entries. sendCommand takes replies
     * from it and drops any whose sequence does not match its own request.
     */
    static final BlockingQueue responseQueue;
    /**
     * Zero-length array used only as the monitor for the double-checked creation in getInstance.
     */
    private static final byte[] lock;
    private static PillowHelper instance;
    BluetoothAdapter bluetoothAdapter;
    Context context;
    int connectState;
    private ArrayList<BleStateChangedListener> stateListeners;
    RealtimeDataCallback realtimeCallback;
    RawDataCallback rawDataCallback;
    /**
     * Runs the delayed scan-timeout and connect-timeout tasks. Because both are posted here,
     * stopScan can cancel the pending timeout with removeCallbacks.
     */
    final Handler handler;
    /**
     * Stops a second call to scanBleDevice from starting another LE scan while one is running. It
     * is cleared only in stopScan.
     */
    private boolean scanning;
    BleScanListener scanListener;
    /**
     * Posted for 12 seconds each time connDevice starts a GATT connection attempt.
     */
    Runnable connectTimeoutTask;
    BluetoothGatt gatt;
    ResultCallback connectCallback;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    FrameHeader frameHeader;
    boolean receiving;
    /**
     * Holds the bytes of a candidate frame header that appendFrameByte copied out of
     * headerProgress, ready for the checksum check.
     */
    byte headerBuffer[];
    /**
     * Sliding window over the most recent incoming bytes, used to find the start of a frame.
     */
    RingBuffer headerProgress;
    ByteBuffer packetBuffer;
    Packet receivedPacket;
    private final Runnable scanTimeoutTask = new StopScanTask(this);
    /**
     * Each callback object is created once per instance. stopLeScan must receive the same
     * LeScanCallback object that startLeScan got, so this one field serves both.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new LeScanCallbackImpl(this);
    private final BluetoothGattCallback gattCallback = new GattCallbackImpl(this);

    private PillowHelper(Context context) {
        super();
        this.connectState = STATE_DISCONNECTED;
        this.receiving = false;
        this.stateListeners = new ArrayList();
        this.handler = new PillowHelperHandler(this);
        this.connectTimeoutTask = new ConnectTimeoutTask(this);
        // appendFrameByte copies capacity minus one bytes from headerProgress into this array, so
        // the array must be at least that long.
        this.headerBuffer = new byte[8];
        this.headerProgress = new RingBuffer();
        this.frameHeader = new FrameHeader();
        this.context = context;
        // Only the context passed to the first getInstance call is stored. Every later call
        // returns this same instance, with its adapter.
        this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static {
        responseQueue = new LinkedBlockingQueue(100);
        lock = new byte[0];
    }

    // Writes the encoded packet in 20-byte chunks, then waits for the response with the same sequence.
    final synchronized Codec sendCommand(byte frameType, byte messageType, Codec codec) {
        // The method is synchronized, so only one command is written and waiting on responseQueue
        // at a time. written holds the result of the last write attempt, and the reply is awaited
        // only if the last chunk went out.
        boolean written = false;
        // Both counters advance once per command. The reply is matched on packet.head.sequence,
        // read after encode has filled the header.
        byte nextByteSequence = Packet.nextByteSequence();
        short nextShortSequence = Packet.nextShortSequence();
        Packet packet = new Packet();
        packet.message = new PacketHeader(messageType, nextShortSequence, codec);
        packet.encode(frameType, nextByteSequence);
        if (packet.buffer != null) {
            byte[] array = packet.buffer.array();
            int offset = 0;
            // limit counts the bytes still to send. For example, a 45-byte packet goes out as
            // chunks of 20, 20 and 5.
            int limit = packet.buffer.limit() + offset;
            do {
                int chunkSize = (limit < 20) ? limit : 20;
                // With no connection or no write characteristic, the loop still steps through the
                // chunks but writes nothing. written stays false and the method returns null.
                if (this.gatt != null && this.writeCharacteristic != null) {
                    byte[] value = new byte[chunkSize];
                    System.arraycopy(array, offset, value, 0, chunkSize);
                    this.writeCharacteristic.setValue(value);
                    // Up to three attempts with 20 ms between failures. After three failures the
                    // post-decrement leaves tries at -1. A success on the third attempt leaves
                    // tries at 0, so the check below fires only when every attempt failed.
                    int tries = 3;
                    while (tries-- > 0) {
                        written = this.gatt.writeCharacteristic(this.writeCharacteristic);
                        if (written) {
                            break;
                        }
                        else {
                            SystemClock.sleep(20L);
                        }
                    }
                    if (!written && tries < 0) {
                        // Abandons the rest of the packet. written remains false, so no reply is
                        // awaited.
                        break;
                    }
                    // writeCharacteristic only starts an asynchronous write, and Android GATT
                    // handles one operation at a time, so this pause gives each chunk time to
                    // finish before the next one.
                    SystemClock.sleep(20L);
                }
                offset += chunkSize;
                limit -= chunkSize;
            } while (limit > 0);
        }
        if (written) {
            Packet poll;
            do {
                poll = null;
                try {
                    // Each poll waits up to one second. An interrupt is swallowed and leaves poll
                    // null, so the method returns null just as it does on a timeout.
                    poll = (Packet) PillowHelper.responseQueue.poll(1000L, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException ex) {}
                if (poll == null) {
                    return null;
                }
            } while (poll.head.sequence != packet.head.sequence);
            // The caller casts the body to the record type it expects for this message type.
            return poll.message.body;
        }
        return null;
    }

    /**
     * Listeners run on the calling thread, in the order they were registered.
     */
    final void notifyStateChanged(int state) {
        for (BleStateChangedListener bleStateChangedListener : this.stateListeners) {
            bleStateChangedListener.onStateChanged(state);
        }
    }

    /**
     * Sends message 25 with the current time and a flag. Returns true only when connected and the
     * reply's status is 0. A timeout or a null reply gives false.
     */
    static boolean sendCollectCommand(PillowHelper helper, byte flag) {
        if (helper.isConnected()) {
            // Seconds since the Unix epoch, truncated to int.
            int seconds = (int) (System.currentTimeMillis() / 1000L);
            StatusRecord statusRecord = (StatusRecord) helper.sendCommand((byte) 2, (byte) 25, new TimedFlagRecord(seconds, flag));
            if (statusRecord != null && statusRecord.status == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps one firmware chunk with tag 1 (upgradeFirmware wraps its start record with tag 0) and
     * sends it up to tries times, 100 ms apart. A reply value above zero counts as accepted.
     */
    private boolean sendChunkWithRetry(BlobRecord blobRecord, int tries) {
        if (this.isConnected()) {
            final WrappedPayloadRecord wrappedPayloadRecord = new WrappedPayloadRecord((byte)1, blobRecord);
            for (int i = 0; i < tries; ++i) {
                final OptionalShortRecord response = (OptionalShortRecord)this.sendCommand((byte)2, (byte)21, wrappedPayloadRecord);
                if (response != null && response.value > 0) {
                    return true;
                }
                SystemClock.sleep(100L);
            }
            return false;
        }
        return false;
    }

    // Appends a received byte; once a full frame with a valid header is buffered, copies and decodes it.
    static boolean appendFrameByte(RingBuffer ringBuffer, byte[] buffer, byte b, FrameHeader frame) {
        // The newest byte goes into the window. Nothing is checked until the window is full, and
        // after that every byte is checked as the window slides.
        ringBuffer.write(b);
        if (ringBuffer.isFull()) {
            // A candidate frame must have 18 and -17 at positions 0 and 1 and zero at position 4.
            // Only then are the buffered bytes, except the last one, copied for the checksum
            // check.
            if (ringBuffer.peek(0) == 18 && ringBuffer.peek(1) == -17 && ringBuffer.peek(4) == 0) {
                for (int i = 0; i < ringBuffer.capacity() - 1; i++) {
                    buffer[i] = ringBuffer.peek(i);
                }
                if (frame.verifyChecksum(buffer)) {
                    // On success the window is emptied, so the next header is built from fresh
                    // bytes.
                    ringBuffer.clear();
                    return true;
                }
                // A failed checksum drops both marker bytes, so the search starts again after this
                // false start.
                ringBuffer.read();
                ringBuffer.read();
                return false;
            }
            // No marker at the front, so one byte is dropped and the window moves forward by one
            // byte.
            ringBuffer.read();
        }
        return false;
    }

    /**
     * Each row of the table becomes one RealTimeData. Column i is read by the channelId of layout
     * entry i. Columns without a layout entry, and unknown channel ids, are ignored. For example,
     * layout [0, 1] and row [16, 62] give breathRate 16 and heartRate 62, and all other fields
     * stay at their defaults.
     */
    static void dispatchRealtimeData(PillowHelper helper, Packet packet) {
        DataTableRecord realtimeDataPacket = (DataTableRecord) packet.message.body;
        for (int[] row : realtimeDataPacket.values) {
            RealTimeData data = new RealTimeData();
            int channels = Math.min(row.length, realtimeDataPacket.layout.entries.length);
            for (int i = 0; i < channels; i++) {
                switch (realtimeDataPacket.layout.entries[i].channelId) {
                    case 0:
                        data.breathRate = (byte) (row[i] & 0xff);
                        break;
                    case 1:
                        data.heartRate = (short) (row[i] & 0xffff);
                        break;
                    case 2:
                        data.status = (byte) (row[i] & 0xff);
                        break;
                    case 5:
                        data.sleepFlag = row[i] & 0xffff;
                        break;
                    case 6:
                        data.wakeFlag = row[i] & 0xffff;
                        break;
                    case 48:
                        data.raw = row[i] & 0xffff;
                        break;
                    case 49:
                        data.breathRaw = row[i] & 0xffff;
                        break;
                    case 50:
                        data.heartRaw = row[i] & 0xffff;
                        break;
                    default:
                        break;
                }
            }
            // The callback runs once per row. If none is set, the rows are built and then
            // discarded.
            if (helper.realtimeCallback != null) {
                helper.realtimeCallback.handleRealtimeData(data);
            }
        }
    }

    /**
     * A null callback is ignored. Primitive results such as false or -1 are autoboxed into the
     * Object argument.
     */
    static void notifyResult(Method method, Object o, ResultCallback resultCallback) {
        if (resultCallback != null) {
            resultCallback.onResult(method, o);
        }
    }

    /**
     * Both steps are needed. setCharacteristicNotification only enables local delivery, while
     * writing ENABLE_NOTIFICATION_VALUE to descriptor 2902 tells the device to start sending. The
     * descriptor write is asynchronous.
     */
    static void enableNotification(PillowHelper helper, BluetoothGattCharacteristic characteristic) {
        if (helper.bluetoothAdapter != null && helper.gatt != null) {
            helper.gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            helper.gatt.writeDescriptor(descriptor);
        }
    }

    static void dispatchRawData(PillowHelper helper, Packet packet) {
        // The array from the packet body is handed to the callback as it is.
        int[] data = ((IntArrayPacket) packet.message.body).values;
        if (helper.rawDataCallback != null) {
            helper.rawDataCallback.handleRawData(data);
        }
    }

    final boolean isConnected() {
        return this.getConnectState() == STATE_CONNECTED;
    }

    /**
     * Double-checked creation under lock, so concurrent first calls build a single instance.
     */
    public static PillowHelper getInstance(Context context) {
        if (PillowHelper.instance == null) {
            synchronized (PillowHelper.lock) {
                if (PillowHelper.instance == null) {
                    PillowHelper.instance = new PillowHelper(context);
                }
            }
        }
        return PillowHelper.instance;
    }

    public void addBleStateChangedListener(BleStateChangedListener bleStateChangedListener) {
        // Null and already registered listeners are ignored, so each listener is notified at most
        // once per change.
        if (bleStateChangedListener != null && !this.stateListeners.contains(bleStateChangedListener)) {
            this.stateListeners.add(bleStateChangedListener);
        }
    }

    /**
     * The public asynchronous commands follow one pattern. When not connected, the callback gets a
     * failure value right away on the calling thread. Otherwise a worker thread runs the blocking
     * exchange.
     */
    public void closeLowPowerWarn(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.CLOSE_LOWPOWER_WARNING, false, resultCallback);
        }
        else {
            new CloseLowPowerWarningThread(this, resultCallback).start();
        }
    }

    public void closeRawData(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.CLOSE_RAW_DATA, false, resultCallback);
        }
        else {
            new CloseRawDataThread(this, resultCallback).start();
        }
    }

    public void closeRealtimeData(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.CLOSE_REALTIME_DATA, false, resultCallback);
        }
        else {
            new CloseRealtimeDataThread(this, resultCallback).start();
        }
    }

    public void connDevice(BleDevice bleDevice, ResultCallback resultCallback) {
        if (bleDevice != null && this.isBluetoothOpen()) {
            // Already connected reports success. A call made while a connection attempt is running
            // falls through both branches, so its callback is never called or stored.
            if (this.connectState == STATE_CONNECTED) {
                notifyResult(Method.CONNECT_DEVICE, true, resultCallback);
            }
            else if (this.connectState != STATE_CONNECTING) {
                // The callback is saved for the connect outcome. Listeners see CONNECTING before
                // the 12-second timeout is armed and the GATT connection is requested.
                this.connectCallback = resultCallback;
                this.connectState = STATE_CONNECTING;
                this.notifyStateChanged(this.connectState);
                this.handler.postDelayed(this.connectTimeoutTask, 12000L);
                // autoConnect false asks for a direct connection attempt. The returned gatt is
                // what sendCommand, enableNotification and disconnect use.
                this.gatt = this.bluetoothAdapter.getRemoteDevice(bleDevice.address).connectGatt(this.context, false, this.gattCallback);
            }
        }
        else {
            notifyResult(Method.CONNECT_DEVICE, false, resultCallback);
        }
    }

    public void connDevice(ResultCallback resultCallback) {
        // Scans first and lets ConnectAfterScanListener pick up the result of the scan.
        this.scanBleDevice(new ConnectAfterScanListener(this, resultCallback));
    }

    public void disconnect() {
        // Does nothing when no connection object exists. This method resets connectState but does
        // not call the state listeners.
        if (this.bluetoothAdapter != null && this.gatt != null) {
            this.gatt.close();
            this.gatt.disconnect();
            this.gatt = null;
            this.connectState = STATE_DISCONNECTED;
        }
    }

    public int getConnectState() {
        return this.connectState;
    }

    /**
     * Blocks the calling thread for as long as sendCommand waits. The callback overload runs the
     * exchange on a GetDeviceIdThread. Returns null when not connected, on timeout, or when
     * retCode is not zero.
     */
    public String getDeviceId() {
        String name = null;
        if (this.isConnected()) {
            final NamePacket namePacket = (NamePacket)this.sendCommand((byte)2, (byte)27, new NamePacket());
            if (namePacket != null && namePacket.retCode == 0) {
                name = namePacket.name;
            }
        }
        return name;
    }

    public void getDeviceId(ResultCallback resultCallback) {
        new GetDeviceIdThread(this, resultCallback).start();
    }

    public void getDevicePower(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            // -1 is the failure value for the power and status queries, and the version query uses
            // null.
            notifyResult(Method.GET_DEVICE_POWER, -1, resultCallback);
        }
        else {
            new GetDevicePowerThread(this, resultCallback).start();
        }
    }

    public void getDeviceStatus(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.GET_DEVICE_STATUS, -1, resultCallback);
        }
        else {
            new DeviceStatusThread(this, resultCallback).start();
        }
    }

    public void getDeviceVersion(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.GET_DEVICE_VERSION, null, resultCallback);
        }
        else {
            new GetDeviceVersionThread(this, resultCallback).start();
        }
    }

    public boolean isBluetoothOpen() {
        return this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled();
    }

    public boolean isSupportBle() {
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void loginDevice(BleDevice device, int userId, ResultCallback userCallback) {
        // userId must be positive and a device must be given. Otherwise the callback gets false
        // without any command being sent.
        if (device == null || userId <= 0 || !this.isConnected()) {
            notifyResult(Method.LOGIN, false, userCallback);
        }
        else {
            new LoginThread(this, userId, device, userCallback).start();
        }
    }

    public void logout(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.LOGOUT, false, resultCallback);
        }
        else {
            new LogoutThread(this, resultCallback).start();
        }
    }

    public void openBluetooth() {
        if (!this.isBluetoothOpen() && this.bluetoothAdapter != null) {
            // enable() only starts turning the adapter on, so isBluetoothOpen can still return
            // false right after this call.
            this.bluetoothAdapter.enable();
        }
    }

    /**
     * Blocks while it fetches the summary's records page by page. Each page gets up to five
     * attempts 100 ms apart, and if any page fails all five the whole query returns null.
     */
    public Detail queryHistoryDetail(Summary summary) {
        if (summary != null && this.isConnected()) {
            final int recordCount = summary.recordCount;
            final int startTime = summary.startTime;
            final byte[] breathRate = new byte[recordCount];
            final short[] heartRate = new short[recordCount];
            final byte[] status = new byte[recordCount];
            final byte[] statusValue = new byte[recordCount];
            int i = 0;
            while (true) {
                HistoryPacket historyPacket = null;
                int n = 0;
                while (n < 5) {
                    // Asks for channels 0 to 3 of each record. The reply's own layout, not this
                    // request, decides how each column is read below.
                    final ChannelLayout layout = new ChannelLayout(new ChannelEntry[] { new ChannelEntry((byte)0, (byte)1), new ChannelEntry((byte)1, (byte)1), new ChannelEntry((byte)2, (byte)1), new ChannelEntry((byte)3, (byte)1) });
                    // Each request sends the summary's start time, the index of the next missing
                    // record and the full record count.
                    historyPacket = (HistoryPacket)this.sendCommand((byte)2, (byte)11, new TimedPayload(startTime, i, (short)(recordCount & 0xFFFF), layout));
                    if (historyPacket != null) {
                        int j = 0;
                        // Copies no more rows than the packet reports, the rows it holds, or the
                        // slots left in the arrays, so a long page cannot write past recordCount.
                        final int count = Math.min(Math.min(historyPacket.count, historyPacket.data.length), recordCount - i);
                        while (j < count) {
                            final int[] array = historyPacket.data[j];
                            final int channels = Math.min(array.length, historyPacket.layout.entries.length);
                            int k = 0;
                            while (k < channels) {
                                switch (historyPacket.layout.entries[k].channelId) {
                                    case 0: {
                                        breathRate[i + j] = (byte)(array[k] & 0xFF);
                                        break;
                                    }
                                    case 1: {
                                        // Only the low byte of the heart-rate value is kept in
                                        // history data.
                                        heartRate[i + j] = (short)(array[k] & 0xFF);
                                        break;
                                    }
                                    case 2: {
                                        status[i + j] = (byte)(array[k] & 0xFF);
                                        break;
                                    }
                                    case 3: {
                                        statusValue[i + j] = (byte)(array[k] & 0xFF);
                                        break;
                                    }
                                }
                                ++k;
                            }
                            ++j;
                        }
                        break;
                    }
                    SystemClock.sleep(100L);
                    ++n;
                }
                if (historyPacket == null) {
                    return null;
                }
                // Advances by the count the device reported, not by the rows copied. Example: 300
                // records in pages of 120 give offsets 0, 120 and 240, and the third page copies
                // 60 rows before i reaches 360 and the loop ends.
                i += historyPacket.count;
                if (i >= recordCount) {
                    break;
                }
                SystemClock.sleep(100L);
            }
            final Detail detail = new Detail();
            detail.breathRate = breathRate;
            detail.heartRate = heartRate;
            detail.status = status;
            detail.statusValue = statusValue;
            return detail;
        }
        return null;
    }

    public void queryHistoryDetail(Summary summary, ResultCallback resultCallback) {
        new QueryHistoryDetailThread(this, summary, resultCallback).start();
    }

    /**
     * Returns null when not connected or when all five attempts time out. Returns an empty list
     * when the reply holds no entries. Otherwise it returns one Summary per entry.
     */
    public ArrayList queryHistorySummary(int n, int n2) {
    	ArrayList<Summary> summaries = null;
        if (this.isConnected()) {
            final IntPair value = new IntPair(n, n2);
            final VariantPacket variantPacket = new VariantPacket(value);
            int i = 0;
            while (i < 5) {
                final TypedArrayPacket typedArrayPacket = (TypedArrayPacket)this.sendCommand((byte)2, (byte)9, variantPacket);
                if (typedArrayPacket == null) {
                    // No pause is added after the fifth and final failed attempt.
                    if (i < 4) {
                        SystemClock.sleep(100L);
                    }
                    ++i;
                }
                else {
                    final RecordEntry[] array = (RecordEntry[])typedArrayPacket.items;
                    int length = 0;
                    if (array != null) {
                        length = array.length;
                    }
                    summaries = new ArrayList<>(length);
                    // Reusing n as the index is harmless because IntPair already captured the
                    // request values.
                    n = 0;
                    while (n < length) {
                        final Summary e = new Summary();
                        e.startTime = array[n].timestamp;
                        // Every summary is stamped with the time zone from SleepUtil, not a value
                        // sent by the device.
                        e.timezone = SleepUtil.getTimeZone();
                        e.recordCount = array[n].count;
                        e.timeStep = array[n].interval;
                        e.stopMode = array[n].mode;
                        summaries.add(e);
                        ++n;
                    }
                    break;
                }
            }
        }
        return summaries;
    }

    public void queryHistorySummary(int startTime, int endTime, ResultCallback resultCallback) {
        new QueryHistorySummaryThread(this, startTime, endTime, resultCallback).start();
    }

    public void removeBleStateChangedListener(BleStateChangedListener bleStateChangedListener) {
        this.stateListeners.remove(bleStateChangedListener);
    }

    public void scanBleDevice(BleScanListener scanListener) {
        // The listener is replaced even when a scan is already running. That running scan is
        // neither restarted nor given a longer timeout, and the new listener receives its finish.
        this.scanListener = scanListener;
        if (this.isBluetoothOpen()) {
            if (!this.scanning) {
                this.scanning = true;
                if (this.scanListener != null) {
                    this.scanListener.onBleScanStart();
                }
                // The timeout is posted before the scan starts, so the scan stops after 3 seconds
                // unless stopScan ends it sooner.
                this.handler.postDelayed(this.scanTimeoutTask, 3000L);
                this.bluetoothAdapter.startLeScan(this.leScanCallback);
            }
        }
        else if (this.scanListener != null) {
            // With Bluetooth off, the listener gets a finish without ever getting a start.
            this.scanListener.onBleScanFinish();
        }
    }

    public void seeRawData(RawDataCallback rawDataCallback) {
        if (!this.isConnected()) {
            // RawDataCallback is passed where a ResultCallback is expected, so it extends that
            // interface. The same holds for RealtimeDataCallback below.
            notifyResult(Method.SEE_RAW_DATA, false, rawDataCallback);
        }
        else {
            // The callback is stored before the thread starts so that data passed to
            // dispatchRawData reaches it.
            this.rawDataCallback = rawDataCallback;
            new RawDataThread(this, rawDataCallback).start();
        }
    }

    public void seeRealtimeData(RealtimeDataCallback realtimeCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.SEE_REALTIME_DATA, false, realtimeCallback);
        }
        else {
            this.realtimeCallback = realtimeCallback;
            new SeeRealtimeDataThread(this, realtimeCallback).start();
        }
    }

    public void setAlarmTime(byte b, byte hour, byte minute, byte repeat, byte type, byte mode, ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.SET_ALARM_TIME, false, resultCallback);
        }
        else {
            // The first byte parameter, b, is not passed to the worker thread.
            new SetAlarmTimeThread(this, hour, minute, repeat, type, mode, resultCallback).start();
        }
    }

    public void setAutoStart(byte state, byte hour, byte minute, byte repeat, ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.SET_AUTO_START, false, resultCallback);
        }
        else {
            new SetAutoStartThread(this, state, hour, minute, repeat, resultCallback).start();
        }
    }

    public void startCollect(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.START_COLLECT, false, resultCallback);
        }
        else {
            new StartCollectThread(this, resultCallback).start();
        }
    }

    public void stopCollect(ResultCallback resultCallback) {
        if (!this.isConnected()) {
            notifyResult(Method.STOP_COLLECT, false, resultCallback);
        }
        else {
            new StopCollectThread(this, resultCallback).start();
        }
    }

    public void stopScan() {
        // Does nothing unless a scan is running. Removing the pending timeout stops it from firing
        // again after a manual stop.
        if (this.scanning) {
            this.scanning = false;
            this.handler.removeCallbacks(this.scanTimeoutTask);
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            if (this.scanListener != null) {
                this.scanListener.onBleScanFinish();
            }
        }
    }

    public boolean upgradeFirmware(final float version, int i, int n2, final File file, final UpgradeCallback upgradeCallback) {
        // The first byte pair of the start record is fixed. The second pair carries the version.
        final BytePairRecord bytePairRecord = new BytePairRecord((byte) 80, (byte) 49);
        if (file != null && file.exists()) {
            // The float is turned into text and must split into exactly two parts. For example,
            // 1.5 gives major 1 and minor 5, while 1.10 becomes "1.1" and gives minor 1.
            final String[] split = String.valueOf(version).trim().split("\\.");
            if (split != null && split.length == 2) {
                final int length = (int) file.length();
                final int major = Integer.valueOf(split[0]);
                final int minor = Integer.valueOf(split[1]);
                final UpgradeStartRecord upgradeStartRecord = new UpgradeStartRecord(bytePairRecord, new BytePairRecord((byte) (major & 0xFF), (byte) (minor & 0xFF)), length, n2, i);
                byte started = 0;
                // The start record is sent up to five times, 100 ms apart, and only a reply value
                // of exactly 1 lets the transfer begin. When not connected, started stays 0 and
                // the method returns false.
                if (this.isConnected()) {
                    final WrappedPayloadRecord wrappedPayloadRecord = new WrappedPayloadRecord((byte) 0, upgradeStartRecord);
                    for (int j = 0; j < 5; ++j) {
                        final OptionalShortRecord response = (OptionalShortRecord) this.sendCommand((byte) 2, (byte) 21, wrappedPayloadRecord);
                        if (response != null && response.value == 1) {
                            started = 1;
                            break;
                        }
                        SystemClock.sleep(100L);
                    }
                }
                if (started == 0) {
                    return false;
                }
                // Bytes still to send; the upgrade succeeded only if this reaches zero.
                int remaining = length;
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    // i is reused as the byte offset of each chunk inside the file, after its
                    // start-record value has been used.
                    i = 0;
                    while (remaining > 0) {
                        final byte[] array = new byte[(remaining > 512) ? 512 : remaining];
                        inputStream.read(array);
                        final BlobRecord blobRecord = new BlobRecord(i, (short) (array.length & 0xFFFF), array);
                        // The last chunk, 512 bytes or fewer, gets up to 6000 attempts, and every
                        // other chunk gets 1000. A chunk that is never accepted stops the loop
                        // with bytes still remaining.
                        if (!(remaining <= 512 ? this.sendChunkWithRetry(blobRecord, 6000) : this.sendChunkWithRetry(blobRecord, 1000))) {
                            break;
                        }
                        i += array.length;
                        remaining -= array.length;
                        // n2 is reused as the percentage sent. For example, a 1200-byte file
                        // reports 42, then 85, then 100.
                        n2 = (int) ((float) (length - remaining) / length * 100.0f);
                        if (upgradeCallback != null) {
                            upgradeCallback.onUpgrade(n2);
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                // True only when every byte of the file was accepted.
                return remaining == 0;
            }
        }
        return false;
    }

    public void upgradeFirmwareByThread(float version, int n2, int n3, File file, UpgradeCallback upgradeCallback) {
        // Starts an UpgradeFirmwareThread with the same arguments and returns at once, so the
        // caller's thread is not blocked by the transfer.
        new UpgradeFirmwareThread(this, version, n2, n3, file, upgradeCallback).start();
    }
}
