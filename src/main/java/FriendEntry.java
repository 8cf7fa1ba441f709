/**
 * Holds one group of the buddy list; a new group starts with no pending messages, both counts at 0
 * and collapsed.
 */
public class FriendEntry
{
   public String name;
   public boolean hasPending;
   public int memberCount;
   public int onlineCount;
   public boolean expanded;

   public FriendEntry(String name) {
      this.name = name;
      this.hasPending = false;
      this.memberCount = 0;
      this.onlineCount = 0;
      this.expanded = false;
   }
}
