/*
 * Checks startup: the canvas is current on the main menu, focus moves and wraps, the screen size
 * matches the 176x208 image the base class paints into, and each menu entry works. The entries are
 * login at index 0, register at 1, help at 2 and 退出 at 3.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** The program starts on the splash, moves to the main menu, and its four entries work. */
public class AppStartTest extends ClientTestBase {

    @Test
    public void mainMenuMovesAndWraps() throws Exception {
        assertSame(canvas(), current());
        keys(DOWN);
        // One DOWN from the first entry lands on index 1.
        assertEquals(1, canvas().formFocus);
        keys(UP, UP);
        assertEquals("Up from the first entry wraps to 退出", 3, canvas().formFocus);
    }

    @Test
    public void screenIsTheFullScreenTheCanvasIsDrawnFor() {
        assertEquals(208, canvas().screenHeight);
        // Five list rows fit above the bottom bar at this height.
        assertEquals("list rows above the bottom bar", 5, canvas().pageSize);
    }

    @Test
    public void helpShowsFormAndReturns() throws Exception {
        keys(DOWN, DOWN, SELECT);
        waitCurrent(HelpForm.class);
        command("返回");
        waitCurrent(MainCanvas.class);
        assertState(1);
    }

    @Test
    public void exitEndsMidlet() throws Exception {
        // UP from index 0 wraps to 退出, and SELECT triggers it.
        keys(UP, SELECT);
        // After exit the harness no longer reports the old instance as its running MIDlet.
        assertNotSame(BBTMIDlet.instance, EmulatorHarness.midlet());
    }

    @Test
    public void loginFormIsFilledFromStoredAccount() throws Exception {
        // Saving with the flag true makes the form prefill both fields when it opens.
        BBTMIDlet.instance.store.saveAccount("10001", "secret", true);
        keys(SELECT);
        assertState(2);
        assertEquals("10001", canvas().accountInput.toString());
        assertEquals("secret", canvas().passwordInput.toString());
    }

    @Test
    public void registerOpensRegistrationForm() throws Exception {
        keys(DOWN, SELECT);
        assertState(36);
    }
}
