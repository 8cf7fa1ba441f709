/*
 * Timer task that sends its stored registration body once through a new NetClient on the timer
 * thread, and picks the gateway path from the stored proxy setting.
 */
import java.util.TimerTask;

class RegisterRequestTask extends TimerTask {
  private final StringBuffer request;
  
  private final MainCanvas canvas;
  
  RegisterRequestTask(MainCanvas canvas, StringBuffer request) {
    this.canvas = canvas;
    this.request = request;
  }
  
  public void run() {
    NetClient registerConn = new NetClient("/cm/Register_new", BBTMIDlet.instance.store.getUseProxy(), BBTMIDlet.instance.session);
    registerConn.sendCommand(this.request.toString());
  }
}
