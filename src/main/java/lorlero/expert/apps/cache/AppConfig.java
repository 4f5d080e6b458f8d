package lorlero.expert.apps.cache;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide settings; the paths are fixed when the class first loads.
 */
public final class AppConfig {
   public static String currentSection;
   /**
    * Maps menu titles to ids 1 to 8. Lookups need the exact title.
    */
   public static final Map<String, Integer> menuIds = new HashMap();
   public static final String downloadDir;
   public static final String musicDir;

   static {
      menuIds.put("Song Search", Integer.valueOf(1));
      menuIds.put("Bollywood", Integer.valueOf(2));
      menuIds.put("Popular", Integer.valueOf(3));
      menuIds.put("Play Song", Integer.valueOf(4));
      menuIds.put("Downloads", Integer.valueOf(5));
      menuIds.put("Rate Us", Integer.valueOf(6));
      menuIds.put("About Us", Integer.valueOf(7));
      menuIds.put("Share", Integer.valueOf(8));
      // Downloads go into a subfolder of musicDir.
      downloadDir = Environment.getExternalStorageDirectory() + "/Music/FreeMP3";
      musicDir = Environment.getExternalStorageDirectory() + "/Music";
   }
}
