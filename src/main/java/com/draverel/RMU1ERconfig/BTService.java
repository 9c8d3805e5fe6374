/*
 * Runs a bound Android service that scans for Bluetooth LE devices whose names start with one of
 * the programmer type prefixes, connects to one, bonds when needed, discovers services, enables
 * indications on the SPP over BLE characteristic, requests a larger MTU and then enters the
 * connected state, broadcasting every status change. Outgoing messages wait in unsentMsgs, are cut
 * into BT_MTU sized packets and written one at a time, each write waiting for
 * onCharacteristicWrite before the next; incoming SPP values go to mMbp. Connection and send logic
 * run on the mBtQueue timer thread and GATT calls on mGattQueue, and reset replaces both timers.
 * connectTrials counts connection retries up to CONNECT_TRIALS_MAX, and every real status change
 * clears it.
 */
package com.draverel.RMU1ERconfig;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BTService extends Service {
	final static private String TAG = "BTService";
	/** Type of programmer */
	static int programmerType = 0;

	/** Possible states of device connection */
	public final static int STATE_DISCONNECTED = 0;
    /**
     * These values are the indexes of the matching actions in ActionStrings, so a status can be
     * turned into its broadcast action.
     */
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_REBOOTING = 3;
    
	/* Actions */
	public final static String ACTION_GATT_DISCONNECTED =
			"com.draverel.btservice.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_CONNECTING =
			"com.draverel.btservice.ACTION_GATT_CONNECTING";
	public final static String ACTION_GATT_CONNECTED =
			"com.draverel.btservice.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_REBOOTING =
			"com.draverel.btservice.ACTION_GATT_REBOOTING";
	public final static String ACTION_SCAN_COMPLETE =
			"com.draverel.btservice.ACTION_SCAN_COMPLETE";
	public final static String ACTION_GATT_DEVICE_UNABLE_TO_CONNECT =
			"com.draverel.btservice.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT";
	public final static String ACTION_DEVICE_FOUND =
			"com.draverel.btservice.ACTION_DEVICE_FOUND";

	/* MTU sizes */
	private static int BT_MAX_MTU = 160;
	/**
	 * Payload bytes per packet. It starts at 20 and onMtuChanged replaces it with the negotiated
	 * MTU minus 3. Because it is static and reset does not touch it, the last negotiated value
	 * carries over to later connections.
	 */
	public static int BT_MTU = 20;

	/* Global Vars */
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Used only on API 21 and later; both fields are set when a scan starts and cleared when
	 * stopScanning stops it.
	 */
	BluetoothLeScanner mBleScanner  = null;
	BleScanCallback mBleScannerCallback = null;
	/**
	 * The map is keyed by device name, so two devices that advertise the same name share one
	 * entry, and the entry holds the one seen last.
	 */
	public HashMap<String, BluetoothDevice> foundDevices = new HashMap<>();
	public String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Created in onCreate before anything can call reset, which calls mMbp.reset. It receives the
	 * SPP data stream in getCharacteristicValue.
	 */
	public Mbp mMbp;
	/**
	 * The first four entries sit at the indexes of STATE_DISCONNECTED to STATE_REBOOTING; entries
	 * 4 to 6 are events, not states.
	 */
	public final static String[] ActionStrings = new String[] {
												ACTION_GATT_DISCONNECTED,				/* 0 */
												ACTION_GATT_CONNECTING,					/* 1 */
												ACTION_GATT_CONNECTED,					/* 2 */
												ACTION_GATT_REBOOTING,					/* 3 */
												ACTION_SCAN_COMPLETE,					/* 4 */
												ACTION_GATT_DEVICE_UNABLE_TO_CONNECT,	/* 5 */
												ACTION_DEVICE_FOUND};					/* 6 */
	/**
	 * Returns a new filter that matches all seven actions in ActionStrings. Clients register their
	 * receiver with it to follow every status change and scan event.
	 */
	public static synchronized IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		for (String actionString : ActionStrings) {
			intentFilter.addAction(actionString);
		}
		return intentFilter;
	}

	/* BLE Vars */
	private BluetoothGattCharacteristic sppOverBleChar;

	/**
	 * Set by getSupportedServices after a successful discovery, and set back to null by reset.
	 */
	private List<BluetoothGattService> mBluetoothGattServices = null;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Holds one of the STATE_* values and starts at STATE_DISCONNECTED. It should only change
	 * through setStatus, which also sends the broadcast and clears connectTrials.
	 */
	private int mStatus;

	private BluetoothManager mBluetoothManager;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Created during construction, so it runs its posts on the looper of the thread that builds
	 * the service. It only carries the scan timeout.
	 */
	private final Handler mScanHandler = new Handler();

	/**
	 * mScanning is true from startScanning until stopScanning. mConnectActive makes connect refuse
	 * an overlapping attempt; it is cleared after the post-connect delay, on a GATT disconnect and
	 * on the DISCONNECTED or REBOOTING status. mManualDisconnect stays true for 2 s after
	 * manualDisconnect.
	 */
	private boolean mScanning = false,
					mConnectActive = false,
					mManualDisconnect = false;
	
	/**
	 * Scan callback for the pre-Lollipop API; results go through the same deviceFound path as
	 * BleScanCallback.
	 */
	private final BluetoothAdapter.LeScanCallback mDeviceFoundCallback =
			new BluetoothAdapter.LeScanCallback() {
				@Override
				public synchronized void onLeScan(final BluetoothDevice device, int rssi,
										  byte[] scanRecord) {
					deviceFound(device);
				}
			};
	
	/** Handles a device found while scanning */
	public void deviceFound(final BluetoothDevice device) {
		Log.i(TAG, "mDeviceFoundCallback BLE device found: " + device.getName() + "; MAC " + device.getAddress());
		
		// Entries without a name or address are dropped, because the prefix match and the
		// foundDevices key both need the name.
		if(device.getName() == null || device.getAddress() == null) {
			return;
		}
		
		//Compares the first few characters of the string to the compare string
		boolean match = false;
		// regionMatches with ignoreCase false compares the first name.length() characters exactly.
		// For example, prefix "AB" matches "AB-7" but not "ab-7" and not "A".
		for(String name : MBP_STRUCTS.PROGRAMMERTYPE_NAMES) {
			if(device.getName().regionMatches(false, 0, name, 0, name.length())) {
				Log.d(TAG, "match success");
				match = true;
				break;
			}
		}
		if(!match) {
			Log.d(TAG, "match failed");
			return;
		}
						
		// While rebooting, scan results are only used to reconnect to the address used before.
		// Other devices are ignored and foundDevices is left unchanged.
		if(mStatus == STATE_REBOOTING) {
			if(device.getAddress().equals(mDeviceAddress)) {
				if(!mConnectActive) {	//Keep trying to reconnect
					Log.d(TAG, "Rebooting, connecting to previously connected device " + device.getName());
					connect(mDeviceAddress);
				} else {
					Log.d(TAG, "Rebooting, but mConnectActive == true");
				}
			} else {
				Log.d(TAG, "Rebooting, but address doesn't match. Prev = " + mDeviceAddress + ", New = " + device.getAddress());
			}
		} else {
			/* Only 1 programmer of the same name is kept in the list */
			if(foundDevices.containsKey(device.getName())) {
				// BluetoothDevice.equals compares addresses. A new address under a known name
				// replaces the entry without sending ACTION_DEVICE_FOUND again.
				if(!device.equals(foundDevices.get(device.getName()))) {
					Log.d(TAG, "Device already exists, updating");
					foundDevices.remove(device.getName());
					foundDevices.put(device.getName(), device);
				}
			} else {
				foundDevices.put(device.getName(), device);
				
				// The broadcast is sent only the first time a name appears in the current scan.
				MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_DEVICE_FOUND);
			}
		}
	}
	public boolean isManualDisconnect() {return mManualDisconnect;}
	public synchronized String getAddress() {return mDeviceAddress;}
	/**
	 * On API 21 and later the link is completed by onMtuChanged once the requestMtu(BT_MAX_MTU)
	 * exchange finishes. If the request is refused, or the API is older, the connection completes
	 * here with the current BT_MTU.
	 */
	public synchronized void setMtu() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(!mBluetoothGatt.requestMtu(BT_MAX_MTU)) {
				Log.e(TAG, "Unable to set the MTU, connecting without");
				setStatus(STATE_CONNECTED);
				stopConnectTimeout();
			}
		} else {
			setStatus(STATE_CONNECTED);
			stopConnectTimeout();
		}
	}

	
	/** Receiver that triggers on an ACL disconnection */
	private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
	    @Override
	    public synchronized void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(action == null) {
	            return;
	        }
	        
	    	if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
	    		Log.d(TAG, "Bluetooth Disconnection");
	    		
	    		if(mBtQueue != null) {
		    		// The decision runs 100 ms later on mBtQueue and reads the status and
		    		// connectTrials at that time, not at the moment of the broadcast.
		    		mBtQueue.schedule(new TimerTask() {
						@Override
						public void run() {
							// A scan started while connecting owns the link, so the disconnection
							// is ignored.
							if(mScanning && (getStatus() == STATE_CONNECTING)) {
								Log.d(TAG, "started scanning since we last disconnected");
							} else {
								// Retry path. manualDisconnect calls reset(false), which tears
								// down the link without changing the status.
								// setStatus(STATE_CONNECTING) clears connectTrials only if the
								// status really changes, so it either restarts at 0 or, if already
								// CONNECTING, counts one more trial. Example: trials 1 while
								// CONNECTING becomes 2 before connect.
								if(isConnecting()) {
									Log.w(TAG, "But still connecting... do nothing");
									manualDisconnect();
									setStatus(STATE_CONNECTING);
									if(connectTrials == CONNECT_TRIALS_INVALID) {
										connectTrials = 0;
									} else {
										connectTrials++;
									}
									connect(mDeviceAddress);
								} else if (getStatus() == STATE_REBOOTING) {
									//Do nothing because we just want to reconnect
								} else {	//This is an unexpected disconnection. End connection activity.
									// reset(true) ends in STATE_DISCONNECTED and sends its
									// broadcast.
									reset(true);
								}
							}			 
						}
		    		}, 100);
	    		}
	        }
	    }
	};
	
	/** Number of connect attempts made, CONNECT_TRIALS_INVALID when not connecting */
	int connectTrials = CONNECT_TRIALS_INVALID;
	/** Number of times to re-attempt connection */
	private static final int CONNECT_TRIALS_MAX = 3;
	/**
	 * Marks that no connection attempt is being counted. isConnecting and getConnectTimeout both
	 * test for it.
	 */
	static final int CONNECT_TRIALS_INVALID = -1;
	/**
	 * Number of write attempts per packet in transmit before the packets are dropped and the whole
	 * message is sent again.
	 */
	final int TRANSMIT_TRIES = 2;
	/** Timeout until giving up trying to bond */
	public final static int BOND_CONNECT_TIMEOUT = 60,
	/** Timeout until giving up trying to connect */
							CONNECT_TIMEOUT = 10000;
	
	/**
	 * Every task made by getConnectTimeout is added here, so stopConnectTimeout can cancel all
	 * pending ones. Cancelling does not stop a task that is already running.
	 */
	ArrayList<TimerTask> futureConnectTimeouts = new ArrayList<>();
	
	
	public static final int REQUEST_ENABLE_BT = 1;
	
	/* Constants */
	private static final int BT_QUEUE_DELAY = 10;
	/**
	 * Instance initializer. startScanning posts this runnable on mScanHandler and stopScanning
	 * removes it. When it fires it stops the scan and broadcasts ACTION_SCAN_COMPLETE.
	 */
	Runnable mScanTimeout; {
		mScanTimeout = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Scan timeout");
				stopScanning();
				MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_SCAN_COMPLETE);
			}
		};
	}

	/* BLE Timers */
	private boolean mBtResetting = false;
	/**
	 * isBusy is true while the packets of the head message are in flight. writeComplete is set
	 * false before each packet write and true by onCharacteristicWrite, which ends the wait loop
	 * in transmit.
	 */
	private boolean	isBusy = false,
					writeComplete = true;
	/**
	 * unsentMsgs is a FIFO of whole messages; its head is removed only after its last packet is
	 * acknowledged. packets holds the head message cut into chunks; its head is the chunk being
	 * written.
	 */
	final private ArrayList<ByteBuffer> unsentMsgs = new ArrayList<>(),
								packets = new ArrayList<>();
	/**
	 * Each Timer runs its tasks one at a time on its own daemon thread. Long tasks, such as the
	 * wait loop in transmit or the 2 s sleep in getConnectTimeout, hold back everything else
	 * queued on mBtQueue.
	 */
	private Timer mBtQueue = new Timer(true),
				  mGattQueue = new Timer(true);
	
	/** Implements callback methods for GATT events that the app cares about.  For example,
	 * connection change and services discovered. */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if(mBluetoothDevice != null) {
				Log.d(TAG, "onConnectionStateChange newState = " + newState + ", status = " + status + ", bondState = " + mBluetoothDevice.getBondState());
			} else {
				Log.d(TAG, "onConnectionStateChange newState = " + newState + ", status = " + status + ", bondState = null");
			}
			// Saved for the bond receiver, which checks it when bonding fails.
			mLastStateChangeStatus = status;
			
			switch(newState) {
				case BluetoothProfile.STATE_CONNECTED:
					if (getStatus() == STATE_CONNECTED) {
						Log.i(TAG, "Not attempting to start service discovery, connecting anyways");
					}
					Log.i(TAG, "Attempting to start service discovery");
					// Service discovery is started by the getConnectTimeout task. If the device is
					// not bonded yet, nothing is scheduled here; the bond receiver schedules that
					// task once the bond completes.
					if((mBluetoothDevice == null) || mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						mBtQueue.schedule(getConnectTimeout(), BT_QUEUE_DELAY);	//Setup Connection
					} else {
						Log.e(TAG, "Not yet bonded, returning...");
					}
					break;
				case BluetoothProfile.STATE_CONNECTING:
					Log.e(TAG, "BluetoothProfile.STATE_CONNECTING");
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					Log.e(TAG, "BluetoothProfile.STATE_DISCONNECTING");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					Log.i(TAG, "Disconnected from GATT server, status = " + status + " wait for the acl disconnect");
					mConnectActive = false;
					// A clean disconnect, or one from an established link, is left to the ACL
					// receiver.
					if((status == BluetoothGatt.GATT_SUCCESS) || (getStatus() == STATE_CONNECTED)) {
						Log.d(TAG, "Disconnected with no error...");
					} else {
						// This status ends all retries: connectTrials becomes invalid, the cache
						// is refreshed, reset moves to DISCONNECTED, and clients are told the
						// device cannot connect.
						if(status == 19) {
							connectTrials = CONNECT_TRIALS_INVALID;
							unpair();
							manualDisconnect(true);
							MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
						} else if(status == 22) {
							unpair();
							if(connectTrials >= CONNECT_TRIALS_MAX) {
								Log.w(TAG, "22 error");
								MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
								reset(true);
							}
						} else if(status == 61) {
							Log.w(TAG, "Status error " + status + ", RECONNECTING");
							BusyScreen.update("Error connecting, retrying...", 30);
							unpair();
						} else {
						 Log.w(TAG, "Status error " + status + ", RETRYING");
						}
					}
					break;
			}
		}

		@Override
		public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered");
			// On success, discovery continues through getSupportedServices to the notification
			// setup. On any failure the link is reset and an error is shown. Status 129 also stops
			// counting trials.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				getSupportedServices();
			} else {
				Log.e(TAG, "onServicesDiscovered received: " + status);
				if(status == 129) {
					connectTrials = CONNECT_TRIALS_INVALID;
				}
				MBP_STRUCTS.SendError(getApplicationContext(),
						"Bluetooth Error",
						"Please reboot the programmer and try again.");
				reset(true);
			}
		}
		
		@Override
		public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch,
										  int status) {
			Log.d(TAG, "onCharacteristicRead");
			// A read result is handled by the same code as an incoming notification; a failed read
			// ends the connection.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				getCharacteristicValue(ch);
			} else {
				reset(true);
			}
		}
		
		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch,
									   int status) {
			
			// An acknowledged write removes the packet at the head. The next packet is scheduled
			// in a new transmit task 10 ms later. After the last packet, the message is dropped
			// from unsentMsgs, sendTries and isBusy are cleared, and the next queued message
			// starts.
			if(status == BluetoothGatt.GATT_SUCCESS) {
				if(packets.size() > 0) {
					packets.remove(0);
					
					/* Transmit the next packet or finish the message */
					if(packets.size() > 0) {
						mBtQueue.schedule(transmit(), 10);
					} else {
						sendTries = 0;
						isBusy = false;
						unsentMsgs.remove(0);
						
						if(unsentMsgs.size() > 0) {
							send();
						}
					}
				} else {
					// An acknowledgement with no packets queued, for example after reset cleared
					// them, is only logged.
					Log.d(TAG, "onCharacteristicWrite failure 1, status = " + status);
				}
				
			} else {
				Log.d(TAG, "onCharacteristicWrite failure 2, status = " + status);
			}
			// Set in every case, so the wait loop in transmit always ends once the stack answers,
			// even when the write failed.
			writeComplete = true;
		}
		
		@Override
		public synchronized void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onReliableWriteCompleted");
			if(status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "Reliable write success");
			} else {
				Log.i(TAG, "Reliable write failed");
			}
		}
		
		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
			// Values that arrive while the status is not CONNECTED, including during setup, are
			// dropped. Read results come through onCharacteristicRead and are not gated this way.
			if (getStatus() == STATE_CONNECTED) {
				getCharacteristicValue(ch);
			} else {	//Data left over after disconnecting is not processed
				Log.w(TAG, "not connected, trashing packet");
			}
		}

		@Override
		public synchronized void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite, status = " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "GATT_SUCCESS!");
				if (BleDefinedUUIDs.Characteristic.SPP_OVER_BLE.equals(descriptor.getCharacteristic().getUuid())) {
					Log.d(TAG, "Wrote SPP_OVER_BLE_Descriptor");

					if (BleDefinedUUIDs.Descriptor.CHAR_CLIENT_CONFIG.equals(descriptor.getUuid())) {
						/* Notifications are set up, the MTU is requested next */
						if (mBluetoothDevice != null) {
							if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
								mBtQueue.schedule(new TimerTask() {
									@Override
									public void run() {
										setMtu();
									}
								}, 200);
							} else {
								Log.e(TAG, "mBluetoothDevice not Bonded");
								unpair();
								connect(mDeviceAddress);
							}
						} else{
							Log.e(TAG, "mBluetoothDevice == null");
							reset(true);
						}
					} else {
						Log.e(TAG, "can not find CHAR_CLIENT_CONFIG descriptor");
						reset(true);
					}
				} else {
					Log.e(TAG, "can not find SPP_OVER_BLE characteristic");
					reset(true);
				}
			} else if(status == 133) {
				Log.e(TAG, "Error 133");
				connect(mDeviceAddress);
			} else {
				Log.e(TAG, "GATT_OTHER_ERROR " + status);
				reset(true);
			}
		}
		
		@Override
		public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

		@Override
		public synchronized void onMtuChanged(BluetoothGatt gatt, int MTU, int status) {
			Log.i(TAG, "onMtuChanged to " + MTU + " with status " + status);

			if (status == 0) {
				BT_MTU = MTU - 3;
				Log.i(TAG, "New BT_MTU = " + BT_MTU);
			}
			// setStatus(STATE_CONNECTED) starts mMbp.InitialReadTask and broadcasts
			// ACTION_GATT_CONNECTED; stopConnectTimeout then cancels any pending retry.
			setStatus(STATE_CONNECTED);
			stopConnectTimeout();
		}
	};

	/**
	 * Returns a new task that is already registered in futureConnectTimeouts. When it runs, it
	 * cancels the other pending timeouts, then either retries or gives up. It retries only if a
	 * device is set and connectTrials is between 0 and CONNECT_TRIALS_MAX - 1.
	 */
	private synchronized TimerTask getConnectTimeout() {
		TimerTask tt = new TimerTask() {

			@Override
			public void run() {
				Log.w(TAG, "Connect attempt timeout, trials = " + connectTrials);
				stopConnectTimeout();
				if((mBluetoothDevice != null) && (connectTrials != CONNECT_TRIALS_INVALID) && (connectTrials < CONNECT_TRIALS_MAX)) {
					if(mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
						Log.i(TAG, "Start Service Discovery");
			
						// Discovery goes through two 10 ms hops on mGattQueue, so the GATT call is
						// made on that thread after any GATT work already queued there.
						mGattQueue.schedule(new TimerTask() {
							@Override
							public void run() {
								Log.d(TAG, "startServicesDiscovery");

								if (mBluetoothGatt != null) {
									mGattQueue.schedule(new TimerTask() {
										@Override
										public void run() {
											mBluetoothGatt.discoverServices();
										}
									}, BT_QUEUE_DELAY);
								} else {
									Log.e(TAG, "mBluetoothGatt is null, cannot start service discovery, connect instead");
									connect(mDeviceAddress);
								}
							}
						}, BT_QUEUE_DELAY);
						
					}
					// This blocks the mBtQueue thread for 2 s, delaying every send and connect
					// task queued behind it.
					SystemClock.sleep(2000);
		
					//The timeout expired but maybe something happened right before and we actually connected
					if(connectTrials == CONNECT_TRIALS_INVALID) {
						return;
					}
					
					// If the link is still not up, a new timeout is armed and a trial is counted.
					// Example: trials 0, bonded device, 2 s later still connecting gives trials 1
					// with the next timeout in CONNECT_TIMEOUT ms. Once trials reach 3, the next
					// run takes the failure branch.
					if(isConnecting() && !isConnected()) {
						startConnectTimeout();
						connectTrials++;
						// After a retry, a BOND_NONE that follows BONDING is treated as a real
						// bonding failure by the bond receiver.
						mInstaBond = false;
					}
				} else {
					Log.i(TAG, "connect Timeout trials exceeded, " + connectTrials);
					// Gives up: clients get ACTION_GATT_DEVICE_UNABLE_TO_CONNECT, and reset(true)
					// moves to DISCONNECTED.
					MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
					reset(true);
				}
			}
		};

		futureConnectTimeouts.add(tt);
		return tt;
	}

	/**
	 * Compared byte for byte with the model number or firmware revision value. A match raises
	 * BT_MAX_MTU to 247 for the later MTU request.
	 */
	static private final byte[] ninaHex = "NINA-B1".getBytes();

	/**
	 * Does not remove the bond. Only when the device is on the adapter's bonded list under the
	 * same name does it refresh the GATT cache through refreshDeviceCache.
	 */
	public synchronized void unpair() {
		if(previouslyBonded()) {
			try {
				refreshDeviceCache();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

    @Override
    public synchronized IBinder onBind(Intent intent) {
        // Returns the LocalBinder, which gives clients in the same process direct access to this
        // service.
        return mBinder;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
	@Override
    public synchronized void onCreate() {
    	// mMbp must exist before initialize and before any reset, because reset calls mMbp.reset.
    	super.onCreate();
		Log.d(TAG, "onCreate()");
    	
    	/* Construct the Mbp to get in the RxParse loop */
    	mMbp = new Mbp(this);
    	
    	initialize();

		/* Setup a receiver to receive ACL disconnections */
		registerReceiver(mConnectionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    @Override
    public synchronized void onDestroy() {
    	// The bonding receiver is only registered while a bond is pending, so unregistering it may
    	// throw IllegalArgumentException, which is caught here.
    	super.onDestroy();
    	
    	unregisterReceiver(mConnectionReceiver);
    	try {
    		unregisterReceiver(mBondingBroadcastReceiver);
    	} catch(IllegalArgumentException e) {
    		Log.d(TAG, "mBondingReceiver not registered." );
    	}
		// The link, the scan and the queues end with the service
		stopScanning();
		// reset(false) closes the GATT without a status broadcast. Because reset creates new
		// timers, they can only be cancelled after it returns, as the next two lines do.
		reset(false);
		mBtQueue.cancel();
		mGattQueue.cancel();
		Log.d(TAG, "onDestroy");
    }

	/** Updates mBluetoothGattServices and inspects the characteristics of each service */
	public synchronized void getSupportedServices() {
		// Clear out the mBluetoothGattServices
		if(mBluetoothGattServices != null && mBluetoothGattServices.size() > 0) {
			mBluetoothGattServices.clear();
		}
		
		// Store away a copy of the mBluetoothGattServices from Gatt
		final BluetoothGatt gatt = mBluetoothGatt;
		// Uses mBluetoothGatt directly; this is called from onServicesDiscovered, where the GATT
		// is set.
		mBluetoothGattServices = gatt.getServices();
		
		if(mBluetoothGattServices == null) return;
		// Each service is searched. The SPP characteristic gets indications enabled, and a model
		// number characteristic gets a read.
		for (BluetoothGattService gattService : mBluetoothGattServices) {
			getCharacteristicsForService(gattService);
		}
	}

	/** Enables notification on the SPP over BLE characteristic and reads the model number
	 * if the service has them. */
	public synchronized void getCharacteristicsForService(BluetoothGattService service) {
		Log.d(TAG, "getCharacteristicsForService()");
		if (service == null) {
			Log.e(TAG, "getCharacteristicsForService(), service == null");
			return;
		}

		List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
		for(BluetoothGattCharacteristic ch : chars) {
			// When several services carry the SPP characteristic, the last one found is kept in
			// sppOverBleChar.
			if(ch.getUuid().equals(BleDefinedUUIDs.Characteristic.SPP_OVER_BLE)) {
				Log.i(TAG, "SPP_OVER_BLE characteristic found");
				sppOverBleChar = ch;
				ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				// BT_MAX_MTU is set back to 160 in this loop, while the model number read answers
				// later, so a 247 from that read still holds. The read is queued with a 10 ms
				// delay and the descriptor write with 500 ms, so the model read normally completes
				// before setMtu runs.
				BT_MAX_MTU = 160;

				/* Enable the Notification to allow receiving msgs */
				setCharacteristicNotification(sppOverBleChar, true);
			} else {
				if(ch.getUuid().equals(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING)) {
					// Only the model number is read here; a firmware revision value reaches
					// getCharacteristicValue only if it is read or notified elsewhere.
					readCharacteristic(ch);
					Log.i(TAG, "Found Model Number");
				}
			}
		}
	}

	/** Processes the value of a characteristic that has been read or updated.
	 *
	 * @param ch
	 *            The characteristic whose value has been read or that has been updated.
	 */
	public synchronized void getCharacteristicValue(BluetoothGattCharacteristic ch) {
		// The three guards drop values that arrive after reset has cleared the GATT or before the
		// adapter exists.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "mBluetoothAdapter == null");
			return;
		}

		if (mBluetoothGatt == null) {
			Log.e(TAG, "mBluetoothGatt == null");
			return;
		}

		if (ch == null){
			Log.e(TAG, "ch == null");
			return;
		}

		final byte[] data = ch.getValue();

		// Logs the length as two digits, then the bytes as hex.
		Log.d(TAG, String.format(Locale.ENGLISH, "\t%02d", data.length) + "\t<-- " + MBP_STRUCTS.toHexString(ByteBuffer.wrap(data)));
		UUID cUUID = ch.getUuid();	// get the characteristic UUID
		if (cUUID.equals(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING) || (cUUID.equals(BleDefinedUUIDs.Characteristic.FIRMWARE_REVISION_STRING))) {	// Model Number String, Firmware Revision String
			// Arrays.equals needs the same length and bytes, so a value with extra trailing bytes
			// does not match.
			if (Arrays.equals(data, ninaHex)) {
				Log.d(TAG, "Found NINA-B1");
				BT_MAX_MTU = 247;
			}

			Log.d(TAG, "Found model or firmware string" + cUUID.toString());
		} else if (cUUID.equals(BleDefinedUUIDs.Characteristic.BATTERY_LEVEL)) {		// Battery string
			Log.d(TAG, "Found battery string" + cUUID.toString());
		} else if (cUUID.equals(BleDefinedUUIDs.Characteristic.SPP_OVER_BLE)
				) {
			// Each SPP chunk is passed to mMbp as a stream. A CRC error reported by RxProcess ends
			// the connection with status DISCONNECTED.
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			//SPP Rx
			if(mMbp.RxProcess(in) == Mbp.MbpError.CrcError) {
				reset(true);
			}
		} else {
			Log.d(TAG, "Characteristic for unknown uuid " + cUUID.toString());
		}
	}
	
	/** Initializes a reference to the local Bluetooth adapter. 
	 * 
	 * @return Return true if the initialization is successful. */
	private synchronized boolean initialize() {
		Log.d(TAG, "initialize");
		
		// For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
		if(mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if(mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		// onCreate ignores the result, so mBluetoothAdapter can stay null; the connect, read,
		// write and notification tasks check for that.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if(mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		return true;
	}
	

	/** Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param seconds
	 * 			 The seconds to wait before starting the connection.
	 * 
	 * @param address
	 *			 The device address of the destination device.
	 *
	 * The connection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback. */

	public synchronized void connect(final String address) {
		// Uses a 2 second delay before the attempt.
		connect(address, 2);
	}

	/**
	 * If no attempt is active, this stops scanning, starts counting at trial 0 if counting was
	 * off, and gives up at exactly CONNECT_TRIALS_MAX. Otherwise it resets the link and schedules
	 * f after seconds * 1000 + 10 ms, so connect(address) runs f at 2010 ms. While an attempt is
	 * active, the call is only logged.
	 */
	public synchronized void connect(final String address, final int seconds) {
		TimerTask f = new TimerTask() {
			@Override
			public void run() {
				Log.i(TAG, "Connecting to " + address);
				if(mBluetoothAdapter == null || address == null) {
					Log.w(TAG, "BluetoothAdapter not initialized or unspecified address");
					return;
				}
				
				// Previously connected device. Try to reconnect
				final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				if(device == null) {
					Log.w(TAG, "Device not found.  Unable to connect.");
					return;
				}

				mBluetoothDevice = device;
				BusyScreen.update("Connecting to " + device.getName() + "...", 10);

				/* Determine the programmer type from the device name */
				for(int i = 0; i < MBP_STRUCTS.PROGRAMMERTYPE_NAMES.length; i++) {
					if(device.getName().regionMatches(false, 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[i], 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[i].length())) {
						programmerType = i;
						break;
					}
				}
	
				/* We want to directly connect to the device, so we are setting the autoConnect
				 * parameter to false. */

				mGattQueue.schedule(new TimerTask() {
					@Override
					public void run() {
						if (mBluetoothDevice == null) return;

						mBluetoothGatt = mBluetoothDevice.connectGatt(getApplicationContext(), false, mGattCallback);
						Log.d(TAG, "mBluetoothGatt set to " + mBluetoothGatt);
						if(mBluetoothGatt == null) {
							Log.e(TAG, "unable to connect to Gatt server, mBluetoothGatt = null");
						} else {
							Log.d(TAG, "mBluetoothGatt connected");
						}
						mDeviceAddress = address;
						mDeviceName = mBluetoothDevice.getName();

						// mInstaBond marks a device that was not bonded when the connection began.
						// It makes startConnectTimeout run at once instead of after 5 s, and tells
						// the bond receiver to tolerate one BONDING to NONE change.
						if(mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
							mInstaBond = true;
						}

						// After the delay, the bonding or timeout logic is armed if the attempt is
						// still counted, and mConnectActive is cleared so a later connect can run.
						mBtQueue.schedule(new TimerTask() {
							@Override
							public void run() {
								if(isConnecting()) {
									startConnectTimeout();
								}
								mConnectActive = false;
							}
						}, mInstaBond ? 0 : 5000);

						Log.i(TAG, "instaBond = " + mInstaBond);
					}
				}, BT_QUEUE_DELAY);
			}
		};

		if(!mConnectActive) {
			stopScanning();
			if(connectTrials == CONNECT_TRIALS_INVALID) {
				connectTrials = 0;
			}

			// Tested for equality, because the counter only grows one step at a time from 0.
			if(connectTrials == CONNECT_TRIALS_MAX) {
				reset(true);
				MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
				return;
			}

			// manualDisconnect calls reset, which replaces mBtQueue. f must be scheduled on the
			// new timer afterwards, or it could be dropped with the old one.
			manualDisconnect();
			mBtQueue.schedule(f, seconds * 1000 + BT_QUEUE_DELAY);
			mConnectActive = true;
		} else {
			Log.e(TAG, "Already connecting unable to start a new connection");
		}
	}
	
	public synchronized boolean isConnected() { //Allow to get status from outside service
		// The status only becomes STATE_CONNECTED through setMtu or onMtuChanged, so true means
		// the MTU step is done.
		return getStatus() == STATE_CONNECTED;
	}

	/**
	 * Cleared again by getConnectTimeout after a retry.
	 */
	private boolean mInstaBond = false;

	/**
	 * Does nothing unless an attempt is in progress and not yet connected. An unbonded device
	 * registers the bond receiver, starts bonding and gets a 60 s timeout. A device still bonding
	 * gets the receiver and a 10 s timeout. A bonded device gets a 10 s timeout whose task starts
	 * discovery.
	 */
	protected synchronized void startConnectTimeout() {
		if(mBluetoothDevice == null) return;
		if(!isConnecting() || isConnected()) return;

		Log.d(TAG, "startConnectTimeout(), bondState = " + mBluetoothDevice.getBondState());
		BusyScreen.update("Connecting to " + mDeviceName + "...", 62);
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		switch(mBluetoothDevice.getBondState()) {
			case BluetoothDevice.BOND_NONE:
				registerReceiver(mBondingBroadcastReceiver, intentFilter);
				Log.e(TAG, "Device create bond " + mBluetoothDevice.createBond());
				// BOND_CONNECT_TIMEOUT is in seconds, the delay in milliseconds
				mBtQueue.schedule(getConnectTimeout(), BOND_CONNECT_TIMEOUT * 1000);
				break;
			case BluetoothDevice.BOND_BONDING:
				registerReceiver(mBondingBroadcastReceiver, intentFilter);
				Log.i(TAG, "Still bonding, lets let that finish...");
				mBtQueue.schedule(getConnectTimeout(), CONNECT_TIMEOUT);
				break;
			case BluetoothDevice.BOND_BONDED:
				mBtQueue.schedule(getConnectTimeout(), CONNECT_TIMEOUT);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Always returns true. Running tasks keep running; only pending ones are cancelled.
	 */
	protected synchronized boolean stopConnectTimeout() {
		Log.d(TAG, "stopConnectTimeout()");
		for(TimerTask tt : futureConnectTimeouts) {
			tt.cancel();
		}
		futureConnectTimeouts.clear();
		return true;
	}
	
	/** Receiver that triggers on bond state changes */
	private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
		// Bond changes for every device arrive here; the code does not compare bondingDevice with
		// mBluetoothDevice.
		@Override
		public synchronized void onReceive(Context context, final Intent intent) {
			BluetoothDevice bondingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			int toState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			Log.i(TAG, "Bond state changed for: " + bondingDevice.getAddress() + " new state: " + toState + " previous: " + prevState);

			if(toState == BluetoothDevice.BOND_NONE) {
				Log.d(TAG, "Device is not bonded");

				// Returning here leaves the receiver registered, so the bonding outcome that
				// follows is still handled.
				if((prevState == BluetoothDevice.BOND_BONDING) && mInstaBond) {
					Log.d(TAG, "Bonding has not really failed, hopefully...");
					return;
				}

				unregisterReceiver(mBondingBroadcastReceiver);

				// A bonding failure ends the attempt: the link is reset to DISCONNECTED, counting
				// stops, and clients get ACTION_GATT_DEVICE_UNABLE_TO_CONNECT. The one exception
				// is when the last GATT status was 8.
				if (prevState == BluetoothDevice.BOND_BONDING) {
					if (mLastStateChangeStatus == 8) {
						return;
					}
					manualDisconnect(true);
					connectTrials = CONNECT_TRIALS_INVALID;
					MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
				}
			} else if(toState == BluetoothDevice.BOND_BONDING) {
				Log.d(TAG, "Device is bonding");
			} else if(toState == BluetoothDevice.BOND_BONDED) {	// We are bonded, let the connection process continue...
				Log.d(TAG, "Device now bonded");
				unregisterReceiver(mBondingBroadcastReceiver);

				// getConnectTimeout only retries while connectTrials is below the maximum, so a
				// count of 3 drops to 2 to allow one discovery after the bond.
				if(connectTrials == CONNECT_TRIALS_MAX) {	//Allow us to connect once more
					connectTrials--;
					Log.d(TAG, "Allowing one more connectTrial = " + connectTrials);
				}

				// Continues the connection with a timeout task scheduled at once, which starts
				// service discovery.
				mBtQueue.schedule(getConnectTimeout(), BT_QUEUE_DELAY);
			} else {
				Log.d(TAG, "Unknown bondState = " + toState);
			}
		}
	};

	/**
	 * Last status passed to onConnectionStateChange; 0 until the first callback.
	 */
	private int mLastStateChangeStatus = 0;
	
	/**
	 * True only if a bonded device matches mBluetoothDevice in both address and name; false when
	 * no device is set.
	 */
	private synchronized boolean previouslyBonded() {
		for (BluetoothDevice checkDevice : mBluetoothAdapter.getBondedDevices()) {
			if((mBluetoothDevice != null) && checkDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
				if(checkDevice.getName().equals(mBluetoothDevice.getName())) {
					Log.i(TAG, "Device " + mBluetoothDevice.getName() + " is currently on the bonded list");
					return true;
				}
			}
		}
		Log.w(TAG, "Device is NOT currently on the bonded list");
		return false;
	}
	
    /**
     * Resets the link without changing the status.
     */
    public synchronized void manualDisconnect() {
    	manualDisconnect(false);
    }
    
    /**
     * mManualDisconnect stays true for 2 s on a new Timer, and status broadcasts in that window
     * carry suppressBroadcast = 1. The argument is passed as reset's force, so true moves the
     * status to DISCONNECTED.
     */
    public synchronized void manualDisconnect(boolean delayedNotification) {
    	mManualDisconnect = true;
		Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mManualDisconnect = false;
			}
    	}, 2000);
    	
    	reset(delayedNotification);
    }

	/* Clears the queues and the connection and creates a clean BT environment */
	private synchronized void reset(boolean force) {
		// synchronized is reentrant, so this flag is what stops a nested reset on the same thread,
		// for example through setStatus or mMbp.reset.
		if(mBtResetting) return;
		Log.d(TAG, "reset(), force = " + force + ", manual = " + mManualDisconnect);
		
    	mBtResetting = true;
    	
		// While rebooting, the old mBtQueue is not cancelled, so a reconnect already scheduled on
		// it still runs; the field is replaced by a new timer either way.
		if(mStatus != STATE_REBOOTING && (mBtQueue != null)) {
			mBtQueue.cancel();
			mBtQueue = null;
		}

		if (mBluetoothGatt != null) {
			Log.d(TAG, "Closing down gatt server");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

		mBtQueue = new Timer(true);
		// After cancel, a Timer refuses new tasks, so both queues are recreated for later schedule
		// calls.
		mGattQueue.cancel();
		mGattQueue.purge();
		mGattQueue = new Timer(true);
		
		// Queued messages and packets in flight are dropped, and the send state is cleared so the
		// next message starts fresh.
		packets.clear();
		unsentMsgs.clear();
		isBusy = false;

		sendTries = 0;
		mMbp.reset();

		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}

		mBluetoothDevice = null;
		sppOverBleChar = null;
		mBluetoothGattServices = null;
		
		mBtResetting = false;
		// Only a forced reset changes the status. Through setStatus this also clears connectTrials
		// and, for DISCONNECTED, unsentMsgs and mConnectActive.
		if(force) {
			setStatus(STATE_DISCONNECTED);
		}
	}
		
	/** Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from. */
	public synchronized void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		// The read is issued on mGattQueue 10 ms later, and the result arrives in
		// onCharacteristicRead.
		Log.d(TAG, "readCharacteristic()");
		mGattQueue.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mBluetoothAdapter == null || mBluetoothGatt == null) {
					Log.w(TAG, "BluetoothAdapter not initialized");
					return;
				}
				
				if(!mBluetoothGatt.readCharacteristic(characteristic)) {
					Log.w(TAG, "Read characteristic failed");
				}
			}
		}, BT_QUEUE_DELAY);
	}
	
	/** Write to a given characteristic.
	 *
	 * @param ch
	 *            The characteristic to write to.
	 * @param dataToWrite
	 *            The data to write to the characteristic */
	public synchronized void writeDataToCharacteristic(final BluetoothGattCharacteristic ch, final byte[] dataToWrite) {
		// The value is set on the characteristic object and written on mGattQueue; the result
		// arrives in onCharacteristicWrite, which drives the next packet.
		mGattQueue.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mBluetoothAdapter == null || mBluetoothGatt == null || ch == null ) {
					Log.e(TAG, "mBluetoothAdapter == null || mBluetoothGatt == null || ch == null");
					return;
				}
				
				// First set the value of the characteristic.
				if(!ch.setValue(dataToWrite)) {
					Log.e(TAG, "Unable to set value for characteristic");
					return;
				}
				
				if(!mBluetoothGatt.writeCharacteristic(ch)) {
					Log.e(TAG, "Unable to writeCharacteristic");
				}
			}
		}, BT_QUEUE_DELAY);
	}
	
	/** Enables or disables notification on a give characteristic.  You will receive
	 * data from the desired characteristic only after this has been enabled.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise. */
	public synchronized void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		// Runs 500 ms later on mGattQueue. Enabling writes ENABLE_INDICATION_VALUE to the CCCD, so
		// the device sends indications; onDescriptorWrite continues the setup. A failed descriptor
		// write refreshes the cache and reconnects with a 5 s delay.
		Log.d(TAG, "setCharacteristicNotification()");

		mGattQueue.schedule(new TimerTask() {
			@Override
			public void run() {
				if(mBluetoothAdapter == null || mBluetoothGatt == null) {
					Log.w(TAG, "BluetoothAdapter not initialized");
					return;
				}

				if(!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
					Log.e(TAG, "setCharacteristicNotification failed");
				}
				
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDefinedUUIDs.Descriptor.CHAR_CLIENT_CONFIG);
				if (descriptor == null) {
					Log.e(TAG, "Unable to find CHAR_CLIENT_CONFIG descriptor");
					return;
				}

				// Enable indications on the characteristic
				descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

				// write the descriptor to the device
				boolean result = mBluetoothGatt.writeDescriptor(descriptor);
				if (result) {
					Log.i(TAG, "Set notification status of characteristic to " + enabled);
					// setValue only changes the local copy of the characteristic; nothing is sent
					// to the device here.
					sppOverBleChar.setValue(new byte[]{0x1, 0x2, 0x3, 0x4, 0x5, 0x6});

					/* We will set the MTU during onDescriptorWrite */
				} else {
					Log.e(TAG, "Set notification status of characteristic to " + enabled + " failed");

					/* Attempt to connect again */
					unpair();
					connect(mDeviceAddress, 5);
				}
			}
			
		}, 500);
	}

	/** Clear the previously paired device from our Bluetooth cache. */
	synchronized void refreshDeviceCache(){
		// BluetoothGatt.refresh is not part of the public API, so it is looked up by reflection.
		// Any failure is logged, and nothing happens when no GATT is open.
		try {
            final BluetoothGatt gatt = mBluetoothGatt;
            if (gatt == null)
                return;
            final Method refresh = gatt.getClass().getMethod("refresh");
			if((boolean) refresh.invoke(mBluetoothGatt)) {
				Log.i(TAG, "Refreshing device succeeded");
			} else {
				Log.w(TAG, "Refreshing device failed");
			}
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
	}
	
		
	/** Binder that returns this service in onServiceConnected */
	class LocalBinder extends Binder {
		/**
		 * Returns the outer service instance to a client in the same process.
		 */
		BTService getService() { return BTService.this; }
	}

	/** Returns the current status */
	public synchronized int getStatus() {return mStatus;}
	
	/**
	 * Counts attempts for the head message. It is cleared when the message completes and by reset.
	 */
	private static int sendTries = 0;

	/** Sets the current status and notifies by broadcast */
	public synchronized void setStatus(final int newValue) {
		// Setting the same status is a no-op, so no broadcast is sent and connectTrials is kept.
		if(newValue == mStatus) {
			return;
		}
		mStatus = newValue;
		
		String actionString = "";
		String newStatusString = "";
		// Every real status change stops trial counting; connect and the ACL receiver start it
		// again.
		connectTrials = CONNECT_TRIALS_INVALID;
		switch(mStatus) {
		case STATE_DISCONNECTED:
			actionString = ACTION_GATT_DISCONNECTED;
			newStatusString = "DISCONNECTED";
			unsentMsgs.clear();
			mConnectActive = false;
			break;
		case STATE_CONNECTING:
			actionString = ACTION_GATT_CONNECTING;
			newStatusString = "CONNECTING";
			break;
		case STATE_CONNECTED:
			actionString = ACTION_GATT_CONNECTED;
			newStatusString = "CONNECTED";
			
			/* Make a read task to get a little bit of extra data, then finish up initialization */
			mMbp.InitialReadTask();
			break;
		case STATE_REBOOTING:
			actionString = ACTION_GATT_REBOOTING;
			newStatusString = "REBOOTING";
			mConnectActive = false;
			break;
		default:
			break;
		}
		
		Log.i(TAG, "***  NEW STATUS - " + newStatusString + " ***");
		// Clients can read the suppressBroadcast extra to tell a change inside a manual-disconnect
		// window from an unexpected one.
		MBP_STRUCTS.SendBroadcast(getApplicationContext(), actionString, "suppressBroadcast", mManualDisconnect ? 1 : 0);
	}
	
	public synchronized void sendMessage(ByteBuffer msg) {		
		// While disconnected, the new message and all queued messages are dropped.
		if(mStatus == STATE_DISCONNECTED) {
			Log.e(TAG, "Device disconnected, cannot send packet");
			unsentMsgs.clear();
			return;
		}
		
		unsentMsgs.add(msg);
		
		send();
	}
	
	/**
	 * While a message is in flight or the queue is empty, this checks again every 10 ms on
	 * mBtQueue, so after the first call the polling keeps running until a message can go or the
	 * timer is cancelled.
	 */
	private synchronized void send() {	/* Sends the next queued message (not a packet) */
		//Wait until the other message is finished...
		if(isBusy || (unsentMsgs.size() <= 0)) {
			mBtQueue.schedule(new TimerTask() {
				@Override
				public void run() {
					send();
				}
			}, 10);
			return;
		}
		
		/* Send at most two tries to send this message */
		if(sendTries >= 2) {
			// Example: a first attempt sets sendTries to 1 and a resend sets it to 2; the next
			// call resets the link, which empties unsentMsgs, so the sendBuffer below is skipped.
			Log.e(TAG, "Too many send failures, ending the connection...");
			
			reset(true);
		}
		if(unsentMsgs.size() > 0) { 
			sendBuffer(unsentMsgs.get(0));
			sendTries++;
		}
	}
	
	/* First break the buffer into packets of at most BT_MTU bytes */
	private synchronized void sendBuffer(ByteBuffer b) {
		// A null message is removed. If more remain, send is rescheduled; otherwise the transmit
		// below runs with no packets and only logs.
		if(b == null) {
			Log.e(TAG, "tried to send null buffer");
			unsentMsgs.remove(0);
			
			if(!unsentMsgs.isEmpty()) {
				mBtQueue.schedule(new TimerTask() {
					@Override
					public void run() {
						send();
					}
				}, 10);
				return;
			}
			
		} else {
			isBusy = true;
			
			/* Make packets */
			for(int i = 0; i < b.capacity(); i += BT_MTU) {
				// Chunks are cut by capacity, not by position or limit. Example: capacity 50 with
				// BT_MTU 20 gives chunks of 20, 20 and 10 bytes.
				int curLen = (b.capacity() - i) > BT_MTU ? BT_MTU : (b.capacity() - i);	// pick segment size to send
				ByteBuffer newPacket = MBP_STRUCTS.subByteBufferOf(b, i, curLen);	// copy segment
				packets.add(newPacket);
			}
		}
		
		// Only the first packet is scheduled here; onCharacteristicWrite schedules each following
		// one.
		mBtQueue.schedule(transmit(), 10);
	}
	
	/* Send this packet for 5s then fail and abort */
	private synchronized TimerTask transmit() {

		// Writes the head packet up to TRANSMIT_TRIES times, busy-waiting up to 5 s each time for
		// writeComplete. It stops early on a disconnect. If both tries fail while still connected,
		// the packets are dropped and send starts the whole message again, which counts in
		// sendTries.
		return new TimerTask() {	
			@Override
			public void run() {
				
				if(packets.size() > 0) {
					writeComplete = false;
					ByteBuffer b = packets.get(0);
					int tries = 0;
					
					/* Check for disconnect */
					while(isConnected() && !writeComplete && (tries < TRANSMIT_TRIES)) {
						// The write passes b.array(), the whole backing array, so only
						// array-backed chunks can be sent.
						if(b != null && b.hasArray()) {
							Log.d(TAG, String.format(Locale.ENGLISH, "\t%02d", b.capacity()) + "\t--> " + MBP_STRUCTS.toHexString(b));
							writeDataToCharacteristic(sppOverBleChar, b.array());
						} else {
							Log.e(TAG, "No array found");
						}
						/* Wait 5s on each packet before timing out and transmitting on again */
						Calendar c = Calendar.getInstance();
						c.add(Calendar.MILLISECOND, 5000);

						while(!writeComplete) {
							// Check for disconnect
							if(!isConnected()) {
								tries = TRANSMIT_TRIES;
								break;
							}		
							// Timeout
							Calendar curTime = Calendar.getInstance();
							if(curTime.after(c)) {
								Log.e(TAG, "sendBuffer Timeout after 5000ms");
								// Clearing isBusy lets send start on the next message.
								isBusy = false;
								tries++;
								SystemClock.sleep(100);
								break;
							}
						}
					}
					if(tries >= TRANSMIT_TRIES) {
						packets.clear();
						
						if(isConnected()) {
							Log.e(TAG, "Failed all " + TRANSMIT_TRIES + " packet retries, resending message...");
							send();
						}
					}
				} else {
					Log.i(TAG, "No more packets.");
				}
			}
		};
	}

	public synchronized boolean isConnecting() {
		Log.i(TAG, "isConnecting() connectTrials = " + connectTrials);
		// Returns false when counting is off or used up, unless a device is set and not in the
		// middle of bonding; otherwise it returns true while not connected. Example: trials -1
		// with a bonded device gives true; trials -1 with no device gives false; trials 1 gives
		// true.
		if(((connectTrials == CONNECT_TRIALS_INVALID) || (connectTrials >= CONNECT_TRIALS_MAX)) && ((mBluetoothDevice == null) || (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING))) return false;
		return !isConnected();
	}
	
	public synchronized boolean isScanning() {
		return mScanning;
	}

	/**
	 * Also removes the pending scan timeout, so ACTION_SCAN_COMPLETE is only sent when the timeout
	 * itself ends the scan.
	 */
	public synchronized void stopScanning() {
		if(!mScanning) {
			Log.d(TAG, "Previously stopped scanning");
			return;
		}
		
		Log.d(TAG, "Stop Scanning");
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(mBleScanner != null) {
				mBleScanner.stopScan(mBleScannerCallback);
				mBleScanner = null;
				mBleScannerCallback = null;
			}
		} else {
			mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
		}
		
		mScanHandler.removeCallbacks(mScanTimeout);
		mScanning = false;
	}
	
	/**
	 * mScanning is set at once, so repeated calls return, but the scan starts 10 ms later on
	 * mBtQueue. Unless rebooting, the status moves to CONNECTING, which clears connectTrials. A
	 * timeout of 0 or less scans until stopScanning is called.
	 */
	public synchronized void startScanning(final int scanTimeOutSeconds) {
		Log.d(TAG, "startScanning = " + mScanning);
		
		if(mScanning) {
			return;
		}
		
		mScanning = true;
		mBtQueue.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.d(TAG, "Start Scanning");
				
				if(mStatus != STATE_REBOOTING) {
					setStatus(STATE_CONNECTING);
				}
				
				foundDevices.clear();
				
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        		Log.d(TAG, "Using new BLE scanner");
	            	ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
	            	
	            	mBleScannerCallback = new BleScanCallback();
	            	mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
	            	// An empty filter list reports every advertising device; deviceFound then
	            	// filters them by name prefix.
	            	mBleScanner.startScan(new ArrayList<>(), scanSettings, mBleScannerCallback);
	        	} else {
	        		Log.d(TAG, "Using old BLE scanner");
	        		mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
	        	}
				
				if(scanTimeOutSeconds > 0) {
					BusyScreen.update("Scanning...", scanTimeOutSeconds);
					mScanHandler.postDelayed(mScanTimeout, scanTimeOutSeconds*1000);
				}
			}		
		}, BT_QUEUE_DELAY);
	}

	/**
	 * Single and batch results both go through deviceFound.
	 */
	private class BleScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        	deviceFound(result.getDevice());
        }
        
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        	for(ScanResult result : results) {
        		deviceFound(result.getDevice());
        	}
        }
        
        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "BLE Scan Failed with code " + errorCode);
            
            // Disables the default Bluetooth adapter and clears mBleScanner, so a later
            // stopScanning skips stopScan.
            BluetoothAdapter.getDefaultAdapter().disable();
            mBleScanner = null;
			MBP_STRUCTS.SendError(getApplicationContext(), "Scanning failed, please try rebooting the tablet to fix this issue.");
        }
    }

}
