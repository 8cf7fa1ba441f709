/*
 * Turns soft-key and navigation input on a full-screen canvas into screen changes and network
 * requests. The short field state picks the active screen: states 4, 5 and 6 are buddy lists for
 * serviceKind 0, 1 and 2, while getSelectedContact reads 9, 10 and 15 from config.invites,
 * contactList and blockedBuddies. pageStart plus scrollOffset always gives the row under the
 * cursor. Key handlers fill StringBuffer fields through BBTMIDlet.instance.database, submit
 * methods read them back, and cancel paths set them to null. Group and mark operations walk
 * config.buddies, change flags or alias on matching Contact objects, and send '#'-joined ids in
 * batches through config.connection.sendIdList.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Its fields are public, and many methods act only on the state, selectedItem and buffers left by
 * earlier calls, so the order of calls matters.
 */
public class MainCanvas extends FullCanvas implements Runnable
{
    public short prevState = STATE_INIT;

    public boolean busy = false;

    public TreeNode formMain;
    public TreeNode chatForm;

    public String statusText;
    public Jid currentChat;
    public Buddy account;

    private static final short LIST_OFFSET = 14;
    private static final short BORDER_WIDTH = 6;

    private static final short STATE_INIT = 0;
    private static final short STATE_LOGIN2 = 3;
    private static final short STATE_LOG = 19;

    public static final short MAX_ITEMS = 36;
    private static final short AVATAR_CELL_STEP = 29;
    public static final short SCREEN_SETTINGS = 26;

    /**
     * Collects an "error:" entry with the exception message for each failure caught in
     * downloadAndPlay; nothing here removes entries.
     */
    public Vector errorLog = new Vector();
    public String menuLabel = "菜单";

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft key, -7 right soft key
    public void onSoftKey(int key)
    {
        // Handles keys on the screen whose rows edit detailBuffer, sexCode, ageText, contactText
        // and regionText: up and down move focusIndex2, select acts on the focused row, the right
        // soft key cancels and the left one calls confirmAction.
        switch (key)
        {
        case -1:
            focusIndex2--;
            break;
        case -2:
            focusIndex2++;
            break;
        case -5:
            switch (this.focusIndex2)
            {
            case 0:
                // Row 0 switches to state 14 with the cursor one below areaValue, so an areaValue
                // of 3 puts focusIndex2 at 2.
                focusIndex2 = (short) (this.areaValue - 1);
                state = 14;
                break;
            case 1:
                // The editor is given detailBuffer itself, so what the user types lands in that
                // buffer; the two trailing numbers are passed to the editor unchanged.
                BBTMIDlet.instance.database.open(detailBuffer, "请输入昵称", detailBuffer.toString(), 12, 0);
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
                BBTMIDlet.instance.database.open(ageText, "请输入年龄", ageText.toString(), 3, 2);
                break;
            case 4:
                BBTMIDlet.instance.database.open(contactText, "请输入联系方式", contactText.toString(), 30, 0);
                break;
            case 5:
                if (BBTMIDlet.instance.friendList == null)
                {
                    BBTMIDlet.instance.friendList = new RegionList(regionText);
                }
                BBTMIDlet.display.setCurrent(BBTMIDlet.instance.friendList);
                break;
            }
            break;
        case -7:
            // Cancelling returns to the top of state 4 and drops every profile buffer, so they
            // must be recreated before this screen's select cases run again, because those cases
            // call toString on them.
            confirmPending = false;
            scrollOffset = 0;
            state = 4;
            resetInputState();
            detailBuffer = null;
            ageText = null;
            regionText = null;
            contactText = null;
            break;
        // Case order does not matter here: default and -6 both return, and every other case
        // breaks.
        default:
            return;
        case -6:
            this.confirmAction();
            return;
        }

    }

    public Font titleFont;
    public Font bodyFont;
    public Image backgroundImage;

    public StringBuffer inputBuffer;
    public short state = STATE_INIT;
    public short focusIndex2 = 0;

    /**
     * Cleared whenever a screen is cancelled, submitted or closed by the handlers in this class.
     */
    public boolean confirmPending = false;

    /**
     * pageStart + scrollOffset is the index of the row under the cursor in whichever list state
     * selects.
     */
    public int scrollOffset = 0;
    public int pageStart = 0;

    public int footerY = 58;
    public int rowHeight = 18;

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
        confirmPending = false;
        // The query is stored ending in "page=" with no number; requestSearchPageWithQuery is
        // given the page, 1, as a separate argument.
        BBTMIDlet.instance.config.searchQuery = buffer.toString();
        BBTMIDlet.instance.config.requestSearchPageWithQuery(1);
    }

    public long lastTickTime = 0L;

    public void onSearchSoftKey(int key)
    {
        // Key handling for the search screen: rows 0 to 2 open an editor or the region list, rows
        // 3 and 4 change with left and right, the left soft key submits and the right one cancels.
        switch (key)
        {
        // Cancelling returns to the top of state 4 and nulls the three search buffers, so they
        // must be recreated before submitSearch or the select cases use them again.
        case -7:
            confirmPending = false;
            scrollOffset = 0;
            state = 4;
            resetInputState();
            friendIdBuffer = null;
            nameInput = null;
            cityInput = null;
            break;
        case -6:
            this.submitSearch();
            break;
        case -5:
            switch (focusIndex2)
            {
            case 0:
                // The editor writes straight into friendIdBuffer, which submitSearch later trims
                // and sends as userid.
                BBTMIDlet.instance.database.open(friendIdBuffer, "请输入邦邦号", friendIdBuffer.toString(), 20, 2);
                break;
            case 1:
                BBTMIDlet.instance.database.open(nameInput, "请输入昵称", nameInput.toString(), 12, 0);
                break;
            case 2:
                if (BBTMIDlet.instance.friendList == null)
                {
                    BBTMIDlet.instance.friendList = new RegionList(cityInput);
                }
                BBTMIDlet.display.setCurrent(BBTMIDlet.instance.friendList);
                break;
            }
            break;
        case -1:
            focusIndex2--;
            break;
        case -2:
            focusIndex2++;
            break;
        // Right raises and left lowers genderIndex on row 3 or ageFilter on row 4, and does
        // nothing on other rows; submitSearch sends genderIndex only below 2 and ageFilter only
        // below 4.
        case -4:
            if (focusIndex2 == 3)
            {
                genderIndex++;
            }
            else if (focusIndex2 == 4)
            {
                ageFilter++;
            }
            break;
        case -3:
            if (focusIndex2 == 3)
            {
                genderIndex--;
            }
            else if (focusIndex2 == 4)
            {
                ageFilter--;
            }
            break;
        }
    }

    public StringBuffer friendIdBuffer;
    public StringBuffer nameInput;
    public StringBuffer ageText;
    public StringBuffer regionText;
    public StringBuffer contactText;
    /**
     * Read by row 0 of the profile screen to place the cursor when it switches to state 14.
     */
    public short areaValue;
    public StringBuffer cityInput;
    /**
     * Sex filter for the search screen; 2 means no filter in submitSearch.
     */
    public short genderIndex;
    /**
     * Profile value that onSoftKey toggles between 0 and 1.
     */
    public short sexCode;
    /**
     * Age filter for the search screen; 4 means no filter in submitSearch.
     */
    public short ageFilter;
    public boolean autoLogin;
    public boolean optionEnabled;
    public StringBuffer passwordInput;
    public StringBuffer qqBuddyInput;
    public StringBuffer friendInput;
    public StringBuffer draftText;
    /**
     * When true, sendMessage uses the TY=2 form sent to the full address and also stores that text
     * through addRecentMessage.
     */
    public boolean busy2 = false;
    /**
     * Index into Emoticons.emoticons that sendMessage puts before the draft text, or -1 for none.
     */
    public short lastIndex = -1;
    public StringBuffer emptyBuffer;
    public Contact selectedFriend;
    /**
     * State to go back to when a dialog closes (onProfileKey, onRemoteKey, onReturnKey);
     * viewContactDetail saves the current state here before it opens the editor.
     */
    public short menuCursor = 0;
    public TreeNode cancelItem;
    public TreeNode contactList;
    public TreeNode chooseItem;

    public StringBuffer detailBuffer;

    public TreeNode emojiForm;
    public TreeNode blacklistPanel;
    public TreeNode currentGroup;
    public TreeNode blacklistEntry;
    public TreeNode chatSession;

    public TreeNode detailPanel;
    /**
     * Rows of the buddy-list states: either an Integer index into config.buddies, where negative
     * values are skipped, or a FriendEntry.
     */
    public Vector displayItems;
    /**
     * Group that sendGroupPage works on; it is matched against Contact.alias.
     */
    public String currentGroup2 = null;
    /**
     * Group name that commitGroupChange writes into Contact.alias; it is set to null after use.
     */
    public String errorText = null;
    public StringBuffer groupNameBuffer;

    /**
     * Last row read from displayItems; commitGroupChange and markRecordsRead cast it to Contact
     * when nothing is marked, so it must hold a Contact by then.
     */
    public Object selectedItem;

    public void sendGroupPage()
    {
        // Returns if currentGroup2 is not in config.groups. Otherwise it sends the ids of all
        // buddies in that group, skipping bare-domain entries, and then drops the group entry
        // unless it has one of the two names checked at the end.
        int index = BBTMIDlet.instance.config.indexOfGroup(currentGroup2);
        if (index < 0)
        {
            return;
        }
        Vector buddies = BBTMIDlet.instance.config.buddies;
        int count = 0;
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            if (!buddy.isBareDomain() && buddy.alias.compareTo(currentGroup2) == 0)
            {
                count++;
                text = text + BBTMIDlet.instance.config.connection.buddyId(buddy) + "#";
                // ids are sent in batches of 20
                if (count % 20 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.config.connection.sendIdList(text);
                    text = "";
                }
            }
        }
        // Sends whatever is left after the loop; 45 matching buddies, for example, go out as
        // batches of 20, 20 and 5.
        if (text.length() > 0)
        {
            BBTMIDlet.instance.config.connection.sendIdList(text);
        }
        // Groups named 好友 or 陌生人 keep their entry; any other is removed using the index found
        // before the loop, which is still valid because the loop does not touch config.groups.
        if (currentGroup2.compareTo("好友") != 0 && currentGroup2.compareTo("陌生人") != 0)
        {
            BBTMIDlet.instance.config.groups.removeElementAt(index);
        }
    }

    public void commitGroupChange()
    {
        // Moves every marked (incoming) serviceKind 0 buddy into the group errorText and clears
        // its mark; only buddies whose alias actually changes are sent, as buddyEntry strings.
        int count = 0;
        Vector buddies = BBTMIDlet.instance.config.buddies;
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            if (!buddy.isBareDomain() && buddy.incoming && buddy.serviceKind == 0)
            {
                count++;
                buddy.incoming = false;
                if (buddy.alias.compareTo(errorText) != 0)
                {
                    buddy.alias = errorText;
                    text = text + BBTMIDlet.instance.config.connection.buddyEntry(buddy) + "#";
                }
                // count includes marked buddies that were already in the group, so a batch can be
                // short: with 10 marked and 3 already in errorText, 7 entries go out when count
                // reaches 10.
                if (count % 10 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.config.connection.sendIdList(text);
                    text = "";
                }
            }
        }
        if (text.length() > 0)
        {
            BBTMIDlet.instance.config.connection.sendIdList(text);
        }

        // nothing marked: move only the selected buddy
        if (count == 0)
        {
            ((Contact) selectedItem).incoming = false;
            if (((Contact) selectedItem).alias.compareTo(errorText) != 0)
            {
                ((Contact) selectedItem).alias = errorText;
                BBTMIDlet.instance.config.connection.refreshBuddy(((Contact) selectedItem));
            }
        }
        // Both names are cleared, so a new group name must be set before the next call.
        groupNameBuffer = null;
        errorText = null;
    }

    public void renameGroup(String oldName, String newName)
    {
        // Renaming a group to its own name does nothing and sends nothing.
        if (oldName.compareTo(newName) == 0)
        {
            return;
        }
        int count = 0;
        Vector buddies = BBTMIDlet.instance.config.buddies;
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            // Sets alias to newName on every serviceKind 0 buddy in oldName and sends buddyEntry
            // strings 10 at a time; 25 buddies go out as 10, 10 and 5.
            if (!buddy.isBareDomain() && buddy.serviceKind == 0 && buddy.alias.compareTo(oldName) == 0)
            {
                count++;
                buddy.alias = newName;
                text = text + BBTMIDlet.instance.config.connection.buddyEntry(buddy) + "#";
                if (count % 10 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.config.connection.sendIdList(text);
                    text = "";
                }
            }
        }
        if (text.length() > 0)
        {
            BBTMIDlet.instance.config.connection.sendIdList(text);
        }
        // The old group's index is looked up after the buddies are updated. Groups named 好友 or 陌生人
        // keep their entry, others are removed, and no entry for newName is added here.
        int index = BBTMIDlet.instance.config.indexOfGroup(oldName);
        if (oldName.compareTo("好友") != 0 && oldName.compareTo("陌生人") != 0)
        {
            BBTMIDlet.instance.config.groups.removeElementAt(index);
        }
    }

    public void markRecordsRead(boolean collect)
    {
        // Clears the incoming mark on each marked buddy whose serviceKind matches the current list
        // and sends their ids 20 at a time; when collect is true it also passes those buddies to
        // addBlockedBuddies.
        int count = 0;
        Vector buddies = BBTMIDlet.instance.config.buddies;
        Vector vector = null;
        if (collect)
        {
            vector = new Vector();
        }
        String text = "";
        for (int i = 0; i < buddies.size(); i++)
        {
            Contact buddy = (Contact) buddies.elementAt(i);
            // The list on screen sets the kind: state 4 takes serviceKind 0, state 5 takes 1 and
            // state 6 takes 2; any other state matches no buddy.
            if (!buddy.isBareDomain() && buddy.incoming && ((state == 4 && buddy.serviceKind == 0) || (state == 5 && buddy.serviceKind == 1) || (state == 6 && buddy.serviceKind == 2)))
            {
                count++;
                buddy.incoming = false;
                text = text + BBTMIDlet.instance.config.connection.buddyId(buddy) + "#";
                if (count % 20 == 0 && text.length() > 0)
                {
                    BBTMIDlet.instance.config.connection.sendIdList(text);
                    text = "";
                }
                if (collect)
                {
                    vector.addElement(buddy);
                }
            }
        }
        if (text.length() > 0)
        {
            BBTMIDlet.instance.config.connection.sendIdList(text);
        }
        // With nothing marked, the selected buddy is used instead and openChatWith is called with
        // it.
        if (count == 0)
        {
            ((Contact) selectedItem).incoming = false;
            BBTMIDlet.instance.config.openChatWith(((Contact) selectedItem));
            if (collect)
            {
                vector.addElement(((Contact) selectedItem));
            }
        }
        // vector is only allocated when collect is true, which is why every use of it is guarded
        // by collect.
        if (collect)
        {
            BBTMIDlet.instance.config.addBlockedBuddies(vector);
        }
    }

    public void openSelectedContact()
    {
        // Only on the buddy-list states: FriendEntry rows and negative indices are ignored, and
        // the buddy the Integer points to goes to applyFilter, while selectedItem keeps the
        // Integer.
        if (state == 4 || state == 5 || state == 6)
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
            this.applyFilter(((Contact) BBTMIDlet.instance.config.buddies.elementAt(intValue)));
        }
    }

    public void openSelectedRemote()
    {
        if (state == 4 || state == 5 || state == 6)
        {
            // Only FriendEntry rows go on; for states 5 and 6 the matching presence value must
            // also be non-zero before the composer opens.
            selectedItem = displayItems.elementAt(pageStart + scrollOffset);
            if (!(selectedItem instanceof FriendEntry))
            {
                return;
            }

            if ((state == 5 && BBTMIDlet.instance.config.qqPresence == 0) || (state == 6 && BBTMIDlet.instance.config.msnPresence == 0))
            {
                BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", -2, AlertType.WARNING);
                return;
            }
            // One MessageComposer is created on first use and shared by openSelectedRemote,
            // openSendDialog and openActionMenu.
            if (BBTMIDlet.instance.friendForm == null)
            {
                BBTMIDlet.instance.friendForm = new MessageComposer();
            }
            BBTMIDlet.instance.friendForm.openForGroup(((FriendEntry) selectedItem).account, this);
        }
    }

    public void openSendDialog()
    {
        if (state == 4 || state == 5 || state == 6)
        {
            if ((state == 5 && BBTMIDlet.instance.config.qqPresence == 0) || (state == 6 && BBTMIDlet.instance.config.msnPresence == 0))
            {
                BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", -2, AlertType.WARNING);
                return;
            }
            // At least one row must be marked, as counted by countSelectedItems; the state is then
            // passed unchanged to openForTarget.
            if (countSelectedItems() == 0)
            {
                BBTMIDlet.instance.showAlert("请先标记发送对象!", 2000, AlertType.WARNING);
                return;
            }
            if (BBTMIDlet.instance.friendForm == null)
            {
                BBTMIDlet.instance.friendForm = new MessageComposer();
            }
            BBTMIDlet.instance.friendForm.openForTarget(state, this);
        }
    }

    public void downloadAndPlay()
    {
        AppInfo info = BBTMIDlet.instance.config.firstServiceLink();
        try
        {
            // For kind 2 items the device must report a MIME type for info.className through
            // getMimeType; if it reports none, a message is shown and no download starts.
            if (info.kind == 2 && BBTMIDlet.instance.getMimeType(info.className) == null)
            {
                showPlayMessage("您的手机无法播放这种格式的铃声！", (byte) 1);
                return;
            }
            showAlert("正在下载数据，请等待…");
            BBTMIDlet.instance.config.connection.startDownload(info, 1);
        }
        catch (Exception e)
        {
            // Any exception thrown in the block is only added to errorLog, so the caller never
            // sees it.
            errorLog.addElement("error:" + e.getMessage());
        }
    }

    public void openSelectedService()
    {
        int index = pageStart + scrollOffset;
        // Rows outside config.serviceLinks are ignored.
        if (index < 0 || index >= BBTMIDlet.instance.config.serviceLinks.size())
        {
            return;
        }
        loadServiceItem(((AppInfo) BBTMIDlet.instance.config.serviceLinks.elementAt(index)));
    }

    public void loadServiceItem(AppInfo service)
    {
        // Shows the waiting alert, sends the media selection, then records the service with
        // pushNavigation, in that order.
        showAlert("正在获取服务列表，请等待…");
        BBTMIDlet.instance.config.sendMediaSelect(service);
        BBTMIDlet.instance.config.pushNavigation(service);
    }

    public void addContactItem()
    {
        AppInfo info = BBTMIDlet.instance.config.firstServiceLink();
        // With no selectedFriend, friend-id input starts and nothing is sent; info is fetched
        // first but used only on the other path.
        if (selectedFriend == null)
        {
            startFriendIdInput();
            return;
        }
        BBTMIDlet.instance.config.sendMediaPlayed(selectedFriend, info);
        showContactInfo();
    }

    public void viewContactDetail()
    {
        Contact contact = getSelectedContact();
        if (contact == null)
        {
            return;
        }
        // A serviceKind 1 contact needs a non-zero qqPresence before details are requested.
        if (contact.serviceKind == 1 && BBTMIDlet.instance.config.qqPresence == 0)
        {
            BBTMIDlet.instance.showAlert("请先登录QQ！", 3000, AlertType.WARNING);
            return;
        }
        // serviceKind 2 contacts are not looked up: the current state is saved in menuCursor, and
        // a Buddy built from the contact's address and displayName is opened in the editor.
        if (contact.serviceKind == 2)
        {
            menuCursor = state;
            openContactEditor(new Buddy(contact.address, contact.displayName, null, null, null, null));
            return;
        }
        showAlert("正在获取详细资料，请等待…");
        BBTMIDlet.instance.config.connection.loadDetail(contact);
    }

    public void loginSelected()
    {
        int index = pageStart + scrollOffset;
        if (index < 0)
        {
            return;
        }

        Account room = (Account) BBTMIDlet.instance.config.conferences.elementAt(index);
        String aliasName = BBTMIDlet.instance.config.selfCard.getAlias();
        // The alias is cut to at most 16 characters, so room "r" with a 20-character alias gives
        // "r/" plus the alias's first 16 characters.
        String aliasSub = aliasName.substring(0, aliasName.length() > 16 ? 16 : aliasName.length());
        String fullName = room.name + "/" + aliasSub;
        // Rooms whose enabled is false are joined at once with a null password; otherwise
        // passwordInput is recreated empty and given to the editor along with fullName.
        if (!room.enabled)
        {
            enterChatRoom(fullName, null);
            return;
        }

        if (BBTMIDlet.instance.database == null)
        {
            BBTMIDlet.instance.database = new TextInputBox();
        }
        passwordInput = new StringBuffer();
        BBTMIDlet.instance.database.openForValue(fullName, passwordInput, "请输入登录密码", passwordInput.toString(), 8, 0);
    }

    public void enterChatRoom(String jid, String password)
    {
        // Sets currentConference before the join is sent, then raises the static
        // ImSession.renamePending flag.
        BBTMIDlet.instance.config.currentConference = new Jid(jid);
        showAlert("聊天室登录中,请等待…");
        BBTMIDlet.instance.config.connection.joinRoom(jid, password);
        ImSession.renamePending = true;
    }

    public void sendMessage()
    {
        String text = "";
        // An emoticon picked through lastIndex comes before the draft text; if the combined text
        // is empty, nothing is sent and the state is unchanged.
        if (lastIndex != -1)
        {
            text = text + Emoticons.emoticons[lastIndex];
        }
        text = text + draftText.toString();
        if (text.length() < 1)
        {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        // Three forms: with no resource, TY=1 is sent to the domain; with busy2, TY=2 is sent to
        // the full address with a time and stored by addRecentMessage; otherwise TY=1 goes to the
        // domain with TARGET set to the full address.
        if (currentChat.getResource().length() < 1)
        {
            buffer.append("&CMD=MSG&TO=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.getDomain()));
            buffer.append("&TY=1&TXT=");
            buffer.append(HeartbeatThread.urlEncode(text));
        }
        else if (busy2)
        {
            buffer.append("&CMD=MSG&TO=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.address));
            buffer.append("&TY=2&TXT=");
            buffer.append(HeartbeatThread.urlEncode(text));
            buffer.append("&TM=");
            buffer.append(BBTMIDlet.instance.getTimeString(false));
            BBTMIDlet.instance.config.addRecentMessage(buffer.toString());
        }
        else
        {
            buffer.append("&CMD=MSG&TO=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.getDomain()));
            buffer.append("&TY=1&TARGET=");
            buffer.append(HeartbeatThread.urlEncode(currentChat.address));
            buffer.append("&TXT=");
            buffer.append(HeartbeatThread.urlEncode(text));
        }
        // After sending, the view moves to the top of state 8 and draftText is set to null, so it
        // must be recreated before the next send.
        BBTMIDlet.instance.config.connection.sendIdList(buffer.toString());
        pageStart = 0;
        scrollOffset = 0;
        state = 8;
        draftText = null;
    }

    public void createChatRoom()
    {
        String roomName = emptyBuffer.toString().trim();
        String infoText = passwordInput.toString();
        // Empty names and names that formMain.checkValidText rejects return without any message.
        if (roomName.length() <= 0 || !BBTMIDlet.instance.formMain.checkValidText(roomName))
        {
            return;
        }
        // The name is lowercased and joined with config.lastRequester and the cut alias, so "Room"
        // becomes "room@" plus lastRequester, "/" and the alias's first 16 characters.
        roomName = roomName.toLowerCase();
        roomName = roomName + "@" + BBTMIDlet.instance.config.lastRequester;
        String aliasName = BBTMIDlet.instance.config.selfCard.getAlias();
        String aliasSub = aliasName.substring(0, aliasName.length() > 16 ? 16 : aliasName.length());
        String fullName = roomName + "/" + aliasSub;
        BBTMIDlet.instance.config.currentConference = new Jid(fullName);
        showAlert("聊天室建立中，请等待…");
        BBTMIDlet.instance.config.connection.sendRoomCreate(fullName, infoText);
        // The static passwordPending flag is raised after the create request is sent.
        ImSession.passwordPending = true;
    }

    public void openActionMenu()
    {
        Contact contact = null;
        // Only state 10 takes a contact from contactList and returns if the row is out of range;
        // in any other state the composer is opened with a null contact.
        if (state == 10)
        {
            int index = pageStart + scrollOffset;
            if (index < 0 || index >= BBTMIDlet.instance.config.contactList.size())
            {
                return;
            }
            contact = (Contact) BBTMIDlet.instance.config.contactList.elementAt(index);
        }
        if (BBTMIDlet.instance.friendForm == null)
        {
            BBTMIDlet.instance.friendForm = new MessageComposer();
        }
        BBTMIDlet.instance.friendForm.openForContact(contact, this);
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
        if (state == 4 || state == 5 || state == 6)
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
            contact = (Contact) BBTMIDlet.instance.config.buddies.elementAt(intValue);
        }
        else if (state == 10)
        {
            if (index >= BBTMIDlet.instance.config.contactList.size())
            {
                return null;
            }
            contact = (Contact) BBTMIDlet.instance.config.contactList.elementAt(index);
        }
        else if (state == 15)
        {
            if (index >= BBTMIDlet.instance.config.blockedBuddies.size())
            {
                return null;
            }
            contact = (Contact) BBTMIDlet.instance.config.blockedBuddies.elementAt(index);
        }
        else if (state == 9)
        {
            if (index >= BBTMIDlet.instance.config.invites.size())
            {
                return null;
            }
            // Invites are stored as Jid, so a new Contact is built from the Jid's name on every
            // call.
            contact = new Contact(((Jid) BBTMIDlet.instance.config.invites.elementAt(index)).name);
        }
        return contact;
    }

    public void actOnContact()
    {
        Contact contact = getSelectedContact();
        if (contact == null)
        {
            return;
        }
        // The row index is kept so that, on the blocked list (state 15), AddFriendForm is told
        // which entry it came from.
        int index = pageStart + scrollOffset;
        if (contact.serviceKind == 1 && BBTMIDlet.instance.config.qqPresence == 0)
        {
            BBTMIDlet.instance.showAlert("请先登录QQ！", 3000, AlertType.WARNING);
            return;
        }
        if (contact.serviceKind == 2 && BBTMIDlet.instance.config.msnPresence == 0)
        {
            BBTMIDlet.instance.showAlert("请先登录MSN！", 3000, AlertType.WARNING);
            return;
        }
        // rank comes from the matching entry in config.buddies and stays 0 if there is none; rank
        // 2 opens the move list, higher ranks do nothing, and 0 or 1 open AddFriendForm.
        short status = 0;
        int buddyIndex = BBTMIDlet.instance.config.indexOfBuddy(contact, BBTMIDlet.instance.config.buddies);
        if (buddyIndex >= 0)
        {
            status = ((Contact) BBTMIDlet.instance.config.buddies.elementAt(buddyIndex)).rank;
        }
        if (status > 1)
        {
            if (status == 2)
            {
                BBTMIDlet.instance.config.connection.openMoveList(contact);
                return;
            }
            return;
        }
        if (BBTMIDlet.instance.addFriendForm == null)
        {
            BBTMIDlet.instance.addFriendForm = new AddFriendForm();
        }
        if (state == 15)
        {
            BBTMIDlet.instance.addFriendForm.index = index;
        }
        BBTMIDlet.instance.addFriendForm.show(contact, this);
    }

    public void onProfileKey(int key)
    {
        // The right soft key goes back to menuCursor; the left one calls removeQqBuddy, drops
        // qqBuddyInput and returns to state 4.
        switch (key)
        {
        case -7:
            state = menuCursor;
            confirmPending = false;
            break;
        case -6:
            BBTMIDlet.instance.config.removeQqBuddy();
            qqBuddyInput = null;
            state = 4;
            resetInputState();
            confirmPending = false;
            break;
        }
    }

    public void onRemoteKey(int key)
    {
        // Same as onProfileKey, except that the left soft key calls removeBuddy and clears
        // friendInput.
        switch (key)
        {
        case -7:
            state = menuCursor;
            confirmPending = false;
            break;
        case -6:
            BBTMIDlet.instance.config.removeBuddy();
            friendInput = null;
            state = 4;
            resetInputState();
            confirmPending = false;
            break;
        }
    }

    public void onReturnKey(int key)
    {
        switch (key)
        {
        // state is restored before markRecordsRead because that method picks serviceKind from
        // state, so a menuCursor of 5 marks serviceKind 1 buddies as read.
        case -6:
            state = menuCursor;
            markRecordsRead(false);
            // falls through to close the dialog
        case -7:
            state = menuCursor;
            confirmPending = false;
            resetInputState();
            break;
        }
    }

}
