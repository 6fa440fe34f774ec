/*
 * Stand-in for an NTRIP caster (NTRIP v1), which cannot be had in a test run.
 * A plain TCP server on 127.0.0.1 (port 0) serving one mountpoint:
 *   - reads a client's request ("GET /<mountpoint> HTTP/1.0", header lines, blank line) and keeps it;
 *   - an unknown mountpoint gets a "SOURCETABLE 200 OK" reply listing the served one, then the
 *     connection is closed (the SDK's event 401);
 *   - with a user checker set (e.g. CloudStub::checkUser, so the users the cloud stand-in made),
 *     missing or wrong Basic credentials get "HTTP/1.0 401 Unauthorized" (the SDK's event 402),
 *     then a close;
 *     without a checker every client is let in (a caster without login);
 *   - an accepted client gets "ICY 200 OK\r\n\r\n", and from then on the correction bytes a source
 *     hands to send(byte[]), in order; the GGA sentences it sends (valid checksum only) are kept.
 * Plain Java (no Android, no JUnit), so tests and examples can both use it.
 */
package com.cyrenex.stub.ntrip;

import com.alibaba.pop.client.service.sdk.stub.CloudStub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster {

    public static final String HOST = "127.0.0.1";
    public static final String ICY_OK = "ICY 200 OK";
    public static final String HTTP_UNAUTHORIZED = "HTTP/1.0 401 Unauthorized";
    public static final String SOURCETABLE_OK = "SOURCETABLE 200 OK";

    /** Says whether a user name and password may log in (CloudStub::checkUser fits). */
    public interface UserChecker {
        boolean check(String user, String password);
    }

    /** One client request as received, and what the caster answered. */
    public static class Request {
        /** e.g. "GET /RTCM32 HTTP/1.0" */
        public final String requestLine;
        /** header lines, names case-insensitive */
        public final Map<String, String> headers;
        /** from "Authorization: Basic", null when none was sent */
        public final String user;
        public final String password;
        /** the status line answered: ICY_OK, the unauthorized line, SOURCETABLE_OK or "HTTP/1.0 400 Bad Request" */
        public final String answer;

        Request(String requestLine, Map<String, String> headers, String user, String password,
                String answer) {
            this.requestLine = requestLine;
            this.headers = Collections.unmodifiableMap(headers);
            this.user = user;
            this.password = password;
            this.answer = answer;
        }

        public boolean accepted() {
            return ICY_OK.equals(answer);
        }
    }

    private static class Client {
        final Socket socket;
        final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }
    }

    private final String mountpoint;
    private final UserChecker userChecker;
    private final ServerSocket serverSocket;
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<String> ggaLines = new ArrayList<>();

    private NtripCaster(String mountpoint, UserChecker userChecker) throws IOException {
        this.mountpoint = mountpoint;
        this.userChecker = userChecker;
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        Thread acceptor = new Thread(this::acceptLoop, "NtripCaster-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts a caster on 127.0.0.1 and a free port serving the mountpoint; userChecker null
     * lets every client in (no login).
     */
    public static NtripCaster start(String mountpoint, UserChecker userChecker) throws IOException {
        return new NtripCaster(mountpoint, userChecker);
    }

    public String host() {
        return HOST;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    // ---- the source side

    /**
     * Relays correction bytes to every accepted client, in the order given; returns how many
     * clients got them (a client whose write fails is dropped).
     */
    public int send(byte[] bytes) {
        int reached = 0;
        for (Client c : clients) {
            try {
                synchronized (c) {
                    c.out.write(bytes);
                    c.out.flush();
                }
                reached++;
            } catch (IOException e) {
                drop(c);
            }
        }
        return reached;
    }

    /** Closes the port and every connection. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        clients.clear();
    }

    // ---- what it got

    /** Accepted clients still connected. */
    public int clientCount() {
        return clients.size();
    }

    /** Waits until at least n accepted clients are connected; false on timeout. */
    public boolean awaitClients(int n, long timeoutMillis) throws InterruptedException {
        return await(() -> clients.size() >= n, timeoutMillis);
    }

    /** Waits until no accepted client is connected; false on timeout. */
    public boolean awaitNoClients(long timeoutMillis) throws InterruptedException {
        return await(clients::isEmpty, timeoutMillis);
    }

    /** Waits until at least n valid GGA sentences came in; false on timeout. */
    public boolean awaitGga(int n, long timeoutMillis) throws InterruptedException {
        return await(() -> ggaLines().size() >= n, timeoutMillis);
    }

    /** Waits until at least n requests came in (accepted or not); false on timeout. */
    public boolean awaitRequests(int n, long timeoutMillis) throws InterruptedException {
        return await(() -> requests().size() >= n, timeoutMillis);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** GGA sentences with a valid checksum, as received (without line end), oldest first. */
    public synchronized List<String> ggaLines() {
        return new ArrayList<>(ggaLines);
    }

    /** {latitude, longitude} in degrees of a GGA sentence (south and west negative). */
    public static double[] ggaPosition(String gga) {
        String[] f = gga.split("\\*")[0].split(",", -1);
        double lat = degrees(f[2], 2);
        double lon = degrees(f[4], 3);
        return new double[] {"S".equals(f[3]) ? -lat : lat, "W".equals(f[5]) ? -lon : lon};
    }

    /** True for "$...*hh" whose hh is the XOR of the characters between '$' and '*'. */
    public static boolean validChecksum(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (!sentence.startsWith("$") || star < 0 || star + 3 != sentence.length()) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < star; i++) {
            sum ^= sentence.charAt(i);
        }
        try {
            return sum == Integer.parseInt(sentence.substring(star + 1), 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- serving

    private interface Condition {
        boolean holds();
    }

    private static boolean await(Condition c, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!c.holds()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    private static double degrees(String ddmm, int degreeDigits) {
        return Integer.parseInt(ddmm.substring(0, degreeDigits))
                + Double.parseDouble(ddmm.substring(degreeDigits)) / 60.0;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                open.add(socket);
                Thread t = new Thread(() -> serve(socket), "NtripCaster-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try {
            InputStream in = socket.getInputStream();
            String requestLine = CloudStub.readLine(in);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = CloudStub.readLine(in); line != null && !line.isEmpty(); line = CloudStub.readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            // Only the method and path are checked, never the protocol token or an Ntrip-Version
            // header. An NTRIP 2.0 request such as "GET /RTCM32 HTTP/1.1" therefore also gets the
            // v1 answer ICY 200 OK here, where an NTRIP 2.0 caster answers HTTP/1.1 200 OK.
            String path = parts.length == 3 && "GET".equals(parts[0]) ? parts[1] : null;
            String asked = path != null && path.startsWith("/") ? path.substring(1) : null;
            String user = null;
            String password = null;
            String auth = headers.get("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                            StandardCharsets.UTF_8);
                    int colon = pair.indexOf(':');
                    user = colon < 0 ? pair : pair.substring(0, colon);
                    password = colon < 0 ? "" : pair.substring(colon + 1);
                } catch (IllegalArgumentException ignored) {
                    // not Base64: counts as no credentials
                }
            }
            String answer;
            if (asked == null) {
                answer = "HTTP/1.0 400 Bad Request";
            } else if (!mountpoint.equals(asked)) {
                answer = SOURCETABLE_OK;
            } else if (userChecker != null
                    && (user == null || !userChecker.check(user, password))) {
                answer = HTTP_UNAUTHORIZED;
            } else {
                answer = ICY_OK;
            }
            synchronized (this) {
                requests.add(new Request(requestLine, headers, user, password, answer));
            }
            OutputStream out = socket.getOutputStream();
            if (!ICY_OK.equals(answer)) {
                out.write(reply(answer).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            client = new Client(socket);
            synchronized (client) {
                // the status line and its blank line in one write, so a client reads them together
                out.write((ICY_OK + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                clients.add(client);
            }
            for (String line = CloudStub.readLine(in); line != null; line = CloudStub.readLine(in)) {
                String s = line.trim();
                if (s.length() > 6 && s.startsWith("$") && s.startsWith("GGA", 3) && validChecksum(s)) {
                    synchronized (this) {
                        ggaLines.add(s);
                    }
                }
            }
        } catch (IOException e) {
            // client went away or stop()
        } finally {
            if (client != null) {
                clients.remove(client);
            }
            open.remove(socket);
            closeQuietly(socket);
        }
    }

    private String reply(String status) {
        if (SOURCETABLE_OK.equals(status)) {
            String table = "STR;" + mountpoint + ";" + mountpoint + ";RTCM 3.2;;2;GPS+GLO+BDS;SNIP;CHN;"
                    + "0.00;0.00;1;0;stub;none;B;N;0;\r\nENDSOURCETABLE\r\n";
            return status + "\r\nServer: NtripCaster stand-in\r\nContent-Type: text/plain\r\n"
                    + "Content-Length: " + table.length() + "\r\n\r\n" + table;
        }
        return status + "\r\n\r\n";
    }

    private void drop(Client c) {
        clients.remove(c);
        closeQuietly(c.socket);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
