/*
 * Shows a song search screen. A query typed into the text field is run by a background task
 * through SongFetcher, and each result is added to the list as soon as it arrives. A long press on
 * a row opens a dialog where the song can be previewed or sent to the download screen. fetchTask,
 * the adapter and the songs list carry the search state between the UI-thread callbacks and the
 * worker. The go button starts a new search only after any earlier task has finished. Ads are set
 * up in onCreate, and an interstitial is shown on every second download.
 */
package lorlero.expert.apps.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.model.AdPreferences;

import expert.apps.free.songs.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.cache.BackgroundTask;
import lorlero.expert.apps.cache.SongFetcher;
import lorlero.expert.apps.provider.PlaybackCallbacks.SongReadyListener;
import lorlero.expert.apps.provider.SongPlayer;
import lorlero.expert.apps.rss.RssItem;

/**
 * Represents the user interface for the song search form.
 */

@SuppressLint("NewApi")
public class SearchSongActivity extends ActionBarActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Filled one song at a time by SearchTask.onProgressUpdate and emptied in onPreExecute.
     * onRetainCustomNonConfigurationInstance hands it out.
     */
    private SongAdapter adapter;
    /**
     * Holds the current or last search. It is null before the first search and after a
     * cancellation. Its status is checked before every new search, so the go button never starts a
     * second search while one is pending or running.
     */
    SearchTask fetchTask;
    /**
     * Kept disabled by QueryWatcher while the query field is empty.
     */
    ImageView goButton;

    /**
     * Inflated from its stub in onCreate. It takes the place of searchBar while a search runs.
     */
    private View loadingView;
    private LinearLayout searchBar;
    private ActionBar actionBar;
    Context context;

    /**
     * Read once in onCreate and passed to every SongFetcher.searchSongs call.
     */
    private String userAgent;

    MenuItem refreshItem;

    /**
     * Replaced on each long press. The dialog listeners read it when clicked, so they always act
     * on the most recently pressed row.
     */
    RssItem selectedSong;

    /**
     * Assigned on the worker thread from the searchSongs result and cleared on the UI thread in
     * onPreExecute.
     */
    private List<RssItem> songs;
    SearchSongActivity activity;
    
    
    /**
     * Built from this activity instance as the object is constructed, before onCreate runs.
     */
    StartAppAd ad = new StartAppAd(this);
    
  
    boolean adEnabled = true;
    private boolean offline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_search);

        this.context = this;
        this.activity = this;
        this.songs = new ArrayList<RssItem>();

        // load ad
        try {
            // The SDK is initialised before any slider, banner or interstitial call that follows.
            StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
            StartAppAd.showSlider(this);
            final Banner banner = (Banner) findViewById(R.id.startAppBanner);
            // The banner stays hidden until the listener below reports that an ad was received.
            banner.setVisibility(View.GONE);
            ad.showAd();
            // When a last location is known, its latitude and longitude are added to the ad
            // request; otherwise the plain request is used.
            Location location = SongFetcher.getLastLocation(getApplicationContext());
            AdEventListener adListener = new AdEventListener() {

                @Override
                public void onReceiveAd(Ad receivedAd) {
                    banner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailedToReceiveAd(Ad failedAd) {
                    banner.setVisibility(View.GONE);
                }
            };
            if (location != null) {
                AdPreferences preferences = new AdPreferences().setLatitude(location.getLatitude())
                        .setLongitude(location.getLongitude());
                ad.loadAd(preferences, adListener);
            } else {
                ad.loadAd(adListener);
            }
        } catch (Exception e) {
            // A failure anywhere in ad setup is only printed, so the search screen is still built.
            e.printStackTrace();
        }

        // This WebView exists only to read the device's default user agent string, and is destroyed
        // once it has. That string is passed to every search request.
        WebView webview = new WebView(this);
        userAgent = webview.getSettings().getUserAgentString();
        webview.destroy();

        // progress view shown while searching
        loadingView = ((ViewStub) findViewById(R.id.stub_add)).inflate();
        loadingView.setVisibility(View.GONE);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);

        this.adapter = new SongAdapter();
        // list to show songs
        ListView songList = (ListView) findViewById(R.id.listRssItems);
        songList.setAdapter(this.adapter);
        songList.setOnItemLongClickListener(this);
        // search button
        goButton = (ImageView) findViewById(R.id.button_go);
        final EditText searchText  = (EditText) findViewById(R.id.input_search_query);
        searchText.addTextChangedListener(new QueryWatcher());
        // Disabled because the field starts empty. A later setText with non-empty text fires
        // QueryWatcher and enables the button again.
        goButton.setEnabled(false);
        goButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (fetchTask == null || fetchTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    // The query is saved so that a later launch without extras runs it again
                    // automatically.
                    AppConfig.lastSearchQuery = searchText.getText().toString();
                    search(searchText.getText().toString());
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // With extras, the query is only filled in and the user must press go. Without extras, the
        // last query saved in AppConfig.lastSearchQuery is run again at once.
        if (extras != null) {
            String value = extras.getString("searchParam");
            searchText.setText(value);
        } else if(AppConfig.lastSearchQuery != null) {
            searchText.setText(AppConfig.lastSearchQuery);
            // In a freshly created instance fetchTask is still null, so the saved query always
            // runs here.
            if (fetchTask == null || fetchTask.getStatus() == BackgroundTask.Status.FINISHED) {
                search(searchText.getText().toString());
            }
        }
        // action bar title and subtitle
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Song Search");
        actionBar.setSubtitle("All Types");

    }

    /* performs search in background */
    final void search(String query) {
        // The search starts only when there is an active, connected network. Otherwise the
        // progress view is hidden instead.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();

        if ((ni != null) && ni.isConnected()) {

            // The query becomes params[0] in doInBackground.
            fetchTask = (SearchTask) new SearchTask().execute(new String[]{query});
        } else  {
            offline = true;
            loadingView.setVisibility(View.GONE);
            // The error toast appears only when the list is empty, so results from an earlier
            // search stay visible without an error.
            if(adapter.getCount() == 0) {
                Toast toast = Toast.makeText(context, getString(R.string.ERR_MSG_COULD_NOT_FETCH), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0,	0);
                toast.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only an unfinished task is cancelled, and only when the activity is finishing, not when
        // it is recreated. The saved flag marks that a search was cut short.
        if((fetchTask != null) && (fetchTask.getStatus() != BackgroundTask.Status.FINISHED) && isFinishing()) {

            fetchTask.cancel();
            bundle.putBoolean("song.progress", true);
            fetchTask = null;
        }
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // Hands the adapter, with the songs already listed, to the framework so it is kept across
        // a configuration change.
        return this.adapter;
    }

    final void cancelSearch() {
        // Only a task in the RUNNING state is cancelled and dropped. A task that is still pending
        // is left as it is.
        if ((fetchTask != null) && (fetchTask.getStatus() == BackgroundTask.Status.RUNNING)) {
            fetchTask.cancel();
            fetchTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every menu id handled below. Unknown ids defer to the superclass result.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.rate_app_item:
                // The market scheme needs an installed store app. When none can handle it,
                // ActivityNotFoundException is caught and a toast is shown instead of crashing.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share_menu_item:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares a fixed plain-text message through the system chooser of ACTION_SEND
                // handlers.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download and play new/old hindi, english song just install 'Free New Songs Download'"+" app - https://play.google.com/store/apps/details?id=expert.apps.free.songs");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;


            case R.id.play_song_item:
                startActivity(new Intent(context, PlayDownloadSongActivity.class));
                break;
            case R.id.download:
                startActivity(new Intent(context, SongDownloadActivity.class));
                break;
            case R.id.aboutus_menu_item:
                startActivity(new Intent(context, AboutusActivity.class));
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    protected void onDestroy() {

        // Once the task is cancelled, onSongReady stops publishing, so no more songs are delivered
        // to this activity's views after it is destroyed.
        cancelSearch();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    private final class SongAdapter extends ArrayAdapter<RssItem> {

        // to inflate the list item layout
        private final LayoutInflater inflater;
        public SongAdapter() {
            // Resource id 0 is passed because getView always inflates its own row layout rather
            // than using the default text view.
            super(activity, 0);
            this.inflater = LayoutInflater.from(activity);

        }
        @Override
        public final View getView(int position, View reuseView, ViewGroup parent) {
            View listItemView = reuseView;
            //create listView item on first time
            try {
                TextView title;
                // A recycled row is reused. A new one is inflated only when the list has none to
                // offer.
                if (listItemView == null) {
                    listItemView = this.inflater.inflate(R.layout.list_search_song, parent, false);
                }
                // fill the view
                RssItem song = getItem(position);
                title = (TextView) listItemView.findViewById(R.id.txtTitle);
                TextView desc = (TextView) listItemView.findViewById(R.id.txtdesc);
                TextView songNo = (TextView) listItemView.findViewById(R.id.txtNo);

                // A null title is stored back as an empty string. Otherwise underscores become
                // spaces, for example "old_hindi_song" is shown as "old hindi song".
                if(song!=null && song.getTitle()==null){
                    song.setTitle("");
                    title.setText("");
                }else{
                    title.setText(song.getTitle().replace("_", " "));
                }
                if(song!=null&&song.getDescription()!=null){
                    // The description may hold HTML. fromHtml followed by toString keeps only the
                    // text, so "<b>Live</b> version" shows as "Live version".
                    desc.setText(Html.fromHtml(song.getDescription()).toString());

                } else {
                    desc.setText("");
                }
                // Concatenating with an empty string turns the number into a CharSequence. This
                // selects the text overload of setText and not the one that treats an int as a
                // resource id.
                songNo.setText(song.getSeqNo()+"");
            } catch(Exception e) {
                // Any failure while filling the row is printed, and the row is returned as far as
                // it was filled.
                e.printStackTrace();
            }
            return listItemView;
        }
    }

    /*
	 * Performs search in background
	 */
    final class SearchTask extends BackgroundTask implements SongReadyListener {

        ArrayList<RssItem> results = null;

        // performs search in a worker thread
        @Override
        public final Object doInBackground(Object... params) {
            // This task is passed as the SongReadyListener, so songs reach the list through
            // onSongReady while the fetch is still running.
            songs =	SongFetcher.searchSongs( (String) params[0], userAgent, this,context);
            return songs;
        }

        // adds progress updates to the adapter
        @Override
        public final void onProgressUpdate(Object... progress) {
            // Each progress value is the one-element RssItem array published by onSongReady.
            for (RssItem song : (RssItem[]) progress) {
                adapter.add(song);
            }
        }

        // updates UI after results are fetched
        @Override
        public final void onPostExecute() {
        	try {

        		// An empty list after the search finishes means nothing was found, which is
        		// reported with a centered toast.
        		if(adapter.getCount()==0){
        			Toast toast = Toast.makeText(context, getString(R.string.MSG_COULD_NOT_FETCH), Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0,	0);
        			toast.show();
        		}

        		if (refreshItem != null) refreshItem.setVisible(true);
        		loadingView.setVisibility(View.GONE);
        		searchBar.setVisibility(View.VISIBLE);
        	}catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // updates UI before results are fetched
        @Override
        public final void onPreExecute() {
            // Runs on the UI thread before the worker starts. It swaps the search bar for the
            // spinner and connects the cancel button to cancelSearch.
            loadingView.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            ((ProgressBar) loadingView.findViewById(R.id.progress)).setIndeterminate(true);
            ((TextView) findViewById(R.id.label_import)).setText(R.string.loadingNews);
            loadingView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSearch();
                }
            });
            // Results from the previous search are removed before the new results stream in.
            adapter.clear();
            if(songs!=null)
                songs.clear();
        }
        @Override
        public final void onCancelled() {
            // Restores the search bar so another query can be entered after a cancel.
            loadingView.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
        }
        // publishes progress to the UI thread
        @Override
        public final void onSongReady(RssItem song) {
            // Null items and items that arrive after cancellation are dropped. publishProgress
            // carries each remaining song to onProgressUpdate on the UI thread.
            if(song != null && !isCancelled()) {
                publishProgress(new RssItem[]{song});
            }
        }
    }

    private final class QueryWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
            //do nothing
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) { 
            // The button is enabled for any non-empty text, including text made only of spaces.
            goButton.setEnabled(s.length() > 0);
        }
    }
    

    
    /**
     * Static, so the count is shared by all instances of this screen. It starts at 1: the first
     * download raises it to 2, and the second finds 2, shows the ad, resets to 0 and is raised to
     * 1.
     */
    static short adCounter = 1;
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {

        selectedSong = adapter.getItem(position);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customdialog_search);
        TextView text = (TextView) dialog.findViewById(R.id.dialogtext);
        text.setText(selectedSong.getTitle());
        final ImageView playImg = (ImageView) dialog.findViewById(R.id.dialogImage);
        final ImageView stopImg = (ImageView) dialog.findViewById(R.id.dialogStopImage);
        playImg.setImageResource(R.drawable.ic_action_play);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        Button downloadButton = (Button) dialog.findViewById(R.id.dialogDownload);
        final ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        
        // Releasing the player on dismiss stops playback however the dialog closes, including back
        // press or touching outside it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SongPlayer.releasePlayer();
                
            }
        });
        
        playImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The progress bar is shown before playback starts. If preparing the song
                    // throws IOException, it is hidden again and the play icon stays visible.
                    bar.setVisibility(View.VISIBLE);
                    SongPlayer.playSong(stopImg, bar,selectedSong);
                    playImg.setVisibility(View.GONE);
                } catch (IOException e) {

                    System.out.println("prepare() failed");
                    bar.setVisibility(View.GONE);
                    Toast.makeText(context, "Couldn't play the song", Toast.LENGTH_LONG).show();
                }
            }
        });
        

        
        stopImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swaps back to the play icon so the same song can be started again after the
                // player is released.
                stopImg.setVisibility(View.GONE);
                playImg.setVisibility(View.VISIBLE);
                SongPlayer.releasePlayer();
            }
        });

        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SongPlayer.releasePlayer();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SongPlayer.releasePlayer();
                Intent intent = new Intent(context, SongDownloadActivity.class);
                // SongDownloadActivity receives the song's title and link as extras.
                intent.putExtra("songTitle", selectedSong.getTitle());
                intent.putExtra("songUrl", selectedSong.getLink());
                startActivity(intent);
                
                // show an interstitial on every other download
                if(adCounter == 2) {
                    adCounter = 0;
                    // After the interstitial is shown, the next one is requested so it is ready
                    // for a later download.
                    ad.showAd();
                    ad.loadAd();
                }
                adCounter++;
            }
        });

        dialog.show();
        return true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume event to the ad object.
        if (ad != null) {
            ad.onResume();
        }
    }
}
