/*
 * Shows one chat-log message in a form and offers actions on it. showMessage clears the form,
 * renders the text through the midlet's emoticon parser and appends a from/to line. It also adds
 * or removes commands to match the message, and stores the contact, any forwarded target and any
 * attachment in fields. commandAction later reads those fields, so it relies on showMessage having
 * run first.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class ChatHistoryForm extends Form implements CommandListener {
	public Contact contact;
	public Command replyCommand;
	public Command copyCommand;
	public Command backCommand;

	public Command sendCommand;
	public Command addFriendCommand;
	public Contact target;

	public Command detailCommand;
	/**
	 * Scratch 24x24 image and its Graphics, created once in the constructor and passed to
	 * appendContent for every message.
	 */
	public Image icon;
	public Graphics graphics;

	public AppInfo attachment;
	public Command browseCommand = new Command("浏览", Command.ITEM, 1);

	public ChatHistoryForm() {
		super("聊天记录");

		replyCommand = new Command("回复", Command.OK, 1);
		copyCommand = new Command("拷贝", Command.OK, 1);
		backCommand = new Command("返回", Command.BACK, 3);
		sendCommand = new Command("发送消息", Command.ITEM, 3);
		detailCommand = new Command("查看详情", Command.ITEM, 4);
		addFriendCommand = new Command("加为好友", Command.ITEM, 5);

		addCommand(replyCommand);
		addCommand(copyCommand);
		addCommand(backCommand);
		setCommandListener(this);

		icon = Image.createImage(24, 24);
		graphics = icon.getGraphics();
	}

	public void showMessage(Contact who, Message message) {
		// The form is reused, so items from the previous message are removed before the new one is
		// built.
		while (this.size() > 0) {
			this.delete(0);
		}
		contact = who;
		target = null;
		attachment = null;

		append("\n");
		BBTMIDlet.instance.appendContent(
				BBTMIDlet.instance.parseEmoticons(message.text), this, icon, graphics);

		String info = "";
		info += "\n--";
		// Reply is offered only for received messages; it is re-added here because an earlier
		// outgoing message may have removed it.
		if (message.isFrom) {
			info += "来自:" + contact.getDisplayLabel();
			addCommand(replyCommand);
		} else {
			info += "发往:" + contact.getDisplayLabel();
			removeCommand(replyCommand);
		}
		// The username in parentheses is skipped for bare-domain contacts, whose bare address has
		// a '.' but no '@'.
		if (!contact.isBareDomain()) {
			info += "(" + contact.getUsername() + ")";
		}

		// Message type 4 gives attachment kind 2 and type 5 gives kind 1; only the message's
		// target is passed on.
		if (message.type == 4 || message.type == 5) {
			attachment = new AppInfo(message.target, null, null, null, null,
					(byte) ((message.type == 4) ? 2 : 1));
		}
		if (message.forwardTo != null) {
			target = message.forwardTo;
		}

		if (target == null) {
			removeCommand(detailCommand);
			removeCommand(sendCommand);
			removeCommand(addFriendCommand);
		} else {
			addCommand(detailCommand);
			addCommand(sendCommand);
			addCommand(addFriendCommand);
		}

		if (attachment == null) {
			removeCommand(browseCommand);
		} else {
			addCommand(browseCommand);
		}

		append(info);
		BBTMIDlet.display.setCurrent(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == browseCommand) {
			// A kind 2 attachment whose URL gets no MIME type from getMimeType stops with an alert
			// instead of a download request.
			if (attachment.kind == 2
					&& BBTMIDlet.instance.getMimeType(attachment.url) == null) {
				BBTMIDlet.instance.showAlert("您的手机无法播放这种格式的铃声！", Alert.FOREVER,
						AlertType.WARNING);
				return;
			}

			BBTMIDlet.instance.mainCanvas.showAlert("正在下载数据，请等待…");
			BBTMIDlet.instance.session.connection.requestFile(attachment, 0);
		}

		if (command == replyCommand) {
			if (BBTMIDlet.instance.messageComposer == null) {
				BBTMIDlet.instance.messageComposer = new MessageComposer();
			}
			BBTMIDlet.instance.messageComposer.openForContact(contact, this);
		}

		if (command == copyCommand) {
			// Reads item 1, the first item after the newline string item appended at index 0 in
			// showMessage, and requires it to be a StringItem.
			BBTMIDlet.instance.clipboard = ((StringItem) get(1)).getText();
		}

		if (command == sendCommand) {
			if (BBTMIDlet.instance.messageComposer == null) {
				BBTMIDlet.instance.messageComposer = new MessageComposer();
			}
			BBTMIDlet.instance.messageComposer.openForContact(target, this);
		}

		if (command == detailCommand) {
			BBTMIDlet.instance.mainCanvas.showAlert("正在获取详细资料，请等待…");
			BBTMIDlet.instance.session.connection.sendVCard(target);
		}

		if (command == addFriendCommand) {
			if (BBTMIDlet.instance.addFriendForm == null) {
				BBTMIDlet.instance.addFriendForm = new AddFriendForm();
			}
			BBTMIDlet.instance.addFriendForm.show(target, this);
		}

		// Returns to the main canvas and clears the midlet's reference to this form.
		if (command == backCommand) {
			BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
			BBTMIDlet.instance.chatHistoryForm = null;
		}
	}
}
