/*
 * Carries one connected RFCOMM socket as a line-based text link, used on both host and client. The
 * constructor opens the streams and at once writes a hello JSON line with the address it sees for
 * the peer ("your_address") and the local name ("my_name"). run() takes the peer's hello as its
 * first line and passes it to onHelloMessageReceived, then forwards each later non-empty line to
 * onMessageReceived. End of stream, an empty line or a read error is reported as
 * onDeviceDisconnected on a host or onHostDisconnected on a client, followed by cancel().
 */
package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class BluetoothConnectionThread extends Thread {

    private Bluetooth.Callback mCallback;
    private Bluetooth.MessageCallback mMessageCallback;
    private Bluetooth mBluetooth;
    private BluetoothSocket mSocket;

    private BufferedReader mInStream;
    private OutputStreamWriter mOutStream;

    /**
     * Cleared by cancel() from any thread; volatile so the read loop and the catch below see the
     * change.
     */
    private volatile boolean mRun;
    private String mAddress;

    public BluetoothConnectionThread(Bluetooth bluetooth, BluetoothSocket socket,
                                     Bluetooth.Callback callback, Bluetooth.MessageCallback messageCallback) {

        mBluetooth = bluetooth;
        mCallback = callback;
        mMessageCallback = messageCallback;
        mSocket = socket;

        if (mSocket != null) {
            mAddress = mSocket.getRemoteDevice().getAddress();
        } else {
            mCallback.onError("BluetoothConnectionThread-java", "BluetoothConnectionThread", "Socket is null");
        }

        mRun = true;

        // Get the input and output streams; both stay unset if either fails
        try {
            BufferedReader tmpIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            OutputStreamWriter tmpOut = new OutputStreamWriter(mSocket.getOutputStream());
            mInStream = tmpIn;
            mOutStream = tmpOut;
        } catch (IOException e) {

            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Connection init error";
            mCallback.onError("BluetoothConnectionThread-java", "BluetoothConnectionThread", errorMessage);
            cancel();
        }

        try {

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("hello_message", true);
            jsonObj.put("your_address", mAddress);
            jsonObj.put("my_name", mBluetooth.getName());

            // Sent before run() starts, so each side's hello is the first line the other reads; if
            // stream setup failed, mOutStream is null and nothing is sent.
            write(jsonObj.toString());

        } catch (Exception e) {

            String error = e.getMessage();
            if (error == null) error = "null";
            mCallback.onError("BluetoothConnectionThread-java", "BluetoothConnectionThread", "Hello message error | e: " + error);
        }
    }

    public void run() {

        // buffer store for the stream
        String message = null;

        // Keep listening to the InputStream while connected
        try {

            // A missing line, non-JSON text or a missing key in the peer's hello throws and is
            // handled as a read failure below.
            message = mInStream.readLine();

            JSONObject jsonObj = new JSONObject(message);

            String myAddress = jsonObj.getString("your_address");
            String fromName = jsonObj.getString("my_name");

            mMessageCallback.onHelloMessageReceived(mAddress, fromName, myAddress);

            while (mRun) {

                // Read from the InputStream
                message = mInStream.readLine();

                // An empty line is treated like end of stream (null), so writing an empty string
                // would look to the peer like a disconnect.
                if (message != null && !message.isEmpty()) {

                    // Pass the received line to the message callback
                    mMessageCallback.onMessageReceived(mAddress, message);

                } else {

                    if (mBluetooth.isHost()) {
                        mCallback.onDeviceDisconnected(mAddress);
                    } else {
                        mCallback.onHostDisconnected(mAddress);
                    }

                    cancel();
                    break;
                }
            }

            // Reached after the break, with the socket already closed by cancel().
            if (mOutStream != null) mOutStream.close();
            if (mInStream != null) mInStream.close();

        } catch (Exception e) {

            // After a deliberate cancel() mRun is false, so an exception from the interrupted read
            // ends the thread with no error or disconnect report.
            if (mRun) {

                String errorMessage = e.getMessage();
                if (errorMessage == null) errorMessage = "Connection read error";
                mCallback.onError("BluetoothConnectionThread-java", "run", errorMessage);

                if (mBluetooth.isHost()) {
                    mCallback.onDeviceDisconnected(mAddress);
                } else {
                    mCallback.onHostDisconnected(mAddress);
                }

                cancel();
            }
        }
    }

    public void cancel() {

        mCallback.onInfo("BluetoothConnectionThread-java - thread is ending");

        // Cleared before closing so that a read woken by the close is not reported as a failure.
        mRun = false;

        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {

            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Socket close error";
            mCallback.onError("BluetoothConnectionThread-java", "cancel", errorMessage);
        }
    }

    /* Call this from the main activity to send data to the remote device */
    public synchronized void write(String text) {
        try {
            // Null when stream setup failed; the text is then dropped with no report.
            if (mOutStream != null) {
                // One message per line ended by \r\n; the method is synchronized so writes from
                // different threads do not interleave within a line.
                mOutStream.write(text + "\r\n");
                mOutStream.flush();
            }
        } catch (IOException e) {

            String errorMessage = e.getMessage();
            if (errorMessage == null) errorMessage = "Connection write error";
            mCallback.onError("BluetoothConnectionThread-java", "write", errorMessage);

            // A failed write is treated as a lost link, with the same disconnect callback as a
            // failed read.
            if (mBluetooth.isHost()) {
                mCallback.onDeviceDisconnected(mAddress);
            } else {
                mCallback.onHostDisconnected(mAddress);
            }
            cancel();
        }
    }
}
