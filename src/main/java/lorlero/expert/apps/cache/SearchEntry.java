/*
 * Pairs a search query with the tracks it returned, as stored in the cache.
 */
package lorlero.expert.apps.cache;

import java.util.List;

import lorlero.expert.apps.rss.RssItem;

final class SearchEntry {
   String searchKey;
   List<RssItem> tracks;

   SearchEntry() {
   }

   SearchEntry(String key, List<RssItem> tracks) {
      this.searchKey = key;
      this.tracks = tracks;
   }
}
