/**
 * Receives what a NetClient reads from the server: each command piece of a reply, and the reason
 * when a reply with status 200 cannot be used. ImSession is the only implementation.
 */
public interface ImListener {
   void handleServerCommand(String payload);

   void handleDisconnect(String reason);
}
