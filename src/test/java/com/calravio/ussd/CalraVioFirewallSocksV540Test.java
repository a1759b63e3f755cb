/*
 * Drives the SOCKS5 server over real loopback sockets, against a TCP echo server and a UDP echo
 * peer, with clients that log in using the server's own username and password. One run covers
 * three cases: a CONNECT relay, a UDP ASSOCIATE relay that answers only the client that
 * associated, and a login with a wrong password. The login helper is used by all three clients and
 * must run before any request on a connection.
 */
package com.calravio.ussd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalraVioFirewallSocksV540Test {
    /** Greets with username/password auth and sends the credentials; returns the auth status. */
    static int login(Socket s, String user, String password) throws Exception {
        OutputStream out = s.getOutputStream();
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Greeting: version 5, one method offered, method 2 (username/password); the server must
        // choose method 2, as the assert checks.
        out.write(new byte[]{5, 1, 2});
        byte[] method = new byte[2];
        in.readFully(method);
        assertArrayEquals(new byte[]{5, 2}, method);
        byte[] u = user.getBytes(StandardCharsets.US_ASCII), p = password.getBytes(StandardCharsets.US_ASCII);
        // Subnegotiation version 1, then length-prefixed username and password; write(int) sends
        // only the low byte, so a length over 255 would wrap.
        out.write(1); out.write(u.length); out.write(u); out.write(p.length); out.write(p);
        byte[] status = new byte[2];
        in.readFully(status);
        // Byte 1 is the auth status: 0 on success, while the wrong-password case expects 1.
        return status[1];
    }

    @Test
    public void relaysConnectAndUdpWithItsCredentialsAndRefusesOthers() throws Exception {
        CalraVioFirewallBridgeV540 vpn = Robolectric.buildService(CalraVioFirewallBridgeV540.class).create().get();
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             CalraVioFirewallSocksV540 socks = new CalraVioFirewallSocksV540(vpn)) {
            Thread server = new Thread(() -> {
                // The echo server accepts one connection, reads exactly four bytes and writes them
                // back, matching the four-byte "hola" sent later.
                try (Socket peer = echo.accept()) { InputStream in = peer.getInputStream(); byte[] b = new byte[4]; new DataInputStream(in).readFully(b); peer.getOutputStream().write(b); }
                catch (Exception ignored) {}
            });
            server.start();
            int port = socks.start();
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                assertEquals(0, login(client, socks.username, socks.password));
                int target = echo.getLocalPort();
                client.getOutputStream().write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (target >> 8), (byte) target});
                // An IPv4 reply is ten bytes, and its byte 1 is the reply code, 0 meaning success.
                byte[] reply = new byte[10];
                DataInputStream in = new DataInputStream(client.getInputStream());
                in.readFully(reply);
                assertEquals(0, reply[1]);
                client.getOutputStream().write("hola".getBytes(StandardCharsets.US_ASCII));
                byte[] back = new byte[4];
                in.readFully(back);
                assertEquals("hola", new String(back, StandardCharsets.US_ASCII));
            }
            try (Socket control = new Socket(InetAddress.getLoopbackAddress(), port);
                 DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                 DatagramSocket app = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                 DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                Thread peer = new Thread(() -> {
                    // The UDP peer echoes exactly two datagrams, one for each send from app.
                    try { for (int i = 0; i < 2; i++) { DatagramPacket p = new DatagramPacket(new byte[64], 64); udpEcho.receive(p); udpEcho.send(p); } }
                    catch (Exception ignored) {}
                });
                peer.start();
                assertEquals(0, login(control, socks.username, socks.password));
                control.getOutputStream().write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
                byte[] reply = new byte[10];
                new DataInputStream(control.getInputStream()).readFully(reply);
                assertEquals(0, reply[1]);
                int target = udpEcho.getLocalPort();
                // UDP request header: two reserved bytes, fragment 0, then an IPv4 target; the
                // four payload bytes follow at offset 10.
                byte[] header = {0, 0, 0, 1, 127, 0, 0, 1, (byte) (target >> 8), (byte) target};
                byte[] request = Arrays.copyOf(header, 14);
                System.arraycopy("hola".getBytes(StandardCharsets.US_ASCII), 0, request, 10, 4);
                // The relay's UDP port is the reply's last two bytes, big-endian; masking with 255
                // keeps a byte such as 0x9C from turning negative.
                int relay = ((reply[8] & 255) << 8) | (reply[9] & 255);
                app.send(new DatagramPacket(request, 14, InetAddress.getLoopbackAddress(), relay));
                DatagramPacket back = new DatagramPacket(new byte[64], 64);
                app.setSoTimeout(5000);
                app.receive(back);
                // The echo comes back through the relay with the same header, so it equals the
                // request byte for byte.
                assertArrayEquals(request, Arrays.copyOf(back.getData(), back.getLength()));
                // Another loopback sender on the relay port is neither relayed nor answered.
                other.send(new DatagramPacket(request, 14, InetAddress.getLoopbackAddress(), relay));
                // A second send from app shows the relay still serves it after the other sender's
                // datagram; this is the peer's last echo.
                app.send(new DatagramPacket(request, 14, InetAddress.getLoopbackAddress(), relay));
                app.receive(back);
                assertArrayEquals(request, Arrays.copyOf(back.getData(), back.getLength()));
                other.setSoTimeout(500);
                assertThrows(SocketTimeoutException.class, () -> other.receive(new DatagramPacket(new byte[64], 64)));
            }
            try (Socket intruder = new Socket(InetAddress.getLoopbackAddress(), port)) {
                // A 32-character wrong password gets status 1.
                assertEquals(1, login(intruder, socks.username, "0".repeat(32)));
                // After the failed login the server closes the connection, so read returns end of
                // stream.
                assertEquals(-1, intruder.getInputStream().read());
            }
        }
    }
}
