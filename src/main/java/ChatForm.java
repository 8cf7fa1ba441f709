/*
 * Displays one Conversation. refresh() rebuilds the form with a header naming the speakers,
 * followed by the conversation's lines, and then makes it current. Send stores the conversation's
 * address as mainCanvas's current chat and opens its composer there. Back simply returns to
 * mainCanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatForm extends Form implements CommandListener
{
  public Conversation conversation;

  public Command sendCommand;
  public Command backCommand;
  
  public Image icon = Image.createImage(24, 24);
  public Graphics iconGraphics = icon.getGraphics();

  public ChatForm(Conversation conversation)
  {
    super("");

    this.conversation = conversation;
    this.sendCommand = new Command("发言", Command.OK, 1);
    this.backCommand = new Command("返回", Command.BACK, 1);
    this.addCommand(sendCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);
    
    this.icon = Image.createImage(24, 24);
    this.iconGraphics = icon.getGraphics();
  }

  public void refresh() {
    // The form is rebuilt from scratch on every refresh, so earlier lines are not duplicated.
    while (this.size() > 0)
       this.delete(0);

    // The title is the username part of the Jid built from the conversation address.
    this.setTitle(new Jid(conversation.address).getUsername());

    // Flags are checked in order: isToOnly, then isSelf, then a "sender to recipient" label unless
    // isUnknown. Null names are skipped, so sender "A" with a null recipient gives "A:", and both
    // null gives ":".
    if (conversation.isToOnly)
       this.append("你悄悄对" + conversation.recipient + "说:");
    else if (conversation.isSelf)
       this.append(conversation.sender + "悄悄对你说:");
    else if (!conversation.isUnknown)
    {
       String label = "";
       if (conversation.sender != null) label = label + conversation.sender;
       if (conversation.recipient != null) label = label + "对" + conversation.recipient;
       this.append(label + ":");
    }

    // The lines are passed together with the 24-by-24 icon image and its Graphics for
    // appendContent to use.
    BBTMIDlet.instance.appendContent(conversation.lines, this, icon, iconGraphics);
    BBTMIDlet.display.setCurrent(this);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == backCommand)
    {
       BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
    }
    else if (command == sendCommand)
    {
       BBTMIDlet.instance.mainCanvas.currentChat = new Jid(conversation.address);
       BBTMIDlet.instance.mainCanvas.openComposer();
       BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
    }

    BBTMIDlet.instance.chatForm = null;
  }
}
