// StubServer: a stand-in for the app's file server, for development and tests.
// It speaks the client's protocol (as written in the client code):
// login, My Folder listing / delete, download info and resumable transfer on one TCP port,
// plus the version XML over HTTP. It serves the sub-folders and files of a local folder.
//
// Run: java stubs/server/stubserver/StubServer.java <folder> <id:password> [<id:password> ...]
//           [--port 13000] [--http 80] [--version 2.5.1] [--host 127.0.0.1]
// Tests: StubServer s = StubServer.start(folder, Map.of("u1", "pw1"), 13000, 18080, "2.5.1"); ... s.stop();
// A port of 0 means "don't serve" that port.
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private static final Charset MS949 = Charset.forName("MS949");
    private static final String FD = "\u00bf\u00be", RD = "\u00bf\u00bd"; // field, record-field delimiters
    private static final String BAD_LOGIN = "아이디 또는 비밀번호가 일치하지 않습니다.";
    private static final String NO_FILE = "파일이 존재하지 않습니다.";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File root;
    private final Map<String, String> accounts = new HashMap<>();          // id -> sha-256 hex
    private final String version, host;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // client token -> account
    private final Map<String, File> transfers = new ConcurrentHashMap<>(); // transfer token -> file
    private final Map<String, Conn> logins = new ConcurrentHashMap<>();     // account -> newest login connection
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final List<Thread> acceptors = new ArrayList<>();
    private volatile boolean running = true;

    /** One accepted TCP connection; writes are synchronized because a 1053 may come from another thread. */
    private static final class Conn {
        final Socket socket; final DataInputStream in; final OutputStream out;
        String kind = "?", account;
        Conn(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new BufferedOutputStream(s.getOutputStream(), 65536);
        }
        synchronized void send(byte[] data) throws IOException { out.write(data); out.flush(); }
    }

    private StubServer(File root, Map<String, String> plainAccounts, String version, String host) throws IOException {
        this.root = root.getCanonicalFile();
        this.version = version;
        this.host = host;
        plainAccounts.forEach((id, pw) -> accounts.put(id, sha256(pw)));
    }

    public static StubServer start(File folder, Map<String, String> accounts, int tcpPort, int httpPort,
                                   String version) throws IOException {
        return start(folder, accounts, tcpPort, httpPort, version, "127.0.0.1");
    }

    private static StubServer start(File folder, Map<String, String> accounts, int tcpPort, int httpPort,
                                    String version, String host) throws IOException {
        if (!folder.isDirectory()) throw new FileNotFoundException("not a folder: " + folder);
        StubServer s = new StubServer(folder, accounts, version, host);
        try {
            if (tcpPort > 0) s.listen(tcpPort, true);
            if (httpPort > 0) s.listen(httpPort, false);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    /** Closes the listening sockets and every open connection; returns when the ports are free again. */
    public void stop() {
        running = false;
        for (Closeable c : open) closeQuietly(c);
        for (Thread t : acceptors) { // the listening socket is really closed once accept() has returned
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        open.clear();
    }

    private void listen(int port, boolean tcp) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        open.add(ss);
        acceptors.add(daemon(() -> {
            while (running) {
                Socket s;
                try { s = ss.accept(); } catch (IOException e) { break; }
                open.add(s);
                if (!running) { open.remove(s); closeQuietly(s); break; }
                daemon(() -> {
                    try {
                        if (tcp) serveTcp(new Conn(s)); else serveHttp(s);
                    } catch (EOFException | SocketException e) {
                        // the peer went away: normal
                    } catch (Exception e) {
                        if (running) System.err.println("StubServer: connection error: " + e);
                    } finally {
                        open.remove(s);
                        closeQuietly(s);
                    }
                });
            }
            closeQuietly(ss);
        }));
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    // ---- TCP: 64-byte header (cmd 5, flag 1, length 11, user id 21, name 16, token 7, type, mode, flag) ----

    private void serveTcp(Conn c) throws IOException {
        try {
            while (true) {
                byte[] head = new byte[64];
                c.in.readFully(head);
                String cmd = field(head, 0, 5);
                int len = cmd.equals("1999") ? 1 : parseInt(field(head, 6, 11), 0); // 1999: always one byte
                if (len < 0 || len > (1 << 20)) throw new IOException("bad payload length " + len);
                byte[] body = new byte[len];
                c.in.readFully(body);
                String[] f = new String(body, MS949).split(FD, -1);
                if (handle(c, cmd, head, f)) return;
            }
        } finally {
            if (c.account != null) logins.remove(c.account, c);
        }
    }

    /** Handles one request; returns true when the connection is to be closed. */
    private boolean handle(Conn c, String cmd, byte[] head, String[] f) throws IOException {
        switch (cmd) {
            case "1999":
                c.kind = f[0];
                if (c.account == null) c.account = sessions.get(field(head, 54, 7)); // the session's account, if any
                reply(c, head, "");
                return false;
            case "1002": // login: user id in the header, payload sha256 FD 1.0.0
                String id = new String(head, 17, zeroEnd(head, 17, 21) - 17, StandardCharsets.UTF_8);
                if (checkLogin(c, id, f[0])) reply(c, head, ""); else reply(c, head, BAD_LOGIN);
                return false;
            case "9503": // login: accountName FD sha256 FD 1.0.0 FD 00
                if (f.length >= 2 && checkLogin(c, f[0], f[1])) reply(c, head, "0" + FD + f[0]);
                else reply(c, head, BAD_LOGIN);
                return false;
            case "4022": { // session info; an unpaid account: expiry in the past, no items
                String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                reply(c, head, "x" + FD + "20000101000000" + FD + "0" + FD + now + FD + "0");
                return false;
            }
            case "1117": { // host for download info; the reply header carries the new session
                String token;
                do token = randomToken(6); while (sessions.containsKey(token));
                if (c.account != null) sessions.put(token, c.account);
                byte[] h = head.clone();
                put(h, 38, 16, "stub");
                put(h, 54, 7, token);
                put(h, 61, 1, "M");
                put(h, 62, 1, "A");
                put(h, 63, 1, "P");
                reply(c, h, "x" + FD + host);
                return false;
            }
            case "1211": reply(c, head, listFolders(f)); return false;
            case "1175": reply(c, head, listFiles(f)); return false;
            case "1040": { // delete: userId FD key FD F
                File file = f.length >= 2 ? resolve(f[1]) : null;
                reply(c, head, file != null && file.isFile() && file.delete() ? "1" : "0");
                return false;
            }
            case "3031": {
                File file = resolve(f[0]);
                reply(c, head, file != null && file.isFile() ? "Y" : NO_FILE);
                return false;
            }
            case "3001": { // ext FD x FD size FD transferHost FD token FD count
                File file = resolve(f[0]);
                if (file == null || !file.isFile()) { reply(c, head, NO_FILE); return false; }
                String name = file.getName(), token = randomToken(16);
                int dot = name.lastIndexOf('.');
                String ext = dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "-";
                transfers.put(token, file);
                reply(c, head, ext + FD + "x" + FD + file.length() + FD + host + FD + token + FD + "1");
                return false;
            }
            case "3016": case "3017":
                reply(c, head, "제휴 콘텐츠가 없습니다.");
                return false;
            case "3103": reply(c, head, "0"); return false;
            case "3102": { // token FD count FD size FD offset FD ext; then the client writes "64"
                File file = transfers.get(f[0]);
                boolean ok = file != null && file.isFile();
                reply(c, head, ok ? "0" : "전송 정보가 없습니다.");
                c.in.readFully(new byte[2]);
                if (ok) sendFile(c, file, f.length > 3 ? parseLong(f[3]) : 0);
                return true;
            }
            default:
                System.err.println("StubServer: unknown command " + cmd + " on '" + c.kind + "' connection");
                reply(c, head, "");
                return false;
        }
    }

    private boolean checkLogin(Conn c, String id, String sha) {
        String expected = accounts.get(id);
        if (expected == null || !expected.equalsIgnoreCase(sha.trim())) return false;
        c.account = id;
        Conn old = logins.put(id, c);
        if (old != null && old != c && !old.socket.isClosed()) {
            try { old.send("1053\n".getBytes(StandardCharsets.US_ASCII)); } catch (IOException ignored) { }
        }
        return true;
    }

    /** Sends the request's header with a new length field and the payload, in a single write. */
    private static void reply(Conn c, byte[] head, String payload) throws IOException {
        byte[] body = payload.getBytes(MS949);
        byte[] out = Arrays.copyOf(head, 64 + body.length);
        put(out, 6, 11, Integer.toString(body.length));
        System.arraycopy(body, 0, out, 64, body.length);
        c.send(out);
    }

    private static void sendFile(Conn c, File file, long offset) throws IOException {
        synchronized (c) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(Math.max(0, Math.min(offset, raf.length())));
                byte[] buf = new byte[65536];
                for (int n; (n = raf.read(buf)) > 0; ) c.out.write(buf, 0, n);
                c.out.flush();
            }
        }
    }

    // ---- My Folder: sub-folders of root are folders (id = relative path, root = "0"); files by relative path ----

    private String listFolders(String[] f) {
        File dir = folder(f[0]);
        List<String> recs = new ArrayList<>();
        for (File d : children(dir, true)) recs.add("x" + RD + rel(d) + RD + "x" + RD + d.getName());
        return page(recs, f.length > 1 ? parseInt(f[1], 0) : 0, f.length > 2 ? parseInt(f[2], 100) : 100);
    }

    private String listFiles(String[] f) {
        File dir = folder(f[0]);
        int from = f.length > 1 ? parseInt(f[1], 0) : 0, count = f.length > 2 ? parseInt(f[2], 99) : 99;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        List<String> recs = new ArrayList<>();
        for (File x : children(dir, false)) {
            recs.add(String.join(RD, "x", rel(x), x.getName(), Long.toString(x.length()),
                    day.format(new Date(x.lastModified())), "N", "N", f[0], "x", "0"));
        }
        return page(recs, from, from + count);
    }

    private static String page(List<String> recs, int from, int to) {
        from = Math.max(0, Math.min(from, recs.size()));
        to = Math.max(from, Math.min(to, recs.size()));
        if (from == to) return "0";
        return (to - from) + FD + String.join(FD, recs.subList(from, to));
    }

    /** Sub-folders (or non-empty files) of dir, sorted by name; names the protocol cannot carry are left out. */
    private List<File> children(File dir, boolean folders) {
        File[] list = dir == null ? null : dir.listFiles();
        List<File> out = new ArrayList<>();
        if (list == null) return out;
        for (File x : list) {
            String rel = rel(x);
            boolean usable = !rel.contains("\u00bf") && MS949.newEncoder().canEncode(rel) && !rel.equals("0");
            if (usable && (folders ? x.isDirectory() : x.isFile() && x.length() > 0)) out.add(x);
        }
        out.sort(Comparator.comparing(File::getName));
        return out;
    }

    private File folder(String id) {
        if (id.equals("0")) return root;
        File d = resolve(id);
        return d != null && d.isDirectory() ? d : null;
    }

    /** The file for a relative path inside root, or null when it would lie outside. */
    private File resolve(String key) {
        if (key == null || key.isEmpty()) return null;
        try {
            File f = new File(root, key).getCanonicalFile();
            return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private String rel(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    // ---- HTTP: the version XML ----

    private void serveHttp(Socket s) throws IOException {
        s.setSoTimeout(10000);
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = r.readLine();
        if (line == null) return;
        for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) { } // skip the headers
        String[] parts = line.split(" ");
        String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
        boolean found = parts[0].equals("GET") && path.equals("/version/app_version.xml");
        byte[] body = (found
                ? "<?xml version=\"1.0\" encoding=\"euc-kr\"?><item><version>" + version + "</version></item>"
                : "Not Found").getBytes(Charset.forName("EUC-KR"));
        String head = (found ? "HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=euc-kr\r\n"
                : "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\n")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(concat(head.getBytes(StandardCharsets.ISO_8859_1), body));
        out.flush();
    }

    // ---- helpers ----

    private static String field(byte[] b, int off, int len) {
        return new String(b, off, zeroEnd(b, off, len) - off, StandardCharsets.ISO_8859_1).trim();
    }

    private static int zeroEnd(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return end;
    }

    private static void put(byte[] b, int off, int len, String value) {
        Arrays.fill(b, off, off + len, (byte) 0);
        byte[] v = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, b, off, Math.min(len, v.length));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String randomToken(int n) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 13000, http = 80;
        String version = "2.5.1", host = "127.0.0.1";
        File folder = null;
        Map<String, String> accounts = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.startsWith("--") && i + 1 < args.length) {
                String v = args[++i];
                switch (a) {
                    case "--port": port = Integer.parseInt(v); break;
                    case "--http": http = Integer.parseInt(v); break;
                    case "--version": version = v; break;
                    case "--host": host = v; break;
                    default: throw new IllegalArgumentException("unknown option " + a);
                }
            } else if (folder == null) {
                folder = new File(a);
            } else if (a.indexOf(':') > 0) {
                accounts.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
            } else {
                throw new IllegalArgumentException("expected id:password, got " + a);
            }
        }
        if (folder == null || accounts.isEmpty()) {
            System.err.println("usage: java StubServer.java <folder> <id:password> [<id:password> ...]"
                    + " [--port 13000] [--http 80] [--version 2.5.1] [--host 127.0.0.1]");
            System.exit(2);
        }
        start(folder, accounts, port, http, version, host);
        System.err.println("StubServer: serving " + folder + " on tcp " + port + ", http " + http
                + ", host " + host + ", version " + version + ", accounts " + accounts.keySet());
        Thread.currentThread().join(); // the server threads are daemons
    }
}
