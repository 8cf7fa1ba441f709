/*
 * Central MIDlet object. It keeps one static instance and one Display, which the other classes use
 * to reach shared session state and screens. Constructing it builds the main canvas and stores,
 * and startApp shows that canvas. Message text goes through parseEmoticons into a vector of text
 * pieces and emoticon indices, and appendContent draws that vector onto a Form. It also maps file
 * extensions to device audio types, plays the notification sound, turns a one-character server
 * reply code into an alert and a canvas state, formats timestamps and shows a single reused Alert.
 */
import com.nokia.mid.sound.Sound;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class BBTMIDlet extends MIDlet {
   
       /**
        * Set in the constructor and cleared by exitApp; Message and AddFriendForm reach the
        * session, mainCanvas and the alert through it, so they fail with a NullPointerException once
        * it is null.
        */
       public static BBTMIDlet instance;
       public static Display display;
     
       public MainCanvas mainCanvas;  
       public PersistentStore store;
       public TextInputBox textInput;
       public RegionList regionList;
       public NotifyForm notifyForm;
       public AddFriendForm addFriendForm;
       public NewMessageForm newMessageForm;
       public ChatHistoryForm chatHistoryForm;
       public MessageComposer messageComposer;
       public static String version;
       public static final String SEARCH_USER_PATH = "/cm/SearchUser_2";
       public ChatForm chatForm;
       public HelpForm helpForm;
       public Alert alert;
       public String clipboard;
       public ImSession session;
       public static Sound notificationSound;
    
       public static final String REGISTER_PATH = "/cm/Register_new";
       public static final String HOST_NAME_PATH = "/cm/GetHostName_new";
       public static final String CHANGE_PASS_PATH = "/cm/ChangePass";
       public static final String THEME_PATH = "/cm/GetTheme";
       
       /**
        * Filled once in the constructor with the types for every protocol (null argument);
        * findAudioType scans it, so it must not be called before construction.
        */
       public static String [] supportedContentTypes = null;

	   public static String SERVER_URL = "http://10.0.0.172:80";

	  public static String SERVER_IP = "203.0.113.10";

	   /**
	    * instance and display are assigned before MainCanvas and the stores are built, so they are
	    * already set while those constructors run.
	    */
	   public BBTMIDlet() {
           this.version = getAppProperty("MIDlet-Version");
           if (getAppProperty("BBT-Server-URL") != null) SERVER_URL = getAppProperty("BBT-Server-URL");
           if (getAppProperty("BBT-Server-IP") != null) SERVER_IP = getAppProperty("BBT-Server-IP");
           BBTMIDlet.instance = this;
           display = Display.getDisplay(this);
           mainCanvas = new MainCanvas();
           store = new PersistentStore();
           this.textInput = new TextInputBox();
           BBTMIDlet.supportedContentTypes = Manager.getSupportedContentTypes(null);
       }
       
       /**
        * The extension is everything after the last '.', or the whole string when there is none,
        * because lastIndexOf then returns -1. For "ring.mp3" it first searches "mp3"; if no audio
        * type contains that, it retries with "mpeg", so a device listing only "audio/mpeg" still
        * matches. "imy" falls back to "imelody" the same way. The result is null when nothing
        * matches.
        */
       public String getMimeType(String fileName) {
        String realType = null;
        String extension = null;
        extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (extension.equals("mp3")) {
            String matchedType = findAudioType(extension);

            if (matchedType == null) {
                realType = findAudioType("mpeg");
            } else {
                return matchedType;
            }
        } else if (extension.equals("imy")) {
            String matchedType = findAudioType(extension);

            if (matchedType == null) {
                realType = findAudioType("imelody");
            } else {
                return matchedType;
            }
        } else {
            return findAudioType(extension);
        }

        return realType;
        }
    
        /** Search the string in available ContentTypes*/
        public String findAudioType(String type) {
            for (int i = 0; i < BBTMIDlet.supportedContentTypes.length; i++) {
                if (BBTMIDlet.supportedContentTypes[i].indexOf("audio") >= 0) {
                    if (BBTMIDlet.supportedContentTypes[i].indexOf(type) >= 0) {
                        return BBTMIDlet.supportedContentTypes[i];
                    }
                }
            }
            return null;
         }
     
       /**
        * Expects the vector produced by parseEmoticons. Strings are appended as text. Each Integer
        * is an emoticon index: the area the size of iconImage is filled white through g, the
        * icon is drawn from iconSheet with x offset index*24 (index 3 gives 72) and 48, 24 by 24,
        * and then an immutable copy of iconImage is appended. For the drawing to appear in that
        * copy, g must draw into iconImage.
        */
       public void appendContent(Vector content,Form contentForm,Image iconImage,Graphics g ){
           int size = content.size();
           for (int k = 0; k < size; ++k) {
                     Object currentData = content.elementAt(k);
                     if (currentData instanceof String) {
                         contentForm.append((String) currentData);
                     } else if (currentData instanceof Integer) {
                         int index = ((Integer)currentData).intValue();
                         g.setColor(0xffffff);
                         g.fillRect(0, 0,iconImage.getWidth(), iconImage.getHeight());
                         this.mainCanvas.drawClipped(g,instance.mainCanvas.iconSheet, 0, 0, index * 24, 48, 24, 24);
                         contentForm.append(Image.createImage(iconImage));
                     }
           } 
           
       } 
       
       // Converts plain text to emoticons
       public Vector parseEmoticons(String text) {
    	   Vector result = new Vector();
           
         
           int length = text.length();
  
           int index, smallestIndex, smallestEmoticonIndex;
           while (true) {
               index = smallestIndex = smallestEmoticonIndex = 0;
               boolean found = false;
               // Reset to the full length on every pass, so the first emoticon found always
               // qualifies and later ones only replace it when they start no later.
               length = text.length();
               for (int k = 0; k < Emoticons.emoticons.length; ++k) {
                    index = text.indexOf(Emoticons.emoticons[k]);
                    if (index >= 0) {
                        found = true;
                        // Because the test is <=, an emoticon found at the same position later in
                        // the array replaces the earlier one.
                        if (index <= length) {
                          smallestEmoticonIndex = k;
                          smallestIndex = index;
                          length = index;
                        }
                    }
               }
              if (!found) {
                    result.addElement(text);
                    break;
              }else{
                    String before = text.substring(0, smallestIndex);
                    if (before.length() > 0) {
                    result.addElement(before);
                    }
                    result.addElement(new Integer(smallestEmoticonIndex));
                    text = text.substring(smallestIndex +
                                          Emoticons.emoticons[smallestEmoticonIndex].length(),
                                          text.length());
              }
           }
            return result;
       }
       
       public void playNotification() 
   	   {
        // The sound plays only when sessionReady is false and soundOn is true; any exception,
        // including a null notificationSound, is caught and printed.
        if (session.sessionReady || (!session.soundOn)){
	    }  
   else{			
           try 
           {
       	   BBTMIDlet.notificationSound.setGain(100);
       	   BBTMIDlet.notificationSound.play(1);  	
  		   } catch (Exception e)
         { e.printStackTrace(); }
       }
        }
       
       
       /**
        * The first character selects the outcome: '0' sets canvas state 1 with a success message,
        * '1' shows the rest of the reply as a warning, and anything else shows a busy message
        * followed by the raw reply; both failure cases set state 36. An empty reply throws
        * StringIndexOutOfBoundsException from charAt. Each alert lasts Alert.FOREVER, so it stays
        * until dismissed.
        */
       public void handleResponse(String response) 
       {
    	if (response.charAt(0) == '0') {
   	     this.mainCanvas.state = MainCanvas.STATE_START_MENU;
   	     this.showAlert("您已经成功注册了12345的邦邦服务。请注意查收您的邦邦号以及密码。", Alert.FOREVER, AlertType.INFO);
   	} else if (response.charAt(0)=='1'){
		this.showAlert(response.substring(1), Alert.FOREVER, AlertType.WARNING);
		 this.mainCanvas.state = MainCanvas.STATE_REGISTER;
   	} else {
   	    this.showAlert("服务器忙，请稍后再试。"+response, Alert.FOREVER, AlertType.WARNING);
   	    this.mainCanvas.state = MainCanvas.STATE_REGISTER;
   	}
	} 
       
       /**
        * MIDP calls this on first start and on every resume, so each resume shows the main canvas
        * again.
        */
       public void startApp() {
     
                this.display.setCurrent(this.mainCanvas);
       }
       
       /**
        * Only length (at least 17) and the presence of 'T' are checked; the fields are taken by
        * fixed position. For input laid out as yyyyMMddTHH:mm:ss, characters 9 to 13 give "HH:mm"
        * and 4 to 7 give the month and day, so the result is "HH:mm MM/dd".
        */
       public String formatDate(String date) {
            if ((date.length() < 17) || (date.indexOf('T') == -1)) {
              return "";
            }

            StringBuffer result = new StringBuffer();
            result.append(date.substring(9, 14) + " ");
            result.append(date.substring(4, 6) + "/");
            result.append(date.substring(6, 8));
            return result.toString();
        } 
              
    /**
     * Builds "HH:mm" from the device clock and, when showDate is set, appends " MM/dd". Every
     * field is padded to two digits, so 9:05 on the 7th of March gives "09:05 03/07".
     */
    public String getTimeString(boolean showDate) {
        Calendar rightNow = Calendar.getInstance();
        StringBuffer timeDisplay = new StringBuffer();
        String nowHourString = String.valueOf(rightNow.get(Calendar.HOUR_OF_DAY));

        if (nowHourString.length() < 2) {
            timeDisplay.append("0");
        }

        timeDisplay.append(nowHourString);
        timeDisplay.append(":");

        String nowMinuteString = String.valueOf(rightNow.get(Calendar.MINUTE));

        if (nowMinuteString.length() < 2) {
            timeDisplay.append("0");
        }

        timeDisplay.append(nowMinuteString);

        if (showDate) {
            timeDisplay.append(" ");

            // Calendar.MONTH counts from 0, hence the +1.
            String nowMonthString = String.valueOf(rightNow.get(Calendar.MONTH) + 1);

            if (nowMonthString.length() < 2) {
                timeDisplay.append("0");
            }

            timeDisplay.append(nowMonthString);
            timeDisplay.append("/");

            String nowDayString = String.valueOf(rightNow.get(Calendar.DAY_OF_MONTH));

            if (nowDayString.length() < 2) {
                timeDisplay.append("0");
            }

            timeDisplay.append(nowDayString);
        }

        return timeDisplay.toString();
    } 
              
    /**
     * One Alert is created lazily and reused, so each call overwrites the text, timeout and type
     * of the previous one. setCurrent(alert) returns to the screen that was current before;
     * AddFriendForm overrides this by calling setCurrent(alert, mainCanvas) afterwards.
     */
    public void showAlert(String text, int duration, AlertType type) {
         if (this.alert == null) {
            this.alert = new Alert("邦邦通", null, null, null);
          }
        this.alert.setString(text);
        this.alert.setTimeout(duration);
        this.alert.setType(type);
        display.setCurrent(this.alert);
        
     }
       
       public void pauseApp() 
       {
       }
       
       public void destroyApp(boolean unconditional) {
       }
       
       /**
        * After this, instance is null, so code that still runs and dereferences BBTMIDlet.instance
        * throws.
        */
       public static void exitApp() {
           BBTMIDlet.instance.destroyApp(true);
           BBTMIDlet.instance.notifyDestroyed();
           BBTMIDlet.instance = null;
       }
       
        /**
         * Unlike exitApp, this leaves instance set and catches and prints any exception from the
         * shutdown calls.
         */
        public void quit() {
            try {
                this.destroyApp(false);
                this.notifyDestroyed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}
