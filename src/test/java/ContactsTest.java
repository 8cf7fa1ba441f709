/*
 * Tests the contact features with PeerClient objects that act as other users on the same server.
 * Peers send raw command strings and await strings the MIDlet sends them, while Tom, the MIDlet's
 * user, is driven through keys, menus and commands. Waits use POLL because the MIDlet sees a
 * peer's action only on a later poll. The helpers read canvas().displayItems, where a FriendEntry
 * is a group header, an Integer is an index into session().buddies, and a String is the notice row
 * at the top.
 */
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Friend requests, search, details, groups and the blacklist against the stand-in server. */
public class ContactsTest extends ClientTestBase {
    /**
     * Tom as a PeerClient. logIn creates it only when it is null, and friends() replaces it with
     * one that has also called login(). Its number and password are what the UI login types.
     */
    PeerClient tom;

    @Test
    public void addFriendByNumberThroughSearch() throws Exception {
        PeerClient bob = peer("Bob", 1);
        logIn();
        searchNumber(bob.number);
        // Searching by Bob's exact number yields a one-row result list in state 10.
        waitFor("bob found", POLL, results(1));
        menu("加为好友");
        waitCurrent(AddFriendForm.class);
        command("确定");
        assertEquals("请求已发送!", waitAlert());
        waitCurrent(MainCanvas.class);                          // after the alert's 2 s
        EmulatorHarness.softKey("SOFT1");                       // 菜单, as the window gives it
        waitFor("the menu", 5000, () -> canvas().menuOpen);
        keys(RIGHT_SOFT);
        // The request arrives at Bob as SUB with TY=0 from Tom.
        assertTrue(bob.await("CMD=SUB&TY=0&FROM=" + tom.jid(), POLL));
        keys(RIGHT_SOFT);
        // Bob's TY=1 reply puts him in the 好友 group and raises a notice containing 同意了你的验证请求!.
        bob.send("&CMD=SUB&TY=1&TO=" + tom.jid());
        waitGroup(bob, "好友");
        openNotice();
        assertTrue(noticeText().contains("同意了你的验证请求!"));
    }

    @Test
    public void incomingRequestsArePassedRejectedOrAddedBack() throws Exception {
        PeerClient bob = peer("Bob", 1), ann = peer("Ann", 2), dan = peer("Dan", 3);
        logIn();
        // NK carries the requester's nickname and TXT carries the message, which the notice shows
        // in brackets before the request line.
        bob.send("&CMD=SUB&TY=0&TO=" + tom.jid() + "&NK=X@1@&TXT=hi");
        openNotice();
        assertTrue(noticeText().contains("[hi]\n请求加你为好友"));
        command("查看详细资料");
        waitState(18, POLL);
        assertEquals(bob.jid(), canvas().profile.account);
        // Back from the profile (state 18) returns to the notice form, not the buddy list.
        keys(RIGHT_SOFT);
        waitCurrent(NotifyForm.class);
        command("通过验证");
        // Passing answers with SETLIST carrying SUB=2 and ASK=0. Rejecting, below, sends SUB=0
        // with ASK=0. Adding back sends SUB=2 plus Tom's own TY=0 request.
        assertTrue(bob.await("SETLIST&JID=" + tom.jid() + "&NK=Tom@1@&SUB=2&ASK=0", POLL));
        ann.send("&CMD=SUB&TY=0&TO=" + tom.jid() + "&NK=X@1@&TXT=hi");
        openNotice();
        command("拒绝验证");
        assertTrue(ann.await("SETLIST&JID=" + tom.jid() + "&NK=Tom@1@&SUB=0&ASK=0", POLL));
        dan.send("&CMD=SUB&TY=0&TO=" + tom.jid() + "&NK=X@1@&TXT=hi");
        openNotice();
        command("加为好友");
        waitCurrent(AddFriendForm.class);
        command("确定");
        assertTrue(dan.await("SETLIST&JID=" + tom.jid() + "&NK=Tom@1@&SUB=2", POLL));
        assertTrue(dan.await("CMD=SUB&TY=0&FROM=" + tom.jid(), POLL));
    }

    @Test
    public void requestPolicyAnswersByItself() throws Exception {
        PeerClient bob = peer("Bob", 1), ann = peer("Ann", 2);
        logIn();
        menu("设置", "系统设置");
        keys(SELECT, LEFT_SOFT);                                // 全部允许
        bob.send("&CMD=SUB&TY=0&TO=" + tom.jid() + "&NK=X@1@&TXT=hi");
        // With allow-all set, Bob's request is answered with SUB=2 and no notice.
        assertTrue(bob.await("SETLIST&JID=" + tom.jid() + "&NK=Tom@1@&SUB=2", POLL));
        menu("设置", "系统设置");
        keys(DOWN, DOWN, SELECT, LEFT_SOFT);                    // 全部拒绝
        ann.send("&CMD=SUB&TY=0&TO=" + tom.jid() + "&NK=X@1@&TXT=hi");
        assertTrue(ann.await("SETLIST&JID=" + tom.jid() + "&NK=Tom@1@&SUB=0&ASK=0", POLL));
        // Neither policy queues a notice, because both answer by themselves.
        assertEquals(0, session().pendingNotices.size());
    }

    @Test
    public void onlineUsersArePaged() throws Exception {
        for (int i = 1; i <= 15; i++) {
            peer("U" + i, i);
        }
        logIn();
        // The 2 key opens the online-user list (state 10) directly from the buddy list.
        keys('2');
        waitFor("page 1", POLL, results(15));
        assertState(10);
        menu("下一页");
        // The first page holds 15 rows, and the next page holds the single remaining row.
        waitFor("page 2", POLL, results(1));
        assertEquals(2, session().searchPage);
        menu("上一页");
        waitFor("page 1 again", POLL, results(15));
        keys(RIGHT_SOFT);
        menu("添加好友", "看谁在线");
        waitFor("online users from the menu", POLL, results(15));
    }

    @Test
    public void customSearchResultsOfferDetailsAddAndMessage() throws Exception {
        PeerClient ann = peer("Ann", 1);
        // Only Ann gets an age and a region, so the custom search below matches her and not Anna.
        ann.send("&CMD=SETVCARD&NK=Ann@2@&SX=0&AG=25&AD=北京&SC=1");
        peer("Anna", 2);                                        // no region: not found
        logIn();
        menu("添加好友", "自定义");
        keys(DOWN, SELECT);
        enter("an", "确定");
        keys(DOWN, SELECT);
        chooseRegion(3);                                        // 北京
        keys(DOWN, LEFT, LEFT, DOWN, LEFT, LEFT, LEFT, LEFT_SOFT);   // 女, 20-30
        waitState(10, POLL);
        // One match, as Anna has no region.
        assertEquals(1, session().contactList.size());
        Contact found = (Contact) session().contactList.elementAt(0);
        assertEquals("the row's age and region (key #)", "25,北京", found.age + "," + found.region);
        menu("查看详情");
        waitState(18, POLL);
        assertEquals(ann.jid(), canvas().profile.account);
        keys(RIGHT_SOFT);
        assertState(10);
        menu("发送消息");
        waitCurrent(MessageComposer.class).setString("hello");
        command("发送");
        assertTrue(ann.await("TXT=hello", POLL));
        menu("加为好友");
        waitCurrent(AddFriendForm.class);
        command("确定");
        assertTrue(ann.await("CMD=SUB&TY=0&FROM=" + tom.jid(), POLL));
        keys(RIGHT_SOFT);
        // TY=2 from Ann shows as a notice containing 拒绝你的验证请求!.
        ann.send("&CMD=SUB&TY=2&TO=" + tom.jid());
        openNotice();
        assertTrue(noticeText().contains("拒绝你的验证请求!"));
        command("返回");
        // No peer has number 99999, so the result list is empty. The paint then checks that an
        // empty list draws.
        searchNumber("99999");
        waitFor("empty result", POLL, results(0));
        paint();
    }

    @Test
    public void detailsOfAFriendAndBack() throws Exception {
        PeerClient bob = friends(1)[0];
        focus(bob);
        menu("好友管理", "查看详情");
        waitState(18, POLL);
        assertEquals(bob.jid(), canvas().profile.account);
        keys(RIGHT_SOFT);
        // Back from details of a friend returns to the buddy list (state 4).
        assertState(4);
    }

    @Test
    public void deleteFriend() throws Exception {
        PeerClient bob = friends(1)[0];
        focus(bob);
        menu("好友管理", "删除");
        // Delete asks for confirmation in state 16, and the left soft key confirms it.
        assertState(16);
        keys(LEFT_SOFT);
        waitFor("bob removed", POLL, () -> buddy(bob) == null);
        assertState(4);
    }

    @Test
    public void blacklistKeepsRequestsOutAndCanBeUndone() throws Exception {
        PeerClient[] p = friends(3);
        for (PeerClient f : new PeerClient[] {p[0], p[1]}) {
            focus(f);
            menu("好友管理", "到黑名单");
            // Each blacklist move asks for confirmation in state 17 and removes the buddy from the
            // list.
            assertState(17);
            keys(LEFT_SOFT);
            waitFor(f.number + " removed", POLL, () -> buddy(f) == null);
        }
        assertEquals(2, session().blockedBuddies.size());
        p[0].send("&CMD=SUB&TY=0&TO=" + tom.jid() + "&NK=X@1@&TXT=hi");
        p[2].send("&CMD=MSG&TO=" + tom.jid() + "&TY=0&TXT=later");     // arrives after the request
        // p[2]'s message is sent after p[0]'s request. Once it shows as unread, the request has
        // been handled, so the zero-notice check that follows is meaningful.
        waitFor("later message", POLL, () -> buddy(p[2]).unread > 0);
        assertEquals(0, session().pendingNotices.size());
        focusGroup("好友");
        menu("分组管理", "黑名单");
        assertState(15);
        // Deleting takes the focused blacklist entry and leaves p[1]. Adding p[1] as a friend then
        // takes it off the blacklist and sends it a request.
        menu("删除");
        assertEquals(1, session().blockedBuddies.size());
        menu("加为好友");
        waitCurrent(AddFriendForm.class);
        command("确定");
        assertEquals(0, session().blockedBuddies.size());
        assertTrue(p[1].await("CMD=SUB&TY=0&FROM=" + tom.jid(), POLL));
    }

    @Test
    public void moveRenameAndDeleteGroups() throws Exception {
        PeerClient[] p = friends(2);
        focus(p[0]);
        menu("好友管理", "移动");
        assertState(19);
        // State 19 is the move screen. A blank group name is refused, which is why state 19 still
        // holds after the first confirm.
        keys(DOWN, DOWN, SELECT, DOWN, SELECT);
        enter(" ", "确定");
        keys(LEFT_SOFT);
        assertState(19);
        keys(SELECT);
        enter("同学", "确定");
        keys(LEFT_SOFT);
        // A valid new name leads to the confirmation in state 20.
        assertState(20);
        keys(LEFT_SOFT);
        waitGroup(p[0], "同学");
        focus(p[1]);
        menu("好友管理", "移动");
        keys(DOWN);
        // RIGHT steps groupIndex through the groups until it reaches 同学. It loops without a bound
        // if 同学 is absent.
        while (!((FriendEntry) session().groups.elementAt(canvas().groupIndex)).name.equals("同学")) {
            keys(RIGHT);
        }
        keys(LEFT_SOFT, LEFT_SOFT);
        waitGroup(p[1], "同学");
        focusGroup("同学");
        menu("分组管理", "改名");
        waitCurrent(TextInputBox.class).setString("好友");
        command("确定");
        // Renaming to an existing group is refused with an alert. The next enter waits for the
        // text box to be current again.
        assertEquals("该分组已存在！", waitAlert());
        enter("同事", "确定");
        waitGroup(p[0], "同事");
        waitGroup(p[1], "同事");
        focusGroup("同事");
        menu("分组管理", "删除");
        assertState(21);
        keys(LEFT_SOFT);
        // Deleting the group also removes both of its members from the buddy list.
        waitFor("group emptied", POLL, () -> buddy(p[0]) == null && buddy(p[1]) == null);
    }

    // ------------------------------------------------------------------ helpers

    static void searchNumber(String number) throws Exception {
        menu("添加好友", "自定义");
        // The custom search form is state 22. Its first row takes the number.
        assertState(22);
        keys(SELECT);
        enter(number, "确定");
        keys(LEFT_SOFT);
    }

    PeerClient peer(String nick, int n) throws Exception {
        // Pads one-digit n with a zero, so n=5 gives 13900000005 and n=12 gives 13900000012, both
        // eleven digits.
        return new PeerClient(server, nick, "139000000" + (n < 10 ? "0" : "") + n).login();
    }

    /** Tom, the MIDlet's user: registered and logged in over the wire, then through the UI. */
    void logIn() throws Exception {
        if (tom == null) {
            tom = new PeerClient(server, "Tom", "13800000000");
        }
        login(tom.number, tom.password);
    }

    /** n peers that are Tom's friends both ways, all online; Tom then logs in. */
    PeerClient[] friends(int n) throws Exception {
        tom = new PeerClient(server, "Tom", "13800000000").login();
        PeerClient[] p = new PeerClient[n];
        for (int i = 0; i < n; i++) {
            p[i] = peer("F" + i, i);
            // Four SUB commands make the friendship both ways: Tom asks, the peer accepts, the
            // peer asks, and Tom accepts.
            tom.send("&CMD=SUB&TY=0&TO=" + p[i].jid());
            p[i].send("&CMD=SUB&TY=1&TO=" + tom.jid());
            p[i].send("&CMD=SUB&TY=0&TO=" + tom.jid());
            tom.send("&CMD=SUB&TY=1&TO=" + p[i].jid());
        }
        logIn();
        for (PeerClient friend : p) {
            // Waits until each friend is both listed and shown online (presence above zero).
            waitFor(friend.number + " online", POLL, () -> buddy(friend) != null && buddy(friend).presence > 0);
        }
        return p;
    }

    static Callable<Boolean> results(final int n) {
        // contactList is checked for null first, since it can be unset before the first result
        // arrives.
        return () -> canvas().state == 10 && session().contactList != null && session().contactList.size() == n;
    }

    static void waitGroup(final PeerClient p, final String group) throws Exception {
        waitFor(p.number + " in " + group, POLL, () -> buddy(p) != null && group.equals(buddy(p).group));
    }

    /** Waits for the 系统消息 row at the top of the buddy list and opens it. */
    static void openNotice() throws Exception {
        waitFor("notice row", POLL, () -> canvas().displayItems.size() > 0
                && canvas().displayItems.elementAt(0) instanceof String);
        // The notice is a String row that the canvas keeps first. The 3 key (also used by
        // focusGroup before stepping) and SELECT open it.
        keys('3', SELECT);
        waitCurrent(NotifyForm.class);
    }

    static String noticeText() throws Exception {
        NotifyForm form = waitCurrent(NotifyForm.class);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Each item is cast to StringItem, and their texts are joined with no separator.
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Moves the cursor onto the contact's row, opening its group first. */
    static void focus(PeerClient p) throws Exception {
        waitFor(p.number + " listed", POLL, () -> buddy(p) != null);
        focusGroup(buddy(p).group);
        // A collapsed group is expanded first, so its buddy rows appear for stepTo.
        if (!((FriendEntry) row()).expanded) {
            keys(SELECT);
        }
        // Matches by identity between the row's index into buddies and the buddy held for p.
        stepTo(row -> row instanceof Integer && session().buddies.elementAt((Integer) row) == buddy(p));
    }

    static void focusGroup(String name) throws Exception {
        Predicate<Object> group = row -> row instanceof FriendEntry && ((FriendEntry) row).name.equals(name);
        waitFor("group " + name, POLL, () -> canvas().displayItems.stream().anyMatch(group));
        keys('3');
        stepTo(group);
    }

    static Object row() {
        // The row under the cursor is the page's first row plus the cursor's offset within the
        // page.
        return canvas().displayItems.elementAt(canvas().pageStart + canvas().scrollOffset);
    }

    static void stepTo(Predicate<Object> match) {
        for (int n = 0; !match.test(row()); n++) {
            // Gives up after 30 DOWN presses, so a missing row fails the test instead of looping
            // forever.
            if (n == 30) {
                throw new AssertionError("no such row");
            }
            keys(DOWN);
        }
    }

}
