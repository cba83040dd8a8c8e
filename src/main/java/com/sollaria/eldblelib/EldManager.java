/*
 * Connects an Android app to an ELD device over Bluetooth LE, exchanges text commands and records
 * with it, and runs firmware updates, debug uploads and diagnostic uploads over HTTP. One
 * singleton holds all state. Public command methods go through bleWrite, which allows one GATT
 * write at a time by using writeSucceededQ as a one-permit queue; onCharacteristicWrite refills
 * that queue. Incoming notifications are joined into CRLF-terminated records and routed by
 * eldBleState: to the data callback in normal mode, or onto queues that worker threads read during
 * a firmware update or debug capture. Callers scan (or pass a device), then connect. Commands only
 * succeed once service discovery has set the notify characteristic.
 */
package com.sollaria.eldblelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * The fields below are read and written by caller threads, by GATT and scan callbacks, and by the
 * worker threads this class starts, so their values carry meaning across all of them.
 */
public class EldManager
{
    /**
     * MANAGER_CONNECTED is set as soon as connectGatt is called, before the link is up. The two
     * SCANNING values decide how a batch of scan results is reported: a sorted list or the single
     * strongest device.
     */
    private enum EldManagerStates
    {
        MANAGER_CONNECTED, MANAGER_DISCONNECTED, MANAGER_ERROR, MANAGER_SCANNING, MANAGER_SCANNING_LIST
    }
    /**
     * Decides where each completed incoming record goes in onCharacteristicChanged. ELD_UNKNOWN
     * only logs the record.
     */
    private enum EldBleStates
    {
        ELD_NORMAL, ELD_DEBUG, ELD_FIRMWARE_UPDATE, ELD_UNKNOWN
    }
    private final static String apiVersion = "1.1.3";
    /**
     * Created by the first GetEldManager call and reused from then on. Inner classes and callbacks
     * pass it around as the manager instance.
     */
    private static EldManager mInstance = null;

    /**
     * Starts disconnected, so the first scan or connect call is accepted.
     */
    private EldManagerStates managerState                        = EldManagerStates.MANAGER_DISCONNECTED;
    private EldDtcCallback mDtcCallback;
    private EldBleConnectionStateChangeCallback mEldBleStateChangeCallback = null;
    private EldBleDataCallback mEldBleDataCallback;
    private String customerApiKey;
    private EldBleScanCallback mEldBleScanCallback;
    private EldFirmwareUpdateCallback mEldFirmwareUpdateCallback;


    /**
     * Bytes received after the last CRLF, waiting for the rest of their record. A gap in the
     * packet sequence empties it.
     */
    private String partialString                                 = "";
    Context mAppContext;
    private boolean inFirmwareUpdate                             = false;
    private BluetoothGatt mEldGatt;
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private BluetoothDevice mEldDevice;
    /**
     * Holds records received in ELD_FIRMWARE_UPDATE mode for EldFirmwareUpdater. Once 100 are
     * queued, add throws, and the callback logs and drops the record.
     */
    private BlockingQueue<String> updateMessageQ                 = new LinkedBlockingQueue<>(100);
    /**
     * Acts as a write permit. An entry means the previous GATT write has finished. bleWrite and
     * WAIT_NEXT_PKT take one entry. onCharacteristicWrite, a new connection and the end of a debug
     * capture put one back. The capacity of 10 limits how many extra entries can pile up.
     */
    private BlockingQueue<String> writeSucceededQ                = new LinkedBlockingQueue<>(10);
    /**
     * Records received in ELD_DEBUG mode, read by EldDebugSender. At 20 entries, add throws and
     * the record is dropped.
     */
    private BlockingQueue<String> debugDataQ                     = new LinkedBlockingQueue<>(20);
    /**
     * Package-visible. In this class it is only read, in CHECK_DOWNLOAD, where a message means the
     * downloaded file is ready.
     */
    BlockingQueue<String> downloadStatusQ                        = new LinkedBlockingQueue<>(5);
    private EldFirmwareDownload firmwareDownload                 = null;
    /**
     * Id returned by DownloadData and passed back to CheckDownloadStatus on every CHECK_DOWNLOAD
     * pass.
     */
    private long fwDownloadId                                    = 0;
    /**
     * Taken from available() when the firmware file is opened. It is reported in the initiating
     * message and sets the mark limit for rewinding.
     */
    private int downloadFilesize                                 = 0;
    /**
     * Written by the EldFirmwareVersionChecker thread and returned by CheckFirmwareUpdate after
     * the join. An empty string means the check threw.
     */
    private String firmwareAvailable                             = "";
    /**
     * Set on a GATT disconnect and cleared when an update starts. The updater states check it so
     * they can leave instead of waiting forever.
     */
    private boolean disconnectDetected                           = false;
    private ArrayList<EldScanObject> deviceList                  = new ArrayList<>();
    /**
     * Switched to ELD_FIRMWARE_UPDATE by any record containing "Flash", to ELD_DEBUG by
     * RequestDebugData, and back to ELD_NORMAL by the worker threads.
     */
    private EldBleStates eldBleState                             = EldBleStates.ELD_NORMAL;
    /**
     * The running firmware update thread. A disconnect interrupts it so that blocking waits end.
     */
    private Thread updateThread                                  = null;
    /**
     * First byte of every outgoing packet, incremented once per packet. As a signed byte it goes
     * from 127 to -128, so on the wire it cycles through all 256 values.
     */
    private byte txSeqNo;
    /**
     * Sequence byte of the last incoming packet. Starting at 0 makes 1 the first expected value.
     */
    private int btSeqId                                          = 0;
    /**
     * Matches adapter on/off broadcasts for bluetoothStateReceiver.
     */
    private IntentFilter bluetoothFilter                         = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    /**
     * Record types passed to the data callback. Starts empty and is replaced by a copy in each
     * ConnectToELd call and in updateSubscribedRecordTypes.
     */
    private Set<EldBroadcastTypes> subscribedRecordTypes;
    /**
     * Only set by the two scan methods. EnableBluetooth does nothing until one of them has run.
     */
    private BluetoothAdapter btAdapter;
    /**
     * Text of the last diagnostic record. Repeats of the same text are not reported again.
     */
    private String dtcString;
    /**
     * Time of the last accepted debug request in milliseconds. 0 means no request has been made
     * yet.
     */
    private long debugTimer;

    /**
     * Private. Instances come only from GetEldManager, so every caller shares one manager.
     */
    private EldManager(Context appContext, String customerApiKey)
    {
        inFirmwareUpdate = false;
        mAppContext = appContext;
        mNotifyCharacteristic = null;
        txSeqNo = 0;
        this.customerApiKey = customerApiKey;
        subscribedRecordTypes = EnumSet.noneOf(EldBroadcastTypes.class);
        dtcString = "";
        mDtcCallback = null;
        debugTimer = 0;
    }

    /**
     * Registered when a GATT connection comes up and unregistered on disconnect. It covers the
     * adapter being switched off while connected.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // BluetoothAdapter.ERROR is the fallback if the intent carries no state. It never
                // matches STATE_OFF, so such intents are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if(state == BluetoothAdapter.STATE_OFF)
                {
                    Log.d("BLECONNECTION", "Bluetooth disabled, calling mEldBleStateChangeCallback manually");
                    // Acts only while connected and with a listener set. It unregisters itself
                    // first because closeBle moves managerState to disconnected, and after that
                    // the GATT disconnect handler would skip the unregister. It then reports
                    // STATE_DISCONNECTED to the listener itself.
                    if(mEldBleStateChangeCallback != null && managerState == EldManagerStates.MANAGER_CONNECTED)
                    {
                        mAppContext.unregisterReceiver(bluetoothStateReceiver);
                        closeBle();
                        mEldBleStateChangeCallback.onConnectionStateChange(BluetoothGatt.STATE_DISCONNECTED);
                    }
                }
            }
        }
    };

    /**
     * Reads the whole stream as text and closes it. On a read error it logs and returns whatever
     * was read up to that point.
     */
    private String convertStreamToString(InputStream is)
    {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Each line is followed by "\n", including the last one, so a response of "a\r\nb"
                // comes back as "a\nb\n".
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Posts one diagnostic record to the server on its own thread and reports the outcome through
     * mDtcCallback. A null record sends nothing.
     */
    private class EldDiagnosticSender implements Runnable
    {
        private EldManager eldInstance;
        private String dtcStr;
        EldDiagnosticSender(EldManager instance,String dtc)
        {
            eldInstance = instance;
            dtcStr = dtc;
        }
        @Override
        public void run()
        {
            try
            {
                if(dtcStr != null)
                {
                    HttpURLConnection urlConnection;
                    URL url = new URL("https://fleet.example/eld/dtcs.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Gives the request 15 seconds to connect and 10 seconds per read before the
                    // catch below reports an HTTP error.
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try
                    {
                        // Sends the device serial and the raw record as form fields. Uri.Builder
                        // percent-encodes the values, so CR and LF in the record are escaped.
                        Uri.Builder builder = new Uri.Builder().appendQueryParameter("source", eldInstance.EldGetSerial()).appendQueryParameter("diagnostics", dtcStr);
                        final String query = builder.build().getEncodedQuery();

                        // Streaming length must match the body exactly. The encoded query is plain
                        // ASCII, so its byte count equals its character count.
                        urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                        out.print(query);
                        out.close();

                        urlConnection.connect();
                        // Only a 200 status passes the response body to the callback. Any other
                        // status is treated like a network failure.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            final InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());

                            String responseString = convertStreamToString(responseStream);
                            if (eldInstance.mDtcCallback != null)
                            {
                                eldInstance.mDtcCallback.onDtcDetected("Status: OK", responseString);
                            }
                        }
                        else
                        {
                            // Clearing dtcString makes the next diagnostic record, even one
                            // identical to this one, count as new and be posted again.
                            eldInstance.dtcString = "";
                            if (eldInstance.mDtcCallback != null)
                            {
                                eldInstance.mDtcCallback.onDtcDetected("Status: Http error", "");
                            }
                        }
                    }
                    finally
                    {
                        urlConnection.disconnect();
                    }
                }
            }
            catch (Exception e)
            {
                eldInstance.dtcString = "";
                if(eldInstance.mDtcCallback != null)
                {
                    eldInstance.mDtcCallback.onDtcDetected("Status: Http error", "");
                }
            }
        }
    }
    /**
     * Starts EldDiagnosticSender on a new thread so that the GATT callback thread does not block
     * on the network. Only a failure to start the thread is handled here.
     */
    private void ProcessDTCString(EldManager eldInstance,String dtcString)
    {
        Thread diagnosticThread = new Thread(new EldDiagnosticSender(eldInstance,dtcString));
        try
        {
            diagnosticThread.start();
        }
        catch (Exception e)
        {
            eldInstance.dtcString = "";
            if(eldInstance.mDtcCallback != null)
            {
                eldInstance.mDtcCallback.onDtcDetected("Http error","");
            }
        }
    }
    /**
     * All link events arrive through this callback on the Bluetooth stack's thread. It feeds
     * records to callbacks or queues and keeps the write permit in writeSucceededQ moving.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic)
        {
            String records = "";
            // Only notifications from the characteristic chosen in onServicesDiscovered are
            // handled. Any other characteristic is ignored.
            if(mNotifyCharacteristic != null)
            {
                if(mNotifyCharacteristic == characteristic)
                {
                    byte[] unstripped = characteristic.getValue();
                    // The first byte is an unsigned packet counter. For example, with btSeqId at
                    // 255 the next expected value is (255+1)%256 = 0, so the wrap is not treated
                    // as a gap.
                    int seqNo         = (unstripped[0] & 0xFF);

                    // a gap in the packet sequence discards the partially assembled message
                    if((btSeqId + 1) % 256 != seqNo)
                    {
                        partialString = "";
                    }
                    btSeqId = seqNo;
                    // Drops the counter byte. The rest is decoded with the platform default
                    // charset.
                    byte[] stripped = Arrays.copyOfRange(unstripped,1,unstripped.length);
                    final String strVal = new String(stripped);
                    partialString += strVal;
                    // Takes only the first complete record per notification. For example, a buffer
                    // of "A\r\nB\r\nC" yields record "A\r\n" and keeps "B\r\nC" until the next
                    // packet arrives.
                    if(partialString.contains("\r\n"))
                    {
                        records = partialString.substring(0,partialString.indexOf("\r\n") + 2);
                        try
                        {
                            // When the CRLF ends the buffer, this leaves an empty string, which is
                            // ready for the next record.
                            partialString = partialString.substring(partialString.indexOf("\r\n") + 2);
                        }
                        catch(Exception e)
                        {
                            partialString = "";
                        }
                        // Any record containing "Flash" switches to firmware-update routing, even
                        // when no update was started from this side. From then on, records go to
                        // updateMessageQ until a worker resets the state.
                        if(records.contains("Flash"))
                        {
                            inFirmwareUpdate  = true;
                            eldBleState = EldBleStates.ELD_FIRMWARE_UPDATE;
                        }
                        switch(eldBleState)
                        {
                            case ELD_NORMAL:
                                // The callback receives the stored latest record of the identified
                                // type from EldLatestRecords, not the raw text. Types that are not
                                // handled below fall through to default and are ignored.
                                EldBroadcastTypes type = ProcessEldData.IdentifyBroadcastType(records);
                                switch(type)
                                {
                                    case ELD_BUFFER_RECORD:
                                        // Callbacks fire only for subscribed types.
                                        // mEldBleDataCallback comes from ConnectToELd.
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_BUFFER_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLastBufferRecord(), EldBroadcastTypes.ELD_BUFFER_RECORD);
                                        }
                                        break;
                                    case ELD_DATA_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_DATA_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLastDataRecord(), EldBroadcastTypes.ELD_DATA_RECORD);
                                        }
                                        break;
                                    case ELD_FUEL_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_FUEL_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestFuelDataRec(), EldBroadcastTypes.ELD_FUEL_RECORD);
                                        }
                                        break;
                                    case ELD_CACHED_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_CACHED_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLastCachedDataRec(), EldBroadcastTypes.ELD_CACHED_RECORD);
                                        }
                                        break;
                                    case ELD_DIAGNOSTIC_RECORD:
                                        // Only a diagnostic record whose text differs from the
                                        // previous one is acted on. A repeated record is ignored
                                        // completely.
                                        if(! records.equals(dtcString))
                                        {
                                            dtcString = records;
                                            // A subscriber to raw diagnostics gets the record
                                            // directly. Otherwise it is posted to the server and
                                            // the result reaches mDtcCallback.
                                            if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD))
                                            {
                                                mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestRawDiagnosticRecord(), EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD);
                                            }
                                            else
                                            {
                                                ProcessDTCString(mInstance, dtcString);
                                            }
                                        }
                                        break;
                                    case ELD_DRIVER_BEHAVIOR_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestDriverBehaviorRec(), EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD);
                                        }
                                        break;
                                    case ELD_ENGINE_PARAMETERS_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestEngineParametersRec(), EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD);
                                        }
                                        break;
                                    case ELD_TRANSMISSION_PARAMETERS_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestTransmissionParametersRec(), EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD);
                                        }
                                        break;
                                    case ELD_EMISSIONS_PARAMETERS_RECORD:
                                        if(subscribedRecordTypes.contains(EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestEmissionsParametersRec(), EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case ELD_FIRMWARE_UPDATE:
                                try
                                {
                                    // On a full queue, add throws IllegalStateException. The
                                    // record is then logged and lost.
                                    updateMessageQ.add(records);
                                }
                                catch (Exception e)
                                {
                                    Log.w("ELD_FW_UPDATE", e.getMessage());
                                }
                                break;
                            case ELD_DEBUG:
                                try
                                {
                                    // Same handling as above when the debug queue already holds 20
                                    // records.
                                    debugDataQ.add(records);
                                }
                                catch (Exception e)
                                {
                                    Log.w("DEBUG", e.getMessage());
                                }
                                break;
                            case ELD_UNKNOWN:
                                Log.w("DATA", "unknown state");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                // Registered on every connect. The disconnect paths unregister it.
                mAppContext.registerReceiver(bluetoothStateReceiver,bluetoothFilter);
                // Service discovery leads to onServicesDiscovered, which sets
                // mNotifyCharacteristic. Until then, every command method returns
                // ELD_NOT_CONNECTED.
                mEldGatt.discoverServices();
                // Resets the write permit to exactly one entry so that the first bleWrite on this
                // link does not block on leftovers from an earlier link.
                writeSucceededQ.clear();
                writeSucceededQ.add("dummy");
                Log.d("BLECONNECTION","onConnectionStateChange connect");
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                disconnectDetected = true;
                // Unregisters only if managerState still says connected. If the adapter receiver
                // already closed the link, it has unregistered itself. The catch covers a link
                // that failed before it ever came up, when nothing was registered.
                if(managerState == EldManagerStates.MANAGER_CONNECTED)
                {
                    try
                    {
                        mAppContext.unregisterReceiver(bluetoothStateReceiver);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.d("BLECONNECTION","connection attempt failed before it connected");
                    }
                }
                Log.d("BLECONNECTION","onConnectionStateChange disconnect");
                if(updateThread != null)
                {
                    // Interrupting the update thread ends blocking take() and sleep calls so that
                    // the updater can see disconnectDetected and stop.
                    updateThread.interrupt();
                }
                if(mNotifyCharacteristic != null)
                {
                    mEldGatt.setCharacteristicNotification(mNotifyCharacteristic, false);
                }
                // Closes the GATT object and moves the manager to disconnected, so a new scan or
                // connect is accepted.
                closeBle();
            }
            else
            {
                Log.d("BLECONNECTION","onConnectionStateChange other: " + newState);
            }
            // Every state, including intermediate ones, is forwarded to the listener after the
            // local handling above.
            if(mEldBleStateChangeCallback != null)
            {
                mEldBleStateChangeCallback.onConnectionStateChange(newState);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            // Scans every characteristic of every service. Each one that can notify becomes
            // mNotifyCharacteristic, so the last such characteristic found is used both for
            // notifications and for all writes.
            List<BluetoothGattService> gattServices = mEldGatt.getServices();
            for (BluetoothGattService gattService : gattServices)
            {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                {
                    int charaProp = gattCharacteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                    {
                        mNotifyCharacteristic = gattCharacteristic;
                        for (BluetoothGattDescriptor descriptor : gattCharacteristic.getDescriptors())
                        {
                            // For each descriptor of a notifying characteristic, enables local
                            // notification and writes ENABLE_NOTIFICATION_VALUE. If
                            // writeDescriptor returns false, it tries exactly once more.
                            mEldGatt.setCharacteristicNotification(gattCharacteristic, true);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean result = mEldGatt.writeDescriptor(descriptor);
                            if(! result)
                            {
                                mEldGatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            try
            {
                // In firmware mode, the outcome is queued for WAIT_NEXT_PKT, whether it succeeded
                // or failed.
                if(eldBleState == EldBleStates.ELD_FIRMWARE_UPDATE)
                {
                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        writeSucceededQ.add("Success");
                    }
                    else
                    {
                        writeSucceededQ.add("Failed");
                    }
                }
                else if(eldBleState == EldBleStates.ELD_NORMAL)
                {
                    // In normal mode, a success returns the write permit. A failure re-issues the
                    // same write, so the permit only comes back once a write succeeds. In debug
                    // mode nothing is queued, and EldDebugSender restores the permit when it
                    // finishes.
                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        writeSucceededQ.add("Success");
                    }
                    else
                    {
                        Log.d("bleWrite", "writeCharacteristic failed, trying again");
                        mEldGatt.writeCharacteristic(characteristic);
                    }
                }
            }
            catch ( Exception e )
            {

            }
        }
    };

    /**
     * Collects the device's debug output from debugDataQ after RequestDebugData, posts it to the
     * server with some app details, then returns the manager to normal mode.
     */
    private class EldDebugSender implements Runnable
    {
        String msgStr;
        int timeout = 0;
        boolean foundEnd = false;
        EldManager eldInstance;
        EldDebugSender(EldManager instance)
        {
            eldInstance = instance;
        }

        @Override
        public void run()
        {
            Log.d("DEBUG", "Collecting Debug Data");
            try
            {
                StringBuilder data = new StringBuilder();
                // Stops when "DEBUG: output completed" arrives, or after 10 one-second polls
                // counted since the last message containing "DEBUG:". A line without that tag does
                // not reset the count, so nine silent seconds followed by a plain line and one
                // more silent second end the capture.
                while((!foundEnd) && (timeout < 10))
                {
                    msgStr = debugDataQ.poll(1000, TimeUnit.MILLISECONDS);
                    if (msgStr != null)
                    {
                        data.append(msgStr);
                        if (msgStr.contains("DEBUG: output completed"))
                        {
                            foundEnd = true;
                        }
                        if (msgStr.contains("DEBUG:"))
                        {
                            timeout = 0;
                        }
                    }
                    else
                    {
                        ++timeout;
                    }
                }
                if(timeout >= 10)
                {
                    Log.d("DEBUG", "Debug receive timed out");
                }
                // An empty capture skips the upload but still resets the state below.
                if (!data.toString().equals(""))
                {
                    Log.d("DEBUG", "Preparing to send debug report");
                    HttpURLConnection urlConnection;
                    URL url = new URL("https://fleet.example/eld/debug.php");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try
                    {
                        // Each insert goes at position 0, so the three headers end up in reverse
                        // order of insertion: Android SDK, then API Version, then App Name, then
                        // the captured lines.
                        data.insert(0,"App Name: " + getApplicationName(mAppContext) + "\r\n");
                        data.insert(0,"API Version: " + GetApiVersion() + "\r\n");
                        data.insert(0,"Android SDK: " + Build.VERSION.SDK_INT + "\r\n");
                        // The serial, the full text and the action field are form-encoded by
                        // Uri.Builder.
                        Uri.Builder builder = new Uri.Builder().appendQueryParameter("source", eldInstance.EldGetSerial()).appendQueryParameter("data", data.toString()).appendQueryParameter("action","upload");
                        final String query = builder.build().getEncodedQuery();

                        urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
                        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                        out.print(query);
                        out.close();

                        Log.d("DEBUG", "Sending debug report");
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK)
                        {
                            Log.d("DEBUG", "Debug report logged successfully");
                        }
                        else
                        {
                            Log.d("DEBUG", "Error sending debug report" + responseCode);
                        }
                    }
                    finally
                    {
                        urlConnection.disconnect();
                    }
                }
                else
                {
                    Log.d("DEBUG", "No data to send");
                }
                // Records go back to the normal data path. The write permit is reseeded because
                // writes acknowledged in debug mode did not return it.
                eldBleState = EldBleStates.ELD_NORMAL;
                writeSucceededQ.clear();
                writeSucceededQ.add("dummy");
            }
            catch (Exception e)
            {
                Log.e("DEBUG", "Debug Exception");
                e.printStackTrace();
                // An exception, such as a network error, restores the same normal state and permit
                // as a finished capture.
                eldBleState = EldBleStates.ELD_NORMAL;
                writeSucceededQ.clear();
                writeSucceededQ.add("dummy");
            }
        }
    }

    /**
     * An app with no label resource falls back to its non-localized label.
     */
    private static String getApplicationName(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Runs a firmware update as a state machine on its own thread. It gets the image either by
     * waiting for a download or by opening a local file, sends STARTFLASH, streams the image in
     * addressed packets paced by write acknowledgements, resumes from any address the device
     * reports as failed, sends ENDFLASH, then waits for the device's verdict.
     */
    private class EldFirmwareUpdater implements Runnable
    {
        byte[] data;
        EldManager eldInstance;
        String msgStr;
        int addressWord        = 0;
        int pktCount           = 0;
        int timeDelay          = 0;
        String fileUri;
        EldFirmwareUpdateStates curState;

        EldFirmwareUpdater(EldManager instance)
        {
            eldInstance  = instance;
            // Starts by waiting for the download that StartUpdate requested.
            curState     = EldFirmwareUpdateStates.CHECK_DOWNLOAD;
        }

        EldFirmwareUpdater(EldManager instance,String fileName)
        {
            eldInstance  = instance;
            // Starts from a file path given by the caller, skipping the download.
            curState     = EldFirmwareUpdateStates.CHECK_LOCALFILE;
            fileUri      = fileName;
        }

        @Override
        public void run()
        {
            // Chooses the payload size from the firmware version of the latest data record. A
            // version ending in "B" with a number of 346 or less gets 64 bytes, and anything else
            // gets 16. For example, "340B" gives 64 and "400B" gives 16. A version that does not
            // parse as a number throws before the try block.
            String fwVer                         = GetFirmwareVersion();
            BufferedInputStream fileStream       = null;
            InputStream fileRaw                  = null;
            int transmitSize                     = 16;
            if(fwVer.contains("B"))
            {
                int fwNum = Integer.parseInt(fwVer.substring(0,fwVer.length()-1));
                if(fwNum > 346)
                {
                    transmitSize = 16;
                }
                else
                {
                    transmitSize = 64;
                }
            }
            else
            {
                int fwNum = Integer.parseInt(fwVer);
                transmitSize = 16;
            }
            // Each packet is 4 header bytes followed by the payload, so 20 or 68 bytes.
            data = new byte[4 + transmitSize];
            try
            {
                // Each pass runs one state. Several cases deliberately fall through into the next,
                // so one pass can run more than one step.
                while(true)
                {
                    switch(curState)
                    {
                        case CHECK_DOWNLOAD:
                            msgStr = "";
                            try
                            {

                                // Waits up to one second for a download message.
                                msgStr = downloadStatusQ.poll(1000, TimeUnit.MILLISECONDS);
                                Log.i("ELD_FW_UPDATE","download message: " + msgStr);
                                String status = firmwareDownload.CheckDownloadStatus(fwDownloadId);
                                // Gives up when the status contains ERROR, or after more than 100
                                // polls with no message, which is roughly 100 seconds.
                                if ((status.contains("ERROR")) || ((timeDelay > 100) && (msgStr == null)))
                                {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error downloading " + status);
                                    inFirmwareUpdate  = false;
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                                ++timeDelay;
                                fileUri = status.replace("STATUS_SUCCESSFUL Filename:","");
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE",e.getMessage());
                                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Exception - Error downloading " + e.getMessage());
                                inFirmwareUpdate  = false;
                                eldBleState = EldBleStates.ELD_NORMAL;
                                return;
                            }
                            if(msgStr != null)
                            {
                                Log.i("ELD_FW_UPDATE","download completed");
                                curState = EldFirmwareUpdateStates.INIT_UPDATE;
                                try
                                {
                                    // Removes every "file:" from the message before parsing it as
                                    // the URI to open.
                                    Uri downloadedFileUri = Uri.parse(msgStr.replace("file:", ""));
                                    fileRaw = mAppContext.getContentResolver().openInputStream(downloadedFileUri);
                                    fileStream = new BufferedInputStream(fileRaw);
                                    // available() is used as the file size. A size of 0 means
                                    // there is nothing to flash, and the update ends without
                                    // contacting the device.
                                    downloadFilesize = fileStream.available();
                                    if(downloadFilesize == 0)
                                    {
                                        mEldFirmwareUpdateCallback.onUpdateNotification("Status: Already on latest release");
                                        inFirmwareUpdate  = false;
                                        eldBleState = EldBleStates.ELD_NORMAL;
                                        return;
                                    }
                                    // The mark limit covers the whole file plus one packet, so
                                    // reset() can rewind to the start when the device asks for a
                                    // resend from some address.
                                    fileStream.mark(downloadFilesize + transmitSize);
                                    // Pauses three seconds before sending STARTFLASH.
                                    Thread.sleep(3000);
                                }
                                catch (Exception e)
                                {
                                    Log.w("ELD_FW_UPDATE", e.getMessage());
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error processing downloaded file ");
                                    inFirmwareUpdate  = false;
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                            }
                            break;
                        case CHECK_LOCALFILE:
                            if(fileUri != null)
                            {
                                try
                                {
                                    // The given path is turned into a file URI and opened through
                                    // the content resolver.
                                    Uri initialFileUri = Uri.fromFile(new File(fileUri));
                                    Log.i("ELD_FW_UPDATE", "file uri: " + initialFileUri);
                                    fileRaw = mAppContext.getContentResolver().openInputStream(initialFileUri);
                                    fileStream = new BufferedInputStream(fileRaw);
                                    downloadFilesize = fileStream.available();
                                    fileStream.mark(downloadFilesize + transmitSize);
                                    Thread.sleep(3000);
                                }
                                catch (Exception e)
                                {
                                    Log.w("ELD_FW_UPDATE", e.getMessage());
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error processing local file " );
                                    inFirmwareUpdate  = false;
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                            }
                            else
                            {
                                break;
                            }
                            // file is ready, fall through to start the update
                        case INIT_UPDATE:
                            // Reports the size first. STARTFLASH is then sent with the next
                            // sequence byte, and the packet counter starts from zero.
                            mEldFirmwareUpdateCallback.onUpdateNotification("Status: Initiating firmware update " + downloadFilesize);
                            byte[] command                 = "STARTFLASH".getBytes();
                            byte[] finalCommand            = new byte[1 + command.length];
                            System.arraycopy(command,0,finalCommand,1,command.length);
                            finalCommand[0]                = txSeqNo;
                            pktCount                       = 0;
                            ++txSeqNo;
                            // Update writes use no-response mode. FINALIZE_UPDATE and EXIT_UPDATE
                            // set the default mode back.
                            eldInstance.mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            eldInstance.mNotifyCharacteristic.setValue(finalCommand);
                            eldInstance.mEldGatt.writeCharacteristic(mNotifyCharacteristic);
                            curState                       = EldFirmwareUpdateStates.WAIT_UPDATE_START;
                            break;
                        case WAIT_UPDATE_START:
                            try
                            {
                                // Blocks until the device sends a record. Anything without
                                // "Flash:" is skipped, and the loop comes back here, unless a
                                // disconnect has been seen.
                                msgStr = updateMessageQ.take();
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE",e.getMessage());
                            }
                            if(! msgStr.contains("Flash:"))
                            {
                                if(eldInstance.disconnectDetected)
                                {
                                    curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error disconnect detected 1");
                                }
                                break;
                            }
                            try
                            {
                                // Waits 10 seconds after the device first answers before sending
                                // the first data packet.
                                Thread.sleep(10000);
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE",e.getMessage());
                            }
                            curState = EldFirmwareUpdateStates.SEND_FILE_BYTES;
                        case SEND_FILE_BYTES:
                            try
                            {
                                // Clears the payload so that a short final read leaves zero
                                // padding instead of bytes from the previous packet.
                                Arrays.fill(data, 4, data.length, (byte) 0);
                                fileStream.read(data,4,transmitSize);
                                data[0] = txSeqNo;
                                ++txSeqNo;
                                // The second header byte is a marker chosen by payload size. Any
                                // other size is only logged.
                                if(transmitSize == 16)
                                {
                                    data[1] =(byte) 0xFE;
                                }
                                else if(transmitSize == 64)
                                {
                                    data[1] =(byte) 0xFD;
                                }
                                else
                                {
                                    Log.e("ELD_FW_UPDATE","invalid transmit size");
                                }
                                // The packet address is stored big-endian in bytes 2 and 3. For
                                // example, addressWord 300 becomes 0x01, 0x2C. The address counts
                                // packets, not bytes.
                                data[2] = (byte)(addressWord >> 8);
                                data[3] = (byte)addressWord;
                                ++addressWord;
                                StringBuilder arrayStr = new StringBuilder();
                                // Logs the first transmitSize bytes of the packet, header
                                // included, eight per group. %02x on a Byte prints the unsigned
                                // value, so -2 shows as fe.
                                for(int i = 0;i < transmitSize;i += 8)
                                {
                                    arrayStr.append(String.format("%02x%02x%02x%02x%02x%02x%02x%02x ", data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4], data[i + 5], data[i + 6], data[i + 7]));
                                }
                                Log.i("ELD_FW_UPDATE", "SENDING: 0x" + arrayStr);
                                eldInstance.mNotifyCharacteristic.setValue(data);
                                if((eldInstance != null) && (eldInstance.mEldGatt != null))
                                {
                                    eldInstance.mEldGatt.writeCharacteristic(mNotifyCharacteristic);
                                }
                                ++pktCount;
                                // Reports roughly every 1024 bytes. With 16-byte packets, 1024/16
                                // = 64, so after addressWord reaches 63 it reports 64*16 = 1024
                                // bytes.
                                if ((addressWord+1) % (1024 / transmitSize) == 0)
                                {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Bytes Uploaded: " + Integer.toString((addressWord + 1) * transmitSize, 10));
                                }
                                curState = EldFirmwareUpdateStates.WAIT_NEXT_PKT;
                            }
                            catch (IOException e)
                            {
                                Log.w("ELD_FW_UPDATE",e.getMessage());
                                break;
                            }
                        case WAIT_NEXT_PKT:
                            String writeState = "";
                            try
                            {
                                // Blocks until onCharacteristicWrite reports this packet as
                                // Success or Failed. An interrupt caused by a disconnect leads to
                                // EXIT_UPDATE.
                                writeState = writeSucceededQ.take();
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE",e.getMessage());
                                if (eldInstance.disconnectDetected)
                                {
                                    curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error disconnect detected 2");
                                    break;
                                }
                            }
                            try
                            {
                                // For the first six packets counted since the last reset of
                                // pktCount, a failed write or the end of the file points to
                                // FINALIZE_UPDATE. On the sixth packet the count is reset instead.
                                // The availability check below then sets curState again from what
                                // is left in the file.
                                if ((pktCount < 6))
                                {
                                    if ((writeState.contains("Success"))&&(fileStream.available() > 0))
                                    {
                                        curState = EldFirmwareUpdateStates.SEND_FILE_BYTES;
                                    }
                                    else
                                    {
                                        curState = EldFirmwareUpdateStates.FINALIZE_UPDATE;
                                    }
                                }
                                else
                                {
                                    pktCount = 0;
                                }
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }
                            try
                            {
                                // Checks, without waiting, for a device error report. For example,
                                // "Flash: Error 42\r\n" with CRLF removed and the first 13
                                // characters dropped gives 42. The stream is rewound and skips
                                // 42*16 = 672 bytes, and sending resumes at address 42.
                                msgStr = updateMessageQ.poll(0, TimeUnit.MILLISECONDS);
                                if (msgStr != null)
                                {
                                    if (msgStr.contains("Flash: Error "))
                                    {
                                        Log.i("ELD_FW_MSG: [", msgStr + "]");
                                        int errorAddress = Integer.parseInt(msgStr.replace("\r\n", "").substring(13), 10);
                                        fileStream.reset();
                                        fileStream.skip(errorAddress * transmitSize);
                                        addressWord = errorAddress;
                                        // Empties updateMessageQ after a resend so that older
                                        // reports cannot trigger a second rewind.
                                        while(msgStr != null)
                                        {
                                            msgStr = updateMessageQ.poll(0, TimeUnit.MILLISECONDS);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }
                            try
                            {
                                // More bytes left means the next packet is sent. Otherwise the
                                // update is finalized.
                                if (fileStream.available() > 0)
                                {
                                    curState = EldFirmwareUpdateStates.SEND_FILE_BYTES;
                                }
                                else
                                {
                                    curState = EldFirmwareUpdateStates.FINALIZE_UPDATE;
                                }
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }
                            break;
                        case FINALIZE_UPDATE:
                            try
                            {
                                // Closes the image streams before sending ENDFLASH. Close errors
                                // are only logged.
                                fileStream.close();
                                fileRaw.close();
                            }
                            catch(Exception e)
                            {
                                Log.i("ELD_FW_UPDATE", e.getMessage());
                            }
                            byte[] commandString = "ENDFLASH".getBytes();
                            byte[] finalString = new byte[1+commandString.length];
                            System.arraycopy(commandString, 0, finalString, 1, commandString.length);
                            finalString[0] = txSeqNo;
                            ++txSeqNo;
                            pktCount = 0;
                            eldInstance.mNotifyCharacteristic.setValue(finalString);
                            if((eldInstance != null) && (eldInstance.mEldGatt != null))
                            {
                                eldInstance.mEldGatt.writeCharacteristic(mNotifyCharacteristic);
                            }
                            curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                            Log.i("ELD_FW_UPDATE", "Got to FINALIZE_UPDATE");
                            // Reports completion once ENDFLASH is sent. Whether the device
                            // accepted the image is reported later, in EXIT_UPDATE.
                            mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update completed\r\n");
                            eldInstance.mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            inFirmwareUpdate  = false;
                            eldBleState = EldBleStates.ELD_NORMAL;
                            break;
                        case EXIT_UPDATE:
                            Thread.sleep(1000);
                            int msgCount = 0;
                            while(true)
                            {
                                // Keeps reading device messages until 200 messages without a
                                // verdict have arrived, or a disconnect was seen and the queue is
                                // empty. A verdict sets msgCount to 500, so the next check exits,
                                // having restored the write type and normal mode.
                                if (msgCount < 200 && !(eldInstance.disconnectDetected && updateMessageQ.isEmpty()))
                                {
                                    Log.i("ELD_FW_UPDATE","in exit update count: " + msgCount);
                                }
                                else
                                {
                                    if(eldInstance.mNotifyCharacteristic != null)
                                    {
                                        eldInstance.mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    }
                                    inFirmwareUpdate  = false;
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                                try
                                {
                                    // take() blocks, so leaving this state needs another message
                                    // or an interrupt.
                                    msgStr = updateMessageQ.take();
                                    Log.i("ELD_FW_UPDATE","exit update - " + msgStr);
                                }
                                catch (Exception e)
                                {
                                    Log.w("ELD_FW_UPDATE",e.getMessage());
                                }
                                if(msgStr.contains("Flash: Success"))
                                {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update successful");
                                    msgCount = 500;
                                }
                                else if(msgStr.contains("Flash: Error"))
                                {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update failed");
                                    msgCount = 500;
                                }
                                else
                                {
                                    ++msgCount;
                                }
                            }
                    }
                }
            }
            catch (Exception e)
            {
                Log.w("ELD_FW_UPDATE", "Firmware update interrupted: " + e.getMessage());
                curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error disconnect detected 3");
                eldBleState = EldBleStates.ELD_NORMAL;
            }
            finally
            {
                try
                {
                    // The stream may already be closed by FINALIZE_UPDATE, or it was never opened
                    // on an early return, hence the null check.
                    if(fileStream != null)
                    {
                        fileStream.close();
                    }
                }
                catch(IOException e)
                {
                    Log.i("ELD_FW_UPDATE", e.getMessage());
                }
            }
            return;
        }
    }


    /**
     * Receives scan results. The scan settings use a report delay, so results normally arrive
     * through onBatchScanResults, and the state at that point decides how they are reported.
     */
    private ScanCallback mLeScanCallback = new ScanCallback()
    {

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Keeps the device only if its scan record has a name. The scan is stopped and the
            // state reset either way.
            if(result.getScanRecord().getDeviceName() != null)
            {
                mEldDevice = result.getDevice();
            }
            stopScan();
            managerState = EldManagerStates.MANAGER_DISCONNECTED;
        }
        // Stops the scan 100 ms later on the Looper of the thread that runs this callback, rather
        // than inside the callback itself.
        private void delayedStopScan()
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    stopScan();
                }
            }, 100);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            if(!results.isEmpty())
            {
                if(managerState == EldManagerStates.MANAGER_SCANNING_LIST)
                {
                    // Rebuilds the list that ConnectToELd(String) searches by device id.
                    deviceList = new ArrayList<>();
                    for(ScanResult temp: results)
                    {
                        // The id is the address with colons removed. For example,
                        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
                        deviceList.add(new EldScanObject(temp.getDevice().getAddress().replaceAll("\\:",""),temp.getRssi(),temp.getDevice()));
                    }
                    // Sorted in reverse of EldScanObject's natural order.
                    Collections.sort(deviceList, Collections.reverseOrder());
                    delayedStopScan();
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult(deviceList);
                }
                else if(managerState == EldManagerStates.MANAGER_SCANNING)
                {
                    // Picks the strongest signal. For example, -60 dBm beats -80 dBm. That device
                    // is kept in mEldDevice for the no-argument ConnectToELd.
                    ScanResult result = Collections.max(results, (a, b) -> Integer.compare(a.getRssi(), b.getRssi()));
                    mEldDevice = result.getDevice();
                    delayedStopScan();
                    EldScanObject scanObject = new EldScanObject(result.getDevice().getAddress().replaceAll("\\:", ""), result.getRssi(), result.getDevice());
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult(scanObject);
                }
            }
            else
            {
                // An empty batch reports null to the callback in whichever form matches the scan
                // type.
                if(managerState == EldManagerStates.MANAGER_SCANNING_LIST)
                {
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult((ArrayList<EldScanObject>)null);
                }
                else if(managerState == EldManagerStates.MANAGER_SCANNING)
                {
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult((EldScanObject)null);
                }
                delayedStopScan();
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            // Failures outside a scan state are ignored. During a scan, the callback gets null and
            // the manager returns to disconnected.
            if(managerState == EldManagerStates.MANAGER_SCANNING_LIST || managerState == EldManagerStates.MANAGER_SCANNING)
            {
                if(managerState == EldManagerStates.MANAGER_SCANNING_LIST)
                {
                    mEldBleScanCallback.onScanResult((ArrayList<EldScanObject>) null);
                }
                else
                {
                    mEldBleScanCallback.onScanResult((EldScanObject) null);
                }
                delayedStopScan();
                managerState = EldManagerStates.MANAGER_DISCONNECTED;
            }
        }
    };

    /**
     * A single scanner is shared by startScan and stopScan.
     */
    private static final BluetoothLeScannerCompat bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();

    /**
     * Asks the server whether newer firmware exists for the connected device. It sets
     * firmwareAvailable for CheckFirmwareUpdate to return.
     */
    private class EldFirmwareVersionChecker implements Runnable
    {
        @Override
        public void run()
        {
            byte[] receiveBuffer = new byte[20];
            try
            {
                String firmwareVersion = GetFirmwareVersion();
                // The query carries the colon-free device address and the firmware version of the
                // latest data record.
                String checkString = "https://fleet.example/eld/get.php?mac=" + mEldDevice.getAddress().replace(":", "") + "&firmware=" + firmwareVersion + "&check=1";
                URL url = new URL(checkString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // Reads at most 10 bytes. Unless the first byte equals 0x30, those bytes
                    // become the result. Otherwise the result is "0".
                    int readLen = in.read(receiveBuffer, 0, 10);
                    if (receiveBuffer[0] != 0x30)
                    {
                        firmwareAvailable = new String(receiveBuffer, 0, readLen, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        firmwareAvailable = "0";
                    }
                }
                finally
                {
                    urlConnection.disconnect();
                }
            }
            catch (Exception e)
            {
                // Any failure, including no device set or an empty response, yields "".
                firmwareAvailable = "";
            }
        }
    }


    public String GetApiVersion()
    {
        return apiVersion;
    }
    public String EldGetSerial()
    {
        // Same colon-free form as scan ids. It needs mEldDevice to be set, either by a scan or by
        // a connect.
        return mEldDevice.getAddress().replace(":","");
    }
    public String GetFirmwareVersion()
    {
        EldLatestRecords recs = EldLatestRecords.getInstance();
        // Read from the most recent data record, so it reflects what the device last reported.
        return recs.getLastDataRecord().getFirmwareVersion();
    }
    /**
     * Sends one text command. The packet is the sequence byte followed by the command's bytes, so
     * "W" with txSeqNo 5 goes out as {5, 'W'}. The call blocks until the previous write has been
     * acknowledged.
     */
    private EldBleError bleWrite(String dataStr)
    {
        Log.i("bleWrite", "sending [" + dataStr + "]");
        if(mEldGatt != null)
        {
            try
            {
                // A 5 ms pause before each write.
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                Log.e("bleWrite", "Sleep exception");
                e.printStackTrace();
            }
            byte[] array = dataStr.getBytes();
            byte[] finalArray = new byte[1 + array.length];
            System.arraycopy(array, 0, finalArray, 1, array.length);
            finalArray[0] = txSeqNo;
            txSeqNo++;

            // The value is set before waiting for the permit, so it is this value that gets
            // written once the permit is obtained.
            mNotifyCharacteristic.setValue(finalArray);

            if(writeSucceededQ.size() == 0)
            {
                Log.i("bleWrite", "Write in progress, blocking until previous writeCharacteristic() succeeds");
            }
            try
            {
                // Waits for the permit. It is returned by onCharacteristicWrite or by the line
                // below when a write cannot be started.
                writeSucceededQ.take();
            }
            catch (InterruptedException e)
            {
                Log.i("bleWrite", "writeSucceededQ.take() fail");
                e.printStackTrace();
            }
            if (mEldGatt.writeCharacteristic(mNotifyCharacteristic))
            {
                return EldBleError.SUCCESS;
            }
            else
            {
                Log.i("bleWrite", "Write fail");
                // writeCharacteristic returned false, so no callback will come. The permit is put
                // back here so that later writes do not block forever.
                writeSucceededQ.add("dummy");
                return EldBleError.BLE_WRITE_ERROR;
            }
        }
        else
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }
    /**
     * Asks the device for debug output and starts EldDebugSender to collect and upload it. It
     * returns SUCCESS once the request is written, not when the upload finishes.
     */
    public EldBleError RequestDebugData()
    {
        Log.i("DEBUG", "Request Debug Data");
        if(managerState == EldManagerStates.MANAGER_CONNECTED && mNotifyCharacteristic != null)
        {
            // Allows at most one request per 15 seconds. For example, a request at t=0 ms makes
            // any request before t=15001 ms return OTHER_ERROR.
            if(debugTimer != 0)
            {
                if(System.currentTimeMillis() > (debugTimer + (15 * 1000)))
                {
                    debugTimer = System.currentTimeMillis();
                }
                else
                {
                    Log.i("DEBUG", "Wait to request debug data");
                    return EldBleError.OTHER_ERROR;
                }
            }
            else
            {
                debugTimer = System.currentTimeMillis();
            }
            EldBleError error = bleWrite("DEBUG");
            if(error == EldBleError.SUCCESS)
            {
                // Switched to debug mode only after the write succeeds. From here until
                // EldDebugSender finishes, incoming records fill debugDataQ instead of reaching
                // the data callback.
                eldBleState = EldBleStates.ELD_DEBUG;
                Thread debugUpdater = new Thread(new EldDebugSender(mInstance));
                try
                {
                    debugUpdater.start();
                }
                catch (Exception e)
                {
                    Log.e("DEBUG", "debugUpdater.start() failed");
                }
                return EldBleError.SUCCESS;
            }
            else
            {
                return error;
            }
        }
        else
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }
    /**
     * Runs the network check on a separate thread, because Android does not allow network calls on
     * the main thread. It then joins that thread, so the caller still blocks until the answer or a
     * failure.
     */
    public String CheckFirmwareUpdate()
    {
        Thread fwCheckThread = new Thread(new EldFirmwareVersionChecker());
        fwCheckThread.start();
        try
        {
            fwCheckThread.join();
        }
        catch (Exception e)
        {
            Log.e("ELD_FW_UPDATE","fwCheckThread.join() failed");
        }
        return firmwareAvailable;
    }
    /**
     * Starts a server download of the firmware image and an EldFirmwareUpdater that waits for it.
     * Progress and errors go only to the given callback. It returns as soon as the threads start.
     */
    public EldBleError StartUpdate(EldFirmwareUpdateCallback mCallback, String reqVersion)
    {
        EldBleError error = EldBleError.SUCCESS;
        if(managerState == EldManagerStates.MANAGER_CONNECTED && mNotifyCharacteristic != null)
        {
            inFirmwareUpdate   = true;
            disconnectDetected = false;
            mEldFirmwareUpdateCallback = mCallback;
            firmwareDownload = new EldFirmwareDownload();
            Uri fileUri;
            // A non-empty reqVersion asks the server for that specific version. Otherwise the
            // server chooses from the current firmware version.
            if(reqVersion != null && reqVersion.length() > 0)
            {
                fileUri = Uri.parse("https://fleet.example/eld/get.php?mac=" + mEldDevice.getAddress().replace(":", "") + "&firmware=" + GetFirmwareVersion()+ "&reqversion="+reqVersion);
            }
            else
            {
                fileUri = Uri.parse("https://fleet.example/eld/get.php?mac=" + mEldDevice.getAddress().replace(":", "") + "&firmware=" + GetFirmwareVersion());
            }
            fwDownloadId = firmwareDownload.DownloadData(fileUri, mInstance);
            mEldFirmwareUpdateCallback.onUpdateNotification("Status: Downloading firmware update file from server");
            updateThread = new Thread(new EldFirmwareUpdater(mInstance));
            updateThread.start();
        }
        else
        {
            error = EldBleError.ELD_NOT_CONNECTED;
        }
        return error;
    }
    /**
     * Same as StartUpdate, but flashes a file already on the device, given by its path.
     */
    public EldBleError StartUpdateLocal(EldFirmwareUpdateCallback mCallback,String localFileName)
    {
        EldBleError error = EldBleError.SUCCESS;
        if(managerState == EldManagerStates.MANAGER_CONNECTED && mNotifyCharacteristic != null)
        {
            inFirmwareUpdate   = true;
            disconnectDetected = false;
            mEldFirmwareUpdateCallback = mCallback;
            updateThread = new Thread(new EldFirmwareUpdater(mInstance,localFileName));
            updateThread.start();
        }
        else
        {
            error = EldBleError.ELD_NOT_CONNECTED;
        }
        return error;
    }

    /**
     * The first call's context and key are kept. Later calls return the same instance and ignore
     * their arguments.
     */
    public static EldManager GetEldManager(Context appContext, String customerKey)
    {
        if(mInstance == null)
        {
            mInstance = new EldManager(appContext,customerKey);
        }
        return mInstance;
    }

    /**
     * Sends the watchdog command "W". It gives up if the notify characteristic is not ready yet.
     */
    public EldBleError ResetBleWatchdog()
    {
        Log.d("BLECONNECTION","Reset watchdog [" + managerState + "]");
        if(managerState != EldManagerStates.MANAGER_CONNECTED || mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        return bleWrite("W");
    }
    /**
     * Shows the system dialog for enabling Bluetooth, but only if a scan method has set btAdapter,
     * the adapter is off, and the stored context is an Activity. The result arrives in that
     * Activity with requestCode.
     */
    public void EnableBluetooth(int requestCode)
    {
        if(btAdapter != null)
        {
            if (!btAdapter.isEnabled())
            {
                Intent requestBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if(mAppContext instanceof Activity)
                {
                    ((Activity)mAppContext).startActivityForResult(requestBluetooth, requestCode);
                }
            }
        }
    }
    /**
     * Starts a scan that reports every matching device, as a sorted list, after the batch delay.
     * Its result is what ConnectToELd(String) searches.
     */
    public EldBleError ScanForElds(EldBleScanCallback eldCallback)
    {
        Log.d("BLECONNECTION","ScanForElds [" + managerState + "]");
        // Any state other than disconnected, including a scan already running, is reported as
        // ELD_CONNECTED.
        if(managerState != EldManagerStates.MANAGER_DISCONNECTED)
        {
            return EldBleError.ELD_CONNECTED;
        }
        // A null adapter skips the enabled check, and the scan is started anyway.
        btAdapter = ((BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(btAdapter != null)
        {
            if (!btAdapter.isEnabled())
            {
                return EldBleError.BLUETOOTH_NOT_ENABLED;
            }
        }
        mEldBleScanCallback = eldCallback;
        managerState = EldManagerStates.MANAGER_SCANNING_LIST;
        deviceList = new ArrayList<>();
        startScan();
        return EldBleError.SUCCESS;
    }
    /**
     * Starts a scan that reports only the strongest matching device and keeps it for the
     * no-argument ConnectToELd.
     */
    public EldBleError ScanForEld(EldBleScanCallback eldCallback)
    {
        Log.d("BLECONNECTION","ScanForEld [" + managerState + "]");
        if(managerState != EldManagerStates.MANAGER_DISCONNECTED)
        {
            return EldBleError.ELD_CONNECTED;
        }
        btAdapter = ((BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(btAdapter != null)
        {
            if (!btAdapter.isEnabled())
            {
                return EldBleError.BLUETOOTH_NOT_ENABLED;
            }
        }

        mEldBleScanCallback = eldCallback;
        managerState = EldManagerStates.MANAGER_SCANNING;
        startScan();
        return EldBleError.SUCCESS;
    }

    /**
     * Connects to the given device. managerState becomes connected as soon as connectGatt is
     * called. Progress then comes through the state listener, and commands work once services are
     * discovered.
     */
    public EldBleError ConnectToELd(EldBleDataCallback recordCallback,Set<EldBroadcastTypes> types,EldBleConnectionStateChangeCallback stateChangeCallback,BluetoothDevice eldDevice)
    {
        Log.d("BLECONNECTION","ConnectToEld (0) [" + managerState + "]");
        if (managerState == EldManagerStates.MANAGER_DISCONNECTED)
        {
            EldBleError result = EldBleError.SUCCESS;
            mEldBleStateChangeCallback = stateChangeCallback;
            mEldBleDataCallback = recordCallback;
            // The set is copied, so later changes by the caller have no effect. EnumSet.copyOf
            // throws on an empty collection unless that collection is itself an EnumSet.
            subscribedRecordTypes = EnumSet.copyOf(types);
            if (eldDevice != null)
            {
                mEldDevice = eldDevice;
                // From API level 23, the LE transport is requested explicitly. Older versions use
                // the three-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    mEldGatt = mEldDevice.connectGatt(mAppContext, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                else
                {
                    mEldGatt = mEldDevice.connectGatt(mAppContext, false, btleGattCallback);
                }
                managerState = EldManagerStates.MANAGER_CONNECTED;
            }
            else
            {
                result = EldBleError.INVALID_VALUE;
            }
            return result;
        }
        else
        {
            return EldBleError.ELD_CONNECTED;
        }
    }

    /**
     * Looks up the device by its colon-free id in the list from the last ScanForElds. An unknown
     * id returns INVALID_VALUE and starts no connection.
     */
    public EldBleError ConnectToELd(EldBleDataCallback recordCallback,Set<EldBroadcastTypes> types,EldBleConnectionStateChangeCallback stateChangeCallback,String eldId)
    {
        Log.d("BLECONNECTION","ConnectToEld (1) [" + managerState + "]");
        if(managerState == EldManagerStates.MANAGER_DISCONNECTED)
        {
            EldBleError result = EldBleError.SUCCESS;
            mEldBleStateChangeCallback = stateChangeCallback;
            mEldBleDataCallback = recordCallback;
            subscribedRecordTypes = EnumSet.copyOf(types);
            BluetoothDevice temp = null;
            for(EldScanObject eldTemp: deviceList)
            {
                if(eldTemp.getDeviceId().equals(eldId))
                {
                    temp = eldTemp.getDevice();
                    break;
                }
            }
            if(temp != null)
            {
                mEldDevice = temp;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    mEldGatt = mEldDevice.connectGatt(mAppContext, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                else
                {
                    mEldGatt = mEldDevice.connectGatt(mAppContext, false, btleGattCallback);
                }
                managerState = EldManagerStates.MANAGER_CONNECTED;

            }
            else
            {
                result = EldBleError.INVALID_VALUE;
            }
            return result;
        }
        else
        {
            return EldBleError.ELD_CONNECTED;
        }
    }

    /**
     * Connects to mEldDevice, the device kept by the last ScanForEld or an earlier connection. The
     * callbacks and types are stored even when it returns INVALID_VALUE.
     */
    public EldBleError ConnectToELd(EldBleDataCallback recordCallback,Set<EldBroadcastTypes> types,EldBleConnectionStateChangeCallback stateChangeCallback)
    {
        Log.d("BLECONNECTION","ConnectToEld (2) [" + managerState + "]");
        if(managerState == EldManagerStates.MANAGER_DISCONNECTED)
        {
            mEldBleStateChangeCallback = stateChangeCallback;
            mEldBleDataCallback = recordCallback;
            subscribedRecordTypes = EnumSet.copyOf(types);
            if(mEldDevice == null)
            {
                return EldBleError.INVALID_VALUE;
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                mEldGatt = mEldDevice.connectGatt(mAppContext, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else
            {
                mEldGatt = mEldDevice.connectGatt(mAppContext, false, btleGattCallback);
            }
            managerState = EldManagerStates.MANAGER_CONNECTED;
            return EldBleError.SUCCESS;
        }
        else
        {
            return EldBleError.ELD_CONNECTED;
        }
    }
    /**
     * Changes which record types reach the data callback without reconnecting.
     */
    public void updateSubscribedRecordTypes(Set<EldBroadcastTypes> types)
    {
        subscribedRecordTypes = EnumSet.copyOf(types);
    }

    /**
     * Asks the link to close. The cleanup itself (closeBle, receiver, updater interrupt) happens
     * when onConnectionStateChange reports the disconnect.
     */
    public EldBleError DisconnectEld()
    {
        Log.d("BLECONNECTION","DisconnectEld [" + managerState + "]");
        if(managerState == EldManagerStates.MANAGER_DISCONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic != null && mEldGatt != null)
        {
            mEldGatt.setCharacteristicNotification(mNotifyCharacteristic, false);
            try
            {
                // removeBond is looked up by reflection on the device object. A failure is logged
                // and the disconnect still goes ahead.
                Method m = mEldGatt.getDevice().getClass().getMethod("removeBond");
                m.invoke(mEldGatt.getDevice());
            }
            catch (Exception e)
            {
                Log.e("BLECONNECTION","Remove bond failed");
                e.printStackTrace();
            }

            Log.d("BLECONNECTION", "gatt disconnect");
            mEldGatt.disconnect();
            return EldBleError.SUCCESS;
        }
        else
        {
            Log.d("BLECONNECTION", "mEldGatt == NULL (" + (mEldGatt == null) + ")");
            // With no GATT object or no characteristic there is nothing to close, so the state is
            // reset here so that a new scan or connect is accepted.
            managerState = EldManagerStates.MANAGER_DISCONNECTED;
            return EldBleError.OTHER_ERROR;
        }
    }

    /**
     * Releases the GATT object and clears the characteristic, so every command method returns
     * ELD_NOT_CONNECTED until the next connection finishes discovery.
     */
    private void closeBle()
    {
        if (mEldGatt != null)
        {
            mEldGatt.close();
            Log.d("BLECONNECTION","gatt closed");
            if(mNotifyCharacteristic != null)
            {
                mNotifyCharacteristic = null;
            }
        }
        managerState = EldManagerStates.MANAGER_DISCONNECTED;
        mEldGatt = null;
    }

    /**
     * Asks the device to resend the record with the given sequence number, after checking it
     * against the range in the latest buffer record. The range may wrap. For example, with start
     * 900 and end 100, 950 and 50 are accepted but 500 is rejected.
     */
    private EldBleError RequestRecord(int seqNo, boolean isToDeleted)
    {
        if (managerState == EldManagerStates.MANAGER_CONNECTED)
        {
            if(mNotifyCharacteristic == null)
            {
                return EldBleError.ELD_NOT_CONNECTED;
            }

            EldLatestRecords dataRecords = EldLatestRecords.getInstance();
            int startSeqNo = dataRecords.getLastBufferRecord().getStartSeqNo();
            int endSeqNo = dataRecords.getLastBufferRecord().getEndSeqNo();
            if (startSeqNo <= endSeqNo)
            {
                if (seqNo < startSeqNo || seqNo > endSeqNo)
                {
                    return EldBleError.RECORD_OUT_OF_RANGE;
                }
            }
            else
            {
                if (seqNo > endSeqNo && seqNo < startSeqNo)
                {
                    return EldBleError.RECORD_OUT_OF_RANGE;
                }
            }

            // Sent as "REQUEST," followed by the decimal number, for example "REQUEST,905".
            return bleWrite(String.format("REQUEST,%d",seqNo));
        }
        else
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }
    /**
     * @return result of sending the reset command
     */
    public EldBleError ResetEld()
    {
        // Sends the reset command and, only if the write started, closes the link, since the
        // device is restarting.
        EldBleError result;
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        result = bleWrite("RESET");
        if(result == EldBleError.SUCCESS)
        {
            DisconnectEld();
        }
        return result;
    }


    /**
     * Requests the oldest record listed in the latest buffer record.
     */
    public EldBleError RequestRecord()
    {
        EldLatestRecords dataRecords = EldLatestRecords.getInstance();
        return RequestRecord(dataRecords.getLastBufferRecord().getStartSeqNo(), false);
    }

    public EldBleError RequestRecord(int seqNo)
    {
        return RequestRecord(seqNo, false);
    }

    public EldBleError RequestRecordAndDelete()
    {
        return EldBleError.OTHER_ERROR;
    }
    /**
     * Stores the callback before sending "ENABLE,1", so that diagnostic uploads triggered by the
     * first replies already have somewhere to report.
     */
    public EldBleError EnableDTCData(EldDtcCallback callback)
    {
        EldBleError result;
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        mDtcCallback = callback;
        result = bleWrite("ENABLE,1");
        return result;
    }
    public EldBleError EnableFuelData()
    {
        EldBleError result;
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        // Sends "ENABLE,0" through the same write path as the other commands.
        result = bleWrite("ENABLE,0");
        return result;
    }
    public EldBleError DisableWiFi()
    {
        EldBleError result;
        if(managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        result = bleWrite("DISABLE,2");
        return result;
    }
    public EldBleError EnableWiFi()
    {
        EldBleError result;
        if(managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        result = bleWrite("ENABLE,2");
        return result;
    }
    public EldBleError EnableAdditionalParameters(EldParameterTypes parameter)
    {
        EldBleError result;
        if(managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        // The parameter's value is sent after "ENABLE,", for example "ENABLE,5" for a value of 5.
        result = bleWrite("ENABLE," + parameter.getValue());
        return result;
    }
    public EldBleError DisableAdditionalParameters(EldParameterTypes parameter)
    {
        EldBleError result;
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        result = bleWrite("DISABLE," + parameter.getValue());
        return result;
    }
    public EldBleError SendSpecialString(String specialString)
    {
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        // Longer strings are rejected, so the command is at most "SPECIAL," plus 15 characters,
        // which is 23 characters plus the sequence byte.
        if(specialString.length() > 15)
        {
            return EldBleError.INVALID_LENGTH;
        }
        return bleWrite(String.format("SPECIAL,%s", specialString));
    }
    public EldBleError SetVin(String VinString)
    {
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        // A VIN of up to 17 characters is sent as "S," followed by the text. Shorter values are
        // passed through unchanged.
        if(VinString.length() > 17)
        {
            return EldBleError.INVALID_LENGTH;
        }
        return bleWrite(String.format("S,%s",VinString));
    }
    public EldBleError SetRecordingInterval(int recordingInterval)
    {
        if (managerState != EldManagerStates.MANAGER_CONNECTED)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        if(mNotifyCharacteristic == null)
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
        // Accepts 15*1000 to 60*60*1000, that is 15000 to 3600000 inclusive. For example, 14999
        // returns INVALID_VALUE.
        if((recordingInterval < 15*1000) || (recordingInterval > 60*60*1000))
        {
            return EldBleError.INVALID_VALUE;
        }
        return bleWrite("INTERVAL," + recordingInterval);
    }
    public EldBleError DeleteRecord(int startSeqNo, int endSeqNo)
    {
        if(managerState == EldManagerStates.MANAGER_CONNECTED)
        {
            if(mNotifyCharacteristic == null)
            {
                return EldBleError.ELD_NOT_CONNECTED;
            }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            EldLatestRecords dataRecords = EldLatestRecords.getInstance();
            int curStartSeqNo = dataRecords.getLastBufferRecord().getStartSeqNo();
            int curEndSeqNo = dataRecords.getLastBufferRecord().getEndSeqNo();
            // Deleting must start at the oldest stored record. For example, with a buffer of 10 to
            // 50, DELETE 10..30 passes but 11..30 is rejected.
            if (startSeqNo != curStartSeqNo)
            {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }
            if (curStartSeqNo <= curEndSeqNo)
            {
                if (endSeqNo > curEndSeqNo)
                {
                    return EldBleError.RECORD_OUT_OF_RANGE;
                }
            }
            else
            {
                // In a wrapped range such as start 900 and end 100, an end of 950 or 50 is
                // accepted, while 500 is rejected.
                if (endSeqNo < curStartSeqNo && endSeqNo > curEndSeqNo)
                {
                    return EldBleError.RECORD_OUT_OF_RANGE;
                }
            }
            return bleWrite(String.format("DELETE,%d,%d",startSeqNo,endSeqNo));
        }
        else
        {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }
    private void startScan()
    {
        Log.d("BLECONNECTION", "startscan");
        // Low-latency scanning with a 5-second report delay, so results arrive as one batch
        // roughly 5 seconds after start. Hardware batching is turned off.
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(5000)
            .setUseHardwareBatchingIfSupported(false)
            .build();
        List<ScanFilter> filters = new ArrayList<>();
        // Only devices advertising this exact name are reported.
        filters.add(new ScanFilter.Builder().setDeviceName("SollaRia ELD").build());
        bluetoothLeScanner.startScan(filters,settings,mInstance.mLeScanCallback);
    }

    private void stopScan()
    {
        Log.d("BLECONNECTION", "stopScan");
        // Stops the scan registered with the same callback object that startScan used.
        BluetoothLeScannerCompat.getScanner().stopScan(mInstance.mLeScanCallback);
    }
}
