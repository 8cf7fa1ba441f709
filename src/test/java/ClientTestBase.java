import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertEquals;

/**
 * Starts the stand-in server on a free loopback port and the real MIDlet headless in MicroEmulator,
 * pointed at it through the JAD attributes; the tests then drive MainCanvas through its key
 * handlers and the lcdui screens through their commands, as a user would.
 */
public abstract class ClientTestBase {
    /** Long enough for anything that waits for the client's next poll: it polls every 4 to 30 s. */
    static final long POLL = 40000;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected StandInServer server;

    @Before
    public void startClient() throws Exception {
        server = StandInServer.start(0, null);
        startMidlet();
    }

    protected void startMidlet() throws Exception {
        EmulatorHarness.start(BBTMIDlet.class, jad());
        waitState(1, 5000);
    }

    Map<String, String> jad() {
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("BBT-Server-URL", "http://" + server.host());
        jad.put("BBT-Server-IP", server.host());
        return jad;
    }

    /** Ends any session and starts the program again on the record stores it left (RMS). */
    protected void restartMidlet() throws Exception {
        if (BBTMIDlet.instance.session != null) {
            BBTMIDlet.instance.session.resetSession();
        }
        EmulatorHarness.restart(BBTMIDlet.class, jad());
        waitState(1, 5000);
    }

    @After
    public void stopClient() throws Exception {
        if (BBTMIDlet.instance != null && BBTMIDlet.instance.session != null) {
            BBTMIDlet.instance.session.resetSession();
        }
        EmulatorHarness.stop();
        server.stop();
    }

    static MainCanvas canvas() {
        return BBTMIDlet.instance.mainCanvas;
    }

    static Displayable current() {
        return BBTMIDlet.display.getCurrent();
    }

    /** Presses each key on the canvas, in order, through its key handler, and repaints. */
    static void keys(int... codes) {
        for (final int code : codes) {
            onEventThread(new Runnable() {
                public void run() {
                    canvas().keyPressed(code);
                    repaint();
                }
            });
        }
    }

    /** Paints the canvas into an off-screen image, as the device does after each key; returns it. */
    static Image paint() {
        final Image[] shot = new Image[1];
        onEventThread(new Runnable() {
            public void run() {
                shot[0] = repaint();
            }
        });
        return shot[0];
    }

    /**
     * A paint that meets the network thread halfway through changing screens fails once; the
     * device's next repaint (every 300 ms) draws the new screen, so only a second failure counts.
     */
    private static Image repaint() {
        Image shot = Image.createImage(176, 208);
        try {
            canvas().paint(shot.getGraphics());
        } catch (RuntimeException e) {
            shot = Image.createImage(176, 208);
            canvas().paint(shot.getGraphics());
        }
        return shot;
    }

    /**
     * Runs r on the emulator's event thread, which also paints the canvas for its own repaints,
     * so keys and paints never overlap as they cannot on the device; rethrows what r throws.
     */
    static void onEventThread(final Runnable r) {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        BBTMIDlet.display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy for 10 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        EmulatorHarness.waitUntil(what, ms, condition);
    }

    static void waitState(final int state, long ms) throws Exception {
        waitFor("state " + state, ms, new Callable<Boolean>() {
            public Boolean call() {
                return canvas().state == state;
            }
        });
    }

    /** Waits until a screen of the given class is current and returns it. */
    static <T> T waitCurrent(final Class<T> type) throws Exception {
        waitFor(type.getName(), 5000, new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    /** Waits until an alert is current and returns its text. */
    static String waitAlert() throws Exception {
        return waitCurrent(Alert.class).getString();
    }

    /** Waits for an alert showing text, dismisses it with its OK key as the user does, returns it. */
    static String dismissAlert(final String text) throws Exception {
        waitFor("alert " + text, POLL, new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Alert && ((Alert) current()).getString().contains(text);
            }
        });
        String shown = ((Alert) current()).getString();
        command("OK");
        paint();
        return shown;
    }

    /**
     * Invokes the command labelled label on the current screen, as its soft key would: on the
     * emulator's event thread, so screen changes it asks for happen after it, in their order.
     */
    static void command(String label) throws Exception {
        final Displayable d = current();
        final Command c = commandOf(d, label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        final CommandListener l = (CommandListener) listener.invoke(d);
        onEventThread(new Runnable() {
            public void run() {
                l.commandAction(c, d);
            }
        });
    }

    /** The command labelled label on d, or null when d has none. */
    static Command commandOf(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(d);
        for (int i = 0; i < list.size(); i++) {
            if (((Command) list.elementAt(i)).getLabel().equals(label)) {
                return (Command) list.elementAt(i);
            }
        }
        return null;
    }

    /** Types text into the current TextBox and confirms it with the command labelled ok. */
    static void enter(String text, String ok) throws Exception {
        waitCurrent(TextBox.class).setString(text);
        command(ok);
        waitCurrent(MainCanvas.class);
    }

    /** Picks the region at index on the region list and confirms it, back to the canvas. */
    static void chooseRegion(int index) throws Exception {
        waitCurrent(RegionList.class).setSelectedIndex(index, true);
        command("确定");
        waitCurrent(MainCanvas.class);
    }

    /** Registers through the form (state 36) and returns the number and password the server made. */
    String[] register(String nick, String mobile) throws Exception {
        keys(DOWN, SELECT, SELECT);
        enter(nick, "确定");
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        enter(mobile, "确定");
        keys(LEFT_SOFT);
        dismissAlert("成功注册");
        assertEquals(1, canvas().state);
        return server.lastRegistered();
    }

    /** Logs in from the main menu or the login form and waits for the buddy list. */
    void login(String number, String password) throws Exception {
        startLogin(number, password);
        waitState(4, 10000);
    }

    /** Opens the login form from the main menu if needed, fills it and presses 登录. */
    static void startLogin(String number, String password) throws Exception {
        if (canvas().state == 1) {
            canvas().formFocus = 0;
            keys(SELECT);
        }
        canvas().formFocus = 0;
        keys(SELECT);
        enter(number, "确定");
        keys(DOWN, SELECT);
        enter(password, "确定");
        keys(LEFT_SOFT);
    }

    /** Opens the popup menu with the left soft key and picks each labelled entry in turn. */
    static void menu(String... labels) {
        keys(LEFT_SOFT);
        for (String label : labels) {
            choose(label);
        }
    }

    /** Picks the entry labelled label in the open popup menu by its number key, as the user can. */
    static void choose(String label) {
        int i = canvas().openMenu.size() - 1;
        for (Enumeration e = canvas().openMenu.elements(); e.hasMoreElements(); i--) {
            if (((TreeNode) e.nextElement()).name.equals(label)) {
                keys('1' + i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    static ImSession session() {
        return BBTMIDlet.instance.session;
    }

    /** The buddy at address as the buddy list holds it, or null. */
    static Contact buddy(String address) {
        int i = session().indexOfBuddy(new Contact(address), session().buddies);
        return i < 0 ? null : (Contact) session().buddies.elementAt(i);
    }

    static Contact buddy(PeerClient peer) {
        return buddy(peer.jid());
    }

    static void assertState(int state) {
        assertEquals(state, canvas().state);
    }
}
