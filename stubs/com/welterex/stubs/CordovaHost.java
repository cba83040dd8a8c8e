package com.welterex.stubs;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The start: plays the host of a Cordova app under Robolectric. It builds an Activity and Cordova's
 * real CordovaInterfaceImpl, SystemWebViewEngine and CordovaWebViewImpl with the feature
 * "TruckXBLE", opens the JS bridge as cordova.js does, starts the fleet server stand-in and plays
 * Android's DownloadManager. Run a session file with
 * {@code mvn -q test -Dtest=CordovaHost -Dsession=stubs/sample-session.txt}; its lines:
 * <pre>
 * device ADDRESS RSSI     an ELD stand-in advertises (before the scan)
 * call ACTION JSONARGS    cordova.exec(ok, err, "TruckXBLE", ACTION, args); $NOW is the time in ms
 * eld TEXT                the connected ELD sends the line TEXT
 * wait SECONDS            real time passes, with the main looper idled over the same span
 * </pre>
 * Each message that reaches JavaScript, each command a device receives and each request the
 * server answers is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost
{
    /** A message as JavaScript receives it. */
    public static final class Message
    {
        public final String callbackId;
        public final boolean ok;
        public final boolean keep;
        public final String payload;

        Message(String callbackId, boolean ok, boolean keep, String payload)
        {
            this.callbackId = callbackId;
            this.ok = ok;
            this.keep = keep;
            this.payload = payload;
        }

        @Override
        public String toString()
        {
            return "JS <- " + callbackId + " " + (ok ? "OK" : "ERROR") + (keep ? " (kept) " : " ") + payload;
        }
    }

    public final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    /** Every line printed. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, EldDevice> devices = new TreeMap<>();
    public Activity activity;
    public CordovaWebViewImpl webView;
    public FleetServer server;
    private ExposedJsApi bridge;
    private int secret;
    private int callbacks;
    private int downloadsDone;

    public void start() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences));
        webView.init(new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry("TruckXBLE", "com.welterex.TruckXBLE", false)), preferences);
        WebView view = (WebView) webView.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        server = new FleetServer(new File("stubs/firmware"), this::log);
    }

    public void stop()
    {
        server.stop();
    }

    public BluetoothAdapter adapter()
    {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public EldDevice addDevice(String address, int rssi)
    {
        EldDevice device = new EldDevice(address, rssi, this::log);
        device.advertise(adapter());
        devices.put(address, device);
        return device;
    }

    /** As cordova.exec does; answers the callback id. */
    public String call(String action, String args) throws Exception
    {
        String callbackId = "TruckXBLE" + (++callbacks);
        log("JS -> " + callbackId + " " + action + " " + args);
        decode(bridge.exec(secret, "TruckXBLE", action, callbackId, args));
        return callbackId;
    }

    /** Lets real time pass, with the main looper idled over the same span. */
    public void pass(double seconds) throws Exception
    {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while(System.currentTimeMillis() < end)
        {
            step(100);
        }
        step(0);
    }

    /** Sleeps realMillis, idles the main looper, plays DownloadManager and reads what reached JS. */
    public void step(long realMillis) throws Exception
    {
        Thread.sleep(realMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(realMillis, 1)));
        completeDownloads();
        String encoded;
        while((encoded = bridge.retrieveJsMessages(secret, false)) != null)
        {
            decode(encoded);
        }
    }

    /**
     * Downloads move only when step runs: every request queued since the last call is fetched at
     * once on the calling thread with one plain HTTP request, then marked successful or failed.
     * Android's DownloadManager instead downloads in the background on its own, passing through
     * pending and running states before it finishes.
     */
    private void completeDownloads() throws IOException
    {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        for(; downloadsDone < shadow.getRequestCount(); downloadsDone++)
        {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadow.getRequest(downloadsDone));
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            int code = connection.getResponseCode();
            if(code == 200)
            {
                byte[] bytes;
                try(InputStream in = connection.getInputStream())
                {
                    bytes = in.readAllBytes();
                }
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                Uri uri = downloads.getUriForDownloadedFile(downloadsDone);
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
                log("download " + downloadsDone + ": " + bytes.length + " bytes as " + uri);
            }
            else
            {
                request.setStatus(DownloadManager.STATUS_FAILED);
                log("download " + downloadsDone + ": failed, HTTP " + code);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadsDone));
        }
    }

    private void decode(String encoded)
    {
        int at = 0;
        while(encoded != null && at < encoded.length() && encoded.charAt(at) != '*')
        {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if(message.charAt(0) != 'S' && message.charAt(0) != 'F')
            {
                log("JS <- " + message);
                continue;
            }
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            String payload = message.substring(second + 1);
            Message received = new Message(message.substring(first + 1, second), message.charAt(0) == 'S',
                    message.charAt(1) == '1', payload.startsWith("s") || payload.startsWith("n") ? payload.substring(1) : payload);
            messages.add(received);
            log(received.toString());
        }
    }

    void log(String line)
    {
        printed.add(line);
        System.out.println(line);
    }

    @Test
    public void runSession() throws Exception
    {
        String session = System.getProperty("session", "");
        assertFalse("name the session file: -Dsession=FILE", session.isEmpty());
        start();
        for(String line : Files.readAllLines(Paths.get(session)))
        {
            String[] words = line.trim().split(" ", 3);
            if(words[0].isEmpty() || words[0].startsWith("#"))
            {
                continue;
            }
            System.out.println("> " + line.trim());
            switch(words[0])
            {
                case "device":
                    addDevice(words[1], Integer.parseInt(words[2]));
                    break;
                case "call":
                    call(words[1], words.length > 2 ? words[2].replace("$NOW", Long.toString(System.currentTimeMillis())) : "[]");
                    break;
                case "eld":
                    String text = line.trim().substring(4);
                    devices.values().stream().filter(EldDevice::isConnected).findFirst()
                            .orElseThrow(() -> new IllegalStateException("no ELD is connected")).send(text);
                    break;
                case "wait":
                    pass(Double.parseDouble(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown session line: " + line);
            }
        }
        stop();
    }
}
