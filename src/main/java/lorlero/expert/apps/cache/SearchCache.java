/*
 * Reads the recent-searches cache, a JSON array of objects that each hold a search key and an
 * itemArr array of tracks. loadSearches resolves the file through SongFetcher and parses it with
 * Gson's streaming reader into SearchEntry objects, numbering each entry's tracks. The static
 * cacheFile is shared with TrackStore, which writes the same format through writeTracks.
 */
package lorlero.expert.apps.cache;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import lorlero.expert.apps.rss.RssItem;

public final class SearchCache {
   /**
    * Stays null until initCacheFile runs; loadSearches and TrackStore.saveSearch call it before
    * reading this field.
    */
   static File cacheFile;

   public static void initCacheFile(Context context) {
      cacheFile = SongFetcher.getCacheFile("cahche_response.json", context);
   }

   /**
    * Writes an array of {artist, description, link} objects, with artist holding the title; a null
    * or empty list gives []. The writer must be where a value is expected, such as right after
    * name("itemArr").
    */
   public static void writeTracks(JsonWriter writer, List<RssItem> songs) throws IOException {
      writer.beginArray();
      if(songs != null && songs.size() > 0) {
         Iterator<RssItem> iterator = songs.iterator();

         while(iterator.hasNext()) {
            RssItem fetchedItem = iterator.next();
            writer.beginObject();
            writer.name("artist").value(fetchedItem.getTitle());
            writer.name("description").value(fetchedItem.getDescription());
            writer.name("link").value(fetchedItem.getLink());
            writer.endObject();
         }
      }

      writer.endArray();
   }

   /**
    * Returns null when the file is missing or empty or any read fails, so a missing cache and an
    * unreadable one look the same. Otherwise the entries come back in file order, newest first as
    * saveSearch writes them.
    */
   public static LinkedList<SearchEntry> loadSearches(Context context) {
      LinkedList<SearchEntry> recentSearches = null;
      initCacheFile(context);
      if(cacheFile != null && cacheFile.exists() && cacheFile.length() > 0L) {
         try {
            FileInputStream in = new FileInputStream(cacheFile);
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            try {
               recentSearches = readSearches(reader);
            } catch (Exception ex) {
               ex.printStackTrace();
            } finally {
               try {
                  reader.close();
               } catch (IOException ex) {
                  ex.printStackTrace();
               }

            }
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      return recentSearches;
   }

   private static LinkedList<SearchEntry> readSearches(JsonReader reader) throws Exception {
      LinkedList<SearchEntry> recentSearches = new LinkedList<SearchEntry>();
      reader.beginArray();

      while(reader.hasNext()) {
         SearchEntry nextEntry = readSearch(reader);
         recentSearches.add(nextEntry);
      }

      reader.endArray();
      return recentSearches;
   }

   private static SearchEntry readSearch(JsonReader reader) throws Exception {
      String searchKey = null;
      ArrayList<RssItem> tracks = new ArrayList<RssItem>();
      short seqno = 0;
      reader.beginObject();

      while(reader.hasNext()) {
         String name = reader.nextName();
         // The key name is matched ignoring case, while itemArr must match exactly.
         if(name.equalsIgnoreCase("searchKey")) {
            searchKey = reader.nextString();
         } else if(name.equals("itemArr")) {
            reader.beginArray();

            while(reader.hasNext()) {
               RssItem nextEntry = TrackStore.readTrack(reader);
               if(nextEntry != null) {
                  // Numbering restarts in each entry, so every search's tracks run 1, 2, 3 and so
                  // on.
                  nextEntry.setSeqNo(++seqno);
                  tracks.add(nextEntry);
               }
            }

            reader.endArray();
         }
      }

      reader.endObject();
      return new SearchEntry(searchKey, tracks);
   }
}
