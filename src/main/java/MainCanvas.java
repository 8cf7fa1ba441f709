/*
 * Implements the main full-screen canvas of the messaging client: it sets up fonts, the icon
 * sheet, the theme colour and notification tone, then builds a fixed set of ImItem objects once
 * and reassembles them into context menus on demand. Each rebuild method clears itemCache, inserts
 * the items that fit the current state, focused row or stored configuration, resets focus, and
 * calls layoutItems. Menu slots are keyed by each item's level, so items sharing a level replace
 * one another. Input is read from the mutable buffers and written back through
 * BBTMIDlet.instance.config, which also holds the buddy list, presence and settings.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Screen and state codes, all distinct values from 0 to 44; the methods below also compare
     * state against the bare literals 4, 5 and 6.
     */
    private static final short STATE_INIT = 0;
    public static final short STATE_MENU = 1;
    private static final short STATE_LOGIN = 2;
    private static final short STATE_LOGIN2 = 3;
    private static final short MENU_ITEM_HEIGHT_UNUSED = 4;
    private static final short STATE_EXIT = 5;
    private static final short BORDER_WIDTH = 6;
    public static final short STATE_CHAT = 7;
    public static final short STATE_GROUP = 8;
    public static final short STATE_SETTINGS2 = 9;
    private static final short STATE_SEARCH = 10;
    public static final short STATE_NEARBY = 11;
    private static final short STATE_PROFILE = 12;
    private static final short STATE_STATUS = 13;
    private static final short LIST_OFFSET = 14;
    public static final short STATE_ALERT = 15;
    private static final short STATE_SETTINGS = 16;
    private static final short STATE_RECORD = 17;
    private static final short STATE_BLACKLIST = 18;
    private static final short STATE_LOG = 19;
    private static final short STATE_SOUND = 20;
    private static final short STATE_THEME = 21;
    private static final short STATE_ABOUT = 22;
    private static final short STATE_UPDATE = 23;
    public static final short STATE_DETAIL = 24;
    private static final short STATE_GROUP_CREATE = 25;
    public static final short SCREEN_SETTINGS = 26;
    private static final short STATE_OPTION = 27;
    private static final short AVATAR_SPACING = 28;
    private static final short AVATAR_CELL_STEP = 29;
    private static final short ROW_STEP = 30;
    private static final short SCREEN_GROUPS = 31;
    public static final short STATE_PREVIEW = 32;
    public static final short STATE_SEND = 33;
    public static final short STATE_RENAME = 34;
    private static final short STATE_OTHER = 35;
    public static final short MAX_ITEMS = 36;
    public static final short SCREEN_HELP = 37;
    public static final short STATE_MARK_ALL = 38;
    public static final short STATE_DONE = 44;
    public static final short SCREEN_EXIT = 39;
    public static final short STATE_EXTRA = 40;
    public static final short STATE_EXTRA2 = 41;
    public static final short STATE_VIEW = 42;
    public static final short STATE_ENTER = 43;

    public Contact selectedFriend;
    public short cursorX = 0;
    public short cursorY = 0;
    public short imageOffsetY = 0;
    public short imageX = 16;
    public short imageY = 30;
    public short panelWidth = 144;
    public short panelHeight = 142;
    public Image backgroundImage2;
    public Displayable previousDisplayable;

    public short menuCursor = 0;
    /**
     * Starts at STATE_INIT; the menu builders and onStatusSelected branch on its value.
     */
    public short state = STATE_INIT;

    public short focusIndex2 = 0;

    public boolean showOffline = true;
    public boolean busy = false;
    public boolean blinking = false;
    public short blinkCounter = 0;

    public int lastKey = 0;
    public int screenWidth;
    public int screenHeight;
    /**
     * Number of list rows that fit between the header and footer, computed once in the constructor
     * from screenHeight and rowHeight.
     */
    public int pageSize;

    public int rowHeight = 28;
    public Font titleFont2;
    public Font bodyFont;
    public int listTop = 35;
    public int scrollOffset = 0;
    public int pageStart = 0;
    public int fontSize = 14;
    public int animFrame = 2;
    public int iconX = 20;
    public int maxRows = 43;
    public int avatarX = 28;
    public int footerY = 58;
    public int focusIndex = 0;
    public int iconMargin = 18;
    public int itemWidth = 90;
    public Hashtable itemCache; // Menu items keyed by level

    /**
     * Set to null by every top-level menu rebuild, so any cached icons are dropped whenever the
     * menu contents change.
     */
    public Hashtable iconCache;

    public int highlightIndex = 0;
    public boolean confirmPending = false;

    public ImItem friendList;
    public ImItem addFriendMenu;
    public ImItem groupSendItem;
    public ImItem groupMenu;
    public ImItem settingsMenu;

    public ImItem formMain;
    public ImItem createItem;
    public ImItem nextItem;
    public ImItem charItem;
    public ImItem chatForm;
    public ImItem busyItem;
    public ImItem backItem;
    public ImItem awayItem;
    public ImItem cancelItem;
    public ImItem enterItem;
    public ImItem groupItem;

    public ImItem contactList;
    public ImItem chooseItem;
    public ImItem publicSpeakItem;
    public ImItem nicknameItem;
    public ImItem emojiForm;
    public ImItem historyPanel;
    public ImItem blacklistPanel;
    public ImItem contactItem;
    public ImItem markMenu;
    public ImItem friendMenu;

    public ImItem enableItem;
    public ImItem disableItem;
    public ImItem aboutPanel;
    public ImItem currentGroup;

    public ImItem blacklistFriendItem;
    public ImItem deleteFriendItem;
    public ImItem historyItem;
    public ImItem chatLogItem;
    public ImItem blacklistEntry;
    public ImItem nextPageItem;
    public ImItem prevPageItem;
    public ImItem forwardItem;

    public ImItem addAsFriendItem;
    public ImItem chatSession;
    public ImItem greetItem;
    public ImItem bindItem;

    public ImItem mailItem;

    public ImItem deleteGroupItem;
    public ImItem blacklistGroupItem;
    public ImItem qqBindItem;
    public ImItem msnBindItem;
    public ImItem editPageItem;

    public ImItem personalSettingsItem;
    public ImItem deleteChatRecordItem;
    public ImItem clearItem;

    public ImItem detailPanel;

    public ImItem[] menuItems;

    public Object selectedItem;
    public String pendingText;
    public String statusText;
    public Font font;
    public Font titleFont;
    public Font boldFont;
    public Font largeFont;
    public int touchX;
    public int touchY;
    int rowCount = 0;

    public Image iconSheet;
    public Image backgroundImage;
    public String[] menuLabels = { "\u767b \u5f55", "\u6ce8 \u518c", "\u5e2e \u52a9", "\u9000 \u51fa" };
    public String loginLabel = "\u767b\u5f55";
    public StringBuffer accountInput;
    public StringBuffer inputBuffer;
    public boolean hasUnread;

    public boolean chatEnabled;

    public boolean needsRedraw;
    public boolean hasFocus;
    public boolean messageSound;
    public boolean autoUpdateTheme;
    public boolean autoReply;
    public int permissionMode;
    public StringBuffer contentText;

    public StringBuffer detailBuffer;
    public short sexCode;
    public short areaValue;
    public StringBuffer ageText;
    public StringBuffer regionText;
    public StringBuffer contactText;
    public String confirmLabel = "\u786e\u5b9a";
    public String backLabel = "\u8fd4\u56de";
    public String cancelLabel = "\u53d6\u6d88";
    public String removeLabel = "\u89e3\u9664";
    public String bindLabel = "\u7ed1\u5b9a";

    public Vector errorLog = new Vector();
    public short menuIndex = 0;
    public String menuLabel = "\u83dc\u5355";
    public String exitLabel = "\u9000\u51fa";
    /**
     * Each element is either a FriendEntry for a group row or an Integer index into config.buddies
     * for a contact row; pageStart + scrollOffset gives the focused element's absolute index.
     */
    public Vector displayItems; // Dynamic menu/category items
    public Buddy account;
    public int chatIndex = 0;
    public StringBuffer groupNameBuffer;
    public boolean isNewGroup = false;
    public short groupIndex = 0;
    public String errorText = null;
    public String currentGroup2 = null;
    public StringBuffer friendIdBuffer;
    public StringBuffer nameInput;
    public StringBuffer cityInput;
    public short genderIndex;
    public short ageFilter;
    public static String[] ageRanges = {
            "10-20",
            "20-30",
            "30-40",
            "40\u4ee5\u4e0a",
            "\u5168\u90e8"
    };
    int[] arrowXs = { 7, 30, 30, 7 };
    int[] arrowYs = { 17, 17, 25, 25 };
    public boolean autoLogin;
    public StringBuffer passwordInput;
    public StringBuffer newAccountBuffer;
    public StringBuffer friendInput;
    public StringBuffer msnBuffer;
    public Currentchat currentChat;
    public StringBuffer draftText;
    public boolean busy2 = false;
    public short lastIndex = -1;
    public StringBuffer messageBuffer;
    public StringBuffer infoBuffer;
    public StringBuffer emptyBuffer;
    public long lastTickTime = 0;

    /**
     * Holds the first argument of applyTheme and is reset to 0 whenever the default theme is
     * loaded.
     */
    public static byte soundVolume = 0;

    /**
     * RGB value supplied by the theme, or 0xB1B1FF when the default theme is used.
     */
    public static int highlightColor;

    /**
     * Initialises fonts, the icon sheet and the menu items before the stored theme is consulted,
     * and starts the worker thread only at the end so run() sees every field already assigned.
     */
    public MainCanvas() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // Try load sprite sheet; on failure, leave it null
        try {
            iconSheet = Image.createImage("/Main.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before any rebuild method, because those methods add and rename these ImItem
        // instances.
        initMenus();

        // Fall back to the default theme when none is stored
        if (!PersistentStore.loadTheme(this)) {
            // Only reached when PersistentStore.loadTheme returns false, meaning no stored theme
            // was applied.
            loadDefaultSound();
        }

        // Initialize layout metrics
        screenWidth = getWidth();
        screenHeight = getHeight();

        displayItems = new Vector();
        showOffline = true;
        // For example, a 208-pixel-high screen gives (208 - 50) / 28 = 5 rows per page; integer
        // division drops the remaining partial row.
        pageSize = (screenHeight - 50) / rowHeight;
        pageStart = 0;

        // The canvas itself is the Runnable, so its run method executes on this new thread
        // alongside the UI thread.
        new Thread(this).start();
    }

    /**
     * Restores the default theme: volume code 0, the built-in highlight colour, the frame image
     * and a tone read from a bundled resource.
     */
    public void loadDefaultSound() {
        soundVolume = 0;
        try {
            highlightColor = 0xB1B1FF;
            loadFrameImage();
            InputStream inputStream = this.getClass().getResourceAsStream(
                    "/info.ott");
            if (inputStream != null) {
                // At most the first 64 bytes of the tone resource are read into this buffer and
                // handed to Sound as tone data.
                byte[] buffer = new byte[64];
                inputStream.read(buffer, 0, 64);
                BBTMIDlet.notificationSound = new Sound(buffer, Sound.FORMAT_TONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a stored theme in one step; if any part fails, such as null or malformed image or
     * tone bytes, the catch falls back to every default, including the values already assigned
     * here.
     */
    public void applyTheme(byte colorCode, int colorValue, byte[] imageData, byte[] soundData) {
        try {
            soundVolume = colorCode;
            highlightColor = colorValue;
            backgroundImage = Image.createImage(imageData, 0, imageData.length);
            BBTMIDlet.notificationSound = new Sound(soundData, Sound.FORMAT_TONE);
        } catch (Exception e) {
            // This overwrites soundVolume, highlightColor and backgroundImage, so a failed tone
            // after a good image still leaves the default frame image in place.
            loadDefaultSound();
            e.printStackTrace();
        }
    }

    // Release the player when the canvas is hidden
    @Override
    protected void hideNotify() {
        // Both config and its player are checked first, since the canvas can be hidden before any
        // configuration or player exists.
        if (BBTMIDlet.instance.config != null && BBTMIDlet.instance.config.player != null) {
            BBTMIDlet.instance.config.releasePlayer();
        }
    }

    /**
     * Draws a specific clipped portion of an image.
     * Uses setClip to ensure only the desired region is rendered.
     */
    public void drawClipped(
            Graphics g,
            Image srcImage, // Source image (e.g., icon sheet)
            int destX, // Destination X
            int destY, // Destination Y
            int clipX, // Clip region X (within source image)
            int clipY, // Clip region Y (within source image)
            int clipWidth, // Clip region width
            int clipHeight) {
        // Set clipping region (in screen coordinates)
        g.setClip(destX, destY, clipWidth, clipHeight);
        // Draw image: offset so that the clip region maps to the destination
        g.drawImage(
                srcImage,
                destX - clipX, // X offset (negative clipX shifts image left)
                destY - clipY, // Y offset
                0);
        // Reset the clip to the full screen
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Creates all menu items and their sub-items.
     */
    public void initMenus() {
        // Each ImItem takes a level, a label, a parent item and a flag; the flag is true exactly
        // for the items that other items name as their parent.
        friendList = new ImItem(1, "\u6211\u7684\u72b6\u6001", null, true);
        bindItem = new ImItem(2, "\u7ed9\u4ed6/\u5979\u70b9\u64ad", null, false);
        addFriendMenu = new ImItem(3, "\u6dfb\u52a0\u597d\u53cb", null, true);
        groupSendItem = new ImItem(4, "\u7fa4\u53d1\u6d88\u606f", null, false);
        groupMenu = new ImItem(5, "\u5206\u7ec4\u7ba1\u7406", null, true);
        settingsMenu = new ImItem(7, "\u8bbe\u7f6e", null, true);
        contactItem = new ImItem(4, "\u5b9a\u5411\u7fa4\u53d1", null, false);
        markMenu = new ImItem(5, "\u6807\u8bb0\\\u53d6\u6d88", null, true);
        friendMenu = new ImItem(6, "\u597d\u53cb\u7ba1\u7406", null, true);

        // Children are created with their parent menu, but several shared items such as
        // addAsFriendItem, blacklistEntry, deleteFriendItem and historyItem have their parent
        // reassigned by whichever rebuild method uses them.
        deleteGroupItem = new ImItem(1, "\u5220\u9664", groupMenu, false);
        mailItem = new ImItem(2, "\u6539\u540d", groupMenu, false);
        blacklistGroupItem = new ImItem(3, "\u9ed1\u540d\u5355", groupMenu, false);
        enableItem = new ImItem(1, "\u6807\u8bb0", markMenu, false);
        disableItem = new ImItem(1, "\u53d6\u6d88\u6807\u8bb0", markMenu, false);
        aboutPanel = new ImItem(2, "\u5168\u90e8\u6807\u8bb0", markMenu, false);
        currentGroup = new ImItem(3, "\u5168\u90e8\u53d6\u6d88", markMenu, false);
        blacklistFriendItem = new ImItem(5, "\u5230\u9ed1\u540d\u5355", friendMenu, false);
        deleteFriendItem = new ImItem(4, "\u5220\u9664", friendMenu, false);
        historyItem = new ImItem(3, "\u79fb\u52a8", friendMenu, false);
        chatLogItem = new ImItem(1, "\u804a\u5929\u8bb0\u5f55", friendMenu, false);
        blacklistEntry = new ImItem(2, "\u67e5\u770b\u8be6\u60c5", friendMenu, false);
        addAsFriendItem = new ImItem(3, "\u52a0\u4e3a\u597d\u53cb", null, false);
        forwardItem = new ImItem(4, "\u53d1\u9001\u6d88\u606f", null, false);
        prevPageItem = new ImItem(7, "\u4e0a\u4e00\u9875", null, false);
        nextPageItem = new ImItem(6, "\u4e0b\u4e00\u9875", null, false);
        chatForm = new ImItem(1, "\u5728\u7ebf", friendList, false);
        busyItem = new ImItem(2, "\u5fd9\u788c", friendList, false);
        backItem = new ImItem(3, "\u9690\u8eab", friendList, false);
        awayItem = new ImItem(4, "\u79bb\u5f00", friendList, false);
        cancelItem = new ImItem(5, "\u79bb\u7ebf", friendList, false);
        formMain = new ImItem(1, "\u770b\u8c01\u5728\u7ebf", addFriendMenu, false);
        createItem = new ImItem(2, "\u81ea\u5b9a\u4e49", addFriendMenu, false);
        nextItem = new ImItem(3, "QQ", addFriendMenu, false);
        charItem = new ImItem(4, "MSN", addFriendMenu, false);
        qqBindItem = new ImItem(1, "QQ\u8bbe\u7f6e", settingsMenu, false);
        msnBindItem = new ImItem(2, "MSN\u8bbe\u7f6e", settingsMenu, false);
        editPageItem = new ImItem(3, "\u7cfb\u7edf\u8bbe\u7f6e", settingsMenu, false);
        personalSettingsItem = new ImItem(4, "\u4e2a\u4eba\u8bbe\u7f6e", settingsMenu, false);
        deleteChatRecordItem = new ImItem(5, "\u5220\u9664\u804a\u5929\u8bb0\u5f55", settingsMenu, false);
        clearItem = new ImItem(6, "\u67e5\u770b\u804a\u5929\u5386\u53f2", settingsMenu, false);
        detailPanel = new ImItem(7, "\u6062\u590d\u9ed8\u8ba4\u4e3b\u9898", settingsMenu, false);
        enterItem = new ImItem(2, "\u8fdb\u5165", null, false);
        groupItem = new ImItem(3, "\u65b0\u5efa", null, false);
        contactList = new ImItem(4, "\u66f4\u65b0\u5217\u8868", null, false);
        chooseItem = new ImItem(1, "\u53d1\u8a00", null, false);
        publicSpeakItem = new ImItem(2, "\u516c\u5f00\u53d1\u8a00", null, false);
        nicknameItem = new ImItem(3, "\u4fee\u6539\u6635\u79f0", null, false);
        emojiForm = new ImItem(4, "\u804a\u5ba4\u8bbe\u7f6e", null, true);
        // These two start with empty labels; rebuildChatMenu fills them in from the current
        // configuration flags before each display.
        historyPanel = new ImItem(1, "", emojiForm, false);
        blacklistPanel = new ImItem(2, "", emojiForm, false);
        greetItem = new ImItem(1, "\u70b9\u64ad", null, false);
        chatSession = new ImItem(2, "\u9884\u89c8", null, false);
    }

    /**
     * On failure, backgroundImage keeps whatever value it already had, which may be null.
     */
    public void loadFrameImage() {
        try {
            backgroundImage = Image.createImage("/Frame.png");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Adds a menu item to the hash table, keyed by its level.
     */
    public void addMenuItem(ImItem item) {
        // Keyed by level, so adding a second item with the same level replaces the first; each
        // menu must give its items distinct levels.
        itemCache.put(new Integer(item.level), item);
    }

    /**
     * Removes a menu item from the hash table by its level key.
     */
    public void removeMenuItem(ImItem item) {
        // Removes whatever item currently holds that level, which need not be the instance passed
        // in.
        itemCache.remove(new Integer(item.level));
    }

    /**
     * Rebuilds the hash table content for the current menu based on state.
     */
    public void rebuildContactMenu() {
        // Builds the main list menu: three fixed entries plus actions that depend on whether the
        // focused row is a group or a contact.
        Object element;
        // The top-level builders create the table lazily; the submenu builders assume it already
        // exists.
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();

        // Dynamically rename the base "My Status" menu by current state
        if (state == 4) {
            friendList.name = "\u6211\u7684\u72b6\u6001";
        } else if (state == 5) {
            friendList.name = "QQ\u72b6\u6001";
        } else if (state == 6) {
            friendList.name = "MSN\u72b6\u6001";
        }
        // Add baseline menu options
        addMenuItem(friendList);
        addMenuItem(settingsMenu);
        addMenuItem(addFriendMenu);

        // Add secondary options based on the currently focused element
        if (pageStart + scrollOffset >= 0) {
            // A FriendEntry row receives the group actions; an Integer row is a contact index and
            // receives the per-contact actions.
            element = displayItems.elementAt(pageStart + scrollOffset);
            if (element instanceof FriendEntry) {
                addMenuItem(groupSendItem);
                addMenuItem(groupMenu);
            } else if (element instanceof Integer) {
                Contact contact = (Contact) BBTMIDlet.instance.config.buddies
                        .elementAt(((Integer) element).intValue());
                // bindItem is offered only for contacts that are neither a bare domain nor carry a
                // resource.
                if (!contact.isBareDomain() && !contact.hasResource()) {
                    addMenuItem(bindItem);
                }
                addMenuItem(contactItem);
                addMenuItem(markMenu);
                addMenuItem(friendMenu);
            }
            element = null;
        }

        // Focus and highlight return to the first slot, and the icon cache is cleared, because the
        // new item set may differ from the old.
        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Builds the status / enter / create / refresh list menu.
     */
    public void rebuildMyStatusMenu() {
        // Same lazy creation and reset pattern as rebuildContactMenu, but with a fixed set of four
        // items and the default status label.
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();

        friendList.name = "\u6211\u7684\u72b6\u6001";
        addMenuItem(friendList);
        addMenuItem(enterItem);
        addMenuItem(groupItem);
        addMenuItem(contactList);
        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Fixed four-item menu; emojiForm opens a submenu that rebuildChatMenu fills.
     */
    public void rebuildPublicMenu() {
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();
        addMenuItem(chooseItem);
        addMenuItem(publicSpeakItem);
        addMenuItem(nicknameItem);
        addMenuItem(emojiForm);
        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Builds the speak / add friend / view details menu.
     */
    public void rebuildSearchMenu() {
        // addAsFriendItem and blacklistEntry are also children of friendMenu elsewhere, so their
        // parent is cleared here to show them as top-level entries.
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();

        addMenuItem(chooseItem);

        addAsFriendItem.parent = null;
        addMenuItem(addAsFriendItem);

        blacklistEntry.parent = null;
        addMenuItem(blacklistEntry);
        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Build menu items for group chat display settings.
     */
    public void rebuildChatMenu() {
        // Submenu of emojiForm; it needs itemCache to exist already and does not reset iconCache
        // or highlightIndex.
        itemCache.clear();

        if (BBTMIDlet.instance.config.showPrivateChat) {
            historyPanel.name = "\u5173\u95ed\u79c1\u804a\u663e\u793a";
        } else {
            historyPanel.name = "\u5f00\u542f\u79c1\u804a\u663e\u793a";
        }

        if (BBTMIDlet.instance.config.acceptStrangers) {
            blacklistPanel.name = "\u5173\u95ed\u7cfb\u7edf\u6d88\u606f";
        } else {
            blacklistPanel.name = "\u5f00\u542f\u7cfb\u7edf\u6d88\u606f";
        }

        addMenuItem(historyPanel);
        addMenuItem(blacklistPanel);
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Builds the settings menu.
     */
    public void rebuildSettingsMenu() {
        // Settings submenu with seven fixed entries at levels 1 to 7; it assumes itemCache was
        // created by an earlier top-level rebuild.
        itemCache.clear();
        addMenuItem(qqBindItem);
        addMenuItem(msnBindItem);
        addMenuItem(editPageItem);
        addMenuItem(personalSettingsItem);
        addMenuItem(deleteChatRecordItem);
        addMenuItem(clearItem);
        addMenuItem(detailPanel);
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Group submenu: blacklistGroupItem is always present, and delete and mailItem are added only
     * in state 4 for a focused group whose account differs from the fixed name in the comparison.
     */
    public void rebuildGroupMenu() {
        itemCache.clear();
        // Outside state 4 the focused row is never read, so only the single blacklist entry is
        // shown.
        if (state == 4) {
            Object element = displayItems.elementAt(pageStart + scrollOffset);
            if (element instanceof FriendEntry
                    && ((FriendEntry) element).account.compareTo("\u90a6\u90a6\u4e50\u56ed") != 0) {
                addMenuItem(deleteGroupItem);
                addMenuItem(mailItem);
            }
        }
        addMenuItem(blacklistGroupItem);
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Builds the mark menu for the focused contact.
     */
    public void rebuildContactActionMenu() {
        // The focused row must be an Integer contact index here; a FriendEntry row would throw
        // ClassCastException.
        itemCache.clear();

        int index = ((Integer) displayItems.elementAt(pageStart + scrollOffset)).intValue();
        ImItem menuItem = null;

        // enableItem and disableItem share level 1, so exactly one of them occupies that slot,
        // chosen by the contact's incoming flag.
        if (!((Contact) BBTMIDlet.instance.config.buddies.elementAt(index)).incoming) {
            addMenuItem(enableItem);
        } else {
            addMenuItem(disableItem);
        }
        menuItem = null;

        addMenuItem(aboutPanel);
        addMenuItem(currentGroup);
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Build menu items for search result pagination/action.
     */
    public void rebuildPageMenu() {
        // Result-list menu: the three action items have their parent cleared so they appear
        // top-level, followed by optional paging entries.
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();

        addAsFriendItem.parent = null;
        addMenuItem(addAsFriendItem);

        forwardItem.parent = null;
        addMenuItem(forwardItem);

        blacklistEntry.parent = null;
        addMenuItem(blacklistEntry);

        // nextPageItem appears when the current result list holds 15 or more entries; for example,
        // searchPage 1 with 15 results shows next but not previous.
        if (BBTMIDlet.instance.config.contactList.size() >= 15) {
            addMenuItem(nextPageItem);
        }

        // prevPageItem appears on every page after the first.
        if (BBTMIDlet.instance.config.searchPage > 1) {
            addMenuItem(prevPageItem);
        }

        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Builds the play / preview menu.
     */
    public void rebuildChatRoomMenu() {
        // Two-item menu holding greetItem at level 1 and chatSession at level 2.
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();

        addMenuItem(greetItem);

        addMenuItem(chatSession);

        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Builds the friend management menu for the focused contact.
     */
    public void rebuildFriendMenu() {
        // Friend-management submenu; like rebuildContactActionMenu, it requires the focused row to
        // be an Integer contact index.
        itemCache.clear();

        int index = ((Integer) displayItems.elementAt(pageStart + scrollOffset)).intValue();
        ImItem menuItem = null;
        Contact entry = (Contact) BBTMIDlet.instance.config.buddies.elementAt(index);
        short rank = entry.rank;

        // Bare-domain contacts and contacts of rank 4 get only the chat-log entry.
        if (!entry.isBareDomain() && entry.rank != 4) {
            addMenuItem(blacklistFriendItem);

            deleteFriendItem.parent = friendMenu;
            addMenuItem(deleteFriendItem);

            // historyItem and addAsFriendItem both use level 3; their conditions, rank above 1
            // versus rank 0 or 1, never hold together, so they never overwrite each other.
            if (entry.serviceKind == 0 && rank > 1) {
                historyItem.parent = friendMenu;
                addMenuItem(historyItem);
            }

            // Example: rank 2 with serviceKind 0 yields levels 5, 4, 3 (historyItem), 2 and 1;
            // rank 1 yields addAsFriendItem at level 3 instead.
            if (rank == 1 || rank == 0) {
                addAsFriendItem.parent = friendMenu;
                addMenuItem(addAsFriendItem);
            }
            menuItem = null;

            blacklistEntry.parent = friendMenu;
            addMenuItem(blacklistEntry);
        }

        addMenuItem(chatLogItem);
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Builds the delete / add friend / view details menu.
     */
    public void rebuildBlacklistMenu() {
        // Blacklist menu: the three shared items have their parent cleared so they appear as
        // top-level entries here.
        if (itemCache == null) {
            itemCache = new Hashtable();
        }
        itemCache.clear();

        deleteFriendItem.parent = null;
        addMenuItem(deleteFriendItem);

        addAsFriendItem.parent = null;
        addMenuItem(addAsFriendItem);

        blacklistEntry.parent = null;
        addMenuItem(blacklistEntry);
        focusIndex = 0;
        iconCache = null;
        highlightIndex = 0;
        layoutItems();
    }

    /**
     * Build status selection menu (online, away, etc.).
     */
    public void rebuildStatusMenu() {
        // Status submenu: state 5 omits busyItem, state 6 omits backItem, and cancelItem appears
        // only in those two states; any other state shows levels 1 to 4.
        itemCache.clear();
        addMenuItem(chatForm);

        if (state != 5) {
            addMenuItem(busyItem);
        }

        if (state != 6) {
            addMenuItem(backItem);
        }
        addMenuItem(awayItem);
        if (state == 6 || state == 5) {
            addMenuItem(cancelItem);
        }
        layoutItems();
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Build "add contact" options menu; QQ and MSN entries only when bound.
     */
    public void rebuildAddMenu() {
        // Add-contact submenu; the two account-specific entries also require their presence values
        // to be above 0, not just a bound account.
        itemCache.clear();

        addMenuItem(formMain);
        addMenuItem(createItem);
        if (BBTMIDlet.instance.config.qqBound && BBTMIDlet.instance.config.qqPresence > 0) {
            addMenuItem(nextItem);
        }
        if (BBTMIDlet.instance.config.msnBound && BBTMIDlet.instance.config.msnPresence > 0) {
            addMenuItem(charItem);
        }

        layoutItems();
        focusIndex = 0;
        layoutItems();
    }

    /**
     * Returns the currently focused ImItem menu item.
     */
    public ImItem getFocusedItem() {
        // Enumeration positions are counted down from size - 1, so focusIndex 0 selects the last
        // element the enumeration yields; for example, with 3 items and focusIndex 0, the third
        // element is returned.
        Enumeration itemsEnum = itemCache.elements();
        int index = itemCache.size() - 1;
        while (itemsEnum.hasMoreElements()) {
            ImItem item = (ImItem) itemsEnum.nextElement();
            if (focusIndex == index) {
                return item;
            }
            index--;
        }
        // Reached when focusIndex lies outside 0 to size - 1, including when the table is empty.
        return null;
    }

    /**
     * Copies the stored settings into the editable fields.
     */
    public void loadMenuState() {
        // Copies the settings into the edit fields in this fixed pairing: hasFocus holds
        // autoLogin, messageSound soundOn, autoUpdateTheme notifyOn, autoReply autoForward and
        // permissionMode sortMode.
        hasFocus = BBTMIDlet.instance.config.autoLogin;
        messageSound = BBTMIDlet.instance.config.soundOn;
        autoUpdateTheme = BBTMIDlet.instance.config.notifyOn;
        autoReply = BBTMIDlet.instance.config.autoForward;
        permissionMode = BBTMIDlet.instance.config.sortMode;
        contentText = new StringBuffer(BBTMIDlet.instance.config.autoReplyText);
    }

    /**
     * Writes the editable fields back to the settings and saves them.
     */
    public void saveMenuState() {
        // Writes the same pairs back in the reverse direction, persists them, and then drops
        // contentText.
        BBTMIDlet.instance.config.autoLogin = hasFocus;
        BBTMIDlet.instance.config.soundOn = messageSound;
        BBTMIDlet.instance.config.notifyOn = autoUpdateTheme;
        BBTMIDlet.instance.config.autoForward = autoReply;
        BBTMIDlet.instance.config.sortMode = permissionMode;
        BBTMIDlet.instance.config.autoReplyText = contentText.toString();
        BBTMIDlet.instance.config.saveSettings();
        // After this, contentText is null, so loadMenuState must run again before the next save.
        contentText = null;
    }

    /**
     * Validates and submits the personal profile.
     */
    public void submitNickname() {
        // Rejects a nickname that is empty after trimming, before any character check runs.
        if (detailBuffer.toString().trim().length() < 1) {
            BBTMIDlet.instance.showAlert("\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a\uff01", 3000, AlertType.WARNING);
        } else if (checkValidText(detailBuffer.toString().trim())
                && checkValidText(ageText.toString().trim())
                && checkValidText(contactText.toString().trim())) {
            // The submitted nickname embeds the area code between separators; for example, "Tom"
            // with areaValue 12 becomes "Tom@12@".
            String nickname = new StringBuffer().append(detailBuffer.toString().trim()).append("@")
                    .append(areaValue)
                    .append("@")
                    .toString();
            String truenick = ageText.toString().trim();
            String sex = String.valueOf(sexCode);
            String age = regionText.toString().trim();
            // The profile is sent with the value from ageText in the truenick slot and the value
            // from regionText in the age slot.
            BBTMIDlet.instance.config.connection.setVCard(new Buddy("", nickname, truenick, sex, age,
                    contactText.toString()));

            nickname = null;
            truenick = null;
            sex = null;
            age = null;
            // Reached only after a successful submit; any failed check leaves the screen as it is
            // so the user can correct the input.
            onSoftKey(-7);
        }
    }

    /**
     * Checks that the given string contains none of the rejected symbol
     * characters; shows an alert if it does.
     */
    public boolean checkValidText(String text) {
        // The checks short-circuit in submitNickname, so at most one alert appears per attempt.
        boolean valid = true;
        char[] chars = text.toCharArray();
        // Stops at the first listed character; an empty string passes.
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case 161:
                case 162:
                case 163:
                case 165:
                case 169:
                case 174:
                case 191:
                case 8233:
                case 8364:
                    valid = false;
                    break;
            }
            if (!valid) {
                break;
            }
        }
        chars = null;
        if (!valid) {
            BBTMIDlet.instance.showAlert("\u6709\u975e\u6cd5\u5b57\u7b26\u8f93\u5165\uff01", 3000, AlertType.WARNING);
            return false;
        }
        return true;
    }

    /**
     * Handles selection of status menu items (online, busy, away, etc.).
     */
    public void onStatusSelected(ImItem item) {
        // Unknown items fall through with code 0 and empty text, the same values chatForm uses.
        int presenceCode = 0;
        // This local shadows the statusText field, so the field is never changed here.
        String statusText = "";

        // busyItem and awayItem share code 0 with chatForm and differ only by the text sent;
        // backItem sends code 2 and cancelItem code 1.
        if (item == chatForm) {
            presenceCode = 0;
            statusText = "";
        } else if (item == busyItem) {
            presenceCode = 0;
            statusText = "dnd";
        } else if (item == awayItem) {
            presenceCode = 0;
            statusText = "away";
        } else if (item == backItem) {
            presenceCode = 2;
            statusText = "";
        } else if (item == cancelItem) {
            presenceCode = 1;
            statusText = "";
        }

        // State 5 routes presence to qqAccount, state 6 to msnAccount, and any other state sends
        // it with an empty account string.
        if (state == 5) {
            BBTMIDlet.instance.config.setPresence(BBTMIDlet.instance.config.qqAccount, presenceCode,
                    statusText);
            // serviceMode is cleared on every state-5 change and set again only for code 2 when
            // qqPresence is not above 0.
            BBTMIDlet.instance.config.serviceMode = false;
            // Example: backItem with qqPresence 3 sets qqPresence to 4 and leaves serviceMode
            // false; with qqPresence 0, serviceMode becomes true instead.
            if (presenceCode == 2) {
                if (BBTMIDlet.instance.config.qqPresence > 0) {
                    BBTMIDlet.instance.config.qqPresence = 4;
                } else {
                    BBTMIDlet.instance.config.serviceMode = true;
                }
            }
        } else if (state == 6) {
            BBTMIDlet.instance.config.setPresence(BBTMIDlet.instance.config.msnAccount, presenceCode,
                    statusText);
        } else {
            // Every other state uses an empty account string, so this branch covers the default
            // account.
            BBTMIDlet.instance.config.setPresence("", presenceCode,
                    statusText);
        }
    }
}
