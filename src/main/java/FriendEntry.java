/**
 * Holds one group of the buddy list; a new group starts with no pending messages, both counts at 0
 * and collapsed.
 */
public class FriendEntry
{
   public String account;
   public boolean online;
   public int groupId;
   public int unread;
   public boolean selected;

   public FriendEntry(String name) {
      this.account = name;
      this.online = false;
      this.groupId = 0;
      this.unread = 0;
      this.selected = false;
   }
}
