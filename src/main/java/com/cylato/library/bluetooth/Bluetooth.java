package com.cylato.library.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Set;
import java.util.UUID;

/**
 * Wraps the default adapter, one broadcast receiver and either a server or a client thread.
 * initialize() must run first; the last of startHost()/startClient() decides the role.
 */
public class Bluetooth {

    /* Stores the activity */
    private Activity mActivity = null;

    /* Stores request enable value */
    public static int REQUEST_ENABLE_BT = 10000;

    /* Stores request discoverable value */
    public static int REQUEST_DISCOVERABLE_BT = 10001;

    /* Stores the interface */
    private Callback mCallback = null;

    /* Stores the default Bluetooth adapter */
    private BluetoothAdapter mBluetoothAdapter = null;

    /* Stores the UUID */
    private UUID mUUID;

    /* Stores our SDP name */
    private String mSDPName;

    /* Stores the Bluetooth server thread, if we are a host */
    private BluetoothServerThread mBluetoothServerThread = null;

    /* Stores the Bluetooth client thread, if we are a client */
    private BluetoothClientThread mClientThread = null;

    /* Stores if we are a host or a client */
    private boolean mIsHost = false;

    /* Stores our Bluetooth MAC address, that will be received from the server */
    private String mMyAddress = null;

    /* Stores if our receiver is registered */
    private boolean mReceiverRegistered = false;

    /**
     * interface used to handle callbacks
     */
    public interface Callback {
        public void onError(String className, String methodName, String message);
        public void onInfo(String message);
        public void onStateChanged(int prevState, int state);
        public void onScanModeChanged(int prevMode, int mode);
        public void onConnectionStateChanged(int prevConnectionState, int connectionState);
        public void onDiscoveryStarted();
        public void onDiscoveryFinished();
        public void onDeviceFound(String address, String name);
        public void onAddressUpdated(String address);
        public void onQueryPairedDevice(String address, String name);
        public void onDeviceConnecting(String address, String name);
        public void onDeviceConnected(String address, String name);
        public void onDeviceDisconnected(String address);
        public void onServerCancelled();
        public void onConnectingToHost(String address, String name);
        public void onConnectedToHost(String address, String name);
        public void onConnectToHostFailed(String address);
        public void onHostDisconnected(String address);
        public void onClientCancelled();
        public void onMessageConfirmationReceived(int messageId, String fromAddress);
        public void onMessageReceived(String fromAddress, String message);
    }

    /**
     * interface used to handle callbacks from threads
     */
    public interface MessageCallback {
        public void onHelloMessageReceived(String fromAddress, String fromName, String myAddress);
        public void onMessageReceived(String fromAddress, String message);
    }

    /**
     * initialize function should be called before any other methods
     *
     * @param activity - activity handle
     * @param callback - interface
     * @param sdpName  - sdp name
     * @param uuid     - uuid
     */
    public void initialize(Activity activity, Callback callback, String sdpName, String uuid) {

        // Activity and callback are kept even when the callback is null. In that case the adapter
        // stays null, so isAvailable() reports false and no receiver is registered.
        mActivity = activity;
        mCallback = callback;

        if (mCallback != null) {

            mSDPName = sdpName;
            // UUID.fromString throws IllegalArgumentException for a malformed string. The UUID and
            // SDP name are shared by host and client threads.
            mUUID = UUID.fromString(uuid);
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The receiver is registered once and unregistered only while registered, because
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            registerReceiver();
        }
    }

    /* registers all our needed receivers */
    void registerReceiver() {

        // Register for broadcasts when Bluetooth state is changed
        IntentFilter intentFilter = new IntentFilter();
        // The receiver only dispatches these six actions; add a branch in onReceive for each new
        // action added here.
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        if (mActivity != null && !mReceiverRegistered) {
            mActivity.registerReceiver(mReceiver, intentFilter);
            mReceiverRegistered = true;
        }
    }

    /**
     * BroadcastReceiver for adapter and device events
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // After clear() the callback is null, so broadcasts that arrive late are dropped.
            if (mCallback == null) return;

            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is the default when the extra is missing and is passed on unchanged, so
                // callbacks must accept -1.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                mCallback.onStateChanged(prevState, state);

            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                int prevScanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, -1);
                mCallback.onScanModeChanged(prevScanMode, scanMode);

            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
                mCallback.onConnectionStateChanged(prevState, state);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mCallback.onDiscoveryStarted();

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mCallback.onDiscoveryFinished();

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Pass the address and name to the callback
                mCallback.onDeviceFound(device.getAddress(), device.getName());
            }
        }
    };

    /* call on activity onResume */
    public void onResume() {

        // Does nothing before initialize() or after clear().
        if (mActivity != null) {
            registerReceiver();
        }
    }

    /* call on activity onPause */
    public void onPause() {

        if (mActivity != null && mReceiverRegistered) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    /* call on activity onDestroy or before clear object */
    public void clear() {

        /* unregister for discovery events */
        onPause();

        /* stop discovery */
        if (isDiscovering()) cancelDiscovery();

        /* stop server thread */
        if (mBluetoothServerThread != null) cancelHost();

        /* stop client thread */
        if (mClientThread != null) cancelClient();

        /* clear data */
        mActivity = null;
        // The threads were cancelled above while the adapter was still set. They keep their own
        // callback reference, so nulling mCallback does not silence reports they still make.
        mBluetoothAdapter = null;
        mCallback = null;
    }

    /* check if this device supports Bluetooth */
    public boolean isAvailable() {

        // A null adapter means either no Bluetooth hardware or initialize() was called with a null
        // callback.
        if (mBluetoothAdapter != null) {
            return true;
        } else {
            return false;
        }
    }

    /* get state of Bluetooth */
    public int getState() {

        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.getState();
        }

        // -1 means no adapter, the same value used for missing broadcast extras.
        return -1;
    }

    /* get scan mode of Bluetooth */
    public int getScanMode() {

        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.getScanMode();
        }

        return -1;
    }

    /* check if we are in discovering mode */
    public boolean isDiscovering() {

        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            return true;
        }

        return false;
    }

    /* get address of Bluetooth - falls back to dummy address 02:00:00:00:00:00 if the adapter returns none */
    public String getAddress() {

        // Cached after the first call, so the adapter is asked at most once unless
        // setAddress(null) clears the cache.
        if (mMyAddress != null) return mMyAddress;

        // With no adapter, "" is cached rather than the dummy address, so the client's hello
        // handling does not replace it.
        String address = "";

        if (mBluetoothAdapter != null) {
            address = mBluetoothAdapter.getAddress();
        }

        // The client thread compares against this exact string to decide whether to adopt the
        // address reported by the host.
        if (address == null) address = "02:00:00:00:00:00";

        mMyAddress = address;

        return mMyAddress;
    }

    /* set Bluetooth address */
    public void setAddress(String address) {

        // Not validated. null makes the next getAddress() query the adapter again.
        mMyAddress = address;

        if (mCallback != null) {
            mCallback.onAddressUpdated(address);
        }
    }

    /* get Bluetooth name */
    public String getName() {

        String name = "";

        if (mBluetoothAdapter != null) {
            name = mBluetoothAdapter.getName();
        }

        // Never returns null. The result is sent as "my_name" in every hello message.
        if (name == null) name = "";

        return name;
    }

    /* check if we are host or client */
    public boolean isHost() {

        return mIsHost;
    }

    /* call to request to turn on Bluetooth by the system */
    public void requestEnable() {

        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The result arrives in the activity's onActivityResult with REQUEST_ENABLE_BT. The
        // request codes are public and non-final, so they can be changed to avoid clashing with
        // the app's own codes.
        mActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /* call to request to be discoverable by the system */
    public void requestDiscoverable(int durationSec) {

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, durationSec);
        mActivity.startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE_BT);
    }

    /* call to start query paired devices */
    public void queryPairedDevices() {

        if (mCallback == null) return;

        // Uses the adapter directly, so it needs a device with Bluetooth and an initialize() call
        // with a callback.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // An empty set produces no callback at all. Otherwise there is one synchronous callback
        // per bonded device.
        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {
                mCallback.onQueryPairedDevice(device.getAddress(), device.getName());
            }
        }
    }

    /* call to start discovering devices */
    public void discoverDevices() {

        // Cancelling first makes a second call restart discovery.
        if (isDiscovering()) cancelDiscovery();

        mBluetoothAdapter.startDiscovery();
    }

    /* call to cancel discovering devices */
    public void cancelDiscovery() {

        mBluetoothAdapter.cancelDiscovery();
    }

    /* call to start Bluetooth host */
    public void startHost() {

        if (mCallback == null) return;

        // Set before the thread starts, because connection threads read isHost() to choose between
        // onDeviceDisconnected and onHostDisconnected.
        mIsHost = true;

        // Cancel discovery before hosting
        if (isDiscovering()) cancelDiscovery();

        // A running host is stopped first
        if (mBluetoothServerThread != null) cancelHost();

        mBluetoothServerThread = new BluetoothServerThread(this, mBluetoothAdapter, mSDPName, mUUID, mCallback);

        // Start server thread to wait for connections
        mBluetoothServerThread.start();
    }

    /* call to stop accepting new connections from clients */
    public void stopAcceptingNewConnectionsOnHost() {

        // Stop accepting new connections
        if (mBluetoothServerThread != null) mBluetoothServerThread.closeAcceptSocket();
    }

    /* call to disconnect a client */
    public void hostCloseConnection(String address) {

        if (mBluetoothServerThread != null) mBluetoothServerThread.closeConnection(address);
    }

    /* call to stop Bluetooth host */
    public void cancelHost() {

        if (mBluetoothServerThread != null) {
            mBluetoothServerThread.cancel();
            mBluetoothServerThread = null;
        }
    }

    /* call as client to connect to host */
    public void startClient(String address) {

        if (mCallback == null) return;

        mIsHost = false;

        // Cancel discovery before connecting
        if (isDiscovering()) cancelDiscovery();

        // A running client is stopped first
        if (mClientThread != null) cancelClient();

        // getRemoteDevice throws IllegalArgumentException for a malformed address. If socket
        // creation fails, the constructor reports it and cancels before start().
        mClientThread = new BluetoothClientThread(this, mUUID, mBluetoothAdapter.getRemoteDevice(address), mCallback);

        // start the thread to connect with the given device
        mClientThread.start();
    }

    /* call to cancel this client */
    public void cancelClient() {

        if (mClientThread != null) {
            mClientThread.cancel();
            mClientThread = null;
        }
    }

    /* call to send a message to all clients - if I am a host */
    public boolean sendMessageToAll(String message) {

        // Dispatches on the role flag, not on which thread exists, so after startHost() a
        // remaining client thread is ignored.
        if (mIsHost) {

            if (mBluetoothServerThread != null) {
                return mBluetoothServerThread.sendMessageToAll(message);
            } else if (mCallback != null) {
                mCallback.onError("Bluetooth-java", "hostSendMessageToAll", "server thread is null");
            }

        } else {

            if (mClientThread != null) {
                return mClientThread.sendMessageToAll(message);
            } else if (mCallback != null) {
                mCallback.onError("Bluetooth-java", "clientSendMessageToAll", "client thread is null");
            }
        }

        // false only when the thread for the current role is missing; otherwise the thread's own
        // result is returned.
        return false;
    }

    /* call to send a message to participant */
    public boolean sendMessage(String address, String message) {

        if (mIsHost) {

            if (mBluetoothServerThread != null) {
                return mBluetoothServerThread.sendMessage(address, message);
            } else if (mCallback != null) {
                mCallback.onError("Bluetooth-java", "hostSendMessage", "server thread is null");
            }

        } else {

            if (mClientThread != null) {
                // A client has a single connection to the host; the address is passed along but
                // the client thread does not use it.
                return mClientThread.sendMessage(address, message);
            } else if (mCallback != null) {
                mCallback.onError("Bluetooth-java", "clientSendMessage", "client thread is null");
            }
        }

        return false;
    }

    /* return if we need location permission or not */
    public boolean doNeedLocationPermission() {

        // Runtime permissions start at API 23, and Activity.checkSelfPermission only exists from
        // then. The version test must stay first so the call is short-circuited on older systems.
        // Below 23 the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /* request location permission */
    public void requestLocationPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Shows the explanation dialog first when the system says a rationale is due;
            // otherwise asks directly. The result arrives in onRequestPermissionsResult with code
            // 10246.
            if (mActivity.shouldShowRequestPermissionRationale("android.permission.ACCESS_COARSE_LOCATION")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setTitle("Permission explanation").setMessage("From Android Marshmallow (version 6.0) Bluetooth needs location permission to discover other Bluetooth devices. Without this permission you won't be able to find any Bluetooth devices.").setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 10246);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel leaves the permission ungranted and makes no request.
                        dialog.dismiss();
                    }
                }).create().show();

            } else {
                mActivity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 10246);
            }
        }
    }
}
