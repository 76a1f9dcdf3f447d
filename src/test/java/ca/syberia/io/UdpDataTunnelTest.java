/*
 * Tests UdpDataTunnel on loopback. Each datagram sent to the input socket must come back to its
 * sender from the output socket's port. Closing the input socket must stop the tunnel thread and
 * close the output socket. A second test checks that too few arguments make main print its usage.
 */
package ca.syberia.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UdpDataTunnelTest {

    @Test
    void sendsEachDatagramBackToItsSender() throws Exception {
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, so parallel runs don't collide.
        final DatagramSocket in = new DatagramSocket(0, loopback);
        final DatagramSocket out = new DatagramSocket(0, loopback);
        final UdpDataTunnel tunnel = new UdpDataTunnel(in, out);
        tunnel.start();
        try (DatagramSocket client = new DatagramSocket(0, loopback)) {
            // The 5 s timeout makes receive fail instead of hanging if no reply comes.
            client.setSoTimeout(5000);
            for (String message : new String[] {"hello", "world 2"}) {
                final byte[] data = message.getBytes(StandardCharsets.UTF_8);
                client.send(new DatagramPacket(data, data.length, loopback, in.getLocalPort()));
                final DatagramPacket reply = new DatagramPacket(new byte[100], 100);
                client.receive(reply);
                assertEquals(message, new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8));
                // The reply comes from the output socket, not the input socket the client sent to.
                assertEquals(out.getLocalPort(), reply.getPort());
            }
        } finally {
            // Closing the input socket must end the tunnel; join waits up to 5 s before the output
            // socket is checked.
            in.close();
            tunnel.join(5000);
        }
        assertTrue(out.isClosed());
    }

    @Test
    void printsItsUsageWithTooFewArguments() {
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            // One argument is too few, so main prints its usage to System.out instead of starting.
            UdpDataTunnel.main(new String[] {"1"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(console.toString().startsWith("Usage:"));
    }
}
