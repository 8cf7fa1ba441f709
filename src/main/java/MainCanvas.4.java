/*
 * A full-screen canvas that draws and switches between the screens of a messaging client. The
 * `state` field selects the current screen and `focusIndex2` selects the focused control on it.
 * The open* methods allocate fresh input buffers, reset focus and scrolling, and then set `state`.
 * The confirm* methods build a prompt string and wrap it into `errorLog` through `wrapText`,
 * saving the current state in `menuCursor` before switching. The paint methods draw fixed layouts
 * sized for a 176x208 screen. The list actions find the selected row in `displayItems` at index
 * `pageStart + scrollOffset`.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
	private static final short STATE_INIT = 0;
	private static final short STATE_LOGIN2 = 3;
	private static final short STATE_SETTINGS = 16;
	private static final short AVATAR_CELL_STEP = 29;

	private static final short ROW_STEP = 30;

	public static final short STATE_DONE = 44;

	public static final short SCREEN_EXIT = 39;

	public Image backgroundImage2;

	public Displayable previousDisplayable;

	/**
	 * The state to return to; `handleSubScreenMenu` and every confirm method copy `state` here
	 * before replacing it.
	 */
	public short menuCursor = 0;

	public short state = 0;

	/**
	 * Index of the focused control on form screens; each paint method clamps it to that screen's
	 * control count before drawing.
	 */
	public short focusIndex2 = 0;

	public int screenWidth;

	public int screenHeight;

	/**
	 * Row offset within the visible page; added to `pageStart` to index `displayItems`.
	 */
	public int scrollOffset = 0;

	public int pageStart = 0;

	public int maxRows = 43;

	public int footerY = 58;

	public boolean confirmPending = false;

	public TreeNode friendList;

	public TreeNode cancelItem;

	public TreeNode contactList;

	public TreeNode chooseItem;

	public TreeNode emojiForm;

	public TreeNode blacklistPanel;

	public TreeNode contactItem;

	public TreeNode blacklistEntry;

	public TreeNode detailPanel;

	public Object selectedItem;

	public Font font;

	public Font titleFont;

	public Image iconSheet;

	public Image backgroundImage;

	public String loginLabel = "登录";

	public StringBuffer accountInput;

	public StringBuffer inputBuffer;

	public boolean hasUnread;

	public boolean chatEnabled;

	public boolean needsRedraw;

	public boolean hasFocus;

	public boolean messageSound;

	public boolean autoUpdateTheme;

	public boolean autoReply;

	/**
	 * Selected radio button on the settings screen: 0, 1 or 2. Any other value draws no dot.
	 */
	public int permissionMode = 0;

	public StringBuffer contentText;

	public StringBuffer detailBuffer;

	public short sexCode;

	public StringBuffer ageText;

	public StringBuffer regionText;

	public StringBuffer contactText;

	public String confirmLabel = "确定";

	public String backLabel = "返回";

	/**
	 * Lines of the current prompt as produced by `wrapText`; several screen switches set it to
	 * null, and the next `wrapText` call creates a new vector.
	 */
	public Vector errorLog = new Vector();

	public String menuLabel = "菜单";

	/**
	 * List rows; the methods here expect each row to be either an Integer index into
	 * `config.contacts` or a `FriendEntry` group.
	 */
	public Vector displayItems;

	public Buddy account;

	public int chatIndex = 0;

	public StringBuffer groupNameBuffer;

	public boolean isNewGroup = false;

	public short groupIndex = 0;

	public String currentGroup2 = null;

	public String groupToDelete = null;

	public StringBuffer friendIdBuffer;

	public StringBuffer nameInput;

	public StringBuffer cityInput;

	public short genderIndex;

	public short ageFilter;

	public boolean autoLogin;

	public StringBuffer passwordInput;

	public StringBuffer newAccountBuffer;

	public StringBuffer friendInput;

	public StringBuffer msnBuffer;

	public StringBuffer draftText;

	public boolean busy2 = false;

	public short lastIndex = -1;

	public StringBuffer infoBuffer;

	public StringBuffer emptyBuffer;

	/**
	 * Draws the settings form with eight controls, so focus is clamped to 0..7. Focus 0–2 are
	 * radio buttons for `permissionMode`, 3–6 are check boxes for `hasFocus`, `messageSound`,
	 * `autoUpdateTheme` and `autoReply`, and 7 is the `contentText` field.
	 */
	public void paintSettings(Graphics graphics) {

		{

			if (this.focusIndex2 < 0)
				this.focusIndex2 = (short) 0;
			if (this.focusIndex2 > (short) 7)
				this.focusIndex2 = (short) 7;
			// The two background calls differ only in the fourth argument; the second is drawn
			// last and ends up on top.
			drawImageRegion(graphics, backgroundImage, 0, 0, 176, 0, 176, 208);
			drawImageRegion(graphics, backgroundImage, 0, 0, 0, 0, 176, 208);
			graphics.setColor(0);
			graphics.setFont(font);
			// Soft-key labels sit 8 px in from the bottom corners. The right label's x is the
			// screen width minus its own text width minus 8, so it stays right-aligned for any
			// label length.
			graphics.drawString(confirmLabel, 8, this.screenHeight
					- graphics.getFont().getHeight() - 8, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawString(backLabel, this.screenWidth
					- graphics.getFont().stringWidth(backLabel) - 8,
					this.screenHeight - graphics.getFont().getHeight() - 8,
					Graphics.LEFT | Graphics.TOP);

			paintHeader(graphics);

			String title = "系统设置";
			graphics.setColor(16777215);

			// The title is centred by halving the leftover width, and drawn in white near the
			// bottom.
			graphics.drawString(title,
					(this.screenWidth - graphics.getFont()
							.stringWidth(title)) / 2, 188, Graphics.LEFT
							| Graphics.TOP);
			Image unusedImage = null;
			graphics.setColor(0);
			String label = "验证处理:";
			graphics.drawString(label, 20, 30, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawArc(30, 47, 8, 8, 0, 360);
			label = "全部允许";
			graphics.drawString(label, 30 + 13, 45, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawArc(30, 62, 8, 8, 0, 360);
			label = "每次提醒";
			graphics.drawString(label, 30 + 13, 60, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawArc(30, 77, 8, 8, 0, 360);
			label = "全部拒绝";
			graphics.drawString(label, 30 + 13, 75, Graphics.LEFT
					| Graphics.TOP);

			graphics.drawRect(20, 97, 8, 8);
			label = "保存聊天记录";
			graphics.drawString(label, 20 + 13, 95, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(20, 112, 8, 8);
			label = "打开消息提示音";
			graphics.drawString(label, 20 + 13, 110, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(20, 127, 8, 8);
			label = "自动更新主题";
			graphics.drawString(label, 20 + 13, 125, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(20, 142, 8, 8);
			label = "启用自动回复";
			graphics.drawString(label, 20 + 13, 140, Graphics.LEFT
					| Graphics.TOP);

			label = "内容:";
			graphics.drawString(label, 20 + 13, 158, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawRect(60, 155, 80, 18);

			graphics.setColor(0);
			// The focus frame is 10x10, one pixel larger than each 8x8 control on every side. The
			// text field instead gets an 82x20 frame and a highlight fill; the text is drawn after
			// the fill, so it stays visible on top.
			switch (this.focusIndex2) {
			case 0:
				graphics.drawRect(20 + 9, 46, 10, 10);
				break;
			case 1:
				graphics.drawRect(20 + 9, 61, 10, 10);
				break;
			case 2:
				graphics.drawRect(20 + 9, 76, 10, 10);
				break;
			case 3:
				graphics.drawRect(20 - 1, 96, 10, 10);
				break;
			case 4:
				graphics.drawRect(20 - 1, 111, 10, 10);
				break;
			case 5:
				graphics.drawRect(20 - 1, 126, 10, 10);
				break;
			case 6:
				graphics.drawRect(20 - 1, 141, 10, 10);
				break;
			case 7:
				graphics.drawRect(20 + 39, 154, 82, 20);
				graphics.setColor(4758254);
				graphics.fillRect(20 + 41, 156, 79, 17);
				break;
			}

			graphics.setColor(0);
			// A 4x4 filled dot is placed 3 px inside the 8x8 circle of the chosen option.
			switch (this.permissionMode) {
			case 0:
				graphics.fillArc(30 + 3, 50, 4, 4, 0, 360);
				break;
			case 1:
				graphics.fillArc(30 + 3, 65, 4, 4, 0, 360);
				break;
			case 2:
				graphics.fillArc(30 + 3, 80, 4, 4, 0, 360);
				break;
			}

			// Text wider than the 80 px box is cut to five characters plus "...", e.g.
			// "abcdefghij" becomes "abcde...". A string shorter than five characters is drawn
			// whole even when it is too wide.
			if (graphics.getFont().stringWidth(contentText.toString()) > 80) {
				if (contentText.length() >= 5) {
					graphics.drawString(contentText.toString().substring(0, 5)+ "...", 20 + 42, 160,
							Graphics.LEFT | Graphics.TOP);
				}else{
					graphics.drawString(contentText.toString(), 20 + 42, 160,
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				graphics.drawString(contentText.toString(), 20 + 42, 160,
						Graphics.LEFT | Graphics.TOP);
			}
			// Each ticked option fills a 7x7 square one pixel inside its 8x8 box.
			if (hasFocus) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 98, 7, 7);
			}
			if (messageSound) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 113, 7, 7);
			}
			if (autoUpdateTheme) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 128, 7, 7);
			}
			if (autoReply) {
				graphics.setColor(0xFF00EB);
				graphics.fillRect(20 + 1, 143, 7, 7);
			}

		}
	}

	/**
	 * Draws the login form: focus 0 is the account field, 1 the password field, and 2–4 the three
	 * check boxes shown by `hasUnread`, `chatEnabled` and `needsRedraw`.
	 */
	public void paintLogin(Graphics graphics) {

		if (this.focusIndex2 < 0) {
			this.focusIndex2 = (short) 0;
		}
		if (this.focusIndex2 > 4) {
			this.focusIndex2 = (short) 4;
		}

		drawImageRegion(graphics, backgroundImage, 0, 0, 176, 0, 176, 208);
		drawImageRegion(graphics, backgroundImage, 0, 0, 0, 0, 176, 208);

		graphics.setFont(font);

		String title = "登录";
		graphics.setColor(16777215);

		graphics.drawString(title,
				(this.screenWidth - graphics.getFont().stringWidth(title))
						/ 2, 188, Graphics.LEFT | Graphics.TOP);
		Image unusedImage = null;
		graphics.setColor(0);
		graphics.drawString(loginLabel, 8, this.screenHeight
				- graphics.getFont().getHeight() - 8, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawString(backLabel, this.screenWidth
				- graphics.getFont().stringWidth(backLabel) - 8,
				this.screenHeight - graphics.getFont().getHeight() - 8,
				Graphics.LEFT | Graphics.TOP);

		// The field labels use `titleFont`, and `font` is restored afterwards so the check-box
		// labels use the normal font.
		graphics.setFont(titleFont);
		graphics.drawString("邦邦号", 22, 42, Graphics.LEFT | Graphics.TOP);
		graphics.drawRect(70, 39, 80, 18);
		graphics.drawString("密  码", 22, 77, Graphics.LEFT | Graphics.TOP);
		graphics.drawRect(70, 74, 80, 18);
		graphics.setFont(font);

		graphics.drawRect(30, 110, 8, 8);
		graphics.drawString("保存登录信息", 45, 108, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(30, 110 + 20, 8, 8);
		graphics.drawString("隐身登录", 45, 128, Graphics.LEFT | Graphics.TOP);
		graphics.drawRect(30, 110 + 40, 8, 8);
		graphics.drawString("使用代理服务器", 45, 148, Graphics.LEFT
				| Graphics.TOP);

		graphics.setColor(0);
		switch (this.focusIndex2) {
		case 0:
			graphics.drawRect(69, 38, 82, 20);
			graphics.setColor(4758254);
			graphics.fillRect(71, 40, 79, 17);
			break;
		case 1:
			graphics.drawRect(69, 73, 82, 20);
			graphics.setColor(4758254);
			graphics.fillRect(71, 75, 79, 17);
			break;
		case 2:
			graphics.drawRect(30 - 1, 110 - 1, 10, 10);
			break;
		case 3:
			graphics.drawRect(30 - 1, 110 - 1 + 20, 10, 10);
			break;
		case 4:
			graphics.drawRect(30 - 1, 110 - 1 + 40, 10, 10);
			break;
		}

		graphics.setColor(0);
		// An empty account buffer draws nothing inside the box.
		if (accountInput.length() > 0) {
			graphics.drawString(accountInput.toString(), 72, 43, Graphics.LEFT
					| Graphics.TOP);
		}
		// The password length is never revealed: any non-empty input shows the same eight
		// asterisks.
		if (inputBuffer.length() > 0) {
			graphics.drawString("********", 72, 78, Graphics.LEFT
					| Graphics.TOP);
		}

		if (hasUnread) {
			graphics.setColor(0xFF00EB);
			graphics.fillRect(31, 111, 7, 7);
		}
		if (chatEnabled) {
			graphics.setColor(0xFF00EB);
			graphics.fillRect(31, 131, 7, 7);
		}
		if (needsRedraw) {
			graphics.setColor(0xFF00EB);
			graphics.fillRect(31, 151, 7, 7);
		}

	}

	/**
	 * Draws the registration form with five controls (nickname, sex, age, region, phone). It reads
	 * `detailBuffer`, `sexCode`, `ageText`, `regionText` and `contactText`, which `openNewEntry`
	 * allocates.
	 */
	public void paintRegister(Graphics graphics) {

		if (this.focusIndex2 < 0) {
			this.focusIndex2 = (short) 0;
		}
		if (this.focusIndex2 > 4) {
			this.focusIndex2 = (short) 4;
		}

		drawImageRegion(graphics, backgroundImage, 0, 0, 176, 0, 176, 208);
		drawImageRegion(graphics, backgroundImage, 0, 0, 0, 0, 176, 208);

		graphics.setColor(0);
		graphics.setFont(font);
		graphics.drawString(confirmLabel, 8, this.screenHeight
				- graphics.getFont().getHeight() - 8, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawString(backLabel, this.screenWidth
				- graphics.getFont().stringWidth(backLabel) - 8,
				this.screenHeight - graphics.getFont().getHeight() - 8,
				Graphics.LEFT | Graphics.TOP);

		String title = "注册";
		graphics.setColor(16777215);

		graphics.drawString(title,
				(this.screenWidth - graphics.getFont().stringWidth(title)) / 2, 188, Graphics.LEFT
						| Graphics.TOP);

		Image unusedImage = null;
		graphics.setColor(0);
		String label = "昵称:";
		graphics.drawString(label, 20, 38, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(50, 35, 100, 18);
		label = "性别:";
		graphics.drawString(label, 20, 60, Graphics.LEFT
				| Graphics.TOP);
		label = "年龄:";
		graphics.drawString(label, 20, 85, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(50, 83, 30, 18);
		label = "地区:";
		graphics.drawString(label, 20, 107, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawRect(50, 105, 60, 18);
		label = "手机号码(中国移动用户)";
		graphics.drawString(label, 16, 130, Graphics.LEFT
				| Graphics.TOP);

		graphics.drawRect(20, 153, 100, 18);

		graphics.setColor(0);
		// Every focused field gets a frame one pixel outside its box and a fill one pixel inside
		// it. The sex field is the exception: its frame is drawn at the box position itself.
		switch (this.focusIndex2) {
		case 0:
			graphics.drawRect(50 - 1, 35 - 1, 102, 20);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 35 + 1, 99, 17);
			break;
		case 1:
			graphics.drawRect(50, 59, 20, 18);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 59 + 1, 19, 17);
			break;
		case 2:
			graphics.drawRect(50 - 1, 83 - 1, 32, 20);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 83 + 1, 29, 17);
			break;
		case 3:
			graphics.drawRect(50 - 1, 105 - 1, 62, 20);
			graphics.setColor(4758254);
			graphics.fillRect(50 + 1, 105 + 1, 59, 17);
			break;
		case 4:
			graphics.drawRect(20 - 1, 153 - 1, 102, 20);
			graphics.setColor(4758254);
			graphics.fillRect(20 + 1, 153 + 1, 99, 17);
			break;
		}
		graphics.setColor(0);
		// A nickname wider than the 100 px box is cut to seven characters plus "...". Shorter
		// strings are drawn whole.
		if(graphics.getFont().stringWidth(detailBuffer.toString()) > 100){
			if(detailBuffer.length()>=7){
				graphics.drawString(detailBuffer.toString().substring(0, 7)+ "...", 50 + 2, 38,
						Graphics.LEFT | Graphics.TOP);
			}else{
				graphics.drawString(detailBuffer.toString(), 50 + 2, 38,
						Graphics.LEFT | Graphics.TOP);
			}
		}else{
			graphics.drawString(detailBuffer.toString(), 50 + 2, 38,
					Graphics.LEFT | Graphics.TOP);

		}
		// `sexCode` 0 shows 女; every other value shows 男.
		if (this.sexCode == 0) {
			graphics.drawString("女", 50 + 2, 61, Graphics.LEFT
					| Graphics.TOP);
		} else {
			graphics.drawString("男", 50 + 2, 61, Graphics.LEFT
					| Graphics.TOP);
		}

		// Region, phone and age are drawn untruncated, so long input can run past their boxes.
		graphics.drawString(regionText.toString(), 50 + 2, 107,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawString(contactText.toString(), 20 + 2, 155,
				Graphics.LEFT | Graphics.TOP);
		graphics.drawString(ageText.toString(), 50 + 2, 85, Graphics.LEFT
				| Graphics.TOP);

	}

	/**
	 * Wraps `text` at a 120 px width into `errorLog`.
	 */
	public void showWrappedMessage(String text) {
		wrapText(text, 120);
	}

	// Length of the first line of text that fits into maxWidth (a line
	// break included), or 0 when the rest of the text fits.
	public int measureFitChars(String text, Font font, int maxWidth, boolean flag) {
		// `i2` holds the index of the last character that fitted, so `i2 + 1` is the number of
		// characters that fit. Example with 10 px characters, a 25 px width and "abcd": widths 10
		// and 20 fit, 30 does not, so the result is 2. For "ab\ncd" the newline at index 2 gives 1
		// + 2 = 3, which includes the newline.
		int i2 = 0;
		int i3 = 0;
		for (int i4 = 0; i4 < text.length(); i4++) {
			if (text.charAt(i4) == '\n') {
				// A newline at the start yields 1, so the caller consumes just that newline and
				// produces an empty line.
				if (i4 == 0) {
					return i2 + 1;
				}
				return i2 + 2;
			}
			i3 += font.charWidth(text.charAt(i4));

			// If even the first character is too wide, `i2` is still 0 and the result is 1. The
			// result is therefore never 0 unless all the text fits, and the caller's loop always
			// advances.
			if (i3 > maxWidth) {
				return i2 + 1;
			}
			i2 = i4;
		}
		return 0;
	}

	/**
	 * Rebuilds `errorLog` from `text`. Each pass takes the first line that fits, drops a trailing
	 * newline, and continues with the rest. The final remainder is always appended, so "ab\n"
	 * yields the lines "ab" and "".
	 */
	public void wrapText(String text, int maxWidth) {
		if (errorLog == null) {
			errorLog = new Vector();

		} else {
			errorLog.removeAllElements();
		}
		// Widths are measured with the default font, not `this.font`.
		Font font = Font.getDefaultFont();

		int count;
		// After each line is added, the loop step removes the consumed characters, including the
		// newline.
		for (; true; text = text.substring(count, text.length())) {
			count = measureFitChars(text, font, maxWidth, false);
			if (count == 0) {
				break;
			}
			String line;
			if (text.charAt(count - 1) == '\n') {
				line = text.substring(0, count - 1);
			} else {
				line = text.substring(0, count);
			}
			errorLog.addElement(line);
		}
		errorLog.addElement(text);
	}

	/**
	 * The current displayable is read before `setCurrent` replaces it, so `previousDisplayable`
	 * holds the screen that was showing. The current state is saved in `menuCursor` before it is
	 * replaced with 33.
	 */
	public void handleSubScreenMenu() {
		this.menuCursor = this.state;
		this.previousDisplayable = BBTMIDlet.display.getCurrent();
		this.focusIndex2 = 0;
		this.state = 33;
		BBTMIDlet.display.setCurrent(this);
	}

	/**
	 * Resets paging so the new list starts at its first row, and drops the old wrapped prompt.
	 */
	public void resetSelection() {
		state = 4;
		scrollOffset = 0;
		pageStart = 0;
		errorLog = null;
	}

	public void goHome() {
		state = 2;
		focusIndex2 = 0;
		errorLog = null;
		backgroundImage2 = null;
	}

	/**
	 * Gives the registration screen fresh buffers and resets sex to 0, so `paintRegister` finds no
	 * null buffer.
	 */
	public void openNewEntry() {
		detailBuffer = new StringBuffer();
		sexCode = 0;
		ageText = new StringBuffer();
		regionText = new StringBuffer();
		contactText = new StringBuffer();
		state = 36;
		focusIndex2 = 0;
	}

	/**
	 * Defaults to an existing group (`isNewGroup` false, index 0); `confirmMoveContact` reads both
	 * fields.
	 */
	public void openNewGroup() {
		focusIndex2 = 0;
		isNewGroup = false;
		groupIndex = 0;
		groupNameBuffer = new StringBuffer();

		state = 19;

	}

	public void openContactMenu() {
		state = 10;
		scrollOffset = 0;
		pageStart = 0;
		errorLog = null;
	}

	public void openSearchResults() {
		state = 38;
		scrollOffset = 0;
		pageStart = 0;
		errorLog = null;
	}

	public void openEditor(String text) {
		// Pre-fills the account buffer with `text` and the auto-login flag from the stored
		// registry value.
		autoLogin = BBTMIDlet.instance.registry.isQqAutoLogin();
		passwordInput = new StringBuffer(text);
		focusIndex2 = 0;
		state = 23;

	}

	public void openAccountBind() {
		autoLogin = BBTMIDlet.instance.registry.isQqAutoLogin();
		passwordInput = new StringBuffer();
		newAccountBuffer = new StringBuffer();
		focusIndex2 = 0;
		state = 24;
	}

	public void openNumberInput() {
		draftText = new StringBuffer();
		busy2 = false;
		lastIndex = -1;
		focusIndex2 = 0;
		state = 32;
	}

	public void openNoteEditor() {
		emptyBuffer = new StringBuffer();
		infoBuffer = new StringBuffer();
		focusIndex2 = 0;
		state = 34;
	}

	public void openQqLogin() {
		// The alert does not stop the method: the state still changes to 29.
		if (BBTMIDlet.instance.config.qqStatus == 0) {
			BBTMIDlet.instance.showAlert("请先登录QQ!", 3000,
					AlertType.WARNING);
		}
		confirmPending = false;

		passwordInput = new StringBuffer();
		focusIndex2 = 0;
		state = 29;

	}

	public void openMsnAccountEdit(String text) {
		autoLogin = BBTMIDlet.instance.registry.isMsnAutoLogin();
		friendInput = new StringBuffer(text);
		focusIndex2 = 0;
		state = 25;
	}

	public void openMsnNew() {
		autoLogin = BBTMIDlet.instance.registry.isMsnAutoLogin();
		// The MSN account buffer starts as "@" so only the name parts need typing.
		friendInput = new StringBuffer("@");
		msnBuffer = new StringBuffer();
		focusIndex2 = 0;
		state = 26;
	}

	public void openMsnLogin() {
		if (BBTMIDlet.instance.config.msnStatus == 0) {
			BBTMIDlet.instance.showAlert("请先登录MSN!", 3000,
					AlertType.WARNING);
		}
		confirmPending = false;
		friendInput = new StringBuffer("@");

		focusIndex2 = 0;
		state = 30;
	}

	/**
	 * Stores the buddy for the next screen and starts at chat index 0.
	 */
	public void openContactEditor(Buddy buddy) {
		chatIndex = 0;
		state = 18;
		account = buddy;
		errorLog = null;
	}

	public void openSearch() {

		focusIndex2 = 0;
		pageStart = 0;

		friendIdBuffer = new StringBuffer();

		nameInput = new StringBuffer();

		cityInput = new StringBuffer();

		// Initial filter selections for the search form; `pageStart` is reset so results start
		// from the top.
		genderIndex = 2;
		ageFilter = 4;
		state = 22;
		errorLog = null;
	}

	public void confirmUnbindQq() {
		// The prompt shows the content of `passwordInput` as the QQ number.
		wrapText( "是否确定解除QQ绑定？QQ号："
				+ passwordInput.toString(), 140);
		menuCursor = state;
		state = 27;
	}

	public void confirmUnbindMsn() {

		wrapText("是否确定解除MSN绑定？MSN帐户：" + friendInput.toString(),
				140);
		menuCursor = state;
		state = 28;
	}

	/**
	 * Only rows holding a non-negative Integer proceed; that value indexes `config.contacts`.
	 * `elementAt` throws if `pageStart + scrollOffset` is past the end of `displayItems`.
	 */
	public void confirmDeleteContact() {
		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof Integer))
			return;
		Integer boxedIndex = (Integer) selectedItem;
		int i = boxedIndex.intValue();
		if (i < 0)
			return;
		Contact contact = (Contact) BBTMIDlet.instance.config.contacts
				.elementAt(i);
		selectedItem = contact;
		String text;
		// On the screens with states 5 and 6, deletion requires the matching account status to be
		// non-zero. `selectedItem` has already been set to the contact when this alert returns.
		if ((state == 5 && BBTMIDlet.instance.config.qqStatus == 0)
				|| (state == 6 && BBTMIDlet.instance.config.msnStatus == 0)) {
			BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", -2,
					AlertType.WARNING);
			return;
		}
		// A positive count from `countSelectedItems` produces a prompt naming only the count;
		// otherwise the single contact is named as label(username).
		int count = countSelectedItems();
		if (count > 0) {
			text = "是否确定删除这" + count + "个联系人？";
		} else
			text = "是否确定删除联系人：" + contact.getDisplayLabel() + "("
					+ contact.getUsername() + ")?";
		wrapText(text, 140);
		menuCursor = state;
		state = 16;
	}

	/**
	 * Resolves the target group first: either the trimmed typed name or the `account` of the
	 * existing group at `groupIndex`.
	 */
	public void confirmMoveContact() {
		if (isNewGroup)
			currentGroup2 = groupNameBuffer.toString().trim();
		else
			currentGroup2 = ((FriendEntry) BBTMIDlet.instance.config.groups
					.elementAt(groupIndex)).account;
		if (isNewGroup) {
			// A new group may not reuse the names 好友, 陌生人, QQ or MSN; an alert is shown instead.
			if (currentGroup2.compareTo("好友") == 0
					|| currentGroup2.compareTo("陌生人") == 0
					|| currentGroup2.compareTo("QQ") == 0
					|| currentGroup2.compareTo("MSN") == 0) {
				BBTMIDlet.instance.showAlert("该分组已存在！", 3000,
						AlertType.WARNING);
				return;
			}
		} else if (currentGroup2.length() == 0 || currentGroup2.compareTo("QQ") == 0 || currentGroup2.compareTo("MSN") == 0) {
			return;
		}

		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof Integer))
			return;
		Integer boxedIndex = (Integer) selectedItem;
		int i = boxedIndex.intValue();
		if (i < 0)
			return;
		Contact contact = (Contact) BBTMIDlet.instance.config.contacts
				.elementAt(i);
		selectedItem = contact;
		int count = countSelectedItems();
		String text;
		if (count > 0)
			text = "是否确定移动这" + count + "个联系人";
		else
			text = "是否确定移动联系人：" + contact.getDisplayLabel() + "("
					+ contact.getUsername() + ")";
		// The final prompt appends the target group to either the count form or the single-contact
		// form.
		wrapText(text + "到分组" + currentGroup2 + "？", 140);
		menuCursor = state;
		state = 20;
	}

	/**
	 * Only group rows can be renamed, and the 好友 and 陌生人 groups are refused. The old name
	 * pre-fills the input and is also stored in `originalValue` on the database object.
	 */
	public void renameGroup()
	{
		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof FriendEntry))
			return;
		FriendEntry group = (FriendEntry) selectedItem;
		String s = group.account;
		if (s.compareTo("好友") == 0 || s.compareTo("陌生人") == 0) {
			BBTMIDlet.instance.showAlert("该组不允许改名！", 3000,
					AlertType.WARNING);
			return;
		}
		groupNameBuffer = new StringBuffer(s);
		BBTMIDlet.instance.database.showInput(this.groupNameBuffer, "请输入新的组名",
				this.groupNameBuffer.toString(), 10, 0);
		BBTMIDlet.instance.database.originalValue = s;
	}

	public void confirmDeleteGroup()
	{
		selectedItem = displayItems.elementAt(pageStart + scrollOffset);
		if (!(selectedItem instanceof FriendEntry))
			return;
		FriendEntry group = (FriendEntry) selectedItem;
		if (state == 5 && state == 6) {
			return;
		}
		// The group name is kept for the action that follows. The prompt warns that the group's
		// contacts are removed with it.
		groupToDelete = group.account;
		wrapText("删除组的同时也会删除该组中所有的联系人。确定要删除该组("
				+ group.account + ")吗？", 140);
		menuCursor = state;
		state = 21;
	}
}
