/*
 * Paints the screens of a chat client on a full-screen canvas: the room conversation list, the
 * member list, an emoticon picker, a message composer, a login progress screen and a paged user
 * list. It also rebuilds displayItems for the contact-group screens and for message filtering. The
 * list painters share one paging scheme: pageStart is the index of the first visible row and
 * scrollOffset is the highlighted row within the page. Each painter corrects both against its own
 * data Vector before drawing. Every screen draws its content over one region of backgroundImage,
 * then draws a second region of the same image as a frame, then the header, soft-key labels and a
 * centred white title. Because of that order, the frame covers anything that spills outside the
 * list area.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
    private static final short RESERVED_STATE = 29;
    public short menuCursor = 0;
    /**
     * Screen selector: rebuildDisplayList acts only for values 4 to 6, and applyFilter switches it
     * to 31.
     */
    public short state = 0;
    /**
     * Focus within a dialog: the emoticon picker clamps it to 0..11 and the composer clamps it to
     * 0..1.
     */
    public short focusIndex2 = 0;
    public boolean showOffline = true;
    /**
     * When true, paintUserList shows each user's detailed fields instead of the display label.
     */
    public boolean busy = false;
    public int screenWidth;
    public int screenHeight;
    /**
     * Number of rows on one page. The list painters clamp pageStart and scrollOffset against it,
     * so it must be set before any list is painted.
     */
    public int pageSize;

    /**
     * Vertical pitch of list rows; row n of a page starts at listTop + n * rowHeight, so row 2 is
     * at 35 + 56 = 91.
     */
    public int rowHeight = 28;
    public int listTop = 35;
    /**
     * Highlighted row relative to pageStart. It may briefly be pageSize or -1; the painters then
     * turn it into a one-row page shift.
     */
    public int scrollOffset = 0;
    public int pageStart = 0;
    public int footerY = 58;
    public int iconMargin = 18;

    public TreeNode formMain;
    public TreeNode chatForm;
    public TreeNode cancelItem;
    public TreeNode groupItem;
    public TreeNode chooseItem;
    public TreeNode emojiForm;
    public TreeNode detailPanel;

    public Font font;
    public Image iconSheet;
    public Image backgroundImage;
    public StringBuffer inputBuffer;
    public StringBuffer detailBuffer;
    public StringBuffer regionText;

    public String confirmLabel = "确定";
    public String backLabel = "返回";
    public String cancelLabel = "取消";

    /**
     * Lines listed under the progress bar on the loading screen, one per font height.
     */
    public Vector errorLog = new Vector();
    /**
     * paintLoading uses this as the progress bar width in pixels.
     */
    public short menuIndex = 0;
    public String menuLabel = "菜单";
    public String exitLabel = "退出";
    /**
     * Mixed list: a String header, FriendEntry groups, and Integer indexes into the contacts or
     * messages Vector, depending on which method filled it.
     */
    public Vector displayItems;
    public Controller controller;
    /**
     * Horizontal scroll distance of the selected conversation row; it grows by 6 pixels on every
     * repaint while that row is wider than the clip.
     */
    public int chatIndex = 0;
    /**
     * Target of the composer; an empty resource means the message goes to the whole room.
     */
    public Jid currentChat;
    public StringBuffer draftText;
    /**
     * Composer whisper checkbox; when true the box is filled.
     */
    public boolean busy2 = false;
    /**
     * Emoticon index shown in the composer; a negative value shows none.
     */
    public short lastIndex = -1;
    public static int highlightColor;

    /**
     * Two passes run per conversation: the first adds up the pixel width of its prefix and lines,
     * and the second draws them. The measured width decides whether the selected row scrolls.
     * Lines mix String text and Integer emoticon indexes, and each emoticon takes 24 pixels.
     */
    public void paintMessages(Graphics g) {
        drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        // Moving the cursor past the last visible row advances the page by one and keeps the
        // cursor on the last row; moving above row 0 pulls the page back. With pageSize 5 and
        // scrollOffset 5, pageStart grows by 1 and scrollOffset becomes 4.
        if (scrollOffset > pageSize - 1) {
            pageStart++;
            scrollOffset = pageSize - 1;
        } else if (scrollOffset < 0) {
            pageStart--;
            scrollOffset = 0;
        }
        int k = 0;
        Vector arrayLists = BBTMIDlet.instance.config.conversations;
        int k1 = arrayLists.size();
        // Pulls pageStart back until a full page of entries remains after it. With 3 entries and
        // pageSize 5 this walks down to -2, which the next check raises to 0.
        while (k1 - pageStart < pageSize)
            pageStart--;
        if (pageStart <= 0)
            pageStart = 0;
        // Keeps the cursor inside the list. On an empty list scrollOffset becomes -1, and the
        // highlight below is skipped.
        if (pageStart + scrollOffset > k1 - 1)
            scrollOffset = k1 - 1;

        if (scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);
        }

        g.setFont(font);
        g.setColor(0x000000);
        // Absolute index of the highlighted conversation, compared against i1 to find the row that
        // may scroll.
        int cursor = pageStart + scrollOffset;
        // Limits text to a band 16 pixels in from each side, so a scrolled row is cut at those
        // edges.
        g.setClip(16, 0, screenWidth - 32, screenHeight);
        int y = 0;
        int i1 = pageStart;
        StringBuffer buffer;
        for (int j1 = Math.min(arrayLists.size(), pageStart + pageSize); i1 < j1; i1++,y++)
        {
            int x = 18;
            Conversation con = (Conversation)arrayLists.elementAt(i1);
            g.setColor(0x000000);
            int w = 0;
            // The buffer is filled only for the two whisper forms; unknown entries get no prefix,
            // and normal entries are measured piece by piece.
            buffer = new StringBuffer();
            if(!con.isUnknown)
            {
                if(con.isToOnly){
                    buffer.append("你悄悄对");
                    buffer.append(con.recipient);
                    buffer.append(":");
                    w += g.getFont().stringWidth(buffer.toString());
                }
                else if(con.isSelf)
                {
                    buffer.append("" + con.sender + "悄悄对你:");
                    w += g.getFont().stringWidth(buffer.toString());
                }
                else
                {
                    if (con.sender != null) {
                        w += g.getFont().stringWidth(con.sender);
                    }

                    if (con.recipient != null) {
                        w += g.getFont().stringWidth("对");
                        w += g.getFont().stringWidth(con.recipient);
                    }

                    w += g.getFont().stringWidth(":");
                }
            }

            for (int y2 = 0, j2 = con.lines.size(); y2 < j2; y2++)
            {
                Object object = con.lines.elementAt(y2);
                if(object instanceof String)
                {
                    w += g.getFont().stringWidth((String)object);
                }
                else if(object instanceof Integer)
                {
                    w += 24;
                }
            }

            // the selected row scrolls sideways when it is wider than the clip
            if(i1 == cursor)
            {
                // Each repaint moves the row 6 pixels further left. Once it has fully passed the
                // left edge (x + w <= 0), chatIndex becomes minus the clip width so that the row
                // re-enters from the right. With a clip width of 144, chatIndex becomes -144; the
                // next paint adds 6 to get -138, so x = 18 + 138 = 156.
                if(w > g.getClipWidth())
                {
                    chatIndex += 6;
                    x = x - chatIndex;
                    if(x + w <= 0)
                        chatIndex = -g.getClipWidth();
                }
            }
            else
            {
                // Rows that are not selected always start at x = 18, whatever chatIndex holds.
                x = 18;
            }

            // The prefix is drawn with the same null checks used when measuring, so the drawn
            // width matches w. Unknown entries only change the text colour and draw no prefix.
            if(con.isUnknown)
                g.setColor(0xFF6C00);
            else if(con.isToOnly)
            {
                g.setColor(0x20CB05);
                g.drawString(buffer.toString(), x, listTop + y * rowHeight + 5, 20);
                x += g.getFont().stringWidth(buffer.toString());
                buffer = null;
            }
            else if(con.isSelf)
            {
                g.setColor(0x20CB05);
                g.drawString(buffer.toString(), x, listTop + y * rowHeight + 5, 20);
                x += g.getFont().stringWidth(buffer.toString());
                buffer = null;
            }
            else
            {
                if (con.sender != null) {
                    g.setColor(0xFF00E4);
                    g.drawString(con.sender, x, listTop + y * rowHeight + 5, 20);
                    x += g.getFont().stringWidth(con.sender);
                }
                if (con.recipient != null) {
                    g.setColor(0x6E6D7B);
                    g.drawString("对", x, listTop + y * rowHeight + 5, 20);
                    x += g.getFont().stringWidth("对");
                    g.setColor(0xFF00E4);
                    g.drawString(con.recipient, x, listTop + y * rowHeight + 5, 20);
                    x += g.getFont().stringWidth(con.recipient);
                }
                g.setColor(0x6E6D7B);
                g.drawString(":", x, listTop + y * rowHeight + 5, 20);
                x += g.getFont().stringWidth(":");
            }


            for(int y2 = 0, j2 = con.lines.size(); y2 < j2; y2++)
            {
                Object object = con.lines.elementAt(y2);
                if(object instanceof String)
                {
                    // Line text is drawn 2 pixels below the row top, while prefixes are drawn 5
                    // pixels below.
                    g.drawString((String)object, x, listTop + y * rowHeight + 2, 20);
                    x += g.getFont().stringWidth((String)object);
                }
                else if(object instanceof Integer)
                {
                    // The emoticon index offsets the source 24 pixels per step along iconSheet,
                    // using the same cells as the picker's indexes 0 to 11.
                    drawImageRegion(g, iconSheet, x, listTop + y * rowHeight + 1, 24 * ((Integer)object).intValue(), 48, 24, 24);
                    x += 24;
                }
            }
        }

        // The full clip is restored so the frame, header and soft-key labels can draw across the
        // whole screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);

        paintHeader(g);
        g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, 20);
        
        drawImageRegion(g, backgroundImage, 123, 184, 176, 277, 14, 16);
        drawImageRegion(g, backgroundImage, 126, 187, 248, 281, 9, 9);
        
        drawImageRegion(g, backgroundImage, 38, 184, 176, 277, 14, 16);
        drawImageRegion(g, backgroundImage, 40, 187, 264, 281, 9, 9);
        
        drawImageRegion(g, iconSheet, (screenWidth - 67) / 2, screenHeight - 22 - 4, 0, 96, 67, 22);
        // Names longer than 4 characters are cut to 3 plus an ellipsis ("abcdef" shows as "abc…");
        // a name of exactly 4 characters is shown whole.
        String s = BBTMIDlet.instance.config.selfJid.getUsername();
        if(s.length() > 4)
            s = s.substring(0, 3) + "…";
        g.setColor(0xFFFFFF);
        g.drawString(s, (screenWidth - g.getFont().stringWidth(s)) / 2, 188, 20);
        s = null;
    }

    /**
     * Lists config.jids using the same paging rules as paintMessages. Each row reads
     * resource(username of name), and a role tag comes from parsing the member's unread field as a
     * number.
     */
    public void paintMembers(Graphics g) {
        StringBuffer stringBuffer;
        drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        if (scrollOffset > pageSize - 1) {
            pageStart++;
            scrollOffset = pageSize - 1;
        } else if (scrollOffset < 0) {
            pageStart--;
            scrollOffset = 0;
        }
        int unused = 0;
        Vector arrayList = BBTMIDlet.instance.config.jids;
        int totalSize = arrayList.size();
        while (totalSize - pageStart < pageSize)
            pageStart--;
        if (pageStart <= 0) {
            pageStart = 0;
        }
        if (pageStart + scrollOffset > totalSize - 1) {
            scrollOffset = totalSize - 1;
        }
        if (scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);
        }

        g.setFont(font);
        g.setColor(0x000000);
        int offset = 0;
        for (int k3 = pageStart, len = Math.min(arrayList.size(), pageStart + pageSize);
             k3 < len; k3++, offset++) {

            Jid member = (Jid) arrayList.elementAt(k3);
            stringBuffer = new StringBuffer();
            stringBuffer.append(member.getResource());
            stringBuffer.append("(");
            stringBuffer.append(new Contact(member.name).getUsername());
            stringBuffer.append(")");
            try
            {
                // A value of 1 or 2 adds a tag and a colour, and any other number draws black. If
                // the text is not numeric, the exception is printed and the colour left by the
                // previous row stays in effect.
                int i = Integer.parseInt(member.unread);
                if(i == 1)
                {
                    stringBuffer.append("[房主]");
                    g.setColor(0xBB00E3);
                }
                else if(i == 2)
                {
                    stringBuffer.append("[管理员]");
                    g.setColor(0x029C18);
                }
                else
                {
                    g.setColor(0x000000);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            
            // The member whose name starts with the own selfName is recoloured, overriding any
            // role colour.
            if(member.name.indexOf(BBTMIDlet.instance.config.selfName) == 0)
                g.setColor(0xFF6C00);
            g.drawString(stringBuffer.toString(), 20, listTop + offset * rowHeight + 5, 20);
            stringBuffer = null;
        }

        drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        paintHeader(g);
        g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(exitLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, 20);
        drawImageRegion(g, backgroundImage, 38, 184, 176, 277, 14, 16);
        drawImageRegion(g, backgroundImage, 40, 187, 264, 281, 9, 9);
        drawImageRegion(g, iconSheet, (screenWidth - 67) / 2, screenHeight - 22 - 4, 0, 96, 67, 22);

        // The title shows the total member count, not just the visible page.
        String item = "聊室成员(" + arrayList.size() + ")";
        g.setColor(0xFFFFFF);
        g.drawString(item, (screenWidth - g.getFont().stringWidth(item)) / 2, 188, 20);
        item = null;
    }

    /**
     * A fixed grid of 12 emoticons; focusIndex2 is clamped into 0..11 before drawing.
     */
    public void paintEmojiPicker(Graphics g) {
        if(focusIndex2 < 0)
            focusIndex2 = 0;
        if(focusIndex2 > 11)
            focusIndex2 = 11;

        drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(confirmLabel, 8, screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, 20);
        paintHeader(g);
        String item = "表情选择";
        g.setColor(0xFFFFFF);
        g.drawString(item, (screenWidth - g.getFont().stringWidth(item)) / 2, 188, 20);
        item = null;
        int left = 16;
        int top = 40;
        int column = 0;
        g.setColor(0x489AEE);
        // 12 emoticons, five per row
        for(int i = 0; i < 12; i++)
        {
            // Columns are 28 pixels apart and rows are 30 pixels apart. Index 5 opens the second
            // row at top 70, so the rows hold 5, 5 and 2 icons.
            if(column >= 5)
            {
                column = 0;
                left = 16;
                top += 30;
            }
            int x = left + column * 28;
            drawImageRegion(g, iconSheet, x, top, i * 24, 48, 24, 24);
            if(focusIndex2 == i)
                g.drawRect(x - 1, top - 1, 25, 25);
            column++;
        }

    }

    /**
     * Focus 0 is the content box and focus 1 is the whisper checkbox. The checkbox exists only
     * when currentChat has a resource.
     */
    public void paintComposer(Graphics g) {
        boolean noRefipert = false;
        // An empty resource means the message goes to everyone. The target is then shown as "大家",
        // the checkbox is hidden, and focus is forced to the content box.
        if(currentChat.getResource().length() == 0)
            noRefipert = true;
        if(focusIndex2 < 0)
            focusIndex2 = 0;
        if(noRefipert != false)
            focusIndex2 = 0;
        else if(focusIndex2 > 1)
            focusIndex2 = 1;
        drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(confirmLabel, 8, screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, 20);
        paintHeader(g);
        String item = "发言";
        g.setColor(0xFFFFFF);
        g.drawString(item, (screenWidth - g.getFont().stringWidth(item)) / 2, 188, 20);
        item = null;
        g.setColor(0x000000);
        g.drawString("内容:", 20, 35, 20);
        g.drawRect(20, 55, 120, 18);
        g.drawString("发往:", 20, 80, 20);
        if(noRefipert != false)
            g.drawString("大家", 20 + 35, 80, 20);
        else
            g.drawString(currentChat.getResource(), 20 + 35, 80, 20);
        if(noRefipert == false)
        {
            g.drawString("悄悄话", 20 + 15, 105, 20);
            g.drawRect(20, 107, 10 - 2, 10 - 2);
            if(busy2)
            {
                g.setColor(0xFF00EB);
                g.fillRect(21, 108, 7, 7);
            }
        }
        g.setColor(0x000000);
        // The focused control gets an outer frame; the content box is also filled with the focus
        // colour.
        switch(focusIndex2)
        {
        case 0:
            g.drawRect(19, 54, 122, 20);
            g.setColor(0x489AEE);
            g.fillRect(21, 56, 119, 17);
            break;

        case 1:
            g.drawRect(19, 106, 11 - 1, 11 - 1);
            break;
        }
        g.setColor(0x000000);
        // A draft wider than 100 pixels is cut to its first 9 characters plus "...". A wide draft
        // shorter than 9 characters is drawn whole.
        if(g.getFont().stringWidth(draftText.toString()) > 100 && draftText.length() >= 9)
            g.drawString(draftText.toString().substring(0, 9) + "...", 22, 57, 20);
        else
            g.drawString(draftText.toString(), 22, 57, 20);
        // The chosen emoticon is drawn beside the whisper checkbox, using the same 24-pixel cell
        // offset as the picker.
        if(lastIndex >= 0)
            drawImageRegion(g, iconSheet, 50, 103, lastIndex * 24, 48, 24, 24);
    }

    /**
     * Login waiting screen. Each repaint widens the bar by 3 pixels, and the bar starts over once
     * it reaches the 120-pixel box width.
     */
    public void paintLoading(Graphics g) {
        drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        g.setFont(font);
        int left = (screenWidth - 120) / 2;
        
        g.drawString("登录中，请等待…", left, 40, 20);
        g.drawRect(left, 60, 120, 18);
        // progress bar wraps around when full
        if(menuIndex >= 120)
            menuIndex = 0;
        g.setColor(highlightColor);
        g.fillRect(left + 1, 61, menuIndex, 17);
        menuIndex += 3;
        g.setColor(0x000000);
        if(errorLog != null)
        {
            for(short s = 0; s < errorLog.size(); s++)
            {
                String s2 = (String)errorLog.elementAt(s);
                g.drawString(s2, left, 80 + s * g.getFont().getHeight() + 2, 20);
            }

        }
        g.drawString(cancelLabel, screenWidth - g.getFont().stringWidth(cancelLabel) - 8, screenHeight - g.getFont().getHeight() - 8, 20);
    }

    /**
     * Refills displayItems for the contact-group screens. States outside 4..6 return before the
     * list is cleared, so the previous content stays. Being synchronized, it cannot run at the
     * same time as applyFilter on this canvas.
     */
    public synchronized void rebuildDisplayList() {
        if(state < 4 || state > 6) {
            return;
        }
        Vector vecFriends = BBTMIDlet.instance.config.friendList;
        Vector vecContacts = BBTMIDlet.instance.config.contacts;
        displayItems.removeAllElements();
        int j = vecFriends.size();

        // Only state 4 starts with a system message line, which shows the count when there is more
        // than one: 3 messages give "(3)系统消息".
        if(state == 4){
            int minecount = BBTMIDlet.instance.config.systemMessages.size();
            if(minecount > 0){
                if (minecount > 1) {
                    displayItems.addElement(new String(
                        "(" + minecount + ")系统消息"));
                }
                else{
                    displayItems.addElement(new String("系统消息"));
                }
            }
        }
        for(int k = 0; k < j; k++) {
            int matchCount = 0;
            FriendEntry group = (FriendEntry) vecFriends.elementAt(k);
            // State 4 skips groups whose account equals either of the two literal account names.
            // States 5 and 6 each keep only the group with one of them. compareTo == 0 means exact
            // string equality.
            if(state == 4 && (group.account.compareTo("QQ") == 0 || group.account.compareTo("MSN") == 0)) {
                continue;
            }
            if(state == 5 && group.account.compareTo("QQ") != 0) {
                continue;
            }
            if(state == 6 && group.account.compareTo("MSN") != 0) {
                continue;
            }
            int j1 = 0;
            int k1 = vecContacts.size();
            Vector onlineContacts = new Vector();
            Vector groupedContacts = new Vector();
            Vector offlineContacts = new Vector();
            // A contact belongs to the group when its alias equals group.account exactly.
            // Bare-domain contacts with a positive serviceKind are never listed.
            for(int l1 = 0; l1 < k1; l1++) {
                Contact contact = (Contact) vecContacts.elementAt(l1);
                String s1 = contact.alias;
                if(contact.isBareDomain() && contact.serviceKind > 0) {
                    continue;
                }
                if(s1.compareTo(group.account) != 0) {
                    continue;
                }
                // Contacts are sorted into three buckets: pending, then groupId > 0, then the
                // rest. j1 counts groupId > 0 in the first two buckets, and matchCount counts all
                // three.
                if(contact.pending) {
                    onlineContacts.addElement(new Integer(l1));
                    matchCount++;
                    if(contact.groupId > 0) {
                        j1++;
                    }
                } else if(contact.groupId > 0) {
                    groupedContacts.addElement(new Integer(l1));
                    j1++;
                    matchCount++;
                } else {
                    offlineContacts.addElement(new Integer(l1));
                    matchCount++;
                }
            }
            if(onlineContacts.size() > 0) {
                group.online = true;
            } else {
                group.online = false;
            }
            // These fields are overwritten with counts. With 2 pending contacts (one with groupId
            // > 0), 1 grouped and 3 others, unread becomes 2 and groupId becomes 6.
            group.unread = j1;
            group.groupId = matchCount;
            displayItems.addElement(group);
            // Only a selected group is expanded, with its contacts added in bucket order as
            // Integer indexes into contacts. The third bucket appears only when showOffline is
            // true.
            if(group.selected) {
                for(int m1 = 0; m1 < onlineContacts.size(); m1++) {
                    displayItems.addElement(onlineContacts.elementAt(m1));
                }

                onlineContacts = null;
                for(int m1 = 0; m1 < groupedContacts.size(); m1++) {
                    displayItems.addElement(groupedContacts.elementAt(m1));
                }

                groupedContacts = null;
                if(showOffline) {
                    for(int m1 = 0; m1 < offlineContacts.size(); m1++) {
                        displayItems.addElement(offlineContacts.elementAt(m1));
                    }

                    offlineContacts = null;
                }
            }
        }

    }

    /**
     * Collects Integer indexes of config.messages from the last element to the first, keeping
     * every message when contact is null. With 4 messages and no contact the result is 3, 2, 1, 0.
     * Afterwards the screen switches to state 31 with the page and cursor reset to the top.
     */
    public synchronized void applyFilter(Contact contact) {
        Vector vecMessages = BBTMIDlet.instance.config.messages;
        displayItems.removeAllElements();
        for(int i = vecMessages.size() - 1; i >= 0; i--) {
            Message messageEntry = (Message) vecMessages.elementAt(i);
            if(contact == null) {
                displayItems.addElement(new Integer(i));
            } else if(BBTMIDlet.instance.config.matchesContact(messageEntry.sender, contact)) {
                displayItems.addElement(new Integer(i));
            }
        }

        state = 31;
        scrollOffset = 0;
        pageStart = 0;
    }

    /**
     * Pages through config.userList using the same clamping as the other list painters.
     */
    public void paintUserList(Graphics g) {
        drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        if (scrollOffset > pageSize - 1) {
            pageStart++;
            scrollOffset = pageSize - 1;
        } else if (scrollOffset < 0) {
            pageStart--;
            scrollOffset = 0;
        }
        int i = 0;
        int totalContacts = BBTMIDlet.instance.config.userList.size();
        while (totalContacts - pageStart < pageSize)
            pageStart--;
        if (pageStart <= 0) {
            pageStart = 0;
        }
        if (pageStart + scrollOffset > totalContacts - 1) {
            scrollOffset = totalContacts - 1;
        }
        if (scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);
        }
        Vector userContacts = BBTMIDlet.instance.config.userList;
        g.setFont(font);
        g.setColor(0x000000);
        int forItor = pageStart;
        int k1 = 0;
        for(int index = forItor; index < Math.min(userContacts.size(), pageStart + pageSize); index++,k1++)
        {
            Contact contact = (Contact) userContacts.elementAt(index);
            // The numeric month picks the icon column (value 1 is the first cell), and groupId 0
            // moves the source 24 pixels down to a second icon row.
            int j = Integer.parseInt(contact.getMonth());
            int k = 0;
            if(contact.groupId == 0)
                k = 24;
            StringBuffer stringbuffer = new StringBuffer();
            // The detailed form reads username, gender (style 0 gives "女", otherwise "男"), tag
            // followed by "岁", and picture in brackets.
            if(busy)
            {
                stringbuffer.append(contact.getUsername());
                stringbuffer.append(",");
                stringbuffer.append(contact.style == 0 ? "女" : "男");
                stringbuffer.append(",");
                stringbuffer.append(contact.tag);
                stringbuffer.append("岁,[");
                stringbuffer.append(contact.picture);
                stringbuffer.append("]");
            }
            else
            {
                stringbuffer.append(contact.getDisplayLabel());
            }
            drawImageRegion(g, iconSheet, 20, listTop + k1 * rowHeight + 2, 24 * (j - 1), k, 24, 24);
            g.drawString(stringbuffer.toString(), 50, listTop + k1 * rowHeight + 8, 20);
        }
        
        drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        paintHeader(g);
        g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(cancelLabel, screenWidth - g.getFont().stringWidth(cancelLabel) - 8,
                    screenHeight - g.getFont().getHeight() - 8, 20);
        // The title shows the page number held in config, not a value computed from pageStart.
        String s = "第" + BBTMIDlet.instance.config.page + "页";
        g.setColor(0xFFFFFF);
        g.drawString(s, (screenWidth - g.getFont().stringWidth(s)) / 2, 188, 20);
        s = null;
    }

}
