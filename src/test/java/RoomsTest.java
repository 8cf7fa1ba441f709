/*
 * Tests the chat rooms through the MIDlet's keys while peers act inside the rooms: listing and
 * refreshing rooms, password and nickname retries, creating a room, public and private speech,
 * member tracking, renaming, display settings and leaving. openRoomList registers Tom, logs in and
 * waits for the room list, and most tests enter the lobby from there. Peers usually join a room
 * first with a TY=0 presence to a room/nick address. Each wait ends with paint, so key handling
 * sees the canvas drawn from the data that arrived.
 */
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat rooms: the room list, entering, creating, speaking, members, nickname, settings, leaving. */
public class RoomsTest extends ClientTestBase {
    /**
     * The lobby's room address, which is also the first row of the room list.
     */
    static final String LOBBY = "lobby@" + StandInServer.CONF;

    /** Registers and logs in as Tom, then goes Right from the buddy list to the room list (7). */
    void openRoomList() throws Exception {
        String[] account = register("Tom", "13800000000");
        login(account[0], account[1]);
        keys(RIGHT);
        assertState(7);
        waitFor("room list", POLL, new Callable<Boolean>() {
            public Boolean call() {
                // The session starts with at least three rooms.
                return session().conferences.size() >= 3;
            }
        });
        paint();
    }

    /** Waits for the room's message list (8), as the device repaints when it arrives. */
    static void waitInRoom() throws Exception {
        waitState(8, POLL);
        paint();
    }

    /** From the room list, enters the lobby (row 0) with Select and waits for its messages. */
    void enterLobby() throws Exception {
        openRoomList();
        keys(SELECT);
        waitInRoom();
    }

    /** Types text into the composer (32) and sends it with the left soft key. */
    static void say(String text) throws Exception {
        assertState(32);
        keys(SELECT);
        enter(text, "确定");
        keys(LEFT_SOFT);
        assertState(8);
    }

    /** Waits until the room's message list holds a line with this text and returns it. */
    static Conversation waitLine(final String text) throws Exception {
        waitFor("line " + text, POLL, new Callable<Boolean>() {
            public Boolean call() {
                return line(text) != null;
            }
        });
        paint();
        return line(text);
    }

    /**
     * Returns the first line whose text matches exactly, or null. Newest lines sit at index 0.
     */
    static Conversation line(String text) {
        Vector lines = session().conferenceMessages;
        for (int i = 0; i < lines.size(); i++) {
            if (((Conversation) lines.elementAt(i)).text.equals(text)) {
                return (Conversation) lines.elementAt(i);
            }
        }
        return null;
    }

    static void waitMembers(final int n) throws Exception {
        waitFor(n + " members", POLL, new Callable<Boolean>() {
            public Boolean call() {
                return session().conferenceMembers.size() == n;
            }
        });
        paint();
    }

    static String member(int row) {
        // Member addresses have the form room@conference/nickname.
        return ((Jid) session().conferenceMembers.elementAt(row)).address;
    }

    @Test
    public void roomListShowsRoomsAndRefreshes() throws Exception {
        openRoomList();
        AccountEntry lobby = (AccountEntry) session().conferences.elementAt(0);
        assertEquals(LOBBY, lobby.jid);
        // The lobby's entry shows 大厅 as its account and network "0". A room created with a
        // password shows "1" and hasPassword.
        assertEquals("大厅", lobby.getAccount());
        assertEquals("0", lobby.getNetwork());
        PeerClient ann = new PeerClient(server, "Ann", "13900000000").login();
        // Ann creates a password room, so 更新列表 must bring the list to four rooms, with the new
        // room last.
        ann.send("&CMD=OPENROOM&TO=secret@" + StandInServer.CONF + "/Ann&MAX=30&PPR=1&SEC=pw");
        keys(LEFT_SOFT, '4');                                  // 更新列表
        waitFor("refreshed list", POLL, new Callable<Boolean>() {
            public Boolean call() {
                return session().conferences.size() == 4;
            }
        });
        AccountEntry secret = (AccountEntry) session().conferences.elementAt(3);
        assertEquals("secret", secret.getAccount());
        assertEquals("1", secret.getNetwork());
        assertTrue("password mark", secret.hasPassword);
        paint();
    }

    @Test
    public void passwordRoomAsksAgainAfterWrongPassword() throws Exception {
        openRoomList();
        // The third row is a password room. A wrong password shows an alert and asks again, and
        // 8888 lets Tom in.
        keys(DOWN, DOWN, SELECT);                              // 贵宾, password 8888
        enter("1234", "确定");
        dismissAlert("密码错误");
        enter("8888", "确定");
        waitInRoom();
        assertEquals("vip@" + StandInServer.CONF + "/Tom", session().currentConference.address);
    }

    @Test
    public void takenNicknameAsksForAnother() throws Exception {
        PeerClient ann = new PeerClient(server, "Ann", "13900000000").login();
        // Ann takes the nickname Tom in the lobby first, so Tom's entry is refused and he is asked
        // for another name.
        ann.send("&CMD=PRE&TY=0&TO=" + LOBBY + "/Tom");
        openRoomList();
        keys(LEFT_SOFT, '2');                                  // 进入
        dismissAlert("该昵称已被占用");
        enter("Tommy", "确定");
        waitInRoom();
        assertEquals(LOBBY + "/Tommy", session().currentConference.address);
        waitMembers(2);
    }

    @Test
    public void createRoomRefusesTakenNameThenEntersNewRoom() throws Exception {
        openRoomList();
        keys(LEFT_SOFT, '3');                                  // 新建
        assertState(34);
        keys(SELECT);
        // "Lobby" clashes with the existing lobby, just as "MyRoom" becomes the address myroom, so
        // room names are compared without case.
        enter("Lobby", "确定");
        keys(LEFT_SOFT);
        dismissAlert("该聊天室已存在");
        waitState(7, POLL);
        keys(LEFT_SOFT, '3', SELECT);
        enter("MyRoom", "确定");
        // The second field of the create form is the room password.
        keys(DOWN, SELECT);
        enter("123", "确定");
        keys(LEFT_SOFT);
        waitInRoom();
        assertEquals("myroom@" + StandInServer.CONF + "/Tom", session().currentConference.address);
        waitMembers(1);
        // As creator, Tom is the only member, with affiliation "1".
        assertEquals("1", ((Jid) session().conferenceMembers.elementAt(0)).affiliation);   // owner
    }

    @Test
    public void speakToAllWhisperAndReplyFromMessage() throws Exception {
        PeerClient ann = new PeerClient(server, "Ann", "13900000000").login();
        ann.send("&CMD=PRE&TY=0&TO=" + LOBBY + "/Ann");
        enterLobby();
        keys(LEFT_SOFT, '2');                                  // 公开发言
        say("hello all");
        // Public speech reaches Ann as TY=1, and a whisper as TY=2, which is stored with isToOnly.
        assertTrue(ann.await("FROM=" + LOBBY + "/Tom&TY=1&TXT=hello all", POLL));
        waitLine("hello all");

        waitMembers(2);
        keys(RIGHT, DOWN, LEFT_SOFT, '1');                     // members: Ann, 发言
        keys(DOWN, SELECT);                                    // 悄悄话
        // UP returns the cursor to the message list before the composer opens.
        keys(UP);
        say("psst");
        assertTrue(ann.await("FROM=" + LOBBY + "/Tom&TY=2&TXT=psst", POLL));
        assertTrue(waitLine("psst").isToOnly);

        ann.send("&CMD=MSG&TO=" + LOBBY + "&TY=1&TXT=hi :)");
        Conversation hi = waitLine("hi :)");
        assertEquals("Ann", hi.sender);
        // Lines are kept newest-first, so Ann's line is row 0 and SELECT opens it.
        assertEquals("newest line, under the cursor", 0, session().conferenceMessages.indexOf(hi));
        keys(SELECT);
        ChatForm form = waitCurrent(ChatForm.class);
        assertTrue("text and emoticon", form.get(1) instanceof StringItem && form.get(2) instanceof ImageItem);
        command("发言");
        // 发言 from the message form makes the sender the chat target, so the next line records Ann
        // as its recipient.
        assertEquals(LOBBY + "/Ann", canvas().currentChat.address);
        say("hi Ann");
        assertTrue(ann.await("TXT=hi Ann", POLL));
        assertEquals("Ann", waitLine("hi Ann").recipient);
    }

    @Test
    public void membersFollowJoinsAndLeavesAndOfferDetailsAndFriendship() throws Exception {
        enterLobby();
        waitMembers(1);
        PeerClient ann = new PeerClient(server, "Ann", "13900000000").login();
        ann.send("&CMD=PRE&TY=0&TO=" + LOBBY + "/Ann");
        waitMembers(2);
        keys(RIGHT, DOWN);
        assertState(9);
        assertEquals(LOBBY + "/Ann", member(1));
        keys(LEFT_SOFT, '2');                                  // 查看详情
        waitState(18, POLL);
        // The details page, state 18, shows the nickname the server returns for Ann.
        assertEquals("Ann@1@", canvas().profile.nickname);
        keys(RIGHT_SOFT);
        assertState(9);
        keys(LEFT_SOFT, '3');                                  // 加为好友
        waitCurrent(AddFriendForm.class);
        command("确定");
        // Confirming the add-friend form sends Ann a TY=0 subscription from Tom's user id.
        assertTrue(ann.await("CMD=SUB&TY=0&FROM=" + session().userId, POLL));
        // A TY=1 presence to the room takes Ann out, so the member count drops back to one.
        ann.send("&CMD=PRE&TY=1&TO=" + LOBBY + "/Ann");
        waitMembers(1);
    }

    @Test
    public void nicknameChangeRenamesUserInRoom() throws Exception {
        enterLobby();
        keys(LEFT_SOFT, '3');                                  // 修改昵称
        enter("Tim", "确定");
        waitFor("new nickname", POLL, new Callable<Boolean>() {
            public Boolean call() {
                return session().conferenceMembers.size() == 1 && member(0).equals(LOBBY + "/Tim");
            }
        });
        assertEquals(LOBBY + "/Tim", session().currentConference.address);
    }

    @Test
    public void roomSettingsChooseWhichLinesShow() throws Exception {
        PeerClient ann = new PeerClient(server, "Ann", "13900000000").login();
        ann.send("&CMD=PRE&TY=0&TO=" + LOBBY + "/Ann");
        enterLobby();
        ann.send("&CMD=MSG&TO=" + LOBBY + "/Tom&TY=2&TXT=w1");
        // A whisper addressed to Tom is stored with isSelf.
        assertTrue(waitLine("w1").isSelf);
        keys(LEFT_SOFT, '4', '1');                             // 聊室设置, 关闭私聊显示
        ann.send("&CMD=MSG&TO=" + LOBBY + "/Tom&TY=2&TXT=w2");
        ann.send("&CMD=MSG&TO=" + LOBBY + "&TY=1&TXT=p1");
        waitLine("p1");
        // Once private display is off, the second whisper is dropped. System lines stay hidden
        // until turned on.
        assertEquals(null, line("w2"));
        assertEquals("system lines are hidden", null, line("Tom进入了聊天室"));
        keys(LEFT_SOFT, '4', '2');                             // 聊室设置, 开启系统消息
        ann.send("&CMD=PRE&TY=1&TO=" + LOBBY + "/Ann");
        // With system messages on, Ann's departure shows as a line marked isUnknown.
        assertTrue(waitLine("Ann离开了聊天室").isUnknown);
    }

    @Test
    public void backLeavesRoomAndOthersSeeIt() throws Exception {
        PeerClient ann = new PeerClient(server, "Ann", "13900000000").login();
        ann.send("&CMD=PRE&TY=0&TO=" + LOBBY + "/Ann");
        enterLobby();
        keys(RIGHT_SOFT);                                      // 返回
        assertState(7);
        // 返回 leaves the room, sends Ann a TY=1 presence from Tom, and clears conferenceMode.
        assertTrue(ann.await("CMD=PRE&TY=1&FROM=" + LOBBY + "/Tom", POLL));
        assertFalse(ImSession.conferenceMode);
        // RIGHT_SOFT goes back to the buddy list, and RIGHT opens the room list again.
        keys(RIGHT_SOFT, RIGHT);
        assertState(7);
    }
}
