/**
 * Runs a background loop, started by the constructor, that calls sendCommand(null) on the sender
 * whenever the sender is not busy. The same class holds static helpers for percent-encoding,
 * query-parameter lookup and comma splitting. While the session is not ready, each round sleeps
 * for the sender's timeout and adds it to idleMillis. Once idleMillis passes three minutes and the
 * session reports a login, requestRoomList is called and the count restarts. stop() ends the loop
 * after its current round.
 */
public class HeartbeatThread implements Runnable {
   public boolean running = true;
   public NetClient sender;
   public static String currentStatus = null;
   private static final int READY_POLL_MILLIS = 4000;
   public long idleMillis = 0L;// 空闲时间

   public HeartbeatThread(NetClient sender) {
      this.sender = sender;
      (new Thread(this)).start();
   }

   public void stop() {
      idleMillis = 0L;
      this.running = false;
   }

   public void run() {
      while(this.running) {
         try {
            if(this.idleMillis > 180000L) {// 空闲超过三分钟后发送一次请求
               if(BBTMIDlet.instance.session != null && BBTMIDlet.instance.session.loggedIn) {// 已经登录
                  this.sender.requestRoomList();
                  this.idleMillis = 0L;
               }
            }
            // A busy or null sender is checked again every second. In the ready branch idleMillis
            // does not grow.
            if(this.sender != null && !this.sender.busy) {// 没有繁忙
               if(!ImSession.sessionReady) {
					this.sender.sendCommand(null);
					Thread.sleep(this.sender.timeout);
					this.idleMillis += this.sender.timeout;
               } else {
					this.sender.sendCommand(null);
					Thread.sleep(READY_POLL_MILLIS);
               }

               if(!this.running) return;
            } else Thread.sleep(1000L);
         } catch (Exception e) {
            // An exception ends only the current round, and the loop keeps running.
            e.printStackTrace();
         }
      }

   }

   /**
    * Percent-encodes only #, space, &, comma, CR, tab, LF, % and = as lowercase hex with at least
    * two digits, so space becomes %20 and CR %0d; every other char passes through unchanged.
    */
   public static String urlEncode(String text) {
      StringBuffer buffer = new StringBuffer();
      if(text == null) return "";
      char[] chars = text.toCharArray();
      int length = chars.length;
      if(length == 0) return "";
      for(int i = 0; i < length; ++i) {
         if(chars[i] != 35 && chars[i] != 32 && chars[i] != 38 && chars[i] != 44 && chars[i] != 13 && chars[i] != 9 && chars[i] != 10 && chars[i] != 37 && chars[i] != 61) buffer.append(chars[i]);
         else {
            String hex = Integer.toHexString(chars[i]);
            if(hex.length() == 1) buffer.append("%0" + hex); else buffer.append("%" + hex);
         }
      }

      return buffer.toString();
   }

   public static String urlDecode(String text) {
      StringBuffer buffer = new StringBuffer();
      if(text == null) return "";
      char[] chars = text.toCharArray();
      int length = chars.length;
      if(length == 0) return "";
      // The index moves forward inside the loop: by 3 after a decoded %xx and by 1 otherwise. A %
      // followed by non-hex text is kept as a literal char.
      for(int i = 0; i < length; i += 0) {
         if(chars[i] == 37) {
            String hex = String.valueOf(chars, i + 1, 2);
            try {
               buffer.append((char)Integer.parseInt(hex, 16));
               i += 3;
            } catch (Exception e) {
               buffer.append(chars[i++]);
            }
         } else {
            buffer.append(chars[i++]);
         }
      }

      return buffer.toString();
   }

   /**
    * Returns the text after the first occurrence of key= up to the next & or the end. Null or
    * empty input and a missing key give an empty string.
    */
   public static String getQueryParam(String key, String query) {
      int keyIndex = 0;
      if(key != null && query != null) {
         String prefix = key + "=";
         int prefixLength = prefix.length();
         if(query.length() == 0) return "";
         if(prefixLength == 0) return "";
         keyIndex = query.indexOf(prefix);
         if(keyIndex == -1) return "";
         int ampIndex = query.indexOf('&', keyIndex);
         String value;
         if(ampIndex == -1) value = query.substring(keyIndex + prefixLength); else value = query.substring(keyIndex + prefixLength, ampIndex);

         return value;
      } else return "";
   }

   /**
    * Fills parts from the start and returns how many slots were set, or -1 for null input. It
    * stops once parts is full and drops the rest: "a,b,c" into two slots gives a and b and returns
    * 2, while three slots also get c.
    */
   public static int splitComma(String[] parts, String text) {
      short count = 0;
      if(parts == null) return -1;
      if(text == null) return -1; else {
         int commaIndex = text.indexOf(',');
         if(commaIndex == -1) {
            parts[0] = text;
            return 1;
         } else {
            parts[count] = text.substring(0, commaIndex);
            ++count;
            if(count == parts.length) return count;
            else {
               for(text = text.substring(commaIndex + 1); (commaIndex = text.indexOf(',')) != -1; text = text.substring(commaIndex + 1)) {
                  parts[count] = text.substring(0, commaIndex);
                  ++count;
                  if(count == parts.length) return count;
               }

               parts[count] = text;
               ++count;
               return count;
            }
         }
      }
   }
}
