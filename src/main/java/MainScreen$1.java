/*
 * Timer task that sends its stored command string once through a new NetClient, synchronously on
 * the timer thread, and picks the gateway path from the screen's needsRedraw flag.
 */
import java.util.TimerTask;

class MainScreen$1 extends TimerTask {
  private final String val$sendstr;
  
  private final MainCanvas this$0;
  
  MainScreen$1(MainCanvas this$0, String sendstr) {
    this.this$0 = this$0;
    this.val$sendstr = sendstr;
  }
  
  public void run() {
    NetClient hostNameConn = new NetClient("/cm/GetHostName_new", this.this$0.needsRedraw, BBTMIDlet.instance.config);
    hostNameConn.sendCommand(this.val$sendstr);
    hostNameConn = null;
  }
}
