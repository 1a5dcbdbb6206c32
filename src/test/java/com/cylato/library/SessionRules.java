package com.cylato.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A session as host and as client, and the rules of the hello, the host's routing and the
 * client's confirmations, which both transports implement alike. Each transport says how its
 * peers connect and names its calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SessionRules {

    protected final Calls calls = new Calls();
    protected Activity activity;
    private final List<Peer> mPeers = new ArrayList<>();

    protected abstract void initialize();

    /* the n-th address of the transport; the client joins the host at address(1) */
    protected abstract String address(int n);

    /* "Bluetooth" or "WifiP2p", as in the names of the threads that report errors */
    protected abstract String name();

    /* "Device" or "Peer", as in onDeviceConnected and onPeerConnected */
    protected abstract String peerWord();

    protected abstract void startHost() throws Exception;

    /* the far end of a peer with the given address, once the host has taken its connection */
    protected abstract Peer connect(String address) throws Exception;

    /* the far end of the host at address(1), once the library's client has connected to it */
    protected abstract Peer startClient() throws Exception;

    /* starts a client to a host that refuses the connection */
    protected abstract void startRefusedClient() throws Exception;

    protected abstract void stopHost();

    protected abstract void stopClient();

    protected abstract void stopAcceptingNewConnectionsOnHost();

    protected abstract void hostCloseConnection(String address);

    protected abstract void setAddress(String address);

    protected abstract boolean sendMessageToAll(String message);

    protected abstract boolean sendMessage(String address, String message);

    protected abstract void clear();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initialize();
    }

    @After
    public void tearDown() throws Exception {
        clear();
        for (Peer peer : mPeers) peer.close();
    }

    protected Peer track(Peer peer) {
        mPeers.add(peer);
        return peer;
    }

    private static String hello(String yourAddress) {
        return "{\"hello_message\":true,\"your_address\":\"" + yourAddress + "\",\"my_name\":\"far end\"}";
    }

    /* a peer that connects to the host and greets it as address(1) */
    private Peer join(String address) throws Exception {
        Peer peer = connect(address);
        assertTrue(peer.read().contains("\"your_address\":\"" + address + "\""));
        peer.send(hello(address(1)));
        calls.await("on" + peerWord() + "Connected(" + address + ", far end)");
        return peer;
    }

    @Test
    public void hostsPeers() throws Exception {
        String a = address(2), b = address(3);
        startHost();
        Peer peerA = join(a);
        assertEquals("onAddressUpdated(" + address(1) + ")", calls.await("onAddressUpdated"));

        connect(b).close();
        calls.await("on" + peerWord() + "Disconnected(" + b + ")");

        hostCloseConnection("unknown");
        assertTrue(sendMessage(a, "still here"));
        assertEquals("still here", peerA.read());
        stopAcceptingNewConnectionsOnHost();
        calls.await("onInfo(" + name() + "ServerThread-java - stopping accepting");
        hostCloseConnection(a);
        assertFalse(sendMessage(a, "gone"));
        stopHost();
        calls.await("onServerCancelled()");
    }

    @Test
    public void hostDropsPeerWhoseHelloNamesAnotherAddress() throws Exception {
        startHost();
        join(address(2));
        Peer stranger = connect(address(3));
        stranger.read();
        stranger.send(hello("00:00:00:00:00:99"));
        calls.await("onError(" + name() + "ServerThread-java, handleHelloMessageReceived");
        // the drop ends with the peer's removal, which reports nothing: poll for it
        for (int i = 0; sendMessage(address(3), "dropped"); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        assertTrue(calls.named("on" + peerWord() + "Connected(" + address(3)).isEmpty());
    }

    @Test
    public void hostExchangesMessages() throws Exception {
        assertFalse(sendMessageToAll("no role"));
        assertFalse(sendMessage(address(2), "no role"));
        assertEquals(2, calls.named("onError(").size());

        startHost();
        Peer a = join(address(2)), b = join(address(3));
        assertTrue(sendMessageToAll("{\"id\":1}"));
        assertEquals("{\"id\":1}", a.read());
        assertEquals("{\"id\":1}", b.read());
        assertTrue(sendMessage(address(3), "{\"id\":2}"));
        assertEquals("{\"id\":2}", b.read());

        a.send("{\"message_confirmation\":1,\"to\":\"" + address(1) + "\"}");
        calls.await("onMessageConfirmationReceived(1, " + address(2) + ")");
        b.send("{\"id\":7}");
        calls.await("onMessageReceived(" + address(3) + ", {\"id\":7})");
    }

    @Test
    public void hostRoutesByTarget() throws Exception {
        String host = address(1), a = address(2), b = address(3);
        startHost();
        Peer peerA = join(a), peerB = join(b);

        String toHost = "{\"id\":1,\"toParticipantId\":\"" + host + "\"}";
        peerA.send(toHost);
        assertEquals("{\"message_confirmation\":1,\"from\":\"" + host + "\"}", peerA.read());
        calls.await("onMessageReceived(" + a + ", " + toHost);

        // to all: confirmed, relayed to the others, delivered; B's first line shows toHost was kept
        for (String toAll : new String[]{"{\"id\":2}", "{\"id\":3,\"toParticipantId\":\"\"}"}) {
            peerA.send(toAll);
            assertEquals(toAll, peerB.read());
            calls.await("onMessageReceived(" + a + ", " + toAll);
        }
        assertEquals("{\"message_confirmation\":2,\"from\":\"" + host + "\"}", peerA.read());
        assertEquals("{\"message_confirmation\":3,\"from\":\"" + host + "\"}", peerA.read());

        // to another peer: only forwarded; its confirmation is relayed back from that peer
        String toB = "{\"id\":4,\"toParticipantId\":\"" + b + "\"}";
        peerA.send(toB);
        assertEquals(toB, peerB.read());
        peerB.send("{\"message_confirmation\":4,\"to\":\"" + a + "\"}");
        assertEquals("{\"message_confirmation\":4,\"from\":\"" + b + "\"}", peerA.read());
        assertEquals(3, calls.named("onMessageReceived").size());
        assertTrue(calls.named("onMessageConfirmationReceived").isEmpty());

        // with one peer everything is for the host
        hostCloseConnection(b);
        String toNobody = "{\"id\":5,\"toParticipantId\":\"nobody\"}";
        peerA.send(toNobody);
        assertEquals("{\"message_confirmation\":5,\"from\":\"" + host + "\"}", peerA.read());
        calls.await("onMessageReceived(" + a + ", " + toNobody);
    }

    @Test
    public void joinsHost() throws Exception {
        Peer host = startClient();
        calls.await("onConnectingToHost(" + address(1));
        assertTrue(host.read().contains("\"your_address\":\"" + address(1) + "\""));
        host.send(hello(address(4)));
        calls.await("onConnectedToHost(" + address(1) + ", far end)");
        assertEquals("onAddressUpdated(" + address(4) + ")", calls.await("onAddressUpdated"));

        assertTrue(sendMessageToAll("{\"id\":1}"));
        assertEquals("{\"id\":1}", host.read());
        assertTrue(sendMessage(address(1), "{\"id\":2}"));
        assertEquals("{\"id\":2}", host.read());

        host.close();
        calls.await("onHostDisconnected(" + address(1) + ")");
        stopClient();
        calls.await("onClientCancelled()");
    }

    @Test
    public void clientEndsWhenHelloNamesAnotherAddress() throws Exception {
        setAddress(address(4));
        Peer host = startClient();
        host.read();
        host.send(hello(address(5)));
        calls.await("onClientCancelled()");
        assertTrue(calls.named("onConnectedToHost").isEmpty());
        calls.await("onError(" + name() + "ClientThread-java, handleHelloMessageReceived");
    }

    @Test
    public void clientConfirmsMessagesToTheirSender() throws Exception {
        Peer host = startClient();
        host.read();
        host.send(hello(address(4)));
        calls.await("onConnectedToHost");

        host.send("{\"id\":5,\"fromParticipantId\":\"" + address(2) + "\"}");
        assertEquals("{\"message_confirmation\":5,\"to\":\"" + address(2) + "\"}", host.read());
        calls.await("onMessageReceived(" + address(2) + ", {\"id\":5");
        host.send("{\"fromParticipantId\":\"" + address(2) + "\"}");
        assertEquals("{\"message_confirmation\":-1,\"to\":\"" + address(2) + "\"}", host.read());

        // a confirmation is reported and a message with no sender delivered, neither confirmed:
        // the next line answers the line after them
        host.send("{\"message_confirmation\":5,\"from\":\"" + address(2) + "\"}");
        calls.await("onMessageConfirmationReceived(5, " + address(2) + ")");
        host.send("not json");
        calls.await("onError(" + name() + "ClientThread-java, handleMessageReceived");
        calls.await("onMessageReceived(null, not json)");
        host.send("{\"id\":6,\"fromParticipantId\":\"" + address(2) + "\"}");
        assertEquals("{\"message_confirmation\":6,\"to\":\"" + address(2) + "\"}", host.read());
    }

    @Test
    public void clientReportsRefusedConnection() throws Exception {
        startRefusedClient();
        calls.await("onConnectToHostFailed(" + address(1) + ")");
        calls.await("onClientCancelled()");
    }
}
