/**
 * Holds one chat-room entry as a title, a room address and two flags, and pulls parts out of
 * titles that contain two '@' signs.
 */
public class AccountEntry {
  public String title;
  
  public String jid;
  
  public boolean hasPassword;
  
  public boolean permanent;
  
  /**
   * Each flag is true only for the exact string "1".
   */
  public AccountEntry(String title, String jid, String passwordFlag, String permanentFlag) {
    this.title = title;
    this.jid = jid;
    if (passwordFlag.compareTo("1") == 0) {
      this.hasPassword = true;
    } else {
      this.hasPassword = false;
    } 
    if (permanentFlag.compareTo("1") == 0) {
      this.permanent = true;
    } else {
      this.permanent = false;
    } 
  }
  
  /**
   * The room address is kept whole, the title is its username part from Contact, and both flags
   * stay false.
   */
  public AccountEntry(String jid) {
    this.jid = jid;
    this.title = new Contact(jid).getUsername();
  }
  
  /**
   * Returns the text between the last two '@' signs, or "0" when there are fewer than two or
   * nothing lies between them: "u@n@h" gives "n".
   */
  public String getNetwork() {
    int atIndex1 = this.title.lastIndexOf('@');
    if (atIndex1 == -1)
      return "0"; 
    int atIndex2 = this.title.substring(0, atIndex1).lastIndexOf('@');
    if (atIndex2 == -1)
      return "0"; 
    String network = this.title.substring(atIndex2 + 1, atIndex1);
    if (network == null || network.length() < 1)
      network = "0"; 
    return network;
  }
  
  /**
   * Cuts at the second-last '@' only when the title ends in '@': "u@n@" gives "u", while "u@n@h"
   * is returned whole. A null title yields a fixed default name.
   */
  public String getAccount() {
    if (this.title == null)
      return "BangBang"; 
    int atIndex1 = this.title.lastIndexOf('@');
    if (atIndex1 == -1 || atIndex1 != this.title.length() - 1)
      return this.title; 
    int atIndex2 = this.title.substring(0, atIndex1).lastIndexOf('@');
    if (atIndex2 == -1)
      return this.title; 
    return this.title.substring(0, atIndex2);
  }
}
