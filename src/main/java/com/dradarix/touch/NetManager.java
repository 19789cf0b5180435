/*
 * Runs a UDP link that sends framed gamepad, mouse and keyboard packets to a computer and reports
 * link status as text on the main thread. start() opens a socket and launches three daemon threads
 * that share one generation number. A sender drains a bounded queue filled by send(). A receiver
 * matches PONG replies against heartbeat times kept in sentAt. A ticker turns those times and send
 * counts into status text every 500 ms. stop() bumps the generation, wakes the sender and closes
 * the socket so all three loops exit, while discovery runs on its own thread with its own
 * generation counter.
 */
package com.dradarix.touch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 局域网 WiFi 控制链路。
 * 手机通过 UDP 把虚拟手柄、鼠标、键盘报文发给电脑。
 * 报文头 8 字节：PPAD、版本、类型、2 字节大端序号；空闲时发送 HELLO 心跳（type 3），电脑回 PONG（type 4）用来测算延迟。
 * 自动搜索时在 8766 端口监听电脑广播的 PPAD-DIS 报文。
 */
public class NetManager {

    /**
     * Receives status text, always delivered on the main looper through emit().
     */
    public interface Listener { void onNetStatus(String message); }

    /**
     * recvLoop drops any datagram whose first four bytes differ from these.
     */
    private static final byte[] MAGIC = new byte[] { 'P', 'P', 'A', 'D' };
    private static final int VERSION = 1;
    /**
     * Type codes are written into byte 5 of each packet header.
     */
    public static final int TYPE_GAMEPAD = 1;
    public static final int TYPE_MOUSE = 2;
    public static final int TYPE_HELLO = 3;
    public static final int TYPE_PONG = 4;
    public static final int TYPE_KEYBOARD = 5;

    public static final int DEFAULT_PORT = 8765;
    public static final int DISCOVERY_PORT = 8766;

    private final Context context;
    /**
     * Posts every listener callback to the main thread, whichever worker thread produced it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private static volatile NetManager instance;
    private volatile Listener listener;
    private volatile boolean running;
    /**
     * Identical consecutive messages are suppressed; setListener, start and stop reset this to ""
     * so the next status always gets through.
     */
    private volatile String lastEmitted = "";
    /**
     * Each start() and stop() increments this; threads keep the value they were started with and
     * leave their loop once it changes.
     */
    private volatile int generation = 0;

    private DatagramSocket socket;
    private InetAddress address;
    private int port = DEFAULT_PORT;
    private String host = "";
    /**
     * Shared by data packets and heartbeats; only the low 16 bits travel on the wire.
     */
    private final AtomicInteger seq = new AtomicInteger(0);

    private Thread sendThread;
    private Thread recvThread;
    private Thread tickThread;

    /**
     * One DatagramPacket reused by the sender thread; start() resets it so a new session builds a
     * fresh one.
     */
    private DatagramPacket outPacket;

    private final Object queueLock = new Object();
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    /**
     * When full, the oldest packets are discarded so the newest input wins: with 96 queued, a 97th
     * removes the first.
     */
    private static final int QUEUE_LIMIT = 96;
    /**
     * With resolveWarned, this limits host lookups to one per 2000 ms and the lookup warning to
     * once per start().
     */
    private long lastResolveAt;
    private boolean resolveWarned;

    /**
     * Maps a heartbeat's 16-bit sequence to its send time; cleared when over 32 entries so
     * unanswered heartbeats cannot pile up.
     */
    private final ConcurrentHashMap<Integer, Long> sentAt = new ConcurrentHashMap<>();
    private volatile long lastRecvAt;
    private volatile long connectStartAt;
    private volatile long lastRtt = -1;

    /**
     * Packets per second, recomputed by tickLoop from rateCount over the window beginning at
     * rateStart.
     */
    private volatile int rate;
    private final AtomicInteger rateCount = new AtomicInteger(0);
    private long rateStart;
    private volatile long lastSendAt;

    private volatile Thread discoveryThread;
    private volatile boolean discovering;
    private volatile int discoveryGeneration;
    private volatile DatagramSocket discoverySocket;

    private NetManager(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so later calls ignore their context argument.
     */
    public static NetManager get(Context context) {
        if (instance == null) {
            synchronized (NetManager.class) {
                if (instance == null) instance = new NetManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        this.lastEmitted = "";
    }

    /** Detaches l only while it is still the listener, so a newer screen keeps its own. */
    public void clearListener(Listener l) { if (listener == l) setListener(null); }

    public boolean isRunning() { return running; }
    public String getHost() { return host; }

    /**
     * Always tears down any previous session first, so a false return leaves running false. A port
     * outside 1..65535 falls back to DEFAULT_PORT, so 0 or 70000 gives 8765.
     */
    public synchronized boolean start(final String host, int port) {
        stop();
        if (host == null || host.trim().length() == 0) {
            emit("还没填电脑 IP。可点「自动搜索电脑」，或手动填写 192.168.x.x 这类地址。");
            return false;
        }
        this.address = null;
        this.lastResolveAt = 0L;
        this.resolveWarned = false;
        try {
            socket = new DatagramSocket();
            // The 800 ms timeout lets recvLoop wake regularly and recheck running and generation.
            socket.setSoTimeout(800);
            socket.setBroadcast(true);
        } catch (Exception e) {
            emit("局域网 WiFi 不可用。请连接 WiFi，并确认手机与电脑在同一网络。");
            return false;
        }
        this.host = host.trim();
        this.port = (port <= 0 || port > 65535) ? DEFAULT_PORT : port;
        seq.set(0);
        sentAt.clear();
        rate = 0;
        rateCount.set(0);
        rateStart = SystemClock.elapsedRealtime();
        lastRecvAt = 0L;
        lastRtt = -1;
        lastSendAt = 0L;
        connectStartAt = SystemClock.elapsedRealtime();
        running = true;
        lastEmitted = "";
        outPacket = null;
        // Threads from an earlier start see a different generation and exit instead of using the
        // new socket.
        final int gen = generation + 1;
        generation = gen;
        sendThread = new Thread(new Runnable() { public void run() { sendLoop(gen); } }, "ppad-net-send");
        recvThread = new Thread(new Runnable() { public void run() { recvLoop(gen); } }, "ppad-net-recv");
        tickThread = new Thread(new Runnable() { public void run() { tickLoop(gen); } }, "ppad-net-tick");
        sendThread.setDaemon(true);
        recvThread.setDaemon(true);
        tickThread.setDaemon(true);
        sendThread.start();
        recvThread.start();
        tickThread.start();
        emit("正在连接电脑 " + this.host + ":" + this.port + "…");
        return true;
    }

    /**
     * Threads are not joined: notifyAll wakes a waiting sender and closing the socket makes a
     * blocked receive throw, so each loop notices the change and ends.
     */
    public synchronized void stop() {
        running = false;
        lastEmitted = "";
        generation++;
        synchronized (queueLock) {
            queue.clear();
            queueLock.notifyAll();
        }
        DatagramSocket sock = socket;
        socket = null;
        if (sock != null) {
            try { sock.close(); } catch (Exception ignored) {}
        }
        sendThread = null;
        recvThread = null;
        tickThread = null;
    }

    public void sendGamepad(byte[] payload) {
        send(TYPE_GAMEPAD, payload);
    }

    public void sendMouse(byte[] payload) {
        send(TYPE_MOUSE, payload);
    }

    public void sendKeyboard(byte[] payload) {
        send(TYPE_KEYBOARD, payload);
    }

    /**
     * Silently ignored when not running. A null payload yields an 8-byte header-only packet. For s
     * = 0x1234 the sequence bytes are 0x12, 0x34, and past 65535 only the low 16 bits are sent.
     */
    private void send(int type, byte[] payload) {
        if (!running) return;
        byte[] packet = new byte[8 + (payload == null ? 0 : payload.length)];
        packet[0] = MAGIC[0];
        packet[1] = MAGIC[1];
        packet[2] = MAGIC[2];
        packet[3] = MAGIC[3];
        packet[4] = (byte) VERSION;
        packet[5] = (byte) type;
        int s = seq.getAndIncrement();
        packet[6] = (byte) ((s >> 8) & 0xff);
        packet[7] = (byte) (s & 0xff);
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, packet, 8, payload.length);
        }
        synchronized (queueLock) {
            while (queue.size() >= QUEUE_LIMIT) queue.pollFirst();
            queue.addLast(packet);
            queueLock.notifyAll();
        }
    }

    /**
     * Waits up to 200 ms for work. When the queue is still empty and nothing has been sent for
     * more than 700 ms, it sends a heartbeat. Because lastSendAt advances only on a successful
     * send, a heartbeat is built on each 200 ms cycle while sends fail.
     */
    public void sendLoop(int gen) {
        while (running && gen == generation) {
            byte[] packet = null;
            synchronized (queueLock) {
                if (queue.isEmpty()) {
                    try {
                        queueLock.wait(200L);
                    } catch (InterruptedException ignored) {}
                    if (!queue.isEmpty()) {
                        packet = queue.pollFirst();
                    } else {
                        // 空闲超过 700ms 时补发心跳
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastSendAt > 700L) {
                            packet = buildHeartbeat();
                        }
                    }
                } else {
                    packet = queue.pollFirst();
                }
            }
            if (packet == null) continue;
            // The host lookup happens here on the sender thread, outside the queue lock, so it
            // never holds up the thread that calls send() or stop().
            if (address == null) resolveAddress();
            sendPacket(packet);
        }
    }

    /**
     * Tries at most once per 2000 ms. Success stores the address and re-emits the connecting
     * message; failure warns once per start().
     */
    private void resolveAddress() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastResolveAt < 2000L) return;
        lastResolveAt = now;
        String name = host;
        try {
            InetAddress resolved = InetAddress.getByName(name);
            // A restart to another host during the lookup drops the old name's address.
            if (resolved != null && name.equals(host)) {
                address = resolved;
                emit("正在连接电脑 " + host + ":" + port + "…");
            }
        } catch (Exception e) {
            if (!resolveWarned) {
                resolveWarned = true;
                emit("找不到电脑地址 " + host + "。请检查 IP 是否填对，或点「自动搜索电脑」重试。");
            }
        }
    }

    /**
     * Records the send time under the 16-bit sequence so recvLoop can compute the RTT from the
     * matching PONG. For s = 65537, x = 1 and the bytes are 0x00, 0x01.
     */
    private byte[] buildHeartbeat() {
        int s = seq.getAndIncrement();
        int x = s & 0xffff;
        if (sentAt.size() > 32) sentAt.clear();
        sentAt.put(x, SystemClock.elapsedRealtime());
        return new byte[]{
                MAGIC[0], MAGIC[1], MAGIC[2], MAGIC[3],
                (byte) VERSION, (byte) TYPE_HELLO,
                (byte) ((x >> 8) & 0xff), (byte) (s & 0xff)
        };
    }

    /**
     * Does nothing while the socket is closed or the address is unresolved. lastSendAt and
     * rateCount advance only after a send succeeds, and send errors are dropped.
     */
    private void sendPacket(byte[] packet) {
        DatagramSocket sock = socket;
        InetAddress target = address;
        if (sock == null || target == null || sock.isClosed()) return;
        try {
            DatagramPacket dp = outPacket;
            if (dp == null) {
                dp = new DatagramPacket(packet, packet.length, target, port);
                outPacket = dp;
            } else {
                dp.setData(packet, 0, packet.length);
                dp.setAddress(target);
                dp.setPort(port);
            }
            sock.send(dp);
            lastSendAt = SystemClock.elapsedRealtime();
            rateCount.incrementAndGet();
        } catch (Exception ignored) {}
    }

    /**
     * Only PONG datagrams with the right magic and version, from the configured port and the
     * resolved address, are used. A timeout just loops, while any other receive error such as a
     * closed socket ends the thread.
     */
    public void recvLoop(int gen) {
        byte[] buf = new byte[64];
        while (running && gen == generation) {
            DatagramSocket sock = socket;
            if (sock == null || sock.isClosed()) break;
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(dp);
            } catch (SocketTimeoutException ignored) {
                continue;
            } catch (Exception ignored) {
                break;
            }
            if (dp.getLength() < 8) continue;
            byte[] d = dp.getData();
            if (d[0] != MAGIC[0] || d[1] != MAGIC[1] || d[2] != MAGIC[2] || d[3] != MAGIC[3]) continue;
            if (d[4] != VERSION) continue;
            // Until the host resolves, the source address is not checked.
            if (address != null && !address.equals(dp.getAddress())) continue;
            if (dp.getPort() != port) continue;
            if (d[5] != TYPE_PONG) continue;
            // Sequence bytes 0x01, 0x02 give 258. Removing the entry means a duplicate PONG finds
            // nothing and is ignored, and the RTT is clamped so it is never negative.
            int x = ((d[6] & 0xff) << 8) | (d[7] & 0xff);
            Long t = sentAt.remove(x);
            if (t != null) {
                long now = SystemClock.elapsedRealtime();
                lastRecvAt = now;
                lastRtt = Math.max(0L, now - t);
            }
        }
    }

    /**
     * Runs every 500 ms and recomputes the rate once the window reaches 1000 ms, so 130 packets
     * over 1300 ms gives 100 per second. The link counts as connected if a PONG arrived within
     * 3000 ms. During the first 4000 ms with no reply it shows the connecting text, and after that
     * it shows the waiting text.
     */
    public void tickLoop(int gen) {
        while (running && gen == generation) {
            try { Thread.sleep(500L); } catch (InterruptedException ignored) {}
            if (!running || gen != generation) break;
            long now = SystemClock.elapsedRealtime();
            long dtRate = now - rateStart;
            if (dtRate >= 1000L) {
                rate = (int) (rateCount.getAndSet(0) * 1000L / dtRate);
                rateStart = now;
            }
            long recvAt = lastRecvAt;
            boolean alive = recvAt > 0 && (now - recvAt) < 3000L;
            if (alive) {
                String rttPart = lastRtt >= 0 ? (" · " + lastRtt + " ms") : "";
                emit("电脑已连接 " + host + ":" + port + rttPart + " · " + rate + " 包/s");
            } else if (recvAt == 0 && (now - connectStartAt) < 4000L) {
                emit("正在连接电脑 " + host + ":" + port + "…");
            } else {
                emit("等待电脑 " + host + ":" + port + " 回应，请确认电脑已运行「口袋手柄接收端」");
            }
        }
    }

    /**
     * Binds DISCOVERY_PORT with address reuse and listens for up to 8000 ms in 400 ms slices. The
     * first datagram whose text starts with "PPAD-DIS" supplies the sender's IP. A result is
     * always posted on the main thread, and it is null on timeout, error or cancellation, since
     * closing the socket makes receive throw.
     */
    public void startDiscovery(final DiscoveryListener discoveryListener) {
        if (discoveryListener == null) return;
        stopDiscovery();
        discovering = true;
        final int myGen = ++discoveryGeneration;
        discoveryThread = new Thread(new Runnable() {
            public void run() {
                String result = null;
                DatagramSocket sock = null;
                try {
                    sock = new DatagramSocket(null);
                    discoverySocket = sock;
                    sock.setReuseAddress(true);
                    sock.bind(new InetSocketAddress(DISCOVERY_PORT));
                    sock.setSoTimeout(400);
                    long deadline = SystemClock.elapsedRealtime() + 8000L;
                    byte[] buf = new byte[64];
                    while (discovering && myGen == discoveryGeneration &&
                            SystemClock.elapsedRealtime() < deadline) {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length);
                        try {
                            sock.receive(dp);
                        } catch (SocketTimeoutException ignored) {
                            continue;
                        }
                        String s = new String(dp.getData(), 0, dp.getLength(),
                                Charset.forName("UTF-8"));
                        if (s.startsWith("PPAD-DIS")) {
                            result = dp.getAddress().getHostAddress();
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    result = null;
                } finally {
                    // Only the newest run clears the flag, so a late-finishing older thread cannot
                    // cancel a discovery started after it.
                    if (myGen == discoveryGeneration) discovering = false;
                    if (sock != null) {
                        try { sock.close(); } catch (Exception ignored) {}
                    }
                    if (discoverySocket == sock) discoverySocket = null;
                }
                final String finalResult = result;
                main.post(new Runnable() {
                    public void run() { discoveryListener.onDiscoveryResult(finalResult); }
                });
            }
        }, "ppad-net-discover");
        discoveryThread.setDaemon(true);
        discoveryThread.start();
    }

    /**
     * Closing the socket unblocks a pending receive; the thread still posts a null result to its
     * listener.
     */
    public void stopDiscovery() {
        discovering = false;
        discoveryGeneration++;
        discoveryThread = null;
        DatagramSocket sock = discoverySocket;
        discoverySocket = null;
        if (sock != null) {
            try { sock.close(); } catch (Exception ignored) {}
        }
    }

    public long getRtt() { return lastRtt; }
    public int getRate() { return rate; }
    public int getPort() { return port; }

    /**
     * Uses the same 3000 ms reply window that tickLoop uses for its connected status.
     */
    public boolean isConnected() {
        long recvAt = lastRecvAt;
        return running && recvAt > 0 &&
                (SystemClock.elapsedRealtime() - recvAt) < 3000L;
    }

    /**
     * The posted task rechecks the listener, so messages queued for a listener that has since been
     * replaced are dropped.
     */
    private void emit(final String message) {
        final Listener l = listener;
        if (l == null) return;
        if (message.equals(lastEmitted)) return;
        lastEmitted = message;
        main.post(new Runnable() {
            public void run() {
                Listener current = listener;
                if (current == l) current.onNetStatus(message);
            }
        });
    }

    public interface DiscoveryListener {
        void onDiscoveryResult(String host);
    }
}
