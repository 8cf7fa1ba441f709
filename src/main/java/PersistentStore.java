/*
 * Keeps the login account, the display and alert settings, per-owner forbidden-contact and message
 * lists, and a theme record in MIDP record stores. The account, settings and theme stores each
 * hold one record: saving adds it when the store is empty and otherwise overwrites the first
 * enumerated record. Loading reads that record back in the exact order the save wrote it. The list
 * stores are named by appending the owner string to a fixed prefix, are deleted and rebuilt on
 * every save, and are read back by record ids 1 to count. Every method opens its own store and
 * prints storage and I/O errors instead of throwing them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PersistentStore {
   /**
    * Cached credentials; null means not loaded or not remembered, and it makes the getters read
    * the store again.
    */
   private String accountName = null;// 账户名称
   private String accountPassword = null;// 账户密码

   /**
    * Defaults that stay in force until loadSettings finds a settings record; each load overwrites
    * them in the saved order.
    */
   private int friendRequestMode = 1;// 好友请求处理方式
   private boolean rememberLogin = true;// 是否保存登录信息
   private boolean hideStatus = false;// 是否隐身
   private boolean saveHistory = false;// 是否保存聊天记录
   private boolean useProxy = false;// 使用代理服务器
   private boolean msnAutoLogin = false;// 自动登录MSN

   private boolean qqAutoLogin = false;// 自动登录QQ
   private boolean messageSound = true;// 消息提示音
   private boolean autoUpdateTheme = true;// 自动更新主题
   private boolean autoReply = false;// 自动回复开关

   private String autoReplyText = "";// 自动回复内容

   /**
    * Hold the store opened by the latest account or settings call; each method opens the store
    * afresh rather than reusing it.
    */
   private RecordStore accountStore = null;
   private RecordStore settingsStore = null;
   private final int maxEntries = 50;

   /**
    * Deletes the single account record, if there is one, and drops the cached credentials; an
    * empty store is just closed.
    */
   public void clearAccount() {
      try {
         this.accountStore = RecordStore.openRecordStore("mybbtaccount", true);
         if(this.accountStore.getNumRecords() == 0) {
            this.accountStore.closeRecordStore();
            return;
         }

         RecordEnumeration enumeration = this.accountStore.enumerateRecords(null, null, false);
         this.accountStore.deleteRecord(enumeration.nextRecordId());
         this.accountName = null;
         this.accountPassword = null;
         this.accountStore.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   /**
    * The cache is set before the write, so in this session the getters return these values even if
    * the store write fails. The flag written last is what loadAccount uses to decide whether to
    * keep the credentials.
    */
   public void saveAccount(String name, String password, boolean remember) {
      this.accountName = new String(name);
      this.accountPassword = new String(password);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bo);

      try {
         dos.writeUTF(name);
         dos.writeUTF(password);
         dos.writeBoolean(remember);
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Record layout: UTF name, UTF password, boolean flag; loadAccount reads the fields in this
      // order.
      byte[] record = bo.toByteArray();

      try {
         this.accountStore = RecordStore.openRecordStore("mybbtaccount", true);
         // Keeps a single record: the first save adds it, and later saves overwrite it instead of
         // appending.
         if(this.accountStore.getNumRecords() == 0) {
            this.accountStore.addRecord(record, 0, record.length);
         } else {
            RecordEnumeration enumeration = this.accountStore.enumerateRecords(null, null, false);
            this.accountStore.setRecord(enumeration.nextRecordId(), record, 0, record.length);
         }

         this.accountStore.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   public void loadAccount() {
      try {
         this.accountStore = RecordStore.openRecordStore("mybbtaccount", true);
         if(this.accountStore.getNumRecords() == 0) {
            this.accountStore.closeRecordStore();
            return;
         }

         RecordEnumeration enumeration = this.accountStore.enumerateRecords(null, null, false);
         ByteArrayInputStream bi = new ByteArrayInputStream(this.accountStore.getRecord(enumeration.nextRecordId()));
         DataInputStream dis = new DataInputStream(bi);
         this.accountName = dis.readUTF();
         this.accountPassword = dis.readUTF();
         boolean remember = dis.readBoolean();
         // When the flag is false both fields go back to null, so the getters return null and
         // reopen the store on every call.
         if(!remember) {
            this.accountName = null;
            this.accountPassword = null;
         }

         this.accountStore.closeRecordStore();
      } catch (EOFException e) {
         e.printStackTrace();
         try {
            this.accountStore.closeRecordStore();
         } catch (RecordStoreException ex) {
            ex.printStackTrace();
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Loads lazily: the store is read only while the cached value is null.
    */
   public String getAccountName() {
      if(this.accountName == null) {
         this.loadAccount();
      }

      return this.accountName;
   }

   public String getAccountPassword() {
      if(this.accountPassword == null) {
         this.loadAccount();
      }

      return this.accountPassword;
   }

   /**
    * The write order here (friend-request mode as int, nine booleans, auto-reply text as UTF) is
    * the record format. loadSettings must read in the same order, so a new setting has to be
    * appended in both methods.
    */
   public void saveSettings(int friendRequestMode, boolean rememberLogin, boolean hideStatus, boolean useProxy, boolean saveHistory, boolean msnAutoLogin, boolean qqAutoLogin, boolean messageSound, boolean autoUpdateTheme, boolean autoReply, String autoReplyText) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);

      try {
         dos.writeInt(friendRequestMode);
         dos.writeBoolean(rememberLogin);
         dos.writeBoolean(hideStatus);
         dos.writeBoolean(useProxy);
         dos.writeBoolean(saveHistory);
         dos.writeBoolean(msnAutoLogin);
         dos.writeBoolean(qqAutoLogin);
         dos.writeBoolean(messageSound);
         dos.writeBoolean(autoUpdateTheme);
         dos.writeBoolean(autoReply);
         dos.writeUTF(autoReplyText);
      } catch (IOException e) {
         e.printStackTrace();
      }

      byte[] record = byteArrayOutputStream.toByteArray();

      try {
         this.settingsStore = RecordStore.openRecordStore("mybbtsetting", true);
         // Same single-record rule as saveAccount.
         if(this.settingsStore.getNumRecords() == 0) {
            this.settingsStore.addRecord(record, 0, record.length);
         } else {
            RecordEnumeration enumeration = this.settingsStore.enumerateRecords(null, null, false);
            this.settingsStore.setRecord(enumeration.nextRecordId(), record, 0, record.length);
         }

         this.settingsStore.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   public void loadSettings() {
      try {
         this.settingsStore = RecordStore.openRecordStore("mybbtsetting", true);
         // With no record yet, the fields keep their current values, which start as the defaults.
         if(this.settingsStore.getNumRecords() == 0) {
            this.settingsStore.closeRecordStore();
            return;
         }

         RecordEnumeration enumeration = this.settingsStore.enumerateRecords(null, null, false);
         ByteArrayInputStream bi = new ByteArrayInputStream(this.settingsStore.getRecord(enumeration.nextRecordId()));
         DataInputStream dis = new DataInputStream(bi);
         // Each field is assigned as soon as it is read. A record that ends early (EOFException)
         // leaves the earlier fields updated and the later ones unchanged.
         this.friendRequestMode = dis.readInt();
         this.rememberLogin = dis.readBoolean();
         this.hideStatus = dis.readBoolean();
         this.useProxy = dis.readBoolean();
         this.saveHistory = dis.readBoolean();
         this.msnAutoLogin = dis.readBoolean();
         this.qqAutoLogin = dis.readBoolean();
         this.messageSound = dis.readBoolean();
         this.autoUpdateTheme = dis.readBoolean();
         this.autoReply = dis.readBoolean();
         this.autoReplyText = dis.readUTF();
         this.settingsStore.closeRecordStore();
      } catch (EOFException e) {
         e.printStackTrace();
         try {
            this.settingsStore.closeRecordStore();
         } catch (RecordStoreException ex) {
            ex.printStackTrace();
         }
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Every getter calls loadSettings first, so each call reopens the store and returns the last
    * saved value rather than a cached one.
    */
   public int getFriendRequestMode() {
      this.loadSettings();
      return this.friendRequestMode;
   }

   public boolean getMessageSound() {
      this.loadSettings();
      return this.messageSound;
   }

   public boolean getRememberLogin() {
      this.loadSettings();
      return this.rememberLogin;
   }

   public boolean getSaveHistory() {
      this.loadSettings();
      return this.saveHistory;
   }

   public boolean getAutoUpdateTheme() {
      this.loadSettings();
      return this.autoUpdateTheme;
   }

   public boolean getHideStatus() {
      this.loadSettings();
      return this.hideStatus;
   }

   public boolean getUseProxy() {
      this.loadSettings();
      return this.useProxy;
   }

   public boolean getAutoReply() {
      this.loadSettings();
      return this.autoReply;
   }

   public String getAutoReplyText() {
      this.loadSettings();
      return this.autoReplyText;
   }

   public boolean getMsnAutoLogin() {
      this.loadSettings();
      return this.msnAutoLogin;
   }

   public boolean getQqAutoLogin() {
      this.loadSettings();
      return this.qqAutoLogin;
   }

   /**
    * Deleting the owner's store before recreating it makes the record ids restart at 1 with no
    * gaps. loadForbiddenList needs this because it reads ids 1 to count.
    */
   public void saveForbiddenList(String owner, Vector contacts) {
      String storeName = "bbtforbidden" + owner;
      this.deleteForbiddenList(owner);

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);

         for(int i = 0; i < contacts.size(); ++i) {
            Contact contact = (Contact)contacts.elementAt(i);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);
            // Each record holds the UTF bare address and then the UTF display name.
            dos.writeUTF(contact.getBareAddress());
            dos.writeUTF(contact.displayName);
            byte[] record = bo.toByteArray();
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void loadForbiddenList(String owner, Vector contacts) {
      String storeName = "bbtforbidden" + owner;

      try {
         // Opened without creating. If the owner has no saved list, the exception is caught before
         // removeAllElements, so the caller's vector is left as it was.
         RecordStore store = RecordStore.openRecordStore(storeName, false);
         int count = store.getNumRecords();
         contacts.removeAllElements();

         for(int i = 0; i < count; ++i) {
            // Reads by id rather than by enumeration, relying on the contiguous ids that the save
            // produces.
            byte[] record = store.getRecord(i + 1);
            ByteArrayInputStream bi = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bi);
            String address = dis.readUTF();
            String name = dis.readUTF();
            contacts.addElement(new Contact(address, name));
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Any exception, including a missing store, is ignored, so the save methods call this without
    * checking first.
    */
   public void deleteForbiddenList(String owner) {
      String storeName = "bbtforbidden" + owner;

      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         ;
      }

   }

   public void saveMessageList(String owner, Vector messages) {
      String storeName = "bbtMs" + owner;
      this.deleteMessageList(owner);

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);

         for(int i = 0; i < messages.size(); ++i) {
            Message message = (Message)messages.elementAt(i);
            // Only messages with type 2 or lower are stored. The type itself is not written, so
            // loaded messages are rebuilt from the address, the text and the isFrom flag alone.
            if(message.type <= 2) {
               String text = message.text;
               String address = message.sender.getBareAddress();
               boolean isFrom = message.isFrom;
               ByteArrayOutputStream bo = new ByteArrayOutputStream();
               DataOutputStream dos = new DataOutputStream(bo);
               dos.writeUTF(address);
               dos.writeUTF(text);
               dos.writeBoolean(isFrom);
               byte[] record = bo.toByteArray();
               store.addRecord(record, 0, record.length);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void deleteMessageList(String owner) {
      String storeName = "bbtMs" + owner;

      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Follows the rules of loadForbiddenList: a missing store leaves messages untouched; otherwise
    * messages is cleared and refilled from ids 1 to count, in the order they were saved.
    */
   public void loadMessageList(String owner, Vector messages) {
      String storeName = "bbtMs" + owner;

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, false);
         int count = store.getNumRecords();
         messages.removeAllElements();

         for(int i = 0; i < count; ++i) {
            byte[] record = store.getRecord(i + 1);
            ByteArrayInputStream bi = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bi);
            String address = dis.readUTF();
            String text = dis.readUTF();
            boolean isFrom = dis.readBoolean();
            messages.addElement(new Message(address, text, isFrom));
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each byte array is written after its int length so a reader can find where it ends; the
    * result replaces the single record in the theme store.
    */
   public static void saveThemeEntry(byte type, int highlightColor, byte[] imageData, byte[] soundData) {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bo);

      try {
         dos.writeByte(type);
         dos.writeInt(highlightColor);
         dos.writeInt(imageData.length);
         dos.write(imageData);
         dos.writeInt(soundData.length);
         dos.write(soundData);
      } catch (IOException e) {
         e.printStackTrace();
      }

      byte[] record = bo.toByteArray();

      try {
         RecordStore rs = RecordStore.openRecordStore("s60theme", true);
         if(rs.getNumRecords() == 0) {
            rs.addRecord(record, 0, record.length);
         } else {
            RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);
            rs.setRecord(enumeration.nextRecordId(), record, 0, record.length);
         }

         rs.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns false when there is no theme record or the store fails; otherwise it passes the first
    * record's bytes to canvas.readTheme and returns true.
    */
   public static boolean loadTheme(MainCanvas canvas) {
      try {
         RecordStore rs = RecordStore.openRecordStore("s60theme", true);
         if(rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return false;
         }

         RecordEnumeration enu = rs.enumerateRecords(null, null, false);
         ByteArrayInputStream bi = new ByteArrayInputStream(rs.getRecord(enu.nextRecordId()));
         canvas.readTheme(new DataInputStream(bi), false);
         rs.closeRecordStore();
         return true;
      } catch (RecordStoreException e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Removes the saved theme; errors, including a missing store, are ignored.
    */
   public static void deleteTheme() {
      String storeName = "s60theme";

      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         ;
      }

   }
}
