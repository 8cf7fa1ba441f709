/*
 * A text box for writing one outgoing message to a single contact, to a named group or to the
 * marked contacts of one list. One of the three open methods sets the target, the title and the
 * length limit, clears the text, records the target kind in mode and shows the box. commandAction
 * then sends the text with the ImSession call that matches mode and shows the main form. Cancel
 * returns to the screen that was passed to the open method.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageComposer extends TextBox implements CommandListener {
   public Contact recipient;
   public String groupName;
   public int listState;
   /**
    * 0 means a single contact, 1 a group name and 2 the marked contacts of a list; commandAction
    * picks the send call from this value.
    */
   public short mode;
   public Command sendCommand = new Command("发送", Command.OK, 1);
   public Command pasteCommand = new Command("粘贴", Command.ITEM, 3);
   public Command cancelCommand = new Command("取消", Command.BACK, 1);
   public Command emojiCommand = new Command("添加表情", Command.ITEM, 4);
   public Displayable returnScreen;

   public MessageComposer() {
      // TextField.ANY allows any text; each open method replaces the 50-character limit.
      super("", "", 50, TextField.ANY);
      this.addCommand(this.sendCommand);
      this.addCommand(this.emojiCommand);
      this.addCommand(this.pasteCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   public void openForContact(Contact contact, Displayable previous) {
      this.recipient = contact;
      this.returnScreen = previous;
      this.setTitle("To:" + contact.getDisplayLabel());
      this.setMaxSize(200);
      this.setString("");
      this.mode = 0;
      BBTMIDlet.display.setCurrent(this);
   }

   public void openForGroup(String group, Displayable previous) {
      this.returnScreen = previous;
      this.groupName = group;
      this.setTitle(group + "群发消息");
      this.setMaxSize(50);
      this.setString("");
      this.mode = 1;
      BBTMIDlet.display.setCurrent(this);
   }

   public void openForTarget(int listState, Displayable previous) {
      this.returnScreen = previous;
      this.listState = listState;
      this.setTitle("定向群发");
      this.setMaxSize(50);
      this.setString("");
      this.mode = 2;
      BBTMIDlet.display.setCurrent(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      String text;
      if (command == this.sendCommand) {
         text = this.getString();
         // Sending empty text does nothing, and the box stays on screen.
         if (text.length() > 0) {
            if (this.mode == 0) {
               BBTMIDlet.instance.session.sendMessageTo(this.recipient, text);
            } else if (this.mode == 1) {
               BBTMIDlet.instance.session.sendGroupMessage(this.groupName, text);
            } else if (this.mode == 2) {
               BBTMIDlet.instance.session.sendBuddiesByType(this.listState, text);
            }

            BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
         }
      }

      if (command == this.pasteCommand && BBTMIDlet.instance.clipboard != null) {
         int caret = this.getCaretPosition();
         int length = this.getString().length();
         // Uses getMaxSize, the limit actually granted, and cuts the pasted text to the room left.
         // With a limit of 50, 45 chars typed and 10 chars copied, only the first 5 chars are
         // inserted.
         if (length + BBTMIDlet.instance.clipboard.length() > this.getMaxSize()) {
            this.insert(BBTMIDlet.instance.clipboard.substring(0, this.getMaxSize() - length), caret);
         } else {
            this.insert(BBTMIDlet.instance.clipboard, caret);
         }
      }

      if (command == this.cancelCommand) {
         BBTMIDlet.display.setCurrent(this.returnScreen);
      }

      if (command == this.emojiCommand) {
         BBTMIDlet.instance.mainCanvas.openEmoticonPicker(this);
      }

   }
}
