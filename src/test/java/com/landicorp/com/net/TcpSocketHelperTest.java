/*
 * Tests drive TcpSocketHelper over loopback. Each test opens a server socket, connects a client to
 * it and accepts the peer, then checks what the helper's send and receive calls return. The helper
 * reports problems through return values rather than exceptions: connect and accept give null,
 * send gives false, and receiveExact and receive give a short count or -1. Connect and accept can
 * run one after the other on one thread, because the finished connection waits in the listening
 * socket until it is accepted.
 */
package com.landicorp.com.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** TCP send and receive over loopback through TcpSocketHelper. */
@RunWith(RobolectricTestRunner.class)
public class TcpSocketHelperTest {

    private final TcpSocketHelper tcp = new TcpSocketHelper();

    @Test
    public void clientAndServerExchangeMessages() {
        // Port 0 lets the system pick a free port, and getLocalPort reads back the one it chose.
        ServerSocket server = tcp.createServerSocket(0);
        Socket client = tcp.connect("127.0.0.1", server.getLocalPort(), 2000);
        Socket peer = tcp.accept(server, 2000);
        assertNotNull(peer);

        // "0012HELLO SERVER" is 4 + 12 = 16 bytes, so receiveExact has to fill the whole buffer
        // and return exactly 16.
        assertEquals(true, tcp.send(client, "0012HELLO SERVER".getBytes()));
        byte[] request = new byte[16];
        assertEquals(16, tcp.receiveExact(peer, request, 16, 2000));
        assertEquals("0012HELLO SERVER", new String(request));

        tcp.send(peer, "ACK".getBytes());
        byte[] reply = new byte[64];
        // receive returns how many bytes it read, so only the first n bytes of the 64-byte buffer
        // are decoded.
        int n = tcp.receive(client, reply);
        assertEquals("ACK", new String(reply, 0, n));

        tcp.close(client);
        tcp.close(peer);
        assertEquals(true, tcp.closeServerSocket(server));
    }

    @Test
    public void shortAndFailedReadsAreReported() throws Exception {
        ServerSocket server = tcp.createServerSocket(0);
        int port = server.getLocalPort();
        Socket client = tcp.connect("127.0.0.1", port, 2000);
        Socket peer = tcp.accept(server, 2000);

        // The peer sends 3 of the 5 bytes asked for, then closes: the count read comes back.
        tcp.send(peer, new byte[] {1, 2, 3});
        tcp.close(peer);
        byte[] buffer = new byte[5];
        // Five bytes were asked for but only three arrived before the close, so receiveExact stops
        // at end of stream and returns 3, not -1.
        assertEquals(3, tcp.receiveExact(client, buffer, 5, 2000));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(buffer, 3));
        // Nothing more arrives.
        assertEquals(-1, tcp.receiveExact(client, buffer, 5, 2000));
        // Once the stream has ended, a plain receive also gives -1.
        assertEquals(-1, tcp.receive(client, buffer));

        // No one connects: accept times out with null.
        assertNull(tcp.accept(server, 200));
        tcp.closeServerSocket(server);
        // Nothing listens any more: connect gives null, and sending on it fails.
        Socket none = tcp.connect("127.0.0.1", port, 1000);
        // connect gives null rather than throwing, and send is expected to take that null and
        // return false.
        assertNull(none);
        assertFalse(tcp.send(none, new byte[] {1}));
    }

    @Test
    public void receiveExactGivesUpAfterTheTimeoutWithWhatItHas() {
        ServerSocket server = tcp.createServerSocket(0);
        Socket client = tcp.connect("127.0.0.1", server.getLocalPort(), 2000);
        Socket peer = tcp.accept(server, 2000);

        tcp.send(peer, new byte[] {9, 9});
        byte[] buffer = new byte[4];
        // The peer stays open but sends only 2 of the 4 bytes, so receiveExact returns 2 once the
        // 300 ms timeout has passed.
        assertEquals(2, tcp.receiveExact(client, buffer, 4, 300));
        // Nothing arrives within the timeout on this second call, and the result is -1, the same
        // as at end of stream.
        assertEquals(-1, tcp.receiveExact(client, buffer, 4, 300));
        tcp.closeServerSocket(server);
    }
}
