/**
 * Holds the descriptive fields of one application entry; the short constructor sets only the class
 * name and title, with kind 0.
 */
public class AppInfo {
   public String className;
   public String title;
   public String vendor;
   public String version;
   public String iconPath;
   public byte kind;

   public AppInfo(String className, String title, String vendor, String version, String iconPath, byte kind) {
      this.className = className;
      this.title = title;
      this.vendor = vendor;
      this.version = version;
      this.iconPath = iconPath;
      this.kind = kind;
   }

   public AppInfo(String className, String title) {
      this.className = className;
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
