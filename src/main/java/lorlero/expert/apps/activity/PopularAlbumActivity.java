/*
 * Shows a list of popular songs loaded in the background, with a banner ad above it when Google
 * Play services is available. onCreate builds the views and checks for a connected network, then
 * either starts an AlbumFetchTask or shows an error toast. The task passes itself to
 * SongFetcher.loadPopularSongs as a listener, and each song it is given goes through
 * publishProgress and onProgressUpdate into the shared adapter. The adapter, the progress panel in
 * stubView and fetchTask are shared by the activity and the task, and cancelFetch and onDestroy
 * stop a running fetch. A long press opens a search for the pressed title, and the menu opens
 * other screens.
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
public class PopularAlbumActivity
		extends ActionBarActivity
		implements AdapterView.OnItemLongClickListener{
	private Context context;
	private List<RssItem> albums;
	private View stubView;
	/**
	 * Holds this activity so AlbumAdapter can use it as its context; it must be set before the
	 * adapter is built.
	 */
	PopularAlbumActivity activity;
	
	private ActionBar actionBar;
	MenuItem menuItem;

	private String userAgent;
	private AlbumAdapter adapter;
	private AlbumFetchTask fetchTask;
	private RssItem selectedAlbum;
	boolean enabled = true;
	private boolean offline = false;
	 private AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_albumrelease);
		
	            context = this;
		activity = this;
		albums = new ArrayList<RssItem>();
		
// The ad bar stays hidden until the listener below reports a loaded ad, and is hidden again if
// loading fails.
final LinearLayout layout=(LinearLayout)findViewById(R.id.adbar);
		
		 layout.setVisibility(View.GONE);
		
		// Any exception from the Play services check or the ad setup is printed, and the screen
		// carries on without an ad.
		try{
         if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext())==ConnectionResult.SUCCESS){
  	        adView = new AdView(this);
  			adView.setAdSize(AdSize.SMART_BANNER);

  			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

  			adView.setAdListener(new AdListener() {
  			    @Override
  			    public final void onAdLoaded() {
  			        layout.setVisibility(View.VISIBLE);
  			        super.onAdLoaded();
  			    }

  			    @Override
  			    public final void onAdFailedToLoad(final int errorCode) {
  			        layout.setVisibility(View.GONE);
  			        super.onAdFailedToLoad(errorCode);
  			    }
  			});
  			layout.addView(adView);
  			 AdRequest adRequest= new  AdRequest.Builder().build();
  		     adView.loadAd(adRequest);
  			
  		
  		}
		}catch (Exception e) {
		System.err.println("Issue with google play service"+e.getMessage());
		}
		
		// The user agent of a WebView built only for this purpose, handed to SongFetcher for its
		// requests.
		userAgent = new WebView(this).getSettings().getUserAgentString();
		// Inflating replaces the ViewStub in the layout, so it can happen only once; the view it
		// returns holds the progress bar and cancel button that the fetch task shows and hides.
		stubView = ((ViewStub)findViewById(R.id.stub_add)).inflate();
		  stubView.setVisibility(View.GONE);
		
		  // Must follow the assignment of activity, since the adapter constructor passes that
		  // field to its superclass.
		  adapter	= new AlbumAdapter();
		final ListView lv = (ListView) findViewById(R.id.listRssItems);
		lv.setAdapter(adapter);
		  lv.setOnItemLongClickListener(this);
		 
		 actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		
		actionBar.setTitle("Top Download");

		actionBar.setSubtitle("Songs");
		 ConnectivityManager connMgr = (ConnectivityManager) 
			        getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			    // True for any connected active network, whatever its type; false when there is no
			    // active network.
			    boolean isWifiConn = networkInfo != null && networkInfo.isConnected();
			    
	
		 if (isWifiConn) {
			fetchTask	= (AlbumFetchTask) new AlbumFetchTask().execute();
		}else {
			offline	= true;
			stubView.setVisibility(View.GONE);
			// The adapter was created just above and nothing has been added yet, so this toast
			// always shows when offline.
			if(adapter.getCount()==0){
				Toast ts=	Toast.makeText(context, getString(R.string.ERR_MSG_COULD_NOT_FETCH),Toast.LENGTH_LONG);
				 ts.setGravity(Gravity.CENTER, 0, 0);
				 ts.show();
		}
}
}

/**
 * {@inheritDoc}

 */
@Override
protected void onSaveInstanceState(final Bundle outState) {
	super.onSaveInstanceState(outState);
	// Only when the activity is finishing, an unfinished fetch is cancelled and the bundle records
	// that a fetch was in progress.
	if (isFinishing()) {
		final AlbumFetchTask task = fetchTask;
		if (task != null && task.getStatus() != BackgroundTask.Status.FINISHED) {
			task.cancel();
			outState.putBoolean("albumhn.progress", true);
			fetchTask	= null;
		}
	}
	
}

/**
 * {@inheritDoc}

 */
@Override
public final Object onRetainCustomNonConfigurationInstance() {
	
	// Hands the adapter, with any items already loaded, to the framework to keep across a
	// configuration change.
	return adapter;
}


final void cancelFetch() {
	// Only a task in RUNNING status is cancelled and dropped; a task in any other status keeps its
	// reference here.
	if (fetchTask != null && fetchTask.getStatus() == BackgroundTask.Status.RUNNING) {
		fetchTask.cancel();
		fetchTask	= null;
	}
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.playsong, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.rate_app_item:

		// Opens this app's own page in the store app; if no activity can handle the link, a toast
		// is shown instead.
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(myAppLinkToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
			}
		return true;

	case R.id.share_menu_item:
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT,
				"Download and play new/old hindi, english song just install 'Free New Songs Download' app - https://play.google.com/store/apps/details?id=expert.apps.free.songs");
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
		return true;
	case R.id.download:
		Intent intent4=new Intent(context,SongDownloadActivity.class);
		startActivity(intent4);
		
		return true;
	case R.id.aboutus_menu_item:
		
		Intent intent3=new Intent(context,AboutusActivity.class);
		startActivity(intent3);
		
		return true;
		
	case R.id.search:
		
		Intent intent2=new Intent(context,SearchSongActivity.class);
		startActivity(intent2);
		
		return true;

	default:
		return super.onOptionsItemSelected(item);
	}
}




@Override
protected void onDestroy() {
	
	// Stops a running fetch before the views go away, so it adds no more items to the adapter of a
	// destroyed screen.
	cancelFetch();
	if (adView != null) {
		adView.destroy();
	}
	super.onDestroy();
}


private final class AlbumAdapter
		extends ArrayAdapter<RssItem>
{
	private final LayoutInflater inflater;
	
	public AlbumAdapter() {
		
		// The resource id is 0 because getView inflates its own row layout; the list starts empty
		// and is filled by add calls.
		super(activity, 0);
		inflater	= LayoutInflater.from(activity);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final View getView(
			final int position,
			View convertView,
			final ViewGroup parent)
	{
		       
		try {
			   
			// Reuses a recycled row when the list provides one, and inflates a new row otherwise.
			if (convertView == null) {
				convertView	= inflater.inflate(R.layout.list_search_song, parent, false);
			}
		    RssItem album=getItem(position);
		    TextView title=(TextView)convertView.findViewById(R.id.txtTitle);
	    TextView description=(TextView)convertView.findViewById(R.id.txtdesc);
	    
	    TextView number=(TextView)convertView.findViewById(R.id.txtNo);
	
	    // A null title is stored back on the item as empty text; otherwise underscores are shown
	    // as spaces, so "New_Song" reads "New Song".
	    if(album!=null && album.getTitle()==null ){
	    	album.setTitle("");
	    	title.setText("");}else{
	    	title.setText(album.getTitle().replace("_"," "));
	    }
	    if(album!=null && album.getDescription()!=null){
	    // The description may contain HTML; Html.fromHtml parses it and toString keeps only the
	    // plain text.
	    description.setText(Html.fromHtml(album.getDescription()).toString());
	    }else{
	    description.setText("");
	    }
	   number.setText(album.getSeqNo()+"");
	     
		return convertView;
		
		} catch (Exception e) {
		
			// The error is printed and the row is still returned, possibly only partly filled.
			e.printStackTrace();
		}
		return convertView;
	}
}




@Override
public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
// For a title "Artist - Song", trimming and splitting on "-" sends "Artist " to the search,
// trailing space included; a title without "-" is sent whole and a null title is sent as null.
selectedAlbum	= adapter.getItem(pos);
Intent intent=new Intent(context,SearchSongActivity.class);
// Search by the part of the title before the first "-"
intent.putExtra("searchParam", (selectedAlbum.getTitle()!=null && selectedAlbum.getTitle().length()>=0)?selectedAlbum.getTitle().trim().split("-")[0]:selectedAlbum.getTitle());
startActivity(intent);
return true;
}


final class AlbumFetchTask
extends BackgroundTask
implements PlaybackCallbacks.SongReadyListener
{
	
	List<RssItem>	results	= null;
	@Override
	public final Object doInBackground(final Object... params) {
		
          // Assigns the returned list to albums; the rows themselves reach the screen one by one
          // through onSongReady.
          albums = SongFetcher.loadPopularSongs(userAgent, this,context);
		
		return albums;
	}
	
	@Override
	public final void onProgressUpdate(final Object... progress) {
		
		// The cast holds because onSongReady always publishes an RssItem array.
		final RssItem songs[]	= (RssItem[])progress;
		
		for (final RssItem song : songs) {
			adapter.add(song);
		}}
	
	@Override
	public final void onPostExecute() {
		
		try {
		
			// If no song was added during the whole fetch, an error toast is shown in the middle
			// of the screen.
			if (adapter.getCount() == 0) {
				
				Toast ts=Toast.makeText(context, getString(R.string.MSG_COULD_NOT_FETCH),Toast.LENGTH_LONG);
				ts.setGravity(Gravity.CENTER, 0, 0);
				ts.show();
			}
		
		if (menuItem != null) {
				menuItem.setVisible(true);
			}
		stubView.setVisibility(View.GONE);
			
		} catch (Exception e) {
		
		e.printStackTrace();
	}
	}
	
	@Override
	public final void onPreExecute() {
		// Shows the progress panel with an indeterminate bar and wires its cancel button to
		// cancelFetch.
		stubView.setVisibility(View.VISIBLE);
		((ProgressBar)stubView.findViewById(R.id.progress)).setIndeterminate(true);
		((TextView)findViewById(R.id.label_import)).setText(R.string.loadingNews);
		stubView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(final View v) {
				cancelFetch();
				
			}
		});
		// Clears the list and the stored songs so that each fetch starts from an empty list.
		adapter.clear();
		albums.clear();
	}
	
	@Override
	public final void onCancelled() {
		// Hides the progress panel; items already added stay in the list.
		stubView.setVisibility(View.GONE);
	}
	
	@Override
	public final void onSongReady(final RssItem song) {
		
		// Null songs, and songs that arrive after the task has been cancelled, are dropped.
		if (song != null && isCancelled() == false) {
		
			publishProgress(new RssItem[]{song});
		}
	}
	
}

}
