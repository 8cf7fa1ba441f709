/*
 * Read-only help screen listing the key bindings; its only command returns to the main canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener
{
	
	public HelpForm()
	{
       super("使用帮助");
       this.setCommandListener(this);
       // The command is not kept in a field, so commandAction recognises it by its BACK type
       // rather than by reference.
       Command back = new Command("返回",Command.BACK,1);
       this.addCommand(back);
       this.append("用手机左右方向键在联系人界面、绑定的QQ/MSN界面以及聊天室之间切换。\n"+
			"在分组名称上按确定键展开/收回分组。\n"+
			"焦点停留在邦邦好友上按手机左键可收回当前分组。\n"+
			"绑定的QQ/MSN可在主菜单分别修改在线状态。\n"+
			"按“选择”或手机确定键可激活菜单项。按对应的数字可直接激活对应菜单项。\n"+
			"菜单项末尾右箭头表示可按手机右方向键或确定键展开子菜单。手机左方向键收回子菜单。\n"+
		   "可用标记功能选定单个/全部好友。用定向群发功能向选定的若干好友发送消息。\n"+
		   "数字0键为提示音开关。\n"+
		   "1、7键上下翻页。3键到列表顶端，9键到列表末尾。\n"+
		   "按数字5键读取最新邦邦通消息。\n"+
		   "按数字2键查找当前在线好友。\n"+
			"按数字8键开启/关闭自动回复。*键切换显示在线/全部好友。配合群发消息功能可向当前分组在线/全部好友群发。\n"+
			"好友列表，#键切换显示昵称/昵称/邦邦号（QQ号）。\n"+
			"在线用户搜索，#键切换显示昵称/详细资料。\n"+
			"在设置-系统设置中可保存聊天记录、启动自动回复等。\n"+
			"在设置-个人设置中可修改昵称、性别等。修改密码请访问邦邦网wap.12345.example。");
	}
	
	public void commandAction(Command command,Displayable displayable)
	{
		if(command.getCommandType()==Command.BACK)
		{
			BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
		}
	}
	
}
