import java.util.concurrent.Callable;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** System settings, the personal profile with its avatar picker, and the own status. */
public class SettingsTest extends ClientTestBase {

    @Test
    public void systemSettingsAreStoredAndShownAfterRestart() throws Exception {
        String[] me = register("Tom", "13800000001");
        login(me[0], me[1]);
        menu("设置", "系统设置");
        assertState(12);
        MainCanvas c = canvas();
        // A new account starts at permission mode 1, which the message names 每次提醒; the key presses
        // below then change every option.
        assertEquals("每次提醒 by default", 1, c.permissionMode);
        keys(SELECT);                                   // 全部允许
        keys(DOWN, DOWN, DOWN, SELECT);                 // 保存聊天记录 on
        keys(DOWN, SELECT);                             // message sound off
        keys(DOWN, SELECT);                             // 自动更新主题 off
        keys(DOWN, SELECT);                             // auto-reply on
        keys(DOWN, SELECT);
        enter("我不在", "确定");
        keys(LEFT_SOFT);                                // 确定
        assertState(4);

        // The same values are expected after a restart and a new login, so they must be stored
        // outside the running MIDlet instance.
        restartMidlet();
        login(me[0], me[1]);
        menu("设置", "系统设置");
        c = canvas();
        assertEquals(0, c.permissionMode);
        assertTrue(c.saveHistory);
        assertFalse(c.messageSound);
        assertFalse(c.autoUpdateTheme);
        assertTrue(c.autoReply);
        assertEquals("我不在", c.autoReplyText.toString());

        // The stored values are checked again after these toggles, so leaving with 返回 must keep
        // none of them.
        keys(DOWN, DOWN, SELECT, DOWN, SELECT, DOWN, SELECT, RIGHT_SOFT);   // 返回 drops the changes
        assertState(4);
        menu("设置", "系统设置");
        assertEquals(0, canvas().permissionMode);
        assertTrue(canvas().saveHistory);
        assertFalse(canvas().messageSound);
    }

    @Test
    public void profileIsSentAndComesBackAsOwnCard() throws Exception {
        String[] me = register("Tom", "13800000001");
        PeerClient peer = new PeerClient(server, "Ann", "13800000002").login();
        login(me[0], me[1]);
        menu("设置", "个人设置");
        assertState(13);
        assertEquals("Tom", canvas().nicknameInput.toString());
        // The picker's focus index counts from 0, so the face shown is the index plus 1: the index
        // starts at 0, RIGHT makes it 1, DOWN adds 5 to make 6, and LEFT brings it back to 5.
        keys(SELECT);                                   // the avatar picker, on the current one
        assertState(14);
        assertEquals(0, canvas().formFocus);
        keys(RIGHT, DOWN, LEFT);                        // +1, +5, -1
        assertEquals(5, canvas().formFocus);
        keys(LEFT_SOFT);
        assertState(13);
        keys(DOWN, SELECT);
        enter("Jerry", "确定");
        keys(DOWN, SELECT);                             // sex: 女 -> 男
        keys(DOWN, SELECT);
        enter("30", "确定");
        keys(DOWN, SELECT);
        enter("qq123", "确定");
        keys(DOWN, SELECT);
        chooseRegion(3);                                // 北京
        keys(LEFT_SOFT);
        assertState(4);
        // The own card only changes when it comes back through the session, so the test polls for
        // it; focus 5 gives face 6 in the nick@face@ form, hence "Jerry@6@".
        waitFor("own card", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return "Jerry@6@".equals(BBTMIDlet.instance.session.selfCard.nickname);
            }
        });
        assertEquals("6", BBTMIDlet.instance.session.selfCard.getAvatar());
        // The peer asks for Tom's card and must see every edited field: SX=1 is the 男 chosen
        // above, and AD is the region picked by index 3.
        peer.send("&CMD=VCARD&JID=" + me[0] + "@" + StandInServer.DOMAIN);
        assertTrue(peer.events.toString(), peer.await("NK=Jerry@6@&SX=1&AG=30&AD=北京&SC=qq123", 5000));
    }

    /** Logs in a new user with a peer who sees them: 全部允许 answers the peer's request. */
    PeerClient loginSeenByPeer(String[] me) throws Exception {
        PeerClient peer = new PeerClient(server, "Ann", "13800000002").login();
        login(me[0], me[1]);
        menu("设置", "系统设置");
        // Choosing 全部允许 and saving lets the peer's request below be granted without a prompt; the
        // awaited PRE from Tom shows it was granted.
        keys(SELECT, LEFT_SOFT);                        // 全部允许
        peer.send("&CMD=SUB&TY=0&TO=" + me[0] + "@" + StandInServer.DOMAIN + "&NK=Ann@1@&TXT=hi");
        assertTrue(peer.await("CMD=PRE&TY=0&FROM=" + me[0], POLL));
        return peer;
    }

    @Test
    public void myStatusIsSentShownAndSeenByPeers() throws Exception {
        String[] me = register("Tom", "13800000001");
        PeerClient peer = loginSeenByPeer(me);
        // Each row holds the 我的状态 menu label, the status name the server stores, the header badge
        // value and the text the peer must receive; 隐身 reaches the peer as TY=1, the same as going
        // offline, and 在线 ends with the client's resource.
        String[][] steps = {{"忙碌", "dnd", "2", "&SH=dnd#"}, {"离开", "away", "3", "&SH=away#"},
                {"隐身", "invisible", "4", "CMD=PRE&TY=1&FROM=" + me[0] + "@bbt.local#"},
                {"在线", "online", "1", "/BBTJ2ME#"}};
        for (String[] step : steps) {
            // The peer's log is cleared first, so await can only match the event for this step.
            peer.events.setLength(0);
            menu("我的状态", step[0]);
            assertFalse(canvas().menuOpen);
            assertEquals("header badge", Short.parseShort(step[2]), BBTMIDlet.instance.session.presenceStatus);
            assertTrue(step[0] + ": " + peer.events, peer.await(step[3], 5000));
            assertEquals(step[1], server.presence(me[0]));
        }
    }

    @Test
    public void helpListsKeysThatWorkOnTheBuddyList() throws Exception {
        // Before login the start menu is showing, and two DOWNs reach 帮助.
        keys(DOWN, DOWN, SELECT);
        String help = ((StringItem) waitCurrent(HelpForm.class).get(0)).getText();
        assertTrue(help.contains("数字0键为提示音开关"));
        assertTrue(help.contains("按数字8键开启/关闭自动回复"));
        assertTrue(help.contains("按对应的数字可直接激活对应菜单项"));
        command("返回");
        waitCurrent(MainCanvas.class);
        keys(UP, UP);                                   // back from 帮助 to 登录
        String[] me = register("Tom", "13800000001");
        login(me[0], me[1]);

        // Both shortcuts are checked again at the end: the sound must read off and auto-reply on
        // in 系统设置.
        keys('0');
        assertEquals("消息提示音已关闭!", waitAlert());
        keys('8');
        assertEquals("自动回复已开启!", waitAlert());
        keys(LEFT_SOFT, '1');                           // 1.我的状态 opens its submenu
        assertEquals("在线", canvas().getFocusedItem().name);
        keys(LEFT);                                     // and Left closes it again
        assertEquals("我的状态", canvas().getFocusedItem().name);
        // The cursor walks down until it reaches 设置, so the test does not depend on where 设置 sits
        // in the menu.
        while (!"设置".equals(canvas().getFocusedItem().name)) {
            keys(DOWN);
        }
        keys(RIGHT, '3');                               // Right opens 设置, 3 picks 系统设置
        assertState(12);
        assertFalse(canvas().messageSound);
        assertTrue(canvas().autoReply);
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        String[] me = register("Tom", "13800000001");
        PeerClient peer = new PeerClient(server, "Ann", "13800000002").login();
        login(me[0], me[1]);
        menu("设置", "系统设置");
        keys(DOWN, DOWN, SELECT);                       // 全部拒绝
        keys(DOWN, SELECT);                             // 保存聊天记录 on
        keys(DOWN, DOWN, DOWN, SELECT);                 // auto-reply on
        keys(DOWN, SELECT);
        enter("我不在", "确定");
        keys(LEFT_SOFT);
        String jid = me[0] + "@" + StandInServer.DOMAIN;
        // With 全部拒绝 the request is refused at once: the peer gets Tom's roster item back with
        // SUB=0 and ASK=0.
        peer.send("&CMD=SUB&TY=0&TO=" + jid + "&NK=Ann@1@&TXT=hi");
        assertTrue("refused", peer.await("JID=" + jid + "&NK=Tom@1@&SUB=0&ASK=0", POLL));
        // Auto-reply answers the peer's message with the text saved above.
        peer.send("&CMD=MSG&TO=" + jid + "&TY=0&TXT=hello");
        assertTrue("auto-reply", peer.await("TXT=我不在", POLL));

        restartMidlet();                                // the kept chat log comes back
        login(me[0], me[1]);
        // Only the end of the text is compared, so anything the client puts in front of the
        // message text does not matter.
        Message kept = (Message) BBTMIDlet.instance.session.chatLog.elementAt(0);
        assertTrue(kept.text, kept.text.endsWith("hello"));
    }

    @Test
    public void emptyOrIllegalNicknameIsRefused() throws Exception {
        String[] me = register("Tom", "13800000001");
        login(me[0], me[1]);
        menu("设置", "个人设置");
        keys(DOWN, SELECT);
        enter("  ", "确定");
        keys(LEFT_SOFT);
        assertEquals("昵称不能为空！", waitAlert());
        waitCurrent(MainCanvas.class);
        assertState(13);
        keys(SELECT);
        enter("Tom¥", "确定");
        keys(LEFT_SOFT);
        assertEquals("有非法字符输入！", waitAlert());
        waitCurrent(MainCanvas.class);
        assertState(13);
        assertEquals("Tom@1@", BBTMIDlet.instance.session.selfCard.nickname);
    }
}
