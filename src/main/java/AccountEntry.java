/**
 * Holds one account entry as an address, a display name and two flags, and pulls parts out of
 * addresses that contain two '@' signs.
 */
public class AccountEntry {
  public String address;
  
  public String name;
  
  public boolean enabled;
  
  public boolean invisible;
  
  /**
   * Each flag is true only for the exact string "1".
   */
  public AccountEntry(String address, String name, String enabledStr, String invisibleStr) {
    this.address = address;
    this.name = name;
    if (enabledStr.compareTo("1") == 0) {
      this.enabled = true;
    } else {
      this.enabled = false;
    } 
    if (invisibleStr.compareTo("1") == 0) {
      this.invisible = true;
    } else {
      this.invisible = false;
    } 
  }
  
  /**
   * The name keeps the raw address, the address takes the username from Contact, and both flags
   * stay false.
   */
  public AccountEntry(String address) {
    this.name = address;
    this.address = new Contact(address).getUsername();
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
    String tmp = this.address.substring(atIndex2 + 1, atIndex1);
    if (tmp == null || tmp.length() < 1)
      tmp = "0"; 
    return tmp;
  }
  
  /**
   * Cuts at the second-last '@' only when the address ends in '@': "u@n@" gives "u", while "u@n@h"
   * is returned whole. A null address yields a fixed default name.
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
