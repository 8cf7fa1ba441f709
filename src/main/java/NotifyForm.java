/*
 * Shows a server notification parsed from a query-style string and lets the user act on the
 * contact it names. show() clears the form, reads the CMD and TY parameters, and builds either a
 * friend-request notice (SUB) or a plain text message (MSG) before making the form current. The
 * Contact that show() builds is kept in a field, so commandAction can hand it to the connection's
 * accept, reject or info-request calls, or to AddFriendForm. show() must therefore run before any
 * command fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class NotifyForm
    extends Form implements CommandListener
{
  public Command addFriendCommand = new Command("加为好友", Command.OK, 1);
  public Command passCommand = new Command("通过验证", Command.ITEM, 2);
  public Command rejectCommand = new Command("拒绝验证", Command.ITEM, 3);
  public Command detailCommand = new Command("查看详细资料", Command.ITEM, 4);
  public Command backCommand = new Command("返回", Command.BACK, 1);
  /**
   * Replaced on every SUB or MSG notice; null until the first one.
   */
  Contact contact;

  public NotifyForm()
  {
    super("系统消息");
    this.setCommandListener(this);
  }

  public void show(String data)
  {
    while (this.size() > 0) this.delete(0);
    this.removeCommand(backCommand);
    this.removeCommand(addFriendCommand);
    this.removeCommand(detailCommand);
    this.removeCommand(passCommand);
    this.removeCommand(rejectCommand);
    String command = HeartbeatThread.getQueryParam("CMD", data);
    // TY must be numeric even for MSG, which never uses it; otherwise parseInt throws
    // NumberFormatException.
    int type = Integer.parseInt(HeartbeatThread.getQueryParam("TY", data));

    if (command.equals("SUB"))
    {
      this.setTitle("验证通知");
      String from = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
          "FROM", data));
      String nick = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
          "NK", data));
      String msg = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
          "TXT", data));
      contact = new Contact(from, nick);
      // Type 0 is an incoming request and gets four actions. Types 1 and 2 are replies to the
      // user's own request and get only Back. Any other type shows the contact with no reply line.
      if (type == 0)
      {
        // serviceKind 1 selects the first account label; every other value selects the second.
        if (contact.serviceKind == 1)
          this.append("QQ号:" + contact.getUsername());
        else this.append("邦邦号:" + contact.getUsername());
        this.append("\n昵称:" + contact.getDisplayLabel());
        // An empty TXT adds no bracketed line.
        if (msg.length() > 0)
          this.append("\n[" + msg + "]");
        this.append("\n请求加你为好友,是否同意?");
        this.addCommand(addFriendCommand);
        this.addCommand(passCommand);
        this.addCommand(detailCommand);
        this.addCommand(rejectCommand);
      }
      else
      {
        this.addCommand(backCommand);
        if (contact.serviceKind == 1)
          this.append("QQ号:" + contact.getUsername());
        else this.append("邦邦号:" + contact.getUsername());
        this.append("\n昵称:" + contact.getDisplayLabel());

        if (type == 1)
          this.append("\n同意了你的验证请求!");
        if (type == 2)
          this.append("\n拒绝你的验证请求!");
      }
    }
    else if (command.equals("MSG"))
    {
      this.addCommand(backCommand);
      String from = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
          "FROM", data));
      contact = new Contact(from);
      // The title depends on the sender's account kind.
      if (contact.isMsnAccount())
        this.setTitle("MSN");
        else this.setTitle("系统消息");
      String time = HeartbeatThread.getQueryParam("TM", data);
      String txt = HeartbeatThread.urlDecode(HeartbeatThread.getQueryParam(
          "TXT", data));

      this.append("[" + time + "]\n" + txt);
    }
    BBTMIDlet.display.setCurrent(this);
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // Each handled command except detail ends by returning to mainCanvas and clearing the MIDlet's
    // reference to this form.
    if (command == backCommand)
    {
      BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
      BBTMIDlet.instance.notifyForm = null;
    }

    if (command == passCommand)
    {
      BBTMIDlet.instance.session.connection.acceptSubscription(contact);
      BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
      BBTMIDlet.instance.notifyForm = null;
    }
    if (command == rejectCommand)
    {
      BBTMIDlet.instance.session.connection.unsubscribe(contact);
      BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
      BBTMIDlet.instance.notifyForm = null;
    }
    if (command == addFriendCommand)
    {
      // Stays 0 when indexOfBuddy finds no stored contact (idx below 0).
      short subscription = 0;
      int idx = BBTMIDlet.instance.session.indexOfBuddy(contact,
          BBTMIDlet.instance.session.buddies);
      if (idx >= 0)
        subscription = ((Contact) BBTMIDlet.instance.session.buddies.elementAt(idx)).subscription;
      // A subscription above 1 means the contact is already stored: subscription 2 is accepted through the
      // connection, and higher ones just return. Subscriptions 0 and 1 open AddFriendForm, which is
      // created once and given this form to come back to. For example, subscription 2 calls
      // acceptSubscription, and subscription 3 only returns.
      if (subscription > 1) {
        if (subscription == 2)
          BBTMIDlet.instance.session.connection.acceptSubscription(contact);
        BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
        BBTMIDlet.instance.notifyForm = null;
      }
      else {
        if (BBTMIDlet.instance.addFriendForm == null)
          BBTMIDlet.instance.addFriendForm = new AddFriendForm();
        BBTMIDlet.instance.addFriendForm.show(contact, this);
      }
    }
    if (command == detailCommand) {
      // Detail keeps this form current: it shows a waiting alert and requests the contact's info.
      BBTMIDlet.instance.mainCanvas.showAlert("正在获取详细资料，请等待…");
      BBTMIDlet.instance.session.connection.sendVCard(contact);
    }

  }
}
