/*
 * Exercises EldManager under Robolectric the way an app calls it, against an EldDevice that
 * advertises on the shadow Bluetooth adapter, records the commands it receives and sends lines
 * back. Each test starts from a new manager built in setUp and usually connects through the
 * connect helper. Results arrive in three sinks: states for connection changes, records for data
 * callbacks, and notifications for DTC and update text. Simulated time moves only when idle or
 * awaitUpdate advances the main looper, so scans and posted connection callbacks need those calls
 * before their results are checked.
 */
package com.sollaria.eldblelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welterex.stubs.EldDevice;
import com.welterex.stubs.FleetServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** EldManager's public calls as an app makes them, through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EldManagerTest
{
    /**
     * The Robolectric application context; most tests build the manager on it, but the
     * Bluetooth-enable test needs an Activity instead.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every connection state reported, in order, so a test can assert the exact sequence, e.g.
     * [STATE_CONNECTED, STATE_DISCONNECTED].
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<String> records = new ArrayList<>();
    /**
     * A blocking queue, so the DTC and firmware tests can wait on it with poll timeouts instead of
     * checking only once.
     */
    private final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
    /**
     * Formats each delivered record as its type name, a space and the received line, e.g.
     * "ELD_FUEL_RECORD FUEL,50".
     */
    private final EldBleDataCallback data = (record, type) -> records.add(type + " " + record.getBroadcastString());
    private final EldBleConnectionStateChangeCallback state = states::add;
    private BluetoothAdapter adapter;
    private EldDevice near;
    private EldManager manager;

    @Before
    public void setUp()
    {
        // Clears EldManager's static mInstance before GetEldManager runs, so no manager from an
        // earlier test carries over into this one.
        ReflectionHelpers.setStaticField(EldManager.class, "mInstance", null);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Scans and connections need the adapter on; the Bluetooth-enable test turns it off again.
        adapter.enable();
        // The nearby ELD advertises at -50, stronger than the -80 device in the scan test; the
        // lines it prints are ignored.
        near = new EldDevice("C4:7F:51:00:00:01", -50, line -> { });
        manager = EldManager.GetEldManager(app, "123456789A");
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due; scan
     * timeouts and posted connection callbacks fire here.
     */
    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Advertises near, connects to it by device and lets 10 ms pass. It then asserts that states
     * holds exactly one STATE_CONNECTED, so states must be empty when this helper is called.
     */
    private void connect(Set<EldBroadcastTypes> types)
    {
        BluetoothDevice device = near.advertise(adapter);
        assertEquals(EldBleError.SUCCESS, manager.ConnectToELd(data, types, state, device));
        idle(10);
        assertEquals(List.of(BluetoothGatt.STATE_CONNECTED), states);
    }

    /**
     * Two devices advertise, at -80 and -50. The single-result scan must pick the -50 one, and
     * ConnectToELd without a device then connects to that scanned ELD.
     */
    @Test
    public void scanForEldFindsTheNearestAndConnectsToIt()
    {
        new EldDevice("C4:7F:51:00:00:02", -80, line -> { }).advertise(adapter);
        near.advertise(adapter);
        List<EldScanObject> found = new ArrayList<>();
        assertEquals(EldBleError.SUCCESS, manager.ScanForEld(new EldBleScanCallback()
        {
            @Override
            public void onScanResult(EldScanObject scanObject)
            {
                found.add(scanObject);
            }
        }));
        // Six seconds of looper time let the scan run to its end before the result is read.
        idle(6000);
        // The id is the address with its colons removed: "C4:7F:51:00:00:01" becomes
        // "C47F51000001".
        assertEquals("C47F51000001", found.get(0).getDeviceId());
        assertEquals(EldBleError.SUCCESS, manager.ConnectToELd(data, EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD), state));
        idle(10);
        assertEquals(List.of(BluetoothGatt.STATE_CONNECTED), states);
        assertTrue(near.isConnected());
    }

    /**
     * With nothing advertising, the single-result form still answers exactly once, and the answer
     * is null.
     */
    @Test
    public void scanForEldAnswersNullWhenNoneIsFound()
    {
        List<EldScanObject> found = new ArrayList<>();
        manager.ScanForEld(new EldBleScanCallback()
        {
            @Override
            public void onScanResult(EldScanObject scanObject)
            {
                found.add(scanObject);
            }
        });
        idle(6000);
        assertEquals(1, found.size());
        assertEquals(null, found.get(0));
    }

    @Test
    public void connectToEldWithADeviceOnceOnly()
    {
        Set<EldBroadcastTypes> types = EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD);
        // A null device, an id string before any device advertises, and the no-device form with no
        // earlier scan all answer INVALID_VALUE.
        assertEquals(EldBleError.INVALID_VALUE, manager.ConnectToELd(data, types, state, (BluetoothDevice) null));
        assertEquals(EldBleError.INVALID_VALUE, manager.ConnectToELd(data, types, state, "C47F51000001"));
        assertEquals(EldBleError.INVALID_VALUE, manager.ConnectToELd(data, types, state));
        connect(types);
        // Once connected, any further connection attempt answers ELD_CONNECTED.
        assertEquals(EldBleError.ELD_CONNECTED, manager.ConnectToELd(data, types, state, adapter.getRemoteDevice(near.address)));
    }

    @Test
    public void aFailedConnectionAttemptReportsDisconnectedAndAllowsANewOne()
    {
        BluetoothDevice unreachable = adapter.getRemoteDevice("C4:7F:51:00:00:09");
        // The interceptor answers the connection attempt by posting a DISCONNECTED change with a
        // non-zero status, so no connection is made.
        shadowOf(unreachable).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED)));
        Set<EldBroadcastTypes> types = EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD);
        assertEquals(EldBleError.SUCCESS, manager.ConnectToELd(data, types, state, unreachable));
        idle(10);
        assertEquals(List.of(BluetoothGatt.STATE_DISCONNECTED), states);
        // Cleared so that connect's check for exactly one STATE_CONNECTED holds on the second
        // attempt.
        states.clear();
        connect(types);
    }

    @Test
    public void onlySubscribedRecordsReachOnDataRecord()
    {
        // DATA is not in this set, so the DATA,347B,1 line below must not reach the callback.
        connect(EnumSet.of(EldBroadcastTypes.ELD_FUEL_RECORD, EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD,
                EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD, EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD,
                EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD, EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD));
        for(String line : new String[] {"DATA,347B,1", "FUEL,50", "DTC,P0300", "DRIVER,1", "ENGINE,2", "TRANS,3", "EMISSIONS,4"})
        {
            near.send(line);
        }
        // The check follows the sends with no idling, so each line must be delivered within send
        // itself; the DTC line arrives typed ELD_RAW_DIAGNOSTIC_RECORD.
        assertEquals(List.of("ELD_FUEL_RECORD FUEL,50", "ELD_RAW_DIAGNOSTIC_RECORD DTC,P0300", "ELD_DRIVER_BEHAVIOR_RECORD DRIVER,1",
                "ELD_ENGINE_PARAMETERS_RECORD ENGINE,2", "ELD_TRANSMISSION_PARAMETERS_RECORD TRANS,3",
                "ELD_EMISSIONS_PARAMETERS_RECORD EMISSIONS,4"), records);
        records.clear();
        // The new set replaces the old one: FUEL,51 is now dropped and only the DATA line gets
        // through.
        manager.updateSubscribedRecordTypes(EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD));
        near.send("FUEL,51");
        near.send("DATA,347B,2");
        assertEquals(List.of("ELD_DATA_RECORD DATA,347B,2"), records);
    }

    @Test
    public void settingsNeedAConnection()
    {
        // Before any connection, every setting and enable call answers ELD_NOT_CONNECTED,
        // including EnableDTCData with a null callback.
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetVin("1FTFW1ET5DFC10312"));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetRecordingInterval(60000));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SendSpecialString("X"));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableWiFi());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.DisableWiFi());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableFuelData());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableDTCData(null));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableAdditionalParameters(EldParameterTypes.FUEL_PARAMETERS));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.DisableAdditionalParameters(EldParameterTypes.FUEL_PARAMETERS));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.ResetBleWatchdog());
    }

    @Test
    public void settingsSendTheirCommandsWithinTheirLimits()
    {
        connect(EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD));
        // The limits checked here: a 17-character VIN passes and an 18-character one gives
        // INVALID_LENGTH. The interval must lie between 15000 and 3600000 inclusive. A special
        // string may have 15 characters but not 16.
        assertEquals(EldBleError.SUCCESS, manager.SetVin("1FTFW1ET5DFC10312"));
        assertEquals(EldBleError.INVALID_LENGTH, manager.SetVin("1FTFW1ET5DFC103129"));
        assertEquals(EldBleError.SUCCESS, manager.SetRecordingInterval(15000));
        assertEquals(EldBleError.SUCCESS, manager.SetRecordingInterval(3600000));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetRecordingInterval(14999));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetRecordingInterval(3600001));
        assertEquals(EldBleError.SUCCESS, manager.SendSpecialString("123456789012345"));
        assertEquals(EldBleError.INVALID_LENGTH, manager.SendSpecialString("1234567890123456"));
        // These calls' results are not checked here; only the commands they send are, in the list
        // below.
        manager.EnableWiFi();
        manager.DisableWiFi();
        manager.EnableFuelData();
        manager.EnableDTCData(null);
        manager.EnableAdditionalParameters(EldParameterTypes.FUEL_PARAMETERS);
        manager.DisableAdditionalParameters(EldParameterTypes.DIAGNOSTIC_PARAMETERS);
        assertEquals(EldBleError.SUCCESS, manager.ResetBleWatchdog());
        // Rejected values send no command. WiFi sends ENABLE,2 and DISABLE,2, fuel data ENABLE,0,
        // DTC data ENABLE,1. The parameter calls send their type's value (4 for fuel, 3 for
        // diagnostic), and the watchdog sends W.
        assertEquals(List.of("S,1FTFW1ET5DFC10312", "INTERVAL,15000", "INTERVAL,3600000", "SPECIAL,123456789012345", "ENABLE,2",
                "DISABLE,2", "ENABLE,0", "ENABLE,1", "ENABLE,4", "DISABLE,3", "W"), near.commands);
        assertEquals("1.1.3", manager.GetApiVersion());
    }

    @Test
    public void enableBluetoothAsksTheActivityWithTheRequestCode()
    {
        // setUp built the manager on the application context; EnableBluetooth needs one built on
        // an Activity so it can start an activity for result, hence the second reset.
        ReflectionHelpers.setStaticField(EldManager.class, "mInstance", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = EldManager.GetEldManager(activity, "123456789A");
        adapter.disable();
        // With the adapter off, the list-form scan refuses with BLUETOOTH_NOT_ENABLED.
        assertEquals(EldBleError.BLUETOOTH_NOT_ENABLED, manager.ScanForElds(new EldBleScanCallback() { }));
        manager.EnableBluetooth(7);
        // The started request must be the system's enable-Bluetooth intent and carry the code
        // passed to EnableBluetooth.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(7, request.requestCode);
    }

    @Test
    public void bluetoothSwitchedOffWhileConnectedDisconnects()
    {
        connect(EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD));
        // A broadcast that the adapter turned off makes the manager report DISCONNECTED after the
        // earlier CONNECTED; later calls then find no connection.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(10);
        assertEquals(List.of(BluetoothGatt.STATE_CONNECTED, BluetoothGatt.STATE_DISCONNECTED), states);
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.ResetBleWatchdog());
    }

    @Test
    public void dtcLookupAnswersTheServerOrAnHttpError() throws Exception
    {
        // The DTC lookups below go to this server until it is stopped.
        FleetServer server = new FleetServer(new File("stubs/firmware"), line -> { });
        connect(EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD));
        // The DTC callback joins status and json with a single space.
        manager.EnableDTCData((status, json) -> notifications.add(status + " " + json));
        near.send("DTC,P0300");
        // A DTC line with a code yields "Status: OK" and JSON naming the source ELD's id and its
        // codes, ending in a newline.
        assertEquals("Status: OK {\"source\":\"C47F51000001\",\"dtcs\":[\"P0300\"]}\n", notifications.poll(10, TimeUnit.SECONDS));
        near.send("DTC");
        // A DTC line with no code yields "Status: Http error " with an empty json.
        assertEquals("Status: Http error ", notifications.poll(10, TimeUnit.SECONDS));
        server.stop();
        near.send("DTC,P0420");
        // Once the server is stopped, the same error arrives; the wait here is doubled to 20
        // seconds.
        assertEquals("Status: Http error ", notifications.poll(20, TimeUnit.SECONDS));
    }

    /**
     * Alternates a 50 ms poll with 50 ms of looper time for up to 600 rounds, so main-looper work
     * of the update can run while waiting. Notifications that do not hold text are consumed and
     * dropped.
     */
    private String awaitUpdate(String text) throws Exception
    {
        for(int i = 0; i < 600; i++)
        {
            String notification = notifications.poll(50, TimeUnit.MILLISECONDS);
            if(notification != null && notification.contains(text))
            {
                return notification;
            }
            idle(50);
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void startUpdateLocalFlashesALocalFile() throws Exception
    {
        connect(EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD));
        // A data record with firmware 347B arrives before the update starts.
        near.send("DATA,347B,1");
        File firmware = File.createTempFile("firmware", ".bin");
        firmware.deleteOnExit();
        // The local file is a copy of 350B.bin in a temporary file, deleted when the JVM exits.
        byte[] bytes = Files.readAllBytes(new File("stubs/firmware/350B.bin").toPath());
        Files.write(firmware.toPath(), bytes);
        assertEquals(EldBleError.SUCCESS, manager.StartUpdateLocal(notifications::add, firmware.getPath()));
        awaitUpdate("Status: Update completed");
        // The device must have received exactly the file's bytes.
        assertArrayEquals(bytes, near.flashed());
        // A missing file is still accepted with SUCCESS; the failure comes later, as a
        // notification.
        assertEquals(EldBleError.SUCCESS, manager.StartUpdateLocal(notifications::add, firmware.getPath() + ".missing"));
        awaitUpdate("Status: Error processing local file");
    }
}
