/**
 * Returns the index of the emoticon that the URL-decoded text starts with, checking codes in array
 * order, or -1 if none matches.
 */
public class Emoticons
{
  public static String[] emoticons =
  {
      ":P", ":O", ":D", "^_^", ":Z", ":(", ":@", ":-O",
      ":-<", ":'(", ":-$", ":)"};

  public Emoticons()
  {
  }

  public static short findEmoticon(String s)
  {
    String line = HeartbeatThread.urlDecode(s);
    for (short i = 0; i < emoticons.length; i++)
    {
      if (line.indexOf(emoticons[i]) == 0) { return i; }
    }
    return -1;
  }
}
