/*
 * Implements the main full-screen canvas of the messaging client: it sets up fonts, the icon
 * sheet, the theme colour and notification tone, then builds a fixed set of TreeNode objects once
 * and reassembles them into context menus on demand. Each rebuild method clears openMenu, inserts
 * the items that fit the current state, focused row or stored configuration, resets focus, and
 * calls layoutItems. Menu slots are keyed by each item's order, so items sharing an order replace
 * one another. Input is read from the mutable buffers and written back through
 * BBTMIDlet.instance.session, which also holds the buddy list, presence and settings.
 *
 * Runs the main full-screen view: dispatchCommand turns the selected menu node into one action,
 * and the paint methods draw whichever view is current. The open pop-up menu level is held in
 * openMenu. When an expandable node is chosen, that level is copied into parentMenu so paintItems
 * draws it behind the next level. layoutItems must run before painting, because it writes each
 * node's screen position into the node's x and y fields. Much of the behaviour depends
 * on the shared state number and on the list position pageStart + scrollOffset. Other screens,
 * stored data and the network client are reached through BBTMIDlet.instance.session.
 *
 * Paints the form screens of a full-screen MIDP chat client: a friend-search form, a contact
 * detail page, a move-to-group chooser, add-friend prompts, and account settings and bound-account
 * pages for the kind-1 and kind-2 account types. Every draw method follows the same pattern: paint
 * the background, paint the footer overlay, draw the soft-key labels and the header, centre a
 * white title at y 188, then draw fields, the focus highlight and the checkbox state. Navigation
 * is shared through formFocus, which each form clamps to its own range at paint time. Input text
 * comes from StringBuffer fields filled elsewhere. loadProfileFields copies the session's own
 * profile card into the editable buffers.
 *
 * A full-screen canvas that draws and switches between the screens of a messaging client. The
 * `state` field selects the current screen and `formFocus` selects the focused control on it.
 * The open* methods allocate fresh input buffers, reset focus and scrolling, and then set `state`.
 * The confirm* methods build a prompt string and wrap it into `promptLines` through `wrapText`,
 * saving the current state in `returnState` before switching. The paint methods draw fixed layouts
 * sized for a 176x208 screen. The list actions find the selected row in `displayItems` at index
 * `pageStart + scrollOffset`.
 *
 * Paints and sets up the prompt, confirm, list and input screens of a Nokia FullCanvas, choosing
 * among them by the numeric state field. The show and confirm methods prepare text or buffers and
 * set a new state; several first keep the state being left in returnState. The paint methods then
 * draw that screen from promptLines lines, the list and page fields, the input buffers and the title
 * text. Each paint method layers two regions of backgroundImage around its content, draws soft key
 * labels in the bottom corners and calls paintHeader. The list screens share pageStart,
 * scrollOffset, pageSize, rowHeight and listTop, and correct them on every repaint.
 *
 * Paints the screens of a chat client on a full-screen canvas: the room conversation list, the
 * member list, an emoticon picker, a message composer, a login progress screen and a paged user
 * list. It also rebuilds displayItems for the contact-group screens and for message filtering. The
 * list painters share one paging scheme: pageStart is the index of the first visible row and
 * scrollOffset is the highlighted row within the page. Each painter corrects both against its own
 * data Vector before drawing. Every screen draws its content over one region of backgroundImage,
 * then draws a second region of the same image as a frame, then the header, soft-key labels and a
 * centred white title. Because of that order, the frame covers anything that spills outside the
 * list area.
 *
 * MainCanvas is a full-screen Nokia canvas that draws one screen for each value of state and
 * turns key presses and typed input into session requests. paint first clears the whole screen,
 * then calls the painter for the current state, then lays the option list over it when
 * menuOpen is set. The list painters share pageStart, scrollOffset, pageSize, rowHeight and
 * listTop, so moving between lists keeps the same paging rules. login and register build query
 * strings and hand them to the midlet on a Timer thread. readTheme reads length-prefixed theme
 * blocks.
 *
 * Turns soft-key and navigation input on a full-screen canvas into screen changes and network
 * requests. The short field state picks the active screen: states 4, 5 and 6 are buddy lists for
 * serviceKind 0, 1 and 2, while getSelectedContact reads 9, 10 and 15 from session.conferenceMembers,
 * contactList and blockedBuddies. pageStart plus scrollOffset always gives the row under the
 * cursor. Key handlers fill StringBuffer fields through BBTMIDlet.instance.textInput, submit
 * methods read them back, and cancel paths set them to null. Group and mark operations walk
 * session.buddies, change flags or group on matching Contact objects, and send '#'-joined ids in
 * batches through session.connection.enqueue.
 *
 * Drives the key handling of a full-screen Nokia canvas for a messaging client, where each
 * handle…Key method maps key codes onto one screen's fields. They share a few fields: state (the
 * screen now shown), returnState (the screen to go back to), menuOpen (whether a popup menu
 * is open) and formFocus (the focused form row). Paged lists use pageStart and scrollOffset, and
 * scrolled views use topLine and the image offsets. Most exits set state and then call
 * rebuildDisplayList, so the shown list always matches the new screen. Text entry goes through
 * BBTMIDlet.instance.textInput.open, which receives the StringBuffer to edit, and account work goes
 * to BBTMIDlet.instance.session, with the result saved through store.saveSettings.
 *
 * Runs a full-screen, key-driven interface in which the single state field picks the handler for
 * each key: keyPressed dispatches, and a background run() loop drives the splash, a two-frame
 * animation and a blink timer. The list screens share one cursor model: pageStart plus
 * scrollOffset is the absolute index of the highlighted row, Up and Down move scrollOffset within
 * the list size, and the keys 1, 3, 7 and 9 page up, jump home, page down or jump to the end. On
 * list screens the left soft key toggles menuOpen, and while it is set every key goes to
 * handleMenuKey instead of the list. Left and Right move state between the top-level categories
 * 4 to 9, skipping some by account flags, and most of these moves rebuild displayItems. Shared
 * objects such as session, the forms and the display are reached through BBTMIDlet.instance and
 * BBTMIDlet.display.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Screen and state codes, all distinct values from 0 to 44: state holds the screen shown and
     * returnState the one to go back to. No screen is drawn for STATE_UNUSED.
     */
    private static final short STATE_SPLASH = 0;
    public static final short STATE_START_MENU = 1;
    private static final short STATE_LOGIN = 2;
    static final short STATE_LOGIN_PROGRESS = 3;
    static final short STATE_BUDDY_LIST = 4;
    static final short STATE_QQ_BUDDY_LIST = 5;
    static final short STATE_MSN_BUDDY_LIST = 6;
    public static final short STATE_CHAT_ROOMS = 7;
    public static final short STATE_ROOM_MESSAGES = 8;
    public static final short STATE_ROOM_MEMBERS = 9;
    private static final short STATE_SEARCH_RESULTS = 10;
    public static final short STATE_NOTICE = 11;
    private static final short STATE_SETTINGS = 12;
    private static final short STATE_PROFILE_EDITOR = 13;
    private static final short STATE_AVATAR_PICKER = 14;
    public static final short STATE_BLACKLIST = 15;
    private static final short STATE_CONFIRM_DELETE_CONTACT = 16;
    private static final short STATE_CONFIRM_BLACKLIST = 17;
    private static final short STATE_CONTACT_DETAIL = 18;
    private static final short STATE_MOVE_TO_GROUP = 19;
    private static final short STATE_CONFIRM_MOVE = 20;
    private static final short STATE_CONFIRM_DELETE_GROUP = 21;
    private static final short STATE_SEARCH_FORM = 22;
    private static final short STATE_QQ_BOUND = 23;
    public static final short STATE_QQ_BIND = 24;
    private static final short STATE_MSN_BOUND = 25;
    public static final short STATE_MSN_BIND = 26;
    private static final short STATE_CONFIRM_UNBIND_QQ = 27;
    private static final short STATE_CONFIRM_UNBIND_MSN = 28;
    private static final short STATE_ADD_QQ_BUDDY = 29;
    private static final short STATE_ADD_MSN_BUDDY = 30;
    private static final short STATE_HISTORY_LIST = 31;
    public static final short STATE_ROOM_COMPOSER = 32;
    public static final short STATE_EMOTICON_PICKER = 33;
    public static final short STATE_CREATE_ROOM = 34;
    private static final short STATE_CONFIRM_LOGOUT = 35;
    public static final short STATE_REGISTER = 36;
    public static final short STATE_UNUSED = 37;
    public static final short STATE_SERVICE_LIST = 38;
    public static final short STATE_SERVICE_ITEM = 44;
    public static final short STATE_SERVICE_AUDIO = 39;
    public static final short STATE_SERVICE_IMAGE = 40;
    public static final short STATE_MESSAGE_AUDIO = 41;
    public static final short STATE_MESSAGE_IMAGE = 42;
    public static final short STATE_SERVICE_FRIEND_ID = 43;

    public Contact selectedFriend;
    public short topLine = 0;
    public short cursorY = 0;
    public short imageOffsetY = 0;
    public short imageX = 16;
    public short imageY = 30;
    public short panelWidth = 144;
    public short panelHeight = 142;
    public Image promptImage;
    public Displayable previousDisplayable;

    public short returnState = STATE_SPLASH;
    /**
     * Starts at STATE_SPLASH; the menu builders and onStatusSelected branch on its value.
     */
    public short state = STATE_SPLASH;

    public short formFocus = 0;

    public boolean showOffline = true;
    public boolean showUsernames = false;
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
    public int groupNameX = 43;
    public int avatarX = 28;
    public int contactNameX = 58;
    public int menuFocus = 0;
    public int menuItemHeight = 18;
    public int menuItemWidth = 90;
    public Hashtable openMenu; // Menu items keyed by order

    /**
     * Set to null by every top-level menu rebuild, so no parent menu level is drawn behind the
     * new menu contents.
     */
    public Hashtable parentMenu;

    public int parentFocus = 0;
    public boolean menuOpen = false;

    public TreeNode statusMenu;
    public TreeNode addFriendMenu;
    public TreeNode groupSendItem;
    public TreeNode groupMenu;
    public TreeNode settingsMenu;

    public TreeNode whoIsOnlineItem;
    public TreeNode customSearchItem;
    public TreeNode addQqFriendItem;
    public TreeNode addMsnFriendItem;
    public TreeNode onlineItem;
    public TreeNode busyItem;
    public TreeNode invisibleItem;
    public TreeNode awayItem;
    public TreeNode offlineItem;
    public TreeNode enterItem;
    public TreeNode createRoomItem;

    public TreeNode refreshRoomsItem;
    public TreeNode speakItem;
    public TreeNode publicSpeakItem;
    public TreeNode nicknameItem;
    public TreeNode roomSettingsMenu;
    public TreeNode privateChatItem;
    public TreeNode systemMessageItem;
    public TreeNode directedSendItem;
    public TreeNode markMenu;
    public TreeNode friendMenu;

    public TreeNode markItem;
    public TreeNode unmarkItem;
    public TreeNode markAllItem;
    public TreeNode unmarkAllItem;

    public TreeNode blacklistFriendItem;
    public TreeNode deleteFriendItem;
    public TreeNode moveItem;
    public TreeNode chatLogItem;
    public TreeNode detailItem;
    public TreeNode nextPageItem;
    public TreeNode prevPageItem;
    public TreeNode sendMessageItem;

    public TreeNode addAsFriendItem;
    public TreeNode previewItem;
    public TreeNode orderItem;
    public TreeNode orderForContactItem;

    public TreeNode renameGroupItem;

    public TreeNode deleteGroupItem;
    public TreeNode blacklistGroupItem;
    public TreeNode qqBindItem;
    public TreeNode msnBindItem;
    public TreeNode systemSettingsItem;

    public TreeNode personalSettingsItem;
    public TreeNode deleteChatRecordItem;
    public TreeNode chatHistoryItem;

    public TreeNode defaultThemeItem;

    public TreeNode[] menuItems;

    public Object selectedItem;
    public String serviceTitle;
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
    public StringBuffer passwordInput;
    public boolean saveLogin;

    public boolean invisibleLogin;

    public boolean useProxy;
    public boolean saveHistory;
    public boolean messageSound;
    public boolean autoUpdateTheme;
    public boolean autoReply;
    public int permissionMode;
    public StringBuffer autoReplyText;

    public StringBuffer nicknameInput;
    public short sexCode;
    public short avatarNumber;
    public StringBuffer ageText;
    public StringBuffer regionText;
    public StringBuffer contactText;
    public String confirmLabel = "\u786e\u5b9a";
    public String backLabel = "\u8fd4\u56de";
    public String cancelLabel = "\u53d6\u6d88";
    public String removeLabel = "\u89e3\u9664";
    public String bindLabel = "\u7ed1\u5b9a";

    public Vector promptLines = new Vector();
    public short progressWidth = 0;
    public String menuLabel = "\u83dc\u5355";
    public String exitLabel = "\u9000\u51fa";
    /**
     * Each element is either a FriendEntry for a group row or an Integer index into session.buddies
     * for a contact row; pageStart + scrollOffset gives the focused element's absolute index.
     */
    public Vector displayItems; // Dynamic menu/category items
    public Buddy profile;
    public int marqueeOffset = 0;
    public StringBuffer groupNameBuffer;
    public boolean isNewGroup = false;
    public short groupIndex = 0;
    public String targetGroup = null;
    public String groupToDelete = null;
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
    public StringBuffer qqNumberInput;
    public StringBuffer qqPasswordInput;
    public StringBuffer msnAccountInput;
    public StringBuffer msnPasswordInput;
    public Jid currentChat;
    public StringBuffer draftText;
    public boolean whisper = false;
    public short emoticonIndex = -1;
    public StringBuffer roomNicknameInput;
    public StringBuffer roomPasswordInput;
    public StringBuffer roomNameInput;
    public long lastTickTime = 0;

    /**
     * Holds the first argument of applyTheme and is reset to 0 whenever the default theme is
     * loaded.
     */
    public static byte themeType = 0;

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

        // Must run before any rebuild method, because those methods add and rename these TreeNode
        // instances.
        initMenus();

        // Fall back to the default theme when none is stored
        if (!PersistentStore.loadTheme(this)) {
            // Only reached when PersistentStore.loadTheme returns false, meaning no stored theme
            // was applied.
            loadDefaultTheme();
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
     * Restores the default theme: theme type 0, the built-in highlight colour, the frame image
     * and a tone read from a bundled resource.
     */
    public void loadDefaultTheme() {
        themeType = 0;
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
                inputStream.close();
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
    public void applyTheme(byte type, int color, byte[] imageData, byte[] soundData) {
        try {
            themeType = type;
            highlightColor = color;
            backgroundImage = Image.createImage(imageData, 0, imageData.length);
            BBTMIDlet.notificationSound = new Sound(soundData, Sound.FORMAT_TONE);
        } catch (Exception e) {
            // This overwrites themeType, highlightColor and backgroundImage, so a failed tone
            // after a good image still leaves the default frame image in place.
            loadDefaultTheme();
            e.printStackTrace();
        }
    }

    // Release the player when the canvas is hidden
    @Override
    protected void hideNotify() {
        // Both session and its player are checked first, since the canvas can be hidden before any
        // session or player exists.
        if (BBTMIDlet.instance.session != null && BBTMIDlet.instance.session.player != null) {
            BBTMIDlet.instance.session.releasePlayer();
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
        // Each TreeNode takes an order, a label, a parent item and a flag; the flag is true exactly
        // for the items that other items name as their parent.
        statusMenu = new TreeNode(1, "\u6211\u7684\u72b6\u6001", null, true);
        orderForContactItem = new TreeNode(2, "\u7ed9\u4ed6/\u5979\u70b9\u64ad", null, false);
        addFriendMenu = new TreeNode(3, "\u6dfb\u52a0\u597d\u53cb", null, true);
        groupSendItem = new TreeNode(4, "\u7fa4\u53d1\u6d88\u606f", null, false);
        groupMenu = new TreeNode(5, "\u5206\u7ec4\u7ba1\u7406", null, true);
        settingsMenu = new TreeNode(7, "\u8bbe\u7f6e", null, true);
        directedSendItem = new TreeNode(4, "\u5b9a\u5411\u7fa4\u53d1", null, false);
        markMenu = new TreeNode(5, "\u6807\u8bb0\\\u53d6\u6d88", null, true);
        friendMenu = new TreeNode(6, "\u597d\u53cb\u7ba1\u7406", null, true);

        // Children are created with their parent menu, but several shared items such as
        // addAsFriendItem, detailItem, deleteFriendItem and moveItem have their parent
        // reassigned by whichever rebuild method uses them.
        deleteGroupItem = new TreeNode(1, "\u5220\u9664", groupMenu, false);
        renameGroupItem = new TreeNode(2, "\u6539\u540d", groupMenu, false);
        blacklistGroupItem = new TreeNode(3, "\u9ed1\u540d\u5355", groupMenu, false);
        markItem = new TreeNode(1, "\u6807\u8bb0", markMenu, false);
        unmarkItem = new TreeNode(1, "\u53d6\u6d88\u6807\u8bb0", markMenu, false);
        markAllItem = new TreeNode(2, "\u5168\u90e8\u6807\u8bb0", markMenu, false);
        unmarkAllItem = new TreeNode(3, "\u5168\u90e8\u53d6\u6d88", markMenu, false);
        blacklistFriendItem = new TreeNode(5, "\u5230\u9ed1\u540d\u5355", friendMenu, false);
        deleteFriendItem = new TreeNode(4, "\u5220\u9664", friendMenu, false);
        moveItem = new TreeNode(3, "\u79fb\u52a8", friendMenu, false);
        chatLogItem = new TreeNode(1, "\u804a\u5929\u8bb0\u5f55", friendMenu, false);
        detailItem = new TreeNode(2, "\u67e5\u770b\u8be6\u60c5", friendMenu, false);
        addAsFriendItem = new TreeNode(3, "\u52a0\u4e3a\u597d\u53cb", null, false);
        sendMessageItem = new TreeNode(4, "\u53d1\u9001\u6d88\u606f", null, false);
        prevPageItem = new TreeNode(7, "\u4e0a\u4e00\u9875", null, false);
        nextPageItem = new TreeNode(6, "\u4e0b\u4e00\u9875", null, false);
        onlineItem = new TreeNode(1, "\u5728\u7ebf", statusMenu, false);
        busyItem = new TreeNode(2, "\u5fd9\u788c", statusMenu, false);
        invisibleItem = new TreeNode(3, "\u9690\u8eab", statusMenu, false);
        awayItem = new TreeNode(4, "\u79bb\u5f00", statusMenu, false);
        offlineItem = new TreeNode(5, "\u79bb\u7ebf", statusMenu, false);
        whoIsOnlineItem = new TreeNode(1, "\u770b\u8c01\u5728\u7ebf", addFriendMenu, false);
        customSearchItem = new TreeNode(2, "\u81ea\u5b9a\u4e49", addFriendMenu, false);
        addQqFriendItem = new TreeNode(3, "QQ", addFriendMenu, false);
        addMsnFriendItem = new TreeNode(4, "MSN", addFriendMenu, false);
        qqBindItem = new TreeNode(1, "QQ\u8bbe\u7f6e", settingsMenu, false);
        msnBindItem = new TreeNode(2, "MSN\u8bbe\u7f6e", settingsMenu, false);
        systemSettingsItem = new TreeNode(3, "\u7cfb\u7edf\u8bbe\u7f6e", settingsMenu, false);
        personalSettingsItem = new TreeNode(4, "\u4e2a\u4eba\u8bbe\u7f6e", settingsMenu, false);
        deleteChatRecordItem = new TreeNode(5, "\u5220\u9664\u804a\u5929\u8bb0\u5f55", settingsMenu, false);
        chatHistoryItem = new TreeNode(6, "\u67e5\u770b\u804a\u5929\u5386\u53f2", settingsMenu, false);
        defaultThemeItem = new TreeNode(7, "\u6062\u590d\u9ed8\u8ba4\u4e3b\u9898", settingsMenu, false);
        enterItem = new TreeNode(2, "\u8fdb\u5165", null, false);
        createRoomItem = new TreeNode(3, "\u65b0\u5efa", null, false);
        refreshRoomsItem = new TreeNode(4, "\u66f4\u65b0\u5217\u8868", null, false);
        speakItem = new TreeNode(1, "\u53d1\u8a00", null, false);
        publicSpeakItem = new TreeNode(2, "\u516c\u5f00\u53d1\u8a00", null, false);
        nicknameItem = new TreeNode(3, "\u4fee\u6539\u6635\u79f0", null, false);
        roomSettingsMenu = new TreeNode(4, "\u804a\u5ba4\u8bbe\u7f6e", null, true);
        // These two start with empty labels; rebuildRoomSettingsMenu fills them in from the current
        // session flags before each display.
        privateChatItem = new TreeNode(1, "", roomSettingsMenu, false);
        systemMessageItem = new TreeNode(2, "", roomSettingsMenu, false);
        orderItem = new TreeNode(1, "\u70b9\u64ad", null, false);
        previewItem = new TreeNode(2, "\u9884\u89c8", null, false);
    }

    /**
     * On failure, backgroundImage keeps whatever value it already had, which may be null.
     */
    public void loadFrameImage() {
        try {
            backgroundImage = Image.createImage("/Frame.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a menu item to the hash table, keyed by its order.
     */
    public void addMenuItem(TreeNode item) {
        // Keyed by order, so adding a second item with the same order replaces the first; each
        // menu must give its items distinct orders.
        openMenu.put(new Integer(item.order), item);
    }

    /**
     * Removes a menu item from the hash table by its order key.
     */
    public void removeMenuItem(TreeNode item) {
        // Removes whatever item currently holds that order, which need not be the instance passed
        // in.
        openMenu.remove(new Integer(item.order));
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
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();

        // Dynamically rename the base "My Status" menu by current state
        if (state == STATE_BUDDY_LIST) {
            statusMenu.name = "\u6211\u7684\u72b6\u6001";
        } else if (state == STATE_QQ_BUDDY_LIST) {
            statusMenu.name = "QQ\u72b6\u6001";
        } else if (state == STATE_MSN_BUDDY_LIST) {
            statusMenu.name = "MSN\u72b6\u6001";
        }
        // Add baseline menu options
        addMenuItem(statusMenu);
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
                Contact contact = (Contact) BBTMIDlet.instance.session.buddies
                        .elementAt(((Integer) element).intValue());
                // orderForContactItem is offered only for contacts that are neither a bare domain
                // nor carry a resource.
                if (!contact.isBareDomain() && !contact.hasResource()) {
                    addMenuItem(orderForContactItem);
                }
                addMenuItem(directedSendItem);
                addMenuItem(markMenu);
                addMenuItem(friendMenu);
            }
        }

        // Focus and highlight return to the first slot, and the parent menu is dropped, because the
        // new item set may differ from the old.
        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Builds the status / enter / create / refresh list menu.
     */
    public void rebuildRoomListMenu() {
        // Same lazy creation and reset pattern as rebuildContactMenu, but with a fixed set of four
        // items and the default status label.
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();

        statusMenu.name = "\u6211\u7684\u72b6\u6001";
        addMenuItem(statusMenu);
        addMenuItem(enterItem);
        addMenuItem(createRoomItem);
        addMenuItem(refreshRoomsItem);
        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Fixed four-item menu; roomSettingsMenu opens a submenu that rebuildRoomSettingsMenu fills.
     */
    public void rebuildRoomMenu() {
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();
        addMenuItem(speakItem);
        addMenuItem(publicSpeakItem);
        addMenuItem(nicknameItem);
        addMenuItem(roomSettingsMenu);
        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Builds the speak / add friend / view details menu.
     */
    public void rebuildMembersMenu() {
        // addAsFriendItem and detailItem are also children of friendMenu elsewhere, so their
        // parent is cleared here to show them as top-level entries.
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();

        addMenuItem(speakItem);

        addAsFriendItem.parent = null;
        addMenuItem(addAsFriendItem);

        detailItem.parent = null;
        addMenuItem(detailItem);
        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Build menu items for group chat display settings.
     */
    public void rebuildRoomSettingsMenu() {
        // Submenu of roomSettingsMenu; it needs openMenu to exist already and does not reset
        // parentMenu or parentFocus.
        openMenu.clear();

        if (BBTMIDlet.instance.session.acceptGroupMsgs) {
            privateChatItem.name = "\u5173\u95ed\u79c1\u804a\u663e\u793a";
        } else {
            privateChatItem.name = "\u5f00\u542f\u79c1\u804a\u663e\u793a";
        }

        if (BBTMIDlet.instance.session.acceptStrangers) {
            systemMessageItem.name = "\u5173\u95ed\u7cfb\u7edf\u6d88\u606f";
        } else {
            systemMessageItem.name = "\u5f00\u542f\u7cfb\u7edf\u6d88\u606f";
        }

        addMenuItem(privateChatItem);
        addMenuItem(systemMessageItem);
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Builds the settings menu.
     */
    public void rebuildSettingsMenu() {
        // Settings submenu with seven fixed entries at orders 1 to 7; it assumes openMenu was
        // created by an earlier top-level rebuild.
        openMenu.clear();
        addMenuItem(qqBindItem);
        addMenuItem(msnBindItem);
        addMenuItem(systemSettingsItem);
        addMenuItem(personalSettingsItem);
        addMenuItem(deleteChatRecordItem);
        addMenuItem(chatHistoryItem);
        addMenuItem(defaultThemeItem);
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Group submenu: blacklistGroupItem is always present, and deleteGroupItem and renameGroupItem
     * are added only in state 4 for a focused group whose name differs from the fixed name in the
     * comparison.
     */
    public void rebuildGroupMenu() {
        openMenu.clear();
        // Outside state 4 the focused row is never read, so only the single blacklist entry is
        // shown.
        if (state == STATE_BUDDY_LIST) {
            Object element = displayItems.elementAt(pageStart + scrollOffset);
            if (element instanceof FriendEntry
                    && ((FriendEntry) element).name.compareTo("\u90a6\u90a6\u4e50\u56ed") != 0) {
                addMenuItem(deleteGroupItem);
                addMenuItem(renameGroupItem);
            }
        }
        addMenuItem(blacklistGroupItem);
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Builds the mark menu for the focused contact.
     */
    public void rebuildMarkMenu() {
        // The focused row must be an Integer contact index here; a FriendEntry row would throw
        // ClassCastException.
        openMenu.clear();

        int index = ((Integer) displayItems.elementAt(pageStart + scrollOffset)).intValue();

        // markItem and unmarkItem share order 1, so exactly one of them occupies that slot,
        // chosen by the contact's marked flag.
        if (!((Contact) BBTMIDlet.instance.session.buddies.elementAt(index)).marked) {
            addMenuItem(markItem);
        } else {
            addMenuItem(unmarkItem);
        }

        addMenuItem(markAllItem);
        addMenuItem(unmarkAllItem);
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Build menu items for search result pagination/action.
     */
    public void rebuildUserListMenu() {
        // Result-list menu: the three action items have their parent cleared so they appear
        // top-level, followed by optional paging entries.
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();

        addAsFriendItem.parent = null;
        addMenuItem(addAsFriendItem);

        sendMessageItem.parent = null;
        addMenuItem(sendMessageItem);

        detailItem.parent = null;
        addMenuItem(detailItem);

        // nextPageItem appears when the current result list holds 15 or more entries; for example,
        // searchPage 1 with 15 results shows next but not previous.
        if (BBTMIDlet.instance.session.contactList.size() >= ImSession.searchPageSize) {
            addMenuItem(nextPageItem);
        }

        // prevPageItem appears on every page after the first.
        if (BBTMIDlet.instance.session.searchPage > 1) {
            addMenuItem(prevPageItem);
        }

        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Builds the play / preview menu.
     */
    public void rebuildServiceInfoMenu() {
        // Two-item menu holding orderItem at order 1 and previewItem at order 2.
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();

        addMenuItem(orderItem);

        addMenuItem(previewItem);

        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Builds the friend management menu for the focused contact.
     */
    public void rebuildFriendMenu() {
        // Friend-management submenu; like rebuildMarkMenu, it requires the focused row to
        // be an Integer contact index.
        openMenu.clear();

        int index = ((Integer) displayItems.elementAt(pageStart + scrollOffset)).intValue();
        Contact entry = (Contact) BBTMIDlet.instance.session.buddies.elementAt(index);
        short subscription = entry.subscription;

        // Bare-domain contacts and contacts of subscription 4 get only the chat-log entry.
        if (!entry.isBareDomain() && entry.subscription != 4) {
            addMenuItem(blacklistFriendItem);

            deleteFriendItem.parent = friendMenu;
            addMenuItem(deleteFriendItem);

            // moveItem and addAsFriendItem both use order 3; their conditions, subscription above 1
            // versus 0 or 1, never hold together, so they never overwrite each other.
            if (entry.serviceKind == 0 && subscription > 1) {
                moveItem.parent = friendMenu;
                addMenuItem(moveItem);
            }

            // Example: subscription 2 with serviceKind 0 yields orders 5, 4, 3 (moveItem), 2 and 1;
            // subscription 1 yields addAsFriendItem at order 3 instead.
            if (subscription == 1 || subscription == 0) {
                addAsFriendItem.parent = friendMenu;
                addMenuItem(addAsFriendItem);
            }

            detailItem.parent = friendMenu;
            addMenuItem(detailItem);
        }

        addMenuItem(chatLogItem);
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Builds the delete / add friend / view details menu.
     */
    public void rebuildBlacklistMenu() {
        // Blacklist menu: the three shared items have their parent cleared so they appear as
        // top-level entries here.
        if (openMenu == null) {
            openMenu = new Hashtable();
        }
        openMenu.clear();

        deleteFriendItem.parent = null;
        addMenuItem(deleteFriendItem);

        addAsFriendItem.parent = null;
        addMenuItem(addAsFriendItem);

        detailItem.parent = null;
        addMenuItem(detailItem);
        menuFocus = 0;
        parentMenu = null;
        parentFocus = 0;
        layoutItems();
    }

    /**
     * Build status selection menu (online, away, etc.).
     */
    public void rebuildStatusMenu() {
        // Status submenu: state 5 omits busyItem, state 6 omits invisibleItem, and offlineItem appears
        // only in those two states; any other state shows orders 1 to 4.
        openMenu.clear();
        addMenuItem(onlineItem);

        if (state != STATE_QQ_BUDDY_LIST) {
            addMenuItem(busyItem);
        }

        if (state != STATE_MSN_BUDDY_LIST) {
            addMenuItem(invisibleItem);
        }
        addMenuItem(awayItem);
        if (state == STATE_MSN_BUDDY_LIST || state == STATE_QQ_BUDDY_LIST) {
            addMenuItem(offlineItem);
        }
        layoutItems();
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Build "add contact" options menu; QQ and MSN entries only when bound.
     */
    public void rebuildAddMenu() {
        // Add-contact submenu; the two account-specific entries also require their presence values
        // to be above 0, not just a bound account.
        openMenu.clear();

        addMenuItem(whoIsOnlineItem);
        addMenuItem(customSearchItem);
        if (BBTMIDlet.instance.session.qqBound && BBTMIDlet.instance.session.qqPresence > 0) {
            addMenuItem(addQqFriendItem);
        }
        if (BBTMIDlet.instance.session.msnBound && BBTMIDlet.instance.session.msnPresence > 0) {
            addMenuItem(addMsnFriendItem);
        }

        layoutItems();
        menuFocus = 0;
        layoutItems();
    }

    /**
     * Returns the currently focused TreeNode menu item.
     */
    public TreeNode getFocusedItem() {
        // Enumeration positions are counted down from size - 1, so menuFocus 0 selects the last
        // element the enumeration yields; for example, with 3 items and menuFocus 0, the third
        // element is returned.
        Enumeration itemsEnum = openMenu.elements();
        int index = openMenu.size() - 1;
        while (itemsEnum.hasMoreElements()) {
            TreeNode item = (TreeNode) itemsEnum.nextElement();
            if (menuFocus == index) {
                return item;
            }
            index--;
        }
        // Reached when menuFocus lies outside 0 to size - 1, including when the table is empty.
        return null;
    }

    /**
     * Copies the stored settings into the editable fields.
     */
    public void loadSystemSettings() {
        // Copies the settings into the edit fields of the same name, except that messageSound
        // holds soundOn and permissionMode holds friendRequestMode.
        saveHistory = BBTMIDlet.instance.session.saveHistory;
        messageSound = BBTMIDlet.instance.session.soundOn;
        autoUpdateTheme = BBTMIDlet.instance.session.autoUpdateTheme;
        autoReply = BBTMIDlet.instance.session.autoReply;
        permissionMode = BBTMIDlet.instance.session.friendRequestMode;
        autoReplyText = new StringBuffer(BBTMIDlet.instance.session.autoReplyText);
    }

    /**
     * Writes the editable fields back to the settings and saves them.
     */
    public void saveSystemSettings() {
        // Writes the same pairs back in the reverse direction, persists them, and then drops
        // autoReplyText.
        BBTMIDlet.instance.session.saveHistory = saveHistory;
        BBTMIDlet.instance.session.soundOn = messageSound;
        BBTMIDlet.instance.session.autoUpdateTheme = autoUpdateTheme;
        BBTMIDlet.instance.session.autoReply = autoReply;
        BBTMIDlet.instance.session.friendRequestMode = permissionMode;
        BBTMIDlet.instance.session.autoReplyText = autoReplyText.toString();
        BBTMIDlet.instance.session.saveSettings();
        // After this, autoReplyText is null, so loadSystemSettings must run again before the next save.
        autoReplyText = null;
    }

    /**
     * Validates and submits the personal profile.
     */
    public void submitProfile() {
        // Rejects a nickname that is empty after trimming, before any character check runs.
        if (nicknameInput.toString().trim().length() < 1) {
            BBTMIDlet.instance.showAlert("\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a\uff01", 3000, AlertType.WARNING);
        } else if (checkValidText(nicknameInput.toString().trim())
                && checkValidText(ageText.toString().trim())
                && checkValidText(contactText.toString().trim())) {
            // The submitted nickname embeds the avatar number between separators; for example, "Tom"
            // with avatarNumber 12 becomes "Tom@12@".
            String nickname = nicknameInput.toString().trim() + "@"
                    + avatarNumber
                    + "@";
            String age = ageText.toString().trim();
            String sex = String.valueOf(sexCode);
            String region = regionText.toString().trim();
            // The profile is sent with the value from ageText in the age slot and the value from
            // regionText in the region slot.
            BBTMIDlet.instance.session.connection.setVCard(new Buddy("", nickname, age, sex, region,
                    contactText.toString()));

            // Reached only after a successful submit; any failed check leaves the screen as it is
            // so the user can correct the input.
            handleProfileKey(-7);
        }
    }

    /**
     * Checks that the given string contains none of the rejected symbol
     * characters; shows an alert if it does.
     */
    public boolean checkValidText(String text) {
        // The checks short-circuit in submitProfile, so at most one alert appears per attempt.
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
        if (!valid) {
            BBTMIDlet.instance.showAlert("\u6709\u975e\u6cd5\u5b57\u7b26\u8f93\u5165\uff01", 3000, AlertType.WARNING);
            return false;
        }
        return true;
    }

    /**
     * Handles selection of status menu items (online, busy, away, etc.).
     */
    public void onStatusSelected(TreeNode item) {
        // Unknown items fall through with code 0 and empty text, the same values onlineItem uses.
        int presenceCode = 0;
        // This local shadows the statusText field, so the field is never changed here.
        String statusText = "";

        // busyItem and awayItem share code 0 with onlineItem and differ only by the text sent;
        // invisibleItem sends code 2 and offlineItem code 1.
        if (item == onlineItem) {
            presenceCode = 0;
            statusText = "";
        } else if (item == busyItem) {
            presenceCode = 0;
            statusText = "dnd";
        } else if (item == awayItem) {
            presenceCode = 0;
            statusText = "away";
        } else if (item == invisibleItem) {
            presenceCode = 2;
            statusText = "";
        } else if (item == offlineItem) {
            presenceCode = 1;
            statusText = "";
        }

        // State 5 routes presence to qqAccount, state 6 to msnAccount, and any other state sends
        // it with an empty account string.
        if (state == STATE_QQ_BUDDY_LIST) {
            BBTMIDlet.instance.session.setPresence(BBTMIDlet.instance.session.qqAccount, presenceCode,
                    statusText);
            // qqInvisiblePending is cleared on every state-5 change and set again only for code 2
            // when qqPresence is not above 0.
            BBTMIDlet.instance.session.qqInvisiblePending = false;
            // Example: invisibleItem with qqPresence 3 sets qqPresence to 4 and leaves
            // qqInvisiblePending false; with qqPresence 0, qqInvisiblePending becomes true instead.
            if (presenceCode == 2) {
                if (BBTMIDlet.instance.session.qqPresence > 0) {
                    BBTMIDlet.instance.session.qqPresence = 4;
                } else {
                    BBTMIDlet.instance.session.qqInvisiblePending = true;
                }
            }
        } else if (state == STATE_MSN_BUDDY_LIST) {
            BBTMIDlet.instance.session.setPresence(BBTMIDlet.instance.session.msnAccount, presenceCode,
                    statusText);
        } else {
            // Every other state uses an empty account string, so this branch covers the default
            // account.
            BBTMIDlet.instance.session.setPresence("", presenceCode,
                    statusText);
        }
    }
    public TreeNode exitItem;

    /**
     * Acts on the node returned by getFocusedItem by comparing it by identity against the menu
     * node fields, so each node must be a distinct object for its branch to be reached. Expandable
     * nodes first snapshot the current level. Most branches clear menuOpen before acting;
     * the group, mark and friend menu items and the add-QQ-friend, add-MSN-friend and room
     * settings items leave it as it is.
     */
    public void dispatchCommand() {
        TreeNode item = this.getFocusedItem();
        // With no selected item, nothing changes.
        if (item == null) {
            return;
        }

        if (item.hasSubmenu) {
            // remember the current menu level so it stays drawn behind the submenu
            this.parentMenu = new Hashtable();
            Enumeration enumeration = this.openMenu.elements();

            while (enumeration.hasMoreElements()) {
                TreeNode node = (TreeNode) enumeration.nextElement();
                // Keyed by order, so nodes with equal order replace one another and parentMenu
                // holds one node per distinct order.
                this.parentMenu.put(new Integer(node.order), node);
            }

            // The parent level keeps the highlight it had when the submenu opened.
            this.parentFocus = this.menuFocus;
        }

        if (item == this.statusMenu) {
            this.rebuildStatusMenu();
        } else if (item != this.onlineItem && item != this.busyItem && item != this.awayItem
                && item != this.invisibleItem && item != this.offlineItem) {
            if (item == this.addFriendMenu) {
                this.rebuildAddMenu();
            } else if (item == this.groupSendItem) {
                this.menuOpen = false;
                this.openGroupMessage();
            } else if (item == this.groupMenu) {
                this.rebuildGroupMenu();
            } else if (item == this.deleteGroupItem) {
                this.menuOpen = false;
                this.confirmDeleteGroup();
            } else if (item == this.renameGroupItem) {
                this.menuOpen = false;
                this.renameGroup();
            } else if (item == this.blacklistGroupItem) {
                this.menuOpen = false;
                // Entering the blacklist view (state 15) starts at its first row.
                this.scrollOffset = 0;
                this.pageStart = 0;
                this.state = STATE_BLACKLIST;
            } else if (item == this.settingsMenu) {
                this.rebuildSettingsMenu();
            } else if (item == this.deleteChatRecordItem) {
                this.menuOpen = false;
                BBTMIDlet.instance.session.clearChatLog();
            } else if (item == this.chatHistoryItem) {
                this.menuOpen = false;
                this.openChatHistory(null);
            } else if (item == this.defaultThemeItem) {
                this.menuOpen = false;
                // The stored theme is deleted before the default one is loaded again.
                PersistentStore.deleteTheme();
                this.loadDefaultTheme();
            } else if (item == this.systemSettingsItem) {
                this.formFocus = 0;
                this.menuOpen = false;
                this.loadSystemSettings();
                // state is written after loadSystemSettings returns, so any state that method sets is
                // replaced by 12; the settings branch below does the same with 13.
                this.state = STATE_SETTINGS;
            } else if (item == this.personalSettingsItem) {
                this.formFocus = 0;
                this.menuOpen = false;
                this.loadProfileFields();
                this.state = STATE_PROFILE_EDITOR;
            } else if (item == this.qqBindItem) {
                this.menuOpen = false;
                this.showAlert("正在获取QQ绑定信息，请等待…");
                BBTMIDlet.instance.session.connection.requestQqInfo("qq");
            } else if (item == this.msnBindItem) {
                this.menuOpen = false;
                this.showAlert("正在获取MSN绑定信息，请等待…");
                BBTMIDlet.instance.session.connection.requestMsnInfo("msn");
            } else if (item == this.directedSendItem) {
                this.menuOpen = false;
                this.openSendDialog();
            } else if (item == this.markMenu) {
                this.rebuildMarkMenu();
            } else if (item == this.markItem) {
                this.setItemSelected(true);
            } else if (item == this.unmarkItem) {
                this.setItemSelected(false);
            } else if (item == this.markAllItem) {
                this.setAllItemsSelected(true);
            } else if (item == this.unmarkAllItem) {
                this.setAllItemsSelected(false);
            } else if (item == this.friendMenu) {
                this.rebuildFriendMenu();
            } else if (item == this.blacklistFriendItem) {
                this.menuOpen = false;
                this.confirmBlacklist();
            } else if (item == this.moveItem) {
                this.menuOpen = false;
                this.openMoveGroup();
            } else if (item == this.deleteFriendItem) {
                this.menuOpen = false;
                // In the blacklist view this item removes the blacklist entry at the current row
                // instead of deleting a contact.
                if (this.state == STATE_BLACKLIST) {
                    int index = this.pageStart + this.scrollOffset;
                    BBTMIDlet.instance.session.removeBlockedAt(index);
                } else {
                    this.confirmDeleteContact();
                }
            } else if (item == this.addAsFriendItem) {
                this.menuOpen = false;
                this.addSelectedAsFriend();
            } else if (item == this.detailItem) {
                this.menuOpen = false;
                this.viewContactDetail();
            } else if (item == this.sendMessageItem) {
                this.menuOpen = false;
                this.openContactMessage();
            } else if (item == this.chatLogItem) {
                this.menuOpen = false;
                this.openContactHistory();
            } else if (item == this.whoIsOnlineItem) {
                this.showAlert("\u67e5\u627e\u5f53\u524d\u5728\u7ebf\u7528\u6237\u4e2d\uff0c\u8bf7\u7b49\u5f85\u2026");
                this.menuOpen = false;
                // Starts the online-user search at page 1; later pages are reached through the
                // next and previous page items.
                BBTMIDlet.instance.session.requestSearchPage(1);
            } else if (item == this.customSearchItem) {
                this.menuOpen = false;
                this.openSearch();
            } else if (item == this.nextPageItem || item == this.prevPageItem) {
                // Example: on searchPage 3 the next item asks for page 4 and the previous item for
                // page 2. searchType 0 repeats a custom search and any other mode repeats an
                // online search.
                int page = BBTMIDlet.instance.session.searchPage;
                this.scrollOffset = 0;
                this.pageStart = 0;
                if (item == this.nextPageItem) {
                    page++;
                }

                if (item == this.prevPageItem) {
                    page--;
                }

                if (BBTMIDlet.instance.session.searchType == 0) {
                    this.showAlert("\u67e5\u627e\u81ea\u5b9a\u4e49\u7528\u6237\u4e2d\uff0c\u8bf7\u7b49\u5f85\u2026");
                    BBTMIDlet.instance.session.requestSearchPageWithQuery(page);
                } else {
                    this.showAlert("\u67e5\u627e\u5f53\u524d\u5728\u7ebf\u7528\u6237\u4e2d\uff0c\u8bf7\u7b49\u5f85\u2026");
                    BBTMIDlet.instance.session.requestSearchPage(page);
                }

                this.menuOpen = false;
            } else if (item == this.addQqFriendItem) {
                this.openAddQqFriend();
            } else if (item == this.addMsnFriendItem) {
                this.openAddMsnFriend();
            } else if (item == this.refreshRoomsItem) {
                this.menuOpen = false;
                BBTMIDlet.instance.session.connection.requestRoomList();
            } else if (item == this.enterItem) {
                this.menuOpen = false;
                this.enterSelectedRoom();
            } else if (item == this.createRoomItem) {
                this.menuOpen = false;
                this.openCreateRoom();
            } else if (item == this.nicknameItem) {
                this.menuOpen = false;
                // The text input box is created on first use and reused after that.
                if (BBTMIDlet.instance.textInput == null) {
                    BBTMIDlet.instance.textInput = new TextInputBox();
                }

                // The buffer starts with the current nickname, and the same text is passed as the
                // initial value.
                this.roomNicknameInput = new StringBuffer(BBTMIDlet.instance.session.currentConference.getResource());
                BBTMIDlet.instance.textInput.openForNickname(BBTMIDlet.instance.session.currentConference.address, this.roomNicknameInput, "请输入新的昵称", this.roomNicknameInput.toString(), 12, TextField.ANY);
            } else if (item == this.roomSettingsMenu) {
                this.rebuildRoomSettingsMenu();
            } else if (item == this.privateChatItem) {
                this.menuOpen = false;
                // Each of these two items flips its flag every time it is chosen.
                BBTMIDlet.instance.session.acceptGroupMsgs = !BBTMIDlet.instance.session.acceptGroupMsgs;
            } else if (item == this.systemMessageItem) {
                this.menuOpen = false;
                BBTMIDlet.instance.session.acceptStrangers = !BBTMIDlet.instance.session.acceptStrangers;
            } else if (item == this.speakItem) {
                this.menuOpen = false;
                this.speakToSelected();
            } else if (item == this.publicSpeakItem) {
                this.menuOpen = false;
                // Opens a conversation addressed to the whole room: the room address without a
                // resource.
                this.currentChat = new Jid(BBTMIDlet.instance.session.currentConference.getBareAddress());
                this.openComposer();
            } else if (item == this.orderForContactItem) {
                this.menuOpen = false;
                this.selectedFriend = this.getSelectedContact();
                Contact self = BBTMIDlet.instance.session.findActiveBuddy();
                // The selected contact is saved in selectedFriend before the service entry is
                // opened from the service buddy's address and display name.
                this.loadServiceItem(new AppInfo(self.address, self.getDisplayName()));
            } else if (item == this.orderItem) {
                this.menuOpen = false;
                this.orderService();
            } else if (item == this.previewItem) {
                this.menuOpen = false;
                this.downloadAndPlay();
            }
        } else {
            this.menuOpen = false;
            this.onStatusSelected(item);
        }

    }

    /**
     * Sets currentChat from the row at pageStart + scrollOffset and opens the conversation. State
     * 8 reads session.conferenceMessages, state 9 reads session.conferenceMembers, and any other
     * state keeps the previous currentChat. The index must also be below the list size, because
     * Vector.elementAt throws for larger values.
     */
    public void speakToSelected() {
        int index = this.pageStart + this.scrollOffset;
        // A negative index means no row is chosen, and nothing is opened.
        if (index < 0) {
            return;
        }

        if (this.state == STATE_ROOM_MESSAGES) {
            Conversation conversation = (Conversation) BBTMIDlet.instance.session.conferenceMessages.elementAt(index);
            this.currentChat = new Jid(conversation.address);
        } else if (this.state == STATE_ROOM_MEMBERS) {
            this.currentChat = (Jid) BBTMIDlet.instance.session.conferenceMembers.elementAt(index);
        }

        this.openComposer();
    }

    /**
     * Sets the marked flag, shown as the row's checked mark, on the contact at the current
     * row. Example: if row 2 holds Integer 7, contacts element 7 gets the flag. A row holding
     * anything else is left alone, and menuOpen stays as it was.
     */
    public void setItemSelected(boolean selected) {
        Object entry = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
        if (!(entry instanceof Integer)) {
            return;
        }

        int contactIndex = ((Integer) entry).intValue();
        ((Contact) BBTMIDlet.instance.session.buddies.elementAt(contactIndex)).marked = selected;
        this.menuOpen = false;
    }

    /**
     * Sets the marked flag on every contact of the kind shown by the current view: state 4
     * matches serviceKind 0, state 5 matches 1 and state 6 matches 2. Bare-domain contacts are
     * never changed, and in any other state no contact changes.
     */
    public void setAllItemsSelected(boolean selected) {
        Vector contacts = BBTMIDlet.instance.session.buddies;

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (!contact.isBareDomain()
                    && (this.state == STATE_BUDDY_LIST && contact.serviceKind == 0 || this.state == STATE_QQ_BUDDY_LIST && contact.serviceKind == 1 || this.state == STATE_MSN_BUDDY_LIST && contact.serviceKind == 2)) {
                contact.marked = selected;
            }
        }

        this.menuOpen = false;
    }

    /**
     * Counts flagged contacts using the same matching as setAllItemsSelected, except that state 19
     * also counts serviceKind 0. Example: in state 5, with three flagged kind-1 contacts and one
     * flagged kind-0 contact, the result is 3.
     */
    public int countSelectedItems() {
        int count = 0;
        Vector contacts = BBTMIDlet.instance.session.buddies;

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (!contact.isBareDomain() && contact.marked
                    && ((this.state == STATE_BUDDY_LIST || this.state == STATE_MOVE_TO_GROUP) && contact.serviceKind == 0 || this.state == STATE_QQ_BUDDY_LIST && contact.serviceKind == 1 || this.state == STATE_MSN_BUDDY_LIST && contact.serviceKind == 2)) {
                count++;
            }
        }

        return count;
    }

    /** Top-level items stack upwards from y=160; submenu items sit beside their parent. */
    public void layoutItems() {
        Enumeration enumeration = this.openMenu.elements();
        // row counts nodes in enumeration order, the same order paintTable uses to number them.
        int row = 0;
        int size = this.openMenu.size();

        while (enumeration.hasMoreElements()) {
            TreeNode node = (TreeNode) enumeration.nextElement();
            TreeNode parent = node.parent;
            if (parent == null) {
                node.x = 5;
                // Top-level nodes sit at x 5; with menuItemHeight 18, rows 0, 1 and 2 land at y 160,
                // 142 and 124.
                node.y = 160 - row * this.menuItemHeight;
            } else {
                node.x = 60;
                int bottom = parent.y + size / 2 * this.menuItemHeight;
                // Submenu nodes sit at x 60, starting half the level's height below their parent
                // and capped at 160. Example: a parent at y 100 with three items gives bottom 118,
                // so the rows sit at 115, 97 and 79; a parent at y 124 with four items gives 160,
                // so the rows sit at 157, 139, 121 and 103.
                node.y = (bottom > 160 ? 160 : bottom) - row * this.menuItemHeight - 3;
            }

            row++;
        }
    }

    public void paintItems(Graphics g) {
        // menuFocus wraps around: with four items, 4 becomes 0 and -1 becomes 3.
        if (this.menuFocus > this.openMenu.size() - 1) {
            this.menuFocus = 0;
        } else if (this.menuFocus < 0) {
            this.menuFocus = this.openMenu.size() - 1;
        }

        // The older level is painted first, so the open level lands on top of it.
        if (this.parentMenu != null) {
            this.paintTable(this.parentMenu, this.parentFocus, g);
        }

        this.paintTable(this.openMenu, this.menuFocus, g);
    }

    /**
     * Paints one menu level at the positions layoutItems stored in x and y, then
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
                g.fillRect(node.x + 1, node.y + 1, this.menuItemWidth - 1, this.menuItemHeight - 1);
            } else {
                g.setColor(highlightColor);
                g.fillRect(node.x + 1, node.y + 1, this.menuItemWidth - 1, this.menuItemHeight - 1);
            }

            g.setColor(0);
            g.drawRect(node.x, node.y, this.menuItemWidth, this.menuItemHeight);
            g.drawString("" + (number + 1) + "." + node.name, node.x + 3, node.y + 3, Graphics.TOP | Graphics.LEFT);
            if (node.hasSubmenu) {
                // Expandable nodes get a > mark near the right edge of their box.
                g.drawString(">", node.x + this.menuItemWidth - 5, node.y + 3, Graphics.TOP | Graphics.LEFT);
            }

            --number;
        }

        // Each bottom corner gets a drawClipped call whose two coordinate pairs are equal, made
        // before that corner's label is drawn.
        drawClipped(g, this.backgroundImage, 3, 181, 3, 181, 33, 21);
        drawClipped(g, this.backgroundImage, 139, 181, 139, 181, 33, 21);
        // Resetting the clip keeps the labels from being limited by any clip left by the sprite
        // calls.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.drawString("选择", 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        // The right label is right-aligned by subtracting its own width, 8 pixels in from the
        // edge.
        g.drawString("取消", this.screenWidth - g.getFont().stringWidth("取消") - 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the full background and three centred panels stacked down the screen. On a
     * 176-pixel-wide screen the panels start at x 23, 22 and 8 and at y 15, 113 and 160.
     */
    public void paintSplash(Graphics g) {
        int y = 15;
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, (this.screenWidth - 129) / 2, y, 0, 250, 129, 90);
        y += 98;
        drawClipped(g, this.backgroundImage, (this.screenWidth - 132) / 2, y, 0, 208, 132, 42);
        y += 47;
        drawClipped(g, this.backgroundImage, (this.screenWidth - 160) / 2, y, 176, 208, 160, 39);
    }

    /**
     * Draws the background, the top panel, a version line and one button per menu label; the
     * button at formFocus uses a different sprite source. formFocus wraps: below 0 it becomes
     * the last label, and past the end it becomes 0. On a 176-pixel screen with four labels, the
     * buttons sit at x 54 and y 107, 132, 157 and 182, each 22 high with a 3-pixel gap. Each label
     * is centred by its own width.
     */
    public void paintMainMenu(Graphics g) {
        if (this.formFocus < 0) {
            this.formFocus = (short) (this.menuLabels.length - 1);
        }

        if (this.formFocus >= this.menuLabels.length) {
            this.formFocus = 0;
        }

        int y = 14;
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, (this.screenWidth - 129) / 2, y, 0, 250, 129, 90);
        int buttonX = (this.screenWidth - 67) / 2;
        y += 93;
        g.setColor(0);
        g.setFont(this.font);
        g.drawString("Nokia_S60_" + BBTMIDlet.version, 2, 3, Graphics.TOP | Graphics.LEFT);
        g.setFont(this.boldFont);

        for (int i = 0; i < this.menuLabels.length; i++) {
            if (this.formFocus == i) {
                drawClipped(g, this.backgroundImage, buttonX, y, 248, 250, 67, 22);
            } else {
                drawClipped(g, this.backgroundImage, buttonX, y, 176, 250, 67, 22);
            }

            g.drawString(this.menuLabels[i], (this.screenWidth - g.getFont().stringWidth(this.menuLabels[i])) / 2, y + 5, Graphics.TOP | Graphics.LEFT);
            y = y + 22 + 3;
        }

    }

    /**
     * Loads saved settings from the store into the canvas fields. A missing account name or
     * password becomes an empty buffer, so these buffers are never null afterwards. saveLogin
     * takes the remember-login setting, invisibleLogin the hide-status setting and useProxy the
     * proxy setting.
     */
    public void loadUserInfo() {
        String accountName = BBTMIDlet.instance.store.getAccountName();
        this.accountInput = new StringBuffer(accountName == null ? "" : accountName);
        String password = BBTMIDlet.instance.store.getAccountPassword();
        this.passwordInput = new StringBuffer(password == null ? "" : password);
        this.saveLogin = BBTMIDlet.instance.store.getRememberLogin();
        this.invisibleLogin = BBTMIDlet.instance.store.getHideStatus();
        this.useProxy = BBTMIDlet.instance.store.getUseProxy();
    }

    /**
     * Draws the avatar grid and outlines the focused avatar. Unlike the main menu, this view
     * clamps formFocus to 0 through 11 instead of wrapping it.
     */
    public void paintAvatarPicker(Graphics g) {
        if (this.formFocus < 0) {
            this.formFocus = 0;
        }

        if (this.formFocus > 11) {
            this.formFocus = 11;
        }

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0);
        g.setFont(this.font);
        // confirmLabel goes at the bottom left and backLabel at the bottom right, 8 pixels from
        // the edges.
        g.drawString(this.confirmLabel, 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.backLabel, this.screenWidth - g.getFont().stringWidth(this.backLabel) - 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        this.paintHeader(g);
        String title = "个性头像";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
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
            drawClipped(g, this.iconSheet, x, y, i * 24, 0, 24, 24);
            if (this.formFocus == i) {
                // The 25-pixel outline lies one pixel outside the 24-pixel icon on every side.
                g.drawRect(x - 1, y - 1, 25, 25);
            }

            column++;
        }

    }

    /**
     * Draws the personal settings form: six fields at fixed coordinates sized for a 176 by 208
     * layout, a highlight on the field at formFocus, then the current values. formFocus is
     * clamped to 0 through 5, in the order avatar, nickname, sex, age, contact and region.
     */
    public void paintProfileEditor(Graphics g) {
        if (this.formFocus < 0) {
            this.formFocus = 0;
        }

        if (this.formFocus > 5) {
            this.formFocus = 5;
        }

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0);
        g.setFont(this.font);
        g.drawString(this.confirmLabel, 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.backLabel, this.screenWidth - g.getFont().stringWidth(this.backLabel) - 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        this.paintHeader(g);
        String title = "个人设置";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString("头像:", 20, 38, Graphics.TOP | Graphics.LEFT);
        g.drawString("昵称:", 20, 62, Graphics.TOP | Graphics.LEFT);
        g.drawRect(50, 60, 100, 18);
        g.drawString("性别:", 20, 87, Graphics.TOP | Graphics.LEFT);
        g.drawString("年龄:", 20, 110, Graphics.TOP | Graphics.LEFT);
        g.drawRect(50, 108, 30, 18);
        g.drawString("联系方式:", 20, 134, Graphics.TOP | Graphics.LEFT);
        g.drawRect(75, 132, 80, 18);
        g.drawString("地区:", 20, 158, Graphics.TOP | Graphics.LEFT);
        g.drawRect(50, 156, 60, 18);
        g.setColor(0);
        // Each case outlines and fills the focused field's box before the values are drawn, so the
        // text appears on top of the fill.
        switch (this.formFocus) {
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
        // avatarNumber is read as a 1-based avatar number: 1 takes source x 0 and 12 takes source x
        // 264.
        drawClipped(g, this.iconSheet, 50, 30, (this.avatarNumber - 1) * 24, 0, 24, 24);
        // long values are cut short and end in "..."
        String text = this.nicknameInput.toString();
        // Example: a ten-character nickname wider than the 100-pixel box shows as its first seven
        // characters plus ...; a value that is too wide but shorter than seven characters is drawn
        // in full.
        if (g.getFont().stringWidth(this.nicknameInput.toString()) > 100 && this.nicknameInput.length() >= 7) {
            text = text.substring(0, 7) + "...";
        }

        g.drawString(text, 52, 62, Graphics.TOP | Graphics.LEFT);
        // sexCode 0 shows 女; every other value shows 男.
        if (this.sexCode == 0) {
            g.drawString("女", 52, 87, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("男", 52, 87, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(this.ageText.toString(), 52, 110, Graphics.TOP | Graphics.LEFT);
        text = this.contactText.toString();
        // The contact and region values follow the same rule with their own limits: 80 pixels and
        // 6 characters, and 60 pixels and 5 characters.
        if (g.getFont().stringWidth(this.contactText.toString()) > 80 && this.contactText.length() >= 6) {
            text = text.substring(0, 6) + "...";
        }

        g.drawString(text, 77, 134, Graphics.TOP | Graphics.LEFT);
        text = this.regionText.toString();
        if (g.getFont().stringWidth(this.regionText.toString()) > 60 && this.regionText.length() >= 5) {
            text = text.substring(0, 5) + "...";
        }

        g.drawString(text, 52, 158, Graphics.TOP | Graphics.LEFT);
    }
   
   /**
    * Draws the five-row search form: id, nickname and region text boxes, plus gender and age
    * pickers with arrow glyphs on both sides.
    */
   public void drawSearchForm( Graphics g )
   {
	   // 通用处理
		if ( formFocus < 0 ) {
			formFocus = 0;
		}
		if ( formFocus > 4 ) {
			formFocus = 4;
		}
		if ( genderIndex > 2 ) {
			genderIndex = 0;
		}
		if ( genderIndex < 0 ) {
			genderIndex = 2;
		}
		if ( ageFilter > 4 ) {
			ageFilter = 0;
		}
		if ( ageFilter < 0 ) {
			ageFilter = 4;
		}
		// end 通用处理
	   
			drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
			drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
			g.setColor( 0 );
			g.setFont( font );
			// Soft-key captions sit 8 px from the bottom corners. For example, on a 176-wide
			// screen with a 24-px-wide back label, that label starts at x 176 − 24 − 8 = 144.
			g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
			g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
			paintHeader( g );
			String title = "自定义查找";
			g.setColor( 0xFFFFFF );
			// The title is centred horizontally, e.g. a 60-px-wide title on 176 px starts at x 58.
			// It is drawn white at y 188, on top of the footer layer.
			g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );

			
			g.setColor( 0 );
			g.drawString( "按以下条件搜索:", 20, 35, Graphics.TOP | Graphics.LEFT );
			g.drawString( "邦邦号:", 20, 60, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 60, 58, 80, 18  );		
			g.drawString( "昵称:", 20, 85, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 60, 83, 98, 18  );
			g.drawString( "地区:", 20, 110, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 60, 108, 30, 18  );
			g.drawString( "性别:", 20, 135, Graphics.TOP | Graphics.LEFT );
			g.drawString( "年龄:", 20, 160, Graphics.TOP | Graphics.LEFT );
			
			g.setColor( 0 );
			// For formFocus 0–2 the matching text box gets a 1-px-larger frame and a blue fill.
			// For 3 and 4 the value area between the arrows is framed and filled instead. Text is
			// drawn afterwards so it lies over the fill.
			switch ( formFocus )
			{
				case 0:
					g.drawRect( 59, 57, 82, 20 );
					g.setColor( 0x489AEE );
					g.fillRect( 61, 59,79, 17 );
					break;
				case 1:
					g.drawRect( 59, 82, 100, 20 );
					g.setColor( 0x489AEE );
					g.fillRect( 61, 84, 97, 17 );
					break;
				case 2:
					g.drawRect( 59, 107, 32, 20 );
					g.setColor( 0x489AEE );
					g.fillRect( 61, 109, 29, 17 );
					break;
				case 3:
					g.drawRect( 75, 132, 40, 18 );
					g.setColor( 0x489AEE );
					g.fillRect( 76, 133, 39, 17 );
					break;
				case 4:
					g.drawRect( 75, 157, 40, 18 );
					g.setColor( 0x489AEE );
					g.fillRect( 76, 158, 39, 17 );
					break;
			}
			g.setColor( 0 );
			   g.drawString( friendIdBuffer.toString(), 62, 60, Graphics.TOP | Graphics.LEFT );
				// A nickname wider than 100 px with at least 7 characters is shown as its first 7
				// characters plus "...". Shorter strings are drawn whole even if they overflow the
				// 98-px box.
				if ( g.getFont().stringWidth( nameInput.toString() ) > 100 && nameInput.length() >= 7 )
				g.drawString( nameInput.toString().substring( 0, 7 ) + "...", 62, 85, Graphics.TOP | Graphics.LEFT );
				else
				g.drawString( nameInput.toString(), 62, 85, Graphics.TOP | Graphics.LEFT );
			   g.drawString( cityInput.toString(), 62, 110, Graphics.TOP | Graphics.LEFT );
			   // Arrow glyphs are taken from two 9×9 cells of backgroundImage and placed at x 61
			   // and 117, bracketing the value drawn at x 80 on both picker rows.
			   drawClipped( g, backgroundImage, 61,135, 264,281, 9, 9  );
			   drawClipped( g, backgroundImage, 117,135, 248,281, 9, 9  );
			   
			   drawClipped( g, backgroundImage, 61,160, 264,281, 9, 9  );
			   drawClipped( g, backgroundImage, 117,160, 248,281, 9, 9  );
			   String sexName = "";
			   // Only values 0–2 reach here, thanks to the wrap above. Any other value would leave
			   // sexName empty.
			   switch( genderIndex )
			   {
			   case 0:
				   sexName = "女";
				   break;
			   case 1:
				   sexName = "男";
				   break;
			   case 2:
				   sexName = "全部";
				   break;
				   
			   }
				g.drawString( sexName, 80, 135, Graphics.TOP | Graphics.LEFT ); 
				// ageFilter is already wrapped into 0..4, which keeps this index inside the
				// five-entry array.
				g.drawString( ageRanges[ageFilter], 80, 160, Graphics.TOP | Graphics.LEFT ); 
	   
   }
	
   /**
    * Copies the session's own profile card into the editable buffers, in order. The nickname goes
    * to nicknameInput, sex and avatar are parsed to shorts, and age, region and contact information
    * become fresh StringBuffers.
    */
   public void loadProfileFields(){
	   nicknameInput = new StringBuffer( BBTMIDlet.instance.session.selfCard.getNickname() );
	   // Short.parseShort throws NumberFormatException on a non-numeric sex value. The
	   // buffers assigned after the failing line then keep their previous contents.
	   sexCode = Short.parseShort( BBTMIDlet.instance.session.selfCard.getSex() );
	   avatarNumber = Short.parseShort( BBTMIDlet.instance.session.selfCard.getAvatar() );
	   ageText = new StringBuffer( BBTMIDlet.instance.session.selfCard.getAge() );
	   regionText = new StringBuffer( BBTMIDlet.instance.session.selfCard.getRegion() );
	   contactText = new StringBuffer( BBTMIDlet.instance.session.selfCard.getContactInfo() );
   }
	

	
   /**
    * Shows the account's profile. Kind 2 gets a two-line account and name view. Other kinds get
    * avatar (kind 0 only), number, nickname, sex, age, region and a horizontally scrolling contact
    * line.
    */
   public void  drawContactDetail( Graphics g )
   {
	   drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
	   
	   g.setColor( 0 );
	   g.setFont( font );
	   // The type label is drawn only for kinds 0 and 1. Any other non-2 kind still gets the
	   // number and the remaining profile rows, just without a label.
	   if ( profile.kind == 2 )
	   {
		   // msn帐号名称
           g.drawString("MSN帐户:",20, 38, Graphics.TOP | Graphics.LEFT);
           g.drawString(profile.getNumber(), 20, 58, Graphics.TOP | Graphics.LEFT);
           String name = profile.nickname;
           g.drawString("MSN名称:",20, 80, Graphics.TOP | Graphics.LEFT);
           g.drawString(name, 20, 100, Graphics.TOP | Graphics.LEFT);
	   }
	   else
	   {
		   
			if ( profile.kind == 0 ){
				g.drawString("头像:",20, 38, Graphics.TOP | Graphics.LEFT);
				// The avatar string holds a 1-based avatar number. Face 3, for example, selects
				// source x (3 − 1) × 24 = 48 from iconSheet. A non-numeric value makes parseInt
				// throw NumberFormatException.
				int face = Integer.parseInt( profile.getAvatar() );
				this.drawClipped(g, iconSheet, 50, 28, (face - 1) * 24, 0, 24, 24);
				g.drawString("邦邦号:",20, 55, Graphics.TOP | Graphics.LEFT);
			}
			else if ( profile.kind == 1 ){
				g.drawString("QQ号:",20, 55, Graphics.TOP | Graphics.LEFT);
			}
			g.drawString(profile.getAccount(), 60, 55, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("昵称:",20, 75, Graphics.TOP | Graphics.LEFT);
			   g.drawString(profile.getNickname(), 50, 75, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("性别:",20, 95, Graphics.TOP | Graphics.LEFT);
			   String sex = "";
			   // A sex value of 0 shows 女. Every other number shows 男.
			   if( Integer.parseInt( profile.getSex() )==0 )
			   {
					sex="女";
			   }
			   else
			   {
				   sex="男";
			   }
			   
			   g.drawString(sex, 50, 95, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("年龄:",20, 115, Graphics.TOP | Graphics.LEFT);
			   g.drawString(profile.getAge(), 50, 115, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("地区:",20, 135, Graphics.TOP | Graphics.LEFT);
			   g.drawString(profile.getRegion(), 50, 135, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("联系方式:",20, 155, Graphics.TOP | Graphics.LEFT);
			   String addInfo = profile.getContactInfo();
			    // The clip limits the contact text to a 75-px window starting at x 80, so scrolled
			    // text never spills over the labels.
			    g.setClip(80, 155, 75, 80);
			    int infoWidth = g.getFont().stringWidth(addInfo);
			    // 超出显示区域时横向滚动
			    int dx = 80;
			    // Trace with a 120-px text in the 75-px window: marqueeOffset rises by 3 per frame
			    // and dx = 80 − marqueeOffset. At marqueeOffset 120, dx + 120 = 80, so marqueeOffset resets to
			    // −75. The next frame gives marqueeOffset −72 and dx 152, which re-enters the text
			    // from the right.
			    if (infoWidth > g.getClipWidth()) {
			      this.marqueeOffset += 3;
			      dx -= this.marqueeOffset;
			      if (dx + infoWidth <= 80) {
			        this.marqueeOffset = (-g.getClipWidth());
			      }
			    }
			    g.drawString(addInfo, dx, 155, Graphics.TOP | Graphics.LEFT); 
	   }
	   
	    // The clip must be restored here, otherwise the footer, back label and title below would
	    // be cut to the contact-text window.
	    g.setClip(0, 0, screenWidth,screenHeight);
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );

		String title = "详细资料";

		g.setColor( 0xFFFFFF );
		g.drawString(title, (screenWidth - g.getFont().stringWidth( title )) / 2, 188, Graphics.TOP | Graphics.LEFT);
   }
	
   /**
    * Draws the move-to-group chooser. One radio row picks an existing group (with a left/right
    * selectable name); the other creates a new group (with a name box).
    */
   public void drawMoveGroup( Graphics g ) {
		if ( formFocus < 0 ) {
			formFocus = 0;
		}
		if ( formFocus > 3 ) {
			formFocus = 3;
		}
		
		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.setColor( 0 );
		g.drawRect( 20, 40, 8, 8); 
		g.drawString( "移动到现有分组:", 35, 38, Graphics.TOP | Graphics.LEFT );
		int groupWidth;
		// The group name shown comes from the FriendEntry at groupIndex in the session's group
		// list, cast directly, so every element there must be a FriendEntry.
		String group = ((FriendEntry)BBTMIDlet.instance.session.groups.elementAt( groupIndex )).name;
		groupWidth = g.getFont().stringWidth( group );
		// Centres the group name, e.g. a 40-px name on 176 px gives groupX 68. The arrows are then
		// drawn at 68 − 20 = 48 and 68 + 40 + 8 = 116.
		int groupX=(screenWidth-groupWidth)/2;
		
		g.drawRect( 20, 92, 8, 8); 
		g.drawString( "新建分组:", 35, 90, Graphics.TOP | Graphics.LEFT );
		g.drawRect( 30, 110, 100, 18);
		// Focus 0 and 2 frame the two radio squares. Focus 1 highlights the centred group name,
		// sized from its measured width and the font height. Focus 3 highlights the new-name box.
		switch ( formFocus )
        {
                case 0 :
                        g.drawRect( 19,39, 10, 10 );
                        break;
                case 1 :
                       g.drawRect( groupX-2, 58, groupWidth+4, g.getFont().getHeight()+2 );
						g.setColor( 0x489AEE );
						g.fillRect( groupX-1, 59, groupWidth+3,g.getFont().getHeight()+1 );
                        break;
                case 2 :
                        g.drawRect( 19, 91, 10, 10 );
                        break;
                case 3 :
                       g.drawRect( 29, 109, 102, 20 );
                       g.setColor( 0x489AEE );
                       g.fillRect( 31, 111, 99, 17 );
                       break;
        }
		g.setColor( 0 );
		drawClipped( g, backgroundImage, groupX-12-8, 60, 264, 281, 9, 9  );
		drawClipped( g, backgroundImage, groupX+groupWidth+8, 60, 248,281, 9, 9  );
		
		g.drawString(group, groupX, 60,Graphics.TOP | Graphics.LEFT  );
		// Same truncation rule as the search form (over 100 px and at least 7 characters), but the
		// suffix here is the single ellipsis character.
		if ( g.getFont().stringWidth( groupNameBuffer.toString() ) > 100 && groupNameBuffer.length() >= 7 )
			g.drawString( groupNameBuffer.toString().substring( 0, 7 ) + "…", 32, 112, Graphics.TOP | Graphics.LEFT );
			else
		g.drawString( groupNameBuffer.toString(), 32, 112, Graphics.TOP | Graphics.LEFT );
		// 选中状态
		g.setColor( 0xFF00EB );
		// The filled square marks the current choice independently of focus, so focus can sit on
		// one row while the other row is selected.
		if (  !isNewGroup  )
			g.fillRect( 21, 41, 7, 7 );
		else
			g.fillRect( 21, 93, 7, 7 );
		
		// 底栏
		g.setColor( 0 );
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "移动";

		
		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
	
		
       
	}
   
   
   
  // 添加QQ好友界面
   public void  drawAddQqFriend( Graphics g )
   {
	   // This form has only one field, so focus is pinned at 0 on every paint.
	   formFocus = 0;
	   	// 背景
		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		
		// 底栏
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "添加好友";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
		g.setColor( 0 );
		g.drawString( "对方QQ号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
			
                    // The field highlight is drawn unconditionally, since the single box is always
                    // the focused one. The text drawn afterwards stays visible on the blue fill.
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
	
			g.setColor( 0 );
			g.drawString( qqNumberInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
	   
   }
   
   /**
    * 功   能：QQ设置
    */
   public void drawQqSettings( Graphics g ) {
		// Focus runs 0–2: the first box, the second box, then the auto-login checkbox. Values
		// outside that range are pulled back to the nearest end.
		if ( formFocus < 0 ) {
			formFocus = 0;
		}
		if ( formFocus > 2 ) {
			formFocus = 2;
		}
		
		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( bindLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "QQ设置";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
		// QQ设置
		g.setColor( 0 );
		g.drawString( "QQ号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
		g.drawString( "QQ密码:", 20, 85, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 105, 100, 18  );
		g.drawString( "自动登录QQ", 32, 130, Graphics.TOP | Graphics.LEFT );
		g.drawRect( 18, 132, 8, 8  );
        // Cases 0 and 1 enlarge and fill the focused box. Case 2 only adds an outer frame around
        // the checkbox, leaving the fill state to autoLogin.
        switch ( formFocus )
        {
                case 0 :
                       
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
                        break;
                case 1 :
                        
                    g.drawRect( 19, 104, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 106, 99, 17 );
                        break;
                case 2 :                        
                        g.drawRect( 17, 131, 10, 10 );
                        break;
        }
		
		g.setColor( 0 );
	
			// qqNumberInput's text is drawn in the first box without truncation.
			// qqPasswordInput's text in the second box is cut to 7 characters plus "..." once it
			// is wider than 100 px.
			g.drawString( qqNumberInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
		
			
		if ( g.getFont().stringWidth( qqPasswordInput.toString() ) > 100 && qqPasswordInput.length() >= 7 )
                g.drawString( qqPasswordInput.toString().substring( 0, 7 ) + "...", 22, 107, Graphics.TOP | Graphics.LEFT );
                else
		g.drawString( qqPasswordInput.toString(), 22, 107, Graphics.TOP | Graphics.LEFT );
	
		
		// 选中状态
		if (  autoLogin  )
		{
				// The checkbox square is filled only when autoLogin is set. Otherwise just the 8×8
				// outline drawn earlier remains.
				g.setColor( 0xFF00EB );
				// 选中为小方块
				g.fillRect( 19, 133, 7, 7 );
		}
		
	}
   
   /**
    * 功   能：绑定qq
    */
   public void drawBoundQqSettings( Graphics g )
   {
	   // A read-only page with nothing to move between, so focus is pinned at 0. The left soft key
	   // shows removeLabel instead of bindLabel.
	   formFocus = 0;

		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( removeLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "QQ设置";
		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		g.setFont( font );
		g.setColor( 0 );
		// 显示帐号   
		g.drawString( "已绑定的QQ号:", 32, 55, Graphics.TOP | Graphics.LEFT );
		// The bound number shown here is read from qqNumberInput, the same buffer the settings
		// form draws in its first box.
		g.drawString( qqNumberInput.toString(), 30, 75,Graphics.TOP | Graphics.LEFT );

		// 选项处理
		// QQ自动登录
		g.drawString( "自动登录QQ", 32, 100, Graphics.TOP | Graphics.LEFT );
		// Both the inner outline and the larger focus frame are drawn every time, because the
		// checkbox is the page's only option.
		g.drawRect( 18, 102, 8, 8  );
		g.drawRect( 17, 101, 10, 10  );
	    
	    if (  autoLogin  )
		{
		// 选中状态
		g.setColor( 0xFF00EB );
		g.fillRect( 19, 103, 7, 7 );
		}
		   
        
        
   }
   
   
   /**
    * Same single-field layout as drawAddQqFriend, but the text is read from msnAccountInput.
    */
   public void drawAddMsnFriend( Graphics g ) {
	   formFocus = 0;
	   	// 背景
		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		
		// 底栏
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "添加好友";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
		g.setColor( 0 );
		g.drawString( "对方MSN帐号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
			
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
	   
	
			g.setColor( 0 );
			// The longer account text is cut at 12 characters instead of 7 once its width passes
			// 100 px. Strings shorter than 12 are drawn whole.
			if ( g.getFont().stringWidth( msnAccountInput.toString() ) > 100 && msnAccountInput.length() >= 12 )
                g.drawString( msnAccountInput.toString().substring( 0, 12 ) + "...", 22, 62, Graphics.TOP | Graphics.LEFT );
                else
			g.drawString( msnAccountInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
		
   }
   
   
   /**
    * 功   能：绑定msn
    */
   public void drawBoundMsnSettings( Graphics g ) {
	   // Mirrors drawBoundQqSettings, but shows msnAccountInput as the bound account at x 16.
	   formFocus = 0;

		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( removeLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "MSN设置";
		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		g.setFont( font );
	    g.setColor( 0 );
		g.drawString( "已绑定的MSN帐户:", 32, 55, Graphics.TOP | Graphics.LEFT );
		g.drawString( msnAccountInput.toString(), 16, 75,Graphics.TOP | Graphics.LEFT );

		// 选项处理
		// msn自动登录
			g.drawString( "自动登录MSN", 32, 100, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 18, 102, 8, 8  );
			g.drawRect( 17, 101, 10, 10  );
		    
			if (  autoLogin  )
			{
				// 选中状态
				g.setColor( 0xFF00EB );
				
				g.fillRect( 19, 103, 7, 7 );
			}
		   
		   
        
   }
   
   /**
    * Mirrors drawQqSettings with the same 0–2 focus range and box geometry. The fields come from
    * msnAccountInput and msnPasswordInput.
    */
   public void  drawMsnSettings( Graphics g ) {
	   if ( formFocus < 0 ) {
			formFocus = 0;
		}
		if ( formFocus > 2 ) {
			formFocus = 2;
		}
		
		drawClipped( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawClipped( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( bindLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "MSN设置";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
	 	
		g.setColor( 0 );
		g.drawString( "MSN帐号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
		g.drawString( "MSN密码:", 20, 85, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 105, 100, 18  );
		g.drawString( "自动登录MSN", 32, 130, Graphics.TOP | Graphics.LEFT );
		g.drawRect( 18, 132, 8, 8  );
        switch ( this.formFocus )
        {
                case 0 :
                       
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
                        break;
                case 1 :
                        
                    g.drawRect( 19, 104, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 106, 99, 17 );
                        break;
                case 2 :                        
                        g.drawRect( 17, 131, 10, 10 );
                        break;
        }
		
		g.setColor( 0 );
		// msnAccountInput goes in the first box and msnPasswordInput in the second. Both use the
		// 12-character cut for text wider than 100 px.
		if ( g.getFont().stringWidth( msnAccountInput.toString() ) > 100 && msnAccountInput.length() >= 12 )
                g.drawString( msnAccountInput.toString().substring( 0, 12 ) + "...", 22, 62, Graphics.TOP | Graphics.LEFT );
                else
		g.drawString( msnAccountInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
		
		if ( g.getFont().stringWidth( msnPasswordInput.toString() ) > 100 && msnPasswordInput.length() >= 12 )
                g.drawString( msnPasswordInput.toString().substring( 0, 12 ) + "...", 22, 107, Graphics.TOP | Graphics.LEFT );
                else
		g.drawString( msnPasswordInput.toString(), 22, 107, Graphics.TOP | Graphics.LEFT );
		
		// 选中状态
		if (  autoLogin  ){
				// The same autoLogin flag drives this checkbox, so toggling it on one settings
				// screen also changes how the others draw it.
				g.setColor( 0xFF00EB );
				g.fillRect( 19, 133, 7, 7 );
		}
		
	}


	/**
	 * Draws the settings form with eight controls, so focus is clamped to 0..7. Focus 0–2 are
	 * radio buttons for `permissionMode`, 3–6 are check boxes for `saveHistory`, `messageSound`,
	 * `autoUpdateTheme` and `autoReply`, and 7 is the `autoReplyText` field.
	 */
	public void paintSettings(Graphics graphics) {

		{

			if (this.formFocus < 0)
				this.formFocus = 0;
			if (this.formFocus > 7)
				this.formFocus = 7;
			// The two background calls differ only in the fourth argument; the second is drawn
			// last and ends up on top.
			drawClipped(graphics, backgroundImage, 0, 0, 176, 0, 176, 208);
			drawClipped(graphics, backgroundImage, 0, 0, 0, 0, 176, 208);
			graphics.setColor(0);
			graphics.setFont(font);
			// Soft-key labels sit 8 px in from the bottom corners. The right label's x is the
			// screen width minus its own text width minus 8, so it stays right-aligned for any
			// label length.
			graphics.drawString(confirmLabel, 8, this.screenHeight
					- graphics.getFont().getHeight() - 8, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawString(backLabel, this.screenWidth
					- graphics.getFont().stringWidth(backLabel) - 8,
					this.screenHeight - graphics.getFont().getHeight() - 8,
					Graphics.LEFT | Graphics.TOP);

			paintHeader(graphics);

			String title = "系统设置";
			graphics.setColor(16777215);

			// The title is centred by halving the leftover width, and drawn in white near the
			// bottom.
			graphics.drawString(title,
					(this.screenWidth - graphics.getFont()
							.stringWidth(title)) / 2, 188, Graphics.LEFT
							| Graphics.TOP);
			graphics.setColor(0);
			String label = "验证处理:";
			graphics.drawString(label, 20, 30, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawArc(30, 47, 8, 8, 0, 360);
			label = "全部允许";
			graphics.drawString(label, 30 + 13, 45, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawArc(30, 62, 8, 8, 0, 360);
			label = "每次提醒";
			graphics.drawString(label, 30 + 13, 60, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawArc(30, 77, 8, 8, 0, 360);
			label = "全部拒绝";
			graphics.drawString(label, 30 + 13, 75, Graphics.LEFT
					| Graphics.TOP);

			graphics.drawRect(20, 97, 8, 8);
			label = "保存聊天记录";
			graphics.drawString(label, 20 + 13, 95, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(20, 112, 8, 8);
			label = "打开消息提示音";
			graphics.drawString(label, 20 + 13, 110, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(20, 127, 8, 8);
			label = "自动更新主题";
			graphics.drawString(label, 20 + 13, 125, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(20, 142, 8, 8);
			label = "启用自动回复";
			graphics.drawString(label, 20 + 13, 140, Graphics.LEFT
					| Graphics.TOP);

			label = "内容:";
			graphics.drawString(label, 20 + 13, 158, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(60, 155, 80, 18);

			graphics.setColor(0);
			// The focus frame is 10x10, one pixel larger than each 8x8 control on every side. The
			// text field instead gets an 82x20 frame and a highlight fill; the text is drawn after
			// the fill, so it stays visible on top.
			switch (this.formFocus) {
			case 0:
				graphics.drawRect(20 + 9, 46, 10, 10);
				break;
			case 1:
				graphics.drawRect(20 + 9, 61, 10, 10);
				break;
			case 2:
				graphics.drawRect(20 + 9, 76, 10, 10);
				break;
			case 3:
				graphics.drawRect(20 - 1, 96, 10, 10);
				break;
			case 4:
				graphics.drawRect(20 - 1, 111, 10, 10);
				break;
			case 5:
				graphics.drawRect(20 - 1, 126, 10, 10);
				break;
			case 6:
				graphics.drawRect(20 - 1, 141, 10, 10);
				break;
			case 7:
				graphics.drawRect(20 + 39, 154, 82, 20);
				graphics.setColor(4758254);
				graphics.fillRect(20 + 41, 156, 79, 17);
				break;
			}

			graphics.setColor(0);
			// A 4x4 filled dot is placed 3 px inside the 8x8 circle of the chosen option.
			switch (this.permissionMode) {
			case 0:
				graphics.fillArc(30 + 3, 50, 4, 4, 0, 360);
				break;
			case 1:
				graphics.fillArc(30 + 3, 65, 4, 4, 0, 360);
				break;
			case 2:
				graphics.fillArc(30 + 3, 80, 4, 4, 0, 360);
				break;
			}

			// Text wider than the 80 px box is cut to five characters plus "...", e.g.
			// "abcdefghij" becomes "abcde...". A string shorter than five characters is drawn
			// whole even when it is too wide.
			if (graphics.getFont().stringWidth(autoReplyText.toString()) > 80) {
				if (autoReplyText.length() >= 5) {
					graphics.drawString(autoReplyText.toString().substring(0, 5)+ "...", 20 + 42, 160,
							Graphics.LEFT | Graphics.TOP);
				}else{
					graphics.drawString(autoReplyText.toString(), 20 + 42, 160,
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				graphics.drawString(autoReplyText.toString(), 20 + 42, 160,
						Graphics.LEFT | Graphics.TOP);
			}
			// Each ticked option fills a 7x7 square one pixel inside its 8x8 box.
			if (saveHistory) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 98, 7, 7);
			}
			if (messageSound) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 113, 7, 7);
			}
			if (autoUpdateTheme) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 128, 7, 7);
			}
			if (autoReply) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 143, 7, 7);
			}

		}
	}

	/**
	 * Draws the login form: focus 0 is the account field, 1 the password field, and 2–4 the three
	 * check boxes shown by `saveLogin`, `invisibleLogin` and `useProxy`.
	 */
	public void paintLogin(Graphics graphics) {

		if (this.formFocus < 0) {
			this.formFocus = 0;
		}
		if (this.formFocus > 4) {
			this.formFocus = 4;
		}

		drawClipped(graphics, backgroundImage, 0, 0, 176, 0, 176, 208);
		drawClipped(graphics, backgroundImage, 0, 0, 0, 0, 176, 208);

		graphics.setFont(font);

		String title = "登录";
		graphics.setColor(16777215);

		graphics.drawString(title,
				(this.screenWidth - graphics.getFont().stringWidth(title))
						/ 2, 188, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0);
		graphics.drawString(loginLabel, 8, this.screenHeight
				- graphics.getFont().getHeight() - 8, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawString(backLabel, this.screenWidth
				- graphics.getFont().stringWidth(backLabel) - 8,
				this.screenHeight - graphics.getFont().getHeight() - 8,
				Graphics.LEFT | Graphics.TOP);

		// The field labels use `titleFont`, and `font` is restored afterwards so the check-box
		// labels use the normal font.
		graphics.setFont(titleFont);
		graphics.drawString("邦邦号", 22, 42, Graphics.LEFT | Graphics.TOP);
		graphics.drawRect(70, 39, 80, 18);
		graphics.drawString("密  码", 22, 77, Graphics.LEFT | Graphics.TOP);
		graphics.drawRect(70, 74, 80, 18);
		graphics.setFont(font);

		graphics.drawRect(30, 110, 8, 8);
		graphics.drawString("保存登录信息", 45, 108, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(30, 110 + 20, 8, 8);
		graphics.drawString("隐身登录", 45, 128, Graphics.LEFT | Graphics.TOP);
		graphics.drawRect(30, 110 + 40, 8, 8);
		graphics.drawString("使用代理服务器", 45, 148, Graphics.LEFT
				| Graphics.TOP);

		graphics.setColor(0);
		switch (this.formFocus) {
		case 0:
			graphics.drawRect(69, 38, 82, 20);
			graphics.setColor(4758254);
			graphics.fillRect(71, 40, 79, 17);
			break;
		case 1:
			graphics.drawRect(69, 73, 82, 20);
			graphics.setColor(4758254);
			graphics.fillRect(71, 75, 79, 17);
			break;
		case 2:
			graphics.drawRect(30 - 1, 110 - 1, 10, 10);
			break;
		case 3:
			graphics.drawRect(30 - 1, 110 - 1 + 20, 10, 10);
			break;
		case 4:
			graphics.drawRect(30 - 1, 110 - 1 + 40, 10, 10);
			break;
		}

		graphics.setColor(0);
		// An empty account buffer draws nothing inside the box.
		if (accountInput.length() > 0) {
			graphics.drawString(accountInput.toString(), 72, 43, Graphics.LEFT
					| Graphics.TOP);
		}
		// The password length is never revealed: any non-empty input shows the same eight
		// asterisks.
		if (passwordInput.length() > 0) {
			graphics.drawString("********", 72, 78, Graphics.LEFT
					| Graphics.TOP);
		}

		if (saveLogin) {
			graphics.setColor(0xFF00EB);
			graphics.fillRect(31, 111, 7, 7);
		}
		if (invisibleLogin) {
			graphics.setColor(0xFF00EB);
			graphics.fillRect(31, 131, 7, 7);
		}
		if (useProxy) {
			graphics.setColor(0xFF00EB);
			graphics.fillRect(31, 151, 7, 7);
		}

	}

	/**
	 * Draws the registration form with five controls (nickname, sex, age, region, phone). It reads
	 * `nicknameInput`, `sexCode`, `ageText`, `regionText` and `contactText`, which `openRegister`
	 * allocates.
	 */
	public void paintRegister(Graphics graphics) {

		if (this.formFocus < 0) {
			this.formFocus = 0;
		}
		if (this.formFocus > 4) {
			this.formFocus = 4;
		}

		drawClipped(graphics, backgroundImage, 0, 0, 176, 0, 176, 208);
		drawClipped(graphics, backgroundImage, 0, 0, 0, 0, 176, 208);

		graphics.setColor(0);
		graphics.setFont(font);
		graphics.drawString(confirmLabel, 8, this.screenHeight
				- graphics.getFont().getHeight() - 8, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawString(backLabel, this.screenWidth
				- graphics.getFont().stringWidth(backLabel) - 8,
				this.screenHeight - graphics.getFont().getHeight() - 8,
				Graphics.LEFT | Graphics.TOP);

		String title = "注册";
		graphics.setColor(16777215);

		graphics.drawString(title,
				(this.screenWidth - graphics.getFont().stringWidth(title)) / 2, 188, Graphics.LEFT
						| Graphics.TOP);

		graphics.setColor(0);
		String label = "昵称:";
		graphics.drawString(label, 20, 38, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(50, 35, 100, 18);
		label = "性别:";
		graphics.drawString(label, 20, 60, Graphics.LEFT
				| Graphics.TOP);
		label = "年龄:";
		graphics.drawString(label, 20, 85, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(50, 83, 30, 18);
		label = "地区:";
		graphics.drawString(label, 20, 107, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(50, 105, 60, 18);
		label = "手机号码(中国移动用户)";
		graphics.drawString(label, 16, 130, Graphics.LEFT
				| Graphics.TOP);

		graphics.drawRect(20, 153, 100, 18);

		graphics.setColor(0);
		// Every focused field gets a frame one pixel outside its box and a fill one pixel inside
		// it. The sex field is the exception: its frame is drawn at the box position itself.
		switch (this.formFocus) {
		case 0:
			graphics.drawRect(50 - 1, 35 - 1, 102, 20);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 35 + 1, 99, 17);
			break;
		case 1:
			graphics.drawRect(50, 59, 20, 18);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 59 + 1, 19, 17);
			break;
		case 2:
			graphics.drawRect(50 - 1, 83 - 1, 32, 20);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 83 + 1, 29, 17);
			break;
		case 3:
			graphics.drawRect(50 - 1, 105 - 1, 62, 20);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 105 + 1, 59, 17);
			break;
		case 4:
			graphics.drawRect(20 - 1, 153 - 1, 102, 20);
			graphics.setColor(4758254);
			graphics.fillRect(20 + 1, 153 + 1, 99, 17);
			break;
		}
		graphics.setColor(0);
		// A nickname wider than the 100 px box is cut to seven characters plus "...". Shorter
		// strings are drawn whole.
		if(graphics.getFont().stringWidth(nicknameInput.toString()) > 100){
			if(nicknameInput.length()>=7){
				graphics.drawString(nicknameInput.toString().substring(0, 7)+ "...", 50 + 2, 38,
						Graphics.LEFT | Graphics.TOP);
			}else{
				graphics.drawString(nicknameInput.toString(), 50 + 2, 38,
						Graphics.LEFT | Graphics.TOP);
			}
		}else{
			graphics.drawString(nicknameInput.toString(), 50 + 2, 38,
					Graphics.LEFT | Graphics.TOP);

		}
		// `sexCode` 0 shows 女; every other value shows 男.
		if (this.sexCode == 0) {
			graphics.drawString("女", 50 + 2, 61, Graphics.LEFT
					| Graphics.TOP);
		} else {
			graphics.drawString("男", 50 + 2, 61, Graphics.LEFT
					| Graphics.TOP);
		}

		// Region, phone and age are drawn untruncated, so long input can run past their boxes.
		graphics.drawString(regionText.toString(), 50 + 2, 107,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawString(contactText.toString(), 20 + 2, 155,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawString(ageText.toString(), 50 + 2, 85, Graphics.LEFT
				| Graphics.TOP);

	}

	/**
	 * Wraps `text` at a 120 px width into `promptLines`.
	 */
	public void showWrappedMessage(String text) {
		wrapText(text, 120);
	}

	// Length of the first line of text that fits into maxWidth (a line
	// break included), or 0 when the rest of the text fits.
	public int measureFitChars(String text, Font font, int maxWidth, boolean flag) {
		// `lastFit` holds the index of the last character that fitted, so `lastFit + 1` is the number of
		// characters that fit. Example with 10 px characters, a 25 px width and "abcd": widths 10
		// and 20 fit, 30 does not, so the result is 2. For "ab\ncd" the newline at index 2 gives 1
		// + 2 = 3, which includes the newline.
		int lastFit = 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				// A newline at the start yields 1, so the caller consumes just that newline and
				// produces an empty line.
				if (i == 0) {
					return lastFit + 1;
				}
				return lastFit + 2;
			}
			width += font.charWidth(text.charAt(i));

			// If even the first character is too wide, `lastFit` is still 0 and the result is 1. The
			// result is therefore never 0 unless all the text fits, and the caller's loop always
			// advances.
			if (width > maxWidth) {
				return lastFit + 1;
			}
			lastFit = i;
		}
		return 0;
	}

	/**
	 * Rebuilds `promptLines` from `text`. Each pass takes the first line that fits, drops a trailing
	 * newline, and continues with the rest. The final remainder is always appended, so "ab\n"
	 * yields the lines "ab" and "".
	 */
	public void wrapText(String text, int maxWidth) {
		if (promptLines == null) {
			promptLines = new Vector();

		} else {
			promptLines.removeAllElements();
		}
		// Widths are measured with the default font, not `this.font`.
		Font font = Font.getDefaultFont();

		int count;
		// After each line is added, the loop step removes the consumed characters, including the
		// newline.
		for (; true; text = text.substring(count, text.length())) {
			count = measureFitChars(text, font, maxWidth, false);
			if (count == 0) {
				break;
			}
			String line;
			if (text.charAt(count - 1) == '\n') {
				line = text.substring(0, count - 1);
			} else {
				line = text.substring(0, count);
			}
			promptLines.addElement(line);
		}
		promptLines.addElement(text);
	}

	/**
	 * `previousDisplayable` holds the text box that asked for the picker, which the picked
	 * emoticon goes into. The current state is saved in `returnState` before it is replaced with 33.
	 */
	public void openEmoticonPicker(Displayable textBox) {
		this.returnState = this.state;
		this.previousDisplayable = textBox;
		this.formFocus = 0;
		this.state = STATE_EMOTICON_PICKER;
		BBTMIDlet.display.setCurrent(this);
	}

	/**
	 * Resets paging so the new list starts at its first row, and drops the old wrapped prompt.
	 */
	public void openContacts() {
		state = STATE_BUDDY_LIST;
		scrollOffset = 0;
		pageStart = 0;
		promptLines = null;
	}

	public void openLogin() {
		state = STATE_LOGIN;
		formFocus = 0;
		promptLines = null;
		promptImage = null;
	}

	/**
	 * Gives the registration screen fresh buffers and resets sex to 0, so `paintRegister` finds no
	 * null buffer.
	 */
	public void openRegister() {
		nicknameInput = new StringBuffer();
		sexCode = 0;
		ageText = new StringBuffer();
		regionText = new StringBuffer();
		contactText = new StringBuffer();
		state = STATE_REGISTER;
		formFocus = 0;
	}

	/**
	 * Defaults to an existing group (`isNewGroup` false, index 0); `confirmMoveContact` reads both
	 * fields.
	 */
	public void openMoveGroup() {
		formFocus = 0;
		isNewGroup = false;
		groupIndex = 0;
		groupNameBuffer = new StringBuffer();

		state = STATE_MOVE_TO_GROUP;

	}

	public void openUserList() {
		state = STATE_SEARCH_RESULTS;
		scrollOffset = 0;
		pageStart = 0;
		promptLines = null;
	}

	public void openServiceList() {
		state = STATE_SERVICE_LIST;
		scrollOffset = 0;
		pageStart = 0;
		promptLines = null;
	}

	public void openBoundQq(String text) {
		// Pre-fills the account buffer with `text` and the auto-login flag from the store.
		autoLogin = BBTMIDlet.instance.store.getQqAutoLogin();
		qqNumberInput = new StringBuffer(text);
		formFocus = 0;
		state = STATE_QQ_BOUND;

	}

	public void openQqBind() {
		autoLogin = BBTMIDlet.instance.store.getQqAutoLogin();
		qqNumberInput = new StringBuffer();
		qqPasswordInput = new StringBuffer();
		formFocus = 0;
		state = STATE_QQ_BIND;
	}

	public void openComposer() {
		draftText = new StringBuffer();
		whisper = false;
		emoticonIndex = -1;
		formFocus = 0;
		state = STATE_ROOM_COMPOSER;
	}

	public void openCreateRoom() {
		roomNameInput = new StringBuffer();
		roomPasswordInput = new StringBuffer();
		formFocus = 0;
		state = STATE_CREATE_ROOM;
	}

	public void openAddQqFriend() {
		// The alert does not stop the method: the state still changes to 29.
		if (BBTMIDlet.instance.session.qqPresence == 0) {
			BBTMIDlet.instance.showAlert("请先登录QQ!", 3000,
					AlertType.WARNING);
		}
		menuOpen = false;

		qqNumberInput = new StringBuffer();
		formFocus = 0;
		state = STATE_ADD_QQ_BUDDY;

	}

	public void openBoundMsn(String text) {
		autoLogin = BBTMIDlet.instance.store.getMsnAutoLogin();
		msnAccountInput = new StringBuffer(text);
		formFocus = 0;
		state = STATE_MSN_BOUND;
	}

	public void openMsnBind() {
		autoLogin = BBTMIDlet.instance.store.getMsnAutoLogin();
		// The MSN account buffer starts as "@" so only the name parts need typing.
		msnAccountInput = new StringBuffer("@");
		msnPasswordInput = new StringBuffer();
		formFocus = 0;
		state = STATE_MSN_BIND;
	}

	public void openAddMsnFriend() {
		if (BBTMIDlet.instance.session.msnPresence == 0) {
			BBTMIDlet.instance.showAlert("请先登录MSN!", 3000,
					AlertType.WARNING);
		}
		menuOpen = false;
		msnAccountInput = new StringBuffer("@");

		formFocus = 0;
		state = STATE_ADD_MSN_BUDDY;
	}

	/**
	 * Stores the buddy for the next screen and starts the marquee offset at 0.
	 */
	public void openContactDetail(Buddy buddy) {
		marqueeOffset = 0;
		state = STATE_CONTACT_DETAIL;
		profile = buddy;
		promptLines = null;
	}

	public void openSearch() {

		formFocus = 0;
		pageStart = 0;

		friendIdBuffer = new StringBuffer();

		nameInput = new StringBuffer();

		cityInput = new StringBuffer();

		// Initial filter selections for the search form; `pageStart` is reset so results start
		// from the top.
		genderIndex = 2;
		ageFilter = 4;
		state = STATE_SEARCH_FORM;
		promptLines = null;
	}

	public void confirmUnbindQq() {
		// The prompt shows the content of `qqNumberInput` as the QQ number.
		wrapText( "是否确定解除QQ绑定？QQ号："
				+ qqNumberInput.toString(), 140);
		returnState = state;
		state = STATE_CONFIRM_UNBIND_QQ;
	}

	public void confirmUnbindMsn() {

		wrapText("是否确定解除MSN绑定？MSN帐户：" + msnAccountInput.toString(),
				140);
		returnState = state;
		state = STATE_CONFIRM_UNBIND_MSN;
	}

	/**
	 * Only rows holding a non-negative Integer proceed; that value indexes `session.buddies`.
	 * `elementAt` throws if `pageStart + scrollOffset` is past the end of `displayItems`.
	 */
	public void confirmDeleteContact() {
		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof Integer))
			return;
		int index = ((Integer) selectedItem).intValue();
		if (index < 0)
			return;
		Contact contact = (Contact) BBTMIDlet.instance.session.buddies
				.elementAt(index);
		selectedItem = contact;
		String text;
		// On the screens with states 5 and 6, deletion requires the matching account status to be
		// non-zero. `selectedItem` has already been set to the contact when this alert returns.
		if ((state == STATE_QQ_BUDDY_LIST && BBTMIDlet.instance.session.qqPresence == 0)
				|| (state == STATE_MSN_BUDDY_LIST && BBTMIDlet.instance.session.msnPresence == 0)) {
			BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", Alert.FOREVER,
					AlertType.WARNING);
			return;
		}
		// A positive count from `countSelectedItems` produces a prompt naming only the count;
		// otherwise the single contact is named as label(username).
		int count = countSelectedItems();
		if (count > 0) {
			text = "是否确定删除这" + count + "个联系人？";
		} else
			text = "是否确定删除联系人：" + contact.getDisplayLabel() + "("
					+ contact.getUsername() + ")?";
		wrapText(text, 140);
		returnState = state;
		state = STATE_CONFIRM_DELETE_CONTACT;
	}

	/**
	 * Resolves the target group first: either the trimmed typed name or the `name` of the
	 * existing group at `groupIndex`.
	 */
	public void confirmMoveContact() {
		if (isNewGroup)
			targetGroup = groupNameBuffer.toString().trim();
		else
			targetGroup = ((FriendEntry) BBTMIDlet.instance.session.groups
					.elementAt(groupIndex)).name;
		if (targetGroup.length() == 0)
			return;
		if (isNewGroup) {
			// A new group may not reuse the names 好友, 陌生人, QQ or MSN; an alert is shown instead.
			if (targetGroup.compareTo("好友") == 0
					|| targetGroup.compareTo("陌生人") == 0
					|| targetGroup.compareTo("QQ") == 0
					|| targetGroup.compareTo("MSN") == 0) {
				BBTMIDlet.instance.showAlert("该分组已存在！", 3000,
						AlertType.WARNING);
				return;
			}
		} else if (targetGroup.length() == 0 || targetGroup.compareTo("QQ") == 0 || targetGroup.compareTo("MSN") == 0) {
			return;
		}

		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof Integer))
			return;
		int index = ((Integer) selectedItem).intValue();
		if (index < 0)
			return;
		Contact contact = (Contact) BBTMIDlet.instance.session.buddies
				.elementAt(index);
		selectedItem = contact;
		int count = countSelectedItems();
		String text;
		if (count > 0)
			text = "是否确定移动这" + count + "个联系人";
		else
			text = "是否确定移动联系人：" + contact.getDisplayLabel() + "("
					+ contact.getUsername() + ")";
		// The final prompt appends the target group to either the count form or the single-contact
		// form.
		wrapText(text + "到分组" + targetGroup + "？", 140);
		returnState = state;
		state = STATE_CONFIRM_MOVE;
	}

	/**
	 * Only group rows can be renamed, and the 好友 and 陌生人 groups are refused. The old name
	 * pre-fills the input and is also stored in `originalName` on the textInput object.
	 */
	public void renameGroup()
	{
		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof FriendEntry))
			return;
		FriendEntry group = (FriendEntry) selectedItem;
		String name = group.name;
		if (name.compareTo("好友") == 0 || name.compareTo("陌生人") == 0) {
			BBTMIDlet.instance.showAlert("该组不允许改名！", 3000,
					AlertType.WARNING);
			return;
		}
		groupNameBuffer = new StringBuffer(name);
		BBTMIDlet.instance.textInput.open(this.groupNameBuffer, "请输入新的组名",
				this.groupNameBuffer.toString(), 10, TextField.ANY);
		BBTMIDlet.instance.textInput.originalName = name;
	}

	public void confirmDeleteGroup()
	{
		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof FriendEntry))
			return;
		FriendEntry group = (FriendEntry) selectedItem;
		if (state == STATE_QQ_BUDDY_LIST || state == STATE_MSN_BUDDY_LIST) {
			return;
		}
		// The group name is kept for the action that follows. The prompt warns that the group's
		// contacts are removed with it.
		groupToDelete = group.name;
		wrapText("删除组的同时也会删除该组中所有的联系人。确定要删除该组("
				+ group.name + ")吗？", 140);
		returnState = state;
		state = STATE_CONFIRM_DELETE_GROUP;
	}
    private static final short MENU_LOGIN = 0; // 文本显示的起始行
    /**
     * Subtracted from imageX and imageY in paintImagePrompt, so raising an offset moves the picture left
     * or up. For example, imageX 16 with offset 10 draws at x 6. showImagePrompt resets both
     * offsets to 0.
     */
    public short imageOffsetX = 0; // 当前焦点的元素的索引值

    /**
     * Builds the move-to-blacklist question for the row under the cursor and switches to state 17,
     * saving the current state in returnState. A row that is not a contact ends without changing
     * screens. So does state 5 or 6 while the matching IM login state is 0.
     */
    public void confirmBlacklist() //确定加入黑名单
    {
        // elementAt throws if pageStart + scrollOffset lies outside displayItems, so the cursor
        // must be on an existing row.
        this.selectedItem = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
        if (!(this.selectedItem instanceof Integer)) {
            return;
        }
        int index = ((Integer) this.selectedItem).intValue();
        if (index < 0) {
            return;
        }
        this.selectedItem = BBTMIDlet.instance.session.buddies.elementAt(index);
        // State 5 pairs with qqPresence and state 6 with msnPresence. A 0 there
        // shows a warning instead of the question, and state stays unchanged.
        if ((((this.state == STATE_QQ_BUDDY_LIST) &&
                (BBTMIDlet.instance.session.qqPresence == 0))) ||
                ((this.state == STATE_MSN_BUDDY_LIST) &&
                (BBTMIDlet.instance.session.msnPresence == 0))) {
            BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", Alert.FOREVER, AlertType.WARNING);
            return;
        }
        // A positive count puts the number into the question, so 3 gives a sentence about 3
        // contacts. Otherwise the question names the single contact by display label and username.
        int count = countSelectedItems();
        String text = null;
        if (count > 0) {
            text = "是否确定将这" + count + "个联系人移入黑名单？";
        } else {
            text = "是否确定将联系人：" + ((Contact) this.selectedItem).getDisplayLabel() + "(" + ((Contact) this.selectedItem).getUsername() + ")移入黑名单？";
        }
        // Width 140 is the value every prompt in this class passes to wrapText.
        wrapText(text, 140);
        // returnState must be written before state is overwritten, or the screen being left would
        // be lost.
        this.returnState = this.state;
        this.state = STATE_CONFIRM_BLACKLIST;
    }

    /**
     * Same pattern as confirmBlacklist: the question goes to wrapText, the current state is kept
     * in returnState, and state becomes 35.
     */
    public void confirmExit()//退出邦邦通的提示菜单
    {
        wrapText("是否确定退出邦邦通？", 140);
        this.returnState = this.state;
        this.state = STATE_CONFIRM_LOGOUT;
    }

    public void showAlert(String text) // 通用长提示框
    {
        wrapText(text, 140);
        // The current Displayable is captured before setCurrent(this) replaces it, so it still
        // refers to the earlier screen when that was another Displayable.
        this.previousDisplayable = BBTMIDlet.display.getCurrent();

        this.returnState = this.state;
        this.state = STATE_NOTICE;
        // Makes this canvas visible even if another Displayable is on screen; the other show
        // methods here do not call setCurrent.
        BBTMIDlet.display.setCurrent(this);
    }

    /**
     * Unlike showAlert, this does not save the state in returnState. A null message becomes the
     * default playing text; otherwise the message gets a trailing newline. Type 0 selects state 41
     * and type 1 selects state 39; any other value leaves state as it was.
     */
    public void showPlayMessage(String message, byte type) // 点播播放提示
    {
        StringBuffer text = new StringBuffer();

        if (message != null) {
            text.append(message);
            text.append("\n");
        }
        if (message == null) {
            text.append("铃声播放中...");
        }
        // Resetting topLine makes the new text start from its first line rather than where the
        // previous prompt was scrolled.
        this.topLine = 0;
        wrapText(text.toString(), 140);
        if (type == 0) {
            this.state = STATE_MESSAGE_AUDIO;
        } else if (type == 1) {
            this.state = STATE_SERVICE_AUDIO;
        }
    }

    /**
     * A null message gives an empty text, so only the picture shows. Type 0 selects state 42 and
     * type 1 selects state 40; other values keep the state.
     */
    public void showImagePrompt(String message, Image image, byte type) // 显示图片的提示
    {
        StringBuffer text = new StringBuffer();

        if (message != null) {
            text.append(message);
            text.append("\n");
        }
        // The offsets are zeroed so the new image starts at imageX, imageY and not where the
        // previous one had been scrolled.
        this.promptImage = image;
        this.topLine = 0;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;
        wrapText(text.toString(), 140);
        if (type == 0) {
            this.state = STATE_MESSAGE_IMAGE;
        } else if (type == 1) {
            this.state = STATE_SERVICE_IMAGE;
        }
    }

    /**
     * The text comes from the AppInfo in session: title, '---' and author, then description on the
     * next line. state becomes 44.
     */
    public void showServiceInfo() {
        AppInfo service = BBTMIDlet.instance.session.firstServiceLink();
        StringBuffer text = new StringBuffer();
        text.append(service.title);
        text.append("---");
        text.append(service.author);
        text.append("\n");
        text.append(service.description);
        this.topLine = 0;
        wrapText(text.toString(), 140);
        this.state = STATE_SERVICE_ITEM;
    }

    /**
     * Must run before paintAddFriend, which calls toString on friendIdBuffer and would throw while
     * it is null. The buffer is replaced, so any earlier input is dropped.
     */
    public void startFriendIdInput() {
        this.friendIdBuffer = new StringBuffer();
        this.formFocus = 0;
        this.state = STATE_SERVICE_FRIEND_ID;
    }

    /**
     * Draws the wrapped text from topLine down, then the soft keys. In state 39 it also shows the
     * left '点播' key and the clipped title.
     */
    public void paintPlayList(Graphics g) // 画点播播放界面
    {
        // Paint order matters here: this region goes down first and the second region is drawn
        // over it.
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0); // 设置字体颜色
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        int textTop = 40;
        if (this.promptLines != null) {
            for (short line = this.topLine; line < this.promptLines.size(); line++) {
                String text = (String) this.promptLines.elementAt(line);
                int y = textTop + ((line - this.topLine) * (g.getFont().getHeight())) + 2;
                // The 170 cutoff keeps text above the soft key row. The loop stops at the first
                // line past it, so later lines are not visited.
                if (y >= 170) {
                    break;
                }
                g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);

            }
        }
        if (this.state == STATE_SERVICE_AUDIO) {
            g.drawString("点播", 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);


        if (this.state == STATE_SERVICE_AUDIO) {
            // A non-null serviceTitle overrides the default title.
            String title = this.serviceTitle == null ? "服务点播" : this.serviceTitle;
            g.setColor(16777215);
            // The clip keeps a long title inside a 60 by 18 box. It is restored to the full screen
            // right after, so paintHeader and later drawing are not cut off.
            g.setClip(55, 182, 60, 18);
            g.drawString(title, 60, 188, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        paintHeader(g);
    }

    /**
     * Same text layout as paintPlayList, but with the prompt image promptImage painted
     * between the two background regions, so the second region is drawn over the image. The
     * preview (40) shows 点播 and the title as 39 does; 浏览 (42) shows neither.
     */
    public void paintImagePrompt(Graphics g) {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        if (this.promptImage != null) {
            // The offsets move the image opposite to their sign: imageY 30 with imageOffsetY 12
            // draws at y 18.
            g.drawImage(this.promptImage, this.imageX - this.imageOffsetX,
                    this.imageY - this.imageOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);

        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        int textTop = 40;
        if (this.promptLines != null) {
            for (short line = this.topLine; line < this.promptLines.size(); line++) {
                String text = (String) this.promptLines.elementAt(line);

                int y = textTop + ((line - this.topLine) * (g.getFont().getHeight())) + 2;
                if (y >= 170) {
                    break;
                }
                g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);

            }
        }

        if (this.state == STATE_SERVICE_IMAGE) {
            g.drawString("点播", 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        if (this.state == STATE_SERVICE_IMAGE) {
            String title = this.serviceTitle == null ? "服务点播" : this.serviceTitle;
            g.setColor(16777215);
            g.setClip(55, 182, 60, 18);
            g.drawString(title, 60, 188, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }

        paintHeader(g);
    }

    /**
     * A scrolling text screen with menuLabel and '后退' as soft keys and the title always shown. Its
     * text is indented two pixels more than in paintPlayList.
     */
    public void paintServiceInfo(Graphics g) // 填充服务菜单
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);

        int textTop = 40;
        if (this.promptLines != null) {
            for (short line = this.topLine; line < this.promptLines.size(); line++) {
                String text = (String) this.promptLines.elementAt(line);

                int y = textTop + ((line - this.topLine) * (g.getFont().getHeight())) + 2;
                if (y >= 170) {
                    break;
                }
                g.drawString(text, left + 2, y, Graphics.TOP | Graphics.LEFT);

            }
        }
        g.drawString(this.menuLabel, 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString("后退", this.screenWidth - g.getFont().stringWidth("后退") - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);


        String title = this.serviceTitle == null ? "服务点播" : this.serviceTitle;
        g.setColor(16777215);
        g.setClip(55, 182, 60, 18);
        g.drawString(title, 60, 188, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        paintHeader(g);
    }

    /**
     * A form with one friend id box. friendIdBuffer must already exist; see startFriendIdInput.
     */
    public void paintAddFriend(Graphics g) // 增加好友
    {
        // formFocus is forced to 0 on every repaint, since this form has only one field.
        this.formFocus = 0;

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);
        g.setFont(this.font);
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.backLabel, this.screenWidth -
                g.getFont().stringWidth(this.backLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        String title = this.serviceTitle == null ? "服务点播" : this.serviceTitle;
        // Here paintHeader runs before the title, so the title is painted after it.
        paintHeader(g);
        g.setColor(16777215);
        g.setClip(55, 182, 60, 18);
        g.drawString(title, 60, 188, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0);
        g.drawString("好友邦邦号:", 20, 40, Graphics.TOP | Graphics.LEFT);
        // Two nested rectangles form a double border, and the fill inside is inset by one pixel.
        g.drawRect(20, 60, 100, 18);
        g.drawRect(19, 59, 102, 20);
        g.setColor(4758254);
        g.fillRect(21, 61, 99, 17);
        g.setColor(0);
        g.drawString(this.friendIdBuffer.toString(), 22, 62, Graphics.TOP | Graphics.LEFT);
    }

    public void paintPrompt(Graphics g) // 只有取消键的简单列表
    {

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 20;
        g.setColor(0);

        if (this.promptLines != null) {
            for (short line = 0; line < this.promptLines.size(); line++) {
                String text = (String) this.promptLines.elementAt(line);
                int y = 40 + line *
                        (g.getFont().getHeight()) + 2;
                g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);

            }
        }

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);
        paintHeader(g);
    }

    /**
     * The confirmation layout shared by the confirm screens below: all promptLines lines from the
     * top, confirm on the left, cancel on the right and a centred white title after the header.
     * promptLines must be non-null here, because this loop does not check it.
     */
    public void paintUnbindConfirm(Graphics g) // 解除确认界面
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short line = 0; line < this.promptLines.size(); line++) {
            String text = (String) this.promptLines.elementAt(line);
            int y = 40 + line *
                    (g.getFont().getHeight()) + 2;
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);

        paintHeader(g);
        String title = "解除";
        g.setColor(16777215);
        // Centring: on a 176 px screen with a 24 px wide title, x = (176 - 24) / 2 = 76.
        g.drawString(title, (this.screenWidth -
                g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Same layout as paintUnbindConfirm, titled '删除'.
     */
    public void paintDeleteConfirm(Graphics g) // 删除确认界面
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);
        int left = 18;
        g.setColor(0);
        for (short line = 0; line < this.promptLines.size(); line++) {
            String text = (String) this.promptLines.elementAt(line);
            int y = 40 + line *
                    (g.getFont().getHeight()) + 2;
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);

        paintHeader(g);
        String title = "删除";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth -
                g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Same layout as paintUnbindConfirm, titled '移动'.
     */
    public void paintMoveConfirm(Graphics g) // 移动确认界面
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short line = 0; line < this.promptLines.size(); line++) {
            String text = (String) this.promptLines.elementAt(line);
            int y = 40 + line *
                    (g.getFont().getHeight()) + 2;

            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8,
                Graphics.TOP | Graphics.LEFT);
        paintHeader(g);
        String title = "移动";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth -
                g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Same layout as paintUnbindConfirm, titled '黑名单'.
     */
    public void paintBlacklistConfirm(Graphics g) // 黑名单确认界面
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short line = 0; line < this.promptLines.size(); line++) {
            String text = (String) this.promptLines.elementAt(line);
            int y = 40 + line *
                    (g.getFont().getHeight()) + 2;
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);
        paintHeader(g);
        String title = "黑名单";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth -
                g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Same layout as paintUnbindConfirm, titled '注销'.
     */
    public void paintExitConfirm(Graphics g) { // 注销确认界面

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short line = 0; line < this.promptLines.size(); line++) {
            String text = (String) this.promptLines.elementAt(line);
            int y = 40 + line *
                    (g.getFont().getHeight()) + 2;
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);
        paintHeader(g);
        String title = "注销";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth -
                g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Same layout with a longer title. The width is measured on every paint, so the title stays
     * centred.
     */
    public void paintGroupDeleteConfirm(Graphics g) {

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);
        g.setFont(this.font);
        int left = 18;
        g.setColor(0);
        for (short line = 0; line < this.promptLines.size(); line++) {
            String text = (String) this.promptLines.elementAt(line);
            int y = 40 + line *
                    (g.getFont().getHeight()) + 2;
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        paintHeader(g);
        String title = "删除分组";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth -
                g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
    }

    /**
     * Pages through session.blockedBuddies. It first corrects pageStart and scrollOffset, then draws
     * the highlight and an icon and name per row, then the soft keys and title.
     */
    public void paintBlacklistView(Graphics g) // 黑名单列表
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        // A cursor moved past either end of the page scrolls the page by one row and stays on the
        // edge row.
        if (this.scrollOffset > this.pageSize - 1) {
            this.pageStart++;
            this.scrollOffset = (this.pageSize - 1);
        } else if (this.scrollOffset < 0) {
            this.pageStart--;
            this.scrollOffset = 0;
        }
        int indent = 0;
        Vector buddies = BBTMIDlet.instance.session.blockedBuddies;
        int count = buddies.size();
        // Pulls pageStart back until a full page fits; 10 items, pageSize 5 and pageStart 7 stop
        // at 5. With fewer items than pageSize, pageStart goes negative and the next check sets it
        // to 0.
        while (count - this.pageStart < this.pageSize) {
            this.pageStart--;
        }
        if (this.pageStart <= 0) {
            this.pageStart = 0;
        }
        // After the loop, any pageStart above 0 leaves a full page, so this fires only on the
        // first page. For example, 3 items with scrollOffset 4 give scrollOffset 2, and an empty
        // list gives -1.
        if (this.pageStart + this.scrollOffset > count - 1) {
            this.scrollOffset = (count - 1);
        }
        // A negative offset, as with an empty list, draws no highlight.
        if (this.scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, this.listTop + this.scrollOffset * this.rowHeight, this.screenWidth, this.rowHeight);
        }

        g.setFont(this.font);
        g.setColor(0);

        // row counts rows within the page while i walks the vector. The bound stops at the list
        // end on a short last page.
        for (int i = this.pageStart, row = 0; i < Math.min(buddies.size(), this.pageStart + this.pageSize); i++, row++) {
            Contact contact = (Contact) buddies.elementAt(i);

            // getAvatar must hold a decimal number, or parseInt throws NumberFormatException. The
            // value picks a 24 px wide cell of iconSheet at x (avatar-1)*24, so 3 gives 48.
            int avatar = Integer.parseInt(contact.getAvatar());
            String label = null;

            // showUsernames switches each label between the username and the display label.
            if (this.showUsernames) {
                label = contact.getUsername();
            } else {
                label = contact.getDisplayLabel();
            }
            drawClipped(g, this.iconSheet, 20 + indent, this.listTop + row * this.rowHeight +
                    2, (avatar - 1) * 24 + 0, 0, 24, 24);

            // Text sits 8 px below the row top: listTop 35, rowHeight 28 and row 2 give y 99.
            g.drawString(label, 22 + 8 + 15 + indent, this.listTop + row *
                    this.rowHeight + 8, Graphics.TOP | Graphics.LEFT);
        }

        // Drawn after the rows, so it lies over them where they overlap.
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        paintHeader(g);

        g.drawString(this.menuLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.backLabel, this.screenWidth -
                g.getFont().stringWidth(this.backLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        String title = "黑名单";
        g.setColor(16777215);
        g.drawString(title, (this.screenWidth - g.getFont().stringWidth(title)) / 2, 188, 
                Graphics.TOP | Graphics.LEFT);
    }

    //创建聊天室,填充聊天室名称和密码
    public void paintCreateRoom(Graphics g) {
        // Clamps formFocus to the two fields, 0 for the room name and 1 for the password, before
        // drawing. roomNameInput and roomPasswordInput must be non-null.
        if (this.formFocus < 0) {
            this.formFocus = 0;
        }
        if (this.formFocus > 1) {
            this.formFocus = 1;
        }

        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        paintHeader(g);

        g.setColor(0);
        g.setFont(this.font);

        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.backLabel, this.screenWidth -
                g.getFont().stringWidth(this.backLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        // titleFont stays set for the labels and both field texts below.
        g.setFont(this.titleFont);
        g.drawString("聊天室名称:", 22, 40, Graphics.TOP | Graphics.LEFT);
        g.drawRect(22, 65, 100, 18);
        g.drawString("密码(可以为空):", 22, 95, Graphics.TOP | Graphics.LEFT);
        g.drawRect(22, 120, 100, 18);

        g.setColor(0);
        // Only the focused box gets the outer border and the fill.
        switch (this.formFocus) {
            case 0:
                g.drawRect(21, 64, 102, 20);
                g.setColor(4758254);
                g.fillRect(23, 66, 99, 17);
                break;
            case 1:
                g.drawRect(21, 119, 102, 20);
                g.setColor(4758254);
                g.fillRect(23, 121, 99, 17);
        }

        g.setColor(0);

        // A name wider than 100 px with at least 7 characters shows its first 7 followed by '...'.
        // A wide name shorter than 7 characters is drawn whole.
        if ((g.getFont().stringWidth(this.roomNameInput.toString()) > 100) &&
                (this.roomNameInput.length() >= 7)) {
            g.drawString(this.roomNameInput.toString().substring(0, 7) +
                    "...", 24, 67, Graphics.TOP |
                    Graphics.LEFT);
        } else {
            g.drawString(this.roomNameInput.toString(), 24, 67, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(this.roomPasswordInput.toString(), 24, 122, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same paging as paintBlacklistView, but over session.conferences, with AccountEntry rows as text
     * only and exitLabel on the right key.
     */
    public void paintChatRoomList(Graphics g) //聊天大厅
    {
        drawClipped(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        if (this.scrollOffset > this.pageSize - 1) {
            this.pageStart++;
            this.scrollOffset = (this.pageSize - 1);
        } else if (this.scrollOffset < 0) {
            this.pageStart--;
            this.scrollOffset = 0;
        }
        Vector rooms = BBTMIDlet.instance.session.conferences;
        int count = rooms.size();
        while (count - this.pageStart < this.pageSize) {
            this.pageStart--;
        }
        if (this.pageStart <= 0) {
            this.pageStart = 0;
        }
        if (this.pageStart + this.scrollOffset > count - 1) {
            this.scrollOffset = (count - 1);
        }
        if (this.scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, this.listTop + this.scrollOffset * this.rowHeight, this.screenWidth, this.rowHeight);
        }

        g.setFont(this.font);
        g.setColor(0);

        for (int i = this.pageStart, row = 0; i < Math.min(rooms.size(), this.pageStart + this.pageSize); i++, row++) {
            AccountEntry room = (AccountEntry) rooms.elementAt(i);
            StringBuffer label = new StringBuffer();
            // Permanent entries show '(network)account'. Others show '(自network)account', with a
            // leading '*' when they have a password.
            if (room.permanent) {
                label.append("(");
                label.append(room.getNetwork());
                label.append(")");
                label.append(room.getAccount());
            } else {
                if (room.hasPassword) {
                    label.append("*");
                }
                label.append("(自");
                label.append(room.getNetwork());
                label.append(")");
                label.append(room.getAccount());
            }
            // Text sits 5 px below the row top, so row 1 is at 35 + 28 + 5 = 68.
            g.drawString(label.toString(), 20, this.listTop + row * this.rowHeight + 5, Graphics.TOP | Graphics.LEFT);

        }

        drawClipped(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        paintHeader(g);

        g.drawString(this.menuLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.exitLabel, this.screenWidth -
                g.getFont().stringWidth(this.exitLabel) -
                8, this.screenHeight -
                g.getFont().getHeight() -
                8, Graphics.TOP | Graphics.LEFT);
        // These extra regions and the iconSheet strip are painted after the background layer, so
        // they sit above it. The strip is centred: (176 - 67) / 2 = 54 on a 176 px screen.
        drawClipped(g, this.backgroundImage, 38, 184, 176, 277, 14, 16);
        drawClipped(g, this.backgroundImage, 40, 187, 264, 281, 9, 9);
        drawClipped(g, this.iconSheet, (this.screenWidth - 67) / 2,
                this.screenHeight - 22 - 4, 0, 96, 67, 22);

        String title = "聊天大厅";
        g.setColor(16777215);
        // The title is centred like the confirm screens, at y 188 in white.
        g.drawString(title, (this.screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two passes run per conversation: the first adds up the pixel width of its prefix and lines,
     * and the second draws them. The measured width decides whether the selected row scrolls.
     * Lines mix String text and Integer emoticon indexes, and each emoticon takes 24 pixels.
     */
    public void paintMessages(Graphics g) {
        drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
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
        Vector conversations = BBTMIDlet.instance.session.conferenceMessages;
        int count = conversations.size();
        // Pulls pageStart back until a full page of entries remains after it. With 3 entries and
        // pageSize 5 this walks down to -2, which the next check raises to 0.
        while (count - pageStart < pageSize)
            pageStart--;
        if (pageStart <= 0)
            pageStart = 0;
        // Keeps the cursor inside the list. On an empty list scrollOffset becomes -1, and the
        // highlight below is skipped.
        if (pageStart + scrollOffset > count - 1)
            scrollOffset = count - 1;

        if (scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);
        }

        g.setFont(font);
        g.setColor(0x000000);
        // Absolute index of the highlighted conversation, compared against index to find the row that
        // may scroll.
        int cursor = pageStart + scrollOffset;
        // Limits text to a band 16 pixels in from each side, so a scrolled row is cut at those
        // edges.
        g.setClip(16, 0, screenWidth - 32, screenHeight);
        int row = 0;
        int index = pageStart;
        StringBuffer prefix;
        for (int end = Math.min(conversations.size(), pageStart + pageSize); index < end; index++,row++)
        {
            int x = 18;
            Conversation conversation = (Conversation)conversations.elementAt(index);
            g.setColor(0x000000);
            int width = 0;
            // The buffer is filled only for the two whisper forms; unknown entries get no prefix,
            // and normal entries are measured piece by piece.
            prefix = new StringBuffer();
            if(!conversation.isUnknown)
            {
                if(conversation.isToOnly){
                    prefix.append("你悄悄对");
                    prefix.append(conversation.recipient);
                    prefix.append(":");
                    width += g.getFont().stringWidth(prefix.toString());
                }
                else if(conversation.isSelf)
                {
                    prefix.append("" + conversation.sender + "悄悄对你:");
                    width += g.getFont().stringWidth(prefix.toString());
                }
                else
                {
                    if (conversation.sender != null) {
                        width += g.getFont().stringWidth(conversation.sender);
                    }

                    if (conversation.recipient != null) {
                        width += g.getFont().stringWidth("对");
                        width += g.getFont().stringWidth(conversation.recipient);
                    }

                    width += g.getFont().stringWidth(":");
                }
            }

            for (int part = 0, parts = conversation.lines.size(); part < parts; part++)
            {
                Object object = conversation.lines.elementAt(part);
                if(object instanceof String)
                {
                    width += g.getFont().stringWidth((String)object);
                }
                else if(object instanceof Integer)
                {
                    width += 24;
                }
            }

            // the selected row scrolls sideways when it is wider than the clip
            if(index == cursor)
            {
                // Each repaint moves the row 6 pixels further left. Once it has fully passed the
                // left edge (x + width <= 0), marqueeOffset becomes minus the clip width so the row
                // re-enters from the right. With a clip width of 144, marqueeOffset becomes -144; the
                // next paint adds 6 to get -138, so x = 18 + 138 = 156.
                if(width > g.getClipWidth())
                {
                    marqueeOffset += 6;
                    x = x - marqueeOffset;
                    if(x + width <= 0)
                        marqueeOffset = -g.getClipWidth();
                }
            }
            else
            {
                // Rows that are not selected always start at x = 18, whatever marqueeOffset holds.
                x = 18;
            }

            // The prefix is drawn with the same null checks used when measuring, so the drawn
            // width matches the measured width. Unknown entries only change the text colour and
            // draw no prefix.
            if(conversation.isUnknown)
                g.setColor(0xFF6C00);
            else if(conversation.isToOnly)
            {
                g.setColor(0x20CB05);
                g.drawString(prefix.toString(), x, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(prefix.toString());
            }
            else if(conversation.isSelf)
            {
                g.setColor(0x20CB05);
                g.drawString(prefix.toString(), x, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(prefix.toString());
            }
            else
            {
                if (conversation.sender != null) {
                    g.setColor(0xFF00E4);
                    g.drawString(conversation.sender, x, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth(conversation.sender);
                }
                if (conversation.recipient != null) {
                    g.setColor(0x6E6D7B);
                    g.drawString("对", x, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth("对");
                    g.setColor(0xFF00E4);
                    g.drawString(conversation.recipient, x, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth(conversation.recipient);
                }
                g.setColor(0x6E6D7B);
                g.drawString(":", x, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(":");
            }


            for(int part = 0, parts = conversation.lines.size(); part < parts; part++)
            {
                Object object = conversation.lines.elementAt(part);
                if(object instanceof String)
                {
                    // Line text is drawn 2 pixels below the row top, while prefixes are drawn 5
                    // pixels below.
                    g.drawString((String)object, x, listTop + row * rowHeight + 2, Graphics.TOP | Graphics.LEFT);
                    x += g.getFont().stringWidth((String)object);
                }
                else if(object instanceof Integer)
                {
                    // The emoticon index offsets the source 24 pixels per step along iconSheet,
                    // using the same cells as the picker's indexes 0 to 11.
                    drawClipped(g, iconSheet, x, listTop + row * rowHeight + 1, 24 * ((Integer)object).intValue(), 48, 24, 24);
                    x += 24;
                }
            }
        }

        // The full clip is restored so the frame, header and soft-key labels can draw across the
        // whole screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);

        paintHeader(g);
        g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        
        drawClipped(g, backgroundImage, 123, 184, 176, 277, 14, 16);
        drawClipped(g, backgroundImage, 126, 187, 248, 281, 9, 9);
        
        drawClipped(g, backgroundImage, 38, 184, 176, 277, 14, 16);
        drawClipped(g, backgroundImage, 40, 187, 264, 281, 9, 9);
        
        drawClipped(g, iconSheet, (screenWidth - 67) / 2, screenHeight - 22 - 4, 0, 96, 67, 22);
        // Names longer than 4 characters are cut to 3 plus an ellipsis ("abcdef" shows as "abc…");
        // a name of exactly 4 characters is shown whole.
        String name = BBTMIDlet.instance.session.currentConference.getUsername();
        if(name.length() > 4)
            name = name.substring(0, 3) + "…";
        g.setColor(0xFFFFFF);
        g.drawString(name, (screenWidth - g.getFont().stringWidth(name)) / 2, 188, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lists session.conferenceMembers using the same paging rules as paintMessages. Each row reads
     * resource(username of account), and a role tag comes from parsing the member's affiliation
     * field as a number.
     */
    public void paintMembers(Graphics g) {
        StringBuffer label;
        drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        if (scrollOffset > pageSize - 1) {
            pageStart++;
            scrollOffset = pageSize - 1;
        } else if (scrollOffset < 0) {
            pageStart--;
            scrollOffset = 0;
        }
        Vector members = BBTMIDlet.instance.session.conferenceMembers;
        int totalSize = members.size();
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
        int row = 0;
        for (int index = pageStart, end = Math.min(members.size(), pageStart + pageSize);
             index < end; index++, row++) {

            Jid member = (Jid) members.elementAt(index);
            label = new StringBuffer();
            label.append(member.getResource());
            label.append("(");
            label.append(new Contact(member.account).getUsername());
            label.append(")");
            try
            {
                // A value of 1 or 2 adds a tag and a colour, and any other number draws black. If
                // the text is not numeric, the exception is printed and the colour left by the
                // previous row stays in effect.
                int role = Integer.parseInt(member.affiliation);
                if(role == 1)
                {
                    label.append("[房主]");
                    g.setColor(0xBB00E3);
                }
                else if(role == 2)
                {
                    label.append("[管理员]");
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
            
            // The member whose name starts with the own userId is recoloured, overriding any
            // role colour.
            if(member.account.indexOf(BBTMIDlet.instance.session.userId) == 0)
                g.setColor(0xFF6C00);
            g.drawString(label.toString(), 20, listTop + row * rowHeight + 5, Graphics.TOP | Graphics.LEFT);
        }

        drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        paintHeader(g);
        g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(exitLabel, screenWidth - g.getFont().stringWidth(exitLabel) - 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        drawClipped(g, backgroundImage, 38, 184, 176, 277, 14, 16);
        drawClipped(g, backgroundImage, 40, 187, 264, 281, 9, 9);
        drawClipped(g, iconSheet, (screenWidth - 67) / 2, screenHeight - 22 - 4, 0, 96, 67, 22);

        // The title shows the total member count, not just the visible page.
        String title = "聊室成员(" + members.size() + ")";
        g.setColor(0xFFFFFF);
        g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A fixed grid of 12 emoticons; formFocus is clamped into 0..11 before drawing.
     */
    public void paintEmojiPicker(Graphics g) {
        if(formFocus < 0)
            formFocus = 0;
        if(formFocus > 11)
            formFocus = 11;

        drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(confirmLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        paintHeader(g);
        String title = "表情选择";
        g.setColor(0xFFFFFF);
        g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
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
            drawClipped(g, iconSheet, x, top, i * 24, 48, 24, 24);
            if(formFocus == i)
                g.drawRect(x - 1, top - 1, 25, 25);
            column++;
        }

    }

    /**
     * Focus 0 is the content box and focus 1 is the whisper checkbox. The checkbox exists only
     * when currentChat has a resource.
     */
    public void paintComposer(Graphics g) {
        boolean toEveryone = false;
        // An empty resource means the message goes to everyone. The target is then shown as "大家",
        // the checkbox is hidden, and focus is forced to the content box.
        if(currentChat.getResource().length() == 0)
            toEveryone = true;
        if(formFocus < 0)
            formFocus = 0;
        if(toEveryone != false)
            formFocus = 0;
        else if(formFocus > 1)
            formFocus = 1;
        drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(confirmLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        paintHeader(g);
        String title = "发言";
        g.setColor(0xFFFFFF);
        g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawString("内容:", 20, 35, Graphics.TOP | Graphics.LEFT);
        g.drawRect(20, 55, 120, 18);
        g.drawString("发往:", 20, 80, Graphics.TOP | Graphics.LEFT);
        if(toEveryone != false)
            g.drawString("大家", 20 + 35, 80, Graphics.TOP | Graphics.LEFT);
        else
            g.drawString(currentChat.getResource(), 20 + 35, 80, Graphics.TOP | Graphics.LEFT);
        if(toEveryone == false)
        {
            g.drawString("悄悄话", 20 + 15, 105, Graphics.TOP | Graphics.LEFT);
            g.drawRect(20, 107, 10 - 2, 10 - 2);
            if(whisper)
            {
                g.setColor(0xFF00EB);
                g.fillRect(21, 108, 7, 7);
            }
        }
        g.setColor(0x000000);
        // The focused control gets an outer frame; the content box is also filled with the focus
        // colour.
        switch(formFocus)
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
            g.drawString(draftText.toString().substring(0, 9) + "...", 22, 57, Graphics.TOP | Graphics.LEFT);
        else
            g.drawString(draftText.toString(), 22, 57, Graphics.TOP | Graphics.LEFT);
        // The chosen emoticon is drawn beside the whisper checkbox, using the same 24-pixel cell
        // offset as the picker.
        if(emoticonIndex >= 0)
            drawClipped(g, iconSheet, 50, 103, emoticonIndex * 24, 48, 24, 24);
    }

    /**
     * Login waiting screen. Each repaint widens the bar by 3 pixels, and the bar starts over once
     * it reaches the 120-pixel box width.
     */
    public void paintLoading(Graphics g) {
        drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0x000000);
        g.setFont(font);
        int left = (screenWidth - 120) / 2;
        
        g.drawString("登录中，请等待…", left, 40, Graphics.TOP | Graphics.LEFT);
        g.drawRect(left, 60, 120, 18);
        // progress bar wraps around when full
        if(progressWidth >= 120)
            progressWidth = 0;
        g.setColor(highlightColor);
        g.fillRect(left + 1, 61, progressWidth, 17);
        progressWidth += 3;
        g.setColor(0x000000);
        if(promptLines != null)
        {
            for(short line = 0; line < promptLines.size(); line++)
            {
                String text = (String)promptLines.elementAt(line);
                g.drawString(text, left, 80 + line * g.getFont().getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            }

        }
        g.drawString(cancelLabel, screenWidth - g.getFont().stringWidth(cancelLabel) - 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Refills displayItems for the contact-group screens. States outside 4..6 return before the
     * list is cleared, so the previous content stays. Being synchronized, it cannot run at the
     * same time as openChatHistory on this canvas.
     */
    public synchronized void rebuildDisplayList() {
        if(state < STATE_BUDDY_LIST || state > STATE_MSN_BUDDY_LIST) {
            return;
        }
        Vector groups = BBTMIDlet.instance.session.groups;
        Vector buddies = BBTMIDlet.instance.session.buddies;
        displayItems.removeAllElements();
        int groupCount = groups.size();

        // Only state 4 starts with a system message line, which shows the count when there is more
        // than one: 3 messages give "(3)系统消息".
        if(state == STATE_BUDDY_LIST){
            int noticeCount = BBTMIDlet.instance.session.pendingNotices.size();
            if(noticeCount > 0){
                if (noticeCount > 1) {
                    displayItems.addElement(new String(
                        "(" + noticeCount + ")系统消息"));
                }
                else{
                    displayItems.addElement(new String("系统消息"));
                }
            }
        }
        for(int i = 0; i < groupCount; i++) {
            int matchCount = 0;
            FriendEntry group = (FriendEntry) groups.elementAt(i);
            // State 4 skips groups whose name equals either of the two literal group names.
            // States 5 and 6 each keep only the group with one of them. compareTo == 0 means exact
            // string equality.
            if(state == STATE_BUDDY_LIST && (group.name.compareTo("QQ") == 0 || group.name.compareTo("MSN") == 0)) {
                continue;
            }
            if(state == STATE_QQ_BUDDY_LIST && group.name.compareTo("QQ") != 0) {
                continue;
            }
            if(state == STATE_MSN_BUDDY_LIST && group.name.compareTo("MSN") != 0) {
                continue;
            }
            int onlineCount = 0;
            int buddyCount = buddies.size();
            Vector pendingContacts = new Vector();
            Vector onlineContacts = new Vector();
            Vector offlineContacts = new Vector();
            // A contact belongs to the group when its group equals group.name exactly.
            // Bare-domain contacts with a positive serviceKind are never listed.
            for(int j = 0; j < buddyCount; j++) {
                Contact contact = (Contact) buddies.elementAt(j);
                String alias = contact.group;
                if(contact.isBareDomain() && contact.serviceKind > 0) {
                    continue;
                }
                if(alias.compareTo(group.name) != 0) {
                    continue;
                }
                // Contacts are sorted into three buckets: pending, then presence > 0, then the
                // rest. onlineCount counts presence > 0 in the first two buckets, and matchCount
                // counts all three.
                if(contact.pending) {
                    pendingContacts.addElement(new Integer(j));
                    matchCount++;
                    if(contact.presence > 0) {
                        onlineCount++;
                    }
                } else if(contact.presence > 0) {
                    onlineContacts.addElement(new Integer(j));
                    onlineCount++;
                    matchCount++;
                } else {
                    offlineContacts.addElement(new Integer(j));
                    matchCount++;
                }
            }
            if(pendingContacts.size() > 0) {
                group.hasPending = true;
            } else {
                group.hasPending = false;
            }
            // These fields are overwritten with counts. With 2 pending contacts (one with presence
            // > 0), 1 online and 3 others, onlineCount becomes 2 and memberCount becomes 6.
            group.onlineCount = onlineCount;
            group.memberCount = matchCount;
            displayItems.addElement(group);
            // Only an expanded group gets its contacts added, in bucket order as Integer indexes
            // into buddies. The third bucket appears only when showOffline is true.
            if(group.expanded) {
                for(int k = 0; k < pendingContacts.size(); k++) {
                    displayItems.addElement(pendingContacts.elementAt(k));
                }

                for(int k = 0; k < onlineContacts.size(); k++) {
                    displayItems.addElement(onlineContacts.elementAt(k));
                }

                if(showOffline) {
                    for(int k = 0; k < offlineContacts.size(); k++) {
                        displayItems.addElement(offlineContacts.elementAt(k));
                    }

                }
            }
        }

    }

    /**
     * Collects Integer indexes of session.chatLog from the last element to the first, keeping
     * every message when contact is null. With 4 messages and no contact the result is 3, 2, 1, 0.
     * Afterwards the screen switches to state 31 with the page and cursor reset to the top.
     */
    public synchronized void openChatHistory(Contact contact) {
        Vector messages = BBTMIDlet.instance.session.chatLog;
        displayItems.removeAllElements();
        for(int i = messages.size() - 1; i >= 0; i--) {
            Message message = (Message) messages.elementAt(i);
            if(contact == null) {
                displayItems.addElement(new Integer(i));
            } else if(BBTMIDlet.instance.session.sameBuddy(message.sender, contact)) {
                displayItems.addElement(new Integer(i));
            }
        }

        state = STATE_HISTORY_LIST;
        scrollOffset = 0;
        pageStart = 0;
    }

    /**
     * Pages through session.contactList using the same clamping as the other list painters.
     */
    public void paintUserList(Graphics g) {
        drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
        if (scrollOffset > pageSize - 1) {
            pageStart++;
            scrollOffset = pageSize - 1;
        } else if (scrollOffset < 0) {
            pageStart--;
            scrollOffset = 0;
        }
        int totalContacts = BBTMIDlet.instance.session.contactList.size();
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
        Vector users = BBTMIDlet.instance.session.contactList;
        g.setFont(font);
        g.setColor(0x000000);
        int row = 0;
        for(int index = pageStart; index < Math.min(users.size(), pageStart + pageSize); index++,row++)
        {
            Contact contact = (Contact) users.elementAt(index);
            // The numeric avatar picks the icon column (value 1 is the first cell), and presence 0
            // moves the source 24 pixels down to a second icon row.
            int avatar = Integer.parseInt(contact.getAvatar());
            int sourceY = 0;
            if(contact.presence == 0)
                sourceY = 24;
            StringBuffer label = new StringBuffer();
            // The detailed form reads username, gender (sex 0 gives "女", otherwise "男"), age
            // followed by "岁", and region in brackets.
            if(showUsernames)
            {
                label.append(contact.getUsername());
                label.append(",");
                label.append(contact.sex == 0 ? "女" : "男");
                label.append(",");
                label.append(contact.age);
                label.append("岁,[");
                label.append(contact.region);
                label.append("]");
            }
            else
            {
                label.append(contact.getDisplayLabel());
            }
            drawClipped(g, iconSheet, 20, listTop + row * rowHeight + 2, 24 * (avatar - 1), sourceY, 24, 24);
            g.drawString(label.toString(), 50, listTop + row * rowHeight + 8, Graphics.TOP | Graphics.LEFT);
        }
        
        drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
        paintHeader(g);
        g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(cancelLabel, screenWidth - g.getFont().stringWidth(cancelLabel) - 8,
                    screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        // The title shows the page number held in the session, not a value computed from pageStart.
        String title = "第" + BBTMIDlet.instance.session.searchPage + "页";
        g.setColor(0xFFFFFF);
        g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.TOP | Graphics.LEFT);
    }

	public short lastState = 0;
	public int groupIconX = 20;
	public TreeNode okItem;


	public boolean refreshPending;
	public StringBuffer searchInput;
	public boolean exiting = false;
	public StringBuffer messageText;
	/**
	 * This value is sent in both the login query and the theme query.
	 */
	public static byte themeId = 0;

	public void paintServiceList(Graphics g) {
		drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
		// A key move that leaves the page scrolls it by one row. For example, with pageSize 5 and
		// scrollOffset 5, pageStart grows by one and scrollOffset becomes 4.
		if (scrollOffset > pageSize - 1) {
			pageStart++;
			scrollOffset = pageSize - 1;
		} else if (scrollOffset < 0) {
			pageStart--;
			scrollOffset = 0;
		}

		int i = 0;
		int top = 0;
		Vector items = BBTMIDlet.instance.session.serviceLinks;
		int count = items.size();
		// This pulls pageStart back until the rest of the list fills a whole page. With 7 items,
		// pageSize 5 and pageStart 4, it stops at 2. With fewer items than a page, it goes
		// negative, and the next check sets it back to 0.
		for (; count - pageStart < pageSize;) {
			pageStart--;
		}
		if (pageStart <= 0) {
			pageStart = 0;
		}
		// For an empty list this sets scrollOffset to -1, so the highlight below is skipped.
		if (pageStart + scrollOffset > count - 1) {
			scrollOffset = count - 1;
		}
		if (scrollOffset >= 0) {
			g.setColor(highlightColor);
			// The band's top is listTop + scrollOffset * rowHeight, so row 2 starts at 35 + 56 = 91.
			g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);
		}

		items = BBTMIDlet.instance.session.serviceLinks;

		g.setFont(font);
		g.setColor(0x00000000);
		i = pageStart;
		top = 0;

		// This is the absolute index of the selected entry, used to find which row may scroll.
		int index = pageStart + scrollOffset;
		while (i < Math.min(items.size(), pageStart + pageSize)) {
			AppInfo app = (AppInfo) items.elementAt(i);
			int y = 8;
			int x = 20;
			StringBuffer nameBuffer = new StringBuffer();
			nameBuffer.append(app.title);
			if (i == index) {
				int width = g.getFont().stringWidth(nameBuffer.toString());

				// scroll the selected entry when it does not fit
				if (width > g.getClipWidth()) {
					// Each repaint moves a too-wide selected title 3 pixels left. Once its right
					// edge reaches the start column, marqueeOffset becomes minus the clip width, so
					// the next frame draws it at 20 + clipWidth - 3 and it slides in again from
					// the right.
					marqueeOffset += 3;
					x -= marqueeOffset;
					if (x + width <= 20) {
						marqueeOffset = -g.getClipWidth();
					}
				}
			}
			g.drawString(nameBuffer.toString(), x, listTop + top * rowHeight + y, Graphics.LEFT | Graphics.TOP);
			i++;
			top++;
		}
		drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
		paintHeader(g);

		g.drawString(cancelLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);

		// The back label only appears when there is an earlier page to go back to.
		if (BBTMIDlet.instance.session.navHistory.size() > 1) {
			g.drawString("后退", screenWidth - g.getFont().stringWidth("后退") - 8, screenHeight - g.getFont().getHeight() - 8,
					Graphics.LEFT | Graphics.TOP);
		}

		String title = serviceTitle;
		if (title == null) {
			title = "服务点播";
		}

		g.setColor(0x00ffffff);
		// The title is drawn inside a 60 by 18 box, so any text past x 115 is cut off.
		g.setClip(55, 182, 60, 18);

		g.drawString(title, 60, 188, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 * The header is drawn only while a session exists and ImSession.loggedIn is true. Otherwise
	 * nothing is drawn.
	 */
	public void paintHeader(Graphics g) {
		if (BBTMIDlet.instance.session != null && ImSession.loggedIn) {
			// getAvatar must parse as a number, or parseInt throws NumberFormatException. Its value
			// picks a 24-pixel cell, so avatar 3 takes source x 48.
			int avatar = Integer.parseInt(BBTMIDlet.instance.session.selfCard.getAvatar());
			drawClipped(g, iconSheet, 7, 2, 24 * (avatar - 1), 0, 24, 24);

			// Session states 2 and 3 draw small 12-pixel badges from row 72 of the icon sheet.
			// State 4 fills the arrow rectangle through DirectGraphics, which takes its colour as
			// an ARGB int.
			if (BBTMIDlet.instance.session.presenceStatus == 2) {
				drawClipped(g, iconSheet, 25, 17, 192, 72, 12, 12);
			} else if (BBTMIDlet.instance.session.presenceStatus == 3) {
				drawClipped(g, iconSheet, 22, 17, 204, 72, 12, 12);
			} else if (BBTMIDlet.instance.session.presenceStatus == 4) {
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.fillPolygon(arrowXs, 0, arrowYs, 0, 4, -1610582557);
			}

			g.setFont(font);
			g.setColor(0x00000000);
			g.drawString(BBTMIDlet.instance.session.userId, 45, 8, Graphics.LEFT | Graphics.TOP);
			String time = BBTMIDlet.instance.getTimeString(false);
			g.drawString(time, 110, 8, Graphics.LEFT | Graphics.TOP);

			// Pending notices take priority over the last-message icon.
			if (BBTMIDlet.instance.session.pendingNotices.size() > 0) {
				drawClipped(g, iconSheet, 145, 4, 144, 72, 24, 24);
			} else {
				Contact lastBuddy = BBTMIDlet.instance.session.lastIncomingBuddy();
				if (lastBuddy != null) {
					drawClipped(g, iconSheet, 142, 3, 168, 72, 24, 24);
					// The service icon is drawn only on frame 0, so it blinks as animFrame
					// changes.
					if (animFrame == 0) {
						if (lastBuddy.serviceKind == 1) {
							drawClipped(g, iconSheet, 148, 4, 120, 72, 24, 24);
						} else if (lastBuddy.serviceKind == 2) {
							drawClipped(g, iconSheet, 148, 4, 96, 72, 24, 24);
						}
					}
				}
			}

			// The sent notice is centred vertically. With a screen height of 208, the box top is
			// at (208 - 18) / 2 = 95.
			if (blinking) {
				String alertMessage = "消息已发出!";
				g.setColor(0x00000000);
				g.drawRect(55, (screenHeight - 18) / 2, g.getFont().stringWidth(alertMessage) + 3, 18);
				g.setColor(0x00ffffff);
				g.fillRect(56, ((screenHeight - 18) / 2) + 1, g.getFont().stringWidth(alertMessage) + 2, 17);
				g.setColor(0x00000000);
				g.drawString(alertMessage, 57, ((screenHeight - 18) / 2) + 4, Graphics.LEFT | Graphics.TOP);
			}

			g.setColor(0x00000000);
		}

	}

	/**
	 * displayItems mixes three kinds of row: a FriendEntry is a group header, an Integer is an
	 * index into session.buddies, and a String is a plain titled row.
	 */
	public void paintContacts(Graphics g) {
		drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
		if (scrollOffset > pageSize - 1) {
			pageStart++;
			scrollOffset = pageSize - 1;
		} else if (scrollOffset < 0) {
			pageStart--;
			scrollOffset = 0;
		}

		int i = 0;
		int top = 0;

		Vector items = displayItems;
		int count = items.size();
		for (; count - pageStart < pageSize;) {
			pageStart--;
		}
		if (pageStart <= 0) {
			pageStart = 0;
		}
		if (pageStart + scrollOffset > count - 1) {
			scrollOffset = count - 1;
		}
		if (scrollOffset >= 0) {
			g.setColor(highlightColor);
			g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);

		}
		// The variable is switched to buddies so that the Integer rows below index into it, while
		// the paging above used displayItems.
		items = BBTMIDlet.instance.session.buddies;

		g.setFont(font);
		g.setColor(0x00000000);
		i = pageStart;
		top = 0;

		while (i < Math.min(displayItems.size(), pageStart + pageSize)) {
			Object row = displayItems.elementAt(i);
			if (row instanceof FriendEntry) {
				FriendEntry group = (FriendEntry) row;

				// The expanded flag picks which of the two arrow sprites is drawn, at source x 199
				// or 223.
				if (group.expanded) {
					drawClipped(g, backgroundImage, groupIconX, listTop + top * rowHeight + 4, 199, 276, 16, 17);
				} else {
					drawClipped(g, backgroundImage, groupIconX, listTop + top * rowHeight + 4, 223, 276, 16, 17);

				}

				// collapsed groups with news blink
				if (!group.expanded && group.hasPending) {
					if (animFrame == 0) {
						g.setColor(0x00000000);
					} else {
						g.setColor(0x00ffffff);
					}
				} else {
					g.setColor(0x00000000);
				}
				int y = 8;
				int x = groupNameX;
				StringBuffer nameBuffer = new StringBuffer();
				// The label reads name(onlineCount/memberCount).
				nameBuffer.append(group.name);
				nameBuffer.append("(");
				nameBuffer.append(group.onlineCount);
				nameBuffer.append("/");
				nameBuffer.append(group.memberCount);
				nameBuffer.append(")");

				// For state 5 and 6 a presence word is appended from the session code. A code of
				// 0 or less gives offline, 2 busy, 3 away, 4 invisible (state 5 only), and any
				// other positive code online.
				if (state == STATE_QQ_BUDDY_LIST) {
					if (BBTMIDlet.instance.session.qqPresence > 0) {
						if (BBTMIDlet.instance.session.qqPresence == 0x02) {
							nameBuffer.append("_忙碌");
						} else if (BBTMIDlet.instance.session.qqPresence == 0x03) {
							nameBuffer.append("_离开");
						} else if (BBTMIDlet.instance.session.qqPresence == 0x04) {
							nameBuffer.append("_隐身");
						} else {
							nameBuffer.append("_在线");
						}
					} else {
						nameBuffer.append("_离线");
					}
				} else if (state == STATE_MSN_BUDDY_LIST) {
					if (BBTMIDlet.instance.session.msnPresence > 0) {
						if (BBTMIDlet.instance.session.msnPresence == 0x02) {
							nameBuffer.append("_忙碌");
						} else if (BBTMIDlet.instance.session.msnPresence == 0x03) {
							nameBuffer.append("_离开");
						} else {
							nameBuffer.append("_在线");
						}
					} else {
						nameBuffer.append("_离线");
					}
				}

				g.drawString(nameBuffer.toString(), x, listTop + top * rowHeight + y, Graphics.LEFT | Graphics.TOP);
			} else if (row instanceof Integer) {
				int friendIndex = ((Integer) row).intValue();

				// An index outside buddies ends the whole method, so the rest of the rows, the
				// overlay and the soft-key labels are not drawn in that frame.
				if (friendIndex < 0 || friendIndex >= items.size()) {
					return;
				}
				Contact friend = (Contact) items.elementAt(friendIndex);
				int sourceX = 0;
				int sourceY = 0;

				// pick the avatar cell in the icon sheet
				if (friend.serviceKind == 0) {
					if (friend.isBareDomain() || friend.subscription == 0x04) {
						sourceX = 240;
						sourceY = 72;
					} else {
						int avatar = Integer.parseInt(friend.getAvatar());
						if (friend.presence > 0) {
							sourceX = 24 * (avatar - 1);
							sourceY = 0;
						} else {
							sourceX = 24 * (avatar - 1);
							sourceY = 24;
						}
					}
				} else if (friend.serviceKind == 1) {
					if (friend.presence > 0) {
						sourceX = 48;
						sourceY = 72;
					} else {
						sourceX = 72;
						sourceY = 72;
					}
				} else if (friend.serviceKind == 2) {
					if (friend.presence > 0) {
						sourceX = 0;
						sourceY = 72;
					} else {
						sourceX = 24;
						sourceY = 72;
					}
				}
				String label;
				// showUsernames switches the label to the username, except for bare-domain and
				// subscription 4 contacts.
				if (showUsernames && !friend.isBareDomain() && friend.subscription != 0x04) {
					label = friend.getUsername();
				} else {
					label = friend.getDisplayLabel();
				}

				// A pending contact is drawn shifted by animFrame, with its unread count in front
				// of the name.
				if (friend.pending) {
					drawClipped(g, iconSheet, avatarX - animFrame,
							listTop + top * rowHeight + 2 - animFrame, sourceX, sourceY, 24, 24);

					g.drawString("(" + friend.unread + ")" + label,
							contactNameX - animFrame, listTop + top * rowHeight + 8 - animFrame,
							Graphics.LEFT | Graphics.TOP);
				} else {
					drawClipped(g, iconSheet, avatarX, listTop + top * rowHeight + 2, sourceX, sourceY, 24, 24);

					// presence 2 and 3 overlay the same badges that the header uses for session
					// states 2 and 3.
					if (friend.presence == 2) {
						drawClipped(g, iconSheet, avatarX + 15, listTop + top * rowHeight + 17, 192, 72, 12, 12);
					}

					if (friend.presence == 3) {
						drawClipped(g, iconSheet, avatarX + 13, listTop + top * rowHeight + 17, 204, 72, 12, 12);
					}

					g.drawString(label, contactNameX, listTop + top * rowHeight + 8, Graphics.LEFT | Graphics.TOP);
				}

				// A marked contact gets a 7-pixel filled dot with an 8-pixel outline at the
				// left edge of its row.
				if (friend.marked) {
					g.setColor(0x00000000);
					g.drawArc(13 - 1, listTop + top * rowHeight + 16 - 1, 7 + 1, 7 + 1, 0, 360);
					g.setColor(0x00ff00eb);
					g.fillArc(13, listTop + top * rowHeight + 16, 7, 7, 0, 360);
				}

				g.setColor(0x00000000);
			} else if (row instanceof String) {
				String title = (String) row;
				drawClipped(g, iconSheet, groupIconX - animFrame, listTop + top * rowHeight + 2
						- animFrame, 144, 72, 24, 24);
				g.drawString(title, groupNameX + 4, listTop + top * rowHeight + 8,
						Graphics.LEFT | Graphics.TOP);
			}
			i++;
			top++;
		}
		drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
		paintHeader(g);
		g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);
		g.drawString(exitLabel, screenWidth - g.getFont().stringWidth(exitLabel) - 8, screenHeight
				- g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);
		// This sprite is centred: a screen width of 176 gives x = (176 - 67) / 2 = 54.
		drawClipped(g, iconSheet, (screenWidth - 67) / 2, screenHeight - 22 - 4, 0, 96, 67, 22);

		drawClipped(g, backgroundImage, 123, 184, 176, 277, 14, 16);
		drawClipped(g, backgroundImage, 126, 187, 248, 281, 9, 9);

		// The contacts page (state 4) leaves out the left-hand arrow marker.
		if (state != STATE_BUDDY_LIST) {
			drawClipped(g, backgroundImage, 38, 184, 176, 277, 14, 16);
			drawClipped(g, backgroundImage, 40, 187, 264, 281, 9, 9);
		}

		// paint only calls this for state 4 to 6, so on that path one of the three titles is
		// always chosen.
		String title = null;
		if (state == STATE_BUDDY_LIST) {
			title = "联系人";
		} else if (state == STATE_QQ_BUDDY_LIST) {
			title = "QQ";
		} else if (state == STATE_MSN_BUDDY_LIST) {
			title = "MSN";
		}
		g.setColor(0x00ffffff);
		g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Here displayItems holds Integer indexes into session.chatLog. Unlike the other lists, the
	 * frame and header are drawn before the rows, so the messages lie on top.
	 */
	public void paintChatHistory(Graphics g) {
		drawClipped(g, backgroundImage, 0, 0, 176, 0, 176, 208);
		if (scrollOffset > pageSize - 1) {
			pageStart++;
			scrollOffset = pageSize - 1;
		} else if (scrollOffset < 0) {
			pageStart--;
			scrollOffset = 0;
		}

		int count = 0;
		int top = 0;

		Vector items = displayItems;
		count = items.size();
		for (; count - pageStart < pageSize;) {
			pageStart--;
		}
		if (pageStart <= 0) {
			pageStart = 0;
		}
		if (pageStart + scrollOffset > count - 1) {
			scrollOffset = count - 1;
		}
		if (scrollOffset >= 0) {
			g.setColor(highlightColor);
			g.fillRect(0, listTop + scrollOffset * rowHeight, screenWidth, rowHeight);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		drawClipped(g, backgroundImage, 0, 0, 0, 0, 176, 208);
		paintHeader(g);

		g.setColor(0x00000000);
		g.setFont(font);
		g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight
				- g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);

		String title = "聊天记录";
		g.setColor(0x00ffffff);
		g.drawString(title, (screenWidth - g.getFont().stringWidth(title)) / 2, 188, Graphics.LEFT | Graphics.TOP);

		Vector chatLog = BBTMIDlet.instance.session.chatLog;

		g.setColor(0x00000000);
		int i = pageStart;
		top = 0;

		while (i < Math.min(displayItems.size(), pageStart + pageSize)) {
			int y = 5;
			g.setClip(0, 0, screenWidth, screenHeight);

			Message message = (Message) (chatLog.elementAt(((Integer) displayItems.elementAt(i)).intValue()));
			StringBuffer line = new StringBuffer();
			// Messages with isFrom set start with "<<" and those without start with ">>". Each
			// kind has its own colour.
			if (message.isFrom) {
				line.append("<<" + message.sender.getDisplayLabel());
				line.append(message.text);
				g.setColor(0x002704db);
			} else {
				line.append(">>" + message.sender.getDisplayLabel());
				line.append(message.text);
				g.setColor(0x0035b203);
			}

			int width = g.getFont().stringWidth(line.toString());
			int x = 18;

			// The text is clipped to the band from x 18 to screenWidth - 18.
			g.setClip(18, 0, screenWidth - 36, screenHeight);
			// Text is cut to 50 characters only when it is both too wide and longer than 50.
			// Anything shorter is just clipped at the edge.
			if (width > g.getClipWidth() && line.length() > 50) {
				line = new StringBuffer(line.toString().substring(0, 50));
			}
			g.drawString(line.toString(), x, listTop + top * rowHeight + y, Graphics.LEFT | Graphics.TOP);

			i++;
			top++;

		}

	}

	/**
	 * The clip has to be reset here because painters leave clips behind, such as the title box set
	 * in paintServiceList.
	 */
	public void clearBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void paint(Graphics g) {
		clearBackground(g);

		// state 37 and any value not listed get only the white background.
		switch (state) {
		case STATE_SPLASH:
			paintSplash(g);
			break;
		case STATE_START_MENU:
			paintMainMenu(g);
			break;
		case STATE_LOGIN:
			paintLogin(g);
			break;
		case STATE_LOGIN_PROGRESS:
			paintLoading(g);
			break;
		case STATE_BUDDY_LIST:
		case STATE_QQ_BUDDY_LIST:
		case STATE_MSN_BUDDY_LIST:
			paintContacts(g);
			break;
		case STATE_CHAT_ROOMS:
			paintChatRoomList(g);
			break;
		case STATE_ROOM_MESSAGES:
			paintMessages(g);
			break;
		case STATE_ROOM_MEMBERS:
			paintMembers(g);
			break;
		case STATE_SEARCH_RESULTS:
			paintUserList(g);
			break;
		case STATE_NOTICE:
			paintPrompt(g);
			break;
		case STATE_SETTINGS:
			paintSettings(g);
			break;
		case STATE_PROFILE_EDITOR:
			paintProfileEditor(g);
			break;
		case STATE_AVATAR_PICKER:
			paintAvatarPicker(g);
			break;
		case STATE_BLACKLIST:
			paintBlacklistView(g);
			break;
		case STATE_CONFIRM_DELETE_CONTACT:
			paintDeleteConfirm(g);
			break;
		case STATE_CONFIRM_BLACKLIST:
			paintBlacklistConfirm(g);
			break;
		case STATE_CONTACT_DETAIL:
			drawContactDetail(g);
			break;
		case STATE_MOVE_TO_GROUP:
			drawMoveGroup(g);
			break;
		case STATE_CONFIRM_MOVE:
			paintMoveConfirm(g);
			break;
		case STATE_CONFIRM_DELETE_GROUP:
			paintGroupDeleteConfirm(g);
			break;
		case STATE_SEARCH_FORM:
			drawSearchForm(g);
			break;
		case STATE_QQ_BOUND:
			drawBoundQqSettings(g);
			break;
		case STATE_QQ_BIND:
			drawQqSettings(g);
			break;
		case STATE_MSN_BOUND:
			drawBoundMsnSettings(g);
			break;
		case STATE_MSN_BIND:
			drawMsnSettings(g);
			break;
		case STATE_CONFIRM_UNBIND_QQ:
		case STATE_CONFIRM_UNBIND_MSN:
			paintUnbindConfirm(g);
			break;
		case STATE_ADD_QQ_BUDDY:
			drawAddQqFriend(g);
			break;
		case STATE_ADD_MSN_BUDDY:
			drawAddMsnFriend(g);
			break;
		case STATE_HISTORY_LIST:
			paintChatHistory(g);
			break;
		case STATE_ROOM_COMPOSER:
			paintComposer(g);
			break;
		case STATE_EMOTICON_PICKER:
			paintEmojiPicker(g);
			break;
		case STATE_CREATE_ROOM:
			paintCreateRoom(g);
			break;
		case STATE_CONFIRM_LOGOUT:
			paintExitConfirm(g);
			break;
		case STATE_REGISTER:
			paintRegister(g);
			break;
		case STATE_SERVICE_LIST:
			paintServiceList(g);
			break;
		case STATE_SERVICE_AUDIO:
		case STATE_MESSAGE_AUDIO:
			paintPlayList(g);
			break;
		case STATE_SERVICE_IMAGE:
		case STATE_MESSAGE_IMAGE:
			paintImagePrompt(g);
			break;
		case STATE_SERVICE_FRIEND_ID:
			paintAddFriend(g);
			break;
		case STATE_SERVICE_ITEM:
			paintServiceInfo(g);
			break;
		default:
			break;
		}
		// The option list is drawn last so that it covers the screen under it.
		if (menuOpen) {
			paintItems(g);
		}

	}

	/**
	 * This handles the main menu. It uses the FullCanvas key codes: -5 is the centre soft key, and
	 * -1 and -2 are the up and down arrows.
	 */
	public void handleMainMenuKey(int keyCode) {
		switch (keyCode) {
		case -5: {
			switch (formFocus) {
			case 0:
				loadUserInfo();
				openLogin();
				break;
			case 1:
				openRegister();
				break;
			case 2:
				// The help form is built the first time it is needed and reused after that.
				if (BBTMIDlet.instance.helpForm == null) {
					BBTMIDlet.instance.helpForm = new HelpForm();
				}
				BBTMIDlet.display.setCurrent(BBTMIDlet.instance.helpForm);

				break;
			case 3:
				BBTMIDlet.instance.quit();
				break;
			default:
				break;
			}
		}
			break;
		case -2:
			formFocus++;
			break;
		case -1:
			formFocus--;
			break;
		default:
			break;
		}
		// Every key, even an ignored one, causes a repaint.
		repaint();
	}

	/**
	 * The account is stored first. Then every other stored field is read back from the store and
	 * passed in again, so only the three login flags take their values from this canvas.
	 */
	public void saveLoginSettings() {
		BBTMIDlet.instance.store.saveAccount(accountInput.toString(), passwordInput.toString(), saveLogin);
		BBTMIDlet.instance.store.saveSettings(BBTMIDlet.instance.store.getFriendRequestMode(), saveLogin, invisibleLogin, useProxy,
				BBTMIDlet.instance.store.getSaveHistory(), BBTMIDlet.instance.store.getMsnAutoLogin(),
				BBTMIDlet.instance.store.getQqAutoLogin(), BBTMIDlet.instance.store.getMessageSound(),
				BBTMIDlet.instance.store.getAutoUpdateTheme(), BBTMIDlet.instance.store.getAutoReply(),
				BBTMIDlet.instance.store.getAutoReplyText());
	}

	public void login() {
		String account = accountInput.toString();
		String password = passwordInput.toString();
		// Both fields must be non-empty. Otherwise a warning is shown and no session is created.
		if (account.length() != 0 && password.length() != 0) {
			state = STATE_LOGIN_PROGRESS;
			progressWidth = 0;
			repaint();
			saveLoginSettings();
			// This replaces any earlier session before the query starts.
			BBTMIDlet.instance.session = new ImSession(account, password, this);
			final String query = "CMD=GHN&type=s60&id=" + account + "&themeid=" + themeId
					+ "&platform=" + System.getProperty("microedition.platform");
			new Timer().schedule(new HostNameRequestTask(this, query), 300L);
			return;
		}
		BBTMIDlet.instance.showAlert("登录信息输入不完整!", Alert.FOREVER, AlertType.WARNING);
	}

	public void requestTheme() {
		String query = "CMD=GHT&type=s60&themeid=" + themeId;
		new NetClient("/cm/GetTheme", useProxy, BBTMIDlet.instance.session).sendCommand(query);
	}

	/**
	 * The stream holds a type byte and a highlight colour int, then two blocks, each an int
	 * length followed by that many bytes. The theme is saved only after applyTheme returns. Any
	 * exception is printed, and nothing after the failing step runs.
	 */
	public void readTheme(DataInputStream stream, boolean save) {
		try {
			byte type = stream.readByte();
			int color = stream.readInt();
			int imageLength = stream.readInt();
			byte[] image = readBlock(stream, imageLength);
			int toneLength = stream.readInt();
			byte[] tone = readBlock(stream, toneLength);
			applyTheme(type, color, image, tone);
			if (save) {
				PersistentStore.saveThemeEntry(type, color, image, tone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A negative length is rejected. The buffer is at most 4096 bytes, so a large length does not
	 * allocate everything up front. A length of 10000 is read in chunks of at most 4096 bytes
	 * until 10000 are stored. A length of 0 returns an empty array.
	 */
	private static byte[] readBlock(DataInputStream stream, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid block length: " + length);
		}
		int chunk = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than asked for, so the loop runs until remaining reaches
			// 0. A stream that ends early throws EOFException.
			int n = stream.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void register() {
		String nick = nicknameInput.toString().trim();
		String age = ageText.toString();
		String city = regionText.toString();
		String mobile = contactText.toString();
		// The trimmed nick must be at least one character and the mobile field at least 11. Age
		// and city are added only when they are filled in.
		if (nick.trim().length() >= 1 && mobile.length() >= 11) {
			final StringBuffer request = new StringBuffer();
			request.append("CMD=REG&nick=" + nick);
			request.append("&sex=" + sexCode);
			if (age.trim().length() > 0) {
				request.append("&age=" + age);
			}
			if (city.length() > 0) {
				request.append("&city=" + city);
			}
			request.append("&getid=0");
			request.append("&mobile=" + mobile);
			showAlert("注册中,请等待…");
			// The delay gives the waiting screen time to show before the request is sent on the
			// timer thread.
			new Timer().schedule(new RegisterRequestTask(this, request), 300L);
			return;
		}
		BBTMIDlet.instance.showAlert("输入信息不完整！", 2000, AlertType.WARNING);
	}

	/**
	 * This handles the avatar picker. Left and right move focus by one, up and down move it by five,
	 * and the centre key acts like the left soft key.
	 */
	public void handleAvatarKey(int keyCode) {

		switch (keyCode) {
		case -6:
			avatarNumber = (short) (formFocus + 1);
			// falls through to close the avatar picker
		case -7:
			menuOpen = false;
			formFocus = 0;
			state = STATE_PROFILE_EDITOR;
			break;
		case -5:
			// The centre key goes through the left soft key path, so it also stores the avatar and
			// closes the picker.
			handleAvatarKey(-6);
			break;
		case -4:
			formFocus++;
			break;
		case -3:
			formFocus--;
			break;
		case -2:
			formFocus += 5;
			break;
		case -1:
			formFocus -= 5;
			break;
		default:
			break;
		}
	}
    public short prevState = STATE_SPLASH;

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right soft key
    public void handleProfileKey(int key)
    {
        // Handles keys on the screen whose rows edit nicknameInput, sexCode, ageText, contactText
        // and regionText: up and down move formFocus, select acts on the focused row, the right
        // soft key cancels and the left one calls submitProfile.
        switch (key)
        {
        case -1:
            formFocus--;
            break;
        case -2:
            formFocus++;
            break;
        case -5:
            switch (this.formFocus)
            {
            case 0:
                // Row 0 switches to state 14 with the cursor one below avatarNumber, so an
                // avatarNumber of 3 puts formFocus at 2.
                formFocus = (short) (this.avatarNumber - 1);
                state = STATE_AVATAR_PICKER;
                break;
            case 1:
                // The editor is given nicknameInput itself, so what the user types lands in that
                // buffer; the two trailing numbers are passed to the editor unchanged.
                BBTMIDlet.instance.textInput.open(nicknameInput, "请输入昵称", nicknameInput.toString(), 12, TextField.ANY);
                break;
            case 2:
                // Any non-zero sexCode becomes 0 and only 0 becomes 1, so repeated presses
                // alternate between 0 and 1.
                if (sexCode == 0)
                {
                    sexCode = 1;
                }
                else
                {
                    sexCode = 0;
                }
                break;
            case 3:
                BBTMIDlet.instance.textInput.open(ageText, "请输入年龄", ageText.toString(), 3, TextField.NUMERIC);
                break;
            case 4:
                BBTMIDlet.instance.textInput.open(contactText, "请输入联系方式", contactText.toString(), 30, TextField.ANY);
                break;
            case 5:
                if (BBTMIDlet.instance.regionList == null)
                {
                    BBTMIDlet.instance.regionList = new RegionList(regionText);
                }
                BBTMIDlet.display.setCurrent(BBTMIDlet.instance.regionList);
                break;
            }
            break;
        case -7:
            // Cancelling returns to the top of state 4 and drops every profile buffer, so they
            // must be recreated before this screen's select cases run again, because those cases
            // call toString on them.
            menuOpen = false;
            scrollOffset = 0;
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            nicknameInput = null;
            ageText = null;
            regionText = null;
            contactText = null;
            break;
        // Case order does not matter here: default and -6 both return, and every other case
        // breaks.
        default:
            return;
        case -6:
            this.submitProfile();
            return;
        }

    }

    public void submitSearch()
    {
        // All three buffers must be non-null here; cancelling the search screen sets them to null.
        String idText = friendIdBuffer.toString().trim();
        String nickText = nameInput.toString().trim();
        String cityText = cityInput.toString().trim();

        // genderIndex 2 and ageFilter 4 count as no filter, so if all three texts are empty and
        // both filters are at those values, there is nothing to search on and only a warning is
        // shown.
        if (idText.length() == 0 && nickText.length() == 0 && cityText.length() == 0 && genderIndex == 2 && ageFilter == 4)
        {
            BBTMIDlet.instance.showAlert("请至少输入一个查询条件！", 3000, AlertType.WARNING);
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // An id overrides every other field. For example, id "123" with a city filled in still
        // gives only "userid=123&num=15&type=0&page=".
        if (idText.length() > 0)
        {
            buffer.append("userid=" + idText + "&");
        }
        else
        {
            if (nickText.length() > 0)
            {
                buffer.append("nick=" + HeartbeatThread.urlEncode(nickText) + "&");
            }
            if (cityText.length() > 0)
            {
                buffer.append("city=" + HeartbeatThread.urlEncode(cityText) + "&");
            }
            // Only values below the no-filter marks are sent, so genderIndex 0 or 1 adds "sex=0&"
            // or "sex=1&".
            if (genderIndex < 2)
            {
                buffer.append("sex=" + genderIndex + "&");
            }
            if (ageFilter < 4)
            {
                buffer.append("age=" + ageFilter + "&");
            }
        }
        buffer.append("num=15&");
        buffer.append("type=0&page=");
        this.showAlert("查找符合条件的用户中，请等待…");
        menuOpen = false;
        // The query is stored ending in "page=" with no number; requestSearchPageWithQuery is
        // given the page, 1, as a separate argument.
        BBTMIDlet.instance.session.searchQuery = buffer.toString();
        BBTMIDlet.instance.session.requestSearchPageWithQuery(1);
    }

    public void handleSearchKey(int key)
    {
        // Key handling for the search screen: rows 0 to 2 open an editor or the region list, rows
        // 3 and 4 change with left and right, the left soft key submits and the right one cancels.
        switch (key)
        {
        // Cancelling returns to the top of state 4 and nulls the three search buffers, so they
        // must be recreated before submitSearch or the select cases use them again.
        case -7:
            menuOpen = false;
            scrollOffset = 0;
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            friendIdBuffer = null;
            nameInput = null;
            cityInput = null;
            break;
        case -6:
            this.submitSearch();
            break;
        case -5:
            switch (formFocus)
            {
            case 0:
                // The editor writes straight into friendIdBuffer, which submitSearch later trims
                // and sends as userid.
                BBTMIDlet.instance.textInput.open(friendIdBuffer, "请输入邦邦号", friendIdBuffer.toString(), 20, TextField.NUMERIC);
                break;
            case 1:
                BBTMIDlet.instance.textInput.open(nameInput, "请输入昵称", nameInput.toString(), 12, TextField.ANY);
                break;
            case 2:
                if (BBTMIDlet.instance.regionList == null)
                {
                    BBTMIDlet.instance.regionList = new RegionList(cityInput);
                }
                BBTMIDlet.display.setCurrent(BBTMIDlet.instance.regionList);
                break;
            }
            break;
        case -1:
            formFocus--;
            break;
        case -2:
            formFocus++;
            break;
        // Right raises and left lowers genderIndex on row 3 or ageFilter on row 4, and does
        // nothing on other rows; submitSearch sends genderIndex only below 2 and ageFilter only
        // below 4.
        case -4:
            if (formFocus == 3)
            {
                genderIndex++;
            }
            else if (formFocus == 4)
            {
                ageFilter++;
            }
            break;
        case -3:
            if (formFocus == 3)
            {
                genderIndex--;
            }
            else if (formFocus == 4)
            {
                ageFilter--;
            }
            break;
        }
    }
    public boolean optionEnabled;

    public void deleteGroup()
    {
        // Returns if groupToDelete is not in session.groups. Otherwise it sends the ids of all
        // buddies in that group, skipping bare-domain entries, and then drops the group entry
        // unless it has one of the two names checked at the end.
        int index = BBTMIDlet.instance.session.indexOfGroup(groupToDelete);
        if (index < 0)
        {
            return;
        }
        Vector buddies = BBTMIDlet.instance.session.buddies;
        int count = 0;
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            if (!buddy.isBareDomain() && buddy.group.compareTo(groupToDelete) == 0)
            {
                count++;
                text = text + BBTMIDlet.instance.session.connection.buildRemove(buddy) + "#";
                // ids are sent in batches of 20
                if (count % 20 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.session.connection.enqueue(text);
                    text = "";
                }
            }
        }
        // Sends whatever is left after the loop; 45 matching buddies, for example, go out as
        // batches of 20, 20 and 5.
        if (text.length() > 0)
        {
            BBTMIDlet.instance.session.connection.enqueue(text);
        }
        // Groups named 好友 or 陌生人 keep their entry; any other is removed using the index found
        // before the loop, which is still valid because the loop does not touch session.groups.
        if (groupToDelete.compareTo("好友") != 0 && groupToDelete.compareTo("陌生人") != 0)
        {
            BBTMIDlet.instance.session.groups.removeElementAt(index);
        }
    }

    public void commitGroupChange()
    {
        // Moves every marked serviceKind 0 buddy into the group targetGroup and clears
        // its mark; only buddies whose group actually changes are sent, as buildSetList strings.
        int count = 0;
        Vector buddies = BBTMIDlet.instance.session.buddies;
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            if (!buddy.isBareDomain() && buddy.marked && buddy.serviceKind == 0)
            {
                count++;
                buddy.marked = false;
                if (buddy.group.compareTo(targetGroup) != 0)
                {
                    buddy.group = targetGroup;
                    text = text + BBTMIDlet.instance.session.connection.buildSetList(buddy) + "#";
                }
                // count includes marked buddies that were already in the group, so a batch can be
                // short: with 10 marked and 3 already in targetGroup, 7 entries go out when count
                // reaches 10.
                if (count % 10 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.session.connection.enqueue(text);
                    text = "";
                }
            }
        }
        if (text.length() > 0)
        {
            BBTMIDlet.instance.session.connection.enqueue(text);
        }

        // nothing marked: move only the selected buddy
        if (count == 0)
        {
            ((Contact) selectedItem).marked = false;
            if (((Contact) selectedItem).group.compareTo(targetGroup) != 0)
            {
                ((Contact) selectedItem).group = targetGroup;
                BBTMIDlet.instance.session.connection.sendSetList(((Contact) selectedItem));
            }
        }
        // Both names are cleared, so a new group name must be set before the next call.
        groupNameBuffer = null;
        targetGroup = null;
    }

    public void renameGroup(String oldName, String newName)
    {
        // Renaming a group to its own name does nothing and sends nothing.
        if (oldName.compareTo(newName) == 0)
        {
            return;
        }
        int count = 0;
        Vector buddies = BBTMIDlet.instance.session.buddies;
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            // Sets group to newName on every serviceKind 0 buddy in oldName and sends buildSetList
            // strings 10 at a time; 25 buddies go out as 10, 10 and 5.
            if (!buddy.isBareDomain() && buddy.serviceKind == 0 && buddy.group.compareTo(oldName) == 0)
            {
                count++;
                buddy.group = newName;
                text = text + BBTMIDlet.instance.session.connection.buildSetList(buddy) + "#";
                if (count % 10 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.session.connection.enqueue(text);
                    text = "";
                }
            }
        }
        if (text.length() > 0)
        {
            BBTMIDlet.instance.session.connection.enqueue(text);
        }
        // The old group's index is looked up after the buddies are updated. Groups named 好友 or 陌生人
        // keep their entry, others are removed, and no entry for newName is added here.
        int index = BBTMIDlet.instance.session.indexOfGroup(oldName);
        if (oldName.compareTo("好友") != 0 && oldName.compareTo("陌生人") != 0)
        {
            BBTMIDlet.instance.session.groups.removeElementAt(index);
        }
    }

    public void removeMarkedContacts(boolean blacklist)
    {
        // Clears the marked flag on each marked buddy whose serviceKind matches the current list
        // and sends their ids 20 at a time; when blacklist is true it also passes those buddies to
        // addBlockedBuddies.
        int count = 0;
        Vector buddies = BBTMIDlet.instance.session.buddies;
        Vector vector = null;
        if (blacklist)
        {
            vector = new Vector();
        }
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            // The list on screen sets the kind: state 4 takes serviceKind 0, state 5 takes 1 and
            // state 6 takes 2; any other state matches no buddy.
            if (!buddy.isBareDomain() && buddy.marked && ((state == STATE_BUDDY_LIST && buddy.serviceKind == 0) || (state == STATE_QQ_BUDDY_LIST && buddy.serviceKind == 1) || (state == STATE_MSN_BUDDY_LIST && buddy.serviceKind == 2)))
            {
                count++;
                buddy.marked = false;
                text = text + BBTMIDlet.instance.session.connection.buildRemove(buddy) + "#";
                if (count % 20 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.session.connection.enqueue(text);
                    text = "";
                }
                if (blacklist)
                {
                    vector.addElement(buddy);
                }
            }
        }
        if (text.length() > 0)
        {
            BBTMIDlet.instance.session.connection.enqueue(text);
        }
        // With nothing marked, the selected buddy is used instead and removeContact is called with
        // it.
        if (count == 0)
        {
            ((Contact) selectedItem).marked = false;
            BBTMIDlet.instance.session.removeContact(((Contact) selectedItem));
            if (blacklist)
            {
                vector.addElement(selectedItem);
            }
        }
        // vector is only allocated when blacklist is true, which is why every use of it is guarded
        // by blacklist.
        if (blacklist)
        {
            BBTMIDlet.instance.session.addBlockedBuddies(vector);
        }
    }

    public void openContactHistory()
    {
        // Only on the buddy-list states: FriendEntry rows and negative indices are ignored, and
        // the buddy the Integer points to goes to openChatHistory, while selectedItem keeps the
        // Integer.
        if (state == STATE_BUDDY_LIST || state == STATE_QQ_BUDDY_LIST || state == STATE_MSN_BUDDY_LIST)
        {
            this.selectedItem = this.displayItems.elementAt(pageStart + scrollOffset);
            if (!(this.selectedItem instanceof Integer))
            {
                return;
            }
            int intValue = ((Integer) this.selectedItem).intValue();
            if (intValue < 0)
            {
                return;
            }
            this.openChatHistory(((Contact) BBTMIDlet.instance.session.buddies.elementAt(intValue)));
        }
    }

    public void openGroupMessage()
    {
        if (state == STATE_BUDDY_LIST || state == STATE_QQ_BUDDY_LIST || state == STATE_MSN_BUDDY_LIST)
        {
            // Only FriendEntry rows go on; for states 5 and 6 the matching presence value must
            // also be non-zero before the composer opens.
            selectedItem = displayItems.elementAt(pageStart + scrollOffset);
            if (!(selectedItem instanceof FriendEntry))
            {
                return;
            }

            if ((state == STATE_QQ_BUDDY_LIST && BBTMIDlet.instance.session.qqPresence == 0) || (state == STATE_MSN_BUDDY_LIST && BBTMIDlet.instance.session.msnPresence == 0))
            {
                BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", Alert.FOREVER, AlertType.WARNING);
                return;
            }
            // One MessageComposer is created on first use and shared by openGroupMessage,
            // openSendDialog and openContactMessage.
            if (BBTMIDlet.instance.messageComposer == null)
            {
                BBTMIDlet.instance.messageComposer = new MessageComposer();
            }
            BBTMIDlet.instance.messageComposer.openForGroup(((FriendEntry) selectedItem).name, this);
        }
    }

    public void openSendDialog()
    {
        if (state == STATE_BUDDY_LIST || state == STATE_QQ_BUDDY_LIST || state == STATE_MSN_BUDDY_LIST)
        {
            if ((state == STATE_QQ_BUDDY_LIST && BBTMIDlet.instance.session.qqPresence == 0) || (state == STATE_MSN_BUDDY_LIST && BBTMIDlet.instance.session.msnPresence == 0))
            {
                BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", Alert.FOREVER, AlertType.WARNING);
                return;
            }
            // At least one row must be marked, as counted by countSelectedItems; the state is then
            // passed unchanged to openForTarget.
            if (countSelectedItems() == 0)
            {
                BBTMIDlet.instance.showAlert("请先标记发送对象!", 2000, AlertType.WARNING);
                return;
            }
            if (BBTMIDlet.instance.messageComposer == null)
            {
                BBTMIDlet.instance.messageComposer = new MessageComposer();
            }
            BBTMIDlet.instance.messageComposer.openForTarget(state, this);
        }
    }

    public void downloadAndPlay()
    {
        AppInfo info = BBTMIDlet.instance.session.firstServiceLink();
        try
        {
            // For kind 2 items the device must report a MIME type for info.url through
            // getMimeType; if it reports none, a message is shown and no download starts.
            if (info.kind == 2 && BBTMIDlet.instance.getMimeType(info.url) == null)
            {
                showPlayMessage("您的手机无法播放这种格式的铃声！", (byte) 1);
                return;
            }
            showAlert("正在下载数据，请等待…");
            BBTMIDlet.instance.session.connection.requestFile(info, 1);
        }
        catch (Exception e)
        {
            // Any exception thrown in the block is only added to promptLines, so the caller never
            // sees it.
            promptLines.addElement("error:" + e.getMessage());
        }
    }

    public void openSelectedService()
    {
        int index = pageStart + scrollOffset;
        // Rows outside session.serviceLinks are ignored.
        if (index < 0 || index >= BBTMIDlet.instance.session.serviceLinks.size())
        {
            return;
        }
        loadServiceItem(((AppInfo) BBTMIDlet.instance.session.serviceLinks.elementAt(index)));
    }

    public void loadServiceItem(AppInfo service)
    {
        // Shows the waiting alert, sends the media selection, then records the service with
        // pushNavigation, in that order.
        showAlert("正在获取服务列表，请等待…");
        BBTMIDlet.instance.session.sendMediaSelect(service);
        BBTMIDlet.instance.session.pushNavigation(service);
    }

    public void orderService()
    {
        AppInfo info = BBTMIDlet.instance.session.firstServiceLink();
        // With no selectedFriend, friend-id input starts and nothing is sent; info is fetched
        // first but used only on the other path.
        if (selectedFriend == null)
        {
            startFriendIdInput();
            return;
        }
        BBTMIDlet.instance.session.sendMediaPlayed(selectedFriend, info);
        showServiceInfo();
    }

    public void viewContactDetail()
    {
        Contact contact = getSelectedContact();
        if (contact == null)
        {
            return;
        }
        // A serviceKind 1 contact needs a non-zero qqPresence before details are requested.
        if (contact.serviceKind == 1 && BBTMIDlet.instance.session.qqPresence == 0)
        {
            BBTMIDlet.instance.showAlert("请先登录QQ！", 3000, AlertType.WARNING);
            return;
        }
        // serviceKind 2 contacts are not looked up: the current state is saved in returnState, and
        // a Buddy built from the contact's address and displayName is opened in the editor.
        if (contact.serviceKind == 2)
        {
            returnState = state;
            openContactDetail(new Buddy(contact.address, contact.displayName, null, null, null, null));
            return;
        }
        showAlert("正在获取详细资料，请等待…");
        BBTMIDlet.instance.session.connection.sendVCard(contact);
    }

    public void enterSelectedRoom()
    {
        int index = pageStart + scrollOffset;
        if (index < 0 || index >= BBTMIDlet.instance.session.conferences.size())
        {
            return;
        }

        AccountEntry room = (AccountEntry) BBTMIDlet.instance.session.conferences.elementAt(index);
        String aliasName = BBTMIDlet.instance.session.selfCard.getNickname();
        // The alias is cut to at most 16 characters, so room "r" with a 20-character alias gives
        // "r/" plus the alias's first 16 characters.
        String aliasSub = aliasName.substring(0, aliasName.length() > 16 ? 16 : aliasName.length());
        String fullName = room.jid + "/" + aliasSub;
        // Rooms whose hasPassword is false are joined at once with a null password; otherwise
        // qqNumberInput is recreated empty and given to the editor along with fullName.
        if (!room.hasPassword)
        {
            enterChatRoom(fullName, null);
            return;
        }

        if (BBTMIDlet.instance.textInput == null)
        {
            BBTMIDlet.instance.textInput = new TextInputBox();
        }
        qqNumberInput = new StringBuffer();
        BBTMIDlet.instance.textInput.openForPassword(fullName, qqNumberInput, "请输入登录密码", qqNumberInput.toString(), 8, TextField.ANY);
    }

    public void enterChatRoom(String jid, String password)
    {
        // Sets currentConference before the join is sent, then raises the static
        // ImSession.joinPending flag.
        BBTMIDlet.instance.session.currentConference = new Jid(jid);
        showAlert("聊天室登录中,请等待…");
        BBTMIDlet.instance.session.connection.sendPresenceTo(jid, password);
        ImSession.joinPending = true;
    }

    public void sendMessage()
    {
        String text = "";
        // An emoticon picked through emoticonIndex comes before the draft text; if the combined text
        // is empty, nothing is sent and the state is unchanged.
        if (emoticonIndex != -1)
        {
            text = text + Emoticons.emoticons[emoticonIndex];
        }
        text = text + draftText.toString();
        if (text.length() < 1)
        {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // Three forms: with no resource, TY=1 is sent to the domain; with whisper, TY=2 is sent to
        // the full address with a time and stored by addConferenceMessage; otherwise TY=1 goes to the
        // domain with TARGET set to the full address.
        if (currentChat.getResource().length() < 1)
        {
            buffer.append("&CMD=MSG&TO=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.getBareAddress()));
            buffer.append("&TY=1&TXT=");
            buffer.append(HeartbeatThread.urlEncode(text));
        }
        else if (whisper)
        {
            buffer.append("&CMD=MSG&TO=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.address));
            buffer.append("&TY=2&TXT=");
            buffer.append(HeartbeatThread.urlEncode(text));
            buffer.append("&TM=");
            buffer.append(BBTMIDlet.instance.getTimeString(false));
            BBTMIDlet.instance.session.addConferenceMessage(buffer.toString());
        }
        else
        {
            buffer.append("&CMD=MSG&TO=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.getBareAddress()));
            buffer.append("&TY=1&TARGET=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.address));
            buffer.append("&TXT=");
            buffer.append(HeartbeatThread.urlEncode(text));
        }
        // After sending, the view moves to the top of state 8 and draftText is set to null, so it
        // must be recreated before the next send.
        BBTMIDlet.instance.session.connection.enqueue(buffer.toString());
        pageStart = 0;
        scrollOffset = 0;
        state = STATE_ROOM_MESSAGES;
        draftText = null;
    }

    public void createChatRoom()
    {
        String roomName = roomNameInput.toString().trim();
        String infoText = roomPasswordInput.toString();
        // Empty names and names that mainCanvas.checkValidText rejects return without any message.
        if (roomName.length() <= 0 || !BBTMIDlet.instance.mainCanvas.checkValidText(roomName))
        {
            return;
        }
        // The name is lowercased and joined with session.conferenceService and the cut alias, so
        // "Room" becomes "room@" plus conferenceService, "/" and the alias's first 16 characters.
        roomName = roomName.toLowerCase();
        roomName = roomName + "@" + BBTMIDlet.instance.session.conferenceService;
        String aliasName = BBTMIDlet.instance.session.selfCard.getNickname();
        String aliasSub = aliasName.substring(0, aliasName.length() > 16 ? 16 : aliasName.length());
        String fullName = roomName + "/" + aliasSub;
        BBTMIDlet.instance.session.currentConference = new Jid(fullName);
        showAlert("聊天室建立中，请等待…");
        BBTMIDlet.instance.session.connection.openRoom(fullName, infoText);
        // The static createPending flag is raised after the create request is sent.
        ImSession.createPending = true;
    }

    public void openContactMessage()
    {
        Contact contact = null;
        // Only state 10 takes a contact from contactList and returns if the row is out of range;
        // in any other state the composer is opened with a null contact.
        if (state == STATE_SEARCH_RESULTS)
        {
            int index = pageStart + scrollOffset;
            if (index < 0 || index >= BBTMIDlet.instance.session.contactList.size())
            {
                return;
            }
            contact = (Contact) BBTMIDlet.instance.session.contactList.elementAt(index);
        }
        if (BBTMIDlet.instance.messageComposer == null)
        {
            BBTMIDlet.instance.messageComposer = new MessageComposer();
        }
        BBTMIDlet.instance.messageComposer.openForContact(contact, this);
    }

    public Contact getSelectedContact()
    {
        Contact contact = null;
        int index = pageStart + scrollOffset;
        if (index < 0)
        {
            return null;
        }
        // Picks the source list by state, with any other state giving null; buddy-list rows also
        // update selectedItem as a side effect.
        if (state == STATE_BUDDY_LIST || state == STATE_QQ_BUDDY_LIST || state == STATE_MSN_BUDDY_LIST)
        {
            selectedItem = displayItems.elementAt(index);
            if (!(selectedItem instanceof Integer))
            {
                return null;
            }
            int intValue = ((Integer) selectedItem).intValue();
            if (intValue < 0)
            {
                return null;
            }
            contact = (Contact) BBTMIDlet.instance.session.buddies.elementAt(intValue);
        }
        else if (state == STATE_SEARCH_RESULTS)
        {
            if (index >= BBTMIDlet.instance.session.contactList.size())
            {
                return null;
            }
            contact = (Contact) BBTMIDlet.instance.session.contactList.elementAt(index);
        }
        else if (state == STATE_BLACKLIST)
        {
            if (index >= BBTMIDlet.instance.session.blockedBuddies.size())
            {
                return null;
            }
            contact = (Contact) BBTMIDlet.instance.session.blockedBuddies.elementAt(index);
        }
        else if (state == STATE_ROOM_MEMBERS)
        {
            if (index >= BBTMIDlet.instance.session.conferenceMembers.size())
            {
                return null;
            }
            // Room members are stored as Jid, so a new Contact is built from the Jid's account on
            // every call.
            contact = new Contact(((Jid) BBTMIDlet.instance.session.conferenceMembers.elementAt(index)).account);
        }
        return contact;
    }

    public void addSelectedAsFriend()
    {
        Contact contact = getSelectedContact();
        if (contact == null)
        {
            return;
        }
        // The row index is kept so that, on the blocked list (state 15), AddFriendForm is told
        // which entry it came from.
        int index = pageStart + scrollOffset;
        if (contact.serviceKind == 1 && BBTMIDlet.instance.session.qqPresence == 0)
        {
            BBTMIDlet.instance.showAlert("请先登录QQ！", 3000, AlertType.WARNING);
            return;
        }
        if (contact.serviceKind == 2 && BBTMIDlet.instance.session.msnPresence == 0)
        {
            BBTMIDlet.instance.showAlert("请先登录MSN！", 3000, AlertType.WARNING);
            return;
        }
        // subscription comes from the matching entry in session.buddies and stays 0 if there is none;
        // subscription 2 accepts it, higher ones do nothing, and 0 or 1 open AddFriendForm.
        short subscription = 0;
        int buddyIndex = BBTMIDlet.instance.session.indexOfBuddy(contact, BBTMIDlet.instance.session.buddies);
        if (buddyIndex >= 0)
        {
            subscription = ((Contact) BBTMIDlet.instance.session.buddies.elementAt(buddyIndex)).subscription;
        }
        if (subscription > 1)
        {
            if (subscription == 2)
            {
                BBTMIDlet.instance.session.connection.acceptSubscription(contact);
                return;
            }
            return;
        }
        if (BBTMIDlet.instance.addFriendForm == null)
        {
            BBTMIDlet.instance.addFriendForm = new AddFriendForm();
        }
        if (state == STATE_BLACKLIST)
        {
            BBTMIDlet.instance.addFriendForm.index = index;
        }
        BBTMIDlet.instance.addFriendForm.show(contact, this);
    }

    public void handleUnbindQqConfirmKey(int key)
    {
        // The right soft key goes back to returnState; the left one calls removeQqAccount, drops
        // qqNumberInput and returns to state 4.
        switch (key)
        {
        case -7:
            state = returnState;
            menuOpen = false;
            break;
        case -6:
            BBTMIDlet.instance.session.removeQqAccount();
            qqNumberInput = null;
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            menuOpen = false;
            break;
        }
    }

    public void handleUnbindMsnConfirmKey(int key)
    {
        // Same as handleUnbindQqConfirmKey, except that the left soft key calls removeMsnAccount
        // and clears msnAccountInput.
        switch (key)
        {
        case -7:
            state = returnState;
            menuOpen = false;
            break;
        case -6:
            BBTMIDlet.instance.session.removeMsnAccount();
            msnAccountInput = null;
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            menuOpen = false;
            break;
        }
    }

    public void handleDeleteConfirmKey(int key)
    {
        switch (key)
        {
        // state is restored before removeMarkedContacts because that method picks serviceKind from
        // state, so a returnState of 5 removes the marked serviceKind 1 buddies.
        case -6:
            state = returnState;
            removeMarkedContacts(false);
            // falls through to close the dialog
        case -7:
            state = returnState;
            menuOpen = false;
            rebuildDisplayList();
            break;
        }
    }
    private static final short MARGIN = 6;
    /**
     * Confirmation for logout. Cancel returns to returnState, and confirm shows progress and runs
     * LogoutTask on a new Timer 300 ms later, so this key event returns while the progress screen
     * is up.
     */
    public void handleExitConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                state = returnState;
                rebuildDisplayList();
                break;
            case -6:
                menuOpen = false;
                showAlert("注销中，请等待…");
                new Timer().schedule(new LogoutTask(this), 300);
                break;
        }
    }

    /**
     * Confirmation for moving the marked contacts to the blacklist. Confirm calls
     * removeMarkedContacts(true) and then leaves the same way cancel does.
     */
    public void handleBlacklistConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                state = returnState;
                rebuildDisplayList();
                break;
            case -6:
                state = returnState;
                removeMarkedContacts(true);
                menuOpen = false;
                state = returnState;
                rebuildDisplayList();
                break;
        }
    }

    /**
     * Either key clears groupToDelete. On confirm, deleteGroup runs before it is cleared.
     */
    public void handleGroupDeleteConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                groupToDelete = null;
                state = returnState;
                rebuildDisplayList();
                break;
            case -6:
                deleteGroup();
                menuOpen = false;
                groupToDelete = null;
                state = returnState;
                rebuildDisplayList();
                break;
        }
    }

    /**
     * Unlike cancel, which goes back to returnState, a confirmed commitGroupChange lands on screen
     * 4.
     */
    public void handleMoveConfirmKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                state = returnState;
                rebuildDisplayList();
                break;
            case -6:
                commitGroupChange();
                menuOpen = false;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                break;
        }
    }

    /**
     * QQ bind form with rows 0 (QQ number), 1 (password) and 2 (auto-login toggle). Cancel sets
     * both buffers to null, so they must be created again before this screen takes a select key,
     * because select calls toString on them.
     */
    public void handleQqBindKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                qqNumberInput = null;
                qqPasswordInput = null;
                break;
            case -6:
                bindQqAccount();
                break;
            case -5:

                switch (formFocus) {
                    case 0:
                        // The buffer is passed so that the edited text lands directly in
                        // qqNumberInput.
                        BBTMIDlet.instance.textInput.open(this.qqNumberInput, "请输入QQ号", qqNumberInput.toString(), 10, TextField.NUMERIC);
                        break;
                    case 1:
                        BBTMIDlet.instance.textInput.open(this.qqPasswordInput, "请输入QQ密码", qqPasswordInput.toString(), 16, TextField.ANY);
                        break;
                    case 2:
                        autoLogin = !autoLogin;
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * One-field form for the QQ number of a contact to add; it shares qqNumberInput and its cancel
     * clean-up with the bind form.
     */
    public void handleAddQqKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                qqNumberInput = null;
                qqPasswordInput = null;
                break;
            case -6:
                sendAddQqRequest();
                break;
            case -5:
                BBTMIDlet.instance.textInput.open(this.qqNumberInput, "请输入对方QQ号", qqNumberInput.toString(), 10, TextField.NUMERIC);
                break;
        }
    }


    /**
     * Blank input (after trim) does nothing and shows no alert. Otherwise the contact id is the
     * number, "@" and qqAccount; for example "12345" becomes "12345@" followed by qqAccount. Only
     * on success does it go back to screen 4 and drop the buffer.
     */
    public void sendAddQqRequest() {
        String content = qqNumberInput.toString().trim();
        if (content.length() > 0) {
            BBTMIDlet.instance.session.connection.subscribeOnly(new Contact(content + "@" + BBTMIDlet.instance.session.qqAccount));
            BBTMIDlet.instance.showAlert("请求已发送!", 2000, AlertType.INFO);
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            qqNumberInput = null;
        }
    }

    /**
     * The account is trimmed but the password is not, so a password of spaces counts as filled in.
     * The progress screen is shown before the request goes out.
     */
    public void bindQqAccount() {
        String account = qqNumberInput.toString().trim();
        String password = qqPasswordInput.toString();

        if (account.length() == 0 || password.length() == 0) {
            BBTMIDlet.instance.showAlert("输入信息不完整！", 3000, AlertType.WARNING);
            return;
        }
        showAlert("QQ绑定中,请等待…");
        BBTMIDlet.instance.session.sendQqBinding(account, password);
        // Every slot is read back from the store except the seventh, which takes autoLogin. The
        // MSN handlers instead put autoLogin in the sixth slot and keep the seventh from
        // getQqAutoLogin, so the QQ and MSN flags use separate positions. The save happens as soon
        // as the request is sent.
        BBTMIDlet.instance.store.saveSettings(
                BBTMIDlet.instance.store.getFriendRequestMode(),
                BBTMIDlet.instance.store.getRememberLogin(),
                BBTMIDlet.instance.store.getHideStatus(),
                BBTMIDlet.instance.store.getUseProxy(),
                BBTMIDlet.instance.store.getSaveHistory(),
                BBTMIDlet.instance.store.getMsnAutoLogin(),
                autoLogin,
                BBTMIDlet.instance.store.getMessageSound(),
                BBTMIDlet.instance.store.getAutoUpdateTheme(),
                BBTMIDlet.instance.store.getAutoReply(),
                BBTMIDlet.instance.store.getAutoReplyText()
        );
    }

    /**
     * Screen for an already bound QQ account, where select toggles autoLogin. Cancel both leaves
     * and saves the toggled flag to the seventh slot, so the toggle lasts even without unbinding.
     */
    public void handleBoundQqKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                qqNumberInput = null;
                qqPasswordInput = null;
                BBTMIDlet.instance.store.saveSettings(
                        BBTMIDlet.instance.store.getFriendRequestMode(),
                        BBTMIDlet.instance.store.getRememberLogin(),
                        BBTMIDlet.instance.store.getHideStatus(),
                        BBTMIDlet.instance.store.getUseProxy(),
                        BBTMIDlet.instance.store.getSaveHistory(),
                        BBTMIDlet.instance.store.getMsnAutoLogin(),
                        autoLogin,
                        BBTMIDlet.instance.store.getMessageSound(),
                        BBTMIDlet.instance.store.getAutoUpdateTheme(),
                        BBTMIDlet.instance.store.getAutoReply(),
                        BBTMIDlet.instance.store.getAutoReplyText()
                );
                break;
            case -6:
                confirmUnbindQq();
                break;
            case -5:
                autoLogin = !autoLogin;
                break;
        }
    }

    /**
     * MSN version of the unbind screen; cancel saves autoLogin into the sixth slot, the one
     * bindMsnAccount writes.
     */
    public void handleBoundMsnKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                msnAccountInput = null;
                msnPasswordInput = null;
                BBTMIDlet.instance.store.saveSettings(
                        BBTMIDlet.instance.store.getFriendRequestMode(),
                        BBTMIDlet.instance.store.getRememberLogin(),
                        BBTMIDlet.instance.store.getHideStatus(),
                        BBTMIDlet.instance.store.getUseProxy(),
                        BBTMIDlet.instance.store.getSaveHistory(),
                        autoLogin,
                        BBTMIDlet.instance.store.getQqAutoLogin(),
                        BBTMIDlet.instance.store.getMessageSound(),
                        BBTMIDlet.instance.store.getAutoUpdateTheme(),
                        BBTMIDlet.instance.store.getAutoReply(),
                        BBTMIDlet.instance.store.getAutoReplyText()
                );
                break;
            case -6:
                confirmUnbindMsn();
                break;
            case -5:
                autoLogin = !autoLogin;
                break;
        }
    }

    /**
     * MSN bind form with rows 0 (account), 1 (password) and 2 (auto-login); its cancel path
     * mirrors the QQ form but clears msnAccountInput and msnPasswordInput.
     */
    public void handleMsnBindKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                msnAccountInput = null;
                msnPasswordInput = null;
                break;
            case -6:
                bindMsnAccount();
                break;
            case -5:
                switch (formFocus) {
                    case 0:
                        BBTMIDlet.instance.textInput.open(this.msnAccountInput, "请输入MSN帐号", msnAccountInput.toString(), 64, TextField.EMAILADDR);
                        break;
                    case 1:
                        BBTMIDlet.instance.textInput.open(this.msnPasswordInput, "请输入MSN密码", msnPasswordInput.toString(), 16, TextField.ANY);
                        break;
                    case 2:
                        autoLogin = !autoLogin;
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * One-field form for the MSN account of a contact to add, sharing msnAccountInput with the bind
     * form.
     */
    public void handleAddMsnKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                msnAccountInput = null;
                msnPasswordInput = null;
                break;
            case -6:
                sendMsnFriendRequest();
                break;
            case -5:
                BBTMIDlet.instance.textInput.open(this.msnAccountInput, "请输入对方MSN帐号", msnAccountInput.toString(), 64, TextField.EMAILADDR);
                break;
        }
    }

    public void sendMsnFriendRequest() {
        String account = msnAccountInput.toString().trim();
        if (account.length() > 0) {
            // '@' in the MSN address is escaped as '%' before the gateway suffix is appended
            StringBuffer escaped = new StringBuffer();
            char[] chars = account.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '@') {
                    escaped.append('%');
                    continue;
                }

                escaped.append(chars[i]);
            }
            // Each input character adds exactly one character, so this length equals that of the
            // non-empty trimmed input.
            if (escaped.length() > 0) {
                escaped.append("@" + BBTMIDlet.instance.session.msnAccount);
                BBTMIDlet.instance.session.connection.subscribeOnly(new Contact(escaped.toString()));
                BBTMIDlet.instance.showAlert("请求已发送!", 2000, AlertType.INFO);
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                msnAccountInput = null;
            }
        }
    }

    public void bindMsnAccount() {
        String account = msnAccountInput.toString().trim();
        String password = msnPasswordInput.toString();

        if (account.length() < 5 || password.length() == 0) {
            BBTMIDlet.instance.showAlert("输入信息不完整！", 3000, AlertType.WARNING);
            return;
        }
        showAlert("MSN绑定中,请等待…");
        BBTMIDlet.instance.session.sendMsnBinding(account, password);
        BBTMIDlet.instance.store.saveSettings(
                BBTMIDlet.instance.store.getFriendRequestMode(),
                BBTMIDlet.instance.store.getRememberLogin(),
                BBTMIDlet.instance.store.getHideStatus(),
                BBTMIDlet.instance.store.getUseProxy(),
                BBTMIDlet.instance.store.getSaveHistory(),
                autoLogin,
                BBTMIDlet.instance.store.getQqAutoLogin(),
                BBTMIDlet.instance.store.getMessageSound(),
                BBTMIDlet.instance.store.getAutoUpdateTheme(),
                BBTMIDlet.instance.store.getAutoReply(),
                BBTMIDlet.instance.store.getAutoReplyText()
        );
    }

    /**
     * Settings form. Rows 0 to 2 pick permissionMode, rows 3 to 6 toggle flags, and row 7 edits
     * the auto-reply text. Only confirm calls saveSystemSettings; cancel leaves with the changed fields
     * unapplied.
     */
    public void handleSettingsKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                break;
            case -6:
                // 确定
                saveSystemSettings();
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                break;
            case -5:
                // 更新 permissionMode、saveHistory、messageSound、autoUpdateTheme、autoReply
                switch (formFocus) {
                    case 0:
                        permissionMode = 0;
                        break;
                    case 1:
                        permissionMode = 1;
                        break;
                    case 2:
                        permissionMode = 2;
                        break;
                    case 3:
                        saveHistory = !saveHistory;
                        break;
                    case 4:
                        messageSound = !messageSound;
                        break;
                    case 5:
                        autoUpdateTheme = !autoUpdateTheme;
                        break;
                    case 6:
                        autoReply = !autoReply;
                        break;
                    case 7:
                        BBTMIDlet.instance.textInput.open(autoReplyText, "请输入自动回复内容", autoReplyText.toString(), 50, TextField.ANY);
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * Cancel goes to screen 8 without calling rebuildDisplayList, and it drops draftText, so the
     * buffer must be recreated before the draft screen is used again.
     */
    public void handleComposerKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                draftText = null;
                state = STATE_ROOM_MESSAGES;
                break;
            case -6:
                // 发送

                sendMessage();
                break;
            case -5:
                switch (formFocus) {
                    case 0:
                        BBTMIDlet.instance.textInput.open(draftText, "内容", draftText.toString(), 50, TextField.ANY);
                        break;
                    case 1:
                        // 切换模式

                        whisper = !whisper;
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * Move-contact form with rows 0 (existing group), 1 (group picker changed with left and
     * right), 2 (new group) and 3 (new group name). Confirm needs a non-empty name accepted by
     * checkValidText only when isNewGroup is set.
     */
    public void handleGroupMoveKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                scrollOffset = 0;
                state = STATE_BUDDY_LIST;
                rebuildDisplayList();
                break;
            case -6:
                if (isNewGroup) {
                    if (groupNameBuffer.length() > 0 && checkValidText(groupNameBuffer.toString().trim())) {
                        confirmMoveContact();
                    }
                } else {
                    confirmMoveContact();
                }
                break;
            case -3:
                // 左键：上一个分组，跳过陌生人、QQ、MSN 这些固定分组
                if (formFocus == 1) {
                    groupIndex--;
                    if (groupIndex < 0) {
                        groupIndex = (short) (BBTMIDlet.instance.session.groups.size() - 1);
                    }
                    String name = ((FriendEntry) BBTMIDlet.instance.session.groups.elementAt(groupIndex)).name;
                    if (name.compareTo("陌生人") == 0 || name.compareTo("QQ") == 0 || name.compareTo("MSN") == 0) {
                        handleGroupMoveKey(-3);
                    }
                }
                break;
            case -4:
                // 右键：下一个分组，跳过陌生人、QQ、MSN 这些固定分组
                if (formFocus == 1) {
                    groupIndex++;
                    if (groupIndex > BBTMIDlet.instance.session.groups.size() - 1) {
                        groupIndex = 0;
                    }
                    String name = ((FriendEntry) BBTMIDlet.instance.session.groups.elementAt(groupIndex)).name;
                    if (name.compareTo("陌生人") == 0 || name.compareTo("QQ") == 0 || name.compareTo("MSN") == 0) {
                        handleGroupMoveKey(-4);
                    }
                }
                break;
            case -5:
                // 选择所选项
                switch (formFocus) {
                    case 0:
                        isNewGroup = false;
                        break;
                    case 2:
                        isNewGroup = true;
                        break;
                    case 3:
                        BBTMIDlet.instance.textInput.open(groupNameBuffer, "请输入新组名称", groupNameBuffer.toString(), 10, TextField.ANY);
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * Login form with rows 0 (account), 1 (password) and 2 to 4 (three toggles). Confirm resets
     * focus to the first row before login runs, and cancel goes to screen 1 without rebuilding the
     * list.
     */
    public void handleLoginFormKey(int keyCode) {
        switch (keyCode) {
            case -7:
                state = STATE_START_MENU;
                formFocus = 0;
                break;
            case -6:
                formFocus = 0;
                login();
                break;
            case -5:
                switch (formFocus) {
                    case 0:
                        // 账号输入框
                        BBTMIDlet.instance.textInput.open(accountInput, "请输入邦邦号", accountInput.toString(), 20, TextField.NUMERIC);
                        break;
                    case 1:
                        // 密码输入框
                        BBTMIDlet.instance.textInput.open(passwordInput, "请输入密码", passwordInput.toString(), 30, TextField.PASSWORD);
                        break;
                    case 2:
                        saveLogin = !saveLogin;
                        break;
                    case 3:
                        invisibleLogin = !invisibleLogin;
                        break;
                    case 4:
                        useProxy = !useProxy;
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * Register form. Cancel returns to screen 1 with row 1 focused and sets all four text buffers
     * to null.
     */
    public void handleRegisterKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                formFocus = 1;
                state = STATE_START_MENU;
                nicknameInput = null;
                ageText = null;
                regionText = null;
                contactText = null;
                break;
            case -6:
                // 注册
                register();
                break;
            case -5:
                switch (formFocus) {
                    case 0:
                        BBTMIDlet.instance.textInput.open(nicknameInput, "请输入昵称", nicknameInput.toString(), 12, TextField.ANY);
                        break;
                    case 1:
                        // Flips sexCode between 0 and 1; any value other than 0 becomes 0.
                        if (sexCode == 0) {
                            sexCode = 1;
                        } else {
                            sexCode = 0;
                        }
                        break;
                    case 2:
                        BBTMIDlet.instance.textInput.open(ageText, "请输入年龄", ageText.toString(), 3, TextField.NUMERIC);
                        break;
                    case 3:
                        // The region list is created once with the regionText buffer of that
                        // moment. Later visits reuse the same list even after cancel has replaced
                        // regionText.
                        if (BBTMIDlet.instance.regionList == null) {
                            BBTMIDlet.instance.regionList = new RegionList(regionText);
                        }
                        BBTMIDlet.display.setCurrent(BBTMIDlet.instance.regionList);
                        break;
                    case 4:
                        BBTMIDlet.instance.textInput.open(contactText, "请输入手机号码", contactText.toString(), 15, TextField.PHONENUMBER);
                        break;
                }
                break;
            case -2:
                formFocus++;
                break;
            case -1:
                formFocus--;
                break;
        }
    }

    /**
     * Only the cancel key acts. The session is reset only when it exists, and then openLogin
     * runs.
     */
    public void handleLoadingKey(int keyCode) {
        if (keyCode == -7) {
            if (BBTMIDlet.instance.session != null) {
                BBTMIDlet.instance.session.resetSession();
            }
            openLogin();
        }
    }

    /**
     * Goes back to returnState, shows the saved previousDisplayable and drops the prompt lines.
     */
    public void handleReturnKey(int keyCode) {
        if (keyCode == -7) {
            state = returnState;
            rebuildDisplayList();
            BBTMIDlet.display.setCurrent(previousDisplayable);
            promptLines = null;
        }
    }

    /**
     * Popup menu keys. Confirm and select run the focused entry, cancel closes the popup, left
     * closes a submenu, right opens one, and digits pick an entry by number.
     */
    public void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                dispatchCommand();
                break;
            case -7:
                menuOpen = false;
                parentMenu = null;
                openMenu = null;
                break;
            case -2:
                menuFocus++;
                break;
            case -1:
                menuFocus--;
                break;
            case -3:
                // 左键：关闭子菜单，回到上级菜单
                if (parentMenu != null) {
                    int previousFocus = parentFocus;
                    parentMenu = null;
                    if (state == STATE_CHAT_ROOMS) {
                        rebuildRoomListMenu();
                    } else if (state == STATE_ROOM_MESSAGES) {
                        rebuildRoomMenu();
                    } else {
                        rebuildContactMenu();
                    }
                    menuFocus = previousFocus;
                }
                break;
            case -4:
                // 右键：展开子菜单
                TreeNode node = getFocusedItem();
                if (node != null && node.hasSubmenu) {
                    handleMenuKey(-5);
                }
                break;
            default:
                // 直接选择序号 '1'–'9'
                if (keyCode > KEY_NUM0 && keyCode <= KEY_NUM9 && keyCode - KEY_NUM1 < openMenu.size()) {
                    menuFocus = keyCode - KEY_NUM1;
                    dispatchCommand();
                }
                break;
        }
    }

    /**
     * Contact list keys. While the popup is open, everything goes to handleMenuKey. Confirm
     * opens the popup, and cancel clears the contacts and returns to screen 4.
     */
    public void handleUserListKey(int keyCode) {
        if (menuOpen) {
            handleMenuKey(keyCode);
            return;
        } else if (keyCode == -6) {
            // menuOpen is false whenever this branch is reached, so the toggle sets it true
            // and loads the popup entries.
            menuOpen = !menuOpen;
            if (menuOpen) {
                rebuildUserListMenu();
            } else {
                openMenu = null;
                parentMenu = null;
            }
            return;
        } else if (keyCode == -7 && !menuOpen) {
            menuOpen = false;
            BBTMIDlet.instance.session.clearContacts();
            scrollOffset = 0;
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            return;
        }
        getGameAction(keyCode);
        switch (keyCode) {
            case -2:
                // 下
                int size = BBTMIDlet.instance.session.contactList.size();
                // Moves down only while the absolute index is below the last entry; for example,
                // with 10 contacts, pageStart 5 and scrollOffset 4, index 9 stays put.
                if (pageStart + scrollOffset < size - 1) {
                    scrollOffset++;
                }
                break;
            case -1:
                // 上
                if (pageStart + scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case KEY_POUND:
                // #：切换
                showUsernames = !showUsernames;
                break;
            case KEY_NUM7:
                // 7：下一页
                pageStart = pageStart + pageSize;
                break;
            case KEY_NUM1:
                // 1：上一页
                pageStart = pageStart - pageSize;
                break;
            case KEY_NUM3:
                // 3：回到开头
                scrollOffset = 0;
                pageStart = 0;
                break;
            case KEY_NUM9:
                // 9：跳到末页
                pageStart = BBTMIDlet.instance.session.contactList.size() - pageSize;
                scrollOffset = pageSize - 1;
                break;
        }
    }

    /**
     * Service link list with the same paging as the contact list. Cancel goes back through
     * popNavigation, while confirm clears the links, returns to screen 4 and drops serviceTitle.
     */
    public void handleServiceListKey(int keyCode) {
        if (keyCode == -7) {
            BBTMIDlet.instance.session.popNavigation();
            return;
        } else if (keyCode == -6) {
            menuOpen = false;
            BBTMIDlet.instance.session.clearLinks();
            scrollOffset = 0;
            state = STATE_BUDDY_LIST;
            rebuildDisplayList();
            serviceTitle = null;
            return;
        }
        getGameAction(keyCode);
        // Every key that reaches the switch resets marqueeOffset to 0, including keys the switch
        // ignores.
        marqueeOffset = 0;
        switch (keyCode) {
            case -5:
                // 中键：打开所选项
                openSelectedService();
                break;
            case -2:
                // 下
                int size = BBTMIDlet.instance.session.serviceLinks.size();
                if (pageStart + scrollOffset < size - 1) {
                    scrollOffset++;
                }
                break;
            case -1:
                // 上
                if (pageStart + scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case KEY_NUM7:
                // 7：下一页
                pageStart = pageStart + pageSize;
                break;
            case KEY_NUM1:
                // 1：上一页
                pageStart = pageStart - pageSize;
                break;
            case KEY_NUM9:
                // 9：跳到末页
                pageStart = BBTMIDlet.instance.session.serviceLinks.size() - pageSize;
                scrollOffset = pageSize - 1;
                break;
            case KEY_NUM3:
                // 3：回到开头
                scrollOffset = 0;
                pageStart = 0;
                break;
        }
    }

    /**
     * Text view of promptLines. Both soft keys first release the session's player; cancel sets
     * promptLines to null before showServiceInfo, so the clamp below is skipped.
     */
    public void handlePlayPreviewKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                BBTMIDlet.instance.session.releasePlayer();
                promptLines = null;
                showServiceInfo();
                break;
            case -6:
                BBTMIDlet.instance.session.releasePlayer();
                menuOpen = false;
                orderService();
                break;
            case -2:
                // 向下滚动
                topLine++;
                break;
            case -1:
                // 向上滚动
                topLine--;
                break;
        }
        if (promptLines != null) {
            // The upper clamp runs before the lower one, so with fewer than 5 lines the negative
            // limit is raised to 0; for example, 3 lines give -2 and then 0.
            if (topLine >= promptLines.size() - 5) {
                topLine = (short) (promptLines.size() - 5);
            }
            if (topLine < 0) {
                topLine = 0;
            }
        }
    }

    /**
     * Pans promptImage by 10 pixels per arrow key. Up and down also move topLine, so text
     * shown with the image scrolls along with it.
     */
    public void handleImagePreviewKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                promptLines = null;
                showServiceInfo();
                promptImage = null;
                break;
            case -6:
                menuOpen = false;
                orderService();
                promptImage = null;
                break;
            case -4:
                // 向右滚动
                imageOffsetX = (short) (imageOffsetX + 10);
                break;
            case -3:
                // 向左滚动
                imageOffsetX = (short) (imageOffsetX - 10);
                break;
            case -2:
                // 向下滚动
                topLine++;
                imageOffsetY = (short) (imageOffsetY + 10);
                break;
            case -1:
                // 向上滚动
                topLine--;
                imageOffsetY = (short) (imageOffsetY - 10);
                break;
            default:
                break;
        }
        if (promptLines != null) {
            if (topLine >= promptLines.size() - 5) {
                topLine = (short) (promptLines.size() - 5);
            }
            if (topLine < 0) {
                topLine = 0;
            }
        }
        if (promptImage != null) {
            // The maximum offset is the image size minus the panel; for example, a 200-pixel-wide
            // image in a 144-pixel panel stops at 56, so 50 + 10 becomes 56. An image smaller than
            // the panel gives a negative limit, which the next check raises to 0.
            if (imageOffsetX >= promptImage.getWidth() - panelWidth) {
                imageOffsetX = (short) (promptImage.getWidth() - panelWidth);
            }
            if (imageOffsetX <= 0) {
                imageOffsetX = 0;
            }
            if (imageOffsetY >= promptImage.getHeight() - panelHeight) {
                imageOffsetY = (short) (promptImage.getHeight() - panelHeight);
            }
            if (imageOffsetY <= 0) {
                imageOffsetY = 0;
            }
        }
    }

    /**
     * Same panning as handleImagePreviewKey, but confirm does nothing here. Cancel returns to returnState,
     * shows previousDisplayable and drops both the image and the prompt lines.
     */
    public void handleImageViewKey(int keyCode) {
        switch (keyCode) {
            case -7:
                menuOpen = false;
                state = returnState;
                rebuildDisplayList();
                BBTMIDlet.display.setCurrent(previousDisplayable);
                promptImage = null;
                promptLines = null;
                break;
            case -4:
                // 向右滚动
                imageOffsetX = (short) (imageOffsetX + 10);
                break;
            case -3:
                // 向左滚动
                imageOffsetX = (short) (imageOffsetX - 10);
                break;
            case -2:
                // 向下滚动
                topLine++;
                imageOffsetY = (short) (imageOffsetY + 10);
                break;
            case -1:
                // 向上滚动
                topLine--;
                imageOffsetY = (short) (imageOffsetY - 10);
                break;
            default:
                break;
        }
        if (promptLines != null) {
            if (topLine >= promptLines.size() - 5) {
                topLine = (short) (promptLines.size() - 5);
            }
            if (topLine < 0) {
                topLine = 0;
            }
        }
        if (promptImage != null) {
            if (imageOffsetX >= promptImage.getWidth() - panelWidth) {
                imageOffsetX = (short) (promptImage.getWidth() - panelWidth);
            }
            if (imageOffsetX <= 0) {
                imageOffsetX = 0;
            }
            if (imageOffsetY >= promptImage.getHeight() - panelHeight) {
                imageOffsetY = (short) (promptImage.getHeight() - panelHeight);
            }
            if (imageOffsetY <= 0) {
                imageOffsetY = 0;
            }
        }
    }

    /**
     * Works like handleUserListKey, except that confirm loads the option entries, cancel goes back
     * through popNavigation, and up and down scroll promptLines with the same clamp.
     */
    public void handleServiceInfoKey(int keyCode) {
        if (menuOpen) {
            handleMenuKey(keyCode);
            return;
        } else if (keyCode == -6) {
            menuOpen = !menuOpen;
            if (menuOpen) {
                rebuildServiceInfoMenu();
            } else {
                openMenu = null;
                parentMenu = null;
            }
            return;
        } else if (keyCode == -7 && !menuOpen) {
            menuOpen = false;
            BBTMIDlet.instance.session.popNavigation();
            return;
        }
        switch (keyCode) {
            case -2:
                // 向下滚动
                topLine++;
                break;
            case -1:
                // 向上滚动
                topLine--;
                break;
            default:
                break;
        }
        if (promptLines != null) {
            if (topLine >= promptLines.size() - 5) {
                topLine = (short) (promptLines.size() - 5);
            }
            if (topLine < 0) {
                topLine = 0;
            }
        }
    }

   /**
    * Handles the state-41 list: Back restores the saved state and screen, and Up and Down scroll
    * one line at a time.
    */
   public void handlePlayKey(int keyCode) {
      switch (keyCode) {
         case -7: // Back: close the list, return to the previous state
            this.menuOpen = false;
            BBTMIDlet.instance.session.releasePlayer();
            // Returns to whatever state returnState holds and rebuilds its rows before the saved
            // screen is shown again.
            this.state = this.returnState;
            this.rebuildDisplayList();
            BBTMIDlet.display.setCurrent(this.previousDisplayable);
            this.promptLines = null;
            break;
         case -2: // Down: scroll forward
            this.topLine++;
            break;
         case -1: // Up: scroll back
            this.topLine--;
      }

      // The clamp keeps up to five lines filled: with 12 entries topLine stops at 7, and with 3
      // entries size - 5 is -2, so the second check lifts it to 0.
      if (this.promptLines != null) {
         if (this.topLine >= this.promptLines.size() - 5) {
            this.topLine = (short) (this.promptLines.size() - 5);
         }

         if (this.topLine < 0) {
            this.topLine = 0;
         }
      }
   }

   /**
    * Handles the add-friend screen: Select edits the ID, Confirm looks the ID up among the friends
    * and sends to that friend, and Back clears everything.
    */
   public void handleAddFriendKey(int keyCode) {
      switch (keyCode) {
         case -7: // Back
            this.menuOpen = false;
            this.friendIdBuffer = null;
            this.selectedFriend = null;
            this.showServiceInfo();
            break;
         case -6: // Confirm: look the typed ID up among the friends and send to that friend
            // An empty ID makes Confirm do nothing.
            if (this.friendIdBuffer.length() <= 0) {
               return;
            }

            this.selectedFriend = BBTMIDlet.instance.session.findBuddyByName(this.friendIdBuffer.toString());
            // An ID that is not in the friend list shows a confirmation alert and leaves the
            // screen open so the ID can be corrected.
            if (this.selectedFriend == null) {
               BBTMIDlet.instance.showAlert("您所填写的邦号不在好友列表中。请先将对方加为好友再进行点播操作。",
                     Alert.FOREVER, AlertType.CONFIRMATION);
               break;
            }

            BBTMIDlet.instance.session.sendMediaPlayed(this.selectedFriend, BBTMIDlet.instance.session.firstServiceLink());
            // After sending, the method calls itself with Back to clear the buffer and selection
            // and return to the service info.
            this.handleAddFriendKey(-7);
            break;
         case -5: // Select: open a text entry for the ID field
            // The buffer itself is passed, so the entered text lands in friendIdBuffer; the limit
            // is 10 characters and the last argument is 2.
            BBTMIDlet.instance.textInput.open(this.friendIdBuffer, "好友邦邦号", this.friendIdBuffer.toString(), 10, TextField.NUMERIC);
      }
   }

   /**
    * Key handler for state 15, the list of blockedBuddies, using the same soft-key, cursor and
    * number-key scheme as the other lists.
    */
   public void handleBlacklistKey(int keyCode) {
      if (this.menuOpen) {
         this.handleMenuKey(keyCode);
         return;
      }

      if (keyCode == -6) { // toggle the Options menu for the blocked-contacts screen
         // Pressing the left soft key again closes the menu and drops openMenu and parentMenu.
         this.menuOpen = !this.menuOpen;
         if (this.menuOpen) {
            this.rebuildBlacklistMenu();
         } else {
            this.openMenu = null;
            this.parentMenu = null;
         }

         return;
      }

      if (keyCode == -7 && !this.menuOpen) { // Back: back to the main list
         // Back resets the highlight to the top of the page and returns to state 4 with freshly
         // rebuilt rows.
         this.menuOpen = false;
         this.scrollOffset = 0;
         this.state = STATE_BUDDY_LIST;
         this.rebuildDisplayList();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5:
         case -4:
         case -3:
         default:
            break;
         case -2: // Down
            int size = BBTMIDlet.instance.session.blockedBuddies.size();
            // Down stops on the last entry: with 10 entries and pageStart 5, scrollOffset can
            // reach at most 4.
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1: // Up
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case KEY_POUND: // # — toggle showUsernames
            this.showUsernames = !this.showUsernames;
            break;
         case KEY_NUM1: // 1 — page up
            // Page keys shift pageStart by a whole page and leave scrollOffset as it is.
            this.pageStart -= this.pageSize;
            break;
         case KEY_NUM3: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case KEY_NUM7: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case KEY_NUM9: // 9 — end
            // End puts the highlight on the last entry: with 23 entries and pageSize 7, pageStart
            // becomes 16 and scrollOffset 6, which sum to 22.
            this.pageStart = BBTMIDlet.instance.session.blockedBuddies.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Flips soundOn, reports the new value in a 1.5 s info alert and persists it; the text is
    * chosen after the flip, so it matches the saved value.
    */
   public void toggleMessageSound() {
      BBTMIDlet.instance.session.soundOn = !BBTMIDlet.instance.session.soundOn;
      String message = null;
      if (BBTMIDlet.instance.session.soundOn) {
         message = "消息提示音已开启!";
      } else {
         message = "消息提示音已关闭!";
      }

      BBTMIDlet.instance.showAlert(message, 1500, AlertType.INFO);
      BBTMIDlet.instance.session.saveSettings();
   }

   /**
    * Same pattern for autoReply: flip it, show a 1.5 s alert chosen from the new value, then
    * call saveSettings.
    */
   public void toggleAutoReply() {
      BBTMIDlet.instance.session.autoReply = !BBTMIDlet.instance.session.autoReply;
      String message = null;
      if (BBTMIDlet.instance.session.autoReply) {
         message = "自动回复已开启!";
      } else {
         message = "自动回复已关闭!";
      }

      BBTMIDlet.instance.showAlert(message, 1500, AlertType.INFO);
      BBTMIDlet.instance.session.saveSettings();
   }

   /**
    * Key handler for states 4 to 6, which all read their rows from displayItems; Left and Right
    * step through the top-level categories.
    */
   public void handleContactsKey(int keyCode) {
      if (this.menuOpen) {
         this.handleMenuKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.menuOpen = !this.menuOpen;
         if (this.menuOpen) {
            this.rebuildContactMenu();
         } else {
            this.openMenu = null;
            this.parentMenu = null;
         }

         return;
      } else if (keyCode == -7 && !this.menuOpen) { // Exit: asks whether to log out
         this.menuOpen = false;
         this.confirmExit();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: { // Select
            // An absolute index outside displayItems means there is no row to pick.
            if (this.pageStart + this.scrollOffset < 0
                  || this.pageStart + this.scrollOffset >= this.displayItems.size()) {
               return;
            }

            // The row is a group header, a contact index or a notice entry;
            // dispatch on its runtime type.
            Object row = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
            // Selecting a group row flips its expanded flag and rebuilds, so the list shows the
            // group's new state.
            if (row instanceof FriendEntry) {
               FriendEntry group = (FriendEntry) row;
               group.expanded = !group.expanded;
               this.rebuildDisplayList();
            } else if (row instanceof Integer) {
               int index = (Integer) row;
               Contact contact = (Contact) BBTMIDlet.instance.session.buddies.elementAt(index);
               // Contacts whose hasResource() is true go to loadServiceItem with an AppInfo of
               // their address and display name; the others go through openSelectedItem, which
               // reads the same row again.
               if (contact.hasResource()) {
                  this.selectedFriend = null;
                  this.loadServiceItem(new AppInfo(contact.address, contact.getDisplayName()));
               } else {
                  this.openSelectedItem();
               }
            } else if (row instanceof String) {
               // The notice form is created on first use and then reused.
               if (BBTMIDlet.instance.notifyForm == null) {
                  BBTMIDlet.instance.notifyForm = new NotifyForm();
               }

               // Notices are shown from index 0 and removed once shown, and the rebuild refreshes
               // the notice row; an empty queue does nothing.
               if (BBTMIDlet.instance.session.pendingNotices.size() != 0) {
                  String notice = (String) BBTMIDlet.instance.session.pendingNotices.elementAt(0);
                  BBTMIDlet.instance.notifyForm.show(notice);
                  BBTMIDlet.instance.session.pendingNotices.removeElementAt(0);
                  this.rebuildDisplayList();
               }
            }
            break;
         }

         case -4: // -> (Right): advance to the next top-level category
            this.scrollOffset = 0;
            this.pageStart = 0;
            ++this.state;
            // Right skips categories by flag: from 4 with qqBound false and msnBound true, state
            // goes to 5, then 6, and stops; with conferenceMode true, a step onto 7 continues to
            // 8.
            if (this.state == STATE_QQ_BUDDY_LIST && !BBTMIDlet.instance.session.qqBound) {
               ++this.state; // skip categories with no bound account
            }

            if (this.state == STATE_MSN_BUDDY_LIST && !BBTMIDlet.instance.session.msnBound) {
               ++this.state;
            }

            if (this.state == STATE_CHAT_ROOMS && BBTMIDlet.instance.session.conferenceMode) {
               ++this.state;
            }

            this.rebuildDisplayList();
            break;

         case -3: { // <- (Left)
            int index;
            // In state 4, Left does not change state; it collapses the group under the cursor, or
            // the group of the contact under the cursor.
            if (this.state == STATE_BUDDY_LIST) {
               index = this.pageStart + this.scrollOffset;
               if (index < 0 || index >= this.displayItems.size()) {
                  return;
               }

               // Collapse the group of whatever row is under the cursor.
               Object row = this.displayItems.elementAt(index);
               if (row instanceof FriendEntry) {
                  ((FriendEntry) row).expanded = false;
               } else if (row instanceof Integer) {
                  index = (Integer) row;
                  Vector buddies = BBTMIDlet.instance.session.buddies;
                  if (index < 0 || index >= buddies.size()) {
                     return;
                  }

                  Vector groups = BBTMIDlet.instance.session.groups;
                  Contact target = (Contact) buddies.elementAt(index);

                  for (index = 0; index < groups.size(); ++index) {
                     FriendEntry group = (FriendEntry) groups.elementAt(index);
                     // The group is found by comparing its name with the contact's group; only
                     // the first match is cleared.
                     if (group.name.compareTo(target.group) == 0) {
                        group.expanded = false;
                        break;
                     }
                  }
               }
            } else {
               this.scrollOffset = 0;
               this.pageStart = 0;
               --this.state;
            }

            // Going left from 6 lands on 5, which is skipped down to 4 when qqBound is false.
            if (this.state == STATE_QQ_BUDDY_LIST && !BBTMIDlet.instance.session.qqBound) {
               --this.state;
            }

            this.rebuildDisplayList();
         }
         break;

         case -2: {
            int size = this.displayItems.size();
            // Down stops on the last row of displayItems.
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         }
         case -1:
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case KEY_POUND: // # — toggle showUsernames
            this.showUsernames = !this.showUsernames;
            break;
         case KEY_STAR: // * — toggle the offline filter
            // The rows are rebuilt so they reflect the new offline filter.
            this.showOffline = !this.showOffline;
            this.rebuildDisplayList();
            break;
         case KEY_NUM0: // 0 — mute/unmute message sound
            this.toggleMessageSound();
            break;
         case KEY_NUM1: // 1 — page up
            this.pageStart -= this.pageSize;
            break;
         case KEY_NUM2: // 2 — search for online users
            // The wait notice is shown first, then page 1 of the search results is requested.
            this.showAlert("查找当前在线用户中，请等待…");
            BBTMIDlet.instance.session.requestSearchPage(1);
            break;
         case KEY_NUM3: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case KEY_NUM5: { // 5 — open the messages of the last incoming contact
            // Does nothing without a last incoming contact and returns if that contact is not in
            // buddies; otherwise its messages open in the shared NewMessageForm, created on first
            // use.
            Contact lastIncomingBuddy = BBTMIDlet.instance.session.lastIncomingBuddy();
            if (lastIncomingBuddy == null) {
               break;
            }

            int buddyIndex = BBTMIDlet.instance.session.indexOfBuddy(lastIncomingBuddy, BBTMIDlet.instance.session.buddies);
            if (buddyIndex < 0) {
               return;
            }

            Contact target = (Contact) BBTMIDlet.instance.session.buddies.elementAt(buddyIndex);
            if (BBTMIDlet.instance.newMessageForm == null) {
               BBTMIDlet.instance.newMessageForm = new NewMessageForm();
            }

            BBTMIDlet.instance.newMessageForm.showMessages(target);
         }
         break;
         case KEY_NUM7: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case KEY_NUM8: // 8 — toggle auto-reply
            this.toggleAutoReply();
            break;
         case KEY_NUM9: // 9 — end
            this.pageStart = this.displayItems.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Key handler for state 7, the chat room list; Select calls enterSelectedRoom and Right does
    * nothing.
    */
   public void handleRoomListKey(int keyCode) {
      if (this.menuOpen) {
         this.handleMenuKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.menuOpen = !this.menuOpen;
         if (this.menuOpen) {
            this.rebuildRoomListMenu();
         } else {
            this.openMenu = null;
            this.parentMenu = null;
         }

         return;
      } else if (keyCode == -7 && !this.menuOpen) { // Back
         this.menuOpen = false;
         this.openContacts();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: // Select
            this.enterSelectedRoom();
            break;
         case -4:
         default:
            break;
         case -3: // <- (Left): back to the previous top-level category
            this.scrollOffset = 0;
            this.pageStart = 0;
            // Left steps back to 6 and then further down past categories whose flag is false: with
            // both flags false, 7 goes to 6, then 5, and ends at 4.
            --this.state;
            if (this.state == STATE_MSN_BUDDY_LIST && !BBTMIDlet.instance.session.msnBound) {
               --this.state;
            }

            if (this.state == STATE_QQ_BUDDY_LIST && !BBTMIDlet.instance.session.qqBound) {
               --this.state;
            }

            this.rebuildDisplayList();
            break;
         case -2: // Down
            int size = BBTMIDlet.instance.session.conferences.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1:
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case KEY_NUM1: // 1 — page up
            this.pageStart -= this.pageSize;
            break;
         case KEY_NUM3: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case KEY_NUM7: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case KEY_NUM9: // 9 — end
            this.pageStart = BBTMIDlet.instance.session.conferences.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Key handler for state 8, the conferenceMessages list; every cursor or page move also resets
    * marqueeOffset.
    */
   public void handleMessagesKey(int keyCode) {
      if (this.menuOpen) {
         this.handleMenuKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.menuOpen = !this.menuOpen;
         if (this.menuOpen) {
            this.rebuildRoomMenu();
         } else {
            this.openMenu = null;
            this.parentMenu = null;
         }

         return;
      } else if (keyCode == -7 && !this.menuOpen) { // Back
         this.menuOpen = false;
         // Back leaves the conference and sets state 7 without rebuilding displayItems, unlike the
         // Left key.
         BBTMIDlet.instance.session.leaveConference();
         this.state = STATE_CHAT_ROOMS;
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: {
            int index = this.pageStart + this.scrollOffset;
            if (index < 0) {
               return;
            }

            // The ChatForm receives a conversation only when none exists yet; later selections call
            // refresh() on the existing form.
            Conversation conversation = (Conversation) BBTMIDlet.instance.session.conferenceMessages.elementAt(index);
            if (BBTMIDlet.instance.chatForm == null) {
               BBTMIDlet.instance.chatForm = new ChatForm(conversation);
            }

            BBTMIDlet.instance.chatForm.refresh();
            break;
         }
         case -4:
            // Right moves to state 9 and resets the cursor; no rows are rebuilt here.
            this.scrollOffset = 0;
            this.pageStart = 0;
            ++this.state;
            break;
         case -3:
            // Left always starts from state 6 and then steps down past categories whose flag is
            // false, as in handleRoomListKey.
            this.state = STATE_MSN_BUDDY_LIST;
            this.scrollOffset = 0;
            this.pageStart = 0;
            if (this.state == STATE_MSN_BUDDY_LIST && !BBTMIDlet.instance.session.msnBound) {
               --this.state;
            }

            if (this.state == STATE_QQ_BUDDY_LIST && !BBTMIDlet.instance.session.qqBound) {
               --this.state;
            }

            this.rebuildDisplayList();
            break;
         case -2:
            this.marqueeOffset = 0;
            int size = BBTMIDlet.instance.session.conferenceMessages.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1:
            this.marqueeOffset = 0;
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case KEY_NUM1: // 1 — page up
            this.pageStart -= this.pageSize;
            this.marqueeOffset = 0;
            break;
         case KEY_NUM3: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            this.marqueeOffset = 0;
            break;
         case KEY_NUM7: // 7 — page down
            this.pageStart += this.pageSize;
            this.marqueeOffset = 0;
            break;
         case KEY_NUM9: // 9 — end
            this.pageStart = BBTMIDlet.instance.session.conferenceMessages.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
            this.marqueeOffset = 0;
      }
   }

   /**
    * Key handler for state 9, the conferenceMembers list; Select calls speakToSelected, and Left
    * returns to state 8 with the cursor reset.
    */
   public void handleMembersKey(int keyCode) {
      if (this.menuOpen) {
         this.handleMenuKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.menuOpen = !this.menuOpen;
         if (this.menuOpen) {
            this.rebuildMembersMenu();
         } else {
            this.openMenu = null;
            this.parentMenu = null;
         }

         return;
      } else if (keyCode == -7 && !this.menuOpen) { // Back
         this.menuOpen = false;
         this.openContacts();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: // Select
            this.speakToSelected();
            break;
         case -4:
         default:
            break;
         case -3: // <- (Left): back to the previous top-level category
            this.scrollOffset = 0;
            this.pageStart = 0;
            this.state = STATE_ROOM_MESSAGES;
            break;
         case -2:
            int size = BBTMIDlet.instance.session.conferenceMembers.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1:
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case KEY_NUM1: // 1 — page up
            this.pageStart -= this.pageSize;
            break;
         case KEY_NUM3: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case KEY_NUM7: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case KEY_NUM9: // 9 — end
            this.pageStart = BBTMIDlet.instance.session.conferenceMembers.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Key handler for state 34, a two-field form; formFocus picks which field Select opens for
    * editing.
    */
   public void handleCreateRoomKey(int keyCode) {
      switch (keyCode) {
         case -7: // Back
            // Back returns to state 7 and puts the focus back on the name field.
            this.state = STATE_CHAT_ROOMS;
            this.formFocus = 0;
            break;
         case -6: // Confirm: create the chat room with the typed name/password
            this.createChatRoom();
            break;
         case -5: // Select: open the text entry for the focused field
            // The name allows 12 characters and the password 8; a focus outside 0 and 1 opens
            // nothing.
            switch (this.formFocus) {
               case 0:
                  BBTMIDlet.instance.textInput.open(this.roomNameInput, "请输入聊天室名字", this.roomNameInput.toString(), 12, TextField.ANY);
                  return;
               case 1:
                  BBTMIDlet.instance.textInput.open(this.roomPasswordInput, "请输入聊天室密码", this.roomPasswordInput.toString(), 8, TextField.ANY);
                  return;
               default:
                  return;
            }
         case -2: // Down: next field
            // Up and Down are not bounded here; only focus values 0 and 1 lead to a text entry.
            this.formFocus++;
            break;
         case -1: // Up: previous field
            this.formFocus--;
      }
   }

   /**
    * Appends the emoticon at formFocus, kept within the table as the picker draws it, only if
    * the result fits: with a limit of 100, 98
    * characters and a 3-character emoticon, 101 is over the limit and nothing is added;
    * textBox must be a TextBox or the cast fails.
    */
   public void appendEmoticon(Displayable textBox) {
      String emoticon = Emoticons.emoticons[Math.max(0, Math.min(this.formFocus, Emoticons.emoticons.length - 1))];
      if (((TextBox) textBox).getString().length() + emoticon.length() <= ((TextBox) textBox)
            .getMaxSize()) {
         ((TextBox) textBox).setString(((TextBox) textBox).getString() + emoticon);
      }
   }

   /**
    * Key handler for state 33; the highlight is a flat index stepped by 1 sideways and by 5 up and
    * down.
    */
   public void handleEmoticonKey(int keyCode) {
      switch (keyCode) {
         case -6: // Confirm: insert the highlighted emoticon, then close the picker
            // No break: after inserting, Confirm falls through to the Back steps, so the picker
            // always closes and restores previousDisplayable and the state held in returnState.
            this.appendEmoticon(this.previousDisplayable);
         case -7: // Back
            this.menuOpen = false;
            this.formFocus = 0;
            BBTMIDlet.display.setCurrent(this.previousDisplayable);
            this.state = this.returnState;
            break;
         case -5: // Select: same as Confirm
            // Select reuses Confirm by calling this method again with -6.
            this.handleEmoticonKey(-6);
            break;
         case -4: // -> (Right): next cell
            ++this.formFocus;
            break;
         case -3: // <- (Left): previous cell
            --this.formFocus;
            break;
         case -2: // Down: 5 cells forward
            this.formFocus += 5;
            break;
         case -1: // Up: 5 cells back
            this.formFocus -= 5;
      }
   }

   /**
    * Key handler for state 31, the history list; Back closes the panel and rebuilds the rows.
    */
   public void handleHistoryKey(int keyCode) {
      if (keyCode == -7) { // Back: close the history panel
         this.openContacts();
         this.rebuildDisplayList();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: { // Select: open the conversation of this entry
            // An absolute index outside displayItems means there is no row to open.
            int index = this.pageStart + this.scrollOffset;
            if (index < 0 || index >= this.displayItems.size()) {
               return;
            }

            if (BBTMIDlet.instance.chatHistoryForm == null) {
               BBTMIDlet.instance.chatHistoryForm = new ChatHistoryForm();
            }

            // displayItems holds indices into chatLog
            int logIndex = (Integer) this.displayItems.elementAt(index);
            Message message = (Message) BBTMIDlet.instance.session.chatLog.elementAt(logIndex);
            BBTMIDlet.instance.chatHistoryForm.showMessage(message.sender, message);
            break;
         }
         case -2: // Down
            this.marqueeOffset = 0;
            int size = this.displayItems.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1: // Up
            this.marqueeOffset = 0;
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case KEY_NUM1: // 1 — page up
            this.pageStart -= this.pageSize;
            this.marqueeOffset = 0;
            break;
         case KEY_NUM3: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            this.marqueeOffset = 0;
            break;
         case KEY_NUM7: // 7 — page down
            this.pageStart += this.pageSize;
            this.marqueeOffset = 0;
            break;
         case KEY_NUM9: // 9 — end
            this.pageStart = this.displayItems.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
            this.marqueeOffset = 0;
      }
   }


   /**
    * Opens the contact under the highlight; rows that are not Integer indexes, or are negative,
    * are ignored.
    */
   public void openSelectedItem() {
      this.selectedItem = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
      if (!(this.selectedItem instanceof Integer)) {
         return;
      }

      int index = (Integer) this.selectedItem;
      if (index < 0) {
         return;
      }

      Contact contact = (Contact) BBTMIDlet.instance.session.buddies.elementAt(index);
      // Pending contacts open their message list, the others the composer.
      if (contact.pending) {
         if (BBTMIDlet.instance.newMessageForm == null) {
            BBTMIDlet.instance.newMessageForm = new NewMessageForm();
         }

         BBTMIDlet.instance.newMessageForm.showMessages(contact);
      } else {
         if (BBTMIDlet.instance.messageComposer == null) {
            BBTMIDlet.instance.messageComposer = new MessageComposer();
         }

         BBTMIDlet.instance.messageComposer.openForContact(contact, this);
      }
   }

   // Held keys are ignored.
   public void keyRepeated(int keyCode) {
   }

   // Dispatches the key to the handler of the current screen state.
   public synchronized void keyPressed(int keyCode) {
      // Only one synchronized call on this canvas runs at a time; state 0 is the splash, and any
      // key leaves it early without reaching a handler.
      switch (this.state) {
         case STATE_SPLASH:
            this.state = STATE_START_MENU;
            break;
         case STATE_START_MENU:
            this.handleMainMenuKey(keyCode);
            break;
         case STATE_LOGIN:
            this.handleLoginFormKey(keyCode);
            break;
         case STATE_LOGIN_PROGRESS:
            this.handleLoadingKey(keyCode);
            break;
         case STATE_BUDDY_LIST:
         case STATE_QQ_BUDDY_LIST:
         case STATE_MSN_BUDDY_LIST:
            this.handleContactsKey(keyCode);
            break;
         case STATE_CHAT_ROOMS:
            this.handleRoomListKey(keyCode);
            break;
         case STATE_ROOM_MESSAGES:
            this.handleMessagesKey(keyCode);
            break;
         case STATE_ROOM_MEMBERS:
            this.handleMembersKey(keyCode);
            break;
         case STATE_SEARCH_RESULTS:
            this.handleUserListKey(keyCode);
            break;
         case STATE_NOTICE:
         case STATE_CONTACT_DETAIL:
            this.handleReturnKey(keyCode);
            break;
         case STATE_SETTINGS:
            this.handleSettingsKey(keyCode);
            break;
         case STATE_PROFILE_EDITOR:
            this.handleProfileKey(keyCode);
            break;
         case STATE_AVATAR_PICKER:
            this.handleAvatarKey(keyCode);
            break;
         case STATE_BLACKLIST:
            this.handleBlacklistKey(keyCode);
            break;
         case STATE_CONFIRM_DELETE_CONTACT:
            this.handleDeleteConfirmKey(keyCode);
            break;
         case STATE_CONFIRM_BLACKLIST:
            this.handleBlacklistConfirmKey(keyCode);
            break;
         case STATE_MOVE_TO_GROUP:
            this.handleGroupMoveKey(keyCode);
            break;
         case STATE_CONFIRM_MOVE:
            this.handleMoveConfirmKey(keyCode);
            break;
         case STATE_CONFIRM_DELETE_GROUP:
            this.handleGroupDeleteConfirmKey(keyCode);
            break;
         case STATE_SEARCH_FORM:
            this.handleSearchKey(keyCode);
            break;
         case STATE_QQ_BOUND:
            this.handleBoundQqKey(keyCode);
            break;
         case STATE_QQ_BIND:
            this.handleQqBindKey(keyCode);
            break;
         case STATE_MSN_BOUND:
            this.handleBoundMsnKey(keyCode);
            break;
         case STATE_MSN_BIND:
            this.handleMsnBindKey(keyCode);
            break;
         case STATE_CONFIRM_UNBIND_QQ:
            this.handleUnbindQqConfirmKey(keyCode);
            break;
         case STATE_CONFIRM_UNBIND_MSN:
            this.handleUnbindMsnConfirmKey(keyCode);
            break;
         case STATE_ADD_QQ_BUDDY:
            this.handleAddQqKey(keyCode);
            break;
         case STATE_ADD_MSN_BUDDY:
            this.handleAddMsnKey(keyCode);
            break;
         case STATE_HISTORY_LIST:
            this.handleHistoryKey(keyCode);
            break;
         case STATE_ROOM_COMPOSER:
            this.handleComposerKey(keyCode);
            break;
         case STATE_EMOTICON_PICKER:
            this.handleEmoticonKey(keyCode);
            break;
         case STATE_CREATE_ROOM:
            this.handleCreateRoomKey(keyCode);
            break;
         case STATE_CONFIRM_LOGOUT:
            this.handleExitConfirmKey(keyCode);
            break;
         case STATE_REGISTER:
            this.handleRegisterKey(keyCode);
            break;
         case STATE_UNUSED:
         default:
            break;
         case STATE_SERVICE_LIST:
            this.handleServiceListKey(keyCode);
            break;
         case STATE_SERVICE_AUDIO:
            this.handlePlayPreviewKey(keyCode);
            break;
         case STATE_SERVICE_IMAGE:
            this.handleImagePreviewKey(keyCode);
            break;
         case STATE_MESSAGE_AUDIO:
            this.handlePlayKey(keyCode);
            break;
         case STATE_MESSAGE_IMAGE:
            this.handleImageViewKey(keyCode);
            break;
         case STATE_SERVICE_FRIEND_ID:
            this.handleAddFriendKey(keyCode);
            break;
         case STATE_SERVICE_ITEM:
            this.handleServiceInfoKey(keyCode);
      }

      // Every key ends in a repaint, whatever state handled it.
      this.repaint();
   }

   // Shows the splash for 3 s in state 0, then toggles the animation frame and
   // advances the blink counter every 300 ms.
   public void run() {
      // Never returns; each pass either holds the splash or runs one 300 ms animation tick.
      while (true) {
         try {
            switch (this.state) {
               case STATE_SPLASH:
                  this.repaint();
                  Thread.sleep(3000L);
                  // Moves on only if no key has already left the splash, so a later state is not
                  // overwritten.
                  if (this.state == STATE_SPLASH) {
                     this.state = STATE_START_MENU;
                  }
                  break;
               default:
                  // animFrame alternates between 2 and 0 each tick; any other starting value
                  // becomes 0.
                  if (this.animFrame == 0) {
                     this.animFrame = 2;
                  } else {
                     this.animFrame = 0;
                  }

                  if (this.blinking) {
                     ++this.blinkCounter;
                     // Blinking stops once the counter passes 8, which is nine ticks or about 2.7
                     // s when it starts from 0.
                     if (this.blinkCounter > 8) {
                        this.blinkCounter = 0;
                        this.blinking = false;
                     }
                  }

                  this.repaint();
                  Thread.sleep(300L);
                  break;
            }
         } catch (Exception e) {
            // Any exception, including an interrupted sleep, is printed and the loop goes on, so
            // the thread does not end.
            e.printStackTrace();
         }
      }
   }
}
