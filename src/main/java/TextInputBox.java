/*
 * Single text box reused for several inputs, with the mode field choosing what OK does. open sets
 * the title, constraints, length limit and text, and resets mode to 0. openForNickname and
 * openForPassword call open first and then set mode 1 or 2 along with a room address. In mode 0,
 * OK either renames a group, when originalName was set after open, or copies the text into the
 * caller's StringBuffer. Any command other than OK or the emoji one returns to the main canvas
 * without saving.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputBox extends TextBox implements CommandListener {
	public Command okCommand;
	public Command backCommand;
	public Command emojiCommand;

	StringBuffer target;
	public String originalName;
	public String roomAddress;
	int mode;

	public TextInputBox() {
		super("", "", 50, TextField.ANY);
		okCommand = new Command("确定", Command.OK, 1);
		backCommand = new Command("返回", Command.CANCEL, 1);
		emojiCommand = new Command("添加表情", Command.ITEM, 2);

		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void open(StringBuffer dest, String title, String text, int max, int type) {
		setTitle(title);
		if (getConstraints() != type) {
			setConstraints(type);
		}

		if (BBTMIDlet.instance.mainCanvas.state == MainCanvas.STATE_ROOM_COMPOSER) {
			addCommand(emojiCommand);
		} else {
			removeCommand(emojiCommand);
		}

		// The maximum is set before the text so the new text is checked against the new limit
		// rather than the old one.
		setMaxSize(max);
		setString(text);
		target = dest;
		originalName = null;
		mode = 0;
		BBTMIDlet.display.setCurrent(this);
	}

	public void openForNickname(String room, StringBuffer dest, String title, String text,
			int max, int type) {
		open(dest, title, text, max, type);
		mode = 1;
		roomAddress = room;
	}

	public void openForPassword(String room, StringBuffer dest, String title,
			String text, int max, int type) {
		open(dest, title, text, max, type);
		mode = 2;
		roomAddress = room;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// Group rename: blank names and names of existing groups stop here, and the box stays
			// open.
			if (mode == 0 && originalName != null) {
				String newName = getString().trim();
				if (newName.length() <= 0) {
					return;
				}

				if (BBTMIDlet.instance.session.indexOfGroup(newName) >= 0) {
					BBTMIDlet.instance.showAlert("该分组已存在！", 3000,
							AlertType.WARNING);
					return;
				}

				if (BBTMIDlet.instance.mainCanvas.checkValidText(newName)) {
					BBTMIDlet.instance.mainCanvas.renameGroup(originalName,
							newName);
					BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
				}
			} else if (mode == 1) {
				// Example: room a@b/x with nickname bob yields a@b/bob, since only the bare room
				// address is kept.
				Jid jid = new Jid(roomAddress);
				String nickname = getString().trim();
				if (nickname.length() == 0) {
					return;
				}

				if (BBTMIDlet.instance.mainCanvas.checkValidText(nickname)) {
					if (ImSession.conferenceMode) {
						BBTMIDlet.instance.session.connection.sendPresenceTo(
								jid.getBareAddress() + "/" + nickname, null);
					} else {
						BBTMIDlet.instance.mainCanvas.enterChatRoom(jid
								.getBareAddress() + "/" + nickname, null);
					}
					BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
				}
			} else if (mode == 2) {
				// The password is not trimmed, so spaces count toward it.
				String password = getString();
				if (password.length() > 0) {
					BBTMIDlet.instance.mainCanvas.enterChatRoom(roomAddress, password);
					BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
				}
			} else {
				// The caller's buffer is overwritten in place, which is how the text reaches
				// whoever holds that buffer.
				target.delete(0, target.length());
				target.append(getString());
				BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
			}
		} else if (command == emojiCommand) {
			BBTMIDlet.instance.mainCanvas.openEmoticonPicker(this);
		} else {
			BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
		}
	}

}
