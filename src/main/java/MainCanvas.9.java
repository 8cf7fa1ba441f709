/*
 * Drives the key handling of a full-screen Nokia canvas for a messaging client, where each
 * handle…Key method maps key codes onto one screen's fields. They share a few fields: state (the
 * screen now shown), menuCursor (the screen to go back to), confirmPending (whether a popup menu
 * is open) and focusIndex2 (the focused form row). Paged lists use pageStart and scrollOffset, and
 * scrolled views use cursorX and the image offsets. Most exits set state and then call
 * rebuildDisplayList, so the shown list always matches the new screen. Text entry goes through
 * BBTMIDlet.instance.database.open, which receives the StringBuffer to edit, and account work goes
 * to BBTMIDlet.instance.config, with the result saved through registry.saveSettings.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
    private static final short MARGIN = 6;
    private static final short STATE_BLACKLIST = 18;

    private static final short SCREEN_GROUPS = 31;

    public static final short SCREEN_HELP = 37;

    public static final short STATE_MARK_ALL = 38;

    /**
     * First visible row of errorLog in the scrolled views; every scroll handler clamps it to the
     * range 0 to errorLog.size() - 5.
     */
    public short cursorX = 0;
    /**
     * Pan offsets into backgroundImage2, moved 10 pixels per key and clamped to the image size
     * minus panelWidth or panelHeight.
     */
    public short imageOffsetX = 0;
    public short imageOffsetY = 0;
    public short imageX = 16;
    /**
     * Viewport size used only by the clamps in the image handlers, so that panning stops with the
     * image edge at the panel edge.
     */
    public short panelWidth = 144;
    public short panelHeight = 142;
    public Image backgroundImage2;
    public Displayable previousDisplayable;
    /**
     * Screen code restored by the cancel paths of the confirmation, popup and return handlers.
     */
    public short menuCursor = 0;
    /**
     * Current screen code; the handlers here switch it to 4 (the main list), 8 (after a draft) or
     * 1 (login and register exits), or back to menuCursor.
     */
    public short state = 0;
    private static final short STATE_SETTINGS = 16;

    /**
     * Focused row on the form screens; up and down move it, and select acts on the row it points
     * at.
     */
    public short focusIndex2 = 0;
    public boolean busy = false;
    /**
     * The selected list entry is pageStart + scrollOffset; digit keys move pageStart by pageSize,
     * and up/down move scrollOffset.
     */
    public int pageSize;
    public int listTop = 35;
    public int scrollOffset = 0;
    public int pageStart = 0;
    private static final short AVATAR_SPACING = 28;
    public int iconX = 20;
    /**
     * Selected entry in the popup menu held in itemCache; the digit keys '1' to '9' set it
     * directly.
     */
    public int focusIndex = 0;
    public int iconMargin = 18;
    /**
     * Popup menu entries (itemCache) and open submenu entries (iconCache); setting them to null is
     * how the popup and submenu are closed.
     */
    public Hashtable itemCache;
    public Hashtable iconCache;
    /**
     * Popup entry that focus returns to when a submenu is closed with the left key.
     */
    public int highlightIndex = 0;
    /**
     * While true, handleMainKey and handleOptionKey send every key to handleCommonKey instead of
     * the list underneath.
     */
    public boolean confirmPending = false;
    public TreeNode chatForm;
    public TreeNode cancelItem;
    public TreeNode groupItem;
    public TreeNode chooseItem;
    public TreeNode emojiForm;
    public TreeNode blacklistPanel;
    public TreeNode aboutPanel;
    public TreeNode currentGroup;
    public TreeNode chatSession;
    public String pendingText;
    public String statusText;
    public Font font;
    public Image backgroundImage;
    public StringBuffer accountInput;
    public StringBuffer inputBuffer;
    public boolean hasUnread;

    public boolean chatEnabled;

    public boolean needsRedraw;
    public boolean hasFocus;

    public boolean messageSound;
    public boolean autoUpdateTheme;
    public boolean autoReply;
    /**
     * Settings choice 0, 1 or 2, set to the index of the settings row (0 to 2) that was selected.
     */
    public int permissionMode;
    public StringBuffer contentText;
    public StringBuffer detailBuffer;
    /**
     * Toggles between 0 and 1 on the register form.
     */
    public short sexCode;
    public StringBuffer age3;
    public StringBuffer regionText;
    public StringBuffer contactText;
    /**
     * Lines shown by the scrolled views; set to null when those views are left, which also turns
     * off the cursorX clamp.
     */
    public Vector errorLog = new Vector();
    public String menuLabel = "菜单";
    public ViewState viewState;
    public int chatIndex = 0;
    public StringBuffer groupNameBuffer;
    public boolean isNewGroup = false;
    public short groupIndex = 0;
    public String currentGroup2 = null;
    public boolean autoLogin;

    /**
     * On the QQ forms this buffer holds the QQ number and newAccountBuffer holds the password; on
     * the MSN forms friendInput holds the account and msnBuffer holds the password.
     */
    public StringBuffer passwordInput;
    public StringBuffer newAccountBuffer;
    public StringBuffer friendInput;
    public StringBuffer msnBuffer;
    public StringBuffer draftText;
    public boolean busy2 = false;
    public short lastIndex = -1;
    public long lastTickTime = 0;
    /**
     * Confirmation for logout. Cancel returns to menuCursor, and confirm shows progress and runs
     * LogoutTask on a new Timer 300 ms later, so this key event returns while the progress screen
     * is up.
     */
    public void handleLogoutKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                state = menuCursor;
                rebuildDisplayList();
                break;
            case -6:
                confirmPending = false;
                showProgress("注销中，请等待…");
                LogoutTask task = new LogoutTask(this);
                new Timer().schedule(task, 300);
                break;
        }
    }

    /**
     * Confirmation for marking records read. Confirm calls markRecordsRead(true) and then leaves
     * the same way cancel does.
     */
    public void markRecordsReadKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                state = menuCursor;
                rebuildDisplayList();
                break;
            case -6:
                state = menuCursor;
                markRecordsRead(true);
                confirmPending = false;
                state = menuCursor;
                rebuildDisplayList();
                break;
        }
    }

    /**
     * Either key clears currentGroup2. On confirm, sendGroupPage runs before it is cleared.
     */
    public void handleGroupPageKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                currentGroup2 = null;
                state = menuCursor;
                rebuildDisplayList();
                break;
            case -6:
                sendGroupPage();
                confirmPending = false;
                currentGroup2 = null;
                state = menuCursor;
                rebuildDisplayList();
                break;
        }
    }

    /**
     * Unlike cancel, which goes back to menuCursor, a confirmed commitGroupChange lands on screen
     * 4.
     */
    public void handleGroupEditKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                state = menuCursor;
                rebuildDisplayList();
                break;
            case -6:
                commitGroupChange();
                confirmPending = false;
                state = (short)4;
                rebuildDisplayList();
                break;
        }
    }

    /**
     * QQ bind form with rows 0 (QQ number), 1 (password) and 2 (auto-login toggle). Cancel sets
     * both buffers to null, so they must be created again before this screen takes a select key,
     * because select calls toString on them.
     */
    public void handleQqLoginKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                passwordInput = null;
                newAccountBuffer = null;
                break;
            case -6:
                bindQqAccount();
                break;
            case -5:

                switch (focusIndex2) {
                    case 0:
                        // The buffer is passed so that the edited text lands directly in
                        // passwordInput.
                        BBTMIDlet.instance.database.open(this.passwordInput, "请输入QQ号", passwordInput.toString(), 10, 2);
                        break;
                    case 1:
                        BBTMIDlet.instance.database.open(this.newAccountBuffer, "请输入QQ密码", newAccountBuffer.toString(), 16, 0);
                        break;
                    case 2:
                        autoLogin = !autoLogin;
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * One-field form for the QQ number of a contact to add; it shares passwordInput and its cancel
     * clean-up with the bind form.
     */
    public void handleAddQqKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                passwordInput = null;
                newAccountBuffer = null;
                break;
            case -6:
                sendAddQqRequest();
                break;
            case -5:
                BBTMIDlet.instance.database.open(this.passwordInput, "请输入对方QQ号", passwordInput.toString(), 10, 2);
                break;
        }
    }


    /**
     * Blank input (after trim) does nothing and shows no alert. Otherwise the contact id is the
     * number, "@" and qqAccount; for example "12345" becomes "12345@" followed by qqAccount. Only
     * on success does it go back to screen 4 and drop the buffer.
     */
    public void sendAddQqRequest() {
        String content = passwordInput.toString().trim();
        if (content.length() > 0) {
            BBTMIDlet.instance.config.connection.subscribeOnly(new Contact(content + "@" + BBTMIDlet.instance.config.qqAccount));
            BBTMIDlet.instance.showAlert("请求已发送!", 2000, AlertType.INFO);
            state = (short) 4;
            rebuildDisplayList();
            passwordInput = null;
        }
    }

    /**
     * The account is trimmed but the password is not, so a password of spaces counts as filled in.
     * The progress screen is shown before the request goes out.
     */
    public void bindQqAccount() {
        String account = passwordInput.toString().trim();
        String password = newAccountBuffer.toString();

        if (account.length() == 0 || password.length() == 0) {
            BBTMIDlet.instance.showAlert("输入信息不完整！", 3000, AlertType.WARNING);
            return;
        }
        showProgress("QQ绑定中,请等待…");
        BBTMIDlet.instance.config.sendQqNotice(account, password);
        // Every slot is read back from the registry except the seventh, which takes autoLogin. The
        // MSN handlers instead put autoLogin in the sixth slot and keep the seventh from
        // getCompactMode, so the QQ and MSN flags use separate positions. The save happens as soon
        // as the request is sent.
        BBTMIDlet.instance.registry.saveSettings(
                BBTMIDlet.instance.registry.getFontSize(),
                BBTMIDlet.instance.registry.getSoundEnabled(),
                BBTMIDlet.instance.registry.getHideStatus(),
                BBTMIDlet.instance.registry.getShowTimestamps(),
                BBTMIDlet.instance.registry.getAutoLogin(),
                BBTMIDlet.instance.registry.getVibrateEnabled(),
                autoLogin,
                BBTMIDlet.instance.registry.getShowAvatars(),
                BBTMIDlet.instance.registry.getConfirmBeforeSend(),
                BBTMIDlet.instance.registry.getFullScreen(),
                BBTMIDlet.instance.registry.getThemeName()
        );
    }

    /**
     * Screen for an already bound QQ account, where select toggles autoLogin. Cancel both leaves
     * and saves the toggled flag to the seventh slot, so the toggle lasts even without unbinding.
     */
    public void handleUnbindQqKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                passwordInput = null;
                newAccountBuffer = null;
                BBTMIDlet.instance.registry.saveSettings(
                        BBTMIDlet.instance.registry.getFontSize(),
                        BBTMIDlet.instance.registry.getSoundEnabled(),
                        BBTMIDlet.instance.registry.getHideStatus(),
                        BBTMIDlet.instance.registry.getShowTimestamps(),
                        BBTMIDlet.instance.registry.getAutoLogin(),
                        BBTMIDlet.instance.registry.getVibrateEnabled(),
                        autoLogin,
                        BBTMIDlet.instance.registry.getShowAvatars(),
                        BBTMIDlet.instance.registry.getConfirmBeforeSend(),
                        BBTMIDlet.instance.registry.getFullScreen(),
                        BBTMIDlet.instance.registry.getThemeName()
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
    public void handleUnbindMsnKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                friendInput = null;
                msnBuffer = null;
                BBTMIDlet.instance.registry.saveSettings(
                        BBTMIDlet.instance.registry.getFontSize(),
                        BBTMIDlet.instance.registry.getSoundEnabled(),
                        BBTMIDlet.instance.registry.getHideStatus(),
                        BBTMIDlet.instance.registry.getShowTimestamps(),
                        BBTMIDlet.instance.registry.getAutoLogin(),
                        autoLogin,
                        BBTMIDlet.instance.registry.getCompactMode(),
                        BBTMIDlet.instance.registry.getShowAvatars(),
                        BBTMIDlet.instance.registry.getConfirmBeforeSend(),
                        BBTMIDlet.instance.registry.getFullScreen(),
                        BBTMIDlet.instance.registry.getThemeName()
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
     * mirrors the QQ form but clears friendInput and msnBuffer.
     */
    public void handleMsnLoginKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                friendInput = null;
                msnBuffer = null;
                break;
            case -6:
                bindMsnAccount();
                break;
            case -5:
                switch (focusIndex2) {
                    case 0:
                        BBTMIDlet.instance.database.open(this.friendInput, "请输入MSN帐号", friendInput.toString(), 64, 1);
                        break;
                    case 1:
                        BBTMIDlet.instance.database.open(this.msnBuffer, "请输入MSN密码", msnBuffer.toString(), 16, 0);
                        break;
                    case 2:
                        autoLogin = !autoLogin;
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * One-field form for the MSN account of a contact to add, sharing friendInput with the bind
     * form.
     */
    public void handleAddMsnKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                friendInput = null;
                msnBuffer = null;
                break;
            case -6:
                sendMsnFriendRequest();
                break;
            case -5:
                BBTMIDlet.instance.database.open(this.friendInput, "请输入对方MSN帐号", friendInput.toString(), 64, 1);
                break;
        }
    }

    public void sendMsnFriendRequest() {
        String baseMsn1 = friendInput.toString().trim();
        if (baseMsn1.length() > 0) {
            // '@' in the MSN address is escaped as '%' before the gateway suffix is appended
            StringBuffer baseMsn2 = new StringBuffer();
            char[] baseMsnChars = baseMsn1.toCharArray();
            for (int h = 0; h < baseMsnChars.length; h++) {
                if (baseMsnChars[h] == '@') {
                    baseMsn2.append('%');
                    continue;
                }

                baseMsn2.append(baseMsnChars[h]);
            }
            // Each input character adds exactly one character, so this length equals that of the
            // non-empty trimmed input.
            if (baseMsn2.length() > 0) {
                baseMsn2.append("@" + BBTMIDlet.instance.config.msnAccount);
                BBTMIDlet.instance.config.connection.subscribeMsn(new Contact(baseMsn2.toString()));
                BBTMIDlet.instance.showAlert("请求已发送!", 2000, AlertType.INFO);
                state = (short) 4;
                rebuildDisplayList();
                friendInput = null;
            }
        }
    }

    public void bindMsnAccount() {
        String account = friendInput.toString().trim();
        String password = msnBuffer.toString();

        if (account.length() < 5 || password.length() == 0) {
            BBTMIDlet.instance.showAlert("输入信息不完整！", 3000, AlertType.WARNING);
            return;
        }
        showProgress("MSN绑定中,请等待…");
        BBTMIDlet.instance.config.sendBuddyUpdate(account, password);
        BBTMIDlet.instance.registry.saveSettings(
                BBTMIDlet.instance.registry.getFontSize(),
                BBTMIDlet.instance.registry.getSoundEnabled(),
                BBTMIDlet.instance.registry.getHideStatus(),
                BBTMIDlet.instance.registry.getShowTimestamps(),
                BBTMIDlet.instance.registry.getAutoLogin(),
                autoLogin,
                BBTMIDlet.instance.registry.getCompactMode(),
                BBTMIDlet.instance.registry.getShowAvatars(),
                BBTMIDlet.instance.registry.getConfirmBeforeSend(),
                BBTMIDlet.instance.registry.getFullScreen(),
                BBTMIDlet.instance.registry.getThemeName()
        );
    }

    /**
     * Settings form. Rows 0 to 2 pick permissionMode, rows 3 to 6 toggle flags, and row 7 edits
     * the auto-reply text. Only confirm calls applySettings; cancel leaves with the changed fields
     * unapplied.
     */
    public void handleSettingsKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                break;
            case -6:
                // 确定
                applySettings();
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
                rebuildDisplayList();
                break;
            case -5:
                // 更新 permissionMode、hasFocus、messageSound、autoUpdateTheme、autoReply
                switch (focusIndex2) {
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
                        hasFocus = !hasFocus;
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
                        BBTMIDlet.instance.database.open(contentText, "请输入自动回复内容", contentText.toString(), 50, 0);
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * Cancel goes to screen 8 without calling rebuildDisplayList, and it drops draftText, so the
     * buffer must be recreated before the draft screen is used again.
     */
    public void handleDraftKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                draftText = null;
                state = 8;
                break;
            case -6:
                // 发送

                sendMessage();
                break;
            case -5:
                switch (focusIndex2) {
                    case 0:
                        BBTMIDlet.instance.database.open(draftText, "内容", draftText.toString(), 50, 0);
                        break;
                    case 1:
                        // 切换模式

                        busy2 = !busy2;
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * Move-contact form with rows 0 (existing group), 1 (group picker changed with left and
     * right), 2 (new group) and 3 (new group name). Confirm needs a non-empty name accepted by
     * checkValidText only when isNewGroup is set.
     */
    public void handleGroupMoveKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                scrollOffset = 0;
                state = (short) 4;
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
                if (focusIndex2 == 1) {
                    groupIndex--;
                    if (groupIndex < 0) {
                        groupIndex = (short) (BBTMIDlet.instance.config.groups.size() - 1);
                    }
                    String t = ((FriendEntry) BBTMIDlet.instance.config.groups.elementAt(groupIndex)).account;
                    if (t.compareTo("陌生人") == 0 || t.compareTo("QQ") == 0 || t.compareTo("MSN") == 0) {
                        handleGroupMoveKey(-3);
                    }
                }
                break;
            case -4:
                // 右键：下一个分组，跳过陌生人、QQ、MSN 这些固定分组
                if (focusIndex2 == 1) {
                    groupIndex++;
                    if (groupIndex > BBTMIDlet.instance.config.groups.size() - 1) {
                        groupIndex = 0;
                    }
                    String g = ((FriendEntry) BBTMIDlet.instance.config.groups.elementAt(groupIndex)).account;
                    if (g.compareTo("陌生人") == 0 || g.compareTo("QQ") == 0 || g.compareTo("MSN") == 0) {
                        handleGroupMoveKey(-4);
                    }
                }
                break;
            case -5:
                // 选择所选项
                switch (focusIndex2) {
                    case 0:
                        isNewGroup = false;
                        break;
                    case 2:
                        isNewGroup = true;
                        break;
                    case 3:
                        BBTMIDlet.instance.database.open(groupNameBuffer, "请输入新组名称", groupNameBuffer.toString(), 10, 0);
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * Login form with rows 0 (account), 1 (password) and 2 to 4 (three toggles). Confirm resets
     * focus to the first row before login runs, and cancel goes to screen 1 without rebuilding the
     * list.
     */
    public void handleLoginFormKey(int arg0) {
        switch (arg0) {
            case -7:
                state = 1;
                focusIndex2 = 0;
                break;
            case -6:
                focusIndex2 = 0;
                login();
                break;
            case -5:
                switch (focusIndex2) {
                    case 0:
                        // 账号输入框
                        BBTMIDlet.instance.database.open(accountInput, "请输入邦邦号", accountInput.toString(), 20, 2);
                        break;
                    case 1:
                        // 密码输入框
                        BBTMIDlet.instance.database.open(inputBuffer, "请输入密码", inputBuffer.toString(), 30, 65536);
                        break;
                    case 2:
                        hasUnread = !hasUnread;
                        break;
                    case 3:
                        chatEnabled = !chatEnabled;
                        break;
                    case 4:
                        needsRedraw = !needsRedraw;
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * Register form. Cancel returns to screen 1 with row 1 focused and sets all four text buffers
     * to null.
     */
    public void handleRegisterKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                focusIndex2 = 1;
                state = 1;
                detailBuffer = null;
                age3 = null;
                regionText = null;
                contactText = null;
                break;
            case -6:
                // 注册
                register();
                break;
            case -5:
                switch (focusIndex2) {
                    case 0:
                        BBTMIDlet.instance.database.open(detailBuffer, "请输入昵称", detailBuffer.toString(), 12, 0);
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
                        BBTMIDlet.instance.database.open(age3, "请输入年龄", age3.toString(), 3, 2);
                        break;
                    case 3:
                        // The region list is created once with the regionText buffer of that
                        // moment. Later visits reuse the same list even after cancel has replaced
                        // regionText.
                        if (BBTMIDlet.instance.friendList == null) {
                            BBTMIDlet.instance.friendList = new RegionList(regionText);
                        }
                        BBTMIDlet.display.setCurrent(BBTMIDlet.instance.friendList);
                        break;
                    case 4:
                        BBTMIDlet.instance.database.open(contactText, "请输入手机号码", contactText.toString(), 15, 3);
                        break;
                }
                break;
            case -2:
                focusIndex2++;
                break;
            case -1:
                focusIndex2--;
                break;
        }
    }

    /**
     * Only the cancel key acts. The session is reset only when config exists, and then goHome
     * runs.
     */
    public void handleHomeKey(int arg0) {
        if (arg0 == -7) {
            if (BBTMIDlet.instance.config != null) {
                BBTMIDlet.instance.config.resetSession();
            }
            goHome();
        }
    }

    /**
     * Goes back to menuCursor, shows the saved previousDisplayable and drops the log lines.
     */
    public void handleReturnKey(int arg0) {
        if (arg0 == -7) {
            state = menuCursor;
            rebuildDisplayList();
            BBTMIDlet.display.setCurrent(previousDisplayable);
            errorLog = null;
        }
    }

    /**
     * Popup menu keys. Confirm and select run the focused entry, cancel closes the popup, left
     * closes a submenu, right opens one, and digits pick an entry by number.
     */
    public void handleCommonKey(int arg0) {
        switch (arg0) {
            case -6:
            case -5:
                dispatchCommand();
                break;
            case -7:
                confirmPending = false;
                iconCache = null;
                itemCache = null;
                break;
            case -2:
                focusIndex++;
                break;
            case -1:
                focusIndex--;
                break;
            case -3:
                // 左键：关闭子菜单，回到上级菜单
                if (iconCache != null) {
                    int k = highlightIndex;
                    iconCache = null;
                    if (state == 7) {
                        refreshDetail();
                    } else if (state == 8) {
                        refreshLinks();
                    } else {
                        refreshItems();
                    }
                    focusIndex = k;
                }
                break;
            case -4:
                // 右键：展开子菜单
                TreeNode node = getSelectedItem();
                if (node != null && node.expanded) {
                    handleCommonKey(-5);
                }
                break;
            default:
                // 直接选择序号 '1'–'9'
                if (arg0 > 48 && arg0 <= 57 && arg0 - 49 < itemCache.size()) {
                    focusIndex = arg0 - 49;
                    dispatchCommand();
                }
                break;
        }
    }

    /**
     * Contact list keys. While the popup is open, everything goes to handleCommonKey. Confirm
     * opens the popup, and cancel clears the contacts and returns to screen 4.
     */
    public void handleMainKey(int arg0) {
        if (confirmPending) {
            handleCommonKey(arg0);
            return;
        } else if (arg0 == -6) {
            // confirmPending is false whenever this branch is reached, so the toggle sets it true
            // and loads the popup entries.
            confirmPending = !confirmPending;
            if (confirmPending) {
                loadDetailItems();
            } else {
                itemCache = null;
                iconCache = null;
            }
            return;
        } else if (arg0 == -7 && !confirmPending) {
            confirmPending = false;
            BBTMIDlet.instance.config.clearContacts();
            scrollOffset = 0;
            state = (short) 4;
            rebuildDisplayList();
            return;
        }
        getGameAction(arg0);
        switch (arg0) {
            case -2:
                // 下
                int d = 0;
                int size = BBTMIDlet.instance.config.contactList.size();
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
            case 35:
                // #：切换
                busy = !busy;
                break;
            case 55:
                // 7：下一页
                pageStart = pageStart + pageSize;
                break;
            case 49:
                // 1：上一页
                pageStart = pageStart - pageSize;
                break;
            case 51:
                // 3：回到开头
                scrollOffset = 0;
                pageStart = 0;
                break;
            case 57:
                // 9：跳到末页
                pageStart = BBTMIDlet.instance.config.contactList.size() - pageSize;
                scrollOffset = pageSize - 1;
                break;
        }
    }

    /**
     * Service link list with the same paging as the contact list. Cancel goes back through
     * popNavigation, while confirm clears the links, returns to screen 4 and drops pendingText.
     */
    public void handleServiceListKey(int arg0) {
        if (arg0 == -7) {
            BBTMIDlet.instance.config.popNavigation();
            return;
        } else if (arg0 == -6) {
            confirmPending = false;
            BBTMIDlet.instance.config.clearLinks();
            scrollOffset = 0;
            state = (short) 4;
            rebuildDisplayList();
            pendingText = null;
            return;
        }
        getGameAction(arg0);
        // Every key that reaches the switch resets chatIndex to 0, including keys the switch
        // ignores.
        chatIndex = 0;
        switch (arg0) {
            case -5:
                // 中键：打开所选项
                openSelectedService();
                break;
            case -2:
                // 下
                int dn = 0;
                int size = BBTMIDlet.instance.config.serviceLinks.size();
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
            case 55:
                // 7：下一页
                pageStart = pageStart + pageSize;
                break;
            case 49:
                // 1：上一页
                pageStart = pageStart - pageSize;
                break;
            case 57:
                // 9：跳到末页
                pageStart = BBTMIDlet.instance.config.serviceLinks.size() - pageSize;
                scrollOffset = pageSize - 1;
                break;
            case 51:
                // 3：回到开头
                scrollOffset = 0;
                pageStart = 0;
                break;
        }
    }

    /**
     * Text view of errorLog. Both soft keys first release the config player; cancel sets errorLog
     * to null before showContactInfo, so the clamp below is skipped.
     */
    public void handleContactListKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                BBTMIDlet.instance.config.releasePlayer();
                errorLog = null;
                showContactInfo();
                break;
            case -6:
                BBTMIDlet.instance.config.releasePlayer();
                confirmPending = false;
                addContactItem();
                break;
            case -2:
                // 向下滚动
                cursorX++;
                break;
            case -1:
                // 向上滚动
                cursorX--;
                break;
        }
        if (errorLog != null) {
            // The upper clamp runs before the lower one, so with fewer than 5 lines the negative
            // limit is raised to 0; for example, 3 lines give -2 and then 0.
            if (cursorX >= errorLog.size() - 5) {
                cursorX = (short) (errorLog.size() - 5);
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
        }
    }

    /**
     * Pans backgroundImage2 by 10 pixels per arrow key. Up and down also move cursorX, so a log
     * shown with the image scrolls along with it.
     */
    public void handleImageKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                errorLog = null;
                showContactInfo();
                backgroundImage2 = null;
                break;
            case -6:
                confirmPending = false;
                addContactItem();
                backgroundImage2 = null;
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
                cursorX++;
                imageOffsetY = (short) (imageOffsetY + 10);
                break;
            case -1:
                // 向上滚动
                cursorX--;
                imageOffsetY = (short) (imageOffsetY - 10);
                break;
            default:
                break;
        }
        if (errorLog != null) {
            if (cursorX >= errorLog.size() - 5) {
                cursorX = (short) (errorLog.size() - 5);
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
        }
        if (backgroundImage2 != null) {
            // The maximum offset is the image size minus the panel; for example, a 200-pixel-wide
            // image in a 144-pixel panel stops at 56, so 50 + 10 becomes 56. An image smaller than
            // the panel gives a negative limit, which the next check raises to 0.
            if (imageOffsetX >= backgroundImage2.getWidth() - panelWidth) {
                imageOffsetX = (short) (backgroundImage2.getWidth() - panelWidth);
            }
            if (imageOffsetX <= 0) {
                imageOffsetX = 0;
            }
            if (imageOffsetY >= backgroundImage2.getHeight() - panelHeight) {
                imageOffsetY = (short) (backgroundImage2.getHeight() - panelHeight);
            }
            if (imageOffsetY <= 0) {
                imageOffsetY = 0;
            }
        }
    }

    /**
     * Same panning as handleImageKey, but confirm does nothing here. Cancel returns to menuCursor,
     * shows previousDisplayable and drops both the image and the log.
     */
    public void handleImageExitKey(int arg0) {
        switch (arg0) {
            case -7:
                confirmPending = false;
                state = menuCursor;
                rebuildDisplayList();
                BBTMIDlet.display.setCurrent(previousDisplayable);
                backgroundImage2 = null;
                errorLog = null;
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
                cursorX++;
                imageOffsetY = (short) (imageOffsetY + 10);
                break;
            case -1:
                // 向上滚动
                cursorX--;
                imageOffsetY = (short) (imageOffsetY - 10);
                break;
            default:
                break;
        }
        if (errorLog != null) {
            if (cursorX >= errorLog.size() - 5) {
                cursorX = (short) (errorLog.size() - 5);
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
        }
        if (backgroundImage2 != null) {
            if (imageOffsetX >= backgroundImage2.getWidth() - panelWidth) {
                imageOffsetX = (short) (backgroundImage2.getWidth() - panelWidth);
            }
            if (imageOffsetX <= 0) {
                imageOffsetX = 0;
            }
            if (imageOffsetY >= backgroundImage2.getHeight() - panelHeight) {
                imageOffsetY = (short) (backgroundImage2.getHeight() - panelHeight);
            }
            if (imageOffsetY <= 0) {
                imageOffsetY = 0;
            }
        }
    }

    /**
     * Works like handleMainKey, except that confirm loads the option entries, cancel goes back
     * through popNavigation, and up and down scroll errorLog with the same clamp.
     */
    public void handleOptionKey(int arg0) {
        if (confirmPending) {
            handleCommonKey(arg0);
            return;
        } else if (arg0 == -6) {
            confirmPending = !confirmPending;
            if (confirmPending) {
                loadOptionItems();
            } else {
                itemCache = null;
                iconCache = null;
            }
            return;
        } else if (arg0 == -7 && !confirmPending) {
            confirmPending = false;
            BBTMIDlet.instance.config.popNavigation();
            return;
        }
        switch (arg0) {
            case -2:
                // 向下滚动
                cursorX++;
                break;
            case -1:
                // 向上滚动
                cursorX--;
                break;
            default:
                break;
        }
        if (errorLog != null) {
            if (cursorX >= errorLog.size() - 5) {
                cursorX = (short) (errorLog.size() - 5);
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
        }
    }
}
