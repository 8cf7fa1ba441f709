/*
 * Drives the MIDlet's own key handlers and text boxes to register, log in, cancel, log out and
 * reset the theme. Each test then checks the canvas state and what the server recorded: the
 * registered account, whether the number is online, and its presence. Every test starts on the
 * main menu (state 1), where the base class waits. The register helper returns the number and
 * password the server created, and login uses them.
 */
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registration, login, logout, disconnection and the theme, against the stand-in server. */
public class AccountTest extends ClientTestBase {

    @Test
    public void registerFillsEveryRowAndReturnsToMenu() throws Exception {
        // The second main-menu entry opens the registration form (state 36).
        // registerOpensRegistrationForm checks the same path.
        keys(DOWN, SELECT);
        assertState(36);
        keys(SELECT);
        enter("Tom", "确定");
        // The two DOWN, SELECT pairs move past the nickname row, and only the second SELECT opens
        // the text box that takes the age.
        keys(DOWN, SELECT, DOWN, SELECT);
        enter("25", "确定");
        keys(DOWN, SELECT);
        chooseRegion(3);
        keys(DOWN, SELECT);
        enter("13800000000", "确定");
        // The left soft key submits the form. A complete form gives an alert containing 成功注册, a
        // return to the menu, and a record on the server.
        keys(LEFT_SOFT);
        assertTrue(waitAlert().indexOf("成功注册") >= 0);
        assertState(1);
        assertNotNull(server.lastRegistered());
    }

    @Test
    public void incompleteRegistrationWarnsAndSendsNothing() throws Exception {
        // Unlike the register helper, this skips the nickname: four DOWNs reach the mobile row
        // directly, so the form is sent with rows still empty.
        keys(DOWN, SELECT, DOWN, DOWN, DOWN, DOWN, SELECT);
        enter("1380000", "确定");
        keys(LEFT_SOFT);
        assertEquals("输入信息不完整！", waitAlert());
        assertState(36);
        // The half-second pause gives any request that had been sent time to reach the server, so
        // the null check below means nothing was sent.
        Thread.sleep(500);
        assertNull(server.lastRegistered());
    }

    @Test
    public void logInShowsBuddyListAndUser() throws Exception {
        String[] account = register("Tom", "13800000000");
        login(account[0], account[1]);
        assertTrue(server.isOnline(account[0]));
        // The nickname comes back from the server with @1@ appended to what was registered, which
        // is "Tom".
        assertEquals("Tom@1@", BBTMIDlet.instance.session.selfCard.nickname);
        assertTrue(BBTMIDlet.instance.session.groups.size() > 0);
        // Painting the buddy list must not throw twice; repaint tolerates one failure.
        paint();
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        String[] account = register("Tom", "13800000000");
        // Opens the login form and submits it with both fields empty.
        keys(SELECT, LEFT_SOFT);
        assertEquals("登录信息输入不完整!", dismissAlert("登录信息输入不完整"));
        startLogin(account[0], "wrong");
        assertEquals("密码错误", waitAlert());
        // A wrong password leaves the login form showing, and the server never marks the number
        // online.
        assertState(2);
        assertFalse(server.isOnline(account[0]));
    }

    @Test
    public void loginFlagsAreStoredAndProxyAndInvisibleWork() throws Exception {
        String[] account = register("Tom", "13800000000");
        keys(SELECT);
        // Takes the opposite of the current flag, so the toggle below is detectable whatever the
        // stored default was.
        boolean remember = !canvas().saveLogin;
        keys(DOWN, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT);
        assertEquals(remember, canvas().saveLogin);
        // The message states that the two flags start off, so the SELECTs above toggled them on.
        assertTrue("隐身登录 and 使用代理服务器 start off", canvas().invisibleLogin && canvas().useProxy);
        login(account[0], account[1]);
        assertEquals("invisible", server.presence(account[0]));
        logout();
        // Right soft key from the login form goes back to the menu, and SELECT reopens the form so
        // its flags are reloaded.
        keys(RIGHT_SOFT);
        assertState(1);
        keys(SELECT);
        // the store keeps the password for this run; the next start reads the record alone
        assertEquals(remember ? account[1] : null, new PersistentStore().getAccountPassword());
        assertEquals(remember, canvas().saveLogin);
        assertTrue(canvas().invisibleLogin);
        assertTrue(canvas().useProxy);
    }

    @Test
    public void cancelOnProgressResetsSession() throws Exception {
        final String[] account = register("Tom", "13800000000");
        startLogin(account[0], account[1]);
        keys(RIGHT_SOFT);                  // before the login server's address (GHN) is answered
        // The 2 s wait lets any late reply arrive. The form and the offline status must both
        // survive it.
        Thread.sleep(2000);
        assertState(2);
        assertFalse(server.isOnline(account[0]));
        // Submits again from the form that is still filled in.
        keys(LEFT_SOFT);
        assertState(3);
        // cancels once LOGIN is answered, while the buddy list is still on its way
        waitFor("the login reply", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return ImSession.loggedIn;
            }
        });
        keys(RIGHT_SOFT);
        assertState(2);
        Thread.sleep(2000);
        assertState(2);
        // A cancel after LOGIN was answered must also end the session on the server, not only
        // return the form.
        assertFalse(server.isOnline(account[0]));
    }

    @Test
    public void logOutReturnsToLoginForm() throws Exception {
        String[] account = register("Tom", "13800000000");
        login(account[0], account[1]);
        logout();
        assertFalse(server.isOnline(account[0]));
    }

    @Test
    public void serverEndingSessionReturnsHome() throws Exception {
        String[] account = register("Tom", "13800000000");
        login(account[0], account[1]);
        // A one-unit timeout makes the server drop the session. The client then shows an alert
        // beginning 网络连接中断 and falls back to the login form.
        server.setSessionTimeout(1);
        assertTrue(waitAlert().startsWith("网络连接中断"));
        waitState(2, 2000);
    }

    @Test
    public void themeIsStoredAtLoginAndDefaultRestored() throws Exception {
        int defaultColour = MainCanvas.highlightColor;
        String[] account = register("Tom", "13800000000");
        login(account[0], account[1]);
        // Logging in applies a theme that changes the highlight colour and writes one record to
        // the s60theme store.
        assertTrue(MainCanvas.highlightColor != defaultColour);
        assertEquals(1, themeRecords());
        keys(LEFT_SOFT);
        choose("设置");
        choose("恢复默认主题");
        assertEquals(defaultColour, MainCanvas.highlightColor);
        assertEquals(0, themeRecords());
    }

    static int themeRecords() throws Exception {
        // Opening with create set to true makes a missing store count as zero records instead of
        // failing.
        RecordStore store = RecordStore.openRecordStore("s60theme", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    /** 退出 on the buddy list, then confirm 注销 (state 35); waits for the login form. */
    void logout() throws Exception {
        keys(RIGHT_SOFT);
        assertState(35);
        keys(LEFT_SOFT);
        waitState(2, 5000);
    }
}
