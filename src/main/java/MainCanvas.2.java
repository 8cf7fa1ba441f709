/*
 * Runs the main full-screen view: dispatchCommand turns the selected menu node into one action,
 * and the paint methods draw whichever view is current. The open pop-up menu level is held in
 * itemCache. When an expandable node is chosen, that level is copied into iconCache so paintItems
 * draws it behind the next level. layoutItems must run before painting, because it writes each
 * node's screen position into the node's id and childCount fields. Much of the behaviour depends
 * on the shared state number and on the list position pageStart + scrollOffset. Other screens,
 * stored data and the network client are reached through BBTMIDlet.instance.config.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main full-screen canvas: dispatches menu commands, handles list selection
 * and paints the pop-up menus, main menu, avatar picker and profile editor.
 */
public class MainCanvas extends FullCanvas implements Runnable {
    private static final short MENU_ITEM_HEIGHT_UNUSED = 4;
    private static final short BORDER_WIDTH = 6;
    private static final short LIST_OFFSET = 14;
    private static final short AVATAR_SPACING = 28;
    private static final short AVATAR_CELL_STEP = 29;
    private static final short ROW_STEP = 30;
    public static final short MAX_ITEMS = 36;

    /**
     * Set from getSelectedContact when the bind item is chosen.
     */
    public Contact selectedFriend;
    public short cursorX = 0;
    public short imageOffsetY = 0;
    public short menuCursor = 0;
    /**
     * View number tested throughout: 4, 5 and 6 pick contacts of serviceKind 0, 1 and 2, 8 and 9
     * pick conversations or recent contacts, and 12, 13 and 15 are entered from the edit,
     * personal-settings and blacklist items.
     */
    public short state = 0;
    /**
     * Cursor shared by the main menu, avatar picker and profile editor; the main menu wraps it,
     * the other two clamp it, and the edit and settings items reset it to 0.
     */
    public short focusIndex2 = 0;
    public int screenWidth;
    public int screenHeight;
    public int pageSize;
    /**
     * scrollOffset plus pageStart is the index of the chosen row in the current list; both are
     * zeroed when the blacklist view or a new search page is loaded.
     */
    public int scrollOffset = 0;
    public int pageStart = 0;
    public int iconX = 20;
    public int footerY = 58;
    /**
     * Highlighted position in itemCache, counted the way paintTable numbers rows, so the first
     * node enumerated is position size - 1.
     */
    public int focusIndex = 0;
    /**
     * Height and vertical step of pop-up menu rows, 18 pixels unless changed.
     */
    public int iconMargin = 18;
    /**
     * Width of each pop-up menu box.
     */
    public int itemWidth = 90;
    /**
     * Nodes of the open menu level; their order is whatever Hashtable enumeration yields, and
     * layoutItems and paintTable both depend on enumerating the same unchanged table in the same
     * order.
     */
    public Hashtable itemCache;
    /**
     * Previous menu level, painted behind itemCache; null until an expandable node has been
     * chosen.
     */
    public Hashtable iconCache;
    /**
     * Copy of focusIndex taken when the submenu opened, so the parent level keeps its highlighted
     * row.
     */
    public int highlightIndex = 0;
    /**
     * Cleared by most dispatchCommand branches and by the selection helpers.
     */
    public boolean confirmPending = false;
    public TreeNode friendList;
    public TreeNode addFriendMenu;
    public TreeNode groupSendItem;
    public TreeNode groupMenu;
    public TreeNode exitItem;
    public TreeNode formMain;
    public TreeNode createItem;
    public TreeNode nextItem;
    public TreeNode charItem;
    public TreeNode chatForm;
    public TreeNode busyItem;
    public TreeNode backItem;
    public TreeNode awayItem;
    public TreeNode cancelItem;
    public TreeNode enterItem;
    public TreeNode groupItem;
    public TreeNode contactList;
    public TreeNode chooseItem;
    public TreeNode publicSpeakItem;
    public TreeNode nicknameItem;
    public TreeNode emojiForm;
    public TreeNode historyPanel;
    public TreeNode blacklistPanel;
    public TreeNode contactItem;
    public TreeNode markMenu;
    public TreeNode friendMenu;
    public TreeNode enableItem;
    public TreeNode disableItem;
    public TreeNode aboutPanel;
    public TreeNode currentGroup;
    public TreeNode blacklistFriendItem;
    public TreeNode deleteFriendItem;
    public TreeNode historyItem;
    public TreeNode chatLogItem;
    public TreeNode blacklistEntry;
    public TreeNode nextPageItem;
    public TreeNode prevPageItem;
    public TreeNode forwardItem;
    public TreeNode addAsFriendItem;
    public TreeNode chatSession;
    public TreeNode greetItem;
    public TreeNode bindItem;
    public TreeNode mailItem;
    public TreeNode deleteGroupItem;
    public TreeNode blacklistGroupItem;
    public TreeNode qqBindItem;
    public TreeNode msnBindItem;
    public TreeNode editPageItem;
    public TreeNode personalSettingsItem;
    public TreeNode deleteChatRecordItem;
    public TreeNode clearItem;
    public TreeNode detailPanel;
    public String statusText;
    public Font font;
    public Font titleFont;
    public Font boldFont;
    public Image iconSheet;
    public Image backgroundImage;
    /**
     * Main menu entries; paintMainMenu takes its wraparound limit and its number of buttons from
     * this array's length.
     */
    public String[] menuLabels = {"登 录", "注 册", "帮 助", "退 出"};
    public StringBuffer accountInput;
    public StringBuffer inputBuffer;
    public boolean hasUnread;
    public boolean chatEnabled;
    public boolean needsRedraw;
    public boolean hasFocus;
    public StringBuffer detailBuffer;
    /**
     * In paintProfileEditor, 0 selects one sex label and any other value selects the other.
     */
    public short sexCode;
    /**
     * Read by paintProfileEditor as a 1-based avatar number into iconSheet.
     */
    public short areaValue;
    public StringBuffer ageText;
    public StringBuffer regionText;
    public StringBuffer contactText;
    public String confirmLabel = "\u786e\u5b9a";
    public String backLabel = "\u8fd4\u56de";
    public String menuLabel = "\u83dc\u5355";
    /**
     * Rows of the current list; setItemSelected treats Integer entries as indexes into
     * config.contacts and ignores any other entry.
     */
    public Vector displayItems;
    public Account account;
    public String errorText = null;
    public StringBuffer passwordInput;
    public Jid currentChat;
    public boolean busy2 = false;
    public StringBuffer messageBuffer;
    /**
     * Fill colour of unselected pop-up rows; static, so every instance shares it.
     */
    public static int highlightColor;

    /**
     * Acts on the node returned by getSelectedItem by comparing it by identity against the menu
     * node fields, so each node must be a distinct object for its branch to be reached. Expandable
     * nodes first snapshot the current level. Most branches clear confirmPending before acting;
     * the group, mark and friend menu items and the next, char and emoji items leave it as it is.
     */
    public void dispatchCommand() {
        TreeNode item = this.getSelectedItem();
        // With no selected item, nothing changes.
        if (item == null) {
            return;
        }

        if (item.expanded) {
            // remember the current menu level so it stays drawn behind the submenu
            this.iconCache = new Hashtable();
            Enumeration enumeration = this.itemCache.elements();

            while (enumeration.hasMoreElements()) {
                TreeNode node = (TreeNode) enumeration.nextElement();
                // Keyed by level, so nodes with equal level replace one another and iconCache
                // holds one node per distinct level.
                this.iconCache.put(new Integer(node.level), node);
            }

            // The parent level keeps the highlight it had when the submenu opened.
            this.highlightIndex = this.focusIndex;
        }

        if (item == this.friendList) {
            this.openFriendList();
        } else if (item != this.chatForm && item != this.busyItem && item != this.awayItem
                && item != this.backItem && item != this.cancelItem) {
            if (item == this.addFriendMenu) {
                this.openAddFriendMenu();
            } else if (item == this.groupSendItem) {
                this.confirmPending = false;
                this.openSelectedRemote();
            } else if (item == this.groupMenu) {
                this.openGroupMenu();
            } else if (item == this.deleteGroupItem) {
                this.confirmPending = false;
                this.confirmDeleteGroup();
            } else if (item == this.mailItem) {
                this.confirmPending = false;
                this.renameGroup();
            } else if (item == this.blacklistGroupItem) {
                this.confirmPending = false;
                // Entering the blacklist view (state 15) starts at its first row.
                this.scrollOffset = 0;
                this.pageStart = 0;
                this.state = 15;
            } else if (item == this.exitItem) {
                this.exitApp();
            } else if (item == this.deleteChatRecordItem) {
                this.confirmPending = false;
                BBTMIDlet.instance.config.deleteChatRecords();
            } else if (item == this.clearItem) {
                this.confirmPending = false;
                this.applyFilter((Contact) null);
            } else if (item == this.detailPanel) {
                this.confirmPending = false;
                // Session data is cleared before restartSession runs.
                SessionState.clear();
                this.restartSession();
            } else if (item == this.editPageItem) {
                this.focusIndex2 = 0;
                this.confirmPending = false;
                this.openEditPage();
                // state is written after openEditPage returns, so any state that method sets is
                // replaced by 12; the settings branch below does the same with 13.
                this.state = 12;
            } else if (item == this.personalSettingsItem) {
                this.focusIndex2 = 0;
                this.confirmPending = false;
                this.openPersonalSettings();
                this.state = 13;
            } else if (item == this.qqBindItem) {
                this.confirmPending = false;
                this.showAlert("正在获取QQ绑定信息，请等待…");
                BBTMIDlet.instance.config.client.requestQqBinding("qq");
            } else if (item == this.msnBindItem) {
                this.confirmPending = false;
                this.showAlert("正在获取MSN绑定信息，请等待…");
                BBTMIDlet.instance.config.client.requestMsnBinding("msn");
            } else if (item == this.contactItem) {
                this.confirmPending = false;
                this.openSendDialog();
            } else if (item == this.markMenu) {
                this.openMarkMenu();
            } else if (item == this.enableItem) {
                this.setItemSelected(true);
            } else if (item == this.disableItem) {
                this.setItemSelected(false);
            } else if (item == this.aboutPanel) {
                this.setAllItemsSelected(true);
            } else if (item == this.currentGroup) {
                this.setAllItemsSelected(false);
            } else if (item == this.friendMenu) {
                this.openFriendMenu();
            } else if (item == this.blacklistFriendItem) {
                this.confirmPending = false;
                this.confirmBlacklist();
            } else if (item == this.historyItem) {
                this.confirmPending = false;
                this.openHistory();
            } else if (item == this.deleteFriendItem) {
                this.confirmPending = false;
                // In the blacklist view this item removes the blacklist entry at the current row
                // instead of deleting a contact.
                if (this.state == 15) {
                    int index = this.pageStart + this.scrollOffset;
                    BBTMIDlet.instance.config.removeBlacklistEntry(index);
                } else {
                    this.confirmDeleteContact();
                }
            } else if (item == this.addAsFriendItem) {
                this.confirmPending = false;
                this.openNumberInput();
            } else if (item == this.blacklistEntry) {
                this.confirmPending = false;
                this.viewContactDetail();
            } else if (item == this.forwardItem) {
                this.confirmPending = false;
                this.openActionMenu();
            } else if (item == this.chatLogItem) {
                this.confirmPending = false;
                this.openSelectedContact();
            } else if (item == this.formMain) {
                this.showAlert("\u67e5\u627e\u5f53\u524d\u5728\u7ebf\u7528\u6237\u4e2d\uff0c\u8bf7\u7b49\u5f85\u2026");
                this.confirmPending = false;
                // Starts the online-user search at page 1; later pages are reached through the
                // next and previous page items.
                BBTMIDlet.instance.config.searchOnlineUsers(1);
            } else if (item == this.createItem) {
                this.confirmPending = false;
                this.openSearch();
            } else if (item == this.nextPageItem || item == this.prevPageItem) {
                // Example: on searchPage 3 the next item asks for page 4 and the previous item for
                // page 2. searchMode 0 repeats a custom search and any other mode repeats an
                // online search.
                int page = BBTMIDlet.instance.config.searchPage;
                this.scrollOffset = 0;
                this.pageStart = 0;
                if (item == this.nextPageItem) {
                    page++;
                }

                if (item == this.prevPageItem) {
                    page--;
                }

                if (BBTMIDlet.instance.config.searchMode == 0) {
                    this.showAlert("\u67e5\u627e\u81ea\u5b9a\u4e49\u7528\u6237\u4e2d\uff0c\u8bf7\u7b49\u5f85\u2026");
                    BBTMIDlet.instance.config.searchCustomUsers(page);
                } else {
                    this.showAlert("\u67e5\u627e\u5f53\u524d\u5728\u7ebf\u7528\u6237\u4e2d\uff0c\u8bf7\u7b49\u5f85\u2026");
                    BBTMIDlet.instance.config.searchOnlineUsers(page);
                }

                this.confirmPending = false;
            } else if (item == this.nextItem) {
                this.openNextScreen();
            } else if (item == this.charItem) {
                this.openCharPicker();
            } else if (item == this.contactList) {
                this.confirmPending = false;
                BBTMIDlet.instance.config.client.requestContactList();
            } else if (item == this.enterItem) {
                this.confirmPending = false;
                this.loginSelected();
            } else if (item == this.groupItem) {
                this.confirmPending = false;
                this.openGroupManager();
            } else if (item == this.nicknameItem) {
                this.confirmPending = false;
                // The text input box is created on first use and reused after that.
                if (BBTMIDlet.instance.database == null) {
                    BBTMIDlet.instance.database = new TextInputBox();
                }

                // The buffer starts with the current nickname, and the same text is passed as the
                // initial value.
                this.messageBuffer = new StringBuffer(BBTMIDlet.instance.config.profile.getNickname());
                BBTMIDlet.instance.database.openForPath(BBTMIDlet.instance.config.profile.path, this.messageBuffer, "请输入新的昵称", this.messageBuffer.toString(), 12, 0);
            } else if (item == this.emojiForm) {
                this.openEmojiPicker();
            } else if (item == this.historyPanel) {
                this.confirmPending = false;
                // Each of these two items flips its flag every time it is chosen.
                BBTMIDlet.instance.config.historyEnabled = !BBTMIDlet.instance.config.historyEnabled;
            } else if (item == this.blacklistPanel) {
                this.confirmPending = false;
                BBTMIDlet.instance.config.blacklistEnabled = !BBTMIDlet.instance.config.blacklistEnabled;
            } else if (item == this.chooseItem) {
                this.confirmPending = false;
                this.chooseFromList();
            } else if (item == this.publicSpeakItem) {
                this.confirmPending = false;
                // Opens a conversation addressed to the user's own profile address.
                this.currentChat = new Jid(BBTMIDlet.instance.config.profile.getAddress());
                this.openConversation();
            } else if (item == this.bindItem) {
                this.confirmPending = false;
                this.selectedFriend = this.getSelectedContact();
                Contact self = BBTMIDlet.instance.config.getSelfContact();
                // The selected contact is saved in selectedFriend before applyFilter gets an entry
                // built from the user's own address and display name.
                this.applyFilter(new AppInfo(self.address, self.getDisplayName()));
            } else if (item == this.greetItem) {
                this.confirmPending = false;
                this.addContactItem();
            } else if (item == this.chatSession) {
                this.confirmPending = false;
                this.openChatSession();
            }
        } else {
            this.confirmPending = false;
            this.runAction(item);
        }

    }

    /**
     * Sets currentChat from the row at pageStart + scrollOffset and opens the conversation. State
     * 8 reads config.conversations, state 9 reads config.recentContacts, and any other state keeps
     * the previous currentChat. The index must also be below the list size, because
     * Vector.elementAt throws for larger values.
     */
    public void chooseFromList() {
        int index = this.pageStart + this.scrollOffset;
        // A negative index means no row is chosen, and nothing is opened.
        if (index < 0) {
            return;
        }

        if (this.state == 8) {
            Conversation conversation = (Conversation) BBTMIDlet.instance.config.conversations.elementAt(index);
            this.currentChat = new Jid(conversation.address);
        } else if (this.state == 9) {
            this.currentChat = (Jid) BBTMIDlet.instance.config.recentContacts.elementAt(index);
        }

        this.openConversation();
    }

    /**
     * Sets the incoming flag, used here as the row's checked mark, on the contact at the current
     * row. Example: if row 2 holds Integer 7, contacts element 7 gets the flag. A row holding
     * anything else is left alone, and confirmPending stays as it was.
     */
    public void setItemSelected(boolean selected) {
        Object entry = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
        if (!(entry instanceof Integer)) {
            return;
        }

        int contactIndex = ((Integer) entry).intValue();
        ((Contact) BBTMIDlet.instance.config.contacts.elementAt(contactIndex)).incoming = selected;
        this.confirmPending = false;
    }

    /**
     * Sets the incoming flag on every contact of the kind shown by the current view: state 4
     * matches serviceKind 0, state 5 matches 1 and state 6 matches 2. Bare-domain contacts are
     * never changed, and in any other state no contact changes.
     */
    public void setAllItemsSelected(boolean selected) {
        Vector contacts = BBTMIDlet.instance.config.contacts;

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (!contact.isBareDomain()
                    && (this.state == 4 && contact.serviceKind == 0 || this.state == 5 && contact.serviceKind == 1 || this.state == 6 && contact.serviceKind == 2)) {
                contact.incoming = selected;
            }
        }

        this.confirmPending = false;
    }

    /**
     * Counts flagged contacts using the same matching as setAllItemsSelected, except that state 19
     * also counts serviceKind 0. Example: in state 5, with three flagged kind-1 contacts and one
     * flagged kind-0 contact, the result is 3.
     */
    public int countSelectedItems() {
        int count = 0;
        Vector contacts = BBTMIDlet.instance.config.contacts;

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (!contact.isBareDomain() && contact.incoming
                    && ((this.state == 4 || this.state == 19) && contact.serviceKind == 0 || this.state == 5 && contact.serviceKind == 1 || this.state == 6 && contact.serviceKind == 2)) {
                count++;
            }
        }

        return count;
    }

    /** Top-level items stack upwards from y=160; submenu items sit beside their parent. */
    public void layoutItems() {
        Enumeration enumeration = this.itemCache.elements();
        // row counts nodes in enumeration order, the same order paintTable uses to number them.
        int row = 0;
        int size = this.itemCache.size();

        while (enumeration.hasMoreElements()) {
            TreeNode node = (TreeNode) enumeration.nextElement();
            TreeNode parent = node.parent;
            if (parent == null) {
                node.id = 5;
                // Top-level nodes sit at x 5; with iconMargin 18, rows 0, 1 and 2 land at y 160,
                // 142 and 124.
                node.childCount = 160 - row * this.iconMargin;
            } else {
                node.id = 60;
                int bottom = parent.childCount + size / 2 * this.iconMargin;
                // Submenu nodes sit at x 60, starting half the level's height below their parent
                // and capped at 160. Example: a parent at y 100 with three items gives bottom 118,
                // so the rows sit at 115, 97 and 79; a parent at y 124 with four items gives 160,
                // so the rows sit at 157, 139, 121 and 103.
                node.childCount = (bottom > 160 ? 160 : bottom) - row * this.iconMargin - 3;
            }

            row++;
        }
    }

    public void paintItems(Graphics g) {
        // focusIndex wraps around: with four items, 4 becomes 0 and -1 becomes 3.
        if (this.focusIndex > this.itemCache.size() - 1) {
            this.focusIndex = 0;
        } else if (this.focusIndex < 0) {
            this.focusIndex = this.itemCache.size() - 1;
        }

        // The older level is painted first, so the open level lands on top of it.
        if (this.iconCache != null) {
            this.paintTable(this.iconCache, this.highlightIndex, g);
        }

        this.paintTable(this.itemCache, this.focusIndex, g);
    }

    /**
     * Paints one menu level at the positions layoutItems stored in id (x) and childCount (y), then
     * the soft-key labels. Rows are numbered from size - 1 down to 0 in enumeration order. The row
     * whose number equals selected is filled white and the others use highlightColor. Example: in
     * a table of three, the first node enumerated is labelled 3. and is highlighted when selected
     * is 2.
     */
    public void paintTable(Hashtable table, int selected, Graphics g) {
        Enumeration enumeration = table.elements();
        g.setFont(this.font);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int number = table.size() - 1;

        while (enumeration.hasMoreElements()) {
            TreeNode node = (TreeNode) enumeration.nextElement();
            if (selected == number) {
                g.setColor(16777215);
                // Fills are inset by one pixel so the black outline drawn next stays visible.
                g.fillRect(node.id + 1, node.childCount + 1, this.itemWidth - 1, this.iconMargin - 1);
            } else {
                g.setColor(highlightColor);
                g.fillRect(node.id + 1, node.childCount + 1, this.itemWidth - 1, this.iconMargin - 1);
            }

            g.setColor(0);
            g.drawRect(node.id, node.childCount, this.itemWidth, this.iconMargin);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, used by every drawString in this canvas.
            g.drawString((new StringBuffer()).append("").append(number + 1).append(".").append(node.name).toString(), node.id + 3, node.childCount + 3, 20);
            if (node.expanded) {
                // Expandable nodes get a > mark near the right edge of their box.
                g.drawString(">", node.id + this.itemWidth - 5, node.childCount + 3, 20);
            }

            --number;
        }

        // Each bottom corner gets a drawSprite call whose two coordinate pairs are equal, made
        // before that corner's label is drawn.
        drawSprite(g, this.backgroundImage, 3, 181, 3, 181, 33, 21);
        drawSprite(g, this.backgroundImage, 139, 181, 139, 181, 33, 21);
        // Resetting the clip keeps the labels from being limited by any clip left by the sprite
        // calls.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.drawString("选择", 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
        // The right label is right-aligned by subtracting its own width, 8 pixels in from the
        // edge.
        g.drawString("取消", this.screenWidth - g.getFont().stringWidth("取消") - 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
    }

    /**
     * Draws the full background and three centred panels stacked down the screen. On a
     * 176-pixel-wide screen the panels start at x 23, 22 and 8 and at y 15, 113 and 160.
     */
    public void paintMenuFrame(Graphics g) {
        int y = 15;
        drawSprite(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawSprite(g, this.backgroundImage, (this.screenWidth - 129) / 2, y, 0, 250, 129, 90);
        y += 98;
        drawSprite(g, this.backgroundImage, (this.screenWidth - 132) / 2, y, 0, 208, 132, 42);
        y += 47;
        drawSprite(g, this.backgroundImage, (this.screenWidth - 160) / 2, y, 176, 208, 160, 39);
    }

    /**
     * Draws the background, the top panel, a version line and one button per menu label; the
     * button at focusIndex2 uses a different sprite source. focusIndex2 wraps: below 0 it becomes
     * the last label, and past the end it becomes 0. On a 176-pixel screen with four labels, the
     * buttons sit at x 54 and y 107, 132, 157 and 182, each 22 high with a 3-pixel gap. Each label
     * is centred by its own width.
     */
    public void paintMainMenu(Graphics g) {
        if (this.focusIndex2 < 0) {
            this.focusIndex2 = (short) (this.menuLabels.length - 1);
        }

        if (this.focusIndex2 >= this.menuLabels.length) {
            this.focusIndex2 = 0;
        }

        int y = 14;
        drawSprite(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawSprite(g, this.backgroundImage, (this.screenWidth - 129) / 2, y, 0, 250, 129, 90);
        int buttonX = (this.screenWidth - 67) / 2;
        y += 93;
        g.setColor(0);
        g.setFont(this.font);
        StringBuffer buffer = (new StringBuffer()).append("Nokia_S60_");
        g.drawString(buffer.append(BBTMIDlet.version).toString(), 2, 3, 20);
        g.setFont(this.boldFont);

        for (int i = 0; i < this.menuLabels.length; i++) {
            if (this.focusIndex2 == i) {
                drawSprite(g, this.backgroundImage, buttonX, y, 248, 250, 67, 22);
            } else {
                drawSprite(g, this.backgroundImage, buttonX, y, 176, 250, 67, 22);
            }

            g.drawString(this.menuLabels[i], (this.screenWidth - g.getFont().stringWidth(this.menuLabels[i])) / 2, y + 5, 20);
            y = y + 22 + 3;
        }

    }

    /**
     * Loads saved settings from the registry into the canvas fields. A missing account name or
     * password becomes an empty buffer, so these buffers are never null afterwards. hasUnread
     * takes the sound setting, chatEnabled the hide-status setting and needsRedraw the timestamp
     * setting.
     */
    public void loadUserInfo() {
        String accountName = BBTMIDlet.instance.registry.getAccountName();
        this.accountInput = new StringBuffer(accountName == null ? "" : accountName);
        String password = BBTMIDlet.instance.registry.getAccountPassword();
        this.inputBuffer = new StringBuffer(password == null ? "" : password);
        this.hasUnread = BBTMIDlet.instance.registry.getSoundEnabled();
        this.chatEnabled = BBTMIDlet.instance.registry.getHideStatus();
        this.needsRedraw = BBTMIDlet.instance.registry.getShowTimestamps();
    }

    /**
     * Draws the avatar grid and outlines the focused avatar. Unlike the main menu, this view
     * clamps focusIndex2 to 0 through 11 instead of wrapping it.
     */
    public void paintAvatarPicker(Graphics g) {
        if (this.focusIndex2 < 0) {
            this.focusIndex2 = 0;
        }

        if (this.focusIndex2 > 11) {
            this.focusIndex2 = 11;
        }

        drawSprite(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawSprite(g, this.backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0);
        g.setFont(this.font);
        // confirmLabel goes at the bottom left and backLabel at the bottom right, 8 pixels from
        // the edges.
        g.drawString(this.confirmLabel, 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(this.backLabel, this.screenWidth - g.getFont().stringWidth(this.backLabel) - 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
        this.paintHeader(g);
        String title = "个性头像";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth - g.getFont().stringWidth(title)) / 2, 188, 20);
        int y = 40;
        int column = 0;
        g.setColor(4758254);

        // 12 avatars, five per row
        for (int i = 0; i < 12; i++) {
            if (column >= 5) {
                column = 0;
                y += 30;
            }

            // Columns are 28 pixels apart and rows 30, so avatar 7 sits in column 2 of row 1 at
            // (72, 70) and is cut from iconSheet at source x 168.
            int x = 16 + column * 28;
            drawSprite(g, this.iconSheet, x, y, i * 24, 0, 24, 24);
            if (this.focusIndex2 == i) {
                // The 25-pixel outline lies one pixel outside the 24-pixel icon on every side.
                g.drawRect(x - 1, y - 1, 25, 25);
            }

            column++;
        }

    }

    /**
     * Draws the personal settings form: six fields at fixed coordinates sized for a 176 by 208
     * layout, a highlight on the field at focusIndex2, then the current values. focusIndex2 is
     * clamped to 0 through 5, in the order avatar, nickname, sex, age, contact and region.
     */
    public void paintProfileEditor(Graphics g) {
        if (this.focusIndex2 < 0) {
            this.focusIndex2 = 0;
        }

        if (this.focusIndex2 > 5) {
            this.focusIndex2 = 5;
        }

        drawSprite(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawSprite(g, this.backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0);
        g.setFont(this.font);
        g.drawString(this.confirmLabel, 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString(this.backLabel, this.screenWidth - g.getFont().stringWidth(this.backLabel) - 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
        this.paintHeader(g);
        String title = "个人设置";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth - g.getFont().stringWidth(title)) / 2, 188, 20);
        g.setColor(0);
        g.drawString("头像:", 20, 38, 20);
        g.drawString("昵称:", 20, 62, 20);
        g.drawRect(50, 60, 100, 18);
        g.drawString("性别:", 20, 87, 20);
        g.drawString("年龄:", 20, 110, 20);
        g.drawRect(50, 108, 30, 18);
        g.drawString("联系方式:", 20, 134, 20);
        g.drawRect(75, 132, 80, 18);
        g.drawString("地区:", 20, 158, 20);
        g.drawRect(50, 156, 60, 18);
        g.setColor(0);
        // Each case outlines and fills the focused field's box before the values are drawn, so the
        // text appears on top of the fill.
        switch (this.focusIndex2) {
            case 0:
                g.drawRect(49, 29, 25, 25);
                g.setColor(4758254);
                g.fillRect(50, 30, 24, 24);
                break;
            case 1:
                g.drawRect(49, 59, 102, 20);
                g.setColor(4758254);
                g.fillRect(51, 61, 99, 17);
                break;
            case 2:
                g.drawRect(50, 85, 20, 18);
                g.setColor(4758254);
                g.fillRect(51, 86, 19, 17);
                break;
            case 3:
                g.drawRect(49, 107, 32, 20);
                g.setColor(4758254);
                g.fillRect(51, 109, 29, 17);
                break;
            case 4:
                g.drawRect(74, 131, 82, 20);
                g.setColor(4758254);
                g.fillRect(76, 133, 79, 17);
                break;
            case 5:
                g.drawRect(49, 155, 62, 20);
                g.setColor(4758254);
                g.fillRect(51, 157, 59, 17);
                break;
            default:
                break;
        }

        g.setColor(0);
        // areaValue is read as a 1-based avatar number: 1 takes source x 0 and 12 takes source x
        // 264.
        drawSprite(g, this.iconSheet, 50, 30, (this.areaValue - 1) * 24, 0, 24, 24);
        // long values are cut short and end in "..."
        String text = this.detailBuffer.toString();
        // Example: a ten-character nickname wider than the 100-pixel box shows as its first seven
        // characters plus ...; a value that is too wide but shorter than seven characters is drawn
        // in full.
        if (g.getFont().stringWidth(this.detailBuffer.toString()) > 100 && this.detailBuffer.length() >= 7) {
            text = text.substring(0, 7) + "...";
        }

        g.drawString(text, 52, 62, 20);
        // sexCode 0 shows 女; every other value shows 男.
        if (this.sexCode == 0) {
            g.drawString("女", 52, 87, 20);
        } else {
            g.drawString("男", 52, 87, 20);
        }

        g.drawString(this.ageText.toString(), 52, 110, 20);
        text = this.contactText.toString();
        // The contact and region values follow the same rule with their own limits: 80 pixels and
        // 6 characters, and 60 pixels and 5 characters.
        if (g.getFont().stringWidth(this.contactText.toString()) > 80 && this.contactText.length() >= 6) {
            text = text.substring(0, 6) + "...";
        }

        g.drawString(text, 77, 134, 20);
        text = this.regionText.toString();
        if (g.getFont().stringWidth(this.regionText.toString()) > 60 && this.regionText.length() >= 5) {
            text = text.substring(0, 5) + "...";
        }

        g.drawString(text, 52, 158, 20);
    }

}
