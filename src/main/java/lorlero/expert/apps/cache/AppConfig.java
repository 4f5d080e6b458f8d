/*
 * Holds app-wide static settings: a mutable last search query, a fixed map from menu labels to ids
 * 1 through 8, and the external Music folder plus a download subfolder, both resolved once at
 * class load.
 */
package lorlero.expert.apps.cache;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

public final class AppConfig {
   public static String lastSearchQuery;
   public static final Map<String, Integer> menuIds = new HashMap<String, Integer>();
   public static final String downloadDir;
   public static final String musicDir;

   static {
      menuIds.put("Song Search", 1);
      menuIds.put("Bollywood", 2);
      menuIds.put("Popular", 3);
      menuIds.put("Play Song", 4);
      menuIds.put("Downloads", 5);
      menuIds.put("Rate Us", 6);
      menuIds.put("About Us", 7);
      menuIds.put("Share", 8);
      downloadDir = Environment.getExternalStorageDirectory() + "/Music/FreeMP3";
      musicDir = Environment.getExternalStorageDirectory() + "/Music";
   }
}
