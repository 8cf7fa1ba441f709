/*
 * Paints the form screens of a full-screen MIDP chat client: a friend-search form, a contact
 * detail page, a move-to-group chooser, add-friend prompts, and account settings and bound-account
 * pages for the kind-1 and kind-2 account types. Every draw method follows the same pattern: paint
 * the background, paint the footer overlay, draw the soft-key labels and the header, centre a
 * white title at y 188, then draw fields, the focus highlight and the checkbox state. Navigation
 * is shared through focusIndex2, which each form clamps to its own range at paint time. Input text
 * comes from StringBuffer fields filled elsewhere. loadContactFields copies the configured buddy's
 * profile into the editable buffers.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 /**
  * Because FullCanvas gives the whole display to paint(), every screen draws its own soft-key
  * captions in the bottom corners.
  */
 public class MainCanvas
 extends FullCanvas
 implements Runnable {
   public short menuCursor = 0;
   /**
    * Each form clamps this to its own range when it paints: search 0–4, move-to-group 0–3,
    * settings 0–2. The single-field screens force it to 0, so a stale value from another screen
    * never leaves a highlight out of place.
    */
   public short focusIndex2 = 0;	// 通用焦点索引
   public boolean busy = false;
   /**
    * Read by every screen to right-align the back label and centre titles, so it must be set
    * before any draw method runs.
    */
   public int screenWidth;	// 用来存储当前设备的屏幕宽度
   public int screenHeight;	// 用来存储当前设备的屏幕高度
   public int pageSize;
   public TreeNode contactList;
   public TreeNode chooseItem;
   public TreeNode emojiForm;
   public TreeNode deleteChatRecordItem;
   public String statusText;
   /**
    * Set on the Graphics before any string is measured. The truncation and centring decisions all
    * depend on this font's metrics.
    */
   public Font font;	//	通用字体
   /**
    * Read as a strip of 24×24 cells. drawContactDetail picks cell (face − 1) from it.
    */
   public Image iconSheet;	//	头像图像数据
   /**
    * Source of the two full-screen layers (source x 176, then source x 0) and of the 9×9 arrow
    * glyphs at source (248,281) and (264,281).
    */
   public Image backgroundImage;	//	背景图像数据
   public StringBuffer detailBuffer;
   /**
    * Parsed from the buddy's status string in loadContactFields.
    */
   public short sexCode;	//	性别代码
   public short areaValue;
   public StringBuffer ageText;	//	年龄
   public StringBuffer regionText;	//	地区
   public StringBuffer contactText;	//	联系方式

   /**
    * Left soft-key captions: confirmLabel on input forms, bindLabel on the settings forms,
    * removeLabel on the bound-account pages. backLabel is always drawn in the right corner.
    */
   public String confirmLabel = "确定";
   public String backLabel = "返回";
   public String removeLabel = "解除";
   public String bindLabel = "绑定";
   public String menuLabel = "菜单";
   /**
    * The buddy drawContactDetail renders. Its kind field chooses between the kind-2 layout and the
    * kind-0/kind-1 layout.
    */
   public Buddy account;
   /**
    * Horizontal scroll offset for the remark line in drawContactDetail. It grows by 3 on every
    * paint while the text is too wide, so scrolling speed depends on the repaint rate.
    */
   public int chatIndex = 0;
   public StringBuffer groupNameBuffer;
   /**
    * Chooses which of the two radio squares drawMoveGroup fills: false fills the top one, true the
    * new-group one.
    */
   public boolean isNewGroup = false;
   /**
    * Index into BBTMIDlet.instance.config.friendList. It must be a valid index there whenever
    * drawMoveGroup runs.
    */
   public short groupIndex = 0;
   
   public StringBuffer friendIdBuffer;
   public StringBuffer nameInput;	// 寻找好友名字
   public StringBuffer cityInput;	// 寻找好友城市
   /**
    * Wrapped into 0..2 by drawSearchForm, so stepping past either end cycles: 0 shows 女, 1 shows
    * 男, 2 shows 全部.
    */
   public short genderIndex;	// 寻找好友性别
   /**
    * Wrapped into 0..4 by drawSearchForm and used directly as the index into ageRanges.
    */
   public short ageFilter;	// 寻找好友年龄段
   /**
    * Five labels matching ageFilter 0..4. The last entry means no age restriction.
    */
   public static String[] ageRanges = { "10-20", "20-30", "30-40", "40以上", "全部" };
   /**
    * One flag shared by both settings forms and both bound-account pages. Each of them fills the
    * checkbox square only when it is true.
    */
   public boolean autoLogin;	// 是否自动登录
   public StringBuffer passwordInput;
   public StringBuffer newAccountBuffer;
   
   //	msn设置
   public StringBuffer friendInput;
   public StringBuffer msnBuffer;
   
   /**
    * Draws the five-row search form: id, nickname and region text boxes, plus gender and age
    * pickers with arrow glyphs on both sides.
    */
   public void drawSearchForm( Graphics g )
   {
	   // 通用处理
		if ( focusIndex2 < 0 ) {
			focusIndex2 = 0;
		}
		if ( focusIndex2 > 4 ) {
			focusIndex2 = 4;
		}
		if ( genderIndex > 2 ) {
			genderIndex = 0;
		}
		if ( genderIndex < 0 ) {
			genderIndex = 2;
		}
		if ( ageFilter > 4 ) {
			ageFilter = 0;
		}
		if ( ageFilter < 0 ) {
			ageFilter = 4;
		}
		// end 通用处理
	   
			drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
			drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
			g.setColor( 0 );
			g.setFont( font );
			// Soft-key captions sit 8 px from the bottom corners. For example, on a 176-wide
			// screen with a 24-px-wide back label, that label starts at x 176 − 24 − 8 = 144.
			g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
			g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
			paintHeader( g );
			String title = "自定义查找";
			g.setColor( 0xFFFFFF );
			// The title is centred horizontally, e.g. a 60-px-wide title on 176 px starts at x 58.
			// It is drawn white at y 188, on top of the footer layer.
			g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );

		  String arrow;
            arrow = null;
			
			g.setColor( 0 );
			g.drawString( "按以下条件搜索:", 20, 35, Graphics.TOP | Graphics.LEFT );
			g.drawString( "邦邦号:", 20, 60, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 60, 58, 80, 18  );		
			g.drawString( "昵称:", 20, 85, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 60, 83, 98, 18  );
			g.drawString( "地区:", 20, 110, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 60, 108, 30, 18  );
			g.drawString( "性别:", 20, 135, Graphics.TOP | Graphics.LEFT );
			g.drawString( "年龄:", 20, 160, Graphics.TOP | Graphics.LEFT );
			
			g.setColor( 0 );
			// For focusIndex2 0–2 the matching text box gets a 1-px-larger frame and a blue fill.
			// For 3 and 4 the value area between the arrows is framed and filled instead. Text is
			// drawn afterwards so it lies over the fill.
			switch ( focusIndex2 )
			{
				case 0:
					g.drawRect( 59, 57, 82, 20 );
					g.setColor( 0x489AEE );
					g.fillRect( 61, 59,79, 17 );
					break;
				case 1:
					g.drawRect( 59, 82, 100, 20 );
					g.setColor( 0x489AEE );
					g.fillRect( 61, 84, 97, 17 );
					break;
				case 2:
					g.drawRect( 59, 107, 32, 20 );
					g.setColor( 0x489AEE );
					g.fillRect( 61, 109, 29, 17 );
					break;
				case 3:
					g.drawRect( 75, 132, 40, 18 );
					g.setColor( 0x489AEE );
					g.fillRect( 76, 133, 39, 17 );
					break;
				case 4:
					g.drawRect( 75, 157, 40, 18 );
					g.setColor( 0x489AEE );
					g.fillRect( 76, 158, 39, 17 );
					break;
			}
			g.setColor( 0 );
			   g.drawString( friendIdBuffer.toString(), 62, 60, Graphics.TOP | Graphics.LEFT );
				// A nickname wider than 100 px with at least 7 characters is shown as its first 7
				// characters plus "...". Shorter strings are drawn whole even if they overflow the
				// 98-px box.
				if ( g.getFont().stringWidth( nameInput.toString() ) > 100 && nameInput.length() >= 7 )
				g.drawString( nameInput.toString().substring( 0, 7 ) + "...", 62, 85, Graphics.TOP | Graphics.LEFT );
				else
				g.drawString( nameInput.toString(), 62, 85, Graphics.TOP | Graphics.LEFT );
			   g.drawString( cityInput.toString(), 62, 110, Graphics.TOP | Graphics.LEFT );
			   // Arrow glyphs are taken from two 9×9 cells of backgroundImage and placed at x 61
			   // and 117, bracketing the value drawn at x 80 on both picker rows.
			   drawSprite( g, backgroundImage, 61,135, 264,281, 9, 9  );
			   drawSprite( g, backgroundImage, 117,135, 248,281, 9, 9  );
			   
			   drawSprite( g, backgroundImage, 61,160, 264,281, 9, 9  );
			   drawSprite( g, backgroundImage, 117,160, 248,281, 9, 9  );
			   String sexName = "";
			   // Only values 0–2 reach here, thanks to the wrap above. Any other value would leave
			   // sexName empty.
			   switch( genderIndex )
			   {
			   case 0:
				   sexName = "女";
				   break;
			   case 1:
				   sexName = "男";
				   break;
			   case 2:
				   sexName = "全部";
				   break;
				   
			   }
				g.drawString( sexName, 80, 135, Graphics.TOP | Graphics.LEFT ); 
				// ageFilter is already wrapped into 0..4, which keeps this index inside the
				// five-entry array.
				g.drawString( ageRanges[ageFilter], 80, 160, Graphics.TOP | Graphics.LEFT ); 
	   
   }
	
   /**
    * Copies the configured buddy's fields into the editable buffers, in order. Route goes to
    * detailBuffer, status and month are parsed to shorts, and note, signature and remark become
    * fresh StringBuffers.
    */
   public void loadContactFields(){
	   detailBuffer = new StringBuffer( BBTMIDlet.instance.config.buddy.getRoute() );
	   // Short.parseShort throws NumberFormatException on a non-numeric status or month. The
	   // buffers assigned after the failing line then keep their previous contents.
	   sexCode = Short.parseShort( BBTMIDlet.instance.config.buddy.getStatus() );
	   areaValue = Short.parseShort( BBTMIDlet.instance.config.buddy.getMonth() );
	   ageText = new StringBuffer( BBTMIDlet.instance.config.buddy.getNote() );
	   regionText = new StringBuffer( BBTMIDlet.instance.config.buddy.getSignature() );
	   contactText = new StringBuffer( BBTMIDlet.instance.config.buddy.getRemark() );
   }
	

	
   /**
    * Shows the account's profile. Kind 2 gets a two-line account and name view. Other kinds get
    * avatar (kind 0 only), number, nickname, sex, age, region and a horizontally scrolling contact
    * line.
    */
   public void  drawContactDetail( Graphics g )
   {
	   drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
	   
	   g.setColor( 0 );
	   g.setFont( font );
	   // The type label is drawn only for kinds 0 and 1. Any other non-2 kind still gets the
	   // number and the remaining profile rows, just without a label.
	   if ( account.kind == 2 )
	   {
		   // msn帐号名称
           g.drawString("MSN帐户:",20, 38, Graphics.TOP | Graphics.LEFT);
           g.drawString(account.getNumber(), 20, 58, Graphics.TOP | Graphics.LEFT);
           String name = account.route;
           g.drawString("MSN名称:",20, 80, Graphics.TOP | Graphics.LEFT);
           g.drawString(name, 20, 100, Graphics.TOP | Graphics.LEFT);
	   }
	   else
	   {
		   
			if ( account.kind == 0 ){
				g.drawString("头像:",20, 38, Graphics.TOP | Graphics.LEFT);
				// The month string holds a 1-based avatar number. Face 3, for example, selects
				// source x (3 − 1) × 24 = 48 from iconSheet. A non-numeric value makes parseInt
				// throw NumberFormatException.
				int face = Integer.parseInt( account.getMonth() );
				this.drawSprite(g, iconSheet, 50, 28, (face - 1) * 24, 0, 24, 24);
				g.drawString("邦邦号:",20, 55, Graphics.TOP | Graphics.LEFT);
			}
			else if ( account.kind == 1 ){
				g.drawString("QQ号:",20, 55, Graphics.TOP | Graphics.LEFT);
			}
			g.drawString(account.getAccount(), 60, 55, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("昵称:",20, 75, Graphics.TOP | Graphics.LEFT);
			   g.drawString(account.getRoute(), 50, 75, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("性别:",20, 95, Graphics.TOP | Graphics.LEFT);
			   String sex = "";
			   // A status of 0 shows 女. Every other number shows 男.
			   if( Integer.parseInt( account.getStatus() )==0 )
			   {
					sex="女";
			   }
			   else
			   {
				   sex="男";
			   }
			   
			   g.drawString(sex, 50, 95, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("年龄:",20, 115, Graphics.TOP | Graphics.LEFT);
			   g.drawString(account.getNote(), 50, 115, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("地区:",20, 135, Graphics.TOP | Graphics.LEFT);
			   g.drawString(account.getSignature(), 50, 135, Graphics.TOP | Graphics.LEFT);
			   
			   g.drawString("联系方式:",20, 155, Graphics.TOP | Graphics.LEFT);
			   String addInfo = account.getRemark();
			    // The clip limits the contact text to a 75-px window starting at x 80, so scrolled
			    // text never spills over the labels.
			    g.setClip(80, 155, 75, 80);
			    int infoWidth = g.getFont().stringWidth(addInfo);
			    // 超出显示区域时横向滚动
			    int dx = 80;
			    // Trace with a 120-px remark in the 75-px window: chatIndex rises by 3 per frame
			    // and dx = 80 − chatIndex. At chatIndex 120, dx + 120 = 80, so chatIndex resets to
			    // −75. The next frame gives chatIndex −72 and dx 152, which re-enters the text
			    // from the right.
			    if (infoWidth > g.getClipWidth()) {
			      this.chatIndex += 3;
			      dx -= this.chatIndex;
			      if (dx + infoWidth <= 80) {
			        this.chatIndex = (-g.getClipWidth());
			      }
			    }
			    g.drawString(addInfo, dx, 155, Graphics.TOP | Graphics.LEFT); 
	   }
	   
	    // The clip must be restored here, otherwise the footer, back label and title below would
	    // be cut to the contact-text window.
	    g.setClip(0, 0, screenWidth,screenHeight);
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );

		String title = "详细资料";

		g.setColor( 0xFFFFFF );
		g.drawString(title, (screenWidth - g.getFont().stringWidth( title )) / 2, 188, Graphics.TOP | Graphics.LEFT);
		title = null;
   }
	
   /**
    * Draws the move-to-group chooser. One radio row picks an existing group (with a left/right
    * selectable name); the other creates a new group (with a name box).
    */
   public void drawMoveGroup( Graphics g ) {
		if ( focusIndex2 < 0 ) {
			focusIndex2 = 0;
		}
		if ( focusIndex2 > 3 ) {
			focusIndex2 = 3;
		}
		
		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.setColor( 0 );
		g.drawRect( 20, 40, 8, 8); 
		g.drawString( "移动到现有分组:", 35, 38, Graphics.TOP | Graphics.LEFT );
		int groupWidth;
		// The group name shown comes from the FriendEntry at groupIndex in the configured friend
		// list, cast directly, so every element there must be a FriendEntry.
		String group = ((FriendEntry)BBTMIDlet.instance.config.friendList.elementAt( groupIndex )).account;
		groupWidth = g.getFont().stringWidth( group );
		// Centres the group name, e.g. a 40-px name on 176 px gives wz 68. The arrows are then
		// drawn at 68 − 20 = 48 and 68 + 40 + 8 = 116.
		int wz=(screenWidth-groupWidth)/2;
		
		g.drawRect( 20, 92, 8, 8); 
		g.drawString( "新建分组:", 35, 90, Graphics.TOP | Graphics.LEFT );
		g.drawRect( 30, 110, 100, 18);
		// Focus 0 and 2 frame the two radio squares. Focus 1 highlights the centred group name,
		// sized from its measured width and the font height. Focus 3 highlights the new-name box.
		switch ( focusIndex2 )
        {
                case 0 :
                        g.drawRect( 19,39, 10, 10 );
                        break;
                case 1 :
                       g.drawRect( wz-2, 58, groupWidth+4, g.getFont().getHeight()+2 );
						g.setColor( 0x489AEE );
						g.fillRect( wz-1, 59, groupWidth+3,g.getFont().getHeight()+1 );
                        break;
                case 2 :
                        g.drawRect( 19, 91, 10, 10 );
                        break;
                case 3 :
                       g.drawRect( 29, 109, 102, 20 );
                       g.setColor( 0x489AEE );
                       g.fillRect( 31, 111, 99, 17 );
                       break;
        }
		g.setColor( 0 );
		drawSprite( g, backgroundImage, wz-12-8, 60, 264, 281, 9, 9  );
		drawSprite( g, backgroundImage, wz+groupWidth+8, 60, 248,281, 9, 9  );
		
		g.drawString(group, wz, 60,Graphics.TOP | Graphics.LEFT  );
		// Same truncation rule as the search form (over 100 px and at least 7 characters), but the
		// suffix here is the single ellipsis character.
		if ( g.getFont().stringWidth( groupNameBuffer.toString() ) > 100 && groupNameBuffer.length() >= 7 )
			g.drawString( groupNameBuffer.toString().substring( 0, 7 ) + "…", 32, 112, Graphics.TOP | Graphics.LEFT );
			else
		g.drawString( groupNameBuffer.toString(), 32, 112, Graphics.TOP | Graphics.LEFT );
		// 选中状态
		g.setColor( 0xFF00EB );
		// The filled square marks the current choice independently of focus, so focus can sit on
		// one row while the other row is selected.
		if (  !isNewGroup  )
			g.fillRect( 21, 41, 7, 7 );
		else
			g.fillRect( 21, 93, 7, 7 );
		
		// 底栏
		g.setColor( 0 );
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "移动";

		
		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
	
		
       
	}
   
   
   
  // 添加QQ好友界面
   public void  drawAddQqFriend( Graphics g )
   {
	   // This form has only one field, so focus is pinned at 0 on every paint.
	   focusIndex2 = 0;
	   	// 背景
		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		
		// 底栏
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "添加好友";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
		g.setColor( 0 );
		g.drawString( "对方QQ号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
			
                    // The field highlight is drawn unconditionally, since the single box is always
                    // the focused one. The text drawn afterwards stays visible on the blue fill.
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
	
			g.setColor( 0 );
			g.drawString( passwordInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
	   
   }
   
   /**
    * 功   能：QQ设置
    */
   public void drawQqSettings( Graphics g ) {
		// Focus runs 0–2: the first box, the second box, then the auto-login checkbox. Values
		// outside that range are pulled back to the nearest end.
		if ( focusIndex2 < 0 ) {
			focusIndex2 = 0;
		}
		if ( focusIndex2 > 2 ) {
			focusIndex2 = 2;
		}
		
		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( bindLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "QQ设置";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
		// QQ设置
		g.setColor( 0 );
		g.drawString( "QQ号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
		g.drawString( "QQ密码:", 20, 85, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 105, 100, 18  );
		g.drawString( "自动登录QQ", 32, 130, Graphics.TOP | Graphics.LEFT );
		g.drawRect( 18, 132, 8, 8  );
        // Cases 0 and 1 enlarge and fill the focused box. Case 2 only adds an outer frame around
        // the checkbox, leaving the fill state to autoLogin.
        switch ( focusIndex2 )
        {
                case 0 :
                       
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
                        break;
                case 1 :
                        
                    g.drawRect( 19, 104, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 106, 99, 17 );
                        break;
                case 2 :                        
                        g.drawRect( 17, 131, 10, 10 );
                        break;
        }
		
		g.setColor( 0 );
	
			// passwordInput's text is drawn in the first box without truncation.
			// newAccountBuffer's text in the second box is cut to 7 characters plus "..." once it
			// is wider than 100 px.
			g.drawString( passwordInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
		
			
		if ( g.getFont().stringWidth( newAccountBuffer.toString() ) > 100 && newAccountBuffer.length() >= 7 )
                g.drawString( newAccountBuffer.toString().substring( 0, 7 ) + "...", 22, 107, Graphics.TOP | Graphics.LEFT );
                else
		g.drawString( newAccountBuffer.toString(), 22, 107, Graphics.TOP | Graphics.LEFT );
	
		
		// 选中状态
		if (  autoLogin  )
		{
				// The checkbox square is filled only when autoLogin is set. Otherwise just the 8×8
				// outline drawn earlier remains.
				g.setColor( 0xFF00EB );
				// 选中为小方块
				g.fillRect( 19, 133, 7, 7 );
		}
		
	}
   
   /**
    * 功   能：绑定qq
    */
   public void drawBoundQqSettings( Graphics g )
   {
	   // A read-only page with nothing to move between, so focus is pinned at 0. The left soft key
	   // shows removeLabel instead of bindLabel.
	   focusIndex2 = 0;

		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( removeLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "QQ设置";
		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		g.setFont( font );
		g.setColor( 0 );
		// 显示帐号   
		g.drawString( "已绑定的QQ号:", 32, 55, Graphics.TOP | Graphics.LEFT );
		// The bound number shown here is read from passwordInput, the same buffer the settings
		// form draws in its first box.
		g.drawString( passwordInput.toString(), 30, 75,Graphics.TOP | Graphics.LEFT );

		// 选项处理
		// QQ自动登录
		g.drawString( "自动登录QQ", 32, 100, Graphics.TOP | Graphics.LEFT );
		// Both the inner outline and the larger focus frame are drawn every time, because the
		// checkbox is the page's only option.
		g.drawRect( 18, 102, 8, 8  );
		g.drawRect( 17, 101, 10, 10  );
	    
	    if (  autoLogin  )
		{
		// 选中状态
		g.setColor( 0xFF00EB );
		g.fillRect( 19, 103, 7, 7 );
		}
		   
        
        
   }
   
   
   /**
    * Same single-field layout as drawAddQqFriend, but the text is read from friendInput.
    */
   public void drawAddMsnFriend( Graphics g ) {
	   focusIndex2 = 0;
	   	// 背景
		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		
		// 底栏
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( confirmLabel,8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "添加好友";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		
		g.setColor( 0 );
		g.drawString( "对方MSN帐号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
			
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
	   
	
			g.setColor( 0 );
			// The longer account text is cut at 12 characters instead of 7 once its width passes
			// 100 px. Strings shorter than 12 are drawn whole.
			if ( g.getFont().stringWidth( friendInput.toString() ) > 100 && friendInput.length() >= 12 )
                g.drawString( friendInput.toString().substring( 0, 12 ) + "...", 22, 62, Graphics.TOP | Graphics.LEFT );
                else
			g.drawString( friendInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
		
   }
   
   
   /**
    * 功   能：绑定msn
    */
   public void drawBoundMsnSettings( Graphics g ) {
	   // Mirrors drawBoundQqSettings, but shows friendInput as the bound account at x 16.
	   focusIndex2 = 0;

		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( removeLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "MSN设置";
		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
		g.setFont( font );
	    g.setColor( 0 );
		g.drawString( "已绑定的MSN帐户:", 32, 55, Graphics.TOP | Graphics.LEFT );
		g.drawString( friendInput.toString(), 16, 75,Graphics.TOP | Graphics.LEFT );

		// 选项处理
		// msn自动登录
			g.drawString( "自动登录MSN", 32, 100, Graphics.TOP | Graphics.LEFT );
			g.drawRect( 18, 102, 8, 8  );
			g.drawRect( 17, 101, 10, 10  );
		    
			if (  autoLogin  )
			{
				// 选中状态
				g.setColor( 0xFF00EB );
				
				g.fillRect( 19, 103, 7, 7 );
			}
		   
		   
        
   }
   
   /**
    * Mirrors drawQqSettings with the same 0–2 focus range and box geometry. The fields come from
    * friendInput and msnBuffer.
    */
   public void  drawMsnSettings( Graphics g ) {
	   if ( focusIndex2 < 0 ) {
			focusIndex2 = 0;
		}
		if ( focusIndex2 > 2 ) {
			focusIndex2 = 2;
		}
		
		drawSprite( g, backgroundImage, 0, 0, 176, 0, 176, 208 );
		drawSprite( g, backgroundImage, 0, 0, 0, 0, 176, 208 );
		
		g.setColor( 0 );
		g.setFont( font );
		g.drawString( bindLabel, 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		g.drawString( backLabel, screenWidth - g.getFont().stringWidth(backLabel )- 8, screenHeight - g.getFont().getHeight() - 8, Graphics.TOP | Graphics.LEFT );
		paintHeader( g );
		String title = "MSN设置";

		g.setColor( 0xFFFFFF );
		g.drawString( title, (screenWidth - g.getFont().stringWidth( title ))/2, 188, Graphics.TOP | Graphics.LEFT );
	 	
		g.setColor( 0 );
		g.drawString( "MSN帐号:", 20, 40, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 60, 100, 18  );
		g.drawString( "MSN密码:", 20, 85, Graphics.TOP | Graphics.LEFT);
		g.drawRect( 20, 105, 100, 18  );
		g.drawString( "自动登录MSN", 32, 130, Graphics.TOP | Graphics.LEFT );
		g.drawRect( 18, 132, 8, 8  );
        switch ( this.focusIndex2 )
        {
                case 0 :
                       
                    g.drawRect( 19, 59, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 61, 99, 17 );
                        break;
                case 1 :
                        
                    g.drawRect( 19, 104, 102, 20 );
                    g.setColor( 0x489AEE );
                    g.fillRect( 21, 106, 99, 17 );
                        break;
                case 2 :                        
                        g.drawRect( 17, 131, 10, 10 );
                        break;
        }
		
		g.setColor( 0 );
		// friendInput goes in the first box and msnBuffer in the second. Both use the 12-character
		// cut for text wider than 100 px.
		if ( g.getFont().stringWidth( friendInput.toString() ) > 100 && friendInput.length() >= 12 )
                g.drawString( friendInput.toString().substring( 0, 12 ) + "...", 22, 62, Graphics.TOP | Graphics.LEFT );
                else
		g.drawString( friendInput.toString(), 22, 62, Graphics.TOP | Graphics.LEFT );
		
		if ( g.getFont().stringWidth( msnBuffer.toString() ) > 100 && msnBuffer.length() >= 12 )
                g.drawString( msnBuffer.toString().substring( 0, 12 ) + "...", 22, 107, Graphics.TOP | Graphics.LEFT );
                else
		g.drawString( msnBuffer.toString(), 22, 107, Graphics.TOP | Graphics.LEFT );
		
		// 选中状态
		if (  autoLogin  ){
				// The same autoLogin flag drives this checkbox, so toggling it on one settings
				// screen also changes how the others draw it.
				g.setColor( 0xFF00EB );
				g.fillRect( 19, 133, 7, 7 );
		}
		
	}
   
   
}
