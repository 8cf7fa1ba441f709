/*
 * Shows a contact's unread messages from the session chat log and offers actions on them.
 * showMessages walks the log from newest to oldest, marks each unread message from this contact as
 * read and renders it. Along the way it collects any forwarded target and attachment into fields
 * that decide which commands are shown. It then lowers the contact's unread count and displays the
 * form only if something was rendered; commandAction acts on the stored contact, target and
 * attachment.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NewMessageForm extends Form implements CommandListener {
	public Contact contact;
	public Command replyCommand;
	public Command chatLogCommand;
	public Command backCommand;

	public Command sendCommand;
	public Command addFriendCommand;
	public Contact target;

	public Command detailCommand;
	public Image icon;
	public Graphics graphics;

	public AppInfo attachment;
	public Command browseCommand = new Command("浏览", Command.ITEM, 1);

	public NewMessageForm() {
		super("新消息");

		replyCommand = new Command("回复", Command.OK, 1);
		chatLogCommand = new Command("聊天记录", Command.ITEM, 2);
		backCommand = new Command("返回", Command.BACK, 3);
		sendCommand = new Command("发送消息", Command.ITEM, 3);
		detailCommand = new Command("查看详情", Command.ITEM, 4);
		addFriendCommand = new Command("加为好友", Command.ITEM, 5);

		addCommand(replyCommand);
		addCommand(chatLogCommand);
		addCommand(backCommand);
		setCommandListener(this);

		icon = Image.createImage(24, 24);
		graphics = icon.getGraphics();
	}

	public void showMessages(Contact who) {
		while (this.size() > 0) {
			this.delete(0);
		}
		contact = who;
		target = null;
		attachment = null;

		Message message;
		// max is the contact's unread count, which caps how many messages are rendered; count
		// tracks how many were.
		int max = who.unread, count = 0;
		for (int i = BBTMIDlet.instance.session.chatLog.size() - 1; i >= 0; --i) {
			message = (Message) BBTMIDlet.instance.session.chatLog.elementAt(i);
			// Read messages skip to the next index before the cap check below, so they never end
			// the loop.
			if (message.isRead) {
				continue;
			}

			if (BBTMIDlet.instance.session.sameBuddy(message.sender, who)) {
				message.isRead = true;

				append("\n");
				BBTMIDlet.instance.appendContent(BBTMIDlet.instance
						.parseEmoticons(message.text), this, icon, graphics);

				String info = "\n--来自:" + contact.getDisplayLabel();
				// The bare-domain test uses the message sender, while the label and username come
				// from the stored contact.
				if (!message.sender.isBareDomain()) {
					info += "(" + contact.getUsername() + ")";
				}
				append(info);
				++count;

				// Because the walk goes backwards, a forwarded target from an older message
				// overwrites one from a newer message.
				if (message.forwardTo != null) {
					target = message.forwardTo;
				}

				if (message.type == 4 || message.type == 5) {
					attachment = new AppInfo(message.target, null, null, null, null,
							(byte) ((message.type == 4) ? 2 : 1));
					// The first attachment met, which is the newest, ends the walk, so older
					// messages are neither shown nor marked read.
					break;
				}
			}

			if (count >= max) {
				break;
			}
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

		// Example: unread 3 with two matching messages rendered leaves unread at 1 and pending
		// unchanged; rendering all three sets unread to 0 and clears pending.
		who.unread = max - count;
		if (who.unread == 0) {
			who.pending = false;
		}
		// With nothing rendered, the cleared form is not displayed.
		if (count == 0) {
			return;
		}
		BBTMIDlet.display.setCurrent(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == browseCommand) {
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

		// Hands the contact to the main canvas's chat history and drops the midlet's reference to
		// this form.
		if (command == chatLogCommand) {
			BBTMIDlet.instance.mainCanvas.openChatHistory(contact);
			BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
			BBTMIDlet.instance.newMessageForm = null;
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

		if (command == backCommand) {
			BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
			BBTMIDlet.instance.mainCanvas.rebuildDisplayList();
			BBTMIDlet.instance.newMessageForm = null;
		}
	}

}
