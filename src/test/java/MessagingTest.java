/*
 * Tests the buddy list keys, sending, receiving, chat history, group sending, auto-reply and buddy
 * presence between Tom, who drives the MIDlet with keys and commands, and peers that talk to the
 * server in its wire format. loginWithFriends must run first in each test. It fills the me, bob
 * and carol fields, swaps the notification sound for a counter, and leaves the focus on Bob, which
 * the later key sequences rely on. Peer messages arrive asynchronously, so asserts on the session
 * wait with waitFor or PeerClient.await.
 */
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

import static org.junit.Assert.*;

/** Buddy list and messaging between the MIDlet's user Tom and peers on the stand-in server. */
public class MessagingTest extends ClientTestBase {
    /**
     * All three are set by loginWithFriends. me is Tom's own account, also logged in as a peer so
     * it can send setup commands.
     */
    PeerClient me, bob, carol;
    /**
     * Incremented by the replacement notification sound. JUnit creates a new instance for each
     * test, so each test starts at 0.
     */
    int plays;

    /** Makes a and b friends both ways through the wire format. */
    static void befriend(PeerClient a, PeerClient b) throws Exception {
        // A TY=0 request from one side is answered by TY=1 from the other, then the same is done
        // in reverse, so each ends up in the other's list.
        a.send("&CMD=SUB&TY=0&TO=" + b.jid() + "&TXT=hi");
        b.send("&CMD=SUB&TY=1&TO=" + a.jid());
        b.send("&CMD=SUB&TY=0&TO=" + a.jid() + "&TXT=hi");
        a.send("&CMD=SUB&TY=1&TO=" + b.jid());
    }

    /**
     * Tom (after the setup commands) logs in with friends Bob, online, and Carol, offline; 好友 is
     * expanded with Bob focused, and the notification sound counts its plays.
     */
    void loginWithFriends(String... setup) throws Exception {
        me = new PeerClient(server, "Tom", "13800000001").login();
        bob = new PeerClient(server, "Bob", "13800000002").login();
        carol = new PeerClient(server, "Carol", "13800000003").login();
        befriend(me, bob);
        befriend(me, carol);
        // Setup commands go through Tom's peer session before the MIDlet logs in, so the server
        // already holds them when the buddy list loads.
        for (String cmd : setup) me.send(cmd);
        // Carol logs out after the handshake so that she is offline when the MIDlet logs in.
        carol.send("&CMD=LOGOUT");
        login(me.number, me.password);
        waitFor("Bob online", 5000, () -> bob().presence == 1);
        // The sound is swapped only after login, so plays counts only messages that arrive
        // afterwards.
        BBTMIDlet.notificationSound = new Sound(null, Sound.FORMAT_TONE) {
            public void play(int loop) {
                plays++;
            }
        };
        // SELECT expands 好友 and DOWN moves onto its first buddy. The focused row is pageStart +
        // scrollOffset, and it must index Bob in the session buddies.
        keys(SELECT, DOWN);
        Object row = canvas().displayItems.elementAt(canvas().pageStart + canvas().scrollOffset);
        assertSame(bob(), BBTMIDlet.instance.session.buddies.elementAt((Integer) row));
    }

    Contact bob() {
        return buddy(bob);
    }

    void message(PeerClient from, String text) throws Exception {
        // The text goes out unencoded, so callers write spaces as %20. Sequences such as ":D" come
        // back as emoticon images.
        from.send("&CMD=MSG&TO=" + me.jid() + "&TY=0&TXT=" + text);
    }

    static String text(Form f) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < f.size(); i++) {
            // Any item that is not a StringItem becomes "[img]", so "hi%20:D%20tom" flattens to
            // "hi [img] tom".
            b.append(f.get(i) instanceof StringItem ? ((StringItem) f.get(i)).getText() : "[img]");
        }
        return b.toString();
    }

    static MessageComposer send(String text) throws Exception {
        MessageComposer composer = waitCurrent(MessageComposer.class);
        composer.setString(text);
        // The composer is returned so the caller can check its title after sending.
        command("发送");
        return composer;
    }

    @Test
    public void buddyListKeys() throws Exception {
        PeerClient dan = new PeerClient(server, "Dan", "13800000004");
        // Binds QQ for Tom and sends a request to Dan, who never logs in. This gives the buddy
        // list a QQ tab and leaves MSN unbound.
        loginWithFriends("&CMD=SETQQ&TO=qq.bbt.local&NA=12345&PS=pw", "&CMD=SUB&TY=0&TO=" + dan.jid());
        keys(LEFT_SOFT);
        assertTrue("the menu soft key opens the contact menu", canvas().menuOpen);
        assertSame(canvas().friendMenu, canvas().openMenu.get(6));
        keys(RIGHT_SOFT, '*');
        assertFalse(canvas().menuOpen);
        // '*' hides offline buddies, so Carol's row is gone and 4 rows remain.
        assertEquals("offline Carol hidden", 4, canvas().displayItems.size());
        keys('*', '#');
        assertTrue("names shown as numbers", canvas().showUsernames);
        keys(DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
        int rows = canvas().displayItems.size();
        assertEquals("邦邦乐园 and 陌生人 expanded", 7, rows);
        // '9' jumps to the last row and '1' to the first page. '7' shows the last page, where
        // pageStart equals rows minus pageSize.
        keys('9');
        assertEquals(rows - 1, canvas().pageStart + canvas().scrollOffset);
        keys('1');
        assertEquals(0, canvas().pageStart);
        keys('7');
        assertEquals(rows - canvas().pageSize, canvas().pageStart);
        keys('3', SELECT);
        // '3' moves back to the 好友 header, and SELECT collapses it, removing its two rows.
        assertEquals("好友 collapsed", rows - 2, canvas().displayItems.size());
        keys(RIGHT);
        assertState(5);
        keys(RIGHT);
        // From the QQ tab, state 5, RIGHT goes straight to state 7, because no MSN tab exists.
        assertEquals("unbound MSN skipped", 7, canvas().state);
        keys(LEFT, LEFT);
        assertState(4);
    }

    @Test
    public void sendMessage() throws Exception {
        loginWithFriends();
        keys(SELECT);
        // Sending empty text adds nothing to chatLog, and the composer stays addressed to Bob.
        MessageComposer composer = send("");
        assertEquals("To:Bob", composer.getTitle());
        assertEquals("empty text is not sent", 0, BBTMIDlet.instance.session.chatLog.size());
        send("hello bob");
        assertTrue(bob.await("TXT=hello bob", 10000));
        // The canvas blinks while it shows the sent notice, and the composer then gives way to the
        // canvas.
        waitFor("消息已发出!", 5000, () -> canvas().blinking);
        waitCurrent(MainCanvas.class);

        // '2' leads to state 10, and from a result there LEFT_SOFT, '3' opens a composer addressed
        // to it.
        keys('2');
        waitState(10, 5000);
        keys(LEFT_SOFT, '3');
        assertTrue("发送消息 on a search result", waitCurrent(MessageComposer.class).getTitle().startsWith("To:"));
    }

    @Test
    public void receiveMessage() throws Exception {
        loginWithFriends();
        message(bob, "hi%20:D%20tom");
        waitFor("unread", POLL, () -> bob().unread == 1);
        assertTrue(bob().pending);
        assertEquals("notification sound tried", 1, plays);
        // '5' opens the pending message. Viewing it clears pending, and 回复 addresses a composer to
        // the sender.
        keys('5');
        Form f = waitCurrent(NewMessageForm.class);
        assertTrue(text(f), text(f).matches("(?s).*hi \\[img\\] tom.*来自:Bob.*"));
        assertTrue(f.get(2) instanceof ImageItem);
        assertFalse(bob().pending);
        command("回复");
        assertEquals("To:Bob", waitCurrent(MessageComposer.class).getTitle());

        // Dan is not in Tom's list, so his message adds him under 陌生人 with one unread message.
        PeerClient dan = new PeerClient(server, "Dan", "13800000004").login();
        message(dan, "who");
        waitFor("stranger", POLL, () -> buddy(dan) != null);
        assertEquals("陌生人", buddy(dan).group);
        assertEquals(1, buddy(dan).unread);
    }

    @Test
    public void emoticonPicker() throws Exception {
        loginWithFriends();
        keys(SELECT);
        TextBox composer = waitCurrent(MessageComposer.class);
        composer.setString("ok");
        EmulatorHarness.softKey("SOFT1");        // the emulator's Menu: its list is current meanwhile
        List menu = waitCurrent(List.class);
        // Picks the menu entry by its label, and the emulator's Select then confirms it.
        for (int i = 0; i < menu.size(); i++) if (menu.getString(i).equals("添加表情")) menu.setSelectedIndex(i, true);
        EmulatorHarness.softKey("SOFT2");        // Select
        waitState(33, 5000);
        // RIGHT, SELECT in the emoticon picker, state 33, appends ":O" to the same composer. Under
        // the composer, the canvas goes back to state 4.
        keys(RIGHT, SELECT);
        assertSame(composer, waitCurrent(MessageComposer.class));
        assertEquals("ok:O", composer.getString());
        assertState(4);
    }

    @Test
    public void chatHistory() throws Exception {
        loginWithFriends();
        message(bob, "one");
        waitFor("unread", POLL, () -> bob().unread == 1);
        keys(SELECT);
        waitCurrent(NewMessageForm.class);
        command("回复");
        send("two");
        assertTrue(bob.await("TXT=two", 10000));
        // TY=4 with a TARGET arrives as an audio message, so the log holds the received "one", the
        // sent "two" and "tune".
        bob.send("&CMD=MSG&TO=" + me.jid() + "&TY=4&TXT=tune&TARGET=x");
        waitFor("audio message", POLL, () -> session().chatLog.size() == 3);
        // LEFT_SOFT, '6', '1' opens the history list, state 31, and the first SELECT opens the
        // audio entry, which offers 浏览.
        keys(LEFT_SOFT, '6', '1');
        assertState(31);
        assertEquals(3, canvas().displayItems.size());
        keys(SELECT);
        waitCurrent(ChatHistoryForm.class);
        assertNotNull(commandOf(current(), "浏览"));
        command("回复");
        send("ok");
        waitCurrent(MainCanvas.class);
        // Each DOWN, SELECT opens the next history entry: first the sent "two", shown with 发往,
        // then the received "one", shown with 来自.
        keys(DOWN, SELECT);
        Form f = waitCurrent(ChatHistoryForm.class);
        assertTrue(text(f), text(f).matches("(?s).*two.*发往:Bob.*"));
        assertNull("a text after an audio message offers no 浏览", commandOf(current(), "浏览"));
        command("返回");
        waitCurrent(MainCanvas.class);
        keys(DOWN, SELECT);
        f = waitCurrent(ChatHistoryForm.class);
        assertTrue(text(f), text(f).matches("(?s).*one.*来自:Bob.*"));
        // 拷贝 keeps the entry's text, and 粘贴 in the reply composer appends it after a newline.
        command("拷贝");
        command("回复");
        TextBox composer = waitCurrent(MessageComposer.class);
        command("粘贴");
        assertTrue(composer.getString(), composer.getString().endsWith("\none"));
        command("取消");
        waitCurrent(ChatHistoryForm.class);
        command("返回");
        waitCurrent(MainCanvas.class);
        // 设置 > 系统设置 > 保存聊天记录, then log out and in again
        keys(RIGHT_SOFT, LEFT_SOFT, UP, SELECT, '3', DOWN, DOWN, DOWN, SELECT, LEFT_SOFT);
        keys(RIGHT_SOFT, LEFT_SOFT);
        waitState(2, 5000);
        keys(RIGHT_SOFT);
        // With saving turned on, logging in again reloads the same three history entries into list
        // state 31.
        login(me.number, me.password);
        keys(LEFT_SOFT, UP, SELECT, '6');
        assertState(31);
        assertEquals("history is back after the next login", 3, canvas().displayItems.size());
        // '5' under the settings clears the history, shows an alert and empties chatLog.
        keys(RIGHT_SOFT, LEFT_SOFT, UP, SELECT, '5');
        assertEquals("聊天记录已清除!", waitAlert());
        assertEquals(0, BBTMIDlet.instance.session.chatLog.size());
    }

    @Test
    public void groupSendAndMarks() throws Exception {
        loginWithFriends();
        // Moving to the 好友 header and choosing '3' sends to the whole group, under the title
        // 好友群发消息.
        keys('*', UP, LEFT_SOFT, '3');
        assertEquals("好友群发消息", send("to all").getTitle());
        assertTrue(bob.await("TXT=to all", 10000));
        keys('*', DOWN, LEFT_SOFT, '4');
        // The targeted group send, '4', needs at least one marked buddy and shows an alert
        // otherwise.
        assertEquals("请先标记发送对象!", waitAlert());
        // In the '5' submenu, '1' marks the focused Bob and '2' leaves Carol marked. '3' then
        // clears every mark.
        keys(LEFT_SOFT, '5', '1');
        assertTrue(bob().marked);
        keys(LEFT_SOFT, '4');
        assertEquals("定向群发", send("marked").getTitle());
        assertTrue(bob.await("TXT=marked", 10000));
        keys(LEFT_SOFT, '5', '2');
        assertTrue(buddy(carol).marked);
        keys(LEFT_SOFT, '5', '3');
        assertFalse(bob().marked || buddy(carol).marked);
        // Carol logs in only now, so her first reply shows whether either group send reached her
        // while she was offline.
        carol.login();
        assertTrue("offline Carol was neither online nor marked",
                carol.events.indexOf("TXT=to all") < 0 && carol.events.indexOf("TXT=marked") < 0);
    }

    @Test
    public void autoReplyAndMessageSound() throws Exception {
        loginWithFriends();
        // Walks the settings to the auto-reply text field, and '8' then turns auto-reply on.
        keys(LEFT_SOFT, UP, SELECT, '3', DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        enter("busy now", "确定");
        keys(LEFT_SOFT, '8');
        assertTrue(BBTMIDlet.instance.session.autoReply);
        message(bob, "ping");
        // Bob receives the stored reply text, and the incoming ping still plays the sound once.
        assertTrue(bob.await("TXT=busy now", POLL));
        assertEquals(1, plays);
        // '0' turns the message sound off, so the second ping raises unread to 2 without another
        // play.
        keys('0');
        message(bob, "ping");
        waitFor("unread", POLL, () -> bob().unread == 2);
        assertEquals("message sound off", 1, plays);
    }

    @Test
    public void presenceOfBuddies() throws Exception {
        loginWithFriends();
        assertEquals(0, buddy(carol).presence);
        carol.login();
        waitFor("online", POLL, () -> buddy(carol).presence == 1);
        // The SH value sets presence: dnd gives 2, away gives 3, and LOGOUT gives 0.
        carol.send("&CMD=PRE&TY=0&SH=dnd");
        waitFor("busy", POLL, () -> buddy(carol).presence == 2);
        carol.send("&CMD=PRE&TY=0&SH=away");
        waitFor("away", POLL, () -> buddy(carol).presence == 3);
        carol.send("&CMD=LOGOUT");
        waitFor("offline", POLL, () -> buddy(carol).presence == 0);
    }
}
