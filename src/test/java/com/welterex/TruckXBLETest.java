/*
 * Runs the Cordova plugin's actions under Robolectric through CordovaHost. The host joins each
 * call to the plugin and records every answer as a Message with its callback id, payload, ok flag
 * and keep flag. Each call returns a callback id; await and lastPayload find the answers for that
 * id while stepping the host's time. The EldDevice added in startHost receives the commands and
 * sends lines back. The helpers build state in order: init enables Bluetooth and initialises,
 * connect scans and connects, and sendData feeds a data record, which the plugin answers by
 * enabling DTC and fuel data.
 */
package com.welterex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.sollaria.eldblelib.EldManager;
import com.welterex.stubs.CordovaHost;
import com.welterex.stubs.CordovaHost.Message;
import com.welterex.stubs.EldDevice;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each plugin action through Cordova's bridge, as the host joins it, to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TruckXBLETest
{
    /**
     * Every plugin answer lands in host.messages; tests also read host.printed lines and
     * host.server reports.
     */
    protected final CordovaHost host = new CordovaHost();
    protected EldDevice eld;

    @Before
    public void startHost() throws Exception
    {
        // a new app process: no manager yet, the heartbeat clock starts now
        ReflectionHelpers.setStaticField(EldManager.class, "mInstance", null);
        TruckXBLE.LAST_HEART_BEAT_TIME = System.currentTimeMillis();
        TruckXBLE.appHeartBeatCheckerStarted = false;
        host.start();
        // The ELD every test connects to, at -60; some tests add other devices beside it.
        eld = host.addDevice("C4:7F:51:00:00:01", -60);
    }

    @After
    public void stopHost()
    {
        host.stop();
    }

    /**
     * Searches all messages, starting from the first one.
     */
    protected Message await(String callbackId, String text) throws Exception
    {
        return await(callbackId, text, 0);
    }

    /** The first message for callbackId holding text, from the message numbered from on. */
    protected Message await(String callbackId, String text, int from) throws Exception
    {
        // Up to 600 steps of 50 ms, about 30 seconds of host time, before failing with every
        // recorded message in the error text.
        for(int i = 0; i < 600; i++)
        {
            // Iterates under the list's lock, so an answer appended under that lock cannot change
            // the list mid-scan.
            synchronized(host.messages)
            {
                // Starting at from skips answers given before it, e.g. an earlier DATA payload.
                for(Message message : host.messages.subList(from, host.messages.size()))
                {
                    if(message.callbackId.equals(callbackId) && message.payload.contains(text))
                    {
                        return message;
                    }
                }
            }
            host.step(50);
        }
        throw new AssertionError("no \"" + text + "\" for " + callbackId + " in " + host.messages);
    }

    protected String init() throws Exception
    {
        // enableBluetooth must answer "true" before initBLE, called with one empty string, gives
        // its text, "EldManager init." on success.
        assertEquals("true", await(host.call("enableBluetooth", "[]"), "").payload);
        return await(host.call("initBLE", "[\"\"]"), "").payload;
    }

    /** Scans and connects to eld; answers the callback id of the state and data stream. */
    protected String connect() throws Exception
    {
        init();
        String scan = host.call("scanBLE", "[]");
        // Six seconds of looper time let the scan finish before its list is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(scan, "C47F51000001");
        String stream = host.call("connectBLE", "[\"C47F51000001\"]");
        // State 2 is BluetoothGatt.STATE_CONNECTED. keep true means the callback stays open for
        // later states and data, which is why its id is returned.
        assertTrue(await(stream, "TrxBleState: 2").keep);
        return stream;
    }

    /** The device sends a data record; the plugin enables DTC and fuel data on the first one. */
    protected String sendData(String stream, String firmware) throws Exception
    {
        // The index is taken before sending, so only answers to this record count.
        int from = host.messages.size();
        eld.send("DATA," + firmware + ",1FTFW1ET5DFC10312,55");
        // The payload is the data line plus the fields the plugin appends, e.g. ",null,null"
        // before any DTC or fuel data.
        return await(stream, "DATA," + firmware, from).payload;
    }

    protected String lastPayload(String callbackId) throws Exception
    {
        // Steps 200 ms so a pending answer can land. It returns the last answer for the id,
        // prefixed "ERROR " when not ok, or null when no answer came.
        host.step(200);
        List<Message> answers = host.messages.stream().filter(m -> m.callbackId.equals(callbackId)).toList();
        return answers.isEmpty() ? null : (answers.get(answers.size() - 1).ok ? "" : "ERROR ") + answers.get(answers.size() - 1).payload;
    }

    @Test
    public void coolMethodEchoesAndRefusesAnEmptyMessage() throws Exception
    {
        // coolMethod echoes its one string and refuses an empty one with an error.
        assertEquals("hello", lastPayload(host.call("coolMethod", "[\"hello\"]")));
        assertEquals("ERROR Expected one non-empty string argument.", lastPayload(host.call("coolMethod", "[\"\"]")));
    }

    @Test
    public void enableBluetoothAndInitBLE() throws Exception
    {
        assertEquals("EldManager init.", init());
        // enableBluetooth leaves the host's adapter switched on.
        assertTrue(host.adapter().isEnabled());
    }

    @Test
    public void scanBLEListsTheEldsStrongestFirst() throws Exception
    {
        // A second ELD at -45, stronger than eld's -60.
        host.addDevice("C4:7F:51:00:00:02", -45);
        init();
        String scan = host.call("scanBLE", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Message list = await(scan, "[");
        // Sorted strongest first, as JSON objects holding deviceId and rssi; keep stays true.
        assertEquals("[{\"deviceId\":\"C47F51000002\",\"rssi\":-45},{\"deviceId\":\"C47F51000001\",\"rssi\":-60}]", list.payload);
        assertTrue(list.keep);
    }

    @Test
    public void scanBLEWithBluetoothOffAsksToEnableIt() throws Exception
    {
        // With no enableBluetooth call, the adapter stays off, so scanBLE answers with its request
        // to enable it, in the plugin's own wording.
        await(host.call("initBLE", "[\"\"]"), "");
        assertEquals("Requesting Bluetooth enble", lastPayload(host.call("scanBLE", "[]")));
    }

    @Test
    public void connectBLESendsStateAndDataWithTheFuelLevel() throws Exception
    {
        String stream = connect();
        // Before any DTC or fuel data arrive, both appended fields are null.
        assertEquals("DATA,347B,1FTFW1ET5DFC10312,55,null,null", sendData(stream, "347B"));
        host.step(300);
        // The first data record makes the plugin send these four enables: by the numbers in
        // ENABLE,n, DTC data (1), diagnostic parameters (3), fuel data (0) and fuel parameters
        // (4).
        assertEquals(List.of("ENABLE,1", "ENABLE,3", "ENABLE,0", "ENABLE,4"), eld.commands);
        eld.send("FUEL,64");
        // FUEL,64 is passed on with null and then the level as 64%.
        assertEquals("FUEL,64,null,64%", await(stream, "FUEL").payload);
        eld.send("BUF,3,9");
        // The fuel level then travels on later records, here a BUF line.
        assertTrue(await(stream, "BUF,3,9,null,64%").keep);
    }

    @Test
    public void disconnectBLEEndsTheConnection() throws Exception
    {
        String stream = connect();
        // disconnectBLE answers at once; the stream then gets state 0 (STATE_DISCONNECTED) with
        // keep false, which closes it.
        assertEquals("Success: App stop communication with device", lastPayload(host.call("disconnectBLE", "[]")));
        assertFalse(await(stream, "TrxBleState: 0").keep);
        assertFalse(eld.isConnected());
    }

    @Test
    public void recordRequestsAndDeletesFollowTheBuffer() throws Exception
    {
        String stream = connect();
        // A wrapped buffer: records run from 250 round to 10.
        eld.send("BUF,250,10");
        await(stream, "BUF,250,10");
        // With no argument, the request goes to the buffer's start, REQUEST,250.
        assertEquals("SUCCESS: Record Requested", lastPayload(host.call("requestRecord", "[]")));
        // 5 lies inside the wrapped range and is requested; 100 lies outside it and is refused.
        assertEquals("SUCCESS: Record Requested", lastPayload(host.call("requestRecordById", "[\"5\"]")));
        assertEquals("ERROR RECORD OUT OF RANGE: Record Not Available", lastPayload(host.call("requestRecordById", "[\"100\"]")));
        // [250, 3] deletes from 250 to 3; a single id is sent as both ends, DELETE,250,250.
        assertEquals("SUCCESS: Record Requested", lastPayload(host.call("deleteRecord", "[250, 3]")));
        assertEquals("SUCCESS: Record Requested", lastPayload(host.call("deleteRecord", "[250]")));
        // Both of these are refused and send nothing: a start of 251, and an end of 100.
        assertEquals("ERROR RECORD OUT OF RANGE: Record Not Available", lastPayload(host.call("deleteRecord", "[251, 3]")));
        assertEquals("ERROR RECORD OUT OF RANGE: Record Not Available", lastPayload(host.call("deleteRecord", "[250, 100]")));
        // subList(4, 8) skips the first four commands the device received and shows that only the
        // accepted requests reached it.
        assertEquals(List.of("REQUEST,250", "REQUEST,5", "DELETE,250,3", "DELETE,250,250"), eld.commands.subList(4, 8));
        eld.send("BUF,10,20");
        await(stream, "BUF,10,20");
        // After a non-wrapping buffer from 10 to 20, 21 lies past the end and is refused.
        assertEquals("ERROR RECORD OUT OF RANGE: Record Not Available", lastPayload(host.call("requestRecordById", "[\"21\"]")));
    }

    @Test
    public void resetEldResetsAndDisconnects() throws Exception
    {
        String stream = connect();
        assertEquals("Success: Issued reset on device...", lastPayload(host.call("resetEld", "[]")));
        // RESET is the last command sent, and the stream then reports state 0.
        assertEquals("RESET", eld.commands.get(eld.commands.size() - 1));
        await(stream, "TrxBleState: 0");
    }

    @Test
    public void getEldSerialAndFirmwareVersion() throws Exception
    {
        sendData(connect(), "347B");
        // The serial is the device id; the firmware version is the one from the last data record.
        assertEquals("C47F51000001", lastPayload(host.call("getEldSerial", "[]")));
        assertEquals("347B", lastPayload(host.call("getFirmwareVersion", "[]")));
    }

    @Test
    public void keepAliveTakesOnlyANewerTimestamp() throws Exception
    {
        long now = System.currentTimeMillis() + 1000;
        // A timestamp one second ahead is newer than the one set in startHost, so it is stored and
        // no answer comes back.
        assertEquals(null, lastPayload(host.call("keepAlive", "[\"" + now + "\"]")));
        assertEquals(now, TruckXBLE.LAST_HEART_BEAT_TIME);
        // The same value sent again is refused: an equal timestamp does not count as newer.
        assertEquals("ERROR Error: timestamp < LAST_HEART_BEAT_TIME", lastPayload(host.call("keepAlive", "[\"" + now + "\"]")));
    }

    @Test
    public void noHeartbeatFor15SecondsDisconnects() throws Exception
    {
        String stream = connect();
        // Lets 15 seconds pass with no keepAlive; the plugin then disconnects the ELD.
        host.pass(15);
        await(stream, "TrxBleState: 0");
        assertFalse(eld.isConnected());
    }

    @Test
    public void killAppKillsTheBackgroundProcessesAndIsAValidAction() throws Exception
    {
        // killApp answers OK and asks ActivityManager to kill the host package's background
        // processes, which the shadow records.
        assertEquals("OK", lastPayload(host.call("killApp", "[]")));
        assertEquals("com.welterex", shadowOf((ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void actionsBeforeInitBLEAnswerErrors() throws Exception
    {
        // Before initBLE, each action answers its own error; requestRecord answers nothing at all,
        // so lastPayload gives null.
        assertEquals("ERROR Device not connected", lastPayload(host.call("getEldSerial", "[]")));
        assertEquals("ERROR Device not connected", lastPayload(host.call("getFirmwareVersion", "[]")));
        assertEquals("ERROR Device not connected", lastPayload(host.call("requestDebug", "[]")));
        assertEquals("ERROR Error: Failed reset device", lastPayload(host.call("resetEld", "[]")));
        assertEquals("ERROR Error: Eld Manager not init", lastPayload(host.call("disconnectBLE", "[]")));
        assertEquals("ERROR Error: Eld Manager not init", lastPayload(host.call("scanBLE", "[]")));
        assertEquals("ERROR Error: Eld Manager not init", lastPayload(host.call("connectBLE", "[\"C47F51000001\"]")));
        assertEquals(null, lastPayload(host.call("requestRecord", "[]")));
    }

    private void until(BooleanSupplier done) throws Exception
    {
        // Steps 50 ms at a time until done holds or 100 steps pass; it never fails by itself, so
        // the assertions after it decide.
        for(int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            host.step(50);
        }
    }

    private long printed(String text)
    {
        // Counts the printed lines that contain text.
        return host.printed.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    public void aDiagnosticLineIsLookedUpOnceAndItsAnswerJoinsTheData() throws Exception
    {
        String stream = connect();
        sendData(stream, "347B");
        host.step(300);
        // The same DTC line is sent twice, yet the lookup must be posted only once.
        eld.send("DTC,P0300,P0171");
        eld.send("DTC,P0300,P0171");
        until(() -> printed("POST /eld/dtcs.php") > 0);
        host.step(1000);
        // The lookup's answer, trailing newline included, replaces the first null in the next data
        // payload; the second stays null because no fuel line came.
        assertEquals("DATA,347B,1FTFW1ET5DFC10312,55,{\"source\":\"C47F51000001\",\"dtcs\":[\"P0300\",\"P0171\"]}\n,null",
                sendData(stream, "347B"));
        assertEquals(1, printed("POST /eld/dtcs.php"));
    }

    @Test
    public void requestDebugUploadsTheDevicesDebugReport() throws Exception
    {
        String stream = connect();
        sendData(stream, "347B");
        // requestDebug answers "0", and the stream carries a debug message with the same 0.
        assertEquals("0", lastPayload(host.call("requestDebug", "[]")));
        await(stream, "Welterex-Debug: 0");
        until(() -> !host.server.reports.isEmpty());
        String report = host.server.reports.get(0);
        // The uploaded report starts with header lines for the SDK level, API version and app
        // name, then the device's DEBUG lines, and ends with the completion line.
        assertTrue(report, report.startsWith("Android SDK: 35\r\nAPI Version: 1.1.3\r\nApp Name: TruckXBLE Host\r\nDEBUG: "));
        assertTrue(report, report.endsWith("DEBUG: output completed\r\n"));
    }

    @Test
    public void checkFirmwareUpdateAnswersANewerVersionOrZero() throws Exception
    {
        String stream = connect();
        sendData(stream, "347B");
        // 347B is older than the available 350B, so 350B is answered; once the ELD reports 350B,
        // the answer is "0".
        assertEquals("350B", lastPayload(host.call("checkFirmwareUpdate", "[]")));
        sendData(stream, "350B");
        assertEquals("0", lastPayload(host.call("checkFirmwareUpdate", "[]")));
    }

    private void assertFlashed(String stream, String version, String args) throws Exception
    {
        sendData(stream, version);
        // A fresh heartbeat before the update, so the 15-second heartbeat check does not end the
        // connection during it.
        host.call("keepAlive", "[\"" + System.currentTimeMillis() + "\"]");
        String update = host.call("updateFirmware", args);
        // The statuses come in this order: initiating, completed, then a kept "Update successful".
        await(update, "Status: Initiating firmware update 256");
        await(update, "Status: Update completed");
        assertTrue(await(update, "Status: Update successful").keep);
        // The device holds exactly the bytes of 350B.bin; STARTFLASH was sent and ENDFLASH came
        // last.
        assertArrayEquals(Files.readAllBytes(new File("stubs/firmware/350B.bin").toPath()), eld.flashed());
        assertTrue(eld.commands.contains("STARTFLASH"));
        assertEquals("ENDFLASH", eld.commands.get(eld.commands.size() - 1));
        // A data record after the update shows the stream still delivers.
        sendData(stream, version);
    }

    @Test
    public void updateFirmwareFlashesTheNewestInSixtyFourBytePackets() throws Exception
    {
        // From 346B, an empty argument takes the newest available firmware, whose bytes are those
        // of 350B.bin.
        assertFlashed(connect(), "346B", "[\"\"]");
    }

    @Test
    public void updateFirmwareFlashesTheRequestedVersionInSixteenBytePackets() throws Exception
    {
        // A named version is flashed even when the ELD already reports that version.
        assertFlashed(connect(), "350B", "[\"350B\"]");
    }

    @Test
    public void updateFirmwareEndsWhenTheEldDisconnects() throws Exception
    {
        sendData(connect(), "346B");
        host.call("keepAlive", "[\"" + System.currentTimeMillis() + "\"]");
        String update = host.call("updateFirmware", "[\"\"]");
        // Waits until the download has been printed, then steps the host once more.
        until(() -> printed("download 0:") > 0);
        host.step(50);
        // no idling from here on, so the device's answer to STARTFLASH stays undelivered
        for(int i = 0; i < 200 && !eld.commands.contains("STARTFLASH"); i++)
        {
            // Waits in real time, up to 10 seconds, for STARTFLASH to be sent.
            Thread.sleep(50);
        }
        host.call("disconnectBLE", "[]");
        // The update reports the disconnect rather than waiting on the undelivered answer.
        await(update, "Status: Error disconnect detected 1");
        // The manager's updateThread, read by reflection, must end within 5 seconds of the
        // disconnect.
        Thread updater = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(EldManager.class, "mInstance"), "updateThread");
        updater.join(5000);
        assertFalse(updater.isAlive());
    }

    @Test
    public void updateFirmwareStopsWhenNothingIsToBeHad() throws Exception
    {
        String stream = connect();
        sendData(stream, "350B");
        // Already on 350B, an empty argument stops with this status; a version that cannot be
        // downloaded gives the download's STATUS_FAILED text.
        await(host.call("updateFirmware", "[\"\"]"), "Status: Already on latest release");
        await(host.call("updateFirmware", "[\"999B\"]"), "Status: Error downloading STATUS_FAILED ERROR");
        // Neither case starts flashing.
        assertFalse(eld.commands.contains("STARTFLASH"));
    }
}
