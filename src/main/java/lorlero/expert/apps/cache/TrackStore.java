/*
 * Stores track lists as JSON in two shapes. saveSearch and loadSearch keep a recent-searches cache
 * in SearchCache.cacheFile, newest entry first. parseTracks turns a response object with a tracks
 * array into numbered RssItems, and saveTracks writes lists in that same shape, packing title and
 * description into one string. readTracks and readTrack parse the {artist, description, link}
 * objects that writeTracks and SearchCache.writeTracks produce.
 */
package lorlero.expert.apps.cache;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorlero.expert.apps.rss.RssItem;

public final class TrackStore {
   /**
    * Rewrites the whole cache with this search first and the kept earlier ones after it, so the
    * file holds at most eleven entries. Nothing is written when the cache file doesn't exist yet,
    * and every exception is printed and swallowed.
    */
   public static void saveSearch(String query, List<RssItem> tracks, Context ctx) {
      try {
         SearchCache.initCacheFile(ctx);
         LinkedList<SearchEntry> recentSearches = new LinkedList<SearchEntry>();
         if(SearchCache.cacheFile != null && SearchCache.cacheFile.exists()) {
            if(SearchCache.cacheFile.length() > 0L) {
               LinkedList<SearchEntry> entries = SearchCache.loadSearches(ctx);
               if(entries != null) {
                  short searchCount = 0;

                  Iterator<SearchEntry> searchIterator = entries.iterator();

                  // Keep up to ten earlier searches, dropping any older entry for the same query.
                  while(searchIterator.hasNext()) {
                     SearchEntry nextEntry = searchIterator.next();
                     // The duplicate test runs before the limit test, so skipped matches use no
                     // slot: counts 0 through 9 add entries, and at 10 the loop stops.
                     if(nextEntry.searchKey.equalsIgnoreCase(query)) {
                        continue;
                     }

                     if(searchCount > 9) {
                        break;
                     }

                     recentSearches.add(nextEntry);
                     ++searchCount;
                  }
               }
            }

            SearchEntry newSearch = new SearchEntry(query, tracks);
            // loadSearch returns the first match, so putting the new search at the front makes it
            // return the latest results.
            recentSearches.addFirst(newSearch);
            // Opening the stream truncates the file; the old entries were already read into
            // recentSearches above, so they are rewritten from memory.
            FileOutputStream out = new FileOutputStream(SearchCache.cacheFile);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.setIndent("  ");
            writer.beginArray();
            Iterator<SearchEntry> entryIterator = recentSearches.iterator();

            while(entryIterator.hasNext()) {
               SearchEntry entry = entryIterator.next();
               writer.beginObject();
               writer.name("searchKey").value(entry.searchKey);
               writer.name("itemArr");
               SearchCache.writeTracks(writer, entry.tracks);
               writer.endObject();
            }

            writer.endArray();
            writer.close();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Matches ignoring case, so "Rock" finds an entry saved as "rock". Returns null when the cache
    * is missing or unreadable or no entry matches.
    */
   public static List<RssItem> loadSearch(String query, Context context) {
      LinkedList<SearchEntry> recentSearches = SearchCache.loadSearches(context);
      if(recentSearches != null) {
         Iterator<SearchEntry> iterator = recentSearches.iterator();

         while(iterator.hasNext()) {
            SearchEntry nextEntry = iterator.next();
            if(query.equalsIgnoreCase(nextEntry.searchKey)) {
               return nextEntry.tracks;
            }
         }
      }

      return null;
   }

   /**
    * Writes only artist (the title) and description, with no link; a null or empty list gives [].
    */
   public static void writeTracks(JsonWriter writer, List<RssItem> tracks) throws IOException {
      writer.beginArray();
      if(tracks != null && tracks.size() > 0) {
         Iterator<RssItem> iterator = tracks.iterator();

         while(iterator.hasNext()) {
            RssItem fetchedItem = iterator.next();
            writer.beginObject();
            writer.name("artist").value(fetchedItem.getTitle());
            writer.name("description").value(fetchedItem.getDescription());
            writer.endObject();
         }
      }

      writer.endArray();
   }

   /**
    * Expects a top-level array of track objects and returns null if decoding or parsing fails. The
    * reader is closed either way, which also closes in.
    */
   public static List<RssItem> readTracks(InputStream in) {
      List<RssItem> tracks = null;

      try {
         JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

         try {
            tracks = readTrackArray(reader);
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

      return tracks;
   }

   private static List<RssItem> readTrackArray(JsonReader reader) throws Exception {
      ArrayList<RssItem> trackList = new ArrayList<RssItem>();
      reader.beginArray();

      while(reader.hasNext()) {
         RssItem track = readTrack(reader);
         trackList.add(track);
      }

      reader.endArray();
      return trackList;
   }

   /**
    * Fields absent from the object stay null and unknown keys are skipped, so objects written with
    * or without link both parse.
    */
   public static RssItem readTrack(JsonReader reader) throws Exception {
      String trackName = null;
      String description = null;
      String link = null;
      reader.beginObject();

      while(reader.hasNext()) {
         String name = reader.nextName();
         if(name.equals("artist")) {
            trackName = reader.nextString();
         } else if(name.equals("description")) {
            description = reader.nextString();
         } else if(name.equals("link")) {
            link = reader.nextString();
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();
      return new RssItem(trackName, description, link);
   }

   /**
    * offset shifts the sequence numbers, and limit caps how many tracks are read, clamped to the
    * array length. Returns null only for a null response; otherwise a list, possibly empty or cut
    * short by a parse error.
    */
   public static List<RssItem> parseTracks(String response, short offset, short limit) {
      if(response == null) {
         return null;
      } else {
         ArrayList<RssItem> list = new ArrayList<RssItem>();

          try {
            JSONObject json = new JSONObject(response);
            if(json.has("tracks")) {
               JSONArray trackArray = json.getJSONArray("tracks");
               if(trackArray != null) {
                  if(trackArray.length() < limit) {
                     limit = (short)trackArray.length();
                  }

                  for(short i = 0; i < limit; ++i) {
                     RssItem track = new RssItem();
                     // Numbers continue from offset: with offset 20, indices 0, 1 and 2 get 21, 22
                     // and 23.
                     short seqNo = (short)(i + 1 + offset);
                     String songName = "";
                     String artist = "";
                     track.setSeqNo(seqNo);
                     JSONObject trackJson = trackArray.getJSONObject(i);
                     // org.json's getString throws when the key is absent instead of returning
                     // null, so an item without track ends parsing there.
                     if(trackJson.getString("track") != null) {
                        songName = trackJson.getString("track").trim();
                     }

                     if(trackJson.has("artist")) {
                        if(trackJson.getString("artist") != null) {
                           artist = trackJson.getString("artist").trim();
                        }

                        // With an artist key the title is "song-artist", such as "Song-Band"; an
                        // empty artist still leaves the trailing dash.
                        track.setTitle(songName + "-" + artist);
                     } else {
                        track.setTitle(songName);
                        // Saved lists store title and description joined by "#$".
                        if(songName.contains("#$")) {
                           // split takes a regex, so $ is escaped; "Title#$Desc" gives title
                           // "Title" and description "Desc", and any further parts are dropped.
                           String[] song = songName.split("#\\$");
                           track.setTitle(song[0]);
                           if(song.length > 1) {
                              track.setDescription(song[1]);
                           }
                        }
                     }

                     if(trackJson.has("file")) {
                        String fileUrl = trackJson.getString("file");
                        if(fileUrl != null && fileUrl.trim().length() > 0) {
                           // Only non-blank URLs are trimmed and have spaces encoded, so " a
                           // b.mp3" becomes "a%20b.mp3"; a blank value is stored unchanged.
                           fileUrl = fileUrl.trim().replace(" ", "%20");
                        }

                        track.setLink(fileUrl);
                     }

                     int seconds = 0;
                     if(trackJson.has("length")) {
                        if(trackJson.getString("length") != null && trackJson.getString("length").trim().length() > 0) {
                           seconds = Integer.parseInt(trackJson.getString("length"));
                        }

                        if(seconds != 0) {
                           // Seconds are not zero-padded: 185 gives "  3:5".
                           track.setAuthor("  " + seconds / 60 + ":" + seconds % 60);
                        }

                        float size = 0.0F;
                        // size is read only when length is present, and a missing size key throws
                        // like any other getString.
                        if(trackJson.getString("size") != null && trackJson.getString("size").trim().length() > 0) {
                           size = Float.parseFloat(trackJson.getString("size"));
                        }

                        if(size != 0.0F) {
                           // Converts bytes to megabytes with two decimals in the default locale:
                           // 5242880 gives "5.00 MB".
                           track.setCategory(String.format("%.2f", size / 1024.0F / 1024.0F) + " MB");
                        }

                        // Overwrites any description taken from a "#$" title above.
                        track.setDescription(track.getCategory() + ", " + track.getAuthor());
                     }

                     list.add(track);
                  }
               }
            }
         } catch (JSONException | NumberFormatException ex) {
            // Parsing stops at the first JSON error or non-numeric length or size, and the items
            // already built are returned.
            ex.printStackTrace();
         }

         return list;
      }
   }

   public static void saveTracks(File file, List<RssItem> tracks) {
      try {
         FileOutputStream out = new FileOutputStream(file);
         JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
         writer.setIndent("  ");
         writer.beginObject();
         writer.name("tracks");
         writeTrackEntries(writer, tracks);
         writer.endObject();
         writer.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private static void writeTrackEntries(JsonWriter writer, List<RssItem> tracks) throws IOException {
      writer.beginArray();
      if(tracks != null && tracks.size() > 0) {
         Iterator<RssItem> iterator = tracks.iterator();

         while(iterator.hasNext()) {
            RssItem track = iterator.next();
            writer.beginObject();
            // Title and description share one track string, with no artist or length key, so
            // parseTracks splits them apart again at "#$".
            writer.name("track").value(track.getTitle() + "#$" + track.getDescription());
            writer.name("file").value("");
            writer.endObject();
         }
      }

      writer.endArray();
   }
}
