/*
 * Filters media by file type. Chosen extensions are kept as numeric codes, and toSql tests the
 * MediaType column against them: mode 1 keeps matching rows, mode 2 drops them. extensionTypes is
 * the shared table of known extensions and their codes, and findByCode maps a code back to its
 * entry. Only the codes are written to XML, so a reader needs findByCode to recover the names.
 */
package app.zaltedex;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;

import java.util.ArrayList;

public class ExtensionTypeCondition extends SmartCondition {
   /**
    * Pairs an extension with its code; toString returns the extension so that lists and joins show
    * it.
    */
   public static class ExtensionEntry {
      public String extension;
      public int code;

      public ExtensionEntry(String extension, int code) {
         this.extension = extension;
         this.code = code;
      }

      @Override
      public String toString() {
         return extension;
      }
   }

   /**
    * Shared static table built with an anonymous-subclass initializer; every code appears once, so
    * findByCode can match at most one entry.
    */
   public static ArrayList extensionTypes = new ArrayList() {{
      add(new ExtensionEntry(".jpeg", 1));
      add(new ExtensionEntry(".jpg", 2));
      add(new ExtensionEntry(".png", 3));
      add(new ExtensionEntry(".gif", 4));
      add(new ExtensionEntry(".bmp", 5));
      add(new ExtensionEntry(".webp", 6));
      add(new ExtensionEntry(".rw2", 7));
      add(new ExtensionEntry(".dng", 8));

      add(new ExtensionEntry(".heic", 9));
      add(new ExtensionEntry(".heif", 10));
      add(new ExtensionEntry(".jfif", 11));
      add(new ExtensionEntry(".raf", 12));
      add(new ExtensionEntry(".nef", 13));
      add(new ExtensionEntry(".cr2", 14));
      add(new ExtensionEntry(".arw", 15));
      add(new ExtensionEntry(".orf", 16));
      add(new ExtensionEntry(".avif", 17));
      add(new ExtensionEntry(".svg", 18));


      add(new ExtensionEntry(".webm", 1000));
      add(new ExtensionEntry(".mp4", 1001));
      add(new ExtensionEntry(".3gp", 1002));
      add(new ExtensionEntry(".avi", 1003));
      add(new ExtensionEntry(".mkv", 1004));
      add(new ExtensionEntry(".mts", 1005));
      add(new ExtensionEntry(".wmv", 1006));
      add(new ExtensionEntry(".flv", 1007));
      add(new ExtensionEntry(".mpg", 1008));
      add(new ExtensionEntry(".mpeg", 1009));
      add(new ExtensionEntry(".ts", 1010));
      add(new ExtensionEntry(".mov", 1011));
      add(new ExtensionEntry(".m4v", 1012));
      add(new ExtensionEntry(".m2ts", 1013));
      add(new ExtensionEntry(".3gpp", 1014));
      add(new ExtensionEntry(".mpo", 1015));
      add(new ExtensionEntry(".rmvb", 1016));
   }};

   public ArrayList<ExtensionEntry> extensions = new ArrayList<>();
   /**
    * 1 means include and 2 means exclude; any other value makes toSql add no MediaType test and
    * makes toString return the empty string.
    */
   public int mode;

   /**
    * Linear scan of the shared table; returns null for a code not in it.
    */
   public static ExtensionEntry findByCode(int code) {
      for (var obj : extensionTypes) {
         var ext = (ExtensionEntry) obj;

         if (code == ext.code) {
            return ext;
         }
      }
      return null;
   }

   @Override
   public void appendXml(StringBuilder sb) {
      var typeName = "ExtensionType";
      sb.append("<condition type=\"" + typeName + "\">");
      {
         // The mode is written under the element name operator.
         sb.append("<operator>" + mode + "</operator>");
         sb.append("<extensions>");
         {
            for (var extension : extensions) {
               sb.append("<extension>" + extension.code + "</extension>");
            }
         }
         sb.append("</extensions>");
      }
      sb.append("</condition>");
   }

   @Override
   public ZalteDexOptions.SmartField getType() {
      return ZalteDexOptions.SmartField.ExtensionType;
   }

   @Override
   public SmartCondition copy() {
      // The copy gets new ExtensionEntry objects, so editing one list does not change the other.
      var ret = new ExtensionTypeCondition();
      ret.mode = mode;

      for (var extension : extensions) {
         ret.extensions.add(new ExtensionEntry(extension.extension, extension.code));
      }

      return ret;
   }

   @Override
   public String toSql() {
      // With no extensions chosen, the condition adds no clause at all.
      if (extensions.size() <= 0) {
         return "";
      }

      String whereSql = "";
      var whereSb = new StringBuilder();

      whereSb.append("(");
      // Example: .jpg (2) and .png (3) give "(MediaType in (2, 3))" in mode 1, and "(not
      // (MediaType in (2, 3)))" in mode 2.
      String condition = getCodes();
      if (mode == 1) {
         var str = "MediaType in (" + condition + ")";
         whereSb.append(str);
      }

      if (mode == 2) {
         var str = "not (MediaType in (" + condition + "))";
         whereSb.append(str);
      }

      whereSb.append(")");

      if (whereSb.length() != 0)
         whereSql = whereSb.toString();

      return whereSql;
   }

   /**
    * Codes joined by a comma and a space, in list order; an empty list gives the empty string.
    */
   public String getCodes() {
      String ret = "";

      boolean first = true;
      for (ExtensionEntry extension : extensions) {
         if (!first) {
            ret += ", ";
         }
         ret += extension.code;
         first = false;
      }
      return ret;
   }

   public String getExtensionNames() {
      String ret = "";

      boolean first = true;
      for (ExtensionEntry extension : extensions) {
         if (!first) {
            ret += ", ";
         }
         ret += extension.extension;
         first = false;
      }

      return ret;
   }

   /**
    * Same codes as getCodes, but one per line.
    */
   public String getCodesMultiline() {
      String ret = "";

      boolean first = true;
      for (ExtensionEntry extension : extensions) {
         if (!first) {
            ret += "\n";
         }
         ret += extension.code;
         first = false;
      }

      return ret;
   }

   @Override
   public String toString() {
      String ret = "";

      // The localized include or exclude label is followed by the bracketed names, for example
      // "[.jpg, .png]".
      if (mode == 1) {
         ret = AppSettings.getResourceString(R.string.zalteDexManager_extensionsIncludedAre) + " [" + getExtensionNames() + "]";
      }
      if (mode == 2) {
         ret = AppSettings.getResourceString(R.string.zalteDexManager_extensionsExcludedAre) + " [" + getExtensionNames() + "]";
      }

      return ret;
   }
}
