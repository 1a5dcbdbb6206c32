/*
 * Runs one TCP connection on its own thread, exchanging newline-terminated text lines with the
 * remote end. The constructor opens the reader and writer and at once sends a JSON hello carrying
 * the address this side sees for the peer and the local name. run() expects the peer's hello as
 * its first line and passes it to the message callback. It then loops, handing each later line to
 * the message callback until the stream ends, a line is empty or a read fails. cancel() and the
 * volatile mRun flag are shared with other threads, and write() may be called from any thread
 * while run() is blocked reading.
 */
package com.cylato.library.wifip2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONObject;

public class WifiP2pConnectionThread extends Thread {

    // ----------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------
    // Variables
    // ----------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------

    private WifiP2p mWifiP2p;
    private WifiP2p.Callback mCallback;
    private WifiP2p.MessageCallback mMessageCallback;
    private Socket mSocket;
    private OutputStreamWriter mOutStream;
    private BufferedReader mInStream;
    private String mAddress;
    /**
     * Volatile so that a cancel() on another thread is seen by the read loop; run() also checks it
     * after an exception to tell a deliberate close from a real failure.
     */
    private volatile boolean mRun;

    // ----------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------
    // Initialisers
    // ----------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------

    public WifiP2pConnectionThread(WifiP2p wifiP2p, Socket socket, WifiP2p.Callback callback, WifiP2p.MessageCallback messageCallback) {
        mWifiP2p = wifiP2p;
        mCallback = callback;
        mMessageCallback = messageCallback;
        mSocket = socket;
        if (mSocket != null) {
            // The remote IP text identifies this connection in every callback, and the server uses
            // it as its map key.
            mAddress = mSocket.getInetAddress().getHostAddress();
        } else {
            mCallback.onError("WifiP2pConnectionThread-java", "WifiP2pConnectionThread", "socket-null");
        }
        mRun = true;

        // inits stream
        try {
            // Both streams go into locals first, so if either call throws, both fields stay null
            // and write() then sends nothing.
            BufferedReader inStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStreamWriter outStream = new OutputStreamWriter(socket.getOutputStream());
            mInStream = inStream;
            mOutStream = outStream;
        } catch (IOException e) {
            String error = e.getMessage() == null ? "Connection init error" : e.getMessage();
            mCallback.onError("WifiP2pConnectionThread-java", "WifiP2pConnectionThread", error);
            cancel();
        }

        // sends hello message
        try {
            // The peer's run() reads this first line as its hello and expects "your_address" and
            // "my_name", the same shape as the hello read below.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hello_message", true);
            jsonObject.put("your_address", mAddress);
            jsonObject.put("my_name", mWifiP2p.getName());
            write(jsonObject.toString());
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "null";
            }
            mCallback.onError("WifiP2pConnectionThread-java", "WifiP2pConnectionThread", "Hello message error | e: " + errorMessage);
        }
    }


    // ----------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------

    public void cancel() {
        mCallback.onInfo("WifiP2pConnectionThread-java - thread is ending");
        // mRun is cleared before the socket is closed, so the exception that the blocked
        // readLine() then throws is treated as deliberate and not reported a second time.
        mRun = false;

        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String error = e.getMessage() == null ? "Socket close error" : e.getMessage();
            mCallback.onError("WifiP2pConnectionThread-java", "cancel", error);
        }
    }

    @Override
    public void run() {

        try {
            // The first line must be the peer's hello; a null line or a missing key makes the JSON
            // calls throw, which takes the error and disconnect path in the catch block.
            String helloMessage = mInStream.readLine();
            JSONObject jsonObject = new JSONObject(helloMessage);
            String yourAddress = jsonObject.getString("your_address");
            String fromName = jsonObject.getString("my_name");
            mMessageCallback.onHelloMessageReceived(mAddress, fromName, yourAddress);

            while (mRun) {

                String messageReceived = mInStream.readLine();
                mSocket.getInetAddress().getHostAddress();

                // readLine() returns null at end of stream; an empty line is handled the same way
                // and ends the connection.
                if (messageReceived == null || messageReceived.isEmpty()) {

                    // The disconnect is reported from this device's role: a host loses a peer,
                    // while a client loses its host.
                    if (mWifiP2p.isHost()) {
                        mCallback.onPeerDisconnected(mAddress);
                    } else {
                        mCallback.onHostDisconnected(mAddress);
                    }

                    cancel();
                    break;
                }

                mMessageCallback.onMessageReceived(mAddress, messageReceived);
            }

            // Reached only after the loop ends through the break; the exception path leaves the
            // streams to the socket close in cancel().
            if (mOutStream != null) {
                mOutStream.close();
            }
            if (mInStream != null) {
                mInStream.close();
            }

        } catch (Exception e) {

            // When mRun is already false, cancel() caused the exception, so nothing is reported.
            if (mRun) {
                String errorMessage = e.getMessage() == null ? "Connection read error" : e.getMessage();
                mCallback.onError("WifiP2pConnectionThread-java", "run", errorMessage);

                if (mWifiP2p.isHost()) {
                    mCallback.onPeerDisconnected(mAddress);
                } else {
                    mCallback.onHostDisconnected(mAddress);
                }

                cancel();
            }
        }
    }

    /**
     * Synchronized so that lines written from several threads do not interleave; "\r\n" ends the
     * line for the peer's readLine(), and flush() sends it at once.
     */
    public synchronized void write(String message) {
        try {
            if (mOutStream != null) {
                mOutStream.write(message + "\r\n");
                mOutStream.flush();
            }
        } catch (IOException e) {
            String errorMessage = e.getMessage() == null ? "Connection write error" : e.getMessage();
            mCallback.onError("WifiP2pConnectionThread-java", "write", errorMessage);

            // A failed write is treated like a lost connection: it is reported by role, then the
            // connection is cancelled.
            if (mWifiP2p.isHost()) {
                mCallback.onPeerDisconnected(mAddress);
            } else {
                mCallback.onHostDisconnected(mAddress);
            }

            cancel();
        }
    }

}
