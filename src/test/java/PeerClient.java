import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A second user for the tests: speaks the client's wire format (writeUTF bodies, SEQ, '#'-joined
 * commands) straight to the stand-in server, so a test can act as the peer of the MIDlet's user.
 */
public class PeerClient {
    final StandInServer server;
    final String number, password;
    String seq = "0";
    /** Every event piece the server sent to this peer, each ending with '#'. */
    final StringBuffer events = new StringBuffer();

    /** Registers a new account for the peer through the server's registration service. */
    PeerClient(StandInServer server, String nick, String mobile) throws IOException {
        this.server = server;
        post("/cm/Register_new", "nick=" + nick + "&sex=1&getid=0&mobile=" + mobile + "&VER=1.0");
        String[] account = server.lastRegistered();
        number = account[0];
        password = account[1];
    }

    String jid() {
        return number + "@" + StandInServer.DOMAIN;
    }

    PeerClient login() throws IOException {
        String reply = send("&CMD=LOGIN&ID=" + number + "&PS=" + password + "&HOST=" + StandInServer.DOMAIN
                + "&RES=BBTJ2ME&INV=0");
        int at = reply.indexOf("SEQ=") + 4;
        seq = reply.substring(at, reply.indexOf('&', at));
        return this;
    }

    /** Sends one session command (or a poll when cmd is empty) and records the events of the reply. */
    String send(String cmd) throws IOException {
        String reply = post("/im", "SEQ=" + seq + cmd + "&VER=1.0");
        int cut = reply.lastIndexOf('#');
        if (cut >= 0) {
            events.append(reply.substring(reply.indexOf("CMD="), cut + 1));
        }
        return reply;
    }

    /** Polls until the recorded events contain text, for at most ms milliseconds. */
    boolean await(String text, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (events.indexOf(text) < 0 && System.currentTimeMillis() < end) {
            send("");
            Thread.sleep(100);
        }
        return events.indexOf(text) >= 0;
    }

    private String post(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host() + path).openConnection();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(body);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(b.toByteArray());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        byte[] text = out.toByteArray();
        text[0] = (byte) ((text.length - 2) >> 8);
        text[1] = (byte) (text.length - 2);
        return new DataInputStream(new ByteArrayInputStream(text)).readUTF();
    }
}
