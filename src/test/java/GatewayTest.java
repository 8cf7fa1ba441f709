/*
 * Drives the MIDlet with keys to bind each gateway, add a friend through it, unbind it, and set
 * gateway presence, then checks session flags, presence values and the rendered list rows. Each
 * test first registers and logs in a new user, so bind must run before addFriend or unbind. The
 * helpers end with settle, which waits for the connection queue to drain so that later asserts see
 * the state left by every reply. The auto-login test also logs out and back in to check which
 * gateway presence is restored.
 */
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** QQ and MSN binding through the stand-in's gateways, gateway friends and gateway status. */
public class GatewayTest extends ClientTestBase {

    /** The rows of the current list: group names and buddy addresses, each followed by ';'. */
    static String rows() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < canvas().displayItems.size(); i++) {
            Object row = canvas().displayItems.elementAt(i);
            b.append(row instanceof Integer ? ((Contact) session().buddies.elementAt((Integer) row)).address
                    : row instanceof FriendEntry ? ((FriendEntry) row).name : row).append(';');
        }
        return b.toString();
    }

    /** Waits until every queued command has been sent and its reply handled. */
    static void settle() throws Exception {
        // waitFor fails the test if the queue is still not empty after 5 seconds.
        waitFor("replies handled", 5000, () -> session().connection.queue.isEmpty());
    }

    /**
     * Polls with the same 5-second limit, for conditions that an empty queue does not guarantee.
     */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 5000, condition);
    }

    String[] loginNew() throws Exception {
        String[] me = register("Tom", "13800000000");
        login(me[0], me[1]);
        return me;
    }

    /** From the buddy list: 设置 > QQ设置 / MSN设置, the bind form (optional auto-login); the alert. */
    String bind(String gateway, String account, String password, boolean autoLogin) throws Exception {
        keys(LEFT_SOFT);
        choose("设置");
        choose(gateway + "设置");
        // The bind form has a different state for each gateway, 24 or 26, and waitState polls for
        // it for up to 5 seconds.
        waitState(gateway.equals("QQ") ? 24 : 26, 5000);
        // The first row is the account, and DOWN, SELECT reaches the password. The optional third
        // row is the auto-login toggle.
        keys(SELECT);
        enter(account, "确定");
        keys(DOWN, SELECT);
        enter(password, "确定");
        if (autoLogin) {
            keys(DOWN, SELECT);
        }
        keys(LEFT_SOFT);
        // The alert text is returned, not asserted, so callers can check both the success and the
        // refusal wording.
        String shown = dismissAlert(gateway + "绑定");
        settle();
        return shown;
    }

    /** 设置 > QQ设置 / MSN设置 on a bound gateway: the bound page, 解除 and its confirmation. */
    void unbind(String gateway, int page, int confirm) throws Exception {
        keys(LEFT_SOFT);
        choose("设置");
        choose(gateway + "设置");
        waitState(page, 5000);
        // The first LEFT_SOFT on the bound page opens the confirmation, and the second LEFT_SOFT
        // confirms it. The view returns to state 4 only after the reply is handled.
        keys(LEFT_SOFT);
        assertState(confirm);
        keys(LEFT_SOFT);
        settle();
        assertState(4);
    }

    /** 添加好友 > QQ / MSN: the one-field form (state 29 / 30) sends SUB to the gateway contact. */
    void addFriend(String gateway, int form, String id) throws Exception {
        keys(LEFT_SOFT);
        choose("添加好友");
        choose(gateway);
        assertState(form);
        keys(SELECT);
        enter(id, "确定");
        keys(LEFT_SOFT);
        dismissAlert("请求已发送");
        settle();
    }

    @Test
    public void qqBindAddFriendAndUnbind() throws Exception {
        loginNew();
        assertEquals("QQ绑定成功!", bind("QQ", "123456", "secret", false));
        addFriend("QQ", 29, "54321");
        // RIGHT moves from the buddy list to the gateway's own tab, state 5, which lists the
        // gateway group and its friend.
        keys(RIGHT);
        assertState(5);
        assertEquals("QQ;54321@qq.bbt.local;", rows());
        assertEquals("shown online", 1, buddy("54321@qq.bbt.local").presence);
        keys(LEFT);
        unbind("QQ", 23, 27);
        assertFalse(session().qqBound);
        assertFalse(rows().contains("qq."));
        assertNull(buddy("54321@qq.bbt.local"));
        keys(RIGHT);
        // With the gateway unbound, RIGHT passes over its tab, so the state lands past 6.
        assertTrue("no QQ tab", canvas().state > 6);
    }

    @Test
    public void msnBindAddFriendAndUnbind() throws Exception {
        loginNew();
        assertEquals("MSN绑定成功!", bind("MSN", "tom@hotmail.com", "secret", false));
        addFriend("MSN", 30, "ann@hotmail.com");
        keys(RIGHT);
        assertState(6);
        assertEquals("MSN;ann%hotmail.com@msn.bbt.local;", rows());
        assertEquals("shown online", 1, buddy("ann%hotmail.com@msn.bbt.local").presence);
        keys(LEFT);
        unbind("MSN", 25, 28);
        assertFalse(session().msnBound);
        assertFalse(rows().contains("msn."));
        assertNull(buddy("ann%hotmail.com@msn.bbt.local"));
    }

    @Test
    public void gatewayStatusFromItsTabAndAutoLogin() throws Exception {
        String[] me = loginNew();
        // Only the first binding turns on auto-login, so after the next login only its presence is
        // restored, while the other gateway stays bound at 0.
        bind("QQ", "123456", "secret", true);
        bind("MSN", "tom@hotmail.com", "secret", false);
        keys(RIGHT);
        keys(LEFT_SOFT);
        choose("QQ状态");
        choose("离开");
        settle();
        // In the session, 离开 gives presence 3, 隐身 gives 4 and 离线 gives 0.
        assertEquals(3, session().qqPresence);
        keys(LEFT_SOFT);
        choose("QQ状态");
        choose("隐身");
        settle();
        assertEquals(4, session().qqPresence);
        keys(RIGHT);
        keys(LEFT_SOFT);
        choose("MSN状态");
        choose("离线");
        settle();
        assertEquals(0, session().msnPresence);

        // Returns to the buddy list, logs out to state 2 and logs in again as the same user.
        keys(LEFT, LEFT, RIGHT_SOFT, LEFT_SOFT);
        waitState(2, 5000);
        keys(RIGHT_SOFT);
        login(me[0], me[1]);
        // The gateway presence is polled directly, then settle drains whatever commands are still
        // queued.
        until("QQ signed in at login", () -> session().qqPresence == 1);
        settle();
        assertTrue(session().msnBound);
        assertEquals(0, session().msnPresence);

        keys(RIGHT_SOFT, LEFT_SOFT);
        waitState(2, 5000);
        keys(DOWN, DOWN, DOWN, SELECT, LEFT_SOFT);      // 隐身登录, then 登录 with the same number
        waitState(4, 10000);
        until("QQ invisible at login", () -> session().qqPresence == 4);
    }

    @Test
    public void refusedBindShowsServerReason() throws Exception {
        loginNew();
        // A password of only spaces is refused. The alert appends the server's reason to the
        // failure text, and the bind form, state 24, stays open with nothing bound.
        assertEquals("QQ绑定失败!密码不能为空", bind("QQ", "123456", "  ", false));
        assertState(24);
        assertFalse(session().qqBound);
    }
}
