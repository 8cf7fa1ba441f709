/*
 * Paints and sets up the prompt, confirm, list and input screens of a Nokia FullCanvas, choosing
 * among them by the numeric state field. The show and confirm methods prepare text or buffers and
 * set a new state; several first keep the state being left in menuCursor. The paint methods then
 * draw that screen from errorLog lines, the list and page fields, the input buffers and the title
 * text. Each paint method layers two regions of backgroundImage around its content, draws soft key
 * labels in the bottom corners and calls paintHeader. The list screens share pageStart,
 * scrollOffset, pageSize, rowHeight and listTop, and correct them on every repaint.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
    private static final short MENU_LOGIN = 0;
    private static final short AVATAR_CELL_STEP = 29;
    private static final short SCREEN_GROUPS = 31;
    public static final short SCREEN_HELP = 37;
    /**
     * Index of the first errorLog line the scrolling text screens draw. paintPlayList, paintPopup
     * and paintServiceMenu start there, and the show methods reset it to 0.
     */
    public short cursorX = 0; // 文本显示的起始行
    /**
     * Subtracted from imageX and imageY in paintPopup, so raising an offset moves the picture left
     * or up. For example, imageX 16 with offset 10 draws at x 6. showImagePrompt resets both
     * offsets to 0.
     */
    public short imageOffsetX = 0; // 图片偏移量
    public short imageOffsetY = 0;
    public short imageX = 16; // 图片位置的x坐标
    public short imageY = 30; // 图片位置的y坐标
    /**
     * Drawn only by paintPopup, and only when non-null. showImagePrompt replaces it.
     */
    public Image backgroundImage2; // 提示框中显示的图片
    public Displayable previousDisplayable; // 原来的displayable
    /**
     * Written by confirmBlacklist, confirmExit and showAlert just before they overwrite state, so
     * it keeps the screen being left.
     */
    public short menuCursor = 0; // 进入提示前的屏幕状态
    public short state = 0; // 当前屏幕状态
    /**
     * Selects the highlighted field on the create-room form, where it is clamped to 0 or 1.
     * paintAddFriend and startFriendIdInput set it to 0.
     */
    public short focusIndex2 = 0; // 当前焦点的元素的索引值
    public boolean useUsername = false; // 在显示用户名和显示备注之间切换
    public int screenWidth;
    public int screenHeight; // 屏幕的高度
    /**
     * Number of rows one list page shows. The list paint methods keep scrollOffset within
     * 0..pageSize-1 and keep the page full when enough rows exist.
     */
    public int pageSize;
    /**
     * Row pitch in pixels for list screens: row k starts at listTop + k*rowHeight, so with the
     * defaults row 2 starts at 35 + 56 = 91.
     */
    public int rowHeight = 28;
    public int listTop = 35; // 列表顶部y坐标
    public int scrollOffset = 0; // 当前页内选中的行
    /**
     * Index of the top visible row in the backing vector. pageStart + scrollOffset is the selected
     * item, which is how confirmBlacklist reads it from displayItems.
     */
    public int pageStart = 0; // 当前页第一项的索引
    public int iconX = 20;
    public int iconMargin = 18;
    public TreeNode chatForm;
    public TreeNode cancelItem;
    public TreeNode emojiForm;
    public TreeNode blacklistPanel;
    public TreeNode currentGroup;
    public TreeNode blacklistEntry;
    public TreeNode chatSession;
    public TreeNode detailPanel;
    /**
     * Holds the displayItems entry at the cursor. When that entry is a non-negative Integer, it is
     * replaced by the Contact that the Integer indexes.
     */
    public Object selectedItem;
    public String pendingText; // 标题栏文字，为空时显示默认标题
    public Font font;
    public Font titleFont;
    public Image iconSheet; // 图标集合图像
    public Image backgroundImage;
    public StringBuffer inputBuffer;
    public String confirmLabel = "确定";
    public String backLabel = "返回";
    public String cancelLabel = "取消";
    /**
     * Read by every paint method here as one String per line. The confirm screens draw all of it,
     * while the scrolling screens start at cursorX.
     */
    public Vector errorLog = new Vector(); // 要显示的文本行
    public String menuLabel = "菜单"; // 底部左侧软键文字
    public String exitLabel = "退出"; // 底部右侧软键文字
    /**
     * An Integer entry is an index into dataStore.contacts. A negative value or any other type is
     * treated as not a contact by confirmBlacklist.
     */
    public Vector displayItems;
    public Buddy account;
    public StringBuffer friendIdBuffer; // 好友邦邦号输入
    public StringBuffer nameInput;
    public boolean autoLogin;
    public StringBuffer infoBuffer; // 这个是房间密码缓存
    public StringBuffer roomNameInput; // 聊天室名称
    /**
     * Static, so the fill colour of the selected list row is shared by every instance.
     */
    public static int highlightColor;

    /**
     * Builds the move-to-blacklist question for the row under the cursor and switches to state 17,
     * saving the current state in menuCursor. A row that is not a contact ends without changing
     * screens. So does state 5 or 6 while the matching IM login state is 0.
     */
    public void confirmBlacklist() //确定加入黑名单
    {
        // elementAt throws if pageStart + scrollOffset lies outside displayItems, so the cursor
        // must be on an existing row.
        this.selectedItem = this.displayItems.elementAt(this.pageStart + this.scrollOffset);
        if (!(this.selectedItem instanceof Integer)) {
            return;
        }
        int idx = ((Integer) this.selectedItem).intValue();
        if (idx < 0) {
            return;
        }
        this.selectedItem = ((Contact) BBTMIDlet.instance.dataStore.contacts.elementAt(idx));
        // State 5 pairs with firstImLoginState and state 6 with secondImLoginState. A 0 there
        // shows a warning instead of the question, and state stays unchanged.
        if ((((this.state == 5) &&
                (BBTMIDlet.instance.dataStore.firstImLoginState == 0))) ||
                ((this.state == 6) &&
                (BBTMIDlet.instance.dataStore.secondImLoginState == 0))) {
            BBTMIDlet.instance.showAlert("请先登录相关IM帐户!", -2, AlertType.WARNING);
            return;
        }
        // A positive count puts the number into the question, so 3 gives a sentence about 3
        // contacts. Otherwise the question names the single contact by display label and username.
        int i = countSelectedItems();
        String t = null;
        if (i > 0) {
            t = "是否确定将这" + i + "个联系人移入黑名单？";
        } else {
            t = "是否确定将联系人：" + ((Contact) this.selectedItem).getDisplayLabel() + "(" + ((Contact) this.selectedItem).getUsername() + ")移入黑名单？";
        }
        // Width 140 is the value every prompt in this class passes to wrapText.
        wrapText(t, 140);
        // menuCursor must be written before state is overwritten, or the screen being left would
        // be lost.
        this.menuCursor = this.state;
        this.state = 17;
    }

    /**
     * Same pattern as confirmBlacklist: the question goes to wrapText, the current state is kept
     * in menuCursor, and state becomes 35.
     */
    public void confirmExit()//退出邦邦通的提示菜单
    {
        wrapText("是否确定退出邦邦通？", 140);
        this.menuCursor = this.state;
        this.state = 35;
    }

    public void showAlert(String s) // 通用长提示框
    {
        wrapText(s, 140);
        // The current Displayable is captured before setCurrent(this) replaces it, so it still
        // refers to the earlier screen when that was another Displayable.
        this.previousDisplayable = BBTMIDlet.display.getCurrent();

        this.menuCursor = this.state;
        this.state = 11;
        // Makes this canvas visible even if another Displayable is on screen; the other show
        // methods here do not call setCurrent.
        BBTMIDlet.display.setCurrent(this);
    }

    /**
     * Unlike showAlert, this does not save the state in menuCursor. A null message becomes the
     * default playing text; otherwise the message gets a trailing newline. Type 0 selects state 41
     * and type 1 selects state 39; any other value leaves state as it was.
     */
    public void showPlayMessage(String message, byte type) // 点播播放提示
    {
        StringBuffer swap = new StringBuffer();

        if (message != null) {
            swap.append(message);
            swap.append("\n");
        }
        if (message == null) {
            swap.append("铃声播放中...");
        }
        // Resetting cursorX makes the new text start from its first line rather than where the
        // previous prompt was scrolled.
        this.cursorX = 0;
        wrapText(swap.toString(), 140);
        if (type == 0) {
            this.state = 41;
        } else if (type == 1) {
            this.state = 39;
        }
    }

    /**
     * A null message gives an empty text, so only the picture shows. Type 0 selects state 42 and
     * type 1 selects state 40; other values keep the state.
     */
    public void showImagePrompt(String message, Image image, byte type) // 显示图片的提示
    {
        StringBuffer swap = new StringBuffer();

        if (message != null) {
            swap.append(message);
            swap.append("\n");
        }
        // The offsets are zeroed so the new image starts at imageX, imageY and not where the
        // previous one had been scrolled.
        this.backgroundImage2 = image;
        this.cursorX = 0;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;
        wrapText(swap.toString(), 140);
        if (type == 0) {
            this.state = 42;
        } else if (type == 1) {
            this.state = 40;
        }
    }

    /**
     * The text comes from the AppInfo in dataStore: title, '---' and vendor, then version on the
     * next line. state becomes 44.
     */
    public void showContactInfo() {
        AppInfo id = BBTMIDlet.instance.dataStore.getAppInfo();
        StringBuffer swap = new StringBuffer();
        swap.append(id.title);
        swap.append("---");
        swap.append(id.vendor);
        swap.append("\n");
        swap.append(id.version);
        this.cursorX = 0;
        wrapText(swap.toString(), 140);
        this.state = 44;
    }

    /**
     * Must run before paintAddFriend, which calls toString on friendIdBuffer and would throw while
     * it is null. The buffer is replaced, so any earlier input is dropped.
     */
    public void startFriendIdInput() {
        this.friendIdBuffer = new StringBuffer();
        this.focusIndex2 = 0;
        this.state = 43;
    }

    /**
     * Draws the wrapped text from cursorX down, then the soft keys. In state 39 it also shows the
     * left '点播' key and the clipped title.
     */
    public void paintPlayList(Graphics g) // 画点播播放界面
    {
        // Paint order matters here: this region goes down first and the second region is drawn
        // over it.
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0); // 设置字体颜色
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        int y$ = 40;
        if (this.errorLog != null) {
            for (short S = this.cursorX; S < this.errorLog.size(); S++) {
                String strTemp = (String) this.errorLog.elementAt(S);
                int curY$ = y$ + ((S - this.cursorX) * (g.getFont().getHeight())) + 2;
                // The 170 cutoff keeps text above the soft key row. The loop stops at the first
                // line past it, so later lines are not visited.
                if (curY$ >= 170) {
                    break;
                }
                g.drawString(strTemp, left, curY$, Graphics.TOP | Graphics.LEFT);

            }
        }
        if (this.state == 39) {
            g.drawString("点播", 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);


        if (this.state == 39) {
            // A non-null pendingText overrides the default title.
            String i = this.pendingText == null ? "服务点播" : this.pendingText;
            g.setColor(16777215);
            // The clip keeps a long title inside a 60 by 18 box. It is restored to the full screen
            // right after, so paintHeader and later drawing are not cut off.
            g.setClip(55, 182, 60, 18);
            g.drawString(i, 60, 188, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            i = null;
        }

        paintHeader(g);
    }

    /**
     * Same text layout as paintPlayList, but with the prompt image backgroundImage2 painted
     * between the two background regions, so the second region is drawn over the image.
     */
    public void paintPopup(Graphics g) {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        if (this.backgroundImage2 != null) {
            // The offsets move the image opposite to their sign: imageY 30 with imageOffsetY 12
            // draws at y 18.
            g.drawImage(this.backgroundImage2, this.imageX - this.imageOffsetX,
                    this.imageY - this.imageOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);

        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        int y$ = 40;
        if (this.errorLog != null) {
            for (short S = this.cursorX; S < this.errorLog.size(); S++) {
                String strTemp = (String) this.errorLog.elementAt(S);

                int curY$ = y$ + ((S - this.cursorX) * (g.getFont().getHeight())) + 2;
                if (curY$ >= 170) {
                    break;
                }
                g.drawString(strTemp, left, curY$, Graphics.TOP | Graphics.LEFT);

            }
        }

        if (this.state == 39) {
            g.drawString("点播", 8, this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        if (this.state == 39) {
            String i = this.pendingText == null ? "服务点播" : this.pendingText;
            g.setColor(16777215);
            g.setClip(55, 182, 60, 18);
            g.drawString(i, 60, 188, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            i = null;
        }

        paintHeader(g);
    }

    /**
     * A scrolling text screen with menuLabel and '后退' as soft keys and the title always shown. Its
     * text is indented two pixels more than in paintPlayList.
     */
    public void paintServiceMenu(Graphics g) // 填充服务菜单
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);

        int y$ = 40;
        if (this.errorLog != null) {
            for (short S = this.cursorX; S < this.errorLog.size(); S++) {
                String strTemp = (String) this.errorLog.elementAt(S);

                int curY$ = y$ + ((S - this.cursorX) * (g.getFont().getHeight())) + 2;
                if (curY$ >= 170) {
                    break;
                }
                g.drawString(strTemp, left + 2, curY$, Graphics.TOP | Graphics.LEFT);

            }
        }
        // Anchor 20 equals Graphics.TOP | Graphics.LEFT (16 + 4), the same anchor the other calls
        // spell out.
        g.drawString(this.menuLabel, 8, this.screenHeight - g.getFont().getHeight() - 8, 20);
        g.drawString("后退", this.screenWidth - g.getFont().stringWidth("后退") - 8,
                this.screenHeight - g.getFont().getHeight() - 8, 20);


        String i = this.pendingText == null ? "服务点播" : this.pendingText;
        g.setColor(16777215);
        g.setClip(55, 182, 60, 18);
        g.drawString(i, 60, 188, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        i = null;
        paintHeader(g);
    }

    /**
     * A form with one friend id box. friendIdBuffer must already exist; see startFriendIdInput.
     */
    public void paintAddFriend(Graphics g) // 增加好友
    {
        // focusIndex2 is forced to 0 on every repaint, since this form has only one field.
        this.focusIndex2 = 0;

        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);
        g.setFont(this.font);
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, 20);
        g.drawString(this.backLabel, this.screenWidth -
                g.getFont().stringWidth(this.backLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, 20);
        String i = this.pendingText == null ? "服务点播" : this.pendingText;
        // Here paintHeader runs before the title, so the title is painted after it.
        paintHeader(g);
        g.setColor(16777215);
        g.setClip(55, 182, 60, 18);
        g.drawString(i, 60, 188, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        i = null;
        g.setColor(0);
        g.drawString("好友邦邦号:", 20, 40, 20);
        // Two nested rectangles form a double border, and the fill inside is inset by one pixel.
        g.drawRect(20, 60, 100, 18);
        g.drawRect(19, 59, 102, 20);
        g.setColor(4758254);
        g.fillRect(21, 61, 99, 17);
        g.setColor(0);
        g.drawString(this.friendIdBuffer.toString(), 22, 62, Graphics.TOP | Graphics.LEFT);
    }

    public void paintSimpleList(Graphics g) // 只有取消键的简单列表
    {

        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 20;
        g.setColor(0);

        if (this.errorLog != null) {
            for (short S = 0; S < this.errorLog.size(); S++) {
                String strTemp = (String) this.errorLog.elementAt(S);
                int curY$ = 40 + S *
                        (g.getFont().getHeight()) + 2;
                g.drawString(strTemp, left, curY$, Graphics.TOP | Graphics.LEFT);

            }
        }

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);
        paintHeader(g);
    }

    /**
     * The confirmation layout shared by the confirm screens below: all errorLog lines from the
     * top, confirm on the left, cancel on the right and a centred white title after the header.
     * errorLog must be non-null here, because this loop does not check it.
     */
    public void paintConfirmList(Graphics g) // 解除确认界面
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short S = 0; S < this.errorLog.size(); S++) {
            String strTemp = (String) this.errorLog.elementAt(S);
            int curY$ = 40 + S *
                    (g.getFont().getHeight()) + 2;
            g.drawString(strTemp, left, curY$, 20);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);

        paintHeader(g);
        String _FNAME = "解除";
        g.setColor(16777215);
        // Centring: on a 176 px screen with a 24 px wide title, x = (176 - 24) / 2 = 76.
        g.drawString(_FNAME, (this.screenWidth -
                g.getFont().stringWidth(_FNAME)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
        _FNAME = null;
    }

    /**
     * Same layout as paintConfirmList, titled '删除'.
     */
    public void paintDeleteList(Graphics g) // 删除确认界面
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);
        int left = 18;
        g.setColor(0);
        for (short S = 0; S < this.errorLog.size(); S++) {
            String strTemp = (String) this.errorLog.elementAt(S);
            int curY$ = 40 + S *
                    (g.getFont().getHeight()) + 2;
            g.drawString(strTemp, left, curY$, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);

        paintHeader(g);
        String _FNAME = "删除";
        g.setColor(16777215);
        g.drawString(_FNAME, (this.screenWidth -
                g.getFont().stringWidth(_FNAME)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
        _FNAME = null;
    }

    /**
     * Same layout as paintConfirmList, titled '移动'.
     */
    public void paintMoveList(Graphics g) // 移动确认界面
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short S = 0; S < this.errorLog.size(); S++) {
            String strTemp = (String) this.errorLog.elementAt(S);
            int curY$ = 40 + S *
                    (g.getFont().getHeight()) + 2;

            g.drawString(strTemp, left, curY$, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8,
                Graphics.TOP | Graphics.LEFT);
        paintHeader(g);
        String _FNAME = "移动";
        g.setColor(16777215);
        g.drawString(_FNAME, (this.screenWidth -
                g.getFont().stringWidth(_FNAME)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
        _FNAME = null;
    }

    /**
     * Same layout as paintConfirmList, titled '黑名单'.
     */
    public void paintOptionList(Graphics g) // 黑名单确认界面
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0, 176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short S = 0; S < this.errorLog.size(); S++) {
            String strTemp = (String) this.errorLog.elementAt(S);
            int curY$ = 40 + S *
                    (g.getFont().getHeight()) + 2;
            g.drawString(strTemp, left, curY$, 20);
        }

        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);
        paintHeader(g);
        String _FNAME = "黑名单";
        g.setColor(16777215);
        g.drawString(_FNAME, (this.screenWidth -
                g.getFont().stringWidth(_FNAME)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
        _FNAME = null;
    }

    /**
     * Same layout as paintConfirmList, titled '注销'.
     */
    public void paintLogoutList(Graphics g) { // 注销确认界面

        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        g.setColor(0);
        g.setFont(this.font);

        int left = 18;
        g.setColor(0);
        for (short S = 0; S < this.errorLog.size(); S++) {
            String strTemp = (String) this.errorLog.elementAt(S);
            int curY$ = 40 + S *
                    (g.getFont().getHeight()) + 2;
            g.drawString(strTemp, left, curY$, 20);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP |
                Graphics.LEFT);
        paintHeader(g);
        String _FNAME = "注销";
        g.setColor(16777215);
        g.drawString(_FNAME, (this.screenWidth -
                g.getFont().stringWidth(_FNAME)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
        _FNAME = null;
    }

    /**
     * Same layout with a longer title. The width is measured on every paint, so the title stays
     * centred.
     */
    public void paintGroupDeleteList(Graphics g) {

        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        g.setColor(0);
        g.setFont(this.font);
        int left = 18;
        g.setColor(0);
        for (short S = 0; S < this.errorLog.size(); S++) {
            String strTemp = (String) this.errorLog.elementAt(S);
            int curY$ = 40 + S *
                    (g.getFont().getHeight()) + 2;
            g.drawString(strTemp, left, curY$, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.cancelLabel, this.screenWidth -
                g.getFont().stringWidth(this.cancelLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, 20);
        paintHeader(g);
        String _FNAME = "删除分组";
        g.setColor(16777215);
        g.drawString(_FNAME, (this.screenWidth -
                g.getFont().stringWidth(_FNAME)) / 2, 188, Graphics.TOP |
                Graphics.LEFT);
        _FNAME = null;
    }

    /**
     * Pages through dataStore.blacklist. It first corrects pageStart and scrollOffset, then draws
     * the highlight and an icon and name per row, then the soft keys and title.
     */
    public void paintBlacklistView(Graphics g) // 黑名单列表
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0,
                176, 208);
        // A cursor moved past either end of the page scrolls the page by one row and stays on the
        // edge row.
        if (this.scrollOffset > this.pageSize - 1) {
            this.pageStart++;
            this.scrollOffset = (this.pageSize - 1);
        } else if (this.scrollOffset < 0) {
            this.pageStart--;
            this.scrollOffset = 0;
        }
        int cSelectItems = 0;
        Vector t = BBTMIDlet.instance.dataStore.blacklist;
        int menuCount = t.size();
        // Pulls pageStart back until a full page fits; 10 items, pageSize 5 and pageStart 7 stop
        // at 5. With fewer items than pageSize, pageStart goes negative and the next check sets it
        // to 0.
        while (menuCount - this.pageStart < this.pageSize) {
            this.pageStart--;
        }
        if (this.pageStart <= 0) {
            this.pageStart = 0;
        }
        // After the loop, any pageStart above 0 leaves a full page, so this fires only on the
        // first page. For example, 3 items with scrollOffset 4 give scrollOffset 2, and an empty
        // list gives -1.
        if (this.pageStart + this.scrollOffset > menuCount - 1) {
            this.scrollOffset = (menuCount - 1);
        }
        // A negative offset, as with an empty list, draws no highlight.
        if (this.scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, this.listTop + this.scrollOffset * this.rowHeight, this.screenWidth, this.rowHeight);
        }

        g.setFont(this.font);
        g.setColor(0);

        // y$1 counts rows within the page while i walks the vector. The bound stops at the list
        // end on a short last page.
        for (int i = this.pageStart, y$1 = 0; i < Math.min(t.size(), this.pageStart + this.pageSize); i++, y$1++) {
            Contact configObj = (Contact) t.elementAt(i);
            String labelStr = null;

            // getMonth must hold a decimal number, or parseInt throws NumberFormatException. The
            // value picks a 24 px wide cell of iconSheet at x (j-1)*24, so 3 gives 48.
            int j = Integer.parseInt(configObj.getMonth());
            String strTemp = null;

            // useUsername switches each label between the username and the display label.
            if (this.useUsername) {
                strTemp = configObj.getUsername();
            } else {
                strTemp = configObj.getDisplayLabel();
            }
            drawImageRegion(g, this.iconSheet, 20 + cSelectItems, this.listTop + y$1 * this.rowHeight +
                    2, (j - 1) * 24 + 0, 0, 24, 24);

            // Text sits 8 px below the row top: listTop 35, rowHeight 28 and row 2 give y 99.
            g.drawString(strTemp, 22 + 8 + 15 + cSelectItems, this.listTop + y$1 *
                    this.rowHeight + 8, Graphics.TOP | Graphics.LEFT);
            labelStr = null;
            strTemp = null;
        }

        // Drawn after the rows, so it lies over them where they overlap.
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        paintHeader(g);

        g.drawString(this.menuLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, 20);

        g.drawString(this.backLabel, this.screenWidth -
                g.getFont().stringWidth(this.backLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, 20);

        String i = "黑名单";
        g.setColor(16777215);
        g.drawString(i, (this.screenWidth - g.getFont().stringWidth(i)) / 2, 188, 
                Graphics.TOP | Graphics.LEFT);
        i = null;
    }

    //创建聊天室,填充聊天室名称和密码
    public void paintCreateRoom(Graphics g) {
        // Clamps focusIndex2 to the two fields, 0 for the room name and 1 for the password, before
        // drawing. roomNameInput and infoBuffer must be non-null.
        if (this.focusIndex2 < 0) {
            this.focusIndex2 = 0;
        }
        if (this.focusIndex2 > 1) {
            this.focusIndex2 = 1;
        }

        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);
        paintHeader(g);

        g.setColor(0);
        g.setFont(this.font);

        g.drawString(this.confirmLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT);

        g.drawString(this.backLabel, this.screenWidth -
                g.getFont().stringWidth(this.backLabel) - 8,
                this.screenHeight - g.getFont().getHeight() - 8, 20);

        // titleFont stays set for the labels and both field texts below.
        g.setFont(this.titleFont);
        g.drawString("聊天室名称:", 22, 40, Graphics.TOP | Graphics.LEFT);
        g.drawRect(22, 65, 100, 18);
        g.drawString("密码(可以为空):", 22, 95, Graphics.TOP | Graphics.LEFT);
        g.drawRect(22, 120, 100, 18);

        g.setColor(0);
        // Only the focused box gets the outer border and the fill.
        switch (this.focusIndex2) {
            case 0:
                g.drawRect(21, 64, 102, 20);
                g.setColor(4758254);
                g.fillRect(23, 66, 99, 17);
                break;
            case 1:
                g.drawRect(21, 119, 102, 20);
                g.setColor(4758254);
                g.fillRect(23, 121, 99, 17);
        }

        g.setColor(0);

        // A name wider than 100 px with at least 7 characters shows its first 7 followed by '...'.
        // A wide name shorter than 7 characters is drawn whole.
        if ((g.getFont().stringWidth(this.roomNameInput.toString()) > 100) &&
                (this.roomNameInput.length() >= 7)) {
            g.drawString(this.roomNameInput.toString().substring(0, 7) +
                    "...", 24, 67, Graphics.TOP |
                    Graphics.LEFT);
        } else {
            g.drawString(this.roomNameInput.toString(), 24, 67, Graphics.TOP | Graphics.LEFT);
        }

        g.drawString(this.infoBuffer.toString(), 24, 122, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same paging as paintBlacklistView, but over dataStore.chatRooms, with Account rows as text
     * only and exitLabel on the right key.
     */
    public void paintChatRoomList(Graphics g) //聊天大厅
    {
        drawImageRegion(g, this.backgroundImage, 0, 0, 176, 0, 176, 208);
        if (this.scrollOffset > this.pageSize - 1) {
            this.pageStart++;
            this.scrollOffset = (this.pageSize - 1);
        } else if (this.scrollOffset < 0) {
            this.pageStart--;
            this.scrollOffset = 0;
        }
        Vector t = BBTMIDlet.instance.dataStore.chatRooms;
        int menuCount = t.size();
        while (menuCount - this.pageStart < this.pageSize) {
            this.pageStart--;
        }
        if (this.pageStart <= 0) {
            this.pageStart = 0;
        }
        if (this.pageStart + this.scrollOffset > menuCount - 1) {
            this.scrollOffset = (menuCount - 1);
        }
        if (this.scrollOffset >= 0) {
            g.setColor(highlightColor);
            g.fillRect(0, this.listTop + this.scrollOffset * this.rowHeight, this.screenWidth, this.rowHeight);
        }

        g.setFont(this.font);
        g.setColor(0);

        for (int i = this.pageStart, y$1 = 0; i < Math.min(t.size(), this.pageStart + this.pageSize); i++, y$1++) {
            Account configObj = (Account) t.elementAt(i);
            StringBuffer labelStr = new StringBuffer();
            // Invisible entries show '(network)account'. Others show '(自network)account', with a
            // leading '*' when enabled.
            if (configObj.invisible) {
                labelStr.append("(");
                labelStr.append(configObj.getNetwork());
                labelStr.append(")");
                labelStr.append(configObj.getAccount());
            } else {
                if (configObj.enabled) {
                    labelStr.append("*");
                }
                labelStr.append("(自");
                labelStr.append(configObj.getNetwork());
                labelStr.append(")");
                labelStr.append(configObj.getAccount());
            }
            // Text sits 5 px below the row top, so row 1 is at 35 + 28 + 5 = 68.
            g.drawString(labelStr.toString(), 20, this.listTop + y$1 * this.rowHeight + 5, Graphics.TOP | Graphics.LEFT);

            labelStr = null;
        }

        drawImageRegion(g, this.backgroundImage, 0, 0, 0, 0,
                176, 208);

        paintHeader(g);

        g.drawString(this.menuLabel, 8, this.screenHeight -
                g.getFont().getHeight() - 8, 20);

        g.drawString(this.exitLabel, this.screenWidth -
                g.getFont().stringWidth(this.exitLabel) -
                8, this.screenHeight -
                g.getFont().getHeight() -
                8, 20);
        // These extra regions and the iconSheet strip are painted after the background layer, so
        // they sit above it. The strip is centred: (176 - 67) / 2 = 54 on a 176 px screen.
        drawImageRegion(g, this.backgroundImage, 38, 184, 176, 277, 14, 16);
        drawImageRegion(g, this.backgroundImage, 40, 187, 264, 281, 9, 9);
        drawImageRegion(g, this.iconSheet, (this.screenWidth - 67) / 2,
                this.screenHeight - 22 - 4, 0, 96, 67, 22);

        String i = "聊天大厅";
        g.setColor(16777215);
        // The title is centred like the confirm screens, at y 188 in white.
        g.drawString(i, (this.screenWidth - g.getFont().stringWidth(i)) / 2, 188, 20);
        i = null;
    }
}
