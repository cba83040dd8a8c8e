/*
 * Bridges JavaScript calls from a Cordova web view to an ELD Bluetooth LE library, both for
 * commands and for the data the device streams back. execute maps each action string to a private
 * method. Most commands need the manager that initBLE creates, and disconnectBLE drops it again.
 * Results that keep arriving, such as scan lists, data records, connection states and firmware
 * progress, come through library callbacks. These are forwarded on Cordova's thread pool to
 * callback contexts stored by execute, with keepCallback set. A STATE_CONNECTED event starts a
 * repeating heartbeat check, which disconnects the device once keepAlive timestamps stop
 * advancing.
 */
package com.welterex;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.sollaria.eldblelib.EldBleConnectionStateChangeCallback;
import com.sollaria.eldblelib.EldBleDataCallback;
import com.sollaria.eldblelib.EldBleError;
import com.sollaria.eldblelib.EldBleScanCallback;
import com.sollaria.eldblelib.EldBroadcast;
import com.sollaria.eldblelib.EldBroadcastTypes;
import com.sollaria.eldblelib.EldDtcCallback;
import com.sollaria.eldblelib.EldFirmwareUpdateCallback;
import com.sollaria.eldblelib.EldFuelRecord;
import com.sollaria.eldblelib.EldManager;
import com.sollaria.eldblelib.EldParameterTypes;
import com.sollaria.eldblelib.EldScanObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TruckXBLE extends CordovaPlugin {

	public static final String TAG = "CordovaPluginTruckXBLE";
	
	/**
	 * Set again from the activity's application context on every execute call; disconnectBLE's
	 * no-manager branch passes it to GetEldManager, so it only holds a context once some action
	 * has run.
	 */
	private Context mContext = null;
	
	/**
	 * Request code handed to EnableBluetooth when a scan reports Bluetooth as disabled.
	 */
	private static final int REQUEST_BT_ENABLE = 101;
	private static final int REQUEST_BASE = 100;
	
	/**
	 * Each of these holds the context from the most recent call of its action and is replaced on
	 * the next one; the library callbacks send their keep-alive results to whichever context was
	 * stored last.
	 */
	private CallbackContext PUBLIC_SCAN_CALLBACKS = null;
	private CallbackContext PUBLIC_DATA_CALLBACKS = null;
	private CallbackContext PUBLIC_CONSTATE_CALLBACKS = null;
	private CallbackContext PUBLIC_DISCONNECT_CALLBACK = null;
	private CallbackContext PUBLIC_UPDATE_CALLBACK = null;
	
    private static final long SCAN_PERIOD = 3000;
    
    private Boolean mScanning = false;
    private Boolean exit = false;
    /**
     * Set by the first data record after a connect, so DTC and fuel reporting are enabled once per
     * connection; disconnectBLE clears it together with dtcCode and fuelPercent.
     */
    private Boolean enableAdditionalParameters = false;
    /**
     * Latest DTC JSON string from dtcCallback; it is appended to every data record, as the text
     * "null" until one arrives.
     */
    private String dtcCode = null;
    /**
     * Latest fuel level from an ELD_FUEL_RECORD, with "%" appended; like dtcCode, it appears as
     * "null" until the first fuel record.
     */
    private String fuelPercent = null;
    
    /**
     * Keys of each device object in the JSON array built by getEldScanObject.
     */
    public static final String RSSI = "rssi";
    public static final String DEVICE_ID = "deviceId";
    public static final String SCAN_MSG_REQ_BLE = "Requesting Bluetooth enble";
    public static final String SCAN_MSG_ERROR_BLE = "Requesting Bluetooth error";
    public static final String SCAN_MSG_ERROR = "BLUETOOTH_NOT_ENABLED";
    public static final String SCAN_MSG_INPROGRESS = "SCAN_INPROGRESS";
    public static final String SCAN_MSG_COMPLETE = "SCAN_COMPLETED";
    
    /**
     * Key used when initBLE receives an empty string, and by disconnectBLE when no manager exists.
     */
    private static final String API_KEY = "123456789A";
    private static final Boolean START_SCAN = true;
    private static final Boolean STOP_SCAN = false;
    
    /**
     * Milliseconds since the epoch of the newest accepted heartbeat. It starts at class load and
     * is raised only by keepAlive. Being static, it is shared by all plugin instances.
     */
    public static long LAST_HEART_BEAT_TIME = (new Date()).getTime();
    /**
     * Static so that only one repeating heartbeat check is scheduled across plugin instances;
     * onDestroy clears it.
     */
    public static Boolean appHeartBeatCheckerStarted = false;
    
    private UUID eldUUID;
    
    
    private EldManager mEldManager;
    /**
     * Status of the last scan, reset or record command; the record commands pass it to
     * checkRecordStatus.
     */
    private EldBleError mEldBleError;
    
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		mContext = this.cordova.getActivity().getApplicationContext();
		
        // A missing first argument makes args.getString throw a JSONException, which leaves
        // execute; the same holds for the other actions that read args.
        if (action.equals("coolMethod")) {
            Log.d(TAG, "Calling coolMethod...");
        	String message = "";
        	if (args != null) {
        		message = args.getString(0);    
        	}
        	Log.d(TAG, "message : "+message);
            this.coolMethod(message, callbackContext);
            return true;
        }
        else if (action.equals("enableBluetooth")) {
        	try{
        		// Enables the adapter directly through the platform API rather than through the
        		// ELD manager. Success carries "true" or "false" as text. Any exception is
        		// reported as SCAN_MSG_ERROR_BLE, for example a NullPointerException on a device
        		// with no adapter.
        		BluetoothManager bluetoothManager = (BluetoothManager) this.cordova.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        		boolean enableStatus = mBluetoothAdapter.enable();
        		callbackContext.success(enableStatus+"");
        	}
        	catch(Exception e){
        		e.printStackTrace();
        		callbackContext.error(SCAN_MSG_ERROR_BLE);
        	}
            return true;
        }        
        else if (action.equals("initBLE")) {
            Log.d(TAG, "Calling initBLE...");
        	String key = "";
        	if (args != null) {
        		key = args.getString(0);
        	}
        	// An empty key is replaced with API_KEY before the manager is created.
        	if (key.equals("") || key == null) {
        		key = API_KEY;
        	}
            this.initBLE(mContext, key, callbackContext);
            return true;
        }
        else if (action.equals("scanBLE")) {
            Log.d(TAG, "Calling scanBle...");
        	// Stored before the scan starts, so results delivered by scanCallback find this
        	// context.
        	PUBLIC_SCAN_CALLBACKS = callbackContext;
            this.scanBLE(callbackContext);
            return true;
        }
        else if (action.equals("connectBLE")) {
            Log.d(TAG, "Calling connectBLE...");
            // One context receives both connection states and data records, so a non-connected
            // state, which is sent without keepCallback, finishes the data stream as well.
            PUBLIC_CONSTATE_CALLBACKS = callbackContext;
            PUBLIC_DATA_CALLBACKS = callbackContext;
            String deviceId = "";
        	if (args != null) {
        		deviceId = args.getString(0);    
        	}
        	Log.d(TAG, "BLE Device Id : "+deviceId);
            this.connectBLE(deviceId, callbackContext);
            return true;
        }
        else if (action.equals("disconnectBLE")) {
            Log.d(TAG, "Calling disconnectBLE...");
            // The heartbeat check later reuses this stored context when it disconnects on its own.
            PUBLIC_DISCONNECT_CALLBACK = callbackContext;
            this.disconnectBLE(PUBLIC_DISCONNECT_CALLBACK);
            return true;
        }
        else if (action.equals("requestRecord")) {
            Log.d(TAG, "Calling requestRecord...");
            this.requestRecord(callbackContext);
            return true;
        }
        else if (action.equals("resetEld")) {
            Log.d(TAG, "Calling resetEld...");
            this.resetEld(callbackContext);
            return true;
        }        
        else if (action.equals("requestRecordById")) {
            Log.d(TAG, "Calling requestRecordById...");
        	int dataReqId = 0;
        	if (args != null) {
        		// Integer.parseInt throws NumberFormatException on non-numeric text, which is not
        		// a JSONException and also leaves execute.
        		dataReqId = Integer.parseInt(args.getString(0));    
        	}
        	Log.d(TAG, "Data Req Id : "+dataReqId);
            this.requestRecordById(dataReqId,callbackContext);
            return true;
        }
        else if (action.equals("deleteRecord")) {
            Log.d(TAG, "Calling deleteRecord...");
            int startSeqNo = args.getInt(0);
            // The end defaults to the start, so the arguments [5] delete the range 5 to 5, a
            // single record.
            int endSeqNo = args.optInt(1, startSeqNo);
        	Log.d(TAG, "Start Seq No : "+startSeqNo+" End Seq No : "+endSeqNo);
            this.deleteRecord(startSeqNo,endSeqNo,callbackContext);
            return true;
        }
        else if (action.equals("getEldSerial")) {
            Log.d(TAG, "Calling getEldSerial...");
            this.getEldSerial(callbackContext);
            return true;
        }
        else if (action.equals("requestDebug")) {
            Log.d(TAG, "Calling request Debug...");
            this.requestDebug(callbackContext);
            return true;
        }
        else if (action.equals("getFirmwareVersion")) {
            Log.d(TAG, "Calling getFirmwareVersion...");
            this.getFirmwareVersion(callbackContext);
            return true;
        }
        else if (action.equals("checkFirmwareUpdate")) {
            Log.d(TAG, "Calling checkFirmwareUpdate...");
            this.checkFirmwareUpdate(callbackContext);
            return true;
        }
        else if (action.equals("updateFirmware")) {
            Log.d(TAG, "Calling updateFirmware...");
            String firmwareVersion = "";
            PUBLIC_UPDATE_CALLBACK = callbackContext;
            if (args != null) {
            	firmwareVersion = args.getString(0);
            }
            this.updateFirmware(firmwareVersion,callbackContext);
            return true;
        }
        else if (action.equals("keepAlive")) {
            Log.d(TAG, "Calling keepAlive...");
            long value = 0;
            if (args != null) {
            	// The heartbeat timestamp arrives as a string holding epoch milliseconds.
            	value = Long.parseLong(args.getString(0)); 
            }   
            this.keepAlive(value,callbackContext);
            return true;
        }
        else if(action.equals("killApp")) {
        	ActivityManager am = (ActivityManager) this.cordova.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            // Asks the system to kill the background processes of the named package and always
            // reports success.
            am.killBackgroundProcesses("com.welterex");

            Log.d(TAG, "kill app");
            callbackContext.success();
            return true;
        }
        // Cordova treats a false return as an unrecognised action.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
        	callbackContext.success(message);
        } else {
        	callbackContext.error("Expected one non-empty string argument.");
        }
    }
    
    private void initBLE(Context context,String apiKey,CallbackContext callbackContext){
    	// A null context leaves any earlier manager in place, so that earlier manager still
    	// produces the success reply.
    	if(context != null){
    		Log.d(TAG, "context not null");
    		mEldManager = EldManager.GetEldManager(context, apiKey);
    	}
    	if(mEldManager != null) {
    		Log.d(TAG, "mEldManager not null");
    		callbackContext.success("EldManager init.");
    	}
    	else{
    		Log.d(TAG, "mEldManager null");
    		callbackContext.error("EldManager init issues.");
    	}
    }
    
    private void scanBLE(CallbackContext callbackContext){
    	
    	// Without initBLE's mEldManager the caller gets an error. On SUCCESS nothing is sent here;
    	// device lists arrive through scanCallback.
    	if(mEldManager == null){
    		callbackContext.error("Error: Eld Manager not init");
    		return;
    	}
    	// Starts the scan; device lists come back asynchronously through scanCallback on
    	// PUBLIC_SCAN_CALLBACKS.
    	mEldBleError = mEldManager.ScanForElds(scanCallback);
    	
    	if(mEldBleError == EldBleError.SUCCESS){
	    	Log.d(TAG, "Requesting Bluetooth success");
    	}
    	else if (mEldBleError == EldBleError.BLUETOOTH_NOT_ENABLED) {
    		// The caller gets a success carrying the request message before the library is asked
    		// to enable Bluetooth, so it has to scan again once the adapter is on.
    		callbackContext.success(SCAN_MSG_REQ_BLE);
    		Log.d(TAG, "Requesting Bluetooth enable");
    		mEldManager.EnableBluetooth(REQUEST_BT_ENABLE);
        }
    	else{
        	callbackContext.error(SCAN_MSG_ERROR);
        	Log.d(TAG, "Requesting Bluetooth error");
        }
    }
    
    private void connectBLE(String bleDeviceId,CallbackContext callbackContext){
    	
    	if(mEldManager == null){
    		callbackContext.error("Error: Eld Manager not init");
    		return;
    	}
    	// Subscribes to four broadcast types. Records go to dataCallback and state changes to
    	// bleCSCCallback, both of which send to the context that execute stored for this call.
    	EldBleError connectStatus = mEldManager.ConnectToELd(dataCallback, 
				  EnumSet.of(EldBroadcastTypes.ELD_BUFFER_RECORD,
				  			 EldBroadcastTypes.ELD_CACHED_RECORD,
				  			 EldBroadcastTypes.ELD_FUEL_RECORD,
				  			 EldBroadcastTypes.ELD_DATA_RECORD), 
				  bleCSCCallback, bleDeviceId);
    
		// SUCCESS and ELD_CONNECTED both count as success. No result is sent on success; further
		// messages arrive through bleCSCCallback and dataCallback.
		if(connectStatus == EldBleError.SUCCESS || connectStatus == EldBleError.ELD_CONNECTED){
			Log.d(TAG, "Connection succeed.. ");
		}
		else{
			Log.d(TAG, "Connection failed.. ");
			callbackContext.error("Error: Eld Manager not init");
		}
    }
    
    private void disconnectBLE(CallbackContext callbackContext){
    	if (mEldManager != null) {
    		// Besides disconnecting, this clears every piece of per-connection state, so the next
    		// connection enables DTC and fuel data again. initBLE has to run again before scan or
    		// connect.
    		mEldManager.DisconnectEld();
    		mEldManager = null;
    		enableAdditionalParameters = false;
    		dtcCode = null;
    		fuelPercent = null;
    		callbackContext.success("Success: App stop communication with device");
    	}
    	else{
    		// With no manager, one is obtained with the default key only to issue DisconnectEld
    		// and is then dropped; the caller still gets an error result.
    		mEldManager = EldManager.GetEldManager(mContext, API_KEY);
    		mEldManager.DisconnectEld();
    		mEldManager = null;
    		callbackContext.error("Error: Eld Manager not init");
    	}
    }
    
    private void resetEld(CallbackContext callbackContext){
    	if(mEldManager != null){
    		mEldBleError = mEldManager.ResetEld();
	    	// Only SUCCESS is reported as success; the error text carries the library's status
	    	// value.
	    	if(mEldBleError == EldBleError.SUCCESS){
				Log.d(TAG, "ELD reset success...");
	            callbackContext.success("Success: Issued reset on device...");
			}else{
				Log.d(TAG, "ELD reset failed..." + mEldBleError);
	            callbackContext.error("Failed: Reset failed with error: " + mEldBleError);
			}
    	}
    	else{
    		callbackContext.error("Error: Failed reset device");
    	}
    }
    
    private void requestRecord(CallbackContext callbackContext){
    	if(mEldManager != null){
    		// The status is turned into a reply by checkRecordStatus; with no manager only a log
    		// line is written and no result is sent.
    		mEldBleError = mEldManager.RequestRecord();
    		checkRecordStatus(mEldBleError,callbackContext);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    	}
    }
    
    private void requestRecordById(int sequenceNumber,CallbackContext callbackContext){
    	if(mEldManager != null){
    		mEldBleError = mEldManager.RequestRecord(sequenceNumber);
    		checkRecordStatus(mEldBleError,callbackContext);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    	}
    }
    
    private void deleteRecord(int startSeqNo,int endSeqNo,CallbackContext callbackContext){
    	if(mEldManager != null){
    		// Deletes the inclusive range of sequence numbers taken from execute.
    		mEldBleError = mEldManager.DeleteRecord(startSeqNo, endSeqNo);
    		checkRecordStatus(mEldBleError,callbackContext);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    	}
    }
    
    private void getEldSerial(CallbackContext callbackContext){
    	String serial = null;
    	if(mEldManager != null){
    		Log.d(TAG, "EldManager not null, Eld Serial");
    		// The serial string is passed to the caller exactly as the library returns it.
    		serial = mEldManager.EldGetSerial();
    		Log.d(TAG, "serial no : "+serial);
    		callbackContext.success(serial);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    		callbackContext.error("Device not connected");
    	}
    }
    
    /**
     * Requires connectBLE to have set PUBLIC_DATA_CALLBACKS. The code goes both to the open data
     * stream, prefixed "Welterex-Debug: ", and to this caller.
     */
    private void requestDebug(CallbackContext callbackContext){
    	if(mEldManager != null){
    		Log.d(TAG, "EldManager not null, Request Debug");
    		EldBleError debugStatus = mEldManager.RequestDebugData();
    		Log.d(TAG, "debug return : "+debugStatus.getCode());
    		PluginResult result = new PluginResult(PluginResult.Status.OK, "Welterex-Debug: "+String.valueOf(debugStatus.getCode()));
            // Keeps the data stream's context open, so later records still reach it after this
            // extra message.
            result.setKeepCallback(true);
            PUBLIC_DATA_CALLBACKS.sendPluginResult(result);
    		callbackContext.success(debugStatus.getCode()+"");
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    		callbackContext.error("Device not connected");
    	}
    }
    
    private void getFirmwareVersion(CallbackContext callbackContext){
    	String firmwareVersion = null;
    	if(mEldManager != null){
    		Log.d(TAG, "EldManager not null, Firmware Version");
    		firmwareVersion = mEldManager.GetFirmwareVersion();
    		Log.d(TAG, "firmware version : "+firmwareVersion);
    		callbackContext.success(firmwareVersion);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    		callbackContext.error("Device not connected");
    	}
    }
    
    private void checkFirmwareUpdate(CallbackContext callbackContext){
    	String checkFirmwareUpdate = null;
    	if(mEldManager != null){
    		Log.d(TAG, "EldManager not null, Check Version");
    		// The library's return value is passed to the caller unchanged.
    		checkFirmwareUpdate = mEldManager.CheckFirmwareUpdate();
    		Log.d(TAG, "new version: "+checkFirmwareUpdate);
    		callbackContext.success(checkFirmwareUpdate);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    		callbackContext.error("Device not connected");
    	}
    }
    
    /**
     * On success nothing is sent here; progress arrives through fwUpdateCallback on
     * PUBLIC_UPDATE_CALLBACK.
     */
    private void updateFirmware(String firmwareVersion,CallbackContext callbackContext){
    	if(mEldManager != null){
    		Log.d(TAG, "EldManager not null, Update Firmware");
    		// The library's return value is not inspected, so a refused update shows up only
    		// through fwUpdateCallback.
    		mEldManager.StartUpdate(fwUpdateCallback, firmwareVersion);
    	}
    	else{
    		Log.d(TAG, "EldManger not init");
    		callbackContext.error("Device not connected");
    	}
    }
    
    private void keepAlive(long milsec,CallbackContext callbackContext){
    	// Only strictly newer timestamps are accepted, and an accepted one sends no result. For
    	// example, with a stored 1000, keepAlive(1500) stores 1500, and a second keepAlive(1500)
    	// gets the error reply.
    	if (LAST_HEART_BEAT_TIME < milsec) {
			LAST_HEART_BEAT_TIME = milsec;
		} else {
			callbackContext.error("Error: timestamp < LAST_HEART_BEAT_TIME");
     	}
    }
    
    /**
     * Builds one {deviceId, rssi} object per scan entry. A null or empty list gives an empty
     * array, and an exception partway through returns the entries already added.
     */
    private JSONArray getEldScanObject(ArrayList<EldScanObject> scanObjects){
    	
    	JSONArray arrayDevice = new JSONArray();
    	
    	try {
    		if (scanObjects != null && scanObjects.size() > 0) {
				
    			final int iteratorSize = scanObjects.size();

    			for (int index = 0; index < iteratorSize; index++) {
    				JSONObject jsonScanObject = new JSONObject();
    				jsonScanObject.put(DEVICE_ID, scanObjects.get(index)
    						.getDeviceId());
    				jsonScanObject.put(RSSI, scanObjects.get(index).getRssi());
    				arrayDevice.put(jsonScanObject);
    			}
    		}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	return arrayDevice;
    }
    
  	
  	/**
  	 * Maps a library status to a reply, with only SUCCESS counting as success. ELD_CONNECTED is an
  	 * error here, unlike in connectBLE.
  	 */
  	private void checkRecordStatus(EldBleError errCode, CallbackContext callbackContext){
  		Log.d(TAG, "check Record Error Status: "+errCode);
		if(EldBleError.SUCCESS == errCode){
			Log.d(TAG, "SUCCESS: Record Requested");
			callbackContext.success("SUCCESS: Record Requested");
		}
		else if(EldBleError.RECORD_OUT_OF_RANGE == errCode){
			Log.d(TAG, "RECORD_OUT_OF_RANGE: Record Not Available");
			callbackContext.error("RECORD OUT OF RANGE: Record Not Available");
		}
		else if(EldBleError.BLE_WRITE_ERROR == errCode){
			Log.d(TAG, "BLE_WRITE_ERROR: BLE WRITE ERROR");
			callbackContext.error("BLE WRITE ERROR: Record Not Available");
		}
		else if(EldBleError.BLUETOOTH_NOT_ENABLED == errCode){
			Log.d(TAG, "BLUETOOTH_NOT_ENABLED: Record Not Available");
			callbackContext.error("BLUETOOTH NOT ENABLED: Record Not Available");
		}
		else if(EldBleError.ELD_CONNECTED == errCode){
			Log.d(TAG, "ELD CONNECTED: Record Not Available");
			callbackContext.error("ELD CONNECTED: Record Not Available");
		}
		else if(EldBleError.ELD_NOT_CONNECTED == errCode){
			Log.d(TAG, "ELD NOT CONNECTED: Record Not Available");
			callbackContext.error("ELD NOT CONNECTED: Record Not Available");
		}
		else{
			Log.d(TAG, "In Else unknown error: "+errCode);
			callbackContext.error("Unknown Error: Record Not Available");
		}
		
	}
  	
  	
  	/**
  	 * The started flag is set by mHeartBeatCheck on its first run, not here. It therefore stays
  	 * false until the first delay has elapsed.
  	 */
  	private void appHeartBeatCheckerTask(){
  		
  		if(!appHeartBeatCheckerStarted){
  			Log.d(TAG, "Creating new keepAlive thread...");
  			// The TimerTask runs on the Timer's own thread, so it only posts mHeartBeatCheck to
  			// mHandler, and the check itself runs on that handler's thread.
  			timer.scheduleAtFixedRate(new TimerTask() {
  	            public void run() {
  	                mHandler.post(mHeartBeatCheck);
  	            }
  	        }, delay, period);
  			
  		}else{
  			Log.d(TAG, "timer stop");
  		}
  	}
  	
  	/**
  	 * Both values are 15000 ms: the first check comes 15 s after scheduling and then repeats every
  	 * 15 s.
  	 */
  	int delay = 1000*15; // delay before run() in msec
    int period = 1000*15; // repeat interval in msec
    /**
     * One Timer per plugin instance; once onDestroy cancels it, the Timer cannot schedule new
     * tasks.
     */
    Timer timer = new Timer();
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this plugin.
     */
    Handler mHandler = new Handler();
    
    // Disconnects the ELD when no keepAlive heartbeat arrived within the last 15 seconds.
    Runnable mHeartBeatCheck = new Runnable() {
        public void run() {
        	try {
        		// Only onDestroy resets the flag. After the first run, later STATE_CONNECTED events schedule
        		// no further timer tasks.
        		appHeartBeatCheckerStarted = true;
				Date lastLoggedDate = new Date(LAST_HEART_BEAT_TIME);
				Date currentDate = new Date();
				
				// Example: with LAST_HEART_BEAT_TIME at 100000 and the clock at 116000, diff is
				// 16000, which is above 15000, so the device is disconnected; at 115000 it is not.
				long diff = currentDate.getTime() - lastLoggedDate.getTime();
				
				if(diff > 1000*15){
					Log.d(TAG, "Before disconnect: app stop");
					// While heartbeats stay stale, each later run calls disconnectBLE again, which
					// then takes its no-manager branch. The catch keeps any exception here, for
					// example from a null stored context, from leaving the Runnable.
					disconnectBLE(PUBLIC_DISCONNECT_CALLBACK);
					Log.d(TAG, "After disconnect: app stop");
				}
				else{
					Log.d(TAG, "app working");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    
    /**
     * The heartbeat check ends with this plugin instance, so the next one can schedule its own.
     */
    @Override
    public void onDestroy() {
    	// Stops future checks from this instance and clears the shared flag.
    	timer.cancel();
    	appHeartBeatCheckerStarted = false;
    }
    
  	
//------------------------------------------------------------------------------------    	
// Callbacks
    
//------------------------------------------------------------------------------------
    
    protected EldBleScanCallback scanCallback = new EldBleScanCallback()
    {
    	@Override
		public void onScanResult(final ArrayList<EldScanObject> scanList) {
			// The list is converted off the library's callback thread and sent with keepCallback,
			// so repeated scan results reach the same context.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					try {
						
						Log.d(TAG, "Inside scanCallback -- onScanResult");
					
						JSONArray peripherals = new JSONArray(); 
						if (scanList != null && scanList.size() > 0) {
							peripherals = getEldScanObject(scanList);
						}

						Log.d(TAG, "Device List : "+peripherals.toString());
						PluginResult pluginResult = new PluginResult(
								PluginResult.Status.OK, peripherals);
						pluginResult.setKeepCallback(true);
						PUBLIC_SCAN_CALLBACKS.sendPluginResult(pluginResult);

					} catch (Exception e) {
						// A failure still sends a result, an ERROR with an empty array, and keeps
						// the context open for later scan results.
						JSONArray peripherals = new JSONArray();
						PluginResult pluginResult = new PluginResult(
								PluginResult.Status.ERROR, peripherals);
						pluginResult.setKeepCallback(true);
						PUBLIC_SCAN_CALLBACKS.sendPluginResult(pluginResult);
						e.printStackTrace();
					}
				}
			});
		}
    };
    
  //------------------------------------------------------------------------------------
    
    protected EldBleDataCallback dataCallback = new EldBleDataCallback()   {
    	
  	  @Override
  	  public void OnDataRecord(final EldBroadcast dataRec, final EldBroadcastTypes RecordType){
  		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					
					// Records are handled on pool threads that can run concurrently. The check and
					// the set of the flag share one lock, so the extra parameters are enabled only
					// once per connection.
					synchronized (TruckXBLE.this) {
						if (!enableAdditionalParameters) {

							// DTC reporting is enabled only while no DTC code has been received,
							// and fuel reporting only while no fuel level is known.
							if (dtcCode == null) {
								mEldManager.EnableDTCData(dtcCallback);
								mEldManager.EnableAdditionalParameters(EldParameterTypes.DIAGNOSTIC_PARAMETERS);
							}
							if (fuelPercent == null) {
								mEldManager.EnableFuelData();
								mEldManager.EnableAdditionalParameters(EldParameterTypes.FUEL_PARAMETERS);
							}
							enableAdditionalParameters = true;
						}
					}
					
					if(RecordType == EldBroadcastTypes.ELD_FUEL_RECORD){
						EldFuelRecord fuelRec = (EldFuelRecord)dataRec;
						// Stored as the reported level followed by "%", for example "42%", for
						// this and every later record.
						fuelPercent = fuelRec.getFuelLevelPercent()+"%"; 
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (dataRec != null) {
					
					// Each record is sent as the broadcast string, the DTC JSON and the fuel
					// level, joined by commas. Unset values become the text "null", as in
					// "<broadcast>,null,42%".
					String appendDtcCode = dataRec.getBroadcastString() + ","
							+ dtcCode + "," +fuelPercent;
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
							appendDtcCode);
					pluginResult.setKeepCallback(true);
					PUBLIC_DATA_CALLBACKS.sendPluginResult(pluginResult);
				} else {
					
					// A null record still sends a result, an ERROR, and keeps the stream's context
					// open.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Somthing went wrong");
					Log.d(TAG, " Error : "+dataRec);
					pluginResult.setKeepCallback(true);
					PUBLIC_DATA_CALLBACKS.sendPluginResult(pluginResult);
					
				}
			}
		});
  	  }
    };
    
  //------------------------------------------------------------------------------------
    
    protected EldBleConnectionStateChangeCallback bleCSCCallback = new EldBleConnectionStateChangeCallback()  {
    	
    	@Override
        public void onConnectionStateChange(final int newState){  
    		
    		Log.d(TAG, "TrxBleState: "+newState);
            
    		cordova.getThreadPool().execute(new Runnable() {
    			public void run() {
    				
    				
        			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,"TrxBleState: "+ newState);
        			// Only STATE_CONNECTED keeps the callback open and starts the heartbeat check. Any
        			// other state sends a final result, which finishes this context; connectBLE
        			// also uses it for data.
        			if (newState == BluetoothGatt.STATE_CONNECTED) {
        				pluginResult.setKeepCallback(true);
        			}
        			PUBLIC_CONSTATE_CALLBACKS.sendPluginResult(pluginResult);
        			if (newState == BluetoothGatt.STATE_CONNECTED) {
        				// The heartbeat check starts only after the connected state has been sent
        				// to the caller.
        				appHeartBeatCheckerTask();
        			}
    			}
    		});
        }
    };
    
  //------------------------------------------------------------------------------------
	
	private EldFirmwareUpdateCallback fwUpdateCallback = new EldFirmwareUpdateCallback() {

		@Override
		public void onUpdateNotification(final String updateState) {
			Log.d(TAG, "TrxUpdateStatus: "+updateState);
			
			cordova.getThreadPool().execute(new Runnable() {
    			public void run() {
    				
    				
        			// Each notification is prefixed and sent with keepCallback, so successive
        			// update states reach the one context stored by updateFirmware.
        			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,"TrxUpdateState: "+ updateState);
        			pluginResult.setKeepCallback(true);
        			PUBLIC_UPDATE_CALLBACK.sendPluginResult(pluginResult);
        			
    			}
    		});
			
		}

	};
    
  //------------------------------------------------------------------------------------
	
	private EldDtcCallback dtcCallback = new EldDtcCallback() {
		
		@Override
		public void onDtcDetected(String dtcName, final String jsonString) {
			// Only the JSON string is kept and dtcName is ignored. Each detection overwrites the
			// previous code, and the new value shows up in the next data record sent.
			cordova.getThreadPool().execute(new Runnable() {
    			public void run() {
    				dtcCode = jsonString;
    			}
    		});
		}
	};
	
}
