/*
 * Gathers song lists from web pages, a JSON endpoint and local files, and hands each item to a
 * SongReadyListener as it is produced while also returning a list. searchSongs tries a stored
 * search first, then scrapes a search page and adds results from a second JSON search when fewer
 * than 16 arrive. loadSongCache and loadPopularSongs reuse a file in the external cache directory
 * until it is older than four or two days, and refetch otherwise. The static rank counter numbers
 * items across these methods and is reset to 1 when each finishes. The class also moves downloaded
 * files into the music folder, reads the last known location and opens an email chooser.
 */
package lorlero.expert.apps.cache;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import lorlero.expert.apps.provider.PlaybackCallbacks.SongReadyListener;
import lorlero.expert.apps.rss.RssItem;

public final class SongFetcher {
  
  static String TAG= "SongHelper";
  /**
   * Public and not final, so other code can replace any of these addresses at run time.
   */
  public static String mp3SkullUrl = "http://mp3skull.com/mp3/";
 
  /**
   * "##@" is the placeholder that searchSongs replaces with the escaped query.
   */
  public static String pleerSearchUrl = "http://pleer.com/browser-extension/search?q=##@&limit=20";

  public static String popularSongsUrl = "http://mp3skull.com";

  public static String remoteJsonUrl = "https://raw.githubusercontent.com/sample-owner/Versions/master/geet/geetlist.json";

  public static String versionUrl = "https://updates.example/Versions/master/free_song_hi.json";

  /**
   * Sequence number for the next reported item. Each listing method starts it at 1 and resets it
   * to 1 when done.
   */
  private static short rank =1;
  
  public static List<RssItem> searchSongs(String query, String USER_AGENT,
      SongReadyListener songReadyListener, Context context) {
    StringBuilder url = new StringBuilder(mp3SkullUrl);
    // Spaces become underscores, other reserved characters are escaped and ".html" is appended,
    // so " love song " becomes ".../mp3/love_song.html".
    url.append(Uri.encode(query.trim().replace(" ", "_")));
    url.append(".html");
    // Shadows the static field of the same name; from here on the name means the full page
    // address.
    String mp3SkullUrl = url.toString();
    List<RssItem> response = null;
    // The query is substituted here, before it is shortened below, so the second search gets the
    // full text, escaped. Spaces, including those in the query, become %20.
    String pleerUrl = pleerSearchUrl.replace("##@", Uri.encode(query)).replace(" ", "%20");
    // A query of 26 or more trimmed characters is cut to its first 24, so a 30-character query is
    // stored under 24 characters while a 25-character one is kept whole.
    if (query!=null && query.trim().length()>=26)
      query = query.trim().substring(0, 24);
    List<RssItem> cache = TrackStore.loadSearch(query, context);
    if (cache == null) {
      try {
        try {
          response = scrapeSongs(USER_AGENT, songReadyListener, mp3SkullUrl);
        } catch (IOException e) {
          // A search page that can't be read leaves the second source to answer.
          e.printStackTrace();
          response = new ArrayList<RssItem>();
        }
        // Fewer than 16 scraped items brings in the second source. The count so far is passed as
        // the page and 26 as the limit; with 10 scraped items the call is fetchPage(..., 10, 26).
        if (response == null || response.size() < 16) {
          List<RssItem> pleerResponse = fetchPage(USER_AGENT, pleerUrl, (short)response.size(), (short)26);
          if (pleerResponse != null) {
            response.addAll(pleerResponse);
            // Only the new items are reported here, because scrapeSongs already reported its own.
            addToSink(songReadyListener, pleerResponse);
          }
        }
        if ((response != null) && (response.size() > 0)) {
          // Stored under the lower-cased key, and only when at least one item was found.
          TrackStore.saveSearch(query.toLowerCase(), response, context);
        }
      } catch (Exception e) {
        // Any other failure returns whatever response held at that point.
        e.printStackTrace();
        System.out.println("Exception occred " + e.getMessage());
      }
    }
    else {
      response = cache;
      // Stored results are all reported at once, in stored order.
      addToSink(songReadyListener, cache);
    }
    rank = 1;
    return response;
  }


  /**
   * Each div#song_html yields an item: the title comes from the element with id right_song and the
   * link from the absolute href of its anchors. Items whose title or link is two or fewer trimmed
   * characters are skipped. Titles are cut to 55 characters, and each item is reported to the
   * listener as soon as it is built.
   */
  private static ArrayList<RssItem> scrapeSongs(String USER_AGENT, SongReadyListener songReadyListener, String mp3SkullUrl)
      throws IOException {
    Document doc;
    ArrayList<RssItem> response;
    response = new ArrayList<RssItem>();
    doc = Jsoup.connect(mp3SkullUrl).userAgent(USER_AGENT).timeout(17000).get();
    Elements songs = doc.select("div#song_html");
    if (songs != null) {
      for (Element song : songs) {
        String songTitle = song.getElementById("right_song").text();
        String link = song.getElementsByTag("a").attr("abs:href");
        if (songTitle == null || songTitle.trim().length() <= 2 || link ==null || link.trim().length() <=2)
          continue;
        RssItem mediaItem = new RssItem();
        mediaItem.setLink(link.replace(" ", "%20"));
        mediaItem.setTitle(songTitle);
        if (songTitle.length() > 55) {
          mediaItem.setTitle(songTitle.substring(0, 55));
        }
        mediaItem.setDescription(song.getElementsByClass("left").text());
        mediaItem.setSeqNo(rank);
        rank++;
        response.add(mediaItem);
        songReadyListener.onSongReady(mediaItem);
        // rank starts at 1 and reaches 30 after the 29th item, so at most 29 items are taken.
        if (rank == 30) {
          rank = 1;
          break;
        }
      }
    }
    else
      return null;
    rank = 1;
    return response;
  }
  
  
  /**
   * Sends a GET with a 15-second connect timeout and parses the body only on status 200. On any
   * other status, or on an exception, the empty list created here is returned.
   */
  private static List<RssItem> fetchPage( String USER_AGENT, String url, short page, short limit) {
    List<RssItem> response = new ArrayList<RssItem>();
    
    HttpGet getRequest = new HttpGet(url);
    getRequest.setHeader("User-Agent", USER_AGENT);
    HttpParams httpParameters = new BasicHttpParams();
    int timeoutConnection = 15000;
    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    DefaultHttpClient client = new DefaultHttpClient(httpParameters);
    HttpResponse res;
    try {
      res = client.execute(getRequest);
      if (res.getStatusLine().getStatusCode() == 200) {
        response = TrackStore.parseTracks(readStream(res.getEntity().getContent()), page, limit);
        System.out.println("response size :"+response.size());
      }
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return response;
  }

  private static String readStream(InputStream inputStream) throws UnsupportedEncodingException, IOException {
    // The 8-character buffer is the size passed to BufferedReader. Each line gets a newline
    // appended, so the text always ends with one. Closing the reader also closes the stream.
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
    StringBuilder sb = new StringBuilder();
    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line + "\n");
    }
    reader.close();
    return sb.toString();
  }

  private static void addToSink(SongReadyListener songReadyListener, List<RssItem> response) {
    // A null or empty list reports nothing.
    if (response != null && response.size() > 0) {
      for (RssItem item : response) 
        songReadyListener.onSongReady(item);
    }
  }
  
  /**
   * Uses bwood.json in the external cache directory. getCacheFile creates the file empty if it is
   * missing, so the length check sends a new file to the remote fetch as well. Stale or empty
   * files are refetched and saved. A fresh file is parsed, with 0 as the page and 1000 as the
   * limit, and copies holding only title and description are reported.
   */
  public static List<RssItem> loadSongCache(String USER_AGENT, SongReadyListener songReadyListener, Context context) {
    List<RssItem> tracks = new ArrayList<RssItem>();
    
    File cacheFile = getCacheFile("bwood.json", context);
    if (cacheFile!=null && cacheFile.exists() && cacheFile.length()>0) {
      long now = new Date().getTime();
      // 4*24*60*60*1000 is 345,600,000 ms, which fits in an int, so the int product does not
      // overflow.
      if (now - cacheFile.lastModified() > 4*24*60*60*1000) {
       
        // tracks is still empty here, so the remote page argument is 0.
        fetchRemoteList(USER_AGENT, songReadyListener, tracks);
        TrackStore.saveTracks(cacheFile, tracks);
      }
      else {
        try {
          // The parsed list is what gets returned, in full. The renumbered copies only go to the
          // listener.
          tracks = TrackStore.parseTracks(readStream(new FileInputStream(cacheFile)), (short)0, (short)1000);
          if (tracks!=null) {
            for (RssItem item : tracks) {
              String title = item.getTitle(); 
              if ( title!= null && title.trim().length()>2 ) {
                RssItem i = new RssItem();
                i.setTitle(title);
                i.setDescription(item.getDescription());
                i.setSeqNo(rank);
                rank++;
                songReadyListener.onSongReady(i);
                // rank reaches 100 after 99 reported items, so at most 99 are reported.
                if ( rank == 100){
                  rank = 1;
                  break;
                }
              }
            }
            }
        }
        catch(Exception e){
          e.printStackTrace();
        }
      }
    } else {
      fetchRemoteList(USER_AGENT, songReadyListener, tracks);
      TrackStore.saveTracks(cacheFile, tracks);
    }
    rank = 1;
   return tracks;
  }

  private static void fetchRemoteList(String USER_AGENT, SongReadyListener songReadyListener, List<RssItem> tracks) {
    // The page argument is the number of tracks already held, and the remote items are appended to
    // the caller's list.
    List<RssItem> remoteTracks = fetchPage(USER_AGENT, remoteJsonUrl, (short)tracks.size(), (short)1000);
    if (remoteTracks != null) {
      tracks.addAll(remoteTracks);
      addToSink(songReadyListener, remoteTracks);
    }
  }
  
  /**
   * Uses popularrelease.json. A missing, empty or stale file makes scrapeTopSongs fetch the page
   * and rewrite the file; then the songs reach the caller only through the listener, and the
   * returned list stays empty. A fresh file fills the returned list.
   */
  public static List<RssItem> loadPopularSongs(String USER_AGENT, SongReadyListener songReadyListener, Context context) {
    ArrayList<RssItem> response = new ArrayList<RssItem>();
    List<RssItem> cachedSongs = new ArrayList<RssItem>();
    File popularCache = getCacheFile("popularrelease.json", context);
    if (popularCache == null || !popularCache.exists() || popularCache.length()==0){
      scrapeTopSongs(USER_AGENT, songReadyListener, popularSongsUrl, response, popularCache);
    }
    else if ( new Date().getTime() - popularCache.lastModified() > 2*24*60*60*1000){
      scrapeTopSongs(USER_AGENT, songReadyListener, popularSongsUrl, response, popularCache);
    } else {
      try {
        List<RssItem> storedSongs = TrackStore.readTracks(new FileInputStream(popularCache));
        if (storedSongs!=null){
          for (RssItem item : storedSongs){
            String title = item.getTitle(); 
            if ( title!= null && title.trim().length()>2 ) {
              String link = item.getLink(); 
              if ( title!= null&& title.trim().length()>2 ) {
                RssItem mediaItem = new RssItem();
                // Spaces in the stored link are escaped as %20, as in the scraping paths.
                mediaItem.setLink(link.replace(" ", "%20"));
                mediaItem.setTitle(title);
                if (title.length() > 55) {
                  mediaItem.setTitle(title.substring(0, 55));
                }
                mediaItem.setDescription(item.getDescription());
                mediaItem.setSeqNo(rank);
                cachedSongs.add(mediaItem);
                rank++;
                songReadyListener.onSongReady(mediaItem);
                // rank reaches 50 after 49 items, so at most 49 are taken from the file.
                if ( rank == 50 ){
                  rank = 1;
                  break;
                }
              }
            }
          }
          }
      } catch (Exception e){
        e.printStackTrace();
      }
      rank = 1;
    }
    return cachedSongs;
  }
    
  
  /**
   * Each div#topsong that has an element with id topright yields an item. The title is the anchor
   * text and the description is the span text. Titles of two or fewer characters, or containing
   * "skull" in any case, are skipped. Items are appended to the caller's list and reported, and
   * the list is then written to the cache file.
   */
  private static List<RssItem> scrapeTopSongs(String USER_AGENT, SongReadyListener songReadyListener, String url,
      List<RssItem> response, File popularCache) {
    Document doc;
    try {
      doc = Jsoup.connect(url).userAgent(USER_AGENT).timeout(17000).get();
      Elements songs = doc.select("div#topsong");
      if (songs != null) {
        for (Element song : songs) {
          if(song.getElementById("topright") == null){
              continue;
          }
          String songTitle = song.getElementById("topright").getElementsByTag("a").text();
          if (songTitle == null || songTitle.trim().length() <= 2 || songTitle.toLowerCase().contains("skull"))
            continue;
          RssItem mediaItem = new RssItem();
          Elements songLink = song.getElementById("topright").getElementsByTag("a");
          if (songLink != null) {
            mediaItem.setLink(songLink.attr("abs:href").replace(" ", "%20"));
          }
          mediaItem.setTitle(songTitle);
          if (songTitle.length() > 55) {
            mediaItem.setTitle(songTitle.substring(0, 55));
          }
          Elements songFound = song.getElementById("topright").getElementsByTag("span");
          String songFoundSource = "";
          if (songFound != null)
            songFoundSource = songFound.text();
          mediaItem.setDescription(songFoundSource);
          mediaItem.setSeqNo(rank);
          rank++;
          response.add(mediaItem);
          songReadyListener.onSongReady(mediaItem);
          // Stops after 49 items, as in the cached path.
          if ( rank == 50 ){
            rank = 1;
            break;
          }
        }
        // FileOutputStream truncates the file, so earlier contents are replaced.
        OutputStream outStream = new FileOutputStream(popularCache);
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(outStream, "UTF-8"));
        try {
          writer.setIndent("  ");
          // Links are stored too, so songs read back from the file keep them.
          SearchCache.writeTracks(writer, response);
        } finally {
          writer.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Exception occred " + e.getMessage());
    }
    rank = 1;
    return response;
  }
  
  
  public static boolean isExternalStorageMounted() {
    // True only when external storage is mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  public static File getCacheFile(String filename, Context context) { 
    // A missing file is created empty, which lets callers treat a zero length as having no cache.
    File cFile = new File(context.getExternalCacheDir(), filename);
    if (!cFile.exists())
      try {
        cFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    return cFile;
}
  /**
   * First moves every file from the download directory into the music directory. It then deletes
   * the download directory if moveAllFiles reports "Pass"; File.delete removes a directory only if
   * it is empty. Lastly it lists the files Mp3FileFilter accepts, numbering them from 1 and
   * reporting each.
   */
  public static ArrayList<RssItem> listDownloadedSongs(SongReadyListener songReadyListener) {
    String downloadDir = AppConfig.downloadDir;
    File download = new File(downloadDir);
    if(download.exists()){
        if(moveAllFiles().equals("Pass")){
            if(download.isDirectory()){
                download.delete();
            }
        }
    }
    ArrayList<RssItem> response = new ArrayList<RssItem>();
    File downloadDirectory = new File(AppConfig.musicDir);
    if(!downloadDirectory.exists()){
      downloadDirectory.mkdirs();
    }
    File[] downloadedFiles = downloadDirectory.listFiles(new Mp3FileFilter());
    if (downloadedFiles != null) {
        // A short index, so numbering would wrap past 32,767 files.
        for (short i = 0; i < downloadedFiles.length; i++) {
            RssItem item = new RssItem((downloadedFiles[i].getName()), (short)(i + 1));
            response.add(item);
            songReadyListener.onSongReady(item);
        }
    }
    return response;
}

private static String moveAllFiles(){
    // Stays "Pass" unless listFiles on the directory returns null. A missing directory also
    // passes.
    String result = "Pass";
    File downloadDir = new File(AppConfig.downloadDir);
    if(downloadDir.isDirectory()){
        File[] files = downloadDir.listFiles();
        if (files != null) {
            for(int p=0; p<files.length; p++){
                 moveFile(files[p]);
            }
        } else {
            result = "Fail";
        }
    }
    return result;
}

/**
 * Copies the file into the music directory under the same name, overwriting any file already
 * there, in 1 KB chunks. The source is deleted only after both streams have closed and the copy
 * has not thrown.
 */
private static void moveFile(File file)  {
    try{
        File newFile = new File(AppConfig.musicDir+File.separator+file.getName());
        try (InputStream in = new FileInputStream(file);
            OutputStream out = new FileOutputStream(newFile)) {
        byte[] buf = new byte[1024]; 
        int len; 
        // read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0){ 
            out.write(buf, 0, len); 
        }
        }
        file.delete();
    }catch (Exception e) {
        e.printStackTrace();
    }
}

  public static boolean deleteDownloadedFile(String fileName) {
    // Returns false when the file does not exist or cannot be deleted.
    return new File(AppConfig.musicDir + File.separator + fileName).delete();
  }
  
  
  /**
   * Holds the result of the last getLastLocation call.
   */
  static Location lastLocation;

  /**
   * When only one provider has a fix, that fix is stored. When neither has one, null is stored.
   * When both have one, the newer is stored, GPS on a tie.
   */
  public static Location getLastLocation(Context context) {
    Location locationGPS = getLocationFromProvider(LocationManager.GPS_PROVIDER, context);
    Location locationNet = getLocationFromProvider(LocationManager.NETWORK_PROVIDER, context);
    if (locationGPS == null) {
      lastLocation = locationNet;
    } else if (locationNet == null) {
      lastLocation = locationGPS;
    } else {
      lastLocation = locationGPS.getTime() >= locationNet.getTime() ? locationGPS : locationNet;
    }
    return lastLocation;
  }

  /**
   * Returns null when the provider is disabled, has no last fix, or its name is rejected with
   * IllegalArgumentException.
   */
  private static Location getLocationFromProvider(String providerName, Context context) {
    Location location = null;
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean enabled = locationManager.isProviderEnabled(providerName);
    if (enabled ) {
      try {
        enabled = locationManager.isProviderEnabled(providerName);
        if (enabled) {
          location = locationManager.getLastKnownLocation(providerName);
          
        }
      } catch ( IllegalArgumentException ie) {
        System.out.println("Cannot acces Provider "+providerName);
      }
    }
    return location;
  }
  
  public static void shareByEmail(Context context, String[] emails, String title, String subject, String body) {
    // Opens a chooser titled with title for any app handling ACTION_SEND, with the recipients,
    // subject and body as extras.
    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.setType("plain/text");
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    context.startActivity(Intent.createChooser(emailIntent, title));
    
  }

}
