/**
 * Holds one chat-room entry as a title, a room address and two flags, and pulls parts out of
 * titles that contain two '@' signs.
 */
public class AccountEntry {
  public String address;
  
  public String name;
  
  public boolean enabled;
  
  public boolean invisible;
  
  /**
   * Each flag is true only for the exact string "1".
   */
  public AccountEntry(String title, String jid, String passwordFlag, String permanentFlag) {
    this.address = title;
    this.name = jid;
    if (passwordFlag.compareTo("1") == 0) {
      this.enabled = true;
    } else {
      this.enabled = false;
    } 
    if (permanentFlag.compareTo("1") == 0) {
      this.invisible = true;
    } else {
      this.invisible = false;
    } 
  }
  
  /**
   * The room address is kept whole, the title is its username part from Contact, and both flags
   * stay false.
   */
  public AccountEntry(String jid) {
    this.name = jid;
    this.address = new Contact(jid).getUsername();
  }
  
  /**
   * Returns the text between the last two '@' signs, or "0" when there are fewer than two or
   * nothing lies between them: "u@n@h" gives "n".
   */
  public String getNetwork() {
    int atIndex1 = this.address.lastIndexOf('@');
    if (atIndex1 == -1)
      return "0"; 
    int atIndex2 = this.address.substring(0, atIndex1).lastIndexOf('@');
    if (atIndex2 == -1)
      return "0"; 
    String network = this.address.substring(atIndex2 + 1, atIndex1);
    if (network == null || network.length() < 1)
      network = "0"; 
    return network;
  }
  
  /**
   * Cuts at the second-last '@' only when the title ends in '@': "u@n@" gives "u", while "u@n@h"
   * is returned whole. A null title yields a fixed default name.
   */
  public String getAccount() {
    if (this.address == null)
      return "BangBang"; 
    int atIndex1 = this.address.lastIndexOf('@');
    if (atIndex1 == -1 || atIndex1 != this.address.length() - 1)
      return this.address; 
    int atIndex2 = this.address.substring(0, atIndex1).lastIndexOf('@');
    if (atIndex2 == -1)
      return this.address; 
    return this.address.substring(0, atIndex2);
  }
}
