/*
 * Stand-in for the cloud service behind SDKService / SDKLocationService, which cannot be had.
 * An HTTP server on 127.0.0.1 (port 0) that speaks the wire protocol as HttpConnectRequestCallable
 * and RestFormatSupport write it:
 *   POST /{rest|json}/{api}/{appKey}/{deviceId}?_sign=...   body k=v&... (URL-encoded; Strings
 *   as they are, other values as fastjson JSON)
 * and answers 200 with the JSON of the API's result (business errors are a code != 0), or another
 * status with {"error_code","error_message"} (403 bad signature, 404 unknown API, 400 bad
 * parameters). It does the work of every API, keeps what it got for the run to read, checks
 * _sign (SecurityUtil's algorithm) for app keys given a secret, sends an ETag on every reply and
 * "Cache-Control: max-age" where set, and answers 304 to a matching If-None-Match. Files set
 * with setTerminalVersion are served by GET /files/{type}-{version}. setFailures and
 * setDroppedReplies make an API's next calls fail (code 5001; a reply cut off halfway).
 * Plain sockets rather than com.sun.net.httpserver: that server rewrites header names
 * ("Cache-control", "Etag") and the JDK client looks them up case-sensitively.
 */
package com.alibaba.pop.client.service.sdk.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.CloudLog;
import com.alibaba.pop.client.service.sdk.core.NetworkFlow;
import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.TerminalVersionResult;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.alibaba.pop.client.service.sdk.core.UserInfoResult;
import com.alibaba.pop.client.service.sdk.core.VersionResult;
import com.alibaba.pop.client.service.sdk.loc.Device;
import com.alibaba.pop.client.service.sdk.loc.DeviceResult;
import com.alibaba.pop.client.service.sdk.loc.SdkLogInfo;
import com.alibaba.pop.client.service.sdk.loc.TrackResult;
import com.alibaba.pop.client.service.sdk.loc.Waypoint;
import com.cyrenex.android.common.vo.UserInfo;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStub {

    public static final String HOST = "127.0.0.1";
    public static final int ERR_USER_LIMIT = 1016;
    public static final int ERR_TRACK_NOT_FOUND = 2001;
    public static final int ERR_DEVICE_NOT_FOUND = -101;
    public static final int ERR_SERVER = 5001;

    /** One API call as received. */
    public static class Request {
        public final String api;
        public final String appKey;
        public final String deviceId;
        public final Map<String, String> params;

        Request(String api, String appKey, String deviceId, Map<String, String> params) {
            this.api = api;
            this.appKey = appKey;
            this.deviceId = deviceId;
            this.params = params;
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "CloudStub");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final SecureRandom random = new SecureRandom();

    private final Map<String, String> secrets = new HashMap<>();
    private final Map<String, String> cacheControls = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Integer> drops = new HashMap<>();
    private String minSdkVersion = "0";
    private ServerConfig serverConfig = defaultServerConfig();
    private int userLimit = Integer.MAX_VALUE;
    private final Map<String, String[]> terminalVersions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private final Map<String, UserInfo> users = new LinkedHashMap<>();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final Map<Long, List<Waypoint>> waypoints = new LinkedHashMap<>();
    private final List<CloudLog> cloudLogs = new ArrayList<>();
    private final List<NetworkFlow> networkFlows = new ArrayList<>();
    private final List<SdkLogInfo> sdkLogInfos = new ArrayList<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private long nextUserId = 1001;
    private long nextTrackId = 5001;
    private long nextDeviceId = 9001;

    private CloudStub() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), 0));
        Thread acceptor = new Thread(this::acceptLoop, "CloudStub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static CloudStub start() throws IOException {
        return new CloudStub();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Points the whole SDK here: POPClientPolicy.CLIENT_POLICY.serverHost/port. */
    public CloudStub point() {
        POPClientPolicy.CLIENT_POLICY.serverHost = HOST;
        POPClientPolicy.CLIENT_POLICY.port = port();
        return this;
    }

    /** Closes the port and every open connection; later calls are refused. */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        workers.shutdownNow();
    }

    // ---- settings

    /** Calls with this app key must carry a valid _sign; null stops checking. */
    public synchronized CloudStub setSecret(String appKey, String appSecret) {
        if (appSecret == null) {
            secrets.remove(appKey);
        } else {
            secrets.put(appKey, appSecret);
        }
        return this;
    }

    /** checkVersion asks for an upgrade below this version (dotted numbers). */
    public synchronized CloudStub setMinSdkVersion(String version) {
        minSdkVersion = version;
        return this;
    }

    /** What checkVersion hands out (a default config uploads logs and locations). */
    public synchronized CloudStub setServerConfig(ServerConfig config) {
        serverConfig = config;
        return this;
    }

    /** The next n calls of this API answer code 5001 (a server fault), later ones do its work. */
    public synchronized CloudStub setFailures(String api, int n) {
        failures.put(api, n);
        return this;
    }

    /** The next n replies of this API are sent chunked, and the connection drops halfway through. */
    public synchronized CloudStub setDroppedReplies(String api, int n) {
        drops.put(api, n);
        return this;
    }

    /** createUser answers 1016 once an app key has this many users. */
    public synchronized CloudStub setUserLimit(int limit) {
        userLimit = limit;
        return this;
    }

    /** The service forgets its tracks: addWaypoints for them answers 2001. */
    public synchronized CloudStub forgetTracks() {
        tracks.clear();
        return this;
    }

    /** Latest terminal firmware of a type; its bytes are served at the returned URL. */
    public synchronized String setTerminalVersion(String type, String version, byte[] file) {
        String name = type + "-" + version;
        files.put(name, file);
        String url = "http://" + HOST + ":" + port() + "/files/" + name;
        terminalVersions.put(type, new String[] {version, url});
        return url;
    }

    /** Replies of this API carry "Cache-Control: max-age=seconds" (0 removes it). */
    public synchronized CloudStub setMaxAge(String api, int seconds) {
        return setCacheControl(api, seconds > 0 ? "max-age=" + seconds : null);
    }

    /** Replies of this API carry "Cache-Control: " and this value (null removes it). */
    public synchronized CloudStub setCacheControl(String api, String value) {
        cacheControls.put(api, value);
        return this;
    }

    public static ServerConfig defaultServerConfig() {
        ServerConfig c = new ServerConfig();
        c.setNeedUploadLog(true);
        c.setNeedUploadLocation(true);
        c.setUploadLogSecond(10);
        c.setUploadLocationSecond(5);
        c.setQuickUploadLocationSecond(1);
        c.setSlowUploadLocationSecond(10);
        c.setQuickUploadMinDistance(1f);
        c.setSlowUploadMinDistance(10f);
        return c;
    }

    // ---- what it got

    public synchronized int requestCount(String api) {
        return requests(api).size();
    }

    public synchronized List<Request> requests(String api) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.api.equals(api)) {
                list.add(r);
            }
        }
        return list;
    }

    public synchronized List<UserInfo> users() {
        return new ArrayList<>(users.values());
    }

    private synchronized UserInfo findUser(String userName) {
        for (UserInfo u : users.values()) {
            if (u.getUserName().equals(userName)) {
                return u;
            }
        }
        return null;
    }

    /** True for a user this service made, with its password (what an NTRIP caster accepts). */
    public synchronized boolean checkUser(String userName, String password) {
        UserInfo u = findUser(userName);
        return u != null && u.getPassword().equals(password);
    }

    public synchronized Map<Long, Track> tracks() {
        return new LinkedHashMap<>(tracks);
    }

    public synchronized List<Waypoint> waypoints(long trackId) {
        List<Waypoint> list = waypoints.get(trackId);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public synchronized List<CloudLog> cloudLogs() {
        return new ArrayList<>(cloudLogs);
    }

    public synchronized List<NetworkFlow> networkFlows() {
        return new ArrayList<>(networkFlows);
    }

    public synchronized List<SdkLogInfo> sdkLogInfos() {
        return new ArrayList<>(sdkLogInfos);
    }

    public synchronized Map<Long, Device> devices() {
        return new LinkedHashMap<>(devices);
    }

    // ---- the service

    /**
     * The user of this app key and macAddress, made with a new id, user name and random password
     * on first call; null once the app key has reached the user limit.
     */
    public synchronized UserInfo createUser(String appKey, long popUserId, long appId,
            int userTypeId, String macAddress) {
        String key = appKey + "\n" + macAddress;
        UserInfo user = users.get(key);
        if (user != null) {
            return user;
        }
        int count = 0;
        for (String k : users.keySet()) {
            if (k.startsWith(appKey + "\n")) {
                count++;
            }
        }
        if (count >= userLimit) {
            return null;
        }
        user = new UserInfo();
        user.setId(nextUserId++);
        user.setPopUserId(popUserId);
        user.setAppId(appId);
        user.setUserTypeId(userTypeId);
        user.setMacAddress(macAddress);
        user.setUserName("ntrip" + user.getId());
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            password.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        user.setPassword(password.toString());
        users.put(key, user);
        return user;
    }

    private synchronized Object invoke(String api, String appKey, Map<String, String> p) {
        if (failures.getOrDefault(api, 0) > 0) {
            failures.merge(api, -1, Integer::sum);
            return fail(new Result<Object>(), ERR_SERVER, "server busy");
        }
        switch (api) {
            case "checkVersion": {
                VersionResult r = new VersionResult();
                r.setUpgradeRequired(compareVersions(p.get("sdkVersion"), minSdkVersion) < 0);
                r.setMessage(r.isUpgradeRequired()
                        ? "sdk version " + p.get("sdkVersion") + " is below " + minSdkVersion : "SUCCESS");
                r.setServerConfig(serverConfig);
                return r;
            }
            case "createUser": {
                UserInfoResult r = new UserInfoResult();
                UserInfo user = createUser(appKey, num(p, "popUserId"), num(p, "appId"),
                        (int) num(p, "userTypeId"), p.get("macAddress"));
                if (user == null) {
                    return fail(r, ERR_USER_LIMIT, "ntrip user limit reached for " + appKey);
                }
                r.setData(user);
                return ok(r);
            }
            case "createTrack": {
                Track track = JSON.parseObject(required(p, "track"), Track.class);
                track.setTrackId(nextTrackId++);
                if (p.containsKey("ntripUserId")) {
                    track.setNtipUserId(num(p, "ntripUserId"));
                }
                tracks.put(track.getTrackId(), track);
                TrackResult r = new TrackResult();
                r.setData(track);
                return ok(r);
            }
            case "addWaypoints": {
                long trackId = num(p, "trackId");
                List<Waypoint> list = JSON.parseArray(required(p, "waypoints"), Waypoint.class);
                if (!tracks.containsKey(trackId)) {
                    return fail(new Result<Object>(), ERR_TRACK_NOT_FOUND, "track id not exist: " + trackId);
                }
                waypoints.computeIfAbsent(trackId, k -> new ArrayList<>()).addAll(list);
                return ok(new Result<Object>());
            }
            case "addCloudLog":
                cloudLogs.addAll(JSON.parseArray(required(p, "cloudLogs"), CloudLog.class));
                return ok(new Result<Object>());
            case "addNetworkFlow":
                networkFlows.addAll(JSON.parseArray(required(p, "networkFlows"), NetworkFlow.class));
                return ok(new Result<Object>());
            case "addSdkLogInfo":
                sdkLogInfos.add(JSON.parseObject(required(p, "sdkLogInfo"), SdkLogInfo.class));
                return ok(new Result<Object>());
            case "checkTerminalVersion": {
                TerminalVersionResult r = new TerminalVersionResult();
                String version = required(p, "version");
                String[] latest = terminalVersions.get(p.get("type"));
                r.setServerVersion(latest == null ? version : latest[0]);
                if (latest != null && compareVersions(version, latest[0]) < 0) {
                    r.setUpgradeRequired(true);
                    r.setDownloadUrl(latest[1]);
                }
                return ok(r);
            }
            case "queryDevice": {
                long id = p.containsKey("id") ? num(p, "id") : 0;
                Device device = id > 0 ? devices.get(id) : deviceOf(p.get("clientDeviceId"));
                DeviceResult r = new DeviceResult();
                if (device == null) {
                    return fail(r, ERR_DEVICE_NOT_FOUND, "device not found");
                }
                r.setData(device);
                return ok(r);
            }
            case "registerDevice": {
                Device given = JSON.parseObject(required(p, "device"), Device.class);
                Device device = deviceOf(given.getClientDeviceId());
                if (device == null) {
                    device = given;
                    device.setId(nextDeviceId++);
                    if (device.getCreateTime() == null) {
                        device.setCreateTime(new Date());
                    }
                    devices.put(device.getId(), device);
                } else {
                    device.setCategory(given.getCategory());
                    device.setName(given.getName());
                }
                DeviceResult r = new DeviceResult();
                r.setData(device);
                return ok(r);
            }
            default:
                return null;
        }
    }

    private Device deviceOf(String clientDeviceId) {
        for (Device d : devices.values()) {
            if (d.getClientDeviceId() != null && d.getClientDeviceId().equals(clientDeviceId)) {
                return d;
            }
        }
        return null;
    }

    private static <R extends Result<?>> R ok(R r) {
        r.setCode(0);
        if (r.getMessage() == null) {
            r.setMessage("SUCCESS");
        }
        return r;
    }

    private static <R extends Result<?>> R fail(R r, int code, String message) {
        r.setCode(code);
        r.setMessage(message);
        return r;
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) {
            throw new IllegalArgumentException("missing parameter " + name);
        }
        return v;
    }

    private static long num(Map<String, String> p, String name) {
        return Long.parseLong(required(p, name).trim());
    }

    /** Compares dotted version numbers ("1.4.0" < "1.10"); missing parts count as 0. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) {
                return u < v ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- HTTP

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                open.add(socket);
                workers.execute(() -> serve(socket));
            } catch (Exception e) {
                // closed by stop(), or the pool is shut down
            }
        }
    }

    private void serve(Socket socket) {
        // Each connection carries exactly one request and is closed after its reply, and write
        // always sends Connection: close, whereas HTTP/1.1 keeps a connection open for further
        // requests by default.
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String len = headers.get("Content-Length");
            // A request body is read here only by its Content-Length, so a body sent with
            // Transfer-Encoding: chunked, which HTTP/1.1 also allows, is read as empty and its
            // parameters are lost.
            byte[] body = in.readNBytes(len == null ? 0 : Integer.parseInt(len));
            String[] parts = requestLine.split(" ");
            respond(s.getOutputStream(), parts[0], parts[1], headers,
                    new String(body, "UTF-8"));
        } catch (Exception e) {
            // client went away, or stop()
        } finally {
            open.remove(socket);
        }
    }

    private void respond(OutputStream out, String method, String target, Map<String, String> headers,
            String body) throws Exception {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = parseForm(q < 0 ? "" : target.substring(q + 1));
        String[] seg = path.split("/");
        if ("GET".equals(method) && seg.length == 3 && "files".equals(seg[1])) {
            byte[] file;
            synchronized (this) {
                file = files.get(seg[2]);
            }
            if (file == null) {
                write(out, 404, "application/octet-stream", new byte[0], null);
            } else {
                write(out, 200, "application/octet-stream", file, null);
            }
            return;
        }
        if (!"POST".equals(method) || seg.length != 5
                || !("rest".equals(seg[1]) || "json".equals(seg[1]))) {
            error(out, 404, "no such resource: " + method + " " + path);
            return;
        }
        String api = seg[2];
        String appKey = seg[3];
        Map<String, String> params = parseForm(body);
        String secret;
        synchronized (this) {
            requests.add(new Request(api, appKey, seg[4], params));
            secret = secrets.get(appKey);
        }
        if (secret != null) {
            String sign = SecurityUtil.buildSignature(path, new HashMap<String, Object>(params), appKey, secret);
            if (!sign.equals(query.get("_sign"))) {
                error(out, 403, "invalid signature for app key " + appKey);
                return;
            }
        }
        Object result;
        try {
            result = invoke(api, appKey, params);
        } catch (RuntimeException e) {
            error(out, 400, "bad parameters of " + api + ": " + e);
            return;
        }
        if (result == null) {
            error(out, 404, "unknown api: " + api);
            return;
        }
        byte[] json = JSON.toJSONString(result).getBytes("UTF-8");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(json);
        StringBuilder etag = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            etag.append(String.format("%02x", digest[i]));
        }
        StringBuilder extra = new StringBuilder("ETag: " + etag + "\r\n");
        String cacheControl;
        boolean drop;
        synchronized (this) {
            cacheControl = cacheControls.get(api);
            drop = drops.getOrDefault(api, 0) > 0;
            drops.merge(api, -1, Integer::sum);
        }
        if (cacheControl != null) {
            extra.append("Cache-Control: ").append(cacheControl).append("\r\n");
        }
        if (drop) {
            out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                    + Integer.toHexString(json.length) + "\r\n").getBytes("ISO-8859-1"));
            out.write(json, 0, json.length / 2);
            out.flush();
            return;
        }
        String ifNoneMatch = headers.get("If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.equals("W/\"" + etag + "\"")) {
            write(out, 304, null, null, extra.toString());
        } else {
            write(out, 200, "application/json;charset=UTF-8", json, extra.toString());
        }
    }

    private static void error(OutputStream out, int status, String message) throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("error_code", String.valueOf(status));
        e.put("error_message", message);
        write(out, status, "application/json;charset=UTF-8",
                JSON.toJSONString(e).getBytes("UTF-8"), null);
    }

    private static void write(OutputStream out, int status, String contentType, byte[] body,
            String extraHeaders) throws IOException {
        String reason = status == 200 ? "OK" : status == 304 ? "Not Modified" : status == 400
                ? "Bad Request" : status == 403 ? "Forbidden" : "Not Found";
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (body != null) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        if (extraHeaders != null) {
            head.append(extraHeaders);
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    /** One line of an HTTP-style header, without its CR LF; null at the end of the stream. */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                String s = line.toString("ISO-8859-1");
                return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            }
            line.write(c);
        }
        return line.size() > 0 ? line.toString("ISO-8859-1") : null;
    }
}
