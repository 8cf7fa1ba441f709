/*
 * Timer task that resets the session when one exists, then returns the screen home.
 */
import java.util.TimerTask;

class LogoutTask extends TimerTask {
  private final MainCanvas canvas;
  
  LogoutTask(MainCanvas canvas) {
    this.canvas = canvas;
  }
  
  public void run() {
    if (BBTMIDlet.instance.session != null)
      BBTMIDlet.instance.session.resetSession(); 
    this.canvas.openLogin();
  }
}
