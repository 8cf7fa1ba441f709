/*
 * Confirmation form for a friend request. show() records the contact and the screen to return to,
 * shows the contact's number and label by service kind, and clears the request text. OK sends the
 * request with the user's own nickname and the typed text; when the form was opened from a
 * NotifyForm, it first acknowledges that contact's request. In canvas state 15 OK also removes the
 * entry at index, then shows an alert followed by the main canvas. Both commands clear
 * BBTMIDlet.instance.addFriendForm.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class AddFriendForm extends Form implements CommandListener {

	private StringItem infoItem;
	private Contact target; // Contact to add
	private TextField inputField;
	private Displayable returnTo;
	/**
	 * Position passed to removeBlockedAt; the caller must set it before OK is pressed when the
	 * canvas is in state 15.
	 */
	public int index;
	public Command okCommand, cancelCommand;

	public AddFriendForm() {
		super("加为好友");
		infoItem = new StringItem("确定要把他/她加为好友？", null);
		this.append(infoItem);
		// Up to 30 characters of any kind.
		inputField = new TextField("请求信息:", null, 30, TextField.ANY);
		this.append(inputField);
		cancelCommand = new Command("取消", Command.CANCEL, 1);
		okCommand = new Command("确定", Command.OK, 1);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
	}

	/**
	 * Must be called before any command, since commandAction uses target and returnTo. serviceKind
	 * 1 selects the other number label.
	 */
	public void show(Contact target, Displayable from) 
	{
		this.target = target;
		this.returnTo = from;
		if (this.target.serviceKind == 1) {
           this.infoItem.setText("\n" + "QQ号:" + this.target.getUsername()
		                  + "\n" + "昵称:" + this.target.getDisplayLabel());
        } else {
		this.infoItem.setText("\n" + "邦邦号:" + this.target.getUsername()
				+ "\n" + "昵称:" + this.target.getDisplayLabel());
        }
		// The form can be shown again, so text from an earlier request is cleared.
		this.inputField.setString("");
		BBTMIDlet.display.setCurrent(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) 
		{
			if (this.returnTo instanceof NotifyForm) {
				BBTMIDlet.instance.session.connection
						.acceptSubscription(this.target);
				BBTMIDlet.instance.session.connection.subscribe(
						this.target,
						BBTMIDlet.instance.session.selfCard.nickname,
						this.inputField.getString());
			} else {
				BBTMIDlet.instance.session.connection.subscribe(
						this.target,
						BBTMIDlet.instance.session.selfCard.nickname,
						this.inputField.getString());
			}
			// in state 15, remove the entry this form was opened for
			if(BBTMIDlet.instance.mainCanvas.state==MainCanvas.STATE_BLACKLIST){
				BBTMIDlet.instance.session.removeBlockedAt(this.index);
			}
			BBTMIDlet.instance.showAlert("请求已发送!", 2000, AlertType.INFO);
			// Passing mainCanvas as the next screen makes the main canvas appear after the alert
			// instead of this form; called serially, so it follows the switch showAlert asked for.
			BBTMIDlet.display.callSerially(new Runnable() {
				public void run() {
					BBTMIDlet.display.setCurrent(BBTMIDlet.instance.alert,
							BBTMIDlet.instance.mainCanvas);
				}
			});
			BBTMIDlet.instance.addFriendForm = null;

		}
		if (command == cancelCommand) {
			BBTMIDlet.display.setCurrent(this.returnTo);
			BBTMIDlet.instance.addFriendForm = null;
		}
	}
}
