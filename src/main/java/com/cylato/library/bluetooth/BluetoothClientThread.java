/*
 * Runs the client side of one link to a host: the constructor creates an RFCOMM socket for the
 * service UUID, and run() blocks in connect() and then hands the socket to a
 * BluetoothConnectionThread. That thread calls the two handle methods here through
 * mMessageCallback, so the hello handshake and every received line are processed on the connection
 * thread. A hello that agrees with the local address reports onConnectedToHost; other lines are
 * JSON messages that are either confirmations to forward or get a confirmation sent back. cancel()
 * stops the connection thread, closes the socket and ends with onClientCancelled.
 */
package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothClientThread extends Thread {

    private Bluetooth.Callback mCallback;
    private Bluetooth.MessageCallback mMessageCallback;
    private Bluetooth mBluetooth;
    private BluetoothSocket mSocket;
    /**
     * Set only in run() after connect() succeeds; while it is null, sends fail and cancel the
     * client.
     */
    private BluetoothConnectionThread mConnectionThread;
    private String mHostAddress;

    public BluetoothClientThread(Bluetooth bluetooth, UUID uuid, BluetoothDevice device,
                                 Bluetooth.Callback callback) {

        mBluetooth = bluetooth;
        mCallback = callback;

        mHostAddress = device.getAddress();

        mMessageCallback = new Bluetooth.MessageCallback() {

            @Override
            public void onHelloMessageReceived(String fromAddress, String fromName, String myAddress) {

                handleHelloMessageReceived(fromAddress, fromName, myAddress);
            }

            @Override
            public void onMessageReceived(String fromAddress, String message) {

                handleMessageReceived(fromAddress, message);
            }
        };

        try {

            // Create the RFCOMM socket for the given service UUID
            mSocket = device.createRfcommSocketToServiceRecord(uuid);

        } catch (IOException e) {

            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client init error";
            mCallback.onError("BluetoothClientThread-java", "BluetoothClientThread", errorMessage);
            mCallback.onConnectToHostFailed(mHostAddress);
            // mSocket stays null, so a later start() makes run() return at once.
            cancel();
        }
    }

    public void run() {

        // Socket creation failed and was already reported
        if (mSocket == null) return;

        // Blocks until the host accepts or the attempt fails.
        try {
            // Connect the device through the socket
            mSocket.connect();
        } catch (IOException e) {

            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client connect error";
            mCallback.onError("BluetoothClientThread-java", "run", errorMessage);
            mCallback.onConnectToHostFailed(mHostAddress);
            cancel();
            return;
        }

        // Do work to manage the connection (in a separate thread)
        mConnectionThread = new BluetoothConnectionThread(mBluetooth, mSocket, mCallback, mMessageCallback);
        BluetoothDevice device = mSocket.getRemoteDevice();
        mConnectionThread.start();

        // Connecting, not yet connected: onConnectedToHost follows the host's hello in
        // handleHelloMessageReceived.
        mCallback.onConnectingToHost(device.getAddress(), device.getName());
    }

    /* Call this from the main activity to shutdown the connection */
    public synchronized void cancel() {

        mCallback.onInfo("BluetoothClientThread-java - thread is ending");

        // end connection thread
        if (mConnectionThread != null) {
            mConnectionThread.cancel();
            mConnectionThread = null;
        }

        // end socket
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {

            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Client socket close error";
            mCallback.onError("BluetoothClientThread-java", "cancel", errorMessage);
        }

        mCallback.onClientCancelled();
    }

    /* send message to all */
    public synchronized boolean sendMessageToAll(String message) {

        // The only connection is to the host; write() reports its own I/O failures, so this
        // returns true even if the write failed.
        if (mConnectionThread != null) {
            mConnectionThread.write(message);
            return true;
        }

        // Before run() has connected, or after cancel(), the client reports the host as gone and
        // shuts itself down.
        mCallback.onError("BluetoothClientThread-java", "sendMessageToAll", "Connection is null");
        mCallback.onHostDisconnected(mHostAddress);
        cancel();
        return false;
    }

    /* send message to participant */
    public synchronized boolean sendMessage(String toAddress, String message) {

        // toAddress is not used: the text goes over the single host connection, as in
        // sendMessageToAll.
        if (mConnectionThread != null) {
            mConnectionThread.write(message);
            return true;
        }

        mCallback.onError("BluetoothClientThread-java", "sendMessage", "Connection is null");
        mCallback.onHostDisconnected(mHostAddress);
        cancel();
        return false;
    }

    /**
     * Replies with {"message_confirmation": messageId, "to": toAddress}; messageId is -1 when the
     * received message had no id.
     */
    private void sendMessageConfirmation(String toAddress, int messageId) {

        mCallback.onInfo("BluetoothClientThread-java - sending message confirmation to: " + toAddress + ", messageId: " + messageId);

        if (mConnectionThread != null) {

            try {

                JSONObject jsonObj = new JSONObject();

                jsonObj.put("message_confirmation", messageId);
                jsonObj.put("to", toAddress);

                mConnectionThread.write(jsonObj.toString());

            } catch (Exception e) {

                String error = e.getMessage();
                if (error == null) error = "null";
                mCallback.onError("BluetoothClientThread-java", "sendMessageConfirmation", "Hello message error | e: " + error);
            }

        } else {


            mCallback.onError("BluetoothClientThread-java", "sendMessageConfirmation", "Connection is null");
            mCallback.onHostDisconnected(mHostAddress);
            cancel();
        }
    }

    private void handleHelloMessageReceived(String fromAddress, String fromName, String myAddress) {

        mCallback.onInfo("BluetoothClientThread-java - hello message received from: " + fromAddress + " - " + fromName);

        // getAddress() gives the fallback 02:00:00:00:00:00 when the adapter has no address; then
        // a non-empty address reported by the host is adopted and announced through setAddress.
        // With the fallback and an empty report, the next test compares the fallback with an empty
        // string, fails and cancels.
        if (mBluetooth.getAddress().equals("02:00:00:00:00:00") && !myAddress.isEmpty()) {

            mBluetooth.setAddress(myAddress);

        } else if (!mBluetooth.getAddress().equals(myAddress)) {

            // A known local address must equal the host's report exactly, or the client ends
            // before onConnectedToHost.
            mCallback.onError("BluetoothClientThread-java", "handleHelloMessageReceived", "Hello message wrong address | myAddress is: " + mBluetooth.getAddress() + " but received: " + myAddress);
            cancel();
            return;
        }

        mCallback.onConnectedToHost(fromAddress, fromName);
    }

    private void handleMessageReceived(String fromAddress, String message) {

        mCallback.onInfo("BluetoothClientThread-java - message received - " + message);

        int messageId = -1;
        String fromParticipantId = null;

        try {

            JSONObject jsonObj = new JSONObject(message);

            // A confirmation for a message this side sent is forwarded and not confirmed back; if
            // its "from" key is missing, getString throws past the return and the line is
            // delivered as an ordinary message with a null sender.
            if (jsonObj.has("message_confirmation")) {

                messageId = jsonObj.getInt("message_confirmation");
                fromParticipantId = jsonObj.getString("from");

                mCallback.onMessageConfirmationReceived(messageId, fromParticipantId);

                return;

            } else {

                if (jsonObj.has("id")) messageId = jsonObj.getInt("id");

                // If this key is missing or parsing fails, the sender stays null, and the message
                // is delivered but not confirmed.
                fromParticipantId = jsonObj.getString("fromParticipantId");
            }

        } catch (Exception e) {

            String error = e.getMessage();
            if (error == null) error = "null";
            mCallback.onError("BluetoothClientThread-java", "handleMessageReceived", "Json parse error | e: " + error);
        }

        // Every other line, including non-JSON text, still reaches onMessageReceived; only one
        // with fromParticipantId is confirmed, before delivery.
        if (fromParticipantId != null) sendMessageConfirmation(fromParticipantId, messageId);
        mCallback.onMessageReceived(fromParticipantId, message);
    }
}
