/**
 * Holds one account's list state; a new entry starts offline, in group 0, with no unread messages
 * and not selected.
 */
public class FriendEntry
{
   public String account;
   public boolean online;
   public int groupId;
   public int unread;
   public boolean selected;

   public FriendEntry(String account) {
      this.account = account;
      this.online = false;
      this.groupId = 0;
      this.unread = 0;
      this.selected = false;
   }
}
