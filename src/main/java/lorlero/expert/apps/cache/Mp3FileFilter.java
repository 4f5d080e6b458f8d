/*
 * Accepts names ending in four digits then ".mp3", such as "song1234.mp3", case-sensitively; the
 * directory argument is ignored.
 */
package lorlero.expert.apps.cache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

final class Mp3FileFilter implements FilenameFilter {
   @Override
   public final boolean accept(File file, String name) {
      Pattern p = Pattern.compile("^.*?\\d{4}\\.mp3$");
      return p.matcher(name).matches();
   }
}
