/*
 * Holds all per-login state of the messaging client and turns server replies into changes of that
 * state. handleLoginResult starts the flow: on success it calls startSession, which builds the
 * NetClient and HeartbeatThread. Server replies then arrive as query strings in
 * handleServerCommand, which dispatches on CMD to parsers and updaters for the buddy list, groups,
 * conference members, notices and the chat log. The Vectors are shared with MainCanvas, which
 * rebuilds its display from them, so most mutators of buddies, chatLog or conferenceMembers lock this
 * session. Static flags such as sessionReady, loggedIn and conferenceMode carry login and
 * conference state across calls, and resetSession returns everything to its initial values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//当用户登录一个域的时候，所有的数据都与此联系！
public class ImSession implements ImListener {

  /**
   * Group label that mergeBuddies gives to contacts of subscription 2 or 3, and that rebuildGroups
   * always keeps first in groups.
   */
  public static final String friendGroupLabel = "\u597d\u53cb"; // 好友

  /**
   * Group label that mergeBuddies gives to contacts of subscription 0 or 1, and that rebuildGroups
   * always keeps last in groups.
   */
  public static final String strangerGroupLabel = "\u964c\u751f\u4eba"; // 陌生人

  // 刷新显示列表
  public void refreshScreen() {
    // Delegates to MainCanvas, so the display is rebuilt from the current Vectors of this session.
    if (refreshNeeded) {
      canvas.rebuildDisplayList();
    }
  }

  // 好友请求处理方式
  public int friendRequestMode;

  // 重置会话时保存聊天记录
  public boolean saveHistory;

  /**
   * Loaded by loadSettings from getMessageSound and passed back by saveSettings.
   */
  public boolean soundOn;

  /**
   * Loaded from getAutoUpdateTheme; when false, handleLoginResult starts the session at once
   * even for reply code '2'.
   */
  public boolean autoUpdateTheme;

  // 自动回复开关
  public boolean autoReply;

  // 自动回复内容
  public String autoReplyText;

  // 聊天室消息集合
  public Vector conferenceMessages;

  // 聊天室成员集合
  public Vector conferenceMembers;

  // 聊天室集合
  public Vector conferences;

  // 聊天日志
  public Vector chatLog;

  // 系统消息与好友请求集合
  public Vector pendingNotices;

  // 所有好友
  public Vector buddies;

  // 好友分组
  public Vector groups;

  /**
   * Set by parseContactList from its type argument.
   */
  public int searchType = 0;

  // 查询字符串
  public String searchQuery = null;

  // 当前在线状态
  public short presenceStatus = 1;

  // 已找到登录服务器
  public static boolean sessionReady = false;

  /**
   * Static. handleConferencePresence treats it as a pending conference join, which the next reply
   * either completes or fails, clearing it in both cases.
   */
  public static boolean joinPending = false;

  /**
   * Static. Same role as joinPending for a room that createChatRoom asked to open; a TY 3 reply
   * clears it and shows the error.
   */
  public static boolean createPending = false;

  // 用户已经处在聊天室的模式下
  public static boolean conferenceMode = false;

  // 聊天日志可容纳的消息最大数目
  public static final int maxChatLog = 200;

  // 聊天室消息最大数目
  public static final int maxConferenceMessages = 15;

  // 是否接收陌生人消息
  public boolean acceptStrangers = false;

  // 是否接收自己所在的其他群组的消息
  public boolean acceptGroupMsgs = true;

  /**
   * Set by mergeBuddies when an entry passes isMsnAccount, and cleared when that entry is removed
   * in removeBuddyEntry.
   */
  public boolean msnBound = false;

  /**
   * Mirrors the presence of the msnAccount entry after each presence update.
   */
  public short msnPresence = 0;

  public boolean qqPending = false;

  public boolean lockedSession = false;

  /**
   * Set by mergeBuddies for an entry passing isQqAccount, and cleared by removeBuddyEntry.
   */
  public boolean qqBound = false;

  /**
   * presence of the qqAccount entry, or 4 for the first online update while qqInvisiblePending
   * is set.
   */
  public short qqPresence = 0;

  public boolean searchActive = false;

  public boolean rosterSynced = false;

  /**
   * Set when the final login step sends presence type 2 to qqAccount; the next online update for
   * that account then records qqPresence as 4 and clears this flag.
   */
  public boolean qqInvisiblePending = false;

  /**
   * Set once a LIST reply arrives after login; together with sessionReady and loggedIn it triggers
   * the one-time finishing step in handleServerCommand.
   */
  public boolean listReceived = false;

  // 搜索到的所有条目
  public Vector contactList;

  /**
   * Static; set by the first successful LOGIN reply, so a repeated success does not recreate
   * selfCard.
   */
  public static boolean loggedIn = false;

  /**
   * Filled by parseServiceLinks; null until the first reply and again after clearLinks or
   * resetSession.
   */
  public Vector serviceLinks;

  /**
   * Account name used for login, as the key for per-user storage, and to recognise this
   * user's own VCARD.
   */
  public String userId;

  // 当前用户的密码
  public String password;

  // 用户会话域
  public String domain;

  // HTTP连接器
  public NetClient connection;

  /**
   * At most one Player is held; playMedia releases the old one before it creates another.
   */
  public Player player;

  /**
   * Created by startSession after login is queued, and stopped by resetSession.
   */
  public HeartbeatThread heartbeat;

  // 服务地址前缀
  public String serviceUrlPrefix;

  // 当前所在聊天室中自己的身份
  public Jid currentConference;

  // 自身这张卡片
  public Buddy selfCard;

  // 导航集合
  public Vector navHistory;

  // 已收到自己的名片
  public boolean selfCardUpdated = false;

  // 界面
  public MainCanvas canvas;

  /**
   * Contacts whose messages and subscription requests are dropped; saved through the store
   * after every change.
   */
  public Vector blockedBuddies;

  /**
   * Set from the FROM field of a GETQQ reply and passed to setQq by sendQqBinding.
   */
  public String qqGateway;

  /**
   * startSession resets it to a fixed literal; mergeBuddies or a GETMSN reply then set the real
   * address.
   */
  public String msnAccount; // MSN账号

  /**
   * mergeBuddies appends the /registered resource, so removeQqAccount and the presence calls address
   * that resource.
   */
  public String qqAccount; // QQ账号

  /**
   * URL-decoded FROM address of the last GETDI reply.
   */
  public String conferenceService;

  /**
   * Starts false, so refreshScreen does nothing until this is set.
   */
  public boolean refreshNeeded = false;

  /**
   * Static. Set by handleLoginResult to the part between the code character and the last '@', in
   * the form domain@host, and reused by loadFromBytes.
   */
  public static String loginName;

  // 搜索结果当前页
  public int searchPage = 0;

  /**
   * Sent as num in requestSearchPage.
   */
  public static final int searchPageSize = 15;

  // 创建一个全新的回话
  public ImSession(String userId, String password, MainCanvas canvas) {
    // Every collection is created before loadSettings and loadBlocked run, because loadBlocked
    // hands blockedBuddies to the store to be filled.
    this.userId = userId;
    this.password = password;
    this.canvas = canvas;
    conferenceMessages = new Vector();
    conferenceMembers = new Vector();
    conferences = new Vector();
    chatLog = new Vector();
    pendingNotices = new Vector();
    buddies = new Vector();
    blockedBuddies = new Vector();
    groups = new Vector();
    loadSettings();

    // 载入屏蔽列表
    loadBlocked();
    serviceUrlPrefix = null;
  }

  // 载入屏蔽列表
  public void loadBlocked() {
    // Keyed by userId, so each account keeps its own list.
    BBTMIDlet.instance.store.loadForbiddenList(userId, blockedBuddies);
  }

  // 在屏蔽列表中增加好友
  public void addBlockedBuddies(Vector add) {
    // Entries are appended without a duplicate check; the whole list is then saved once.
    for (int i = 0; i < add.size(); i++) {
      Contact contact = (Contact) add.elementAt(i);
      blockedBuddies.addElement(contact);
    }
    BBTMIDlet.instance.store.saveForbiddenList(userId, blockedBuddies);
  }

  // 在屏蔽列表中删除指定位置的好友
  public void removeBlockedAt(int index) {
    // An index outside 0 to size-1 is ignored, so nothing is removed or saved.
    if (index < 0 || index > blockedBuddies.size() - 1) {
      return;
    }
    blockedBuddies.removeElementAt(index);
    // 保存屏蔽列表
    BBTMIDlet.instance.store.saveForbiddenList(userId, blockedBuddies);
  }

  // 清空屏蔽列表
  public void clearBlocked() {
    // The emptied list is saved too, so the stored copy is cleared as well.
    blockedBuddies.removeAllElements();
    BBTMIDlet.instance.store.saveForbiddenList(userId, blockedBuddies);
  }

  // 加载配置信息
  public void loadSettings() {
    // Each field is paired with one store getter here, and saveSettings passes the same fields
    // back in its own argument order; the two must be changed together.
    friendRequestMode = BBTMIDlet.instance.store.getFriendRequestMode();
    saveHistory = BBTMIDlet.instance.store.getSaveHistory();
    soundOn = BBTMIDlet.instance.store.getMessageSound();
    autoUpdateTheme = BBTMIDlet.instance.store.getAutoUpdateTheme();
    autoReply = BBTMIDlet.instance.store.getAutoReply();
    autoReplyText = BBTMIDlet.instance.store.getAutoReplyText();
  }

  // 储存当前的配置下次启动软件自动加载
  public void saveSettings() {
    // Settings this session does not hold are re-read from the store and passed through
    // unchanged, so one call rewrites the full set.
    BBTMIDlet.instance.store.saveSettings(friendRequestMode,
        BBTMIDlet.instance.store.getRememberLogin(),
        BBTMIDlet.instance.store.getHideStatus(),
        BBTMIDlet.instance.store.getUseProxy(), saveHistory,
        BBTMIDlet.instance.store.getMsnAutoLogin(),
        BBTMIDlet.instance.store.getQqAutoLogin(), soundOn, autoUpdateTheme,
        autoReply, autoReplyText);
  }

  // 释放聊天会话上的网络连接
  public void resetSession() {
    // 保存之间的所有聊天记录
    if (chatLog.size() > 0 && saveHistory) {
      // History is saved only when saving is enabled and the log is non-empty; the
      // removeAllElements below would otherwise lose it.
      BBTMIDlet.instance.store.saveMessageList(userId, chatLog);
    }
    conferenceMessages.removeAllElements();
    conferenceMembers.removeAllElements();
    conferences.removeAllElements();
    chatLog.removeAllElements();
    pendingNotices.removeAllElements();
    buddies.removeAllElements();
    blockedBuddies.removeAllElements();
    groups.removeAllElements();
    serviceUrlPrefix = null;
    contactList = null;
    serviceLinks = null;
    navHistory = null;
    // The heartbeat is stopped before the connection shuts down, and both references are dropped
    // so the next startSession creates fresh ones.
    if (heartbeat != null) {
      heartbeat.stop();
      heartbeat = null;
    }
    if (connection != null) {
      connection.shutdown();
      connection = null;
    }
    // These flags are static and shared by every ImSession, so resetting them here affects the
    // whole application.
    sessionReady = false;
    loggedIn = false;
    joinPending = false;
    createPending = false;
    conferenceMode = false;
    msnBound = false;
    msnPresence = 0;
    qqPending = false;
    lockedSession = false;
    qqBound = false;
    qqPresence = 0;
    searchActive = false;
    rosterSynced = false;
    listReceived = false;
    selfCardUpdated = false;
  }

  // 处理查找登录服务器的应答
  public void handleLoginResult(String text) {
    // 取消 on the progress screen (state 3) has ended this login before the reply came.
    if (canvas.state != MainCanvas.STATE_LOGIN_PROGRESS) {
      return;
    }
    // The first character is the result code. An empty reply leaves code at the int 0, which
    // matches none of '0', '1' or '2', so it falls to the error branch.
    int code = 0;
    String err = null;
    if (text.length() > 0) {
      code = text.charAt(0);
    }
    if (code == '0' || code == '2'){
      sessionReady = true; // 登录服务器成功标志
      // Example: reply "0d@h@x" gives alias "x" after the last '@' and loginName "d@h", which
      // startSession splits into domain "d" and host "h".
      int start = text.lastIndexOf('@');
      String alias = text.substring(start + 1);
      canvas.showWrappedMessage(alias);
      ImSession.loginName = text.substring(1, start);

      // Code '0' always logs in. Code '2' logs in directly only when autoUpdateTheme is false; otherwise
      // it fetches the theme first.
      if (code == '0' || !autoUpdateTheme) {
        startSession(ImSession.loginName);
        return;
      }

      if (code == '2') {
        canvas.requestTheme();
      }
      return;

    }
    else if (code == '1') {
      // For code '1' only the text after the code character is shown; any other reply is shown
      // whole.
      err = "查找登录服务器失败！" + text.substring(1);
    }
    else {
      err = "查找登录服务器失败！" + text;
    }
    // On failure the screen returns home and the error alert is shown with AlertType.ERROR.
    canvas.openLogin();
    BBTMIDlet.instance.showAlert(err, Alert.FOREVER, AlertType.ERROR);
  }

  // 给指定分组中的好友群发消息
  public void sendGroupMessage(String groupName, String text) {
    // Works in two passes: the first counts recipients so the array can be sized exactly, and the
    // second fills it using the same test.
    int rcptCount = 0;
    for (int i = 0; i < buddies.size(); i++) {
      Contact contact = (Contact) buddies.elementAt(i);

      // Bare-domain entries are always skipped.
      if (contact.isBareDomain()){
        continue;
      }

      // A contact qualifies when its group equals the given name and either offline contacts
      // are shown or its presence is above 0, as updateBuddyPresence sets for any non-offline
      // status.
      if (contact.group.compareTo(groupName) == 0
          && (canvas.showOffline || contact.presence > 0)
      ){
        rcptCount++;
      }

    }

    // With no recipients nothing is enqueued.
    if (rcptCount <= 0){
      return;
    }

    Contact[] receivers = new Contact[rcptCount];
    int index = 0;
    for (int i = 0; i < buddies.size() && index < rcptCount; i++) {
      Contact contact = (Contact) buddies.elementAt(i);

      if (contact.isBareDomain()){
        continue;
      }

      if (contact.group.compareTo(groupName) == 0
          && (canvas.showOffline || contact.presence > 0)
      ){
        receivers[index++] = contact;
      }

    }
    // Messages are joined with '#' and enqueued in batches of eight. With 10 recipients the loop
    // enqueues after the 8th, and the flush below sends the last 2.
    StringBuffer batch = new StringBuffer();
    for (int i = 0; i < rcptCount; i++) {
      batch.append(connection.buildMessage(receivers[i],
          0, text)
          + "#");
      if ((i + 1) % 8 == 0 && batch.length() > 0) {
        connection.enqueue(batch.toString());
        batch = new StringBuffer();
      }
    }
    // 刷新队列缓存
    if (batch.length() > 0) {
      connection.enqueue(batch.toString());
    }
  }

  /**
   * Broadcasts to marked contacts of one service, picked by the buddy list state shown:
   * STATE_BUDDY_LIST selects contacts with serviceKind 0, STATE_QQ_BUDDY_LIST 1 and
   * STATE_MSN_BUDDY_LIST 2; any other value selects none and the method returns early.
   */
  public void sendBuddiesByType(int listState, String message) {
    int recipientCount = 0;
    for (int i = 0; i < buddies.size(); i++) {
      Contact contact = (Contact) buddies.elementAt(i);

      if (contact.isBareDomain()) {
        continue;
      }

      if (contact.marked
          && ((listState == MainCanvas.STATE_BUDDY_LIST
              && contact.serviceKind == 0) ||
          (listState == MainCanvas.STATE_QQ_BUDDY_LIST
              && contact.serviceKind == 1) || (listState == MainCanvas.STATE_MSN_BUDDY_LIST && contact.serviceKind == 2))) {
        recipientCount++;
      }

    }
    if (recipientCount <= 0) {
      return;
    }
    // Uses the same count-then-fill pattern and eight-message batching as sendGroupMessage.
    Contact[] receivers = new Contact[recipientCount];
    int index = 0;
    for (int i = 0; i < buddies.size() && index < recipientCount; i++) {
      Contact contact = (Contact) buddies.elementAt(i);
      if (contact.isBareDomain() == true)
        continue;
      if (contact.marked
          && ((listState == MainCanvas.STATE_BUDDY_LIST
              && contact.serviceKind == 0) ||

          (listState == MainCanvas.STATE_QQ_BUDDY_LIST
              && contact.serviceKind == 1) || (listState == MainCanvas.STATE_MSN_BUDDY_LIST && contact.serviceKind == 2))) {
        receivers[index++] = contact;
      }
    }
    // 给用户发送消息
    StringBuffer batch = new StringBuffer();
    for (int i = 0; i < recipientCount; i++) {
      batch
          .append(connection.buildMessage(receivers[i], 0,
              message)
              + "#");
      if ((i + 1) % 8 == 0 && batch.length() > 0) {
        connection.enqueue(batch.toString());
        batch = new StringBuffer();
      }
    }
    // 刷新队列缓存
    if (batch.length() > 0) {
      connection.enqueue(batch.toString());
    }
  }

  // 发出的消息也记入聊天日志
  public void sendMessageTo(Contact receiver, String text) {
    // Builds the entry as a query string, so the outgoing message is stored through the same
    // Message constructor as received payloads.
    StringBuffer buf = new StringBuffer();
    buf.append("&CMD=MSG&TO=");
    buf.append(receiver.getBareAddress());
    buf.append("&TY=0&TXT=");
    buf.append(HeartbeatThread.urlEncode(text));

    // Local time is appended, so the log entry carries a TM field like received messages after
    // handleServerCommand adds or reformats theirs.
    buf.append("&TM=" + BBTMIDlet.instance.getTimeString(true));

    synchronized (this) {
      // chatLog is capped at maxChatLog: at 200 entries the oldest is dropped before the new one
      // is added. The lock on this session matches the other chatLog writers.
      if (chatLog.size() >= maxChatLog) {
        chatLog.removeElementAt(0);
      }
      chatLog.addElement(new Message(buf.toString()));
    }
    buf = null;

    // 通报连接发送消息
    connection.sendMessage(receiver, 0, text);
  }

  // 根据订阅状态的变化生成好友请求通知
  public void addSubscriptionNotice(Contact entry, Contact oldEntry) {
    // mergeBuddies passes the new entry as entry and the replaced entry as oldEntry. Only an entry
    // with ask 0 replacing an oldEntry with ask 1 is considered.
    if (entry.ask != 0
        || oldEntry.ask != 1) {
      return;
    }

    String prefix = "";
    short newSubscription = entry.subscription;
    short oldSubscription = oldEntry.subscription;
    // Example: both subscriptions 1 gives TY=2; a new subscription of 3 against an old one of 0 gives TY=1;
    // every other pair adds no notice.
    if (((newSubscription == 0) || (newSubscription == 1))
        && (newSubscription == oldSubscription)){
      prefix = "CMD=SUB&TY=2";
    }
    else if ((newSubscription == 2 || newSubscription == 3)
        && (oldSubscription == 0 || oldSubscription == 1)){
      prefix = "CMD=SUB&TY=1";
    }

    if (prefix.length() < 1){
      return;
    }
    // The notice is stored as a query string, the same form as the SUB payloads that
    // handleSubscribe queues, so pendingNotices holds one kind of entry.
    String note = prefix + "&FROM=" + oldEntry.getBareAddress() + "&NK="
        + oldEntry.getDisplayName();
    synchronized (this) {
      pendingNotices.addElement(note);
    }
    BBTMIDlet.instance.playNotification();
  }

  // 删除绑定的MSN账号
  public void removeMsnAccount() {
    // Uses msnAccount as it stands, so it must have been set by mergeBuddies or a GETMSN reply.
    connection.enqueue("&CMD=REMOVE&JID=" + msnAccount);
  }

  public void sendMsnBinding(String account, String password) {
    // Passes the current msnAccount together with the new account and password to the connection.
    connection.setMsn(msnAccount, account, password);
  }

  // 删除绑定的QQ账号
  public void removeQqAccount() {
    // qqAccount already carries the /registered resource added by mergeBuddies.
    connection.enqueue("&CMD=REMOVE&JID=" + qqAccount);
  }

  public void sendQqBinding(String account, String password) {
    // qqGateway comes from the last GETQQ reply.
    connection.setQq(qqGateway, account, password);
  }

  /**
   * An empty receiver means a change of this user's own status and also updates presenceStatus:
   * type 0 gives 1, or 2 for "dnd" and 3 for "away"; type 2 gives 4; anything else gives 0. A
   * non-empty receiver only sends.
   */
  public void setPresence(String receiver, int type, String detail) {
    // 没有接收者时更新自己的状态
    if (receiver.length() == 0) {
      if (type == 0) {
        presenceStatus = 1;
        if (detail.compareTo("dnd") == 0){
          presenceStatus = 2;
        }
        else if (detail.compareTo("away") == 0){
          presenceStatus = 3;
        }
      }
      else if (type == 2) {
        presenceStatus = 4;
      }
      else {
        presenceStatus = 0;
      }
    }
    // 发送状态
    connection.sendPresence(type, receiver, detail);
  }

  public Contact lastIncomingBuddy() {
    // Scans from the newest entry backwards and skips sent messages. Returns the sender of the
    // latest received one, or null when the log is empty or holds only sent messages.
    if (chatLog.size() == 0) {
      return null;
    }
    // 找到最近一条收到的消息
    for (int i = chatLog.size() - 1; i >= 0; i--) {
      Message msg = (Message) chatLog.elementAt(i);
      if (msg.isRead == true) {
        continue;
      }
      return msg.sender;
    }
    return null;
  }

  // 保存聊天室集合
  public synchronized void setConferences(Vector list) {
    // A null or empty list leaves the current conferences unchanged rather than clearing them.
    if (conferences == null) {
      conferences = new Vector();
    }
    if (list == null || list.size() <= 0){
      return;
    }
    conferences.removeAllElements();
    // Only entries whose jid contains "conference" are kept.
    Vector matching = new Vector();
    for (int i = 0; i < list.size(); i++) {
      AccountEntry room = (AccountEntry) list.elementAt(i);
      if (room.jid.indexOf("conference") != -1){
        matching.addElement(room);
      }
    }
    // Two passes put permanent entries first and the others after, each in their original order;
    // the index advances only when nothing was removed at it.
    for (int i = 0; i < matching.size();) {
      AccountEntry room = (AccountEntry) matching.elementAt(i);
      if (room.permanent == true) {
        // 隐藏的聊天室放在前面
        conferences.addElement(room);
        room = null;
        matching.removeElementAt(i);
      }
      else {
        i++;
      }
    }
    for (int i = 0; i < matching.size();) {
      AccountEntry room = (AccountEntry) matching.elementAt(i);
      if (room.permanent == false) {
        // 可见聊天室放在后面
        conferences.addElement(room);
        room = null;
        matching.removeElementAt(i);
      }
      else
        i++;
    }
    matching.removeAllElements();
    matching = null;
    // The caller's list is emptied, so it cannot be reused after this call.
    list.removeAllElements();
  }

  // 解析来自服务器的聊天室数据
  public Vector parseConferenceList(String payload) {
    // SN gives the count, and NA, JID, PS and PER are parallel comma lists read by position. A
    // count below 1 returns null instead of an empty Vector, which setConferences treats as no
    // change.
    Vector rooms = new Vector();
    int count = parseCount(HeartbeatThread.getQueryParam("SN", payload), payload);
    if (count < 1){
      return null;
    }
    String names = HeartbeatThread.getQueryParam("NA", payload);
    String jids = HeartbeatThread.getQueryParam("JID", payload);
    String passwordFlagText = HeartbeatThread.getQueryParam("PS", payload);

    String persistFlagText = HeartbeatThread.getQueryParam("PER", payload);
    AccountEntry[] entries = new AccountEntry[count];

    String[] nameItems = new String[count];
    HeartbeatThread.splitComma(nameItems, names);
    names = null;
    String[] jidItems = new String[count];
    HeartbeatThread.splitComma(jidItems, jids);
    jids = null;
    String[] passwordFlags = new String[count];
    HeartbeatThread.splitComma(passwordFlags, passwordFlagText);
    String[] persistFlags = new String[count];
    HeartbeatThread.splitComma(persistFlags, persistFlagText);

    for (int i = 0; i < count; i++) {
      // Names and addresses are URL-decoded; the PS and PER flags are passed on raw.
      entries[i] = new AccountEntry(HeartbeatThread.urlDecode(nameItems[i]),
          HeartbeatThread.urlDecode(jidItems[i]), passwordFlags[i],
          persistFlags[i]);
      rooms.addElement(entries[i]);
      entries[i] = null;
      nameItems[i] = jidItems[i] = null;
    }
    return rooms;
  }

  // 解析好友列表的分组返回
  public Vector parseGroups(String response) {
    // The result is a flat Vector of Contacts, each tagged with its group name; no group objects
    // are created here. The reply holds GPN, then one segment per group starting with &GP=, each
    // holding HOSTN and per-host segments starting with &HOST=.
    Vector contacts = new Vector();

    // A missing GPN returns an empty Vector, not null, so mergeBuddies still runs and rebuilds the
    // groups.
    String countText = HeartbeatThread.getQueryParam("GPN", response);
    if (countText.length() < 1){
      return contacts;
    }
    int groupCount = parseCount(countText, response);
    if (groupCount < 1) {
      return contacts;
    }
    String[] groupSegments = new String[groupCount];
    // Segments keep their &GP= prefix, so getQueryParam can still find GP and HOSTN inside each
    // one.
    splitField(groupSegments, "&GP=", response);

    for (int i = 0; i < groupCount; i++) {
      String hostCountText = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
          "HOSTN", groupSegments[i]));

      // 好友分组
      String groupName = HeartbeatThread.urlDecode((HeartbeatThread
          .getQueryParam("GP", groupSegments[i])));
      // parseCount checks the host count against the segment's length before the count sizes an
      // array.
      int hostCount = parseCount(hostCountText, groupSegments[i]);

      // 取得该组下所有主机
      String[] hostSegments = new String[hostCount];
      splitField(hostSegments, "&HOST=", groupSegments[i]);
      groupSegments[i] = null;

      // 解析好友信息
      for (int j = 0; j < hostCount; j++) {
        HeartbeatThread.getQueryParam("HOST", hostSegments[j]);
        Contact[] peers = parseBuddiesOfHost(hostSegments[j], groupName);
        hostSegments[j] = null;
        if (peers != null) {
          for (int k = 0; k < peers.length; k++) {
            contacts.addElement(peers[k]);
            peers[k] = null;
          }
        }
      } // endfor
    } // endfor
    return contacts;
  }

  /**
   * IDN gives the contact count, and ID, NK, SUB and ASK are parallel comma lists. Every contact
   * is placed in the group named by groupName.
   */
  public Contact[] parseBuddiesOfHost(String payload, String groupName) {
    int count = parseCount(HeartbeatThread.getQueryParam("IDN", payload), payload);
    String host = HeartbeatThread
        .urlDecode(HeartbeatThread.getQueryParam("HOST", payload));

    Contact[] peers = new Contact[count];

    String accounts = HeartbeatThread.getQueryParam("ID", payload);
    String nicknames = HeartbeatThread.getQueryParam("NK", payload);
    String subscriptionTypes = HeartbeatThread.getQueryParam("SUB", payload);
    String asks = HeartbeatThread.getQueryParam("ASK", payload);

    String[] accountItems = new String[count];
    HeartbeatThread.splitComma(accountItems, accounts);
    accounts = null;
    String[] nicknameItems = new String[count];
    HeartbeatThread.splitComma(nicknameItems, nicknames);
    nicknames = null;
    String[] subscriptionItems = new String[count];
    HeartbeatThread.splitComma(subscriptionItems, subscriptionTypes);
    subscriptionTypes = null;
    String[] askItems = new String[count];
    HeartbeatThread.splitComma(askItems, asks);
    asks = null;

    // Example with HOST "h": ID "a" gives "a@h"; with an empty HOST the session domain follows the
    // '@' instead; an empty ID gives just "h", a bare-domain entry.
    for (int i = 0; i < count; i++) {
      String userJid = "";
      if (accountItems[i].length() > 0) {
        if (host.length() > 0){
          userJid = HeartbeatThread.urlDecode(accountItems[i]) + "@" + host;
        }
        else{
          userJid = HeartbeatThread.urlDecode(accountItems[i]) + "@" + this.domain;
        }
      }
      else{
        userJid = host;
      }
      peers[i] = new Contact(userJid, HeartbeatThread.urlDecode(nicknameItems[i]),
          subscriptionItems[i], groupName, askItems[i]);
      accountItems[i] = null;
      nicknameItems[i] = null;
      subscriptionItems[i] = null;
      askItems[i] = null;
    }
    return peers;
  }

  // 按分隔符把较长的字符串拆分成数组
  public void splitField(String[] dest, String separator, String src) {
    int from = src.indexOf(separator);
    for (int i = 0; i < dest.length; i++) {
      int to = src.indexOf(separator, from + separator.length());
      if (to > 0) {
        dest[i] = src.substring(from, to);
      } else {
        dest[i] = src.substring(from);
      }
      from = to;
    }
  }

  // 解析条目数量，数量不能超过所在数据的长度
  private static int parseCount(String value, String payload) {
    // A non-numeric value throws NumberFormatException. A count larger than the payload's length
    // throws IllegalArgumentException before any array is sized from it.
    int n = Integer.parseInt(value);
    if (n > payload.length()) {
      throw new IllegalArgumentException(value);
    }
    return n;
  }

  // 判断两个联系人是否相同
  public boolean sameBuddy(Contact peer, Contact person) {
    // Only serviceKind and getLocalPart are compared; anything getLocalPart leaves out does not
    // affect the match.
    if (peer.serviceKind != person.serviceKind) {
      return false;
    }
    if (peer.getLocalPart().compareTo(person.getLocalPart()) == 0) {
      return true;
    }

    return false;
  }

  // 按用户名查找好友
  public Contact findBuddyByName(String userName) {
    // A temporary Contact under the session domain is built only to feed indexOfBuddy's
    // comparison.
    Contact probe = new Contact(userName + "@" + domain); // 虚拟的
    int index = indexOfBuddy(probe, buddies);
    if (index < 0)
      return null;
    return (Contact) buddies.elementAt(index);
  }

  // 返回好友列表中的对应条目，不存在时返回原联系人
  public Contact resolveBuddy(Contact buddy) {
    // Callers get the stored entry when one matches, so changes they make reach the shared list.
    int index = indexOfBuddy(buddy, buddies);
    if (index < 0) {
      return buddy;
    }
    return (Contact) buddies.elementAt(index);
  }

  // 获得指定用户所在的索引
  public int indexOfBuddy(Contact buddy, Vector buddies) {
    // Linear search returning the first index that sameBuddy accepts, or -1.
    for (int i = 0; i < buddies.size(); i++) {
      Contact peer = (Contact) buddies.elementAt(i);
      if (sameBuddy(peer, buddy)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * contactList must be non-null here; afterwards it stays null until parseContactList recreates
   * it.
   */
  public void clearContacts() {
    contactList.removeAllElements();
    contactList = null;
  }

  /**
   * Both Vectors must exist. They are emptied and dropped together, so the next parseServiceLinks
   * and pushNavigation start fresh.
   */
  public void clearLinks() {
    serviceLinks.removeAllElements();
    navHistory.removeAllElements();
    navHistory = null;
    serviceLinks = null;
  }

  // 解析搜索到的用户列表
  public void parseContactList(String response, String type) {
    // type is stored as searchType; when it is "0", each result's address is rebuilt from its
    // username and the session domain.
    searchType = Integer.parseInt(type);
    if (contactList == null) {
      contactList = new Vector();
    }
    // Earlier results are cleared first, so a missing or zero IDN still opens the menu, with no
    // entries.
    contactList.removeAllElements();
    String countText = HeartbeatThread.getQueryParam("IDN", response);
    if (countText.length() == 0) {
      canvas.openUserList();
      return;
    }
    int count = parseCount(countText, response);
    if (count == 0) {
      canvas.openUserList();
      return;
    }
    // JID, NK, ST, AG, CT and SEX are parallel comma lists; ST and SEX items are parsed as
    // numbers, so a non-numeric item throws NumberFormatException.
    Contact[] results = new Contact[count];
    countText = null;
    String jids = HeartbeatThread.getQueryParam("JID", response);
    String nicknames = HeartbeatThread.getQueryParam("NK", response);
    String statusFlags = HeartbeatThread.getQueryParam("ST", response);
    String ages = HeartbeatThread.getQueryParam("AG", response);
    String cities = HeartbeatThread.getQueryParam("CT", response);
    String sexes = HeartbeatThread.getQueryParam("SEX", response);
    String[] jidItems = new String[count];
    HeartbeatThread.splitComma(jidItems, jids);
    jids = null;
    String[] nicknameItems = new String[count];
    HeartbeatThread.splitComma(nicknameItems, nicknames);
    nicknames = null;
    String[] statusItems = new String[count];
    HeartbeatThread.splitComma(statusItems, statusFlags);
    statusFlags = null;
    String[] ageItems = new String[count];
    HeartbeatThread.splitComma(ageItems, ages);
    ages = null;
    String[] cityItems = new String[count];
    HeartbeatThread.splitComma(cityItems, cities);
    cities = null;
    String[] sexItems = new String[count];
    HeartbeatThread.splitComma(sexItems, sexes);
    sexes = null;
    // 组装成联系人对象
    for (int i = 0; i < count; i++) {
      // Arguments in order: JID, nickname, AG (the age), city (read as region),
      // sex, status. Nickname, AG and city are URL-decoded.
      results[i] = new Contact(jidItems[i], HeartbeatThread.urlDecode(nicknameItems[i]),
          HeartbeatThread.urlDecode(ageItems[i]), HeartbeatThread.urlDecode(cityItems[i]), Short
              .parseShort(sexItems[i]), Integer.parseInt(statusItems[i]));
      jidItems[i] = null;
      nicknameItems[i] = null;
      cityItems[i] = null;
      statusItems[i] = null;
      if (type.compareTo("0") == 0) {
        results[i].address = results[i].getUsername() + "@" + domain;
      }
      contactList.addElement(results[i]);
      results[i] = null;
    }
    canvas.openUserList();
  }

  // 服务目录
  public void parseServiceLinks(String response) {
    // Handles two reply kinds: without TY the items are directory links; with TY they are media
    // items carrying author, description, service id and one shared type byte.
    if (serviceLinks == null) {
      serviceLinks = new Vector();
    }
    serviceLinks.removeAllElements();

    String countText = HeartbeatThread.getQueryParam("IDN", response);
    if (countText.length() == 0) {
      canvas.openServiceList();
      return;
    }
    int count = parseCount(countText, response);
    if (count == 0) {
      canvas.openServiceList();
      return;
    }

    AppInfo[] items = new AppInfo[count];

    String urls = HeartbeatThread.getQueryParam("URL", response);
    String names = HeartbeatThread.getQueryParam("NA", response);
    String typeText = HeartbeatThread.getQueryParam("TY", response);
    String[] urlItems = new String[count];
    HeartbeatThread.splitComma(urlItems, urls);
    urls = null;
    String[] nameItems = new String[count];
    HeartbeatThread.splitComma(nameItems, names);
    names = null;

    if (typeText.length() == 0) {
      for (int i = 0; i < count; i++) {
        // 解码
        String link = HeartbeatThread.urlDecode(urlItems[i]);
        // A link without '/' is relative and gets serviceUrlPrefix in front, which sendMediaSelect
        // records from the first item selected.
        if (link.indexOf('/') < 0) {
          link = serviceUrlPrefix + link;
        }
        // 存储组件
        items[i] = new AppInfo(link, HeartbeatThread.urlDecode(nameItems[i]));
        link = null;
        serviceLinks.addElement(items[i]);
        items[i] = null;
        urlItems[i] = null;
        nameItems[i] = null;
      }
      // 以导航集合最后一项的标题作为界面文字
      if (navHistory != null && navHistory.size() > 0) {
        AppInfo ai = (AppInfo) navHistory.elementAt(navHistory.size() - 1);
        canvas.serviceTitle = ai.title;
      }
      canvas.openServiceList();
      return;
    }else{
      String author = HeartbeatThread.getQueryParam("AU", response);
      String description = HeartbeatThread.getQueryParam("DES", response);
      String serviceId = HeartbeatThread.getQueryParam("SID", response);
      // TY is parsed once and applies to every item in this reply.
      byte type = Byte.parseByte(typeText);
      String[] authorItems = new String[count];
      HeartbeatThread.splitComma(authorItems, author);
      author = null;
      String[] descriptionItems = new String[count];
      HeartbeatThread.splitComma(descriptionItems, description);
      description = null;
      String[] serviceIdItems = new String[count];
      HeartbeatThread.splitComma(serviceIdItems, serviceId);
      serviceId = null;
      for (int i = 0; i < count; i++) {
        items[i] = new AppInfo(HeartbeatThread.urlDecode(urlItems[i]),
            HeartbeatThread.urlDecode(nameItems[i]),
            HeartbeatThread.urlDecode(authorItems[i]),
            HeartbeatThread.urlDecode(descriptionItems[i]), serviceIdItems[i], type);
        urlItems[i] = null;
        nameItems[i] = null;
        authorItems[i] = null;
        descriptionItems[i] = null;
        serviceIdItems[i] = null;
        serviceLinks.addElement(items[i]);
        items[i] = null;
      }
      // 以导航集合最后一项的标题作为界面文字
      if (navHistory != null && navHistory.size() > 0) {
        AppInfo ai = (AppInfo) navHistory.elementAt(navHistory.size() - 1);
        canvas.serviceTitle = ai.title;
      }
      // Media replies open a different screen from directory replies.
      canvas.showServiceInfo();
      return;
    }
  }

  // 第一个服务项目
  public AppInfo firstServiceLink() {
    // Throws when serviceLinks is empty or null; a reply must have filled it first.
    return (AppInfo) serviceLinks.elementAt(0);
  }

  /**
   * mediaKind selects the kind: "2" plays audio, "1" shows an image, and other values do nothing.
   * typeText is parsed as a byte and passed to the screen with every outcome.
   */
  public void playMedia(byte[] payload, String url, String mediaKind, String typeText) {
    byte type = Byte.parseByte(typeText);
    if (mediaKind.equals("2")) // 播放音频
    {
      // 如果前面存在，释放
      releasePlayer();
      // The release above runs before this check, so a failed download also stops the previous
      // sound.
      if (payload == null) {
        canvas.showPlayMessage("数据下载失败！", type);
        return;
      }
      // The MIME type is derived from the URL; null means the format is not supported and nothing
      // is played.
      String mimeType = BBTMIDlet.instance.getMimeType(url);
      try {
        if (mimeType != null) {
          player = Manager.createPlayer(
              new ByteArrayInputStream(payload), mimeType);
          // setLoopCount must come before start; -1 repeats until the player is closed by
          // releasePlayer.
          player.prefetch();
          player.setLoopCount(-1); // 无限循环
          player.start(); // 播放
          canvas.showPlayMessage(null, type);
        } else {
          // 播放模式不受支持
          canvas.showPlayMessage(
              "您的手机无法播放这种格式的铃声！", type);
        }
      } catch (Exception e) {
        // 播放失败
        canvas.showPlayMessage("铃声播放失败！"
            + e.toString(), type);
      }
    } else if (mediaKind.equals("1")) {
      // 显示图片
      if (payload == null) {
        canvas.showImagePrompt("数据下载失败！", null,type);
        return;
      }
      try {
        // Any decode failure ends in the error prompt with the exception text.
        Image image = Image.createImage(payload, 0, payload.length);
        canvas.showImagePrompt(null, image, type);
      } catch (Exception e) {
        canvas.showImagePrompt("图片显示失败！"
            + e.toString(), null, type);
        return;
      }
    }
  }

  public void releasePlayer() {
    // 释放播放器
    if (player != null) {
      // close frees the player's resources, and gc is requested afterwards to reclaim memory at
      // once.
      player.close();
    }
    player = null;
    System.gc();
  }

  // 接受一个服务端发送来的好友列表集合,并将该合并集合与本地存储进行做对比
  public synchronized void mergeBuddies(Vector list) {
    if (buddies == null) {
      buddies = new Vector();
    }
    // The input is consumed from the front, so the caller's Vector is empty afterwards, and the
    // loop ends when it is.
    for (int i = 0; list != null && list.size() > 0; i++) {
      Contact entry = (Contact) list.elementAt(0);
      list.removeElementAt(0); // 将传入链表情况按元素循环处理

      // 鉴别特定好友的绑定是否存在
      short subscription = entry.subscription;
      // Binding accounts are recognised here and their addresses recorded, so removeMsnAccount,
      // removeQqAccount and the presence calls know whom to address.
      if (entry.isMsnAccount() == true) {
        msnAccount = entry.address;
        msnBound = true;
      } else if (entry.isQqAccount() == true) {
        qqAccount = entry.address;
        qqBound = true;
        // 在qq账号后补上/registered资源
        if (qqAccount.indexOf("/registered") < 0)
          qqAccount += "/registered";
      }

      // Group rules run in sequence and later ones win. Subscription 2 or 3 with an empty or stranger
      // label moves to the friend group; subscription 0 or 1 goes to the stranger group; serviceKind 1 or
      // 2 then overrides with "QQ" or "MSN"; a bare domain of serviceKind 0, or subscription 4, finally
      // gets the fixed literal label and presence 1.
      if (((subscription == 2) || (subscription == 3))
          && (entry.group.length() < 1 || entry.group
              .compareTo(ImSession.strangerGroupLabel) == 0)) {
        // 归入好友组
        entry.group = ImSession.friendGroupLabel;
      }
      if (((subscription == 1) || (subscription == 0))
          && (entry.group.length() < 1 || entry.group
              .compareTo(ImSession.strangerGroupLabel) != 0)) {
        // 归入陌生人组
        entry.group = ImSession.strangerGroupLabel;
      }
      if (entry.serviceKind == 1) {
        entry.group = "QQ";
      } else if (entry.serviceKind == 2) {
        entry.group = "MSN";
      } 

      if (entry.isBareDomain() == true
          && entry.serviceKind == 0) {
        entry.group = "邦邦乐园";
        entry.presence = 1;
      }else if (subscription == 4) {
        entry.group = "邦邦乐园";
        entry.presence = 1;
      }
      // 是否已在好友列表中
      int index = indexOfBuddy(entry, buddies);
      if (index == -1) {
        buddies.addElement(entry);
      } else {
        Contact existing = (Contact) buddies.elementAt(index);
        // An existing entry with subscription 4 is kept as it is and this update is dropped.
        if (existing.subscription == 4)
          continue; // 从不允许重写该状态

        // 保持当前的状态和来自对话记录的的设置
        entry.unread = existing.unread;
        // Unread count and pending flag, set from received messages, and the marked flag are local
        // state, so they come from the old entry.
        entry.pending = existing.pending;

        // presence is kept unless the new entry has subscription 4, whose presence of 1 was set
        // above.
        if (entry.subscription != 4) {
          entry.presence = existing.presence;
        }
        entry.marked = existing.marked;

        // A blank new name does not wipe a known one; the old name is kept only when it has more
        // than one character.
        if (entry.displayName.length() < 1
            && existing.displayName.length() > 1)
          entry.displayName = existing.displayName;
        buddies.setElementAt(entry, index);
        // Every service except serviceKind 2 can raise a notice from the subscription change.
        if (entry.serviceKind != 2) {
          addSubscriptionNotice(entry, existing);
        }
      }

    }
    // 重建分组
    rebuildGroups();
  }

  // 获得分组索引
  public int indexOfGroup(String name) {
    // Group names are matched exactly; returns -1 when none matches.
    for (int i = 0; i < groups.size(); i++) {
      FriendEntry group = (FriendEntry) groups.elementAt(i);
      if (group.name.compareTo(name) == 0)
        return i;
    }
    return -1;
  }

  // 由好友的分组名建立分组列表
  public void rebuildGroups() {
    // Collects each distinct non-empty group from buddies in first-seen order.
    String[] names = new String[50];
    int count = 0;
    for (int i = 0; i < buddies.size(); i++) {
      boolean dupe = false;
      Contact buddy = (Contact) buddies.elementAt(i);

      if (buddy.group == null || buddy.group.length() < 1)
        continue;

      if (count == 0){
        names[count++] = buddy.group;
        continue;
      }
      for (int j = 0; j < count; j++) {
        if (names[j].equals(buddy.group)) {
          dupe = true;
          break;
        }
      }
      if (dupe == false)
        names[count++] = buddy.group;
    }

    // hasFriendGroup and hasStrangerGroup record whether the friend and stranger labels are
    // present; both are added when missing, so the list always has its fixed top and bottom groups.
    boolean hasFriendGroup = false;
    boolean hasStrangerGroup = false;
    for (int i = 0; i < count; i++) {
      if (names[i].equals(ImSession.friendGroupLabel))
        hasFriendGroup = true;
      if (names[i].equals(ImSession.strangerGroupLabel))
        hasStrangerGroup = true;
    }
    if (hasFriendGroup == false)
      names[count++] = ImSession.friendGroupLabel;
    if (hasStrangerGroup == false)
      names[count++] = ImSession.strangerGroupLabel;

    // 添加尚不存在的分组
    for (int i = 0; i < count; i++) {
      // Existing FriendEntry objects are kept with their state, and only missing names are added;
      // groups that no buddy uses any more stay in the list.
      if (indexOfGroup(names[i]) < 0) {
        FriendEntry group = new FriendEntry(names[i]);
        groups.addElement(group);
      }
    }

    names = null;
    int groupCount = groups.size();
    FriendEntry[] sorted = new FriendEntry[groupCount];
    groups.copyInto(sorted);
    // Example: [B, stranger, friend, A] becomes [friend, stranger, B, A] after the friend swap and
    // [friend, A, B, stranger] after the stranger swap; the sort then leaves it unchanged.
    for (int i = 0; i < groupCount; i++) {
      // 好友组放到顶部
      if (sorted[i].name.equals(ImSession.friendGroupLabel)) {
        FriendEntry swap = sorted[0];
        sorted[0] = sorted[i];
        sorted[i] = swap;
      }
    }
    for (int i = 0; i < groupCount; i++) {
      // 陌生人组放到底部
      if (sorted[i].name.equals(ImSession.strangerGroupLabel)) {
        FriendEntry swap = sorted[groupCount - 1];
        sorted[groupCount - 1] = sorted[i];
        sorted[i] = swap;
      }
    }
    // 其余分组按名称排序
    for (int i = 1; i < (groupCount - 1); i++) {
      for (int j = i + 1; j < (groupCount - 1); j++) {
        if (sorted[j].name.compareTo(sorted[i].name) < 0) {
          FriendEntry swap = sorted[j];
          sorted[j] = sorted[i];
          sorted[i] = swap;
        }
      }
    }
    // 写回分组集合
    groups.removeAllElements();
    for (int i = 0; i < groupCount; i++) {
      // Groups named "QQ" and "MSN" are expanded each time the list is rebuilt.
      if (sorted[i].name.compareTo("QQ") == 0
          || sorted[i].name.compareTo("MSN") == 0) {
        sorted[i].expanded = true;
      }
      groups.addElement(sorted[i]);
    }
  }

  // 处理来自聊天室的状态消息
  public void handleConferencePresence(String payload) {
    // FROM is the conference address the presence refers to; TY 3 reports an error, with RA as its
    // text and EC as its code.
    String from = HeartbeatThread.getQueryParam("FROM", payload);
    from = HeartbeatThread.urlDecode(from);
    int type = Integer.parseInt(HeartbeatThread.getQueryParam("TY", payload));
    if (type == 3) {
      // 处理进入聊天室时的错误
      String reason = HeartbeatThread.getQueryParam("RA", payload);
      reason = HeartbeatThread.urlDecode(reason);
      int errorCode = Integer.parseInt(HeartbeatThread.getQueryParam(
          "EC", payload));
      // A pending join falls back to state 7. EC 409 reopens the nickname input prefilled with
      // the current resource, and EC 401 opens an empty password input; both are bound to the
      // conference address.
      if (ImSession.joinPending == true) {
        ImSession.joinPending = false;
        ImSession.conferenceMode = false;
        canvas.state = MainCanvas.STATE_CHAT_ROOMS;
        if (errorCode == 409) {
          // 昵称冲突
          if (BBTMIDlet.instance.textInput == null) {
            BBTMIDlet.instance.textInput = new TextInputBox();
          }
          canvas.roomNicknameInput = new StringBuffer(
              new Jid(from).getResource());
          BBTMIDlet.instance.textInput.openForNickname(from,
              canvas.roomNicknameInput, "请输入新的昵称",
              canvas.roomNicknameInput.toString(),
              12, TextField.ANY);

        } else if (errorCode == 401) {
          // 需要密码
          if (BBTMIDlet.instance.textInput == null) {
            BBTMIDlet.instance.textInput = new TextInputBox();
          }
          canvas.roomPasswordInput = new StringBuffer();
          BBTMIDlet.instance.textInput.openForPassword(from,
              canvas.roomPasswordInput, "请输入登录密码", canvas.roomPasswordInput
                  .toString(), 8, TextField.ANY);
        }
        BBTMIDlet.instance.showAlert(reason, Alert.FOREVER, AlertType.ERROR);
        return;
      }
      // A failed room creation, or an error during an active conference, only shows the alert;
      // any other error is ignored.
      if (ImSession.createPending) {
        ImSession.createPending = false;
        ImSession.conferenceMode = false;
        canvas.state = MainCanvas.STATE_CHAT_ROOMS;
        BBTMIDlet.instance.showAlert(reason, Alert.FOREVER, AlertType.ERROR);
        return;
      } else if (ImSession.conferenceMode == true) {
        BBTMIDlet.instance.showAlert(reason, Alert.FOREVER, AlertType.ERROR);
        return;
      }
      return;
    }

    // 解析聊天室成员
    Jid member = parseConferenceMember(payload);

    // 检查消息来自同一个聊天室地址
    if (from.compareTo(currentConference.address) == 0){
        // A type 0 reply from the joined address while a join is pending completes it: the parsed
        // member becomes currentConference, old messages and members are cleared, and the screen
        // moves to state 8. A reply without a usable member leaves the conference instead.
        if (type == 0 && (ImSession.joinPending ||
            ImSession.createPending)) {
          ImSession.joinPending = false;
          ImSession.createPending = false;
          ImSession.conferenceMode = true;
          if (member == null) {
            leaveConference();
            canvas.state = MainCanvas.STATE_CHAT_ROOMS;
            return;
          }
          currentConference = member;
          conferenceMessages.removeAllElements();
          conferenceMembers.removeAllElements();
          canvas.state = MainCanvas.STATE_ROOM_MESSAGES;
          canvas.scrollOffset = 0;
          canvas.pageStart = 0;
      }
      // Both branches pass the member on, so member lists stay current whether or not a join just
      // finished.
      handleConferenceUpdate(member, payload);
    }else{
      // 来自另外一个聊天室的更新
        handleConferenceUpdate(member, payload);
    }
  }

  //接受聊天室消息！
  public synchronized void addConferenceMessage(String payload) {
    // Conversation parses the payload; strangers and messages from the user's own groups are
    // dropped according to acceptStrangers and acceptGroupMsgs.
    Conversation message = new Conversation(payload);

    // 陌生人过滤
    if (acceptStrangers == false && message.isUnknown == true) {
      return;
    }

    // 自己所在的群组不更新
    if (acceptGroupMsgs == false && message.isSelf == true) {
      return;
    }
    // 超出上限时删除最旧的一条，新消息插在最前面
    if (conferenceMessages.size() >= maxConferenceMessages){
      // Newest entries sit at index 0, so the oldest is the last one; at 15 entries it is removed
      // before the new one is inserted.
      conferenceMessages.removeElementAt(conferenceMessages.size() - 1);
    }
    conferenceMessages.insertElementAt(message, 0);
  }

  // 解析由聊天室返回的成员对象
  public Jid parseConferenceMember(String payload) {
    // Returns null unless both FROM and ITJID are non-empty; handleConferencePresence and
    // handleConferenceUpdate treat null as no member.
    String from = HeartbeatThread.getQueryParam("FROM", payload);
    from = HeartbeatThread.urlDecode(from);
    String role = HeartbeatThread.getQueryParam("RO", payload);
    String nickname = HeartbeatThread.getQueryParam("NK", payload);
    nickname = HeartbeatThread.urlDecode(nickname);
    String affiliation = HeartbeatThread.getQueryParam("AF", payload);
    String statusCode = HeartbeatThread.getQueryParam("SC", payload);
    String reason = HeartbeatThread.getQueryParam("RA", payload);
    reason = HeartbeatThread.urlDecode(reason);

    String realJid = HeartbeatThread.getQueryParam("ITJID", payload);
    realJid = HeartbeatThread.urlDecode(realJid);
    Jid member = null;
    if (from.length() > 0 && realJid.length() > 0) {
      member = new Jid(from, realJid, nickname, role, affiliation, statusCode, reason);
    }
    return member;
  }

  // 每当有新聊天室成员信息时的回调
  public synchronized void handleConferenceUpdate(Jid member,
      String payload) {
    // Members whose address does not contain the current conference's domain are ignored. TY 0
    // adds or replaces a member matched by address, and TY 1 removes one.
    if (member == null
        || member.address.indexOf(currentConference.getBareAddress()) == -1){
        return;
    }
    int kind = Integer.parseInt(HeartbeatThread.getQueryParam("TY", payload));
    boolean found = false;
    // With an empty list, a TY 0 member is added at once without scanning.
    if (conferenceMembers.size() <= 0 && kind == 0) {
      conferenceMembers.addElement(member);
      return;
    }
    for (int i = 0; i < conferenceMembers.size(); i++) {
      Jid other = (Jid) conferenceMembers.elementAt(i);
      if (member.address.compareTo(other.address) == 0) {
        found = true;
        if (kind == 1) {
          conferenceMembers.removeElementAt(i);
          // When the removed member is this user, a statusCode containing "307" or "301" ends
          // the conference and shows its reason, while "303" renames the own address to
          // domain/nick so later address matches keep working.
          if (currentConference.address
              .compareTo(member.address) == 0) {
            if (member.statusCode.indexOf("307") != -1
                || member.statusCode.indexOf("301") != -1) {
              ImSession.conferenceMode = false;
              leaveConference();
              if (canvas.state == MainCanvas.STATE_ROOM_MESSAGES
                  || canvas.state == MainCanvas.STATE_ROOM_MEMBERS)
                canvas.state = MainCanvas.STATE_CHAT_ROOMS; // 回退到联系人集合
              BBTMIDlet.instance.showAlert(member.reason, 3000,
                  AlertType.INFO);
            } else if (member.statusCode.indexOf("303") != -1) {
              // 更新在聊天室中的自己的名字
              currentConference.address = currentConference
                  .getBareAddress()
                  + "/" + member.nick;
            }
          }
        } else if (kind == 0) {
          conferenceMembers.setElementAt(member, i);
        }
      }
    }
    // 发现一个新成员
    if (found == false && kind == 0) {
      conferenceMembers.addElement(member);
      return;
    }
  }

  // 清空聊天记录
  public synchronized void clearChatLog() {
    // Clears both the in-memory log and the stored copy for userId.
    chatLog.removeAllElements();
    BBTMIDlet.instance.store.deleteMessageList(userId);
    BBTMIDlet.instance.showAlert("聊天记录已清除!", 2000, AlertType.INFO);
  }

  // 退出聊天室并清空聊天室数据
  public synchronized void leaveConference() {
    // Local conference data is cleared first. The away presence is sent only while conferenceMode
    // is set and a conference is known; afterwards currentConference is null.
    conferenceMessages.removeAllElements(); // 清除所有聊天室消息

    conferenceMembers.removeAllElements();

    // 退出聊天室
    if (ImSession.conferenceMode == true && currentConference != null) {
      connection.sendUnavailable(currentConference.address);
    }
    currentConference = null;
    ImSession.conferenceMode = false;
  }

  public synchronized void removeBuddyEntry(Contact contact) {
    // Removing a binding account also removes every contact of that service; groups are then
    // rebuilt and the display is flagged for refresh.
    int index = indexOfBuddy(contact, buddies);
    if (index == -1){
      return;
    }
    buddies.removeElementAt(index);

    // MSN账号被删除时删除所有MSN好友
    if (contact.isMsnAccount() == true) {
      msnBound = false;
      removeMsnBuddies();
    }
    // QQ账号被删除时删除所有QQ好友
    if (contact.isQqAccount() == true) {
      qqBound = false;
      removeQqBuddies();
    }
    rebuildGroups();
    BBTMIDlet.instance.session.refreshNeeded = true;
  }

  public void removeContact(Contact contact) {
    // Sends removeContact for the bare address; the local list is not changed here.
    connection.removeContact(contact.getBareAddress());
  }

  // 删除所有QQ好友
  public synchronized void removeQqBuddies() {
    // Removes in place with a manual index that advances only when nothing was removed, so
    // adjacent matches are not skipped.
    int i = 0;

    while (i < buddies.size()) {
      Contact contact = (Contact) buddies.elementAt(i);

      if (contact.serviceKind == 1) {
        buddies.removeElementAt(i);
      } else {
        i++;
      }
    }
  }

  // 删除所有MSN好友
  public synchronized void removeMsnBuddies() {
    // Same in-place removal as removeQqBuddies, for serviceKind 2.
    int i = 0;
    while (i < buddies.size()) {
      Contact contact = (Contact) buddies.elementAt(i);

      if (contact.serviceKind == 2) {
        buddies.removeElementAt(i);
      } else {
        i++;
      }
    }
  }

  /**
   * type 0 maps to presence 1 and 1 to presence 0. Any other value, an empty list or an unknown
   * contact leaves everything unchanged.
   */
  public synchronized void updateBuddyPresence(Contact contact,
      int type, String show, String statusText) {
    if (buddies.size() <= 0) {
      return;
    }

    int online = 0;

    if (type == 0)
      online = 1;
    else if (type == 1)
      online = 0;
    else
      return;

    // 检查好友是否存在
    int index = indexOfBuddy(contact, buddies);
    if (index == -1){
      return;
    }
    Contact buddy = (Contact) buddies.elementAt(index);

    // 修改状态
    buddy.presence = (short) (online > 0 ? 1
        : 0);

    // 更新通信地址
    buddy.address = contact.address;

    // "dnd" then overrides with 2 and "away" with 3, so presence ends as 0, 1, 2 or 3.
    if (show.compareTo("dnd") == 0){
      buddy.presence = 2;
    }else if (show.compareTo("away") == 0){
      buddy.presence = 3;
    }

    // QQ与MSN好友更新显示名
    if (buddy.serviceKind > 0 && statusText.length() > 0) {
      buddy.displayName = statusText;
    }
    // The status of the binding accounts themselves is mirrored in msnPresence and qqPresence.
    if (contact.isMsnAccount() == true) {
      msnPresence = buddy.presence;
    }
    if (contact.isQqAccount() == true) {
      qqPresence = buddy.presence;
      if (qqPresence > 0 && qqInvisiblePending == true) {
        qqPresence = 4;
        qqInvisiblePending = false;
      }
    }
  }

  // 处理来自服务的订阅请求
  public synchronized void handleSubscribe(String payload) {
    // Requests from blocked senders are dropped. For serviceKind 0 the store's getFriendRequestMode
    // value decides: 0 accepts, 2 rejects, and other values queue the request. Other services
    // always queue the raw payload in pendingNotices and play a sound.
    String address = HeartbeatThread.getQueryParam("FROM", payload);
    address = HeartbeatThread.urlDecode(address);
    Contact sender = new Contact(address);
    if (indexOfBuddy(sender, blockedBuddies) >= 0) {
      return;
    }
    int requestMode = BBTMIDlet.instance.store.getFriendRequestMode(); // 获取好友请求处理方式
    if (sender.serviceKind == 0) {
      if (requestMode == 0) {
        // 自动接受请求
        connection.acceptSubscription(sender);
        return;
      }
      if (requestMode == 2) {
        // 自动拒绝请求
        connection.unsubscribe(sender);
        return;
      }
    }
    sender = null;

    pendingNotices.addElement(payload);
    payload = null;
    BBTMIDlet.instance.playNotification();
    BBTMIDlet.instance.session.refreshNeeded = true;
  }

  // 记录收到指定好友的消息
  public void markBuddyUpdated(Contact buddy) {
    // Marks the stored entry, not the argument: pending is set and unread is incremented.
    int index = indexOfBuddy(buddy, buddies);
    if (index == -1){
      return;
    }
    Contact stored = (Contact) buddies.elementAt(index);
    stored.pending = true;
    stored.unread++;
    buddies.setElementAt(stored, index);
    stored = null;
    // 通知数据更新了
    BBTMIDlet.instance.session.refreshNeeded = true;
  }

  //处理聊天消息！
  public void handleIncomingMessage(String payload) {
    //用于存储消息发送者
    Contact sender = new Contact(HeartbeatThread.urlDecode(HeartbeatThread
        .getQueryParam("FROM", payload)));

    // Blocked senders are dropped before anything is logged.
    if (indexOfBuddy(sender, blockedBuddies) >= 0){
      //如果过滤列表中存在
      return;
    }

    //发送者不在好友列表中
    if (indexOfBuddy(sender, buddies) == -1) {
      // An unknown sender is merged as a new contact first, so markBuddyUpdated below finds an
      // entry to mark.
      Vector newBuddies = new Vector();
      newBuddies.addElement(sender);
      mergeBuddies(newBuddies);
      newBuddies.removeAllElements();
    }

    
    synchronized (this) {

      // Same 200-entry cap as sendMessageTo; the oldest entry is dropped.
      if (chatLog.size() >= maxChatLog){
        // 达到上限时删除最早的消息
        chatLog.removeElementAt(0);
      }
      chatLog.addElement(new Message(payload));
    }

    // 更新数据
    markBuddyUpdated(sender);

    // 通过声音通知
    BBTMIDlet.instance.playNotification();

    // 自动回复消息
    if (!sender.isBareDomain() && autoReply && autoReplyText != null
        && autoReplyText.length() > 0) {
      // An auto reply goes only to senders that are not bare domains, and only when it is enabled
      // with non-empty text.
      connection.sendMessage(sender, 0, autoReplyText);
    }
  }

  /**
   * Errors while reading the packet are only printed; startSession runs in every case with the
   * stored loginName.
   */
  public void loadFromBytes(byte[] data) {
    try {
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(input);
      canvas.readTheme(in, true);
      in.close();
      in = null;
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    startSession(loginName);
  }

  // 建立与服务器的连接并登录
  public void startSession(String address) {
    try {
      // Does nothing unless handleLoginResult has set sessionReady.
      if (sessionReady == false) {
        return;
      }

      // 从登录地址中提取域
      domain = address.substring(0, address.indexOf('@'));

      // Binding addresses are reset to fixed literals until mergeBuddies finds the real accounts.
      msnAccount = "msn";
      msnBound = false;
      qqAccount = "qq";
      qqBound = false;
      address = address.substring(address.indexOf('@') + 1);
      // The connection is created for the host part and started before login is sent; the
      // heartbeat is created last, after login has been queued.
      connection = new NetClient(address, canvas.useProxy, this);
      address = null;
      connection.startSending();
      // 发送用户名、密码和域登录
      connection.login(userId, password, domain, canvas.invisibleLogin);
      // presenceStatus follows the login choice: 4 when invisibleLogin is set, 1 otherwise.
      if (canvas.invisibleLogin == true) {
        presenceStatus = 4;
      } else {
        presenceStatus = 1;
      }
      heartbeat = new HeartbeatThread(connection);
    } catch (Exception e) {
      // Any failure leaves the session neither ready nor logged in.
      sessionReady = false;
      loggedIn = false;
      e.printStackTrace();
    }
  }

  // 返回第一个带资源的好友
  public Contact findActiveBuddy() {
    // Returns the first buddy in list order for which hasResource holds, or null.
    Contact buddy;
    for (int i = 0; i < buddies.size(); i++) {
      buddy = (Contact) buddies.elementAt(i);
      if (buddy.hasResource() == true) {
        return buddy;
      }
    }
    return null;
  }

  // 请求选择指定的服务项目
  public void sendMediaSelect(AppInfo info) {
    // Example: url "h/a/b?k=v" gives server "h", loc "/a/b", and send as the URL-encoded
    // "k=v"; serviceUrlPrefix becomes "h/a/", but only when it is still null.
    String loc = info.url;
    int slash = loc.indexOf('/');
    if (serviceUrlPrefix == null) {
      // 记录服务地址前缀
      int ix = loc.lastIndexOf('/');
      serviceUrlPrefix = info.url.substring(0, ix + 1);
    }
    loc = null;
    String host = info.url.substring(0, slash); // 主机
    StringBuffer sb = new StringBuffer();
    sb.append("CMD=SEL&server=");
    sb.append(host);
    String path = null; // 主机后的路径
    String params = null; // 查询参数
    // The last '?' splits path from parameters; without one, everything after the host is the
    // path.
    int q = info.url.lastIndexOf('?'); // 检查参数
    if (q < 0) {
      path = info.url.substring(slash);
    } else {
      path = info.url.substring(slash, q);
      params = HeartbeatThread.urlEncode(info.url.substring(q + 1));
    }
    if (path != null) {
      sb.append("&loc=");
      sb.append(path);
    }
    if (params != null) {
      sb.append("&send=");
      sb.append(params);
    }
    connection.enqueue(sb.toString());
  }

  // 返回导航集合中的上一项
  public void popNavigation() {
    // The first entry is never removed; the new last entry is reloaded on the screen.
    if (navHistory != null && navHistory.size() > 1) {
      navHistory.removeElementAt(navHistory.size() - 1);

      AppInfo ai = (AppInfo) navHistory.elementAt(navHistory.size() - 1);
      canvas.loadServiceItem(ai);
    }
  }

  // 把服务项目加入导航集合
  public void pushNavigation(AppInfo ai) {
    // Entries are compared by url without its query part, so "x?p=1" and "x?p=2" count as
    // the same place and only the first is kept.
    if (navHistory == null) {
      navHistory = new Vector();
    }
    // 不含参数部分的地址相同时不重复加入
    boolean dupe = false;
    for (int i = 0; i < navHistory.size(); i++) {
      AppInfo entry = (AppInfo) navHistory.elementAt(i);
      String entryPath = null;
      String path = null;
      int q = entry.url.indexOf('?');
      if (q < 0) {
        entryPath = entry.url;
      } else {
        entryPath = entry.url.substring(0, q);
      }
      q = ai.url.indexOf('?');
      if (q < 0) {
        path = ai.url;
      } else {
        path = ai.url.substring(0, q);
      }
      if (entryPath.compareTo(path) == 0) {
        dupe = true;
        break;
      }
    }
    if (dupe == false)
      navHistory.addElement(ai);
  }

  // 给好友点播图片或铃声
  public void sendMediaPlayed(Contact peer, AppInfo ai) {
    // TY is 5 for kind 1 and 4 otherwise. The service id is sent raw, while the target url and
    // the readable text are URL-encoded.
    StringBuffer buf = new StringBuffer();
    buf.append("&CMD=MSG&TO=");
    buf.append(peer.getBareAddress());
    buf.append("&TY=");
    buf.append(ai.kind == 1 ? 5
        : 4);
    buf.append("&SID=");
    buf.append(ai.serviceId);
    buf.append("&TARGET=");
    buf.append(HeartbeatThread.urlEncode(ai.url));
    String text = "为您点播了"
        + (ai.kind == 1 ? "图片:" : "铃声:")
        + ai.title + "(" + ai.description + ")";
    buf.append("&TXT=");
    buf.append(HeartbeatThread.urlEncode(text));
    text = null;
    connection.enqueue(buf.toString());
  }

  // 当连接断开时根据原因实例化
  public void handleDisconnect(String reason) {
    // The alert is shown first, then all state is reset and the screen goes home.
    BBTMIDlet.instance.showAlert("网络连接中断,请重新登录!"
        + reason, Alert.FOREVER, AlertType.ERROR);
    resetSession();
    canvas.openLogin();
  }

  // 请求搜索结果的指定页，页码从1开始
  public void requestSearchPage(int page) {
    // Pages start at 1; lower values are raised to 1, and the page is kept in searchPage.
    if (page < 1) {
      page = 1;
    }
    searchPage = page;
    StringBuffer buf = new StringBuffer();
    buf.append("CMD=SEA&type=1"); // to search user
    buf.append("&page=");
    buf.append(String.valueOf(page));
    buf.append("&num=");
    buf.append(searchPageSize);
    connection.enqueue(buf.toString());
  }

  // 使用查询字符串构建请求
  public void requestSearchPageWithQuery(int page) {
    // 验证输入的分页数量
    if (page < 1) {
      page = 1;
    }
    searchPage = page;
    StringBuffer buf = new StringBuffer();
    // searchQuery is inserted as given and the page number follows it directly, so the query must
    // end with the page parameter's name.
    buf.append("CMD=SEA&"); // to search user
    buf.append(searchQuery);
    buf.append(String.valueOf(page));
    connection.enqueue(buf.toString());
  }

  //处理服务器反馈！
  public void handleServerCommand(String payload) {
    // CMD selects the handler. The checks are separate ifs, not else-ifs, and any exception is
    // printed and swallowed, so one malformed reply does not stop the session.
    if (payload.length() < 1){
      return;
    }

    String action = HeartbeatThread.getQueryParam("CMD", payload);
    try {
      // 步骤1 登录情况
      if (action.equals("LOGIN") == true) {
        // A non-numeric RS throws, which ends processing of this reply.
        int code = Integer.parseInt(HeartbeatThread.getQueryParam("RS", payload));
        listReceived = false;
        selfCardUpdated = false;

        //验证成功 
        if (code == 0 && loggedIn == false) {
          // Only the first success builds selfCard from userId and domain and requests the room
          // list.
          loggedIn = true;
          selfCard = new Buddy(userId + '@' + domain, null, null,
              null, null, null);
          connection.requestRoomList();
        }
        //用户名验证失败
        else if (code != 0) {
          // The reason in RA is shown, and the session reset, only while sessionReady is set; the
          // method returns before the final login step in either case.
          String reason = HeartbeatThread.getQueryParam("RA", payload);
          reason = HeartbeatThread.urlDecode(reason);
          // 验证失败就清空
          if (sessionReady == true) {
            canvas.openLogin();
            resetSession();
            BBTMIDlet.instance.showAlert(reason, Alert.FOREVER, AlertType.ERROR);
          }

          return;
        }
      }

      //步骤2  VCard请求信息 
      if (action.equals("VCARD")) {
        // A card for this user replaces selfCard and counts as received once logged in, and the
        // editor opens only in state 11. Any other card opens the editor and updates that buddy's
        // displayName.
        String jid = HeartbeatThread.getQueryParam("JID", payload);
        String name = HeartbeatThread.getQueryParam("NK", payload);
        name = HeartbeatThread.urlDecode(name);
        String sex = HeartbeatThread.getQueryParam("SX", payload);
        String age = HeartbeatThread.getQueryParam("AG", payload);
        String desc = HeartbeatThread.getQueryParam("AD", payload);
        desc = HeartbeatThread.urlDecode(desc);
        String city = HeartbeatThread.getQueryParam("SC", payload);
        city = HeartbeatThread.urlDecode(city);

        Contact contact = new Contact(jid);
        Buddy buddy = new Buddy(jid, name, age,
            sex, desc, city);
        sex = age = desc = city = null;
        //如果用户信息和自己的帐号一致
        if (contact.getUsername().compareTo(userId) == 0) {
          selfCard = buddy;
          if (sessionReady == true && loggedIn == true){
            selfCardUpdated = true;
          }

          if (loggedIn == true && canvas.state == MainCanvas.STATE_NOTICE) {
            canvas.openContactDetail(buddy);
          }
        } else {
          canvas.openContactDetail(buddy);

          int index = indexOfBuddy(contact, buddies);
          if (index != -1) {
            // 修改已存在的好友昵称
            Contact existing = (Contact) buddies.elementAt(index);
            existing.displayName = name;
            buddies.setElementAt(existing, index);
          }
        }
      }

      // 步骤3 获取用户好友数据
      if (action.equals("LIST")) {
        // 通过远程集合构建本地集合
        Vector received = parseGroups(payload);

        // 合并接收过来的集合
        mergeBuddies(received);
        received = null;

        // Each LIST reply is merged into the existing buddies rather than replacing them;
        // listReceived is set only after login.
        BBTMIDlet.instance.session.refreshNeeded = true;

        if (sessionReady == true && loggedIn == true) {
          listReceived = true;
        }
      }

      // 步骤4 更新单个好友条目
      if (action.equals("SETLIST")) {
        // A single-entry update built from JID, NK, SUB, GP and ASK goes through the same merge as
        // a full list.
        String jid = HeartbeatThread.getQueryParam("JID", payload);
        jid = HeartbeatThread.urlDecode(jid);
        String name = HeartbeatThread.getQueryParam("NK", payload);
        name = HeartbeatThread.urlDecode(name);
        String sub = HeartbeatThread.getQueryParam("SUB", payload);
        String ask = HeartbeatThread.getQueryParam("ASK", payload);
        String group = HeartbeatThread.getQueryParam("GP", payload);
        group = HeartbeatThread.urlDecode(group);

        Vector received = new Vector();

        // 补全JID的域
        if (jid.indexOf('@') == -1 && new Contact(jid).isBareDomain() == false) {
          // A JID without '@' that is not a bare domain gets the session domain appended after an
          // '@'.
          jid = jid + "@" + domain;
        }
        Contact contact = new Contact(jid, name, sub, group, ask);
        jid = name = sub = group = ask = null;
        received.addElement(contact);
        contact = null;

        // 每次合并更新一个条目
        mergeBuddies(received);
        received = null;
        BBTMIDlet.instance.session.refreshNeeded = true;
      }
      
      // 步骤5 订阅用户
      if (action.equals("SUB"))
        handleSubscribe(payload);
      
      // 步骤6 从基表删除用户
      if (action.equals("REMOVE")) {
        // The contact is removed by matching through indexOfBuddy, so a binding account also takes
        // its service's contacts with it.
        String jid = HeartbeatThread.getQueryParam("JID", payload);
        jid = HeartbeatThread.urlDecode(jid);

        Contact contact = new Contact(jid);
        jid = null;
        removeBuddyEntry(contact);
        contact = null;
        BBTMIDlet.instance.session.refreshNeeded = true;
      }
      
      // 步骤7 获取聊天室集合
      if (action.equals("GETDI")) {
        // The conference service is stored, and the parsed list replaces conferences when it is
        // non-empty.
        conferenceService = HeartbeatThread.getQueryParam("FROM", payload);
        conferenceService = HeartbeatThread.urlDecode(conferenceService);

        setConferences(parseConferenceList(payload));
      }
      
      // 步骤8 状态消息
      if (action.equals("PRE")) {
        // Presence from inside the current conference domain goes to handleConferencePresence.
        // Anything else updates a buddy, with SH passed as the status word and ST as the display
        // text.
        Contact buddy = new Contact(HeartbeatThread.urlDecode(HeartbeatThread
            .getQueryParam("FROM", payload)));
        int type = Integer.parseInt(HeartbeatThread.getQueryParam("TY", payload));
        String statusText = HeartbeatThread.getQueryParam("ST", payload);
        statusText = HeartbeatThread.urlDecode(statusText);
        String show = HeartbeatThread.getQueryParam("SH", payload);
        show = HeartbeatThread.urlDecode(show);

        if (currentConference != null
            && buddy.getBareAddress().indexOf(currentConference.getBareAddress()) != -1) {
          // 显示聊天室活动
          handleConferencePresence(payload);
        } else {
          // 好友状态更新
          updateBuddyPresence(buddy, type, show, statusText);
          BBTMIDlet.instance.session.refreshNeeded = true;
        }
      }
      
      // 步骤9 好友消息处理
      if (action.equals("MSG")) {
        Contact buddy = new Contact(HeartbeatThread.urlDecode(HeartbeatThread
            .getQueryParam("FROM", payload)));
        int type = Integer.parseInt(HeartbeatThread.getQueryParam("TY", payload));
        String content = HeartbeatThread.getQueryParam("TXT", payload);
        content = HeartbeatThread.urlDecode(content);
        String time = HeartbeatThread.getQueryParam("TM", payload);
        time = HeartbeatThread.urlDecode(time);

        // TM is normalised before storing. Without it the local time is appended; otherwise the
        // old TM field is cut out and the formatted time appended. Example: "CMD=MSG&TM=t&TXT=x"
        // becomes "CMD=MSG&TXT=x&TM=" followed by formatDate("t").
        if (time.length() == 0) {
          // 添加本地时间
          payload += "&TM="
              + BBTMIDlet.instance.getTimeString(true);
        } else {
          // 用格式化后的时间替换原来的&TM参数
          int ix1 = payload.indexOf("&TM=");
          int ix2 = payload.indexOf("&", ix1 + 1);
          String pre = payload.substring(0, ix1);
          String post = "";
          if (ix2 >= 0){
            post = payload.substring(ix2, payload.length());
          }
          payload = pre + post + "&TM="
              + BBTMIDlet.instance.formatDate(time);
        }
        time = null;
        // Blank messages are dropped, except type 3, which reports a failed send.
        if (type != 3 && content.trim().length() < 1) {
          return;
        }

        // The failed target is shown as resource[username] inside a conference and as
        // label(username) otherwise, with the original text and the RA reason.
        if (type == 3) {
          String target = "";
          if (conferenceMode == true && currentConference != null
              && buddy.getBareAddress().indexOf(
                  currentConference.getBareAddress()) != -1) {
            Jid member = new Jid(HeartbeatThread.urlDecode(HeartbeatThread
                .getQueryParam("FROM", payload)));
            //获得用户所在的聊天室信息！
            target = member.getResource() + "[" + member.getUsername() + "]";
          } else {
            target = buddy.getDisplayLabel() + "("
                + buddy.getUsername() + ")";
          }
          //发送消息失败
          String text = "消息发送失败！\n发往:"
              + target
              + "\n"
              + "内容:"
              + HeartbeatThread.urlDecode(HeartbeatThread
                  .getQueryParam("TXT", payload)) + "\n"
              + "错误原因:"
              + HeartbeatThread.urlDecode(HeartbeatThread
                  .getQueryParam("RA", payload));

          //显示一条错误！
          BBTMIDlet.instance.showAlert(text, Alert.FOREVER,
              AlertType.ERROR);

        } 
        else if (conferenceMode == true && currentConference != null
            && buddy.getBareAddress().indexOf(
                currentConference.getBareAddress()) != -1) {
          // 消息从聊天室里面传达
          addConferenceMessage(payload);
        } 
        
        else if (buddy.isBareDomain() && (buddy.serviceKind > 0
            || buddy.getBareAddress().compareTo(domain) == 0)) {
          // Bare-domain senders that are a bound service, or the session domain itself, are queued
          // as notices instead of chats.
          pendingNotices.addElement(payload);
          BBTMIDlet.instance.session.refreshNeeded = true;
        } 
        
        else if (buddy.getHost().indexOf("conference.") == -1) {
          // 私聊消息
          handleIncomingMessage(payload);
        }
        // A message from a conference host while not in that conference matches none of the
        // branches above and is dropped.
      }
      
      // 步骤10 会话匹配的MSN账号
      if (action.equals("GETMSN")) {
        // The decoded FROM becomes msnAccount. A non-empty NA means an account is already bound
        // and opens the edit screen; otherwise the new-binding screen opens.
        msnAccount = HeartbeatThread.getQueryParam("FROM", payload);
        msnAccount = HeartbeatThread.urlDecode(msnAccount);
        String boundAccount = HeartbeatThread.getQueryParam("NA", payload);
        boundAccount = HeartbeatThread.urlDecode(boundAccount);
        String nickname = HeartbeatThread.getQueryParam("NK", payload);
        nickname = HeartbeatThread.urlDecode(nickname);
        if (boundAccount.length() > 0) {
          // 帐户已被绑定
          canvas.openBoundMsn(boundAccount);
        } else {
          // 帐户尚未绑定
          canvas.openMsnBind();
        }
      }

      if (action.equals("SETMSN")) {
        // RS=0 绑定成功, RS=1 绑定失败
        int code = Integer.parseInt(HeartbeatThread.getQueryParam("RS", payload));
        // RS 0 discards the input buffers and shows success; RS 1 returns to state 26 and shows
        // the RA reason; other codes do nothing.
        if (code == 0) {
          // 解除任何正在编辑
          canvas.msnAccountInput = null;
          canvas.msnPasswordInput = null;
          canvas.openContacts();

          BBTMIDlet.instance.showAlert("MSN绑定成功!", 3000,
              AlertType.INFO);
        } else if (code == 1) {
          String reason = HeartbeatThread.getQueryParam("RA", payload);
          reason = HeartbeatThread.urlDecode(reason);
          canvas.state = MainCanvas.STATE_MSN_BIND;
          // 提示输入
          BBTMIDlet.instance.showAlert("MSN绑定失败!" + reason, Alert.FOREVER,
              AlertType.ERROR);
        }
      }

      // 步骤11 获取QQ绑定账号
      if (action.equals("GETQQ")) {
        // qqGateway is stored for sendQqBinding. A non-empty NA opens the editor; otherwise the
        // binding screen opens.
        qqGateway = HeartbeatThread.getQueryParam("FROM", payload);
        qqGateway = HeartbeatThread.urlDecode(qqGateway);
        String boundAccount = HeartbeatThread.getQueryParam("NA", payload);
        boundAccount = HeartbeatThread.urlDecode(boundAccount);

        if (boundAccount.length() > 0) {
          // 帐户已被绑定
          canvas.openBoundQq(boundAccount);
        } else {
          canvas.openQqBind();
        }
      }
      
      // 步骤12 设置绑定
      if (action.equals("SETQQ")) {
        // RS=0 绑定成功, RS=1 绑定失败
        int code = Integer.parseInt(HeartbeatThread.getQueryParam("RS", payload));
        // Mirrors SETMSN: RS 0 clears the input buffers and shows success; RS 1 returns to state
        // 24 with the reason.
        if (code == 0) {
          // 解除任何正在编辑
          canvas.qqNumberInput = null;
          canvas.qqPasswordInput = null;
          canvas.openContacts();

          BBTMIDlet.instance.showAlert("QQ绑定成功!", 3000,
              AlertType.INFO);
        } else if (code == 1) {
          String reason = HeartbeatThread.getQueryParam("RA", payload);
          reason = HeartbeatThread.urlDecode(reason);
          canvas.state = MainCanvas.STATE_QQ_BIND;
          // 提示输入
          BBTMIDlet.instance.showAlert("QQ绑定失败!" + reason,
              Alert.FOREVER, AlertType.ERROR);
        }
      }
      
      // 登录完成且好友列表已收到
      if (sessionReady == true
          && loggedIn == true
          && listReceived == true
      ) {
        // Runs once per login, because clearing sessionReady stops later replies from repeating
        // it. Stored messages are loaded into chatLog before the list is rebuilt.
        BBTMIDlet.instance.store.loadMessageList(userId, chatLog);
        sessionReady = false;
        canvas.openContacts();
        canvas.rebuildDisplayList();

        // Presence to bound accounts depends on store flags: getMsnAutoLogin gates
        // msnAccount, and getQqAutoLogin gates qqAccount, which gets type 2 and sets qqInvisiblePending
        // when invisibleLogin is set, and type 0 otherwise.
        if (msnBound == true
            && BBTMIDlet.instance.store.getMsnAutoLogin() == true) {
          connection.sendPresence(0, msnAccount,
              "");
        }
        if (qqBound == true
            && BBTMIDlet.instance.store.getQqAutoLogin() == true) {
          if (canvas.invisibleLogin == true) {
            connection
                .sendPresence(2, qqAccount,
                    "");
            qqInvisiblePending = true;
          } else {
            qqInvisiblePending = false;
            connection.sendPresence(0, qqAccount,
                "");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
