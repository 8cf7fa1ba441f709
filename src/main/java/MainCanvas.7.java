/*
 * MainCanvas is a full-screen Nokia canvas that draws one screen for each value of statex and
 * turns key presses and typed input into session requests. paint first clears the whole screen,
 * then calls the painter for the current state, then lays the option list over it when
 * confirmPending is set. The list painters share pageStart, vOffset, pageSize, rowHeight and
 * listTop, so moving between lists keeps the same paging rules. login and register build query
 * strings and hand them to the midlet on a Timer thread. readTheme reads length-prefixed theme
 * blocks.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every painter reads the shared BBTMIDlet.instance and its session, so a painter that touches the
 * session must only run after login has set one up.
 */
public class MainCanvas extends FullCanvas implements Runnable {
	private static final short STATE_MENU = 0;
	private static final short STATE_LOADING = 3;
	private static final short STATE_MSN_CONTACTS = 6;
	private static final short STATE_ADD_QQ_FRIEND = 29;
	private static final short STATE_CHAT_HISTORY = 31;
	public static final short SCREEN_HELP = 37;

	public short lastState = 0;
	/**
	 * paint uses this value to pick the screen. Values 4 to 6 share paintContacts, 27 and 28 share
	 * paintConfirmList, 39 and 41 share paintPlayList, and 40 and 42 share paintPopup.
	 */
	public short statex = 0;
	/**
	 * On the main menu, handleKey only acts on 0 to 3 when select is pressed. In the option list,
	 * onSoftKey stores this value plus one as the chosen option.
	 */
	public short focusIndex = 0;
	public boolean busy = false;
	public boolean blinking = false;
	public int screenWidth;
	public int screenHeight;
	public int pageSize;
	public int rowHeight = 28;
	public int listTop = 35;
	/**
	 * This is the highlighted row counted from the top of the page, not from the start of the
	 * list. Key handlers may push it past either edge, and the painters then turn that overshoot
	 * into a one-row page scroll.
	 */
	public int vOffset = 0;
	/**
	 * This is the index of the first item drawn on the page.
	 */
	public int pageStart = 0;
	/**
	 * When this is 0, blinking icons are shown. Pending contacts and String rows are drawn this
	 * many pixels up and to the left.
	 */
	public int animFrame = 2;
	public int iconY = 20;
	/**
	 * Despite its name, this value is used as the x position of group header text in
	 * paintContacts.
	 */
	public int maxRows = 43;
	public int avatarX = 28;
	public int footerY = 58;
	public int iconMargin = 18;
	/**
	 * When set, paint draws paintItems over the current screen. onSoftKey clears it when the list
	 * closes.
	 */
	public boolean confirmPending = false;

	public TreeNode chatForm;
	public TreeNode cancelItem;
	public TreeNode okItem;
	public TreeNode groupItem;
	public TreeNode contactList;
	public TreeNode chooseItem;
	public TreeNode emojiForm;
	public TreeNode blacklistPanel;
	public TreeNode currentGroup;
	public TreeNode chatSession;
	public TreeNode detailPanel;

	public String pageTitle;
	public String statusText;
	public Font font;
	public Image iconSheet;
	public Image backgroundImage;
	public StringBuffer accountInput;
	public StringBuffer passwordInput;
	public boolean rememberPassword;
	public boolean autoLogin;
	public boolean useGateway;
	public StringBuffer nickInput;
	public short sexCode;
	public short selectedOption;
	public StringBuffer ageText;
	public StringBuffer regionText;
	public StringBuffer contactText;
	public String backLabel = "返回";
	public String cancelLabel = "取消";
	public short loadingStep = 0;
	public String menuLabel = "菜单";
	public String exitLabel = "退出";
	public Vector displayItems;
	public ResourceLoader resourceLoader;

	// horizontal scroll offset of the selected row when its text is wider than the screen
	public int chatIndex = 0;

	/**
	 * These are the corners of the rectangle from (7,17) to (30,25) that paintHeader fills when
	 * sessionState is 4.
	 */
	int[] arrowXs = { 7, 30, 30, 7 };
	int[] arrowYs = { 17, 17, 25, 25 };

	public boolean refreshPending;
	public StringBuffer searchInput;
	public boolean exiting = false;
	public StringBuffer messageText;
	/**
	 * This value is sent in both the login query and the theme query.
	 */
	public static byte themeId = 0;
	public static int highlightColor;

	public void paintList(Graphics g) {
		drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
		// A key move that leaves the page scrolls it by one row. For example, with pageSize 5 and
		// vOffset 5, pageStart grows by one and vOffset becomes 4.
		if (vOffset > pageSize - 1) {
			pageStart++;
			vOffset = pageSize - 1;
		} else if (vOffset < 0) {
			pageStart--;
			vOffset = 0;
		}

		int i = 0;
		int top = 0;
		Vector items = BBTMIDlet.instance.session.serviceList;
		int count = items.size();
		// This pulls pageStart back until the rest of the list fills a whole page. With 7 items,
		// pageSize 5 and pageStart 4, it stops at 2. With fewer items than a page, it goes
		// negative, and the next check sets it back to 0.
		for (; count - pageStart < pageSize;) {
			pageStart--;
		}
		if (pageStart <= 0) {
			pageStart = 0;
		}
		// For an empty list this sets vOffset to -1, so the highlight below is skipped.
		if (pageStart + vOffset > count - 1) {
			vOffset = count - 1;
		}
		if (vOffset >= 0) {
			g.setColor(highlightColor);
			// The band's top is listTop + vOffset * rowHeight, so row 2 starts at 35 + 56 = 91.
			g.fillRect(0, listTop + vOffset * rowHeight, screenWidth, rowHeight);
		}

		items = BBTMIDlet.instance.session.serviceList;

		g.setFont(font);
		g.setColor(0x00000000);
		i = pageStart;
		top = 0;

		// This is the absolute index of the selected entry, used to find which row may scroll.
		int index = pageStart + vOffset;
		while (i < Math.min(items.size(), pageStart + pageSize)) {
			AppInfo app = (AppInfo) items.elementAt(i);
			int y = 8;
			int x = 20;
			StringBuffer nameBuffer = new StringBuffer();
			nameBuffer.append(app.title);
			if (i == index) {
				int w = g.getFont().stringWidth(nameBuffer.toString());

				// scroll the selected entry when it does not fit
				if (w > g.getClipWidth()) {
					// Each repaint moves a too-wide selected title 3 pixels left. Once its right
					// edge reaches the start column, chatIndex becomes minus the clip width, so
					// the next frame draws it at 20 + clipWidth - 3 and it slides in again from
					// the right.
					chatIndex += 3;
					x -= chatIndex;
					if (x + w <= 20) {
						chatIndex = -g.getClipWidth();
					}
				}
			}
			g.drawString(nameBuffer.toString(), x, listTop + top * rowHeight + y, Graphics.LEFT | Graphics.TOP);
			nameBuffer = null;
			i++;
			top++;
		}
		drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
		paintHeader(g);

		g.drawString(cancelLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);

		// The back label only appears when there is an earlier page to go back to.
		if (BBTMIDlet.instance.session.pageHistory.size() > 1) {
			g.drawString("后退", screenWidth - g.getFont().stringWidth("后退") - 8, screenHeight - g.getFont().getHeight() - 8,
					Graphics.LEFT | Graphics.TOP);
		}

		String labeltitle = pageTitle;
		if (labeltitle == null) {
			labeltitle = "服务点播";
		}

		g.setColor(0x00ffffff);
		// The title is drawn inside a 60 by 18 box, so any text past x 115 is cut off.
		g.setClip(55, 182, 60, 18);

		g.drawString(labeltitle, 60, 188, Graphics.LEFT | Graphics.TOP);

		labeltitle = null;
	}

	/**
	 * The header is drawn only while a session exists and Session.loggedIn is true. Otherwise
	 * nothing is drawn.
	 */
	public void paintHeader(Graphics g) {
		if (BBTMIDlet.instance.session != null && Session.loggedIn) {
			// getMonth must parse as a number, or parseInt throws NumberFormatException. Its value
			// picks a 24-pixel cell, so month 3 takes source x 48.
			int monthIndex = Integer.parseInt(BBTMIDlet.instance.session.currentUser.getMonth());
			drawImageRegion(g, iconSheet, 7, 2, 24 * (monthIndex - 1), 0, 24, 24);

			// Session states 2 and 3 draw small 12-pixel badges from row 72 of the icon sheet.
			// State 4 fills the arrow rectangle through DirectGraphics, which takes its colour as
			// an ARGB int.
			if (BBTMIDlet.instance.session.sessionState == 2) {
				drawImageRegion(g, iconSheet, 25, 17, 192, 72, 12, 12);
			} else if (BBTMIDlet.instance.session.sessionState == 3) {
				drawImageRegion(g, iconSheet, 22, 17, 204, 72, 12, 12);
			} else if (BBTMIDlet.instance.session.sessionState == 4) {
				DirectGraphics dg = DirectUtils.getDirectGraphics(g);
				dg.fillPolygon(arrowXs, 0, arrowYs, 0, 4, -1610582557);
			}

			g.setFont(font);
			g.setColor(0x00000000);
			g.drawString(BBTMIDlet.instance.session.userId, 45, 8, Graphics.LEFT | Graphics.TOP);
			String time = BBTMIDlet.instance.getTimeText(false);
			g.drawString(time, 110, 8, Graphics.LEFT | Graphics.TOP);

			// Pending notices take priority over the last-message icon.
			if (BBTMIDlet.instance.session.pendingNotices.size() > 0) {
				drawImageRegion(g, iconSheet, 145, 4, 144, 72, 24, 24);
			} else {
				Contact message = BBTMIDlet.instance.session.getLastMessage();
				if (message != null) {
					drawImageRegion(g, iconSheet, 142, 3, 168, 72, 24, 24);
					// The service icon is drawn only on frame 0, so it blinks as animFrame
					// changes.
					if (animFrame == 0) {
						if (message.serviceKind == 1) {
							drawImageRegion(g, iconSheet, 148, 4, 120, 72, 24, 24);
						} else if (message.serviceKind == 2) {
							drawImageRegion(g, iconSheet, 148, 4, 96, 72, 24, 24);
						}
					}
				}
			}

			// The sent notice is centred vertically. With a screen height of 208, the box top is
			// at (208 - 18) / 2 = 95.
			if (blinking) {
				String alertMessage = "消息已发出!";
				g.setColor(0x00000000);
				g.drawRect(55, (screenHeight - 18) / 2, g.getFont().stringWidth(alertMessage) + 3, 18);
				g.setColor(0x00ffffff);
				g.fillRect(56, ((screenHeight - 18) / 2) + 1, g.getFont().stringWidth(alertMessage) + 2, 17);
				g.setColor(0x00000000);
				g.drawString(alertMessage, 57, ((screenHeight - 18) / 2) + 4, Graphics.LEFT | Graphics.TOP);
				alertMessage = null;
			}

			g.setColor(0x00000000);
		}

	}

	/**
	 * displayItems mixes three kinds of row: a FriendEntry is a group header, an Integer is an
	 * index into session.buddies, and a String is a plain titled row.
	 */
	public void paintContacts(Graphics g) {
		drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
		if (vOffset > pageSize - 1) {
			pageStart++;
			vOffset = pageSize - 1;
		} else if (vOffset < 0) {
			pageStart--;
			vOffset = 0;
		}

		int i = 0;
		int top = 0;

		Vector items = displayItems;
		int count = items.size();
		for (; count - pageStart < pageSize;) {
			pageStart--;
		}
		if (pageStart <= 0) {
			pageStart = 0;
		}
		if (pageStart + vOffset > count - 1) {
			vOffset = count - 1;
		}
		if (vOffset >= 0) {
			g.setColor(highlightColor);
			g.fillRect(0, listTop + vOffset * rowHeight, screenWidth, rowHeight);

		}
		// The variable is switched to buddies so that the Integer rows below index into it, while
		// the paging above used displayItems.
		items = BBTMIDlet.instance.session.buddies;

		g.setFont(font);
		g.setColor(0x00000000);
		i = pageStart;
		top = 0;

		while (i < Math.min(displayItems.size(), pageStart + pageSize)) {
			Object obj = displayItems.elementAt(i);
			if (obj instanceof FriendEntry) {
				FriendEntry item = (FriendEntry) obj;

				// The selected flag picks which of the two arrow sprites is drawn, at source x 199
				// or 223.
				if (item.selected) {
					drawImageRegion(g, backgroundImage, iconY, listTop + top * rowHeight + 4, 199, 276, 16, 17);
				} else {
					drawImageRegion(g, backgroundImage, iconY, listTop + top * rowHeight + 4, 223, 276, 16, 17);

				}

				// collapsed groups with news blink
				if (!item.selected && item.online) {
					if (animFrame == 0) {
						g.setColor(0x00000000);
					} else {
						g.setColor(0x00ffffff);
					}
				} else {
					g.setColor(0x00000000);
				}
				int y = 8;
				int x = maxRows;
				StringBuffer nameBuffer = new StringBuffer();
				// The label reads account(unread/groupId).
				nameBuffer.append(item.account);
				nameBuffer.append("(");
				nameBuffer.append(item.unread);
				nameBuffer.append("/");
				nameBuffer.append(item.groupId);
				nameBuffer.append(")");

				// For statex 5 and 6 a presence word is appended from the session code. A code of
				// 0 or less gives offline, 2 busy, 3 away, 4 invisible (statex 5 only), and any
				// other positive code online.
				if (statex == 5) {
					if (BBTMIDlet.instance.session.qqPresence > 0) {
						if (BBTMIDlet.instance.session.qqPresence == 0x02) {
							nameBuffer.append("_忙碌");
						} else if (BBTMIDlet.instance.session.qqPresence == 0x03) {
							nameBuffer.append("_离开");
						} else if (BBTMIDlet.instance.session.qqPresence == 0x04) {
							nameBuffer.append("_隐身");
						} else {
							nameBuffer.append("_在线");
						}
					} else {
						nameBuffer.append("_离线");
					}
				} else if (statex == 6) {
					if (BBTMIDlet.instance.session.msnPresence > 0) {
						if (BBTMIDlet.instance.session.msnPresence == 0x02) {
							nameBuffer.append("_忙碌");
						} else if (BBTMIDlet.instance.session.msnPresence == 0x03) {
							nameBuffer.append("_离开");
						} else {
							nameBuffer.append("_在线");
						}
					} else {
						nameBuffer.append("_离线");
					}
				}

				g.drawString(nameBuffer.toString(), x, listTop + top * rowHeight + y, Graphics.LEFT | Graphics.TOP);
				item = null;
				nameBuffer = null;
			} else if (obj instanceof Integer) {
				int friendIndex = ((Integer) obj).intValue();

				// An index outside buddies ends the whole method, so the rest of the rows, the
				// overlay and the soft-key labels are not drawn in that frame.
				if (friendIndex < 0 || friendIndex >= items.size()) {
					return;
				}
				Contact friend = (Contact) items.elementAt(friendIndex);
				int facex2 = 0;
				int facex1 = 0;

				// pick the avatar cell in the icon sheet
				if (friend.serviceKind == 0) {
					if (friend.isBareDomain() || friend.rank == 0x04) {
						facex2 = 240;
						facex1 = 72;
					} else {
						int MonthIndex = Integer.parseInt(friend.getFaceId());
						if (friend.groupId > 0) {
							facex2 = 24 * (MonthIndex - 1);
							facex1 = 0;
						} else {
							facex2 = 24 * (MonthIndex - 1);
							facex1 = 24;
						}
					}
				} else if (friend.serviceKind == 1) {
					if (friend.groupId > 0) {
						facex2 = 48;
						facex1 = 72;
					} else {
						facex2 = 72;
						facex1 = 72;
					}
				} else if (friend.serviceKind == 2) {
					if (friend.groupId > 0) {
						facex2 = 0;
						facex1 = 72;
					} else {
						facex2 = 24;
						facex1 = 72;
					}
				}
				String qqsId;
				// busy switches the label to the username, except for bare-domain and rank 4
				// contacts.
				if (busy && !friend.isBareDomain() && friend.rank != 0x04) {
					qqsId = friend.getUsername();
				} else {
					qqsId = friend.getDisplayLabel();
				}

				// A pending contact is drawn shifted by animFrame, with its unread count in front
				// of the name.
				if (friend.pending) {
					drawImageRegion(g, iconSheet, avatarX - animFrame,
							listTop + top * rowHeight + 2 - animFrame, facex2, facex1, 24, 24);

					g.drawString("(" + friend.unread + ")" + qqsId,
							footerY - animFrame, listTop + top * rowHeight + 8 - animFrame,
							Graphics.LEFT | Graphics.TOP);
				} else {
					drawImageRegion(g, iconSheet, avatarX, listTop + top * rowHeight + 2, facex2, facex1, 24, 24);

					// groupId 2 and 3 overlay the same badges that the header uses for session
					// states 2 and 3.
					if (friend.groupId == 2) {
						drawImageRegion(g, iconSheet, avatarX + 15, listTop + top * rowHeight + 17, 192, 72, 12, 12);
					}

					if (friend.groupId == 3) {
						drawImageRegion(g, iconSheet, avatarX + 13, listTop + top * rowHeight + 17, 204, 72, 12, 12);
					}

					g.drawString(qqsId, footerY, listTop + top * rowHeight + 8, Graphics.LEFT | Graphics.TOP);
				}
				qqsId = null;

				// An incoming contact gets a 7-pixel filled dot with an 8-pixel outline at the
				// left edge of its row.
				if (friend.incoming) {
					g.setColor(0x00000000);
					g.drawArc(13 - 1, listTop + top * rowHeight + 16 - 1, 7 + 1, 7 + 1, 0, 360);
					g.setColor(0x00ff00eb);
					g.fillArc(13, listTop + top * rowHeight + 16, 7, 7, 0, 360);
				}

				g.setColor(0x00000000);
			} else if (obj instanceof String) {
				String title = (String) obj;
				drawImageRegion(g, iconSheet, iconY - animFrame, listTop + top * rowHeight + 2
						- animFrame, 144, 72, 24, 24);
				g.drawString(title, maxRows + 4, listTop + top * rowHeight + 8,
						Graphics.LEFT | Graphics.TOP);
				title = null;
			}
			i++;
			top++;
		}
		drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
		paintHeader(g);
		g.drawString(menuLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);
		g.drawString(exitLabel, screenWidth - g.getFont().stringWidth(exitLabel) - 8, screenHeight
				- g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);
		// This sprite is centred: a screen width of 176 gives x = (176 - 67) / 2 = 54.
		drawImageRegion(g, iconSheet, (screenWidth - 67) / 2, screenHeight - 22 - 4, 0, 96, 67, 22);

		drawImageRegion(g, backgroundImage, 123, 184, 176, 277, 14, 16);
		drawImageRegion(g, backgroundImage, 126, 187, 248, 281, 9, 9);

		// The contacts page (statex 4) leaves out the left-hand arrow marker.
		if (statex != 4) {
			drawImageRegion(g, backgroundImage, 38, 184, 176, 277, 14, 16);
			drawImageRegion(g, backgroundImage, 40, 187, 264, 281, 9, 9);
		}

		// paint only calls this for statex 4 to 6, so on that path one of the three titles is
		// always chosen.
		String pagetitle = null;
		if (statex == 4) {
			pagetitle = "联系人";
		} else if (statex == 5) {
			pagetitle = "QQ";
		} else if (statex == 6) {
			pagetitle = "MSN";
		}
		g.setColor(0x00ffffff);
		g.drawString(pagetitle, (screenWidth - g.getFont().stringWidth(pagetitle)) / 2, 188, Graphics.LEFT | Graphics.TOP);
		pagetitle = null;
	}

	/**
	 * Here displayItems holds Integer indexes into session.chatLog. Unlike the other lists, the
	 * frame and header are drawn before the rows, so the messages lie on top.
	 */
	public void paintChatHistory(Graphics g) {
		drawImageRegion(g, backgroundImage, 0, 0, 176, 0, 176, 208);
		if (vOffset > pageSize - 1) {
			pageStart++;
			vOffset = pageSize - 1;
		} else if (vOffset < 0) {
			pageStart--;
			vOffset = 0;
		}

		int count = 0;
		int top = 0;

		Vector items = displayItems;
		count = items.size();
		for (; count - pageStart < pageSize;) {
			pageStart--;
		}
		if (pageStart <= 0) {
			pageStart = 0;
		}
		if (pageStart + vOffset > count - 1) {
			vOffset = count - 1;
		}
		if (vOffset >= 0) {
			g.setColor(highlightColor);
			g.fillRect(0, listTop + vOffset * rowHeight, screenWidth, rowHeight);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		drawImageRegion(g, backgroundImage, 0, 0, 0, 0, 176, 208);
		paintHeader(g);

		g.setColor(0x00000000);
		g.setFont(font);
		g.drawString(backLabel, screenWidth - g.getFont().stringWidth(backLabel) - 8, screenHeight
				- g.getFont().getHeight() - 8, Graphics.LEFT | Graphics.TOP);

		String pagetitle = "聊天记录";
		g.setColor(0x00ffffff);
		g.drawString(pagetitle, (screenWidth - g.getFont().stringWidth(pagetitle)) / 2, 188, Graphics.LEFT | Graphics.TOP);
		pagetitle = null;

		Vector chatLog = BBTMIDlet.instance.session.chatLog;

		g.setColor(0x00000000);
		int i = pageStart;
		top = 0;

		while (i < Math.min(displayItems.size(), pageStart + pageSize)) {
			int y = 5;
			g.setClip(0, 0, screenWidth, screenHeight);

			Message o = (Message) (chatLog.elementAt(((Integer) displayItems.elementAt(i)).intValue()));
			StringBuffer nameBuffer = new StringBuffer();
			// Messages with isFrom set start with "<<" and those without start with ">>". Each
			// kind has its own colour.
			if (o.isFrom) {
				nameBuffer.append("<<" + o.sender.getDisplayLabel());
				nameBuffer.append(o.text);
				g.setColor(0x002704db);
			} else {
				nameBuffer.append(">>" + o.sender.getDisplayLabel());
				nameBuffer.append(o.text);
				g.setColor(0x0035b203);
			}

			int a = g.getFont().stringWidth(nameBuffer.toString());
			int x = 18;

			// The text is clipped to the band from x 18 to screenWidth - 18.
			g.setClip(18, 0, screenWidth - 36, screenHeight);
			// Text is cut to 50 characters only when it is both too wide and longer than 50.
			// Anything shorter is just clipped at the edge.
			if (a > g.getClipWidth() && nameBuffer.length() > 50) {
				nameBuffer = new StringBuffer(nameBuffer.toString().substring(0, 50));
			}
			g.drawString(nameBuffer.toString(), x, listTop + top * rowHeight + y, Graphics.LEFT | Graphics.TOP);

			i++;
			top++;

		}

	}

	/**
	 * The clip has to be reset here because painters leave clips behind, such as the title box set
	 * in paintList.
	 */
	public void clearBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void paint(Graphics g) {
		clearBackground(g);

		// statex 37 and any value not listed get only the white background.
		switch (statex) {
		case 0:
			paintMenuFrame(g);
			break;
		case 1:
			paintInputBox(g);
			break;
		case 2:
			paintLogin(g);
			break;
		case 3:
			paintLoading(g);
			break;
		case 4:
		case 5:
		case 6:
			paintContacts(g);
			break;
		case 7:
			paintChatRoomList(g);
			break;
		case 8:
			paintMessages(g);
			break;
		case 9:
			paintMembers(g);
			break;
		case 10:
			paintUserList(g);
			break;
		case 11:
			paintSimpleList(g);
			break;
		case 12:
			paintSettings(g);
			break;
		case 13:
			paintProfileEditor(g);
			break;
		case 14:
			paintAvatarPicker(g);
			break;
		case 15:
			paintBlacklistView(g);
			break;
		case 16:
			paintDeleteList(g);
			break;
		case 17:
			paintOptionList(g);
			break;
		case 18:
			drawContactDetail(g);
			break;
		case 19:
			drawMoveGroup(g);
			break;
		case 20:
			paintMoveList(g);
			break;
		case 21:
			paintGroupDeleteList(g);
			break;
		case 22:
			drawSearchForm(g);
			break;
		case 23:
			drawBoundQqSettings(g);
			break;
		case 24:
			drawQqSettings(g);
			break;
		case 25:
			drawBoundMsnSettings(g);
			break;
		case 26:
			drawMsnSettings(g);
			break;
		case 27:
		case 28:
			paintConfirmList(g);
			break;
		case 29:
			drawAddQqFriend(g);
			break;
		case 30:
			drawAddMsnFriend(g);
			break;
		case 31:
			paintChatHistory(g);
			break;
		case 32:
			paintComposer(g);
			break;
		case 33:
			paintEmojiPicker(g);
			break;
		case 34:
			paintCreateRoom(g);
			break;
		case 35:
			paintLogoutList(g);
			break;
		case 36:
			paintRegister(g);
			break;
		case 38:
			paintList(g);
			break;
		case 39:
		case 41:
			paintPlayList(g);
			break;
		case 40:
		case 42:
			paintPopup(g);
			break;
		case 43:
			paintAddFriend(g);
			break;
		case 44:
			paintServiceMenu(g);
			break;
		default:
			break;
		}
		// The option list is drawn last so that it covers the screen under it.
		if (confirmPending) {
			paintItems(g);
		}

	}

	/**
	 * This handles the main menu. It uses the FullCanvas key codes: -5 is the centre soft key, and
	 * -1 and -2 are the up and down arrows.
	 */
	public void handleKey(int keyCode) {
		switch (keyCode) {
		case -5: {
			switch (focusIndex) {
			case 0:
				loadUserInfo();
				goHome();
				break;
			case 1:
				openNewEntry();
				break;
			case 2:
				// The help form is built the first time it is needed and reused after that.
				if (BBTMIDlet.instance.helpForm == null) {
					BBTMIDlet.instance.helpForm = new HelpForm();
				}
				BBTMIDlet.display.setCurrent(BBTMIDlet.instance.helpForm);

				break;
			case 3:
				BBTMIDlet.instance.quit();
				break;
			default:
				break;
			}
		}
			break;
		case -2:
			focusIndex++;
			break;
		case -1:
			focusIndex--;
			break;
		default:
			break;
		}
		// Every key, even an ignored one, causes a repaint.
		repaint();
	}

	/**
	 * The account is stored first. Then every other stored field is read back from settings and
	 * passed in again, so only the three login flags take their values from this canvas.
	 */
	public void saveLoginSettings() {
		BBTMIDlet.instance.settings.setAccount(accountInput.toString(), passwordInput.toString(), rememberPassword);
		BBTMIDlet.instance.settings.save(BBTMIDlet.instance.settings.getUserId(), rememberPassword, autoLogin, useGateway,
				BBTMIDlet.instance.settings.getQqId(), BBTMIDlet.instance.settings.getQqPassword(),
				BBTMIDlet.instance.settings.getMsnId(), BBTMIDlet.instance.settings.getMsnPassword(),
				BBTMIDlet.instance.settings.getQqStatus(), BBTMIDlet.instance.settings.getMsnStatus(),
				BBTMIDlet.instance.settings.getLastLogin());
	}

	public void login() {
		String account = accountInput.toString();
		String password = passwordInput.toString();
		// Both fields must be non-empty. Otherwise a warning is shown and no session is created.
		if (account.length() != 0 && password.length() != 0) {
			statex = 3;
			loadingStep = 0;
			repaint();
			saveLoginSettings();
			// This replaces any earlier session before the query starts.
			BBTMIDlet.instance.session = new Session(account, password, this);
			final String query = "CMD=GHN&type=s60&id=" + account + "&themeid=" + themeId
					+ "&platform=" + System.getProperty("microedition.platform");
			TimerTask task = new TimerTask() {
				public void run() {
					BBTMIDlet.instance.session.start(query);
				}
			};
			new Timer().schedule(task, 300L);
			return;
		}
		BBTMIDlet.instance.showAlert("登录信息输入不完整!", -2, AlertType.WARNING);
	}

	public void requestTheme() {
		String query = "CMD=GHT&type=s60&themeid=" + themeId;
		new ServerRequest("/cm/GetTheme", useGateway, BBTMIDlet.instance.session).send(query);
	}

	/**
	 * The stream holds a type byte and a version int, then two blocks, each written as an int
	 * length followed by that many bytes. The theme is saved only after applyTheme returns. Any
	 * exception is printed, and nothing after the failing step runs.
	 */
	public void readTheme(DataInputStream stream, boolean save) {
		try {
			byte type = stream.readByte();
			int version = stream.readInt();
			int dataLength = stream.readInt();
			byte[] data = readBlock(stream, dataLength);
			int extraLength = stream.readInt();
			byte[] extra = readBlock(stream, extraLength);
			applyTheme(type, version, data, extra);
			if (save) {
				ThemeStore.save(type, version, data, extra);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A negative length is rejected. The buffer is at most 4096 bytes, so a large length does not
	 * allocate everything up front. A length of 10000 is read in chunks of at most 4096 bytes
	 * until 10000 are stored. A length of 0 returns an empty array.
	 */
	private static byte[] readBlock(DataInputStream stream, int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid block length: " + length);
		}
		int chunk = Math.min(length, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than asked for, so the loop runs until remaining reaches
			// 0. A stream that ends early throws EOFException.
			int n = stream.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void register() {
		String nick = nickInput.toString().trim();
		String age = ageText.toString();
		String city = regionText.toString();
		String mobile = contactText.toString();
		// The trimmed nick must be at least one character and the mobile field at least 11. Age
		// and city are added only when they are filled in.
		if (nick.trim().length() >= 1 && mobile.length() >= 11) {
			final StringBuffer request = new StringBuffer();
			request.append("CMD=REG&nick=" + nick);
			request.append("&sex=" + sexCode);
			if (age.trim().length() > 0) {
				request.append("&age=" + age);
			}
			if (city.length() > 0) {
				request.append("&city=" + city);
			}
			request.append("&getid=0");
			request.append("&mobile=" + mobile);
			showWaiting("注册中,请等待…");
			TimerTask task = new TimerTask() {
				public void run() {
					BBTMIDlet.instance.register(request.toString());
				}
			};
			// The delay gives the waiting screen time to show before BBTMIDlet.register runs on
			// the timer thread.
			new Timer().schedule(task, 300L);
			return;
		}
		BBTMIDlet.instance.showAlert("输入信息不完整！", 2000, AlertType.WARNING);
	}

	/**
	 * This handles the option list. Left and right move focus by one, up and down move it by five,
	 * and the centre key acts like the left soft key.
	 */
	public void onSoftKey(int keyCode) {

		switch (keyCode) {
		case -6:
			selectedOption = (short) (focusIndex + 1);
			// falls through to close the option list
		case -7:
			confirmPending = false;
			focusIndex = 0;
			statex = 13;
			break;
		case -5:
			// The centre key goes through the left soft key path, so it also stores the option and
			// closes the list.
			onSoftKey(-6);
			break;
		case -4:
			focusIndex++;
			break;
		case -3:
			focusIndex--;
			break;
		case -2:
			focusIndex += 5;
			break;
		case -1:
			focusIndex -= 5;
			break;
		default:
			break;
		}
	}

}
