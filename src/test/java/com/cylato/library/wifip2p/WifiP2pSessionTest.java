/*
 * Runs the shared session rules over TCP on the loopback interface. Each far end binds its own
 * 127.0.0.n address, so the host sees a distinct peer address for each connection. The port is
 * chosen once per test by opening a socket on port 0 and closing it. Host peers are real client
 * sockets. The client's far end is a real server socket on address(1) at that port. Stopping
 * either role clears the library instance.
 */
package com.cylato.library.wifip2p;

import com.cylato.library.Peer;
import com.cylato.library.SessionRules;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/* Sessions over TCP on loopback; each far end has an address of its own in 127.0.0.0/8. */
public class WifiP2pSessionTest extends SessionRules {

    private final WifiP2p mWifiP2p = new WifiP2p();
    private int mPort;

    @Override
    protected void initialize() {
        mWifiP2p.initialize(activity, calls.of(WifiP2p.Callback.class));
        try (ServerSocket free = new ServerSocket(0)) {
            // The system picks a free port for the bound socket. It is closed at the end of the
            // try block, so the library or test can bind the port later.
            mPort = free.getLocalPort();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected String address(int n) {
        return "127.0.0." + n;
    }

    @Override
    protected String name() {
        return "WifiP2p";
    }

    @Override
    protected String peerWord() {
        return "Peer";
    }

    @Override
    protected void startHost() {
        mWifiP2p.startHost(mPort);
    }

    @Override
    protected Peer connect(String address) throws Exception {
        Socket socket = new Socket();
        // Binding to the peer's own loopback address with port 0 makes the host see this address
        // as the peer's.
        socket.bind(new InetSocketAddress(address, 0));
        socket.connect(new InetSocketAddress(address(1), mPort), 5000);
        Peer peer = track(new Peer(socket.getInputStream(), socket.getOutputStream()));
        // Waits for the host to report the connection before the rules read from the peer.
        calls.await("onPeerConnecting(" + address);
        return peer;
    }

    @Override
    protected Peer startClient() throws Exception {
        // The server listens on address(1) before startClient, so the client's connection is not
        // refused. It closes when the try block ends, while the accepted socket stays open.
        try (ServerSocket host = new ServerSocket(mPort, 1, InetAddress.getByName(address(1)))) {
            // accept throws after five seconds if the library's client never connects.
            host.setSoTimeout(5000);
            mWifiP2p.startClient(address(1), mPort);
            Socket socket = host.accept();
            return track(new Peer(socket.getInputStream(), socket.getOutputStream()));
        }
    }

    @Override
    protected void startRefusedClient() {
        // Nothing listens on address(1) at this port, so the connection is refused.
        mWifiP2p.startClient(address(1), mPort);
    }

    @Override
    protected void stopHost() {
        // Both stopping the host and stopping the client go through clear.
        mWifiP2p.clear();
    }

    @Override
    protected void stopClient() {
        mWifiP2p.clear();
    }

    @Override
    protected void stopAcceptingNewConnectionsOnHost() {
        mWifiP2p.stopAcceptingNewConnectionsOnHost();
    }

    @Override
    protected void hostCloseConnection(String address) {
        mWifiP2p.hostCloseConnection(address);
    }

    @Override
    protected void setAddress(String address) {
        mWifiP2p.setAddress(address);
    }

    @Override
    protected boolean sendMessageToAll(String message) {
        return mWifiP2p.sendMessageToAll(message);
    }

    @Override
    protected boolean sendMessage(String address, String message) {
        return mWifiP2p.sendMessage(address, message);
    }

    @Override
    protected void clear() {
        mWifiP2p.clear();
    }
}
