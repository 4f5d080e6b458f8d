/*
 * Shows a list of songs loaded in the background, with a banner ad when one is available. onCreate
 * builds the ad bar only if Google Play services report success, then starts LoadSongsTask when
 * any network is connected, or shows a toast otherwise. SongFetcher reports each song through
 * onSongReady, which publishes it so onProgressUpdate adds rows to SongAdapter one at a time. The
 * cancel button, finishing in onSaveInstanceState and onDestroy can each stop the task. A long
 * press opens the search screen with the row's title cut at the first hyphen.
 */
package lorlero.expert.apps.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import expert.apps.free.songs.R;

import java.util.ArrayList;
import java.util.List;

import lorlero.expert.apps.cache.BackgroundTask;
import lorlero.expert.apps.cache.SongFetcher;
import lorlero.expert.apps.rss.RssItem;
import lorlero.expert.apps.provider.PlaybackCallbacks;

@SuppressLint("NewApi")
public class BollywoodSongsActivity extends ActionBarActivity implements AdapterView.OnItemLongClickListener  {
	/**
	 * Cleared in onPreExecute, then replaced by the list doInBackground returns; the visible rows
	 * come from the adapter instead.
	 */
	private List<RssItem> songs;
	/**
	 * Set to null after cancellation so that cancelLoad and onSaveInstanceState do not cancel the
	 * same task twice.
	 */
	private LoadSongsTask loadTask;

	/**
	 * Read once from a temporary WebView and passed to SongFetcher.
	 */
	private String userAgent;
	private Context context;
	private ActionBar actionBar;
	private SongAdapter adapter;
	private View progressView;
	MenuItem optionsMenuItem;
	private RssItem selectedSong;
	private AdView adView;
	boolean visible = true;
	BollywoodSongsActivity self;
	private boolean offline = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bollywood);
		context=this;
		self=this;
		songs=new ArrayList<RssItem>();
		// The ad bar starts hidden and becomes visible only when an ad actually loads.
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.adbar);
		mainLayout.setVisibility(View.GONE);
		try{
			// Ads are built only on SUCCESS; any exception is printed and the activity carries on
			// without an ad.
			if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
			      adView = new AdView(this);
					adView.setAdSize(AdSize.SMART_BANNER);
				    // This is the ad unit id.
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					adView.setAdListener(new AdListener() {
						  @Override
						  public final void onAdLoaded() {
							  mainLayout.setVisibility(View.VISIBLE);
						    super.onAdLoaded();
						    
						  }

						  @Override
						  public final void onAdFailedToLoad(final int error) {
							  // Hiding the bar again on failure keeps empty ad space off the
							  // screen.
							  mainLayout.setVisibility(View.GONE);
						    super.onAdFailedToLoad(error);
						    
						  }
						});
					mainLayout.addView(adView);
					
					    // Create an ad request.
					    AdRequest adRequest = new AdRequest.Builder()
					            .build();
					
					    // Start loading the ad now.
					    adView.loadAd(adRequest);
				
			}
		}catch(Exception e){
			System.err.println("Issue with google play service"+e.getMessage());
		}
		userAgent = new WebView(this).getSettings().getUserAgentString();
		ViewStub stub = (ViewStub) findViewById(R.id.stub_add);
		// The stub can be inflated only once, so progressView is kept and reused for every load,
		// hidden until onPreExecute.
		this.progressView = stub.inflate();
		this.progressView.setVisibility(View.GONE);
		// The adapter must exist before the task starts, because onPreExecute clears it and
		// onProgressUpdate adds to it.
		adapter=new SongAdapter();
		ListView lv = (ListView) findViewById(R.id.listRssItems);
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(this);
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle("Bollywood");
		actionBar.setSubtitle("Songs");
		final ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// True for any connected active network, not only Wi-Fi; a null NetworkInfo means no
		// connection.
		final boolean isWifiConn = networkInfo != null && networkInfo.isConnected();
		
		if(isWifiConn){
			this.loadTask = (LoadSongsTask) new LoadSongsTask().execute();
		}else{
			this.offline = true;
			this.progressView.setVisibility(View.GONE);
			// The adapter was created empty just above, so this toast appears whenever no network
			// is connected at start.
			if(adapter.getCount() == 0){
				 Toast toast=Toast.makeText(context, this.getString(R.string.ERR_MSG_COULD_NOT_FETCH), Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
			}
		}
		
		
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only when the activity is finishing: a task that has not FINISHED is cancelled, and the
		// bundle records "bollywood.progress".
		if (isFinishing()) {
			final BackgroundTask task = loadTask;
			if (task != null && task.getStatus() != BackgroundTask.Status.FINISHED) {
				task.cancel();
				savedInstanceState.putBoolean("bollywood.progress", true);
				loadTask = null;
			}
		}
	}

	

	@Override
	public final Object onRetainCustomNonConfigurationInstance() {
		// Hands the adapter, with its loaded rows, to the framework to keep across a configuration
		// change.
		return adapter;
	}

	/**
	 * The task passes itself to SongFetcher as the listener, so every loaded song comes back
	 * through onSongReady.
	 */
	final class LoadSongsTask extends BackgroundTask implements PlaybackCallbacks.SongReadyListener {
		List<RssItem> results=null ;
		@Override
		public final Object doInBackground(final Object... params) {
			 songs=SongFetcher.loadSongCache(userAgent,this,context); 
			 return songs;
		}

		@Override
		public final void onProgressUpdate(Object... values) {
			// onSongReady always publishes a one-element RssItem array, so each call adds exactly
			// one row.
			for (final RssItem item : (RssItem[]) values) {
				adapter.add(item);
			}
		}

		@Override
		public final void onPostExecute() {
			try{
			// An empty list after loading means nothing was fetched, so the user gets a centred
			// toast.
			if(adapter.getCount() == 0){
				 Toast toast=Toast.makeText(context, getString(R.string.MSG_COULD_NOT_FETCH), Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
			}
			if(optionsMenuItem != null){
				optionsMenuItem.setVisible(true);
			}
			// Any exception in this block is printed rather than thrown, so a late UI update
			// cannot crash the activity.
			progressView.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public final void onPreExecute() {
			progressView.setVisibility(View.VISIBLE);
			((ProgressBar) progressView.findViewById(R.id.progress)).setIndeterminate(true);
			((TextView) findViewById(R.id.label_import)).setText(R.string.loadingNews);
			progressView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(final View v) {
					cancelLoad();
				}
			});
			// Clearing both the adapter and the list lets a reload start from an empty screen.
			adapter.clear();
			songs.clear();
		}

		@Override
		public final void onCancelled() {
			progressView.setVisibility(View.GONE);
		}

		@Override
		public final void onSongReady(RssItem song) {
			// Null songs and songs that arrive after cancellation are dropped.
			if (song != null && !isCancelled()) {
				publishProgress(new RssItem[]{song});
			}
			
		}
	}

	private final class SongAdapter extends ArrayAdapter<RssItem> {

		private final LayoutInflater inflater;

		public SongAdapter() {
			// self is set in onCreate before the adapter is built; resource 0 is passed because
			// getView inflates its own layout.
			super(self, 0);
			
			this.inflater = LayoutInflater.from(self);
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			View view=convertView;
			// The layout is inflated only when there is no recycled row; if inflation fails, null
			// is returned.
			if(view == null){
				try{
				 view=inflater.inflate(R.layout.list_search_song, parent, false);
				}catch(Exception e){
					e.printStackTrace();
					return view;
				}
			}
			 try {  
				 
				final RssItem item = getItem(position);
				TextView title = (TextView) view.findViewById(R.id.txtTitle);
				TextView description = (TextView) view.findViewById(R.id.txtdesc);
				 TextView lbl = (TextView) view.findViewById(R.id.txtNo);
				// A missing title is set to an empty string, so a recycled row shows none; underscores
				// become spaces.
				if(item != null && item.getTitle() == null)
					item.setTitle("");
				title.setText(item.getTitle().replace("_", " "));
				// The HTML description is reduced to plain text; a missing one clears the text a
				// recycled row may still show.
				if(item != null && item.getDescription() != null){
					description.setText(Html.fromHtml(item.getDescription()).toString());
				} else {
					description.setText("");
				}
				
				// The sequence number is turned into a string for the label.
				lbl.setText(item.getSeqNo() + "");
			
			} catch (Exception e) {
					e.printStackTrace();  
				}
			
			return view;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.playsong, menu);
		return true;
	}

	final void cancelLoad() {
		// Only a RUNNING task is cancelled; the reference is then cleared either way so a later
		// call does nothing.
		if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.RUNNING) {
			loadTask.cancel();
			loadTask = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch(item.getItemId()) {
			case R.id.rate_app_item:
				// Launch the Google Play app or browser so the user can rate the app
		      Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		      try {
		          startActivity(goToMarket);
		      } catch (ActivityNotFoundException e) {
		          Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
		      }
			break;
			
			case R.id.share_menu_item:
				Intent intent=new Intent();
					intent.setAction(Intent.ACTION_SEND);
					// Shares a fixed plain-text message through any app that accepts ACTION_SEND.
					intent.putExtra(Intent.EXTRA_TEXT,"Download and play new/old hindi, english song just install 'Free New Songs Download' app - https://play.google.com/store/apps/details?id=expert.apps.free.songs");
					intent.setType("text/plain");
				startActivity(intent);
			break;
			
			case R.id.download:
				 intent=new Intent(this,SongDownloadActivity.class);
				this.startActivity(intent);
				break;
			case R.id.aboutus_menu_item:
				 intent=new Intent(this,AboutusActivity.class);
				startActivity(intent);
			break;
			case R.id.search:
				intent=new Intent(this,SearchSongActivity.class);
				startActivity(intent);
			break;
			default:
				// Ids not handled above go to the superclass, which decides whether they count as
				// consumed.
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
	

	@Override
	protected void onDestroy() {
		// The load and the ad view are stopped before super.onDestroy so neither keeps working for
		// a destroyed activity.
		cancelLoad();
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view,
			int position, long id) {
		// Reads the field adapter, because the parameter of the same name hides it here.
		selectedSong = this.adapter.getItem(position);
		Intent searchIntent=new Intent(context,SearchSongActivity.class);
		String songName = selectedSong.getTitle();
		// A non-null title is trimmed and then cut at its first hyphen, and a null title stays
		// null; for example "Song A - Film B" becomes "Song A ", with the trailing space kept
		// because trim runs before split.
		if(songName != null && songName.length() >=0){
			songName = songName.trim().split("-")[0];
		}else{
			songName =  selectedSong.getTitle();
		}
		searchIntent.putExtra("searchParam", songName);
		startActivity(searchIntent);
		return true;
	}
	
}
