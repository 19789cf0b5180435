/*
 * Stand-in for the PC receiver program (口袋手柄接收端) that the app's LAN WiFi mode sends to. That
 * program is not part of this source and no registry serves it; this one is written from the
 * app's NetManager and HidManager. It listens on UDP (port 8765 unless given), answers each HELLO
 * heartbeat with a PONG carrying the same sequence, announces itself every second with a
 * "PPAD-DIS" datagram to port 8766 (the broadcast address unless another is given) for the app's
 * automatic search, and decodes and prints each gamepad, mouse and keyboard packet. It prints the
 * input and does not drive the PC's own devices.
 *
 *     java stubs/PcReceiver.java [port] [announce-address]
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PcReceiver {
    static final int DISCOVERY_PORT = 8766;
    static final int TYPE_GAMEPAD = 1, TYPE_MOUSE = 2, TYPE_HELLO = 3, TYPE_PONG = 4, TYPE_KEYBOARD = 5;
    /** Hat values 0..7 clockwise from up, as the app's d-pad gives them; others are released. */
    static final String[] HAT = { "up", "up-right", "right", "down-right", "down", "down-left", "left", "up-left" };
    static final String[] MOUSE_BUTTONS = { "left", "right", "middle" };
    /** Modifier byte bits 0..7. */
    static final String[] MODIFIERS = { "LCtrl", "LShift", "LAlt", "LWin", "RCtrl", "RShift", "RAlt", "RWin" };

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        InetAddress announceTo = InetAddress.getByName(args.length > 1 ? args[1] : "255.255.255.255");
        DatagramSocket socket = new DatagramSocket(port);
        socket.setBroadcast(true);
        Thread announcer = new Thread(() -> announce(socket, announceTo, port), "announce");
        announcer.setDaemon(true);
        announcer.start();
        System.out.println("receiver listening on UDP " + port + ", announcing to " + announceTo.getHostAddress()
                + ":" + DISCOVERY_PORT);

        Set<SocketAddress> phones = new HashSet<>();
        byte[] buf = new byte[512];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            int n = p.getLength();
            if (n < 8 || buf[0] != 'P' || buf[1] != 'P' || buf[2] != 'A' || buf[3] != 'D' || buf[4] != 1) continue;
            int type = buf[5];
            int seq = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
            String line;
            switch (type) {
                case TYPE_HELLO: {
                    byte[] pong = { 'P', 'P', 'A', 'D', 1, TYPE_PONG, buf[6], buf[7] };
                    socket.send(new DatagramPacket(pong, pong.length, p.getSocketAddress()));
                    // Heartbeats come about once a second, so only a new phone's first one is told.
                    if (!phones.add(p.getSocketAddress())) continue;
                    line = "phone " + p.getSocketAddress() + " connected: ping " + seq + " answered with pong";
                    break;
                }
                case TYPE_GAMEPAD: line = n < 15 ? null : gamepad(buf); break;
                case TYPE_MOUSE: line = n < 12 ? null : mouse(buf); break;
                case TYPE_KEYBOARD: line = n < 16 ? null : keyboard(buf); break;
                default: line = null;
            }
            System.out.println(line == null ? "ignored type " + type + " length " + n : line);
        }
    }

    /** Payload after the 8-byte header: buttons 1..8, 9..16, hat, then X, Y, Z, Rz. */
    static String gamepad(byte[] b) {
        List<String> pressed = new ArrayList<>();
        int bits = (b[8] & 0xff) | (b[9] & 0xff) << 8;
        for (int i = 0; i < 16; i++) if ((bits & (1 << i)) != 0) pressed.add(String.valueOf(i + 1));
        int hat = b[10] & 0x0f;
        return "gamepad buttons " + (pressed.isEmpty() ? "none" : String.join(",", pressed))
                + " hat " + (hat < 8 ? HAT[hat] : "released")
                + " left " + b[11] + "," + b[12] + " right " + b[13] + "," + b[14];
    }

    /** Payload: button bits, relative x and y, wheel. */
    static String mouse(byte[] b) {
        return "mouse buttons " + names(b[8], MOUSE_BUTTONS) + " x " + b[9] + " y " + b[10] + " wheel " + b[11];
    }

    /** Payload: modifier bits, a reserved byte, six key usage codes. */
    static String keyboard(byte[] b) {
        List<String> keys = new ArrayList<>();
        for (int i = 10; i < 16; i++) if (b[i] != 0) keys.add(String.format("0x%02x", b[i] & 0xff));
        return "keyboard modifiers " + names(b[8], MODIFIERS) + " keys " + (keys.isEmpty() ? "none" : String.join(",", keys));
    }

    static String names(byte bits, String[] names) {
        List<String> on = new ArrayList<>();
        for (int i = 0; i < names.length; i++) if ((bits & (1 << i)) != 0) on.add(names[i]);
        return on.isEmpty() ? "none" : String.join("+", on);
    }

    static void announce(DatagramSocket socket, InetAddress to, int port) {
        byte[] msg = ("PPAD-DIS " + port).getBytes(StandardCharsets.UTF_8);
        while (true) {
            try {
                socket.send(new DatagramPacket(msg, msg.length, to, DISCOVERY_PORT));
                Thread.sleep(1000);
            } catch (Exception e) {
                System.out.println("announce failed: " + e.getMessage());
                return;
            }
        }
    }
}
