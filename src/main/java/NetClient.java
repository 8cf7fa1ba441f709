/*
 * Sends client commands to the server over HTTP, one at a time, from a background worker thread.
 * Callers build query-style command strings that begin with "&CMD=" and append them to a queue.
 * run() takes the head of the queue and hands it to sendCommand, and removes it only when
 * sendCommand returns true. sendCommand picks a URL and body from the CMD value, posts the body as
 * a writeUTF string, reads the reply and routes it to the session object, the MIDlet or the
 * listener. The static busy flag is shared by all instances, and startSending must run before any
 * enqueue because it creates the queue.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class NetClient extends Thread {
  /**
   * Cleared by shutdown, or by a failed reply that still had status 200; run() leaves its loop
   * once this is false.
   */
  public boolean running = true;
  
  /**
   * Moves by one tenth of its own value per send, down after sending a command or dispatching a
   * reply and up otherwise. It is clamped to 4000..30000 only after a generic reply is parsed; for
   * example, 8000 gives a step of 800.
   */
  public int timeout = 8000;
  public final int minTimeout = 4000;
  public final int maxTimeout = 30000;
  /**
   * Pending command strings in FIFO order, guarded by this object's monitor in enqueue, run and
   * shutdown; it is null until startSending creates it.
   */
  public Vector queue = null;
  
  private String host;
  /**
   * Session number taken from the first numeric SEQ value the server returns; until it is set,
   * generic commands send SEQ=0.
   */
  private String sequence;
  
  public ImListener listener;
  /**
   * Static, so it is shared by every NetClient, including one-off instances created outside the
   * queue; run() pauses 500 ms at a time while any send holds it.
   */
  public static boolean busy = false;
  /**
   * Selects the gateway path, which opens a fixed proxy URL and names the real host in
   * X-Online-Host, instead of connecting to the host directly.
   */
  public boolean useProxy;
  /**
   * Reset at the start of each send, then built up from a labelled message for each stage that
   * fails.
   */
  public String lastError;
  
  public NetClient(String host, boolean useProxy, ImListener listener) {
    this.listener = listener;
    this.useProxy = useProxy;
    this.host = host;
  }
  
  /**
   * Creates the queue and runs this object's run() on a new thread; call it once, before any
   * command is enqueued.
   */
  public void startSending() {
    queue = new Vector();
    new Thread(this).start();
  }
  
  /**
   * Performs one full request for the given command string. It returns true when the item can
   * leave the queue, either because it succeeded or because its failure was handled, and false to
   * ask run() to retry it. Each stage runs only if no earlier stage set failed, so the first
   * failure skips the rest.
   */
  public boolean sendCommand(String request) {
    busy = true;
    boolean failed = false;
    lastError = "";
    byte[] buffer = null;
    HttpConnection conn = null;
    int resCode = 0;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    String cmd = HeartbeatThread.getQueryParam("CMD", request);
    String type = HeartbeatThread.getQueryParam("type", request);
    // Step for the timeout adjustment, one tenth of the current value; with 8000 it is 800.
    int timeoutStep = timeout / 10;
    StringBuffer postdata = new StringBuffer();
    // Search, password, host-name, theme, register, service-link and media commands are sent
    // without a session number; every other command starts its body with SEQ.
    if (!cmd.equals("SEA") && !cmd.equals("UPS") && !cmd.equals("GHT") && !cmd.equals("GHN") && !cmd.equals("REG") && !cmd.equals("SEL") && !cmd.equals("GSC")) {
      if (sequence == null) {
        postdata.append("SEQ=0");
      } else {
        postdata.append("SEQ=").append(sequence);
      }
    }
    if (request != null) {
      // SEL posts the URL-decoded send parameter, GSC adds nothing, and any other command follows
      // SEQ in full.
      if (!cmd.equals("SEA") && !cmd.equals("UPS") && !cmd.equals("GHT") && !cmd.equals("GHN") && !cmd.equals("REG")) {
        if (cmd.equals("SEL")) {
          postdata.append(HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("send", request)));
        } else if (!cmd.equals("GSC")) {
          postdata.append(request);
        } 
      } else {
        // Drops the first eight characters, which is exactly "&CMD=" plus a three-letter name:
        // "&CMD=REG&ID=x" becomes "&ID=x".
        postdata.append(request.substring(8));
      } 
      timeout -= timeoutStep;
    } else {
      timeout += timeoutStep;
    } 
    postdata.append("&VER=").append(BBTMIDlet.version);
    // GSC requests carry no body, so buffer stays null and the request keeps the default method.
    if (!cmd.equals("GSC"))
      try {
        ByteArrayOutputStream postbytes = new ByteArrayOutputStream();
        DataOutputStream postdos = new DataOutputStream(postbytes);
        // writeUTF puts a two-byte length before the modified UTF-8 text, so the server receives
        // that length followed by the bytes.
        postdos.writeUTF(postdata.toString());
        postdos.close();
        postbytes.close();
        buffer = postbytes.toByteArray();
        postbytes = null;
        postdata = null;
        postdos = null;
      } catch (Exception ex) {
        this.lastError = this.lastError + "\n构造发送数据错误:" + ex.toString();
        failed = true;
      }  
    if (!failed)
      try {
        if (this.useProxy) {
          // Connect through the WAP gateway and name the real host in X-Online-Host.
          String wapPath = "";
          String wapHost = "";
          // Splits host at its first slash: "a.b/p" gives header host "a.b" and path "/p". With no
          // slash, the whole host plus "/" goes in the header and the path stays empty.
          int hostSlash = this.host.indexOf('/');
          if (hostSlash >= 0) {
            wapHost = this.host.substring(0, hostSlash);
            wapPath = this.host.substring(hostSlash);
          } else {
            wapHost = this.host + "/";
          } 
          String baseUrl = BBTMIDlet.SERVER_URL;
          String finalurl = null;
          // Fixed account and theme commands map to fixed paths on the gateway; SEL uses its loc
          // parameter and GSC the path of its decoded URL.
          if (cmd.equals("SEA")) {
            finalurl = baseUrl + "/cm/SearchUser_2";
          } else if (cmd.equals("UPS")) {
            finalurl = baseUrl + "/cm/ChangePass";
          } else if (cmd.equals("GHN")) {
            finalurl = baseUrl + "/cm/GetHostName_new";
          } else if (cmd.equals("GHT")) {
            finalurl = baseUrl + "/cm/GetTheme";
          } else if (cmd.equals("REG")) {
            finalurl = baseUrl + "/cm/Register_new";
          } else if (cmd.equals("SEL")) {
            finalurl = baseUrl + HeartbeatThread.getQueryParam("loc", request);
          } else if (cmd.equals("GSC")) {
            // Everything from the first slash of the decoded URL becomes the path; the part before
            // that slash is used below as the header host.
            String requestURL = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("URL", request));
            int urlSlash = requestURL.indexOf('/');
            finalurl = baseUrl + requestURL.substring(urlSlash);
          } else {
            finalurl = baseUrl + wapPath;
          } 
          if (finalurl != null)
            conn = (HttpConnection)Connector.open(finalurl, Connector.READ_WRITE, true); 
          String serverName = null;
          // The header names the fixed server for account and theme commands, the server parameter
          // for SEL, the host part of the URL for GSC and the split host otherwise.
          if (cmd.equals("SEA") || cmd.equals("UPS") || cmd.equals("GHN") || cmd.equals("GHT") || cmd.equals("REG")) {
            serverName = BBTMIDlet.SERVER_IP;
          } else if (cmd.equals("SEL")) {
            serverName = HeartbeatThread.getQueryParam("server", request);
          } else if (cmd.equals("GSC")) {
            String requestURL = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("URL", request));
            int urlSlash = requestURL.indexOf('/');
            serverName = requestURL.substring(0, urlSlash);
          } else {
            serverName = wapHost;
          } 
          if (serverName != null)
            conn.setRequestProperty("X-Online-Host", serverName); 
        } else {
          // Direct mode builds the full URL from the same command mapping and sets no extra
          // header.
          String baseUrl = "http://" + BBTMIDlet.SERVER_IP;
          String finalurl = null;
          if (cmd.equals("SEA")) {
            finalurl = baseUrl + "/cm/SearchUser_2";
          } else if (cmd.equals("UPS")) {
            finalurl = baseUrl + "/cm/ChangePass";
          } else if (cmd.equals("GHN")) {
            finalurl = baseUrl + "/cm/GetHostName_new";
          } else if (cmd.equals("GHT")) {
            finalurl = baseUrl + "/cm/GetTheme";
          } else if (cmd.equals("REG")) {
            finalurl = baseUrl + "/cm/Register_new";
          } else if (cmd.equals("SEL")) {
            finalurl = "http://" + HeartbeatThread.getQueryParam("server", request) + HeartbeatThread.getQueryParam("loc", request);
          } else if (cmd.equals("GSC")) {
            finalurl = "http://" + HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("URL", request));
          } else {
            // Appends the slash to the host field itself, so the change persists for later sends.
            if (this.host.indexOf('/') < 0)
              this.host = this.host + "/"; 
            finalurl = "http://" + this.host;
          } 
          if (finalurl != null)
            conn = (HttpConnection)Connector.open(finalurl, Connector.READ_WRITE, true); 
        } 
        // Only requests that have a body become POST with an explicit Content-Length.
        if (buffer != null) {
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Length", "" + buffer.length);
        } 
      } catch (Exception ex) {
        this.lastError = this.lastError + "\n连接服务器错误：" + ex.toString();
        failed = true;
      }  
    if (!failed && buffer != null)
      try {
        dos = conn.openDataOutputStream();
        dos.write(buffer);
      } catch (Exception ex) {
        this.lastError = this.lastError + "\n发送网络数据错误:" + ex.toString();
        failed = true;
      }  
    int contentLength = -1;
    if (!failed)
      try {
        // The response code is read after the input stream is opened; any code other than 200
        // marks the send as failed without reading the body.
        dis = conn.openDataInputStream();
        resCode = conn.getResponseCode();
        if (resCode != HttpConnection.HTTP_OK) {
          failed = true;
        } else {
          contentLength = (int)conn.getLength();
          // With no declared length the body is read one byte at a time until end of stream.
          // Otherwise exactly contentLength bytes are read, and a shorter body throws and counts
          // as a read failure.
          if (contentLength == -1) {
            ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();
            int i;
            while ((i = dis.read()) != -1)
              byteBuff.write(i); 
            buffer = byteBuff.toByteArray();
            byteBuff.close();
            byteBuff = null;
          } else {
            buffer = new byte[contentLength];
            dis.readFully(buffer);
          } 
        } 
      } catch (Exception ex) {
        this.lastError = this.lastError + "\n读取网络数据错误:" + ex.toString();
        failed = true;
      }  
    // Streams and the connection are closed on every path, and a failing close also marks the send
    // as failed.
    try {
      if (dis != null)
        dis.close(); 
      if (dos != null)
        dos.close(); 
      if (conn != null)
        conn.close(); 
    } catch (IOException ex) {
      failed = true;
    } 
    if (!failed)
      try {
        // Media and theme replies are raw bytes handed over unparsed; every other reply is decoded
        // as text.
        if (cmd.equals("GSC")) {
          String kind = HeartbeatThread.getQueryParam("TY", request);
          String origin = HeartbeatThread.getQueryParam("PF", request);
          String url = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam("URL", request));
          BBTMIDlet.instance.session.playMedia(buffer, url, kind, origin);
        } else if (cmd.equals("GHT")) {
          BBTMIDlet.instance.session.loadFromBytes(buffer);
        } else {
          // Prepend a two-byte length so the body can be read as a UTF string.
          byte[] prefixed = new byte[buffer.length + 2];
          int size = buffer.length;
          prefixed[0] = (byte)(size >> 8);
          prefixed[1] = (byte)size;
          for (int k = 0; k < size; k++)
            prefixed[k + 2] = buffer[k]; 
          DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(prefixed));
          String reply = dis2.readUTF();
          dis2.close();
          prefixed = null;
          buffer = null;
          dis2 = null;
          if (cmd.equals("SEA")) {
            BBTMIDlet.instance.session.parseContactList(reply, type);
          } else if (cmd.equals("SEL")) {
            BBTMIDlet.instance.session.parseServiceLinks(reply);
          } else if (cmd.equals("GHN")) {
            BBTMIDlet.instance.session.handleLoginResult(reply);
          } else if (cmd.equals("REG")) {
            BBTMIDlet.instance.handleResponse(reply);
          } else {
            // If the SEQ value contains "error", the send fails and the text after its first eight
            // characters becomes lastError. A numeric value sets sequence only the first time.
            String seq = HeartbeatThread.getQueryParam("SEQ", reply);
            if (seq.indexOf("error") < 0) {
              try {
                Integer.parseInt(seq);
                if (this.sequence == null)
                  this.sequence = seq; 
              } catch (Exception ex) {
                ex.printStackTrace();
              } 
            } else {
              this.lastError = seq.substring(8);
              failed = true;
            } 
            String replyCommand = HeartbeatThread.getQueryParam("CMD", reply);
            // A reply with a CMD parameter is split at each '#', and each piece before a '#' goes
            // to the listener, 300 ms apart. Text after the last '#' is not dispatched, so "A#B#C"
            // dispatches A and B.
            if (!failed && replyCommand.length() > 0) {
              BBTMIDlet.instance.session.refreshNeeded = false;
              while (reply.indexOf('#') != -1) {
                int index = reply.indexOf('#');
                String command = reply.substring(0, index);
                this.listener.handleServerCommand(command);
                reply = reply.substring(index + 1);
                sleep(300L);
              } 
              // The screen is redrawn once after all pieces. A dispatched reply shortens the
              // timeout, while a reply without CMD lengthens it.
              BBTMIDlet.instance.session.refreshScreen();
              timeout -= timeoutStep;
            } else {
              timeout += timeoutStep;
            } 
            // Keeps timeout within minTimeout and maxTimeout, 4000..30000.
            if (timeout > maxTimeout)
              timeout = maxTimeout; 
            if (timeout < minTimeout)
              timeout = minTimeout; 
          } 
        } 
      } catch (Exception ex) {
        this.lastError = this.lastError + "\n解析数据错误:" + ex.toString();
        failed = true;
      }  
    // Failures after shutdown fall through to the success path. A failure with status 200 means
    // the reply itself was bad, so the client stops and reports lastError to the listener.
    if (failed && this.running) {
      if (resCode == HttpConnection.HTTP_OK) {
        this.running = false;
        this.listener.handleDisconnect(this.lastError);
        return true;
      } 
      // Host-name, register, search, service-link, media and theme commands are dropped after a
      // failure. The SEL, GSC and GHT branches first tell the session, so it can undo navigation or
      // receive a null result. Any other command returns false and is retried.
      if (cmd.equals("GHN") || cmd.equals("REG") || cmd.equals("SEA")) {
        busy = false;
        return true;
      } 
      if (cmd.equals("SEL")) {
        BBTMIDlet.instance.session.popNavigation();
        busy = false;
        return true;
      } 
      if (cmd.equals("GSC")) {
        busy = false;
        String origin = HeartbeatThread.getQueryParam("PF", request);
        BBTMIDlet.instance.session.playMedia(null, null, HeartbeatThread.getQueryParam("TY", request), origin);
        return true;
      } 
      if (cmd.equals("GHT")) {
        BBTMIDlet.instance.session.loadFromBytes(null);
        busy = false;
        return true;
      } 
      busy = false;
      return false;
    } 
    // A sent message of type 0, 4 or 5 that holds no '#', and so is a single command, makes the
    // main form blink.
    if (request != null) {
      short index = (short)request.indexOf('#');
      if (cmd.equals("MSG")) {
        byte ty = Byte.parseByte(HeartbeatThread.getQueryParam("TY", request));
        if (ty == 0 || ty == 4 || ty == 5)
          if (index == -1)
            BBTMIDlet.instance.mainCanvas.blinking = true;  
      } 
    } 
    busy = false;
    System.gc();
    return true;
  }
  
  /**
   * Waits on this object's monitor until enqueue adds an item, then sends the head of the queue.
   * The item is removed only on success, followed by a 500 ms pause; a false result keeps it at
   * the head and retries it after 5 s. Any exception, including an interrupt, ends the thread.
   */
  public void run() {
    try {
      while (this.running) {
        synchronized (this) {
          while (this.queue.size() == 0) {
            wait();
            if (!this.running)
              return; 
          } 
        } 
        // Another send, on this or any other NetClient, is in progress.
        if (busy) {
          sleep(500L);
          continue;
        } 
        if (sendCommand((String)this.queue.elementAt(0))) {
          synchronized (this) {
            this.queue.removeElementAt(0);
          } 
          sleep(500L);
          continue;
        } 
        sleep(5000L);
      } 
    } catch (Exception ex) {}
  }
  
  /**
   * The builders below produce strings that begin with "&CMD=", which sendCommand reads back
   * through the CMD parameter. Here the invisible flag becomes INV=1 or INV=0.
   */
  public void login(String userName, String password, String host, boolean invisible) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=LOGIN&ID=");
    postdata.append(HeartbeatThread.urlEncode(userName));
    postdata.append("&PS=");
    postdata.append(HeartbeatThread.urlEncode(password));
    postdata.append("&HOST=");
    postdata.append(HeartbeatThread.urlEncode(host));
    postdata.append("&RES=BBTJ2ME&INV=");
    if (invisible) {
      postdata.append("1");
    } else {
      postdata.append("0");
    } 
    enqueue(postdata.toString());
  }
  
  /**
   * Sends directly on the calling thread, bypassing the queue and the busy check.
   */
  public void logout() {
    sendCommand("&CMD=LOGOUT");
  }
  
  /**
   * jid and show are appended only when they are non-empty.
   */
  public void sendPresence(int type, String jid, String show) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=PRE&TY=");
    postdata.append(type);
    if (jid.length() > 0)
      postdata.append("&TO=" + jid); 
    if (show.length() > 0)
      postdata.append("&SH=" + show); 
    enqueue(postdata.toString());
  }
  
  public void sendVCard(Contact contact) {
    enqueue("&CMD=VCARD&JID=" + HeartbeatThread.urlEncode(contact.getBareAddress()));
  }
  
  /**
   * URL, TY and PF are read back by the GSC path of sendCommand: the URL is decoded and fetched,
   * and TY and PF go to playMedia.
   */
  public void requestFile(AppInfo resource, int origin) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=GSC&URL=");
    postdata.append(HeartbeatThread.urlEncode(resource.url));
    postdata.append("&TY=");
    postdata.append(resource.kind);
    postdata.append("&PF=");
    postdata.append(origin);
    enqueue(postdata.toString());
  }
  
  public void setVCard(Buddy profile) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=SETVCARD&NK=");
    postdata.append(HeartbeatThread.urlEncode(profile.nickname));
    postdata.append("&SX=");
    postdata.append(profile.getSex());
    postdata.append("&AG=");
    postdata.append(profile.getAge());
    postdata.append("&AD=");
    postdata.append(HeartbeatThread.urlEncode(profile.getRegion()));
    postdata.append("&SC=");
    postdata.append(HeartbeatThread.urlEncode(profile.getContactInfo()));
    enqueue(postdata.toString());
  }
  
  public void requestList() {
    enqueue("&CMD=LIST");
  }
  
  public void sendSetList(Contact contact) {
    enqueue(buildSetList(contact));
  }
  
  /**
   * Returns the command without enqueueing it, so a caller can send or combine it later.
   */
  public String buildSetList(Contact contact) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=SETLIST&JID=");
    postdata.append(HeartbeatThread.urlEncode(contact.getBareAddress()));
    postdata.append("&NK=" + HeartbeatThread.urlEncode(contact.getDisplayName()));
    postdata.append("&GP=" + HeartbeatThread.urlEncode(contact.group));
    return postdata.toString();
  }
  
  public void subscribe(Contact contact, String displayName, String text) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=SUB&TY=0&NK=");
    postdata.append(HeartbeatThread.urlEncode(displayName));
    postdata.append("&TO=");
    postdata.append(HeartbeatThread.urlEncode(contact.getBareAddress()));
    postdata.append("&TXT=");
    postdata.append(HeartbeatThread.urlEncode(text));
    enqueue(postdata.toString());
  }
  
  public void unsubscribe(Contact contact) {
    enqueue("&CMD=SUB&TY=2&TO=" + HeartbeatThread.urlEncode(contact.getBareAddress()));
  }
  
  public void acceptSubscription(Contact contact) {
    enqueue("&CMD=SUB&TY=1&TO=" + HeartbeatThread.urlEncode(contact.getBareAddress()));
  }
  
  public void sendMessage(Contact contact, int type, String text) {
    enqueue(buildMessage(contact, type, text));
  }
  
  public String buildMessage(Contact contact, int type, String text) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=MSG&TO=");
    postdata.append(HeartbeatThread.urlEncode(contact.getBareAddress()));
    postdata.append("&TY=");
    postdata.append(type);
    postdata.append("&TXT=");
    postdata.append(HeartbeatThread.urlEncode(text));
    return postdata.toString();
  }
  
  public void removeContact(String jid) {
    enqueue("&CMD=REMOVE&JID=" + HeartbeatThread.urlEncode(jid));
  }
  
  public String buildRemove(Contact contact) {
    return "&CMD=REMOVE&JID=" + HeartbeatThread.urlEncode(contact.getBareAddress());
  }
  
  public void requestRoomList() {
    enqueue("&CMD=GETDI");
    System.gc();
  }
  
  public void sendPresenceTo(String jid, String password) {
    String postdata = "&CMD=PRE&TY=0&TO=" + HeartbeatThread.urlEncode(jid);
    if (password != null)
      postdata = postdata + "&PS=" + HeartbeatThread.urlEncode(password); 
    enqueue(postdata);
  }
  
  public void openRoom(String roomJid, String password) {
    // MAX is fixed at 30; a non-empty password adds PPR=1 and the encoded password as SEC.
    String postdata = "&CMD=OPENROOM&TO=" + HeartbeatThread.urlEncode(roomJid) + "&MAX=30";
    if (password != null && password.length() > 0)
      postdata = postdata + "&PPR=1&SEC=" + HeartbeatThread.urlEncode(password); 
    enqueue(postdata);
  }
  
  public void sendUnavailable(String jid) {
    enqueue("&CMD=PRE&TY=1&TO=" + HeartbeatThread.urlEncode(jid));
  }
  
  public void requestMsnInfo(String to) {
    enqueue("&CMD=GETMSN&TO=" + HeartbeatThread.urlEncode(to));
  }
  
  public void setMsn(String to, String username, String password) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=SETMSN&TO=");
    postdata.append(HeartbeatThread.urlEncode(to));
    postdata.append("&NA=");
    postdata.append(HeartbeatThread.urlEncode(username));
    postdata.append("&PS=");
    postdata.append(HeartbeatThread.urlEncode(password));
    enqueue(postdata.toString());
  }
  
  public void subscribeBoth(Contact contact) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=SUB&TY=0&TO=");
    postdata.append(HeartbeatThread.urlEncode(contact.getBareAddress()));
    // Joins a second command with '#', so both travel as one queue item.
    postdata.append("#&CMD=SUB&TY=1&TO=");
    postdata.append(HeartbeatThread.urlEncode(contact.getBareAddress()));
    enqueue(postdata.toString());
  }
  
  public void subscribeOnly(Contact contact) {
    enqueue("&CMD=SUB&TY=0&TO=" + HeartbeatThread.urlEncode(contact.getBareAddress()));
  }
  
  public void requestQqInfo(String to) {
    enqueue("&CMD=GETQQ&TO=" + HeartbeatThread.urlEncode(to));
  }
  
  public void setQq(String to, String username, String password) {
    StringBuffer postdata = new StringBuffer();
    postdata.append("&CMD=SETQQ&TO=");
    postdata.append(HeartbeatThread.urlEncode(to));
    postdata.append("&NA=");
    postdata.append(HeartbeatThread.urlEncode(username));
    postdata.append("&PS=");
    postdata.append(HeartbeatThread.urlEncode(password));
    enqueue(postdata.toString());
  }
  
  /**
   * Adds the command to the tail and wakes the worker waiting in run().
   */
  public synchronized void enqueue(String cmd) {
    this.queue.addElement(cmd);
    notify();
  }
  
  /**
   * Stops the loop and drops pending commands; if ImSession.loggedIn is set, a logout is sent
   * synchronously on the calling thread.
   */
  public void shutdown() {
    this.running = false;
    busy = false;
    synchronized (this) {
      this.queue.removeAllElements();
      notify();
    } 
    if (ImSession.loggedIn)
      logout(); 
  }
}
