/*
 * Timer task that sends its stored registration body once through a new NetClient on the timer
 * thread, and picks the gateway path from the registry's proxy setting.
 */
import java.util.TimerTask;

class MainScreen$2 extends TimerTask {
  private final StringBuffer val$poststr;
  
  private final MainCanvas this$0;
  
  MainScreen$2(MainCanvas this$0, StringBuffer poststr) {
    this.this$0 = this$0;
    this.val$poststr = poststr;
  }
  
  public void run() {
    NetClient registerConn = new NetClient("/cm/Register_new", BBTMIDlet.instance.registry.getShowTimestamps(), BBTMIDlet.instance.config);
    registerConn.sendCommand(this.val$poststr.toString());
    registerConn = null;
  }
}
