/**
 * Holds one service link: its URL and title and, for a media item, its author, description,
 * service id and kind; the short constructor sets only the URL and title, with kind 0.
 */
public class AppInfo {
   public String url;
   public String title;
   public String author;
   public String description;
   public String serviceId;
   public byte kind;

   public AppInfo(String url, String title, String author, String description, String serviceId, byte kind) {
      this.url = url;
      this.title = title;
      this.author = author;
      this.description = description;
      this.serviceId = serviceId;
      this.kind = kind;
   }

   public AppInfo(String url, String title) {
      this.url = url;
      this.title = title;
      this.kind = 0;
   }

   public String getSimpleName() {
      // Returns the text after the last dot, or the whole URL when there is no dot (lastIndexOf
      // gives -1).
      int lastDot = this.url.lastIndexOf('.');
      return this.url.substring(lastDot + 1);
   }
}
