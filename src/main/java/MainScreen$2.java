/*
 * Timer task that sends its stored registration body once through a new NetClient on the timer
 * thread, and picks the gateway path from the registry's proxy setting.
 */
import java.util.TimerTask;

class MainScreen$2 extends TimerTask {
  private final StringBuffer val$poststr;
  
  private final MainScreen this$0;
  
  MainScreen$2(MainScreen this$0, StringBuffer poststr) {
    this.this$0 = this$0;
    this.val$poststr = poststr;
  }
  
  public void run() {
    NetClient registerConn = new NetClient("/cm/Register_new", BBTMIDlet.instance.registry.isProxyEnabled(), BBTMIDlet.instance.config);
    registerConn.sendCommand(this.val$poststr.toString());
    registerConn = null;
  }
}
