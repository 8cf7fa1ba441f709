/*
 * Timer task that resets the config's session when a config exists, then returns the screen home.
 */
import java.util.TimerTask;

class MainScreen$3 extends TimerTask {
  private final MainCanvas this$0;
  
  MainScreen$3(MainCanvas this$0) {
    this.this$0 = this$0;
  }
  
  public void run() {
    if (BBTMIDlet.instance.config != null)
      BBTMIDlet.instance.config.resetSession(); 
    this.this$0.goHome();
  }
}
