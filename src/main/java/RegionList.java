/*
 * Lets the user pick a region and writes the choice into a StringBuffer supplied by the caller,
 * which reads it after this list closes. Entry 0 is a blank choice. Every command returns to
 * mainCanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class RegionList
    extends List implements CommandListener
{
  public Command okCommand;
  public Command backCommand;
  public StringBuffer result;
  public String[] regions =
  {
      "空", "安徽", "澳门", "北京", "重庆", "福建", "甘肃", "广东", "广西",
      "贵州", "海南", "河北", "黑龙江", "河南", "湖北", "湖南", "江苏", "江西",
      "吉林", "辽宁", "内蒙古", "宁夏", "青海", "陕西", "山东", "山西", "上海",
      "四川", "台湾", "天津", "新疆", "香港", "西藏", "云南", "浙江"};

  public RegionList(StringBuffer result)
  {
    super("请选择地区", List.IMPLICIT);
    for (int i = 0; i < regions.length; i++)
    {
      this.append(regions[i], null);
    }
    this.okCommand = new Command("确定", Command.OK, 1);
    this.backCommand = new Command("返回", Command.CANCEL, 1);
    this.addCommand(okCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);
    this.result = result;
  }

  public void commandAction(Command command, Displayable displayable) {
    // OK and an implicit select both replace the buffer's contents. Choosing entry 0 leaves the
    // buffer empty. Back leaves it unchanged.
    if (command == okCommand || command == List.SELECT_COMMAND) {
      this.result.delete(0, this.result.length());
      if (this.getSelectedIndex() > 0)
        this.result.append(regions[this.getSelectedIndex()]);
    }

    // Reached for every command, so cancelling also returns to mainCanvas.
    BBTMIDlet.display.setCurrent(BBTMIDlet.instance.mainCanvas);
    BBTMIDlet.instance.regionList = null;
  }
}
