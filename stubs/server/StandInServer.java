// Stand-in for the client's server, which cannot be had. It speaks the protocol the client uses
// (the protocol notes shared with the project): the four /cm/ services, the session path with SEQ
// and '#'-separated commands, the service directory (点播) and its media files. All state is kept
// in memory and every reply is built from it. Java 8, JDK HTTP server, bound to 127.0.0.1 only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final String DOMAIN = "bbt.local", CONF = "conference.bbt.local";
    public static final String QQ = "qq.bbt.local", MSN = "msn.bbt.local";
    static final String SERVICE_GROUP = "邦邦乐园";
    static final int THEME_COLOUR = 0xFFB366;
    static final String[] AUDIO = {".mid", ".amr", ".wav", ".mp3", ".imy"};

    static class Entry {            // one roster item; sub bit 1 = from (they see me), bit 2 = to
        String jid, nick, group;
        int sub, ask;
        Entry(String jid, String nick, String group, int sub) { this.jid = jid; this.nick = nick; this.group = group; this.sub = sub; }
    }

    static class Account {
        String number, password, nick, sex, age, region, contact, mobile;
        String show = "offline";    // online, dnd, away, invisible or offline
        Session session;
        final Map<String, Entry> roster = new LinkedHashMap<String, Entry>();
        final List<String> offline = new ArrayList<String>();              // events kept until login
        final Map<String, String> gateways = new HashMap<String, String>(); // gateway -> bound id
        final Set<String> gatewaysOnline = new HashSet<String>();
        String jid() { return number + "@" + DOMAIN; }
    }

    static class Session {
        String seq, resource;
        Account acct;
        long lastSeen;
        final List<String> queue = new ArrayList<String>();                  // events not yet sent
        final Map<Room, String> rooms = new LinkedHashMap<Room, String>();   // room -> own nick
    }

    static class Room {
        final String name, title, password;
        final boolean permanent;
        int max = 30;
        Account owner;
        final Map<String, Session> occupants = new LinkedHashMap<String, Session>();
        Room(String name, String title, String password, boolean permanent) {
            this.name = name; this.title = title; this.password = password; this.permanent = permanent;
        }
        String jid() { return name + "@" + CONF; }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Timer sweeper = new Timer("stand-in-expiry", true);
    private final File dataDir;
    private final String host;      // 127.0.0.1:port, the session and service host
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Random random = new Random();
    private int nextNumber = 10001, nextSeq = 5001;
    private long sessionTimeout = 120000L;
    private boolean offerTheme = true;
    private String[] lastRegistered;
    public volatile boolean verbose;

    private StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir != null ? dataDir : new File("stubs/server");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        host = "127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", new HttpHandler() {     // no lambdas: no invokedynamic in stubs
            public void handle(HttpExchange ex) throws IOException { StandInServer.this.handle(ex); }
        });
        http.setExecutor(pool);
        for (Room r : new Room[] {new Room("lobby", "大厅", null, true), new Room("music", "音乐", null, true),
                new Room("vip", "贵宾", "8888", true)}) rooms.put(r.name, r);
    }

    // ---------------------------------------------------------------- API for tests and main

    /** Starts a server on 127.0.0.1 (port 0 = a free port); dataDir holds media/ and theme/. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        final StandInServer s = new StandInServer(port, dataDir);
        s.http.start();
        s.sweeper.schedule(new TimerTask() {
            public void run() { s.expire(); }
        }, 1000L, 1000L);
        return s;
    }

    public void stop() { sweeper.cancel(); http.stop(0); pool.shutdownNow(); }
    public int port() { return http.getAddress().getPort(); }
    public String host() { return host; }

    /** {number, password} of the last account REG created, or null. */
    public synchronized String[] lastRegistered() {
        return lastRegistered == null ? null : lastRegistered.clone();
    }

    public synchronized boolean isOnline(String number) {
        return accounts.containsKey(number) && accounts.get(number).session != null;
    }

    /** online, dnd, away, invisible or offline; null for an unknown number. */
    public synchronized String presence(String number) {
        return accounts.containsKey(number) ? accounts.get(number).show : null;
    }

    public synchronized void setSessionTimeout(long millis) { sessionTimeout = millis; }

    /** Whether GHN answers 2 (fetch the theme first) when the theme files exist; default true. */
    public synchronized void setOfferTheme(boolean offer) { offerTheme = offer; }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? new File(args[1]) : null);
        s.verbose = true;
        System.out.println("Stand-in server listening on http://" + s.host + " (domain " + DOMAIN
                + ", session path /im, services /svc/home, data " + s.dataDir.getAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- HTTP and encoding

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = normalize(ex.getRequestURI().toString());
            String via = ex.getRequestHeaders().getFirst("X-Online-Host");  // gateway mode: real host
            if (via != null && via.endsWith("/")) via = via.substring(0, via.length() - 1);
            String text = decodeBody(readAll(ex.getRequestBody()));
            log("-> " + path + (via != null ? " [X-Online-Host " + via + "] " : " ") + text);
            byte[] out = null;
            String reply = null;
            if (path.startsWith("/cm/")) {
                String name = path.substring(4);
                Map<String, String> p = parse(text);
                if (name.equals("GetHostName_new")) reply = ghn();
                else if (name.equals("Register_new")) reply = register(p);
                else if (name.equals("SearchUser_2")) reply = search(p);
                else if (name.equals("GetTheme")) out = theme();
            } else if (path.startsWith("/svc")) {
                reply = serviceLinks(path);
            } else if (path.startsWith("/media/")) {
                File f = mediaFile(path.substring(7));
                if (f != null) out = readAll(new FileInputStream(f));
            } else if (path.equals("/im") || path.equals("/")) {
                reply = session(text);
            }
            if (reply != null) {
                log("<- " + reply);
                out = modifiedUtf8(reply);
            }
            if (out == null) ex.sendResponseHeaders(404, -1);
            else {                                          // -1 sends Content-Length: 0
                ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
                ex.getResponseBody().write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Absolute-form, //cm/X and /cm/X targets all become /cm/X; any query is dropped. */
    static String normalize(String target) {
        int scheme = target.indexOf("://");
        if (scheme > 0 && target.indexOf('/') > scheme) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        if (target.indexOf('?') >= 0) target = target.substring(0, target.indexOf('?'));
        while (target.startsWith("//")) target = target.substring(1);
        return target.isEmpty() ? "/" : target;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Request bodies are DataOutputStream.writeUTF output: a 2-byte length, modified UTF-8. */
    static String decodeBody(byte[] body) {
        if (body.length < 2) return "";
        try {
            return new DataInputStream(new ByteArrayInputStream(body)).readUTF();
        } catch (IOException e) {
            return new String(body, 2, body.length - 2, StandardCharsets.UTF_8);
        }
    }

    /** Modified UTF-8 without the length prefix, which the client adds back before readUTF. */
    static byte[] modifiedUtf8(String s) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeUTF(s);
        byte[] b = buf.toByteArray();
        return Arrays.copyOfRange(b, 2, b.length);
    }

    static int utfLength(String s) {
        int n = 0;
        for (char c : s.toCharArray()) n += (c >= 1 && c < 0x80) ? 1 : c < 0x800 ? 2 : 3;
        return n;
    }

    /** Reply values: only # & = , % become lowercase %xx; non-ASCII is sent raw. */
    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("#&=,%".indexOf(c) >= 0) b.append('%').append(Integer.toHexString(c));
            else b.append(c);
        }
        return b.toString();
    }

    /** The client's urlDecode: %xx becomes the char U+00xx, a bad escape stays literal. */
    static String dec(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 3 <= s.length()) {
                try {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) { /* kept literally */ }
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /** Splits k=v&k=v (values decoded); the first occurrence of a key wins, as in the client. */
    static Map<String, String> parse(String q) {
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            if (!kv.isEmpty() && !m.containsKey(k)) m.put(k, i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    static String get(Map<String, String> p, String k) { return p.containsKey(k) ? p.get(k) : ""; }

    /** Parallel comma lists of escaped values: rows {a,c},{b,d} with keys X,Y give &X=a,b&Y=c,d. */
    static String cols(List<String[]> rows, String... keys) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < keys.length; k++) {
            b.append('&').append(keys[k]).append('=');
            for (int i = 0; i < rows.size(); i++) b.append(i > 0 ? "," : "").append(rows.get(i)[k]);
        }
        return b.toString();
    }

    static String bare(String jid) { return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/')); }
    static String resourceOf(String jid) { return jid.indexOf('/') < 0 ? "" : jid.substring(jid.indexOf('/') + 1); }
    static String hostOf(String jid) { return bare(jid).substring(bare(jid).indexOf('@') + 1); }
    static String localOf(String jid) { return jid.indexOf('@') < 0 ? "" : jid.substring(0, jid.indexOf('@')); }
    static String now() { return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format(new Date()); }

    static int parseInt(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** Keeps a nickname in the nick@face@ form the client can paint (face 1..12). */
    static String cleanNick(String nk) {
        if (nk.matches("[^@]*@([1-9]|1[0-2])@")) return nk;
        String n = nk.replace("@", "").trim();
        return (n.isEmpty() ? "user" : n) + "@1@";
    }

    private void log(String s) {
        if (verbose) System.out.println(s.length() > 400 ? s.substring(0, 400) + "..." : s);
    }

    // ---------------------------------------------------------------- /cm/ services

    private synchronized String ghn() {
        boolean theme = offerTheme && new File(dataDir, "theme/frame.png").isFile();
        return (theme ? "2" : "0") + DOMAIN + "@" + host + "/im@欢迎";
    }

    private synchronized String register(Map<String, String> p) {
        String nick = get(p, "nick").trim(), mobile = get(p, "mobile").trim();
        if (nick.isEmpty() || mobile.length() < 11) return "1注册信息不完整";
        for (Account a : accounts.values()) if (a.mobile.equals(mobile)) return "1该手机号已注册";
        Account a = new Account();
        a.number = String.valueOf(nextNumber++);
        a.password = String.format("%06d", random.nextInt(1000000));
        a.nick = cleanNick(nick);
        a.sex = "0".equals(get(p, "sex")) ? "0" : "1";
        a.age = get(p, "age").replaceAll("[^0-9]", "");
        a.region = get(p, "city");
        a.contact = a.mobile = mobile;
        accounts.put(a.number, a);
        lastRegistered = new String[] {a.number, a.password};
        System.out.println("REG mobile " + mobile + ": number " + a.number + " password " + a.password);
        return "0注册成功";
    }

    /** type 0: by userid, or by nick/city/sex/age band; type 1: users online. Pages of num. */
    private synchronized String search(Map<String, String> p) {
        String id = get(p, "userid"), nick = get(p, "nick").toLowerCase(), city = get(p, "city");
        String sex = get(p, "sex");
        int band = parseInt(get(p, "age"), -1), lo = 10 + 10 * band;
        List<String[]> rows = new ArrayList<String[]>();
        for (Account a : accounts.values()) {
            int years = parseInt(a.age, -1);
            if ("1".equals(get(p, "type")) ? !visible(a) : !id.isEmpty() ? !a.number.equals(id)
                    : !a.nick.substring(0, a.nick.indexOf('@')).toLowerCase().contains(nick)
                    || !a.region.contains(city) || (!sex.isEmpty() && !sex.equals(a.sex))
                    || (band >= 0 && band <= 3 && (years < lo || (band < 3 && years >= lo + 10))))
                continue;
            rows.add(new String[] {esc(a.jid()), esc(a.nick), visible(a) ? "1" : "0", esc(a.age),
                    esc(a.region), a.sex});
        }
        int num = Math.max(1, parseInt(get(p, "num"), 15)), page = Math.max(1, parseInt(get(p, "page"), 1));
        rows = rows.subList(Math.min(rows.size(), (page - 1) * num), Math.min(rows.size(), page * num));
        return rows.isEmpty() ? "IDN=0" : "IDN=" + rows.size() + cols(rows, "JID", "NK", "ST", "AG", "CT", "SEX");
    }

    /** Theme packet: byte type, int colour, int n1 + PNG, int n2 + Nokia tone bytes. */
    private byte[] theme() throws IOException {
        File png = new File(dataDir, "theme/frame.png"), tone = new File(dataDir, "theme/tone.ott");
        if (!png.isFile() || !tone.isFile()) return null;
        byte[] image = readAll(new FileInputStream(png)), sound = readAll(new FileInputStream(tone));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(1);
        out.writeInt(THEME_COLOUR);
        for (byte[] block : new byte[][] {image, sound}) {
            out.writeInt(block.length);
            out.write(block);
        }
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- services (点播)

    /** Media files of one kind (1 image, 2 audio) in media/, sorted, URL-safe names only. */
    private List<File> media(int kind) {
        List<File> list = new ArrayList<File>();
        File[] files = new File(dataDir, "media").listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName().toLowerCase();
            boolean audio = false;
            for (String ext : AUDIO) audio |= n.endsWith(ext);
            if (f.isFile() && n.matches("[a-z0-9._-]+") && (kind == 1 ? n.endsWith(".png") : audio))
                list.add(f);
        }
        return list;
    }

    private File mediaFile(String name) {
        for (int kind = 1; kind <= 2; kind++)
            for (File f : media(kind)) if (f.getName().equals(name)) return f;
        return null;
    }

    /** SEL: /svc/home lists the two categories, /svc/pic and /svc/ring their files, then items. */
    private String serviceLinks(String path) {
        List<String[]> rows = new ArrayList<String[]>();
        if (path.equals("/svc") || path.equals("/svc/") || path.equals("/svc/home")) {
            rows.add(new String[] {esc(host + "/svc/pic"), "图片"});
            rows.add(new String[] {esc(host + "/svc/ring"), "铃声"});
            return "IDN=2" + cols(rows, "URL", "NA");
        }
        for (int kind = 1; kind <= 2; kind++) {
            String dir = kind == 1 ? "/svc/pic" : "/svc/ring";
            List<File> files = media(kind);
            for (File f : files) {
                String n = f.getName(), title = n.substring(0, n.lastIndexOf('.'));
                if (path.equals(dir + "/" + n))
                    return "IDN=1&TY=" + kind + "&URL=" + esc(host + "/media/" + n) + "&NA=" + esc(title)
                            + "&AU=" + esc(SERVICE_GROUP) + "&DES=" + esc(n + " (" + f.length() + "字节)")
                            + "&SID=" + (kind * 100 + files.indexOf(f) + 1);
                rows.add(new String[] {esc(host + dir + "/" + n), esc(title)});
            }
            if (path.equals(dir)) return rows.isEmpty() ? "IDN=0" : "IDN=" + rows.size() + cols(rows, "URL", "NA");
            rows.clear();
        }
        return null;
    }

    // ---------------------------------------------------------------- session path

    private synchronized String session(String body) {
        String[] pieces = body.split("#");
        String seq = get(parse(pieces[0]), "SEQ");
        for (String piece : pieces) {
            Map<String, String> p = parse(piece);
            if (get(p, "CMD").equals("LOGIN")) return login(p);
        }
        if (seq.isEmpty() || seq.equals("0")) return "";       // polls before LOGIN get nothing
        Session s = sessions.get(seq);
        if (s == null) return body.contains("CMD=LOGOUT") ? "" : "SEQ=error:0:会话已失效,请重新登录";
        s.lastSeen = System.currentTimeMillis();
        for (String piece : pieces) {
            Map<String, String> p = parse(piece);
            String cmd = get(p, "CMD");
            if (cmd.equals("LOGOUT")) {
                endSession(s, true);
                return "";
            }
            if (!cmd.isEmpty()) command(s, cmd, p);
        }
        return drain(s);
    }

    /** SEQ plus the queued events, each ending in '#', kept under the 65535-byte limit. */
    private String drain(Session s) {
        StringBuilder b = new StringBuilder("SEQ=").append(s.seq);
        int bytes = b.length();
        for (boolean first = true; !s.queue.isEmpty(); first = false) {
            String ev = s.queue.get(0);
            int n = utfLength(ev) + 2;
            if (!first && bytes + n > 60000) break;
            b.append(first ? "&" : "").append(ev).append('#');
            bytes += n;
            s.queue.remove(0);
        }
        return b.toString();
    }

    /** LOGIN reply first, then own VCARD, LIST, PREs of online peers, then stored events. */
    private String login(Map<String, String> p) {
        Account a = accounts.get(get(p, "ID"));
        if (a == null || !a.password.equals(get(p, "PS")))
            return "CMD=LOGIN&RS=1&RA=" + esc(a == null ? "用户不存在" : "密码错误") + "#";
        if (a.session != null) endSession(a.session, false);  // the older login is kicked
        Session s = new Session();
        s.seq = String.valueOf(nextSeq++);
        s.acct = a;
        s.resource = get(p, "RES").isEmpty() ? "BBTJ2ME" : get(p, "RES");
        s.lastSeen = System.currentTimeMillis();
        sessions.put(s.seq, s);
        a.session = s;
        a.show = "1".equals(get(p, "INV")) ? "invisible" : "online";
        s.queue.add("CMD=LOGIN&RS=0");
        s.queue.add(vcard(a));
        s.queue.add(list(a));
        for (Entry e : a.roster.values()) {
            Account peer = user(e.jid);
            if (peer != null && (e.sub & 2) != 0 && visible(peer)) s.queue.add(presence(peer));
            if (peer == null && a.gatewaysOnline.contains(hostOf(e.jid)))
                s.queue.add("CMD=PRE&TY=0&FROM=" + esc(e.jid));
        }
        s.queue.addAll(a.offline);
        a.offline.clear();
        if (visible(a)) broadcastPresence(a);
        log("LOGIN " + a.number + " seq " + s.seq);
        return drain(s);
    }

    private void endSession(Session s, boolean offline) {
        sessions.remove(s.seq);
        for (Room r : new ArrayList<Room>(s.rooms.keySet())) leaveRoom(s, r);
        Account a = s.acct;
        if (offline && a.session == s) {
            a.session = null;
            a.show = "offline";
            a.gatewaysOnline.clear();
            broadcastPresence(a);
        }
        log("session " + s.seq + " of " + a.number + " ended");
    }

    private synchronized void expire() {
        long limit = System.currentTimeMillis() - sessionTimeout;
        for (Session s : new ArrayList<Session>(sessions.values())) if (s.lastSeen < limit) endSession(s, true);
    }

    private void command(Session s, String cmd, Map<String, String> p) {
        Account a = s.acct;
        if (cmd.equals("PRE")) presenceCommand(s, p);
        else if (cmd.equals("MSG")) message(s, p);
        else if (cmd.equals("SUB")) subscribe(s, p);
        else if (cmd.equals("VCARD")) s.queue.add(vcardOf(bare(get(p, "JID"))));
        else if (cmd.equals("SETVCARD")) {
            a.nick = cleanNick(get(p, "NK"));
            a.sex = "0".equals(get(p, "SX")) ? "0" : "1";
            a.age = get(p, "AG").replaceAll("[^0-9]", "");
            a.region = get(p, "AD");
            a.contact = get(p, "SC");
            s.queue.add(vcard(a));
        } else if (cmd.equals("LIST")) s.queue.add(list(a));
        else if (cmd.equals("SETLIST")) setList(s, p);
        else if (cmd.equals("REMOVE")) remove(s, bare(get(p, "JID")));
        else if (cmd.equals("GETDI")) s.queue.add(roomList());
        else if (cmd.equals("OPENROOM")) openRoom(s, p);
        else if (cmd.equals("GETQQ") || cmd.equals("GETMSN")) {
            String gw = cmd.equals("GETQQ") ? QQ : MSN;
            s.queue.add("CMD=" + cmd + "&FROM=" + gw + "&NA=" + esc(a.gateways.get(gw)));
        } else if (cmd.equals("SETQQ") || cmd.equals("SETMSN")) bindGateway(s, cmd, p);
    }

    // ---------------------------------------------------------------- users, roster, presence

    /** The account behind a user@bbt.local address, or null. */
    private Account user(String jid) {
        return hostOf(jid).equals(DOMAIN) ? accounts.get(localOf(bare(jid))) : null;
    }

    static boolean isGateway(String host) { return host.equals(QQ) || host.equals(MSN); }
    static String gatewayName(String gw) { return gw.equals(QQ) ? "QQ" : "MSN"; }

    private void deliver(Account to, String event, boolean keepOffline) {
        if (to.session != null) to.session.queue.add(event);
        else if (keepOffline) to.offline.add(event);
    }

    /** A system message: from the bare session domain, shown as a notice. */
    private void notice(Session s, String text) {
        s.queue.add("CMD=MSG&FROM=" + DOMAIN + "&TY=0&TXT=" + esc(text) + "&TM=" + now());
    }

    static boolean visible(Account a) {
        return a.session != null && !a.show.equals("invisible") && !a.show.equals("offline");
    }

    private String presence(Account a) {
        if (!visible(a)) return "CMD=PRE&TY=1&FROM=" + a.jid();
        String sh = a.show.equals("dnd") || a.show.equals("away") ? "&SH=" + a.show : "";
        return "CMD=PRE&TY=0&FROM=" + a.jid() + "/" + esc(a.session.resource) + sh;
    }

    /** Sends a's presence to every logged-in account whose roster entry lets it see a. */
    private void broadcastPresence(Account a) {
        String pre = presence(a);
        for (Account b : accounts.values()) {
            Entry e = b.roster.get(a.jid());
            if (b != a && b.session != null && e != null && (e.sub & 2) != 0) b.session.queue.add(pre);
        }
    }

    private String vcard(Account a) {
        return "CMD=VCARD&JID=" + a.jid() + "&NK=" + esc(a.nick) + "&SX=" + a.sex + "&AG=" + a.age
                + "&AD=" + esc(a.region) + "&SC=" + esc(a.contact);
    }

    private String vcardOf(String jid) {
        Account b = user(jid);
        if (b != null) return vcard(b);
        String local = localOf(jid).isEmpty() ? jid : localOf(jid);
        return "CMD=VCARD&JID=" + esc(jid) + "&NK=" + esc(local) + "&SX=1&AG=&AD=&SC=";
    }

    static String setListEvent(Entry e) {
        return "CMD=SETLIST&JID=" + esc(e.jid) + "&NK=" + esc(e.nick) + "&SUB=" + e.sub + "&ASK=" + e.ask
                + "&GP=" + esc(e.group);
    }

    /** LIST: groups, hosts within each group, then parallel ID/NK/SUB/ASK lists per host. */
    private String list(Account a) {
        Map<String, Map<String, List<String[]>>> groups = new LinkedHashMap<String, Map<String, List<String[]>>>();
        List<Entry> all = new ArrayList<Entry>(a.roster.values());
        all.add(new Entry(host + "/svc/home", "服务大厅", SERVICE_GROUP, 4));  // the service entry
        for (Entry e : all) {                   // a bare entry is its own HOST with an empty ID
            String h = e.jid.indexOf('@') < 0 ? e.jid : hostOf(e.jid);
            if (!groups.containsKey(e.group)) groups.put(e.group, new LinkedHashMap<String, List<String[]>>());
            Map<String, List<String[]>> hosts = groups.get(e.group);
            if (!hosts.containsKey(h)) hosts.put(h, new ArrayList<String[]>());
            hosts.get(h).add(new String[] {esc(localOf(e.jid)), esc(e.nick), "" + e.sub, "" + e.ask});
        }
        StringBuilder b = new StringBuilder("CMD=LIST&GPN=").append(groups.size());
        for (Map.Entry<String, Map<String, List<String[]>>> g : groups.entrySet()) {
            b.append("&GP=").append(esc(g.getKey())).append("&HOSTN=").append(g.getValue().size());
            for (Map.Entry<String, List<String[]>> h : g.getValue().entrySet())
                b.append("&HOST=").append(esc(h.getKey())).append("&IDN=").append(h.getValue().size())
                        .append(cols(h.getValue(), "ID", "NK", "SUB", "ASK"));
        }
        return b.toString();
    }

    /** Moves or renames: stores the entry's nickname and group and echoes SETLIST. */
    private void setList(Session s, Map<String, String> p) {
        String jid = bare(get(p, "JID"));
        if (jid.indexOf('@') < 0 && jid.indexOf('.') < 0) jid = jid + "@" + DOMAIN;
        Entry e = s.acct.roster.get(jid);
        if (e == null && jid.equals(host + "/svc/home")) e = new Entry(jid, "", SERVICE_GROUP, 4);
        else if (e == null && (user(jid) != null || (isGateway(hostOf(jid)) && !localOf(jid).isEmpty())))
            s.acct.roster.put(jid, e = new Entry(jid, "", "", 0));
        if (e == null) return;
        if (!get(p, "NK").isEmpty()) e.nick = get(p, "NK");
        e.group = get(p, "GP");
        s.queue.add(setListEvent(e));
    }

    private void remove(Session s, String jid) {
        Account a = s.acct;
        if (isGateway(jid)) {                                   // unbind: the gateway and its contacts
            a.gateways.remove(jid);
            a.gatewaysOnline.remove(jid);
            for (Iterator<String> it = a.roster.keySet().iterator(); it.hasNext(); )
                if (hostOf(it.next()).equals(jid)) it.remove();
        } else if (a.roster.remove(jid) != null && user(jid) != null) {
            Account b = user(jid);                              // both subscriptions end
            Entry f = b.roster.get(a.jid());
            if (f != null && (f.sub != 0 || f.ask != 0)) {
                boolean sawMe = (f.sub & 2) != 0;
                f.sub = f.ask = 0;
                deliver(b, setListEvent(f), false);
                if (sawMe) deliver(b, "CMD=PRE&TY=1&FROM=" + a.jid(), false);
            }
        }
        s.queue.add("CMD=REMOVE&JID=" + esc(jid));
    }

    /** SUB TY=0 asks to see TO, TY=1 lets the requester TO see me, TY=2 refuses or revokes. */
    private void subscribe(Session s, Map<String, String> p) {
        Account me = s.acct;
        String to = bare(get(p, "TO")), gw = hostOf(to);
        int ty = parseInt(get(p, "TY"), -1);
        if (isGateway(gw) && !localOf(to).isEmpty()) {          // gateway contacts: accepted at once
            if (ty != 0) return;
            if (!me.gateways.containsKey(gw)) {
                notice(s, "请先绑定" + gatewayName(gw) + "帐号");
                return;
            }
            Entry e = new Entry(to, localOf(to), gatewayName(gw), 3);
            me.roster.put(to, e);
            s.queue.add(setListEvent(e));
            if (me.gatewaysOnline.contains(gw)) s.queue.add("CMD=PRE&TY=0&FROM=" + esc(to));
            return;
        }
        Account other = user(to);
        if (other == null) {
            if (ty == 0) notice(s, "用户" + to + "不存在");
            return;
        }
        Entry mine = me.roster.get(other.jid()), theirs = other.roster.get(me.jid());
        if (ty == 0) {
            if (mine == null) me.roster.put(other.jid(), mine = new Entry(other.jid(), other.nick, "", 0));
            if ((mine.sub & 2) == 0) {
                mine.ask = 1;
                String nk = get(p, "NK").isEmpty() ? me.nick : get(p, "NK");
                deliver(other, "CMD=SUB&TY=0&FROM=" + me.jid() + "&NK=" + esc(nk) + "&TXT=" + esc(get(p, "TXT")), true);
            }
            s.queue.add(setListEvent(mine));
        } else if (ty == 1 && theirs != null && theirs.ask == 1) {
            theirs.ask = 0;
            theirs.sub |= 2;
            deliver(other, setListEvent(theirs), false);
            if (visible(me)) deliver(other, presence(me), false);
            if (mine == null) me.roster.put(other.jid(), mine = new Entry(other.jid(), other.nick, "", 0));
            mine.sub |= 1;
            s.queue.add(setListEvent(mine));
        } else if (ty == 2) {
            if (theirs != null) {
                boolean saw = (theirs.sub & 2) != 0;
                theirs.ask = 0;
                theirs.sub &= ~2;
                deliver(other, setListEvent(theirs), false);
                if (saw) deliver(other, "CMD=PRE&TY=1&FROM=" + me.jid(), false);
            }
            if (mine != null && (mine.sub & 1) != 0) {
                mine.sub &= ~1;
                s.queue.add(setListEvent(mine));
            }
        }
    }

    /** Own status (no TO), a room (TO at the conference host) or a gateway's status. */
    private void presenceCommand(Session s, Map<String, String> p) {
        Account a = s.acct;
        int ty = parseInt(get(p, "TY"), -1);
        String to = get(p, "TO"), sh = get(p, "SH");
        if (to.isEmpty()) {
            a.show = ty == 0 ? (sh.equals("dnd") || sh.equals("away") ? sh : "online")
                    : ty == 2 ? "invisible" : ty == 1 ? "offline" : a.show;
            broadcastPresence(a);
        } else if (hostOf(to).equals(CONF)) {
            Room r = rooms.get(localOf(to));
            if (ty == 0) joinRoom(s, r, bare(to), resourceOf(to), p.get("PS"));
            else if (ty == 1 && r != null && s.rooms.containsKey(r)) leaveRoom(s, r);
        } else if (isGateway(bare(to)) && a.gateways.containsKey(bare(to))) {
            String gw = bare(to);
            if (ty == 2 && a.gatewaysOnline.contains(gw)) return;  // invisible while signed in: nothing shown changes
            if (ty == 1) a.gatewaysOnline.remove(gw);
            else a.gatewaysOnline.add(gw);
            String ty01 = ty == 1 ? "1" : "0";
            s.queue.add("CMD=PRE&TY=" + ty01 + "&FROM=" + gw + (ty != 1 && !sh.isEmpty() ? "&SH=" + esc(sh) : ""));
            for (Entry e : a.roster.values())
                if (hostOf(e.jid).equals(gw) && !localOf(e.jid).isEmpty())
                    s.queue.add("CMD=PRE&TY=" + ty01 + "&FROM=" + esc(e.jid));
        }
    }

    /** SETQQ/SETMSN: NA = the account on the other network, PS its password (must be given). */
    private void bindGateway(Session s, String cmd, Map<String, String> p) {
        Account a = s.acct;
        String gw = cmd.equals("SETQQ") ? QQ : MSN, name = gatewayName(gw);
        String id = get(p, "NA").trim();
        if (id.isEmpty() || get(p, "PS").trim().isEmpty()) {
            s.queue.add("CMD=" + cmd + "&RS=1&RA=" + esc(id.isEmpty() ? "帐号不能为空" : "密码不能为空"));
            return;
        }
        String old = a.gateways.put(gw, id);
        for (Iterator<String> it = a.roster.keySet().iterator(); old != null && !old.equals(id) && it.hasNext(); ) {
            String k = it.next();                               // another account: old contacts go
            if (hostOf(k).equals(gw) && !localOf(k).isEmpty()) {
                it.remove();
                s.queue.add("CMD=REMOVE&JID=" + esc(k));
            }
        }
        Entry e = new Entry(gw, name, name, 3);
        a.roster.put(gw, e);
        a.gatewaysOnline.add(gw);
        s.queue.add("CMD=" + cmd + "&RS=0");
        s.queue.add(setListEvent(e));
        s.queue.add("CMD=PRE&TY=0&FROM=" + gw);
    }

    // ---------------------------------------------------------------- messages

    private void message(Session s, Map<String, String> p) {
        Account a = s.acct;
        String to = get(p, "TO"), txt = get(p, "TXT");
        int ty = parseInt(get(p, "TY"), 0);
        if (hostOf(to).equals(CONF)) {
            roomMessage(s, p, to, ty, txt);
            return;
        }
        Account b = user(to);
        if (b == null) {                                        // gateway traffic goes nowhere
            if (!isGateway(hostOf(to)) && !bare(to).equals(DOMAIN))
                s.queue.add("CMD=MSG&FROM=" + esc(bare(to)) + "&TY=3&TXT=" + esc(txt) + "&RA=" + esc("用户不存在"));
            return;
        }
        String ev = "CMD=MSG&FROM=" + a.jid() + "/" + esc(s.resource) + "&TY=" + ty + "&TXT=" + esc(txt)
                + "&TM=" + now() + "&NK=" + esc(a.nick);
        if (ty == 4 || ty == 5) ev += "&SID=" + esc(get(p, "SID")) + "&TARGET=" + esc(get(p, "TARGET"));
        deliver(b, ev, true);
    }

    /** TO=room: public, to every occupant; TO=room/nick: whisper, to that occupant only. */
    private void roomMessage(Session s, Map<String, String> p, String to, int ty, String txt) {
        Room r = rooms.get(localOf(to));
        String mine = r == null ? null : s.rooms.get(r), nick = resourceOf(to);
        Session target = r == null ? null : r.occupants.get(nick);
        if (mine == null || (!nick.isEmpty() && target == null)) {
            String why = mine == null ? "您不在该聊天室中" : "该用户不在聊天室中";
            s.queue.add("CMD=MSG&FROM=" + esc(to) + "&TY=3&TXT=" + esc(txt) + "&RA=" + esc(why));
            return;
        }
        String from = "CMD=MSG&FROM=" + esc(r.jid() + "/" + mine), tm = "&TM=" + now();
        if (target != null) {
            target.queue.add(from + "&TY=" + (ty == 0 ? 0 : 2) + "&TXT=" + esc(txt) + tm);
            return;
        }
        String t = get(p, "TARGET"), ev = from + "&TY=1&TXT=" + esc(txt) + tm + (t.isEmpty() ? "" : "&TARGET=" + esc(t));
        for (Session o : r.occupants.values()) o.queue.add(ev);
    }

    // ---------------------------------------------------------------- rooms

    private String roomList() {
        List<String[]> rows = new ArrayList<String[]>();
        for (Room r : rooms.values())
            rows.add(new String[] {esc(r.title.replace("@", "") + "@" + r.occupants.size() + "@"), esc(r.jid()),
                    r.password != null ? "1" : "0", r.permanent ? "1" : "0"});
        return "CMD=GETDI&FROM=" + CONF + "&SN=" + rows.size() + (rows.isEmpty() ? "" : cols(rows, "NA", "JID", "PS", "PER"));
    }

    private static String roomPresence(Room r, String nick, Session occ, int ty, String nk, String extra) {
        return "CMD=PRE&TY=" + ty + "&FROM=" + esc(r.jid() + "/" + nick) + "&ITJID=" + occ.acct.jid()
                + "&NK=" + esc(nk) + "&AF=" + (r.owner == occ.acct ? 1 : 0) + extra;
    }

    private static String roomError(String full, int code, String reason) {
        return "CMD=PRE&TY=3&FROM=" + esc(full) + "&EC=" + code + "&RA=" + esc(reason);
    }

    /** Join (own presence first, then the others; the newcomer to the others) or nick change. */
    private void joinRoom(Session s, Room r, String roomJid, String nick, String password) {
        String full = roomJid + "/" + nick, current = r == null ? null : s.rooms.get(r);
        Session holder = r == null ? null : r.occupants.get(nick);
        String error = r == null ? "404聊天室不存在" : nick.isEmpty() ? "400请输入昵称"
                : holder != null && holder != s ? "409该昵称已被占用"
                : current == null && r.password != null && !r.password.equals(password) ? "401密码错误"
                : current == null && r.occupants.size() >= r.max ? "503聊天室已满" : null;
        if (error != null) {
            s.queue.add(roomError(full, Integer.parseInt(error.substring(0, 3)), error.substring(3)));
            return;
        }
        if (current != null && !current.equals(nick)) {        // nick change: 303, then the new name
            r.occupants.remove(current);
            r.occupants.put(nick, s);
            s.rooms.put(r, nick);
            for (Session o : r.occupants.values()) {
                o.queue.add(roomPresence(r, current, s, 1, nick, "&SC=303"));
                o.queue.add(roomPresence(r, nick, s, 0, nick, ""));
            }
            return;
        }
        s.queue.add(roomPresence(r, nick, s, 0, nick, ""));
        for (Map.Entry<String, Session> o : r.occupants.entrySet()) {
            if (o.getValue() == s) continue;
            s.queue.add(roomPresence(r, o.getKey(), o.getValue(), 0, o.getKey(), ""));
            if (current == null) o.getValue().queue.add(roomPresence(r, nick, s, 0, nick, ""));
        }
        r.occupants.put(nick, s);
        s.rooms.put(r, nick);
        systemLine(r, nick + "进入了聊天室");
    }

    /** A room system line: TY=1 from the bare room address, to every occupant. */
    private static void systemLine(Room r, String text) {
        for (Session o : r.occupants.values()) o.queue.add("CMD=MSG&FROM=" + r.jid() + "&TY=1&TXT=" + esc(text) + "&TM=" + now());
    }

    private void leaveRoom(Session s, Room r) {
        String nick = s.rooms.remove(r);
        r.occupants.remove(nick);
        for (Session o : r.occupants.values()) o.queue.add(roomPresence(r, nick, s, 1, nick, ""));
        systemLine(r, nick + "离开了聊天室");
        if (!r.permanent && r.occupants.isEmpty()) rooms.remove(r.name);
    }

    /** OPENROOM TO=name@conference/nick: a new room owned by the sender, who joins it. */
    private void openRoom(Session s, Map<String, String> p) {
        String to = get(p, "TO"), name = localOf(to).toLowerCase(), nick = resourceOf(to);
        if (!hostOf(to).equals(CONF) || !name.matches("[^@/,]+") || nick.isEmpty()) {
            s.queue.add(roomError(to, 400, "聊天室名称无效"));
            return;
        }
        if (rooms.containsKey(name)) {
            s.queue.add(roomError(to, 409, "该聊天室已存在"));
            return;
        }
        Room r = new Room(name, name, "1".equals(get(p, "PPR")) && !get(p, "SEC").isEmpty() ? get(p, "SEC") : null, false);
        r.max = Math.max(1, Math.min(100, parseInt(get(p, "MAX"), 30)));
        r.owner = s.acct;
        rooms.put(name, r);
        joinRoom(s, r, r.jid(), nick, r.password);
    }
}
