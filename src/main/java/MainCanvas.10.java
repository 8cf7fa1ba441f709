/*
 * Runs a full-screen, key-driven interface in which the single state field picks the handler for
 * each key: keyPressed dispatches, and a background run() loop drives the splash, a two-frame
 * animation and a blink timer. The list screens share one cursor model: pageStart plus
 * scrollOffset is the absolute index of the highlighted row, Up and Down move scrollOffset within
 * the list size, and the keys 1, 3, 7 and 9 page up, jump home, page down or jump to the end. On
 * list screens the left soft key toggles confirmPending, and while it is set every key goes to
 * handleDialogKey instead of the list. Left and Right move state between the top-level categories
 * 4 to 9, skipping some by account flags, and most of these moves rebuild displayItems. Shared
 * objects such as config, the forms and the display are reached through BBTMIDlet.instance and
 * BBTMIDlet.display.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implements Runnable so a thread can drive run() while key events arrive through keyPressed.
 */
public class MainCanvas extends FullCanvas implements Runnable {
   private static final short MENU_ITEM_HEIGHT_UNUSED = 4;

   private static final short BORDER_WIDTH = 6;

   /**
    * Value 26 is the state that keyPressed routes to handleQqSettingsKey.
    */
   public static final short SCREEN_SETTINGS = 26;

   private static final short AVATAR_CELL_STEP = 29;

   /**
    * Value 31 is the state that keyPressed routes to handleHistoryKey.
    */
   private static final short SCREEN_GROUPS = 31;

   /**
    * Value 37 is a state in which keyPressed dispatches nothing and only repaints.
    */
   public static final short SCREEN_HELP = 37;

   /**
    * Value 39 is the state that keyPressed routes to handleChatRoomKey.
    */
   public static final short SCREEN_EXIT = 39;

   /**
    * Friend found by the add-friend lookup; cleared on that screen's Back and before loading a
    * service item for a contact.
    */
   public Contact selectedFriend;

   /**
    * First visible line of the state-41 list, kept between 0 and errorLog.size() - 5 by
    * handleListKey.
    */
   public short cursorX = 0;

   /**
    * Screen restored when the state-41 list or the emoticon picker closes; the picker also casts
    * it to TextBox to insert text.
    */
   public Displayable previousDisplayable;

   /**
    * State restored when those same two screens close.
    */
   public short menuCursor = 0;

   /**
    * Current screen; keyPressed dispatches on it, and run() moves it from 0 to 1 after the splash.
    */
   public short state = 0;

   /**
    * Focused field (0 name, 1 password) on the room-name screen, and the highlighted emoticon
    * index in the picker; reset to 0 when either closes.
    */
   public short focusIndex2 = 0;

   /**
    * Offline filter flag, flipped by the * key on the main lists, which then rebuild their rows.
    */
   public boolean showOffline = true;

   /**
    * Flipped by the # key on several list screens.
    */
   public boolean busy = false;

   /**
    * While true, run() counts blinkCounter up each tick and clears this flag once the count passes
    * 8.
    */
   public boolean blinking = false;

   public short blinkCounter = 0;

   /**
    * Rows per page, used by the page-up, page-down and end keys of every list.
    */
   public int pageSize;

   public int listTop = 35;

   /**
    * Offset of the highlight within the page; Up and Down change only this, never pageStart.
    */
   public int scrollOffset = 0;

   /**
    * Index of the first row of the page; the page keys change only this, except home and end,
    * which also set scrollOffset.
    */
   public int pageStart = 0;

   /**
    * Toggled between 2 and 0 on every 300 ms tick of run().
    */
   public int animFrame = 2;

   public int iconX = 20;

   public int footerY = 58;

   public int iconMargin = 18;

   /**
    * Dropped, together with iconCache, whenever an option menu is closed with the left soft key.
    */
   public Hashtable itemCache;

   public Hashtable iconCache;

   /**
    * While true, the list handlers send every key to handleDialogKey; the left soft key toggles it
    * and Back clears it.
    */
   public boolean confirmPending = false;

   public TreeNode chatForm;

   public TreeNode cancelItem;

   public TreeNode groupItem;

   public TreeNode contactList;

   public TreeNode chooseItem;

   public TreeNode emojiForm;

   public TreeNode historyPanel;

   public TreeNode blacklistPanel;

   public TreeNode aboutPanel;

   public TreeNode currentGroup;

   public TreeNode detailPanel;

   /**
    * Row last read by openSelectedItem.
    */
   public Object selectedItem;

   public String statusText;

   public Image iconSheet;

   public boolean hasUnread;

   public boolean needsRedraw;

   public boolean hasFocus;

   public StringBuffer regionText;

   /**
    * Rows of the state-41 list; its size bounds cursorX, and handleListKey sets it to null on
    * Back, after which the clamp is skipped.
    */
   public Vector errorLog = new Vector();

   public String menuLabel = "菜单";

   /**
    * Rows of the current list: FriendEntry groups, Integer indexes into buddies or String notices
    * on the main lists, and Integer indexes into chatLog on the history list.
    */
   public Vector displayItems;

   public Buddy account;

   /**
    * Reset to 0 whenever the cursor or page moves in the broadcast and history lists.
    */
   public int chatIndex = 0;

   /**
    * Edited in place by the text entry that Select opens on the add-friend screen, up to 10
    * characters.
    */
   public StringBuffer friendIdBuffer;

   public StringBuffer nameInput;

   public boolean autoLogin;

   public StringBuffer passwordInput;

   public StringBuffer draftText;

   public boolean busy2 = false;

   /**
    * Room password typed on the room-name screen, up to 8 characters.
    */
   public StringBuffer infoBuffer;

   /**
    * Room name typed on the room-name screen, up to 12 characters.
    */
   public StringBuffer emptyBuffer;

   /**
    * Handles the state-41 list: Back restores the saved state and screen, and Up and Down scroll
    * one line at a time.
    */
   public void handleListKey(int keyCode) {
      switch (keyCode) {
         case -7: // Back: close the list, return to the previous state
            this.confirmPending = false;
            BBTMIDlet.instance.config.releasePlayer();
            // Returns to whatever state menuCursor holds and rebuilds its rows before the saved
            // screen is shown again.
            this.state = this.menuCursor;
            this.rebuildDisplayList();
            BBTMIDlet.display.setCurrent(this.previousDisplayable);
            this.errorLog = null;
            break;
         case -2: // Down: scroll forward
            this.cursorX++;
            break;
         case -1: // Up: scroll back
            this.cursorX--;
      }

      // The clamp keeps up to five lines filled: with 12 entries cursorX stops at 7, and with 3
      // entries size - 5 is -2, so the second check lifts it to 0.
      if (this.errorLog != null) {
         if (this.cursorX >= this.errorLog.size() - 5) {
            this.cursorX = (short) (this.errorLog.size() - 5);
         }

         if (this.cursorX < 0) {
            this.cursorX = 0;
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
            this.confirmPending = false;
            this.friendIdBuffer = null;
            this.selectedFriend = null;
            this.showContactInfo();
            break;
         case -6: // Confirm: look the typed ID up among the friends and send to that friend
            // An empty ID makes Confirm do nothing.
            if (this.friendIdBuffer.length() <= 0) {
               return;
            }

            this.selectedFriend = BBTMIDlet.instance.config.findBuddyByName(this.friendIdBuffer.toString());
            // An ID that is not in the friend list shows a confirmation alert and leaves the
            // screen open so the ID can be corrected.
            if (this.selectedFriend == null) {
               BBTMIDlet.instance.showAlert("您所填写的邦号不在好友列表中。请先将对方加为好友再进行点播操作。",
                     -2, AlertType.CONFIRMATION);
               break;
            }

            BBTMIDlet.instance.config.sendMessageTo(this.selectedFriend, BBTMIDlet.instance.config.firstServiceLink());
            // After sending, the method calls itself with Back to clear the buffer and selection
            // and return to the contact info.
            this.handleAddFriendKey(-7);
            break;
         case -5: // Select: open a text entry for the ID field
            // The buffer itself is passed, so the entered text lands in friendIdBuffer; the limit
            // is 10 characters and the last argument is 2.
            BBTMIDlet.instance.database.open(this.friendIdBuffer, "好友邦邦号", this.friendIdBuffer.toString(), 10, 2);
      }
   }

   /**
    * Key handler for state 15, the list of blockedBuddies, using the same soft-key, cursor and
    * number-key scheme as the other lists.
    */
   public void handleOptionKey(int keyCode) {
      if (this.confirmPending) {
         this.handleDialogKey(keyCode);
         return;
      }

      if (keyCode == -6) { // toggle the Options menu for the blocked-contacts screen
         // Pressing the left soft key again closes the menu and drops the two caches.
         this.confirmPending = !this.confirmPending;
         if (this.confirmPending) {
            this.showOptionMenu();
         } else {
            this.itemCache = null;
            this.iconCache = null;
         }

         return;
      }

      if (keyCode == -7 && !this.confirmPending) { // Back: back to the main list
         // Back resets the highlight to the top of the page and returns to state 4 with freshly
         // rebuilt rows.
         this.confirmPending = false;
         this.scrollOffset = 0;
         this.state = 4;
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
            int index = 0;
            int size = BBTMIDlet.instance.config.blockedBuddies.size();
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
         case 35: // # — toggle busy flag
            this.busy = !this.busy;
            break;
         case 49: // 1 — page up
            // Page keys shift pageStart by a whole page and leave scrollOffset as it is.
            this.pageStart -= this.pageSize;
            break;
         case 51: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case 55: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case 57: // 9 — end
            // End puts the highlight on the last entry: with 23 entries and pageSize 7, pageStart
            // becomes 16 and scrollOffset 6, which sum to 22.
            this.pageStart = BBTMIDlet.instance.config.blockedBuddies.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Flips soundOn, reports the new value in a 1.5 s info alert and persists it; the text is
    * chosen after the flip, so it matches the saved value.
    */
   public void toggleMessageSound() {
      BBTMIDlet.instance.config.soundOn = !BBTMIDlet.instance.config.soundOn;
      String message = null;
      if (BBTMIDlet.instance.config.soundOn) {
         message = "消息提示音已开启!";
      } else {
         message = "消息提示音已关闭!";
      }

      BBTMIDlet.instance.showAlert(message, 1500, AlertType.INFO);
      BBTMIDlet.instance.config.saveSettings();
   }

   /**
    * Same pattern for autoForward: flip it, show a 1.5 s alert chosen from the new value, then
    * call saveSettings.
    */
   public void toggleAutoReply() {
      BBTMIDlet.instance.config.autoForward = !BBTMIDlet.instance.config.autoForward;
      String message = null;
      if (BBTMIDlet.instance.config.autoForward) {
         message = "自动回复已开启!";
      } else {
         message = "自动回复已关闭!";
      }

      BBTMIDlet.instance.showAlert(message, 1500, AlertType.INFO);
      BBTMIDlet.instance.config.saveSettings();
   }

   /**
    * Key handler for states 4 to 6, which all read their rows from displayItems; Left and Right
    * step through the top-level categories.
    */
   public void handleMainListKey(int keyCode) {
      if (this.confirmPending) {
         this.handleDialogKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.confirmPending = !this.confirmPending;
         if (this.confirmPending) {
            this.showFriendMenu();
         } else {
            this.itemCache = null;
            this.iconCache = null;
         }

         return;
      } else if (keyCode == -7 && !this.confirmPending) { // Back
         this.confirmPending = false;
         this.resetSelection();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: { // Select
            // A negative absolute index means there is no row to pick.
            if (this.pageStart + this.scrollOffset < 0) {
               return;
            }

            // The row is a group header, a contact index or a notice entry;
            // dispatch on its runtime type.
            Object row = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
            // Selecting a group row flips its selected flag and rebuilds, so the list shows the
            // group's new state.
            if (row instanceof FriendEntry) {
               FriendEntry group = (FriendEntry) row;
               group.selected = !group.selected;
               this.rebuildDisplayList();
            } else if (row instanceof Integer) {
               int index = (Integer) row;
               Contact contact = (Contact) BBTMIDlet.instance.config.buddies.elementAt(index);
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
               if (BBTMIDlet.instance.chatForm == null) {
                  BBTMIDlet.instance.chatForm = new NotifyForm();
               }

               // Notices are shown from index 0 and removed once shown, and the rebuild refreshes
               // the notice row; an empty queue does nothing.
               if (BBTMIDlet.instance.config.pendingNotices.size() != 0) {
                  String notice = (String) BBTMIDlet.instance.config.pendingNotices.elementAt(0);
                  BBTMIDlet.instance.chatForm.show(notice);
                  BBTMIDlet.instance.config.pendingNotices.removeElementAt(0);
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
            if (this.state == 5 && !BBTMIDlet.instance.config.qqBound) {
               ++this.state; // skip categories with no bound account
            }

            if (this.state == 6 && !BBTMIDlet.instance.config.msnBound) {
               ++this.state;
            }

            if (this.state == 7 && BBTMIDlet.instance.config.conferenceMode) {
               ++this.state;
            }

            this.rebuildDisplayList();
            break;

         case -3: { // <- (Left)
            int groupIndex;
            // In state 4, Left does not change state; it collapses the group under the cursor, or
            // the group of the contact under the cursor.
            if (this.state == 4) {
               groupIndex = this.pageStart + this.scrollOffset;
               if (groupIndex < 0 || groupIndex >= this.displayItems.size()) {
                  return;
               }

               // Mark whatever row is under the cursor as de-selected.
               Object row = this.displayItems.elementAt(groupIndex);
               if (row instanceof FriendEntry) {
                  ((FriendEntry) row).selected = false;
               } else if (row instanceof Integer) {
                  groupIndex = (Integer) row;
                  Vector buddies = BBTMIDlet.instance.config.buddies;
                  if (groupIndex < 0 || groupIndex >= buddies.size()) {
                     return;
                  }

                  Vector groups = BBTMIDlet.instance.config.groups;
                  Contact target = (Contact) buddies.elementAt(groupIndex);

                  for (groupIndex = 0; groupIndex < groups.size(); ++groupIndex) {
                     FriendEntry group = (FriendEntry) groups.elementAt(groupIndex);
                     // The group is found by comparing its account with the contact's alias; only
                     // the first match is cleared.
                     if (group.account.compareTo(target.alias) == 0) {
                        group.selected = false;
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
            if (this.state == 5 && !BBTMIDlet.instance.config.qqBound) {
               --this.state;
            }

            this.rebuildDisplayList();
         }
         break;

         case -2: {
            int index = 0;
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
         case 35: // # — toggle busy flag
            this.busy = !this.busy;
            break;
         case 42: // * — toggle the offline filter
            // The rows are rebuilt so they reflect the new offline filter.
            this.showOffline = !this.showOffline;
            this.rebuildDisplayList();
            break;
         case 48: // 0 — mute/unmute message sound
            this.toggleMessageSound();
            break;
         case 49: // 1 — page up
            this.pageStart -= this.pageSize;
            break;
         case 50: // 2 — search for online users
            // The wait notice is shown first, then page 1 of the search results is requested.
            this.showAlert("查找当前在线用户中，请等待…");
            BBTMIDlet.instance.config.requestSearchPage(1);
            break;
         case 51: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case 53: { // 5 — open the messages of the last incoming contact
            // Does nothing without a last incoming contact and returns if that contact is not in
            // buddies; otherwise its messages open in the shared NewMessageForm, created on first
            // use.
            Contact lastIncomingBuddy = BBTMIDlet.instance.config.lastIncomingBuddy();
            if (lastIncomingBuddy == null) {
               break;
            }

            int buddyIndex = BBTMIDlet.instance.config.indexOfBuddy(lastIncomingBuddy, BBTMIDlet.instance.config.buddies);
            if (buddyIndex < 0) {
               return;
            }

            Contact target = (Contact) BBTMIDlet.instance.config.buddies.elementAt(buddyIndex);
            if (BBTMIDlet.instance.searchForm == null) {
               BBTMIDlet.instance.searchForm = new NewMessageForm();
            }

            BBTMIDlet.instance.searchForm.showMessages(target);
         }
         break;
         case 55: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case 56: // 8 — toggle auto-reply
            this.toggleAutoReply();
            break;
         case 57: // 9 — end
            this.pageStart = this.displayItems.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Key handler for state 7, the accounts list; Select calls loginSelected and Right does
    * nothing.
    */
   public void handleSubListKey(int keyCode) {
      if (this.confirmPending) {
         this.handleDialogKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.confirmPending = !this.confirmPending;
         if (this.confirmPending) {
            this.showSubMenu();
         } else {
            this.itemCache = null;
            this.iconCache = null;
         }

         return;
      } else if (keyCode == -7 && !this.confirmPending) { // Back
         this.confirmPending = false;
         this.resetSelection();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: // Select
            this.loginSelected();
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
            if (this.state == 6 && !BBTMIDlet.instance.config.msnBound) {
               --this.state;
            }

            if (this.state == 5 && !BBTMIDlet.instance.config.qqBound) {
               --this.state;
            }

            this.rebuildDisplayList();
            break;
         case -2: // Down
            int index = 0;
            int size = BBTMIDlet.instance.config.accounts.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1:
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case 49: // 1 — page up
            this.pageStart -= this.pageSize;
            break;
         case 51: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case 55: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case 57: // 9 — end
            this.pageStart = BBTMIDlet.instance.config.accounts.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Key handler for state 8, the broadcasts list; every cursor or page move also resets
    * chatIndex.
    */
   public void handleGroupKey(int keyCode) {
      if (this.confirmPending) {
         this.handleDialogKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.confirmPending = !this.confirmPending;
         if (this.confirmPending) {
            this.showGroupMenu();
         } else {
            this.itemCache = null;
            this.iconCache = null;
         }

         return;
      } else if (keyCode == -7 && !this.confirmPending) { // Back
         this.confirmPending = false;
         // Back leaves the broadcasts and sets state 7 without rebuilding displayItems, unlike the
         // Left key.
         BBTMIDlet.instance.config.leaveBroadcasts();
         this.state = 7;
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: {
            int index = this.pageStart + this.scrollOffset;
            if (index < 0) {
               return;
            }

            // The ChatForm receives a session only when none exists yet; later selections call
            // refresh() on the existing form.
            Broadcast session = (Broadcast) BBTMIDlet.instance.config.broadcasts.elementAt(index);
            if (BBTMIDlet.instance.settings == null) {
               BBTMIDlet.instance.settings = new ChatForm(session);
            }

            BBTMIDlet.instance.settings.refresh();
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
            // false, as in handleSubListKey.
            this.state = 6;
            this.scrollOffset = 0;
            this.pageStart = 0;
            if (this.state == 6 && !BBTMIDlet.instance.config.msnBound) {
               --this.state;
            }

            if (this.state == 5 && !BBTMIDlet.instance.config.qqBound) {
               --this.state;
            }

            this.rebuildDisplayList();
            break;
         case -2:
            int index = 0;
            this.chatIndex = 0;
            int size = BBTMIDlet.instance.config.broadcasts.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1:
            this.chatIndex = 0;
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case 49: // 1 — page up
            this.pageStart -= this.pageSize;
            this.chatIndex = 0;
            break;
         case 51: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            this.chatIndex = 0;
            break;
         case 55: // 7 — page down
            this.pageStart += this.pageSize;
            this.chatIndex = 0;
            break;
         case 57: // 9 — end
            this.pageStart = BBTMIDlet.instance.config.broadcasts.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
            this.chatIndex = 0;
      }
   }

   /**
    * Key handler for state 9, the invites list; Select calls openNewEntry, and Left returns to
    * state 8 with the cursor reset.
    */
   public void handleRoomListKey(int keyCode) {
      if (this.confirmPending) {
         this.handleDialogKey(keyCode);
         return;
      }

      if (keyCode == -6) { // Options: show this screen's option menu
         this.confirmPending = !this.confirmPending;
         if (this.confirmPending) {
            this.showRoomMenu();
         } else {
            this.itemCache = null;
            this.iconCache = null;
         }

         return;
      } else if (keyCode == -7 && !this.confirmPending) { // Back
         this.confirmPending = false;
         this.resetSelection();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: // Select
            this.openNewEntry();
            break;
         case -4:
         default:
            break;
         case -3: // <- (Left): back to the previous top-level category
            this.scrollOffset = 0;
            this.pageStart = 0;
            this.state = 8;
            break;
         case -2:
            int index = 0;
            int size = BBTMIDlet.instance.config.invites.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1:
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case 49: // 1 — page up
            this.pageStart -= this.pageSize;
            break;
         case 51: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            break;
         case 55: // 7 — page down
            this.pageStart += this.pageSize;
            break;
         case 57: // 9 — end
            this.pageStart = BBTMIDlet.instance.config.invites.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
      }
   }

   /**
    * Key handler for state 34, a two-field form; focusIndex2 picks which field Select opens for
    * editing.
    */
   public void handleRoomNameKey(int keyCode) {
      switch (keyCode) {
         case -7: // Back
            // Back returns to state 7 and puts the focus back on the name field.
            this.state = 7;
            this.focusIndex2 = 0;
            break;
         case -6: // Confirm: create the chat room with the typed name/password
            this.createChatRoom();
            break;
         case -5: // Select: open the text entry for the focused field
            // The name allows 12 characters and the password 8; a focus outside 0 and 1 opens
            // nothing.
            switch (this.focusIndex2) {
               case 0:
                  BBTMIDlet.instance.database.open(this.emptyBuffer, "请输入聊天室名字", this.emptyBuffer.toString(), 12, 0);
                  return;
               case 1:
                  BBTMIDlet.instance.database.open(this.infoBuffer, "请输入聊天室密码", this.infoBuffer.toString(), 8, 0);
                  return;
               default:
                  return;
            }
         case -2: // Down: next field
            // Up and Down are not bounded here; only focus values 0 and 1 lead to a text entry.
            this.focusIndex2++;
            break;
         case -1: // Up: previous field
            this.focusIndex2--;
      }
   }

   /**
    * Appends the emoticon at focusIndex2 only if the result fits: with a limit of 100, 98
    * characters and a 3-character emoticon, 101 is over the limit and nothing is added;
    * returnTarget must be a TextBox or the cast fails.
    */
   public void appendCharToTextBox(Displayable returnTarget) {
      String ch = Emoticons.emoticons[this.focusIndex2];
      if (((TextBox) returnTarget).getString().length() + ch.length() <= ((TextBox) returnTarget)
            .getMaxSize()) {
         ((TextBox) returnTarget).setString(((TextBox) returnTarget).getString() + ch);
      }
   }

   /**
    * Key handler for state 33; the highlight is a flat index stepped by 1 sideways and by 5 up and
    * down.
    */
   public void handleCharPickKey(int keyCode) {
      switch (keyCode) {
         case -6: // Confirm: insert the highlighted emoticon, then close the picker
            // No break: after inserting, Confirm falls through to the Back steps, so the picker
            // always closes and restores previousDisplayable and the state held in menuCursor.
            this.appendCharToTextBox(this.previousDisplayable);
         case -7: // Back
            this.confirmPending = false;
            this.focusIndex2 = 0;
            BBTMIDlet.display.setCurrent(this.previousDisplayable);
            this.state = this.menuCursor;
            break;
         case -5: // Select: same as Confirm
            // Select reuses Confirm by calling this method again with -6.
            this.handleCharPickKey(-6);
            break;
         case -4: // -> (Right): next cell
            ++this.focusIndex2;
            break;
         case -3: // <- (Left): previous cell
            --this.focusIndex2;
            break;
         case -2: // Down: 5 cells forward
            this.focusIndex2 += 5;
            break;
         case -1: // Up: 5 cells back
            this.focusIndex2 -= 5;
      }
   }

   /**
    * Key handler for state 31, the history list; Back closes the panel and rebuilds the rows.
    */
   public void handleHistoryKey(int keyCode) {
      if (keyCode == -7) { // Back: close the history panel
         this.closeHistory();
         this.rebuildDisplayList();
         return;
      }

      this.getGameAction(keyCode);

      switch (keyCode) {
         case -5: { // Select: open the conversation of this entry
            // A negative absolute index means there is no row to open.
            int index = this.pageStart + this.scrollOffset;
            if (index < 0) {
               return;
            }

            if (BBTMIDlet.instance.loginForm == null) {
               BBTMIDlet.instance.loginForm = new ChatHistoryForm();
            }

            // displayItems holds indices into chatLog
            int logIndex = (Integer) this.displayItems.elementAt(index);
            Message elder = (Message) BBTMIDlet.instance.config.chatLog.elementAt(logIndex);
            BBTMIDlet.instance.loginForm.showConversation(elder.sender, elder);
            break;
         }
         case -2: // Down
            int index = 0;
            this.chatIndex = 0;
            int size = this.displayItems.size();
            if (this.pageStart + this.scrollOffset < size - 1) {
               ++this.scrollOffset;
            }
            break;
         case -1: // Up
            this.chatIndex = 0;
            if (this.pageStart + this.scrollOffset > 0) {
               --this.scrollOffset;
            }
            break;
         case 49: // 1 — page up
            this.pageStart -= this.pageSize;
            this.chatIndex = 0;
            break;
         case 51: // 3 — home
            this.pageStart = 0;
            this.scrollOffset = 0;
            this.chatIndex = 0;
            break;
         case 55: // 7 — page down
            this.pageStart += this.pageSize;
            this.chatIndex = 0;
            break;
         case 57: // 9 — end
            this.pageStart = this.displayItems.size() - this.pageSize;
            this.scrollOffset = this.pageSize - 1;
            this.chatIndex = 0;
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

      Contact contact = (Contact) BBTMIDlet.instance.config.buddies.elementAt(index);
      // Pending contacts open their message list, the others the composer.
      if (contact.pending) {
         if (BBTMIDlet.instance.searchForm == null) {
            BBTMIDlet.instance.searchForm = new NewMessageForm();
         }

         BBTMIDlet.instance.searchForm.showMessages(contact);
      } else {
         if (BBTMIDlet.instance.friendForm == null) {
            BBTMIDlet.instance.friendForm = new MessageComposer();
         }

         BBTMIDlet.instance.friendForm.openForContact(contact, this);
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
         case 0:
            this.state = 1;
            break;
         case 1:
            this.handleKey(keyCode);
            break;
         case 2:
            this.handleServiceMenuKey(keyCode);
            break;
         case 3:
            this.handleLogoutKey(keyCode);
            break;
         case 4:
         case 5:
         case 6:
            this.handleMainListKey(keyCode);
            break;
         case 7:
            this.handleSubListKey(keyCode);
            break;
         case 8:
            this.handleGroupKey(keyCode);
            break;
         case 9:
            this.handleRoomListKey(keyCode);
            break;
         case 10:
            this.handleContactListKey(keyCode);
            break;
         case 11:
         case 18:
            this.handleTextInputKey(keyCode);
            break;
         case 12:
            this.handleMessageKey(keyCode);
            break;
         case 13:
            this.onSoftKey(keyCode);
            break;
         case 14:
            this.handleSoftKey(keyCode);
            break;
         case 15:
            this.handleOptionKey(keyCode);
            break;
         case 16:
            this.onReturnKey(keyCode);
            break;
         case 17:
            this.handleRegisterKey(keyCode);
            break;
         case 19:
            this.handleMediaKey(keyCode);
            break;
         case 20:
            this.handleEditorKey(keyCode);
            break;
         case 21:
            this.handleBlacklistKey(keyCode);
            break;
         case 22:
            this.onSearchSoftKey(keyCode);
            break;
         case 23:
            this.handleAvatarKey(keyCode);
            break;
         case 24:
            this.handleUserListKey(keyCode);
            break;
         case 25:
            this.handleSettingsKey(keyCode);
            break;
         case 26:
            this.handleQqSettingsKey(keyCode);
            break;
         case 27:
            this.onProfileKey(keyCode);
            break;
         case 28:
            this.onRemoteKey(keyCode);
            break;
         case 29:
            this.handleGroupDeleteKey(keyCode);
            break;
         case 30:
            this.handleRemoteLoginKey(keyCode);
            break;
         case 31:
            this.handleHistoryKey(keyCode);
            break;
         case 32:
            this.handleMoveGroupKey(keyCode);
            break;
         case 33:
            this.handleCharPickKey(keyCode);
            break;
         case 34:
            this.handleRoomNameKey(keyCode);
            break;
         case 35:
            this.handleComposerKey(keyCode);
            break;
         case 36:
            this.handleSearchQueryKey(keyCode);
            break;
         case 37:
         default:
            break;
         case 38:
            this.handlePlayListKey(keyCode);
            break;
         case 39:
            this.handleChatRoomKey(keyCode);
            break;
         case 40:
            this.handleContactSearchKey(keyCode);
            break;
         case 41:
            this.handleListKey(keyCode);
            break;
         case 42:
            this.handleDetailKey(keyCode);
            break;
         case 43:
            this.handleAddFriendKey(keyCode);
            break;
         case 44:
            this.handleOptionListKey(keyCode);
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
               case 0:
                  this.repaint();
                  Thread.sleep(3000L);
                  // Moves on only if no key has already left the splash, so a later state is not
                  // overwritten.
                  if (this.state == 0) {
                     this.state = 1;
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
