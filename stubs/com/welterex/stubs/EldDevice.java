package com.welterex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the ELD device, over Robolectric's Bluetooth shadows; not the real device. It
 * advertises as "SollaRia ELD", offers one service with one characteristic (notify and write),
 * sends lines as [sequence byte][up to 19 bytes] notifications, records every write, keeps the
 * firmware packets it is sent, and answers only "DEBUG", "STARTFLASH" and "ENDFLASH".
 */
public class EldDevice
{
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CHARACTERISTIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address;
    public final int rssi;
    /** Every text command written to the device, without its sequence byte. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> log;
    private byte[] flash = new byte[0];
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private BluetoothGattCharacteristic characteristic;
    private int sequence;

    public EldDevice(String address, int rssi, Consumer<String> log)
    {
        this.address = address;
        this.rssi = rssi;
        this.log = log;
    }

    /** Advertises the device; the scan must start after this. */
    public BluetoothDevice advertise(BluetoothAdapter adapter)
    {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] name = "SollaRia ELD".getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[name.length + 2];
        advertisement[0] = (byte) (name.length + 1);
        advertisement[1] = 0x09;
        System.arraycopy(name, 0, advertisement, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    private void accept(BluetoothGatt newGatt)
    {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(ch);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
            {
                log.accept("device " + address + ": " + (newState == BluetoothGatt.STATE_CONNECTED ? "connected" : "disconnected"));
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status)
            {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
            {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status)
            {
                received(written.getValue());
                app.onCharacteristicWrite(g, written, status);
            }
        });
        gatt = newGatt;
        callback = app;
        characteristic = ch;
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private void received(byte[] value)
    {
        if(value.length > 4 && (value[1] == (byte) 0xFE || value[1] == (byte) 0xFD))
        {
            int size = value[1] == (byte) 0xFE ? 16 : 64;
            int at = (((value[2] & 0xFF) << 8) | (value[3] & 0xFF)) * size;
            int length = Math.min(size, value.length - 4);
            synchronized(this)
            {
                if(flash.length < at + length)
                {
                    flash = Arrays.copyOf(flash, at + length);
                }
                System.arraycopy(value, 4, flash, at, length);
            }
            return;
        }
        String command = new String(value, 1, value.length - 1, StandardCharsets.US_ASCII);
        commands.add(command);
        log.accept("device " + address + " received: " + command);
        switch(command)
        {
            case "DEBUG":
                later("DEBUG: device " + address, "DEBUG: uptime " + SystemClock.uptimeMillis() / 1000 + " s",
                        "DEBUG: output completed");
                break;
            case "STARTFLASH":
                synchronized(this)
                {
                    flash = new byte[0];
                }
                later("Flash: ready");
                break;
            case "ENDFLASH":
                later("Flash: Success");
                break;
            default:
                break;
        }
    }

    private void later(String... lines)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            for(String line : lines)
            {
                send(line);
            }
        });
    }

    /** Sends one line (CRLF added) as notifications on the main thread. */
    public void send(String line)
    {
        // Notifications go out here whether or not the client has enabled them through the client
        // configuration descriptor. Under Bluetooth LE, a peripheral sends notifications only
        // after the client has enabled them.
        if(gatt == null)
        {
            throw new IllegalStateException("device " + address + " is not connected");
        }
        byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
        for(int offset = 0; offset < bytes.length; offset += 19)
        {
            byte[] packet = new byte[1 + Math.min(19, bytes.length - offset)];
            sequence = (sequence + 1) & 0xFF;
            packet[0] = (byte) sequence;
            System.arraycopy(bytes, offset, packet, 1, packet.length - 1);
            characteristic.setValue(packet);
            callback.onCharacteristicChanged(gatt, characteristic, packet);
        }
    }

    public boolean isConnected()
    {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The firmware image flashed since the last STARTFLASH. */
    public synchronized byte[] flashed()
    {
        return flash.clone();
    }
}
