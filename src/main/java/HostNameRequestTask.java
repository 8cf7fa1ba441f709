/*
 * Timer task that sends its stored command string once through a new NetClient, synchronously on
 * the timer thread, and picks the gateway path from the screen's useProxy flag.
 */
import java.util.TimerTask;

class HostNameRequestTask extends TimerTask {
  private final String query;
  
  private final MainCanvas canvas;
  
  HostNameRequestTask(MainCanvas canvas, String query) {
    this.canvas = canvas;
    this.query = query;
  }
  
  public void run() {
    NetClient hostNameConn = new NetClient("/cm/GetHostName_new", this.canvas.useProxy, BBTMIDlet.instance.session);
    hostNameConn.sendCommand(this.query);
  }
}
