/**
 * Holds one service link: its URL and title and, for a media item, its author, description,
 * service id and kind; the short constructor sets only the URL and title, with kind 0.
 */
public class AppInfo {
   public String className;
   public String title;
   public String vendor;
   public String version;
   public String iconPath;
   public byte kind;

   public AppInfo(String url, String title, String author, String description, String serviceId, byte kind) {
      this.className = url;
      this.title = title;
      this.vendor = author;
      this.version = description;
      this.iconPath = serviceId;
      this.kind = kind;
   }

   public AppInfo(String url, String title) {
      this.className = url;
      this.title = title;
      this.kind = 0;
   }

   public String getSimpleName() {
      // Returns the text after the last dot, or the whole name when there is no dot (lastIndexOf
      // gives -1).
      int lastDot = this.className.lastIndexOf('.');
      return this.className.substring(lastDot + 1);
   }
}
