/*
 * Builds a home screen of eight icon tiles in a grid and sends each tap to another screen, a store
 * page or a share sheet. onCreate first sets up the StartApp ad SDK and requests an ad, passing
 * the last known location when one exists. It then fills items with decoded drawables and titles,
 * which the inner GridAdapter draws using a ViewHolder cached on each row. A tap looks up the
 * tile's title in AppConfig.menuIds to choose a case, so every title added here must be a key of
 * that map. onCreate also starts a version check and titles the action bar, and onResume passes
 * resume on to the ad object.
 */
package lorlero.expert.apps.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.model.AdPreferences;

import expert.apps.free.songs.R;

import java.util.ArrayList;

import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.cache.SongFetcher;
import lorlero.expert.apps.cache.VersionChecker;
import lorlero.expert.apps.rss.ThumbnailItem;

@SuppressLint("NewApi") 
public class HomeActivity extends ActionBarActivity {
	
	private ActionBar actionBar;
	private String userAgent;
	ArrayList<ThumbnailItem> items = new ArrayList<ThumbnailItem>();	
	Context context;	
	/**
	 * Created while the activity object is constructed, before onCreate runs, with this activity
	 * as its context.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	GridView gridView;
	HomeActivity hostActivity;		
	GridAdapter gridAdapter;	
	boolean visible = true;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);	
		this.context=this;		
		this.hostActivity = this;
		
		// Any exception from ad setup or the banner lookup is printed and swallowed, so the grid
		// below is still built.
		try{
			StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
			final Banner banner = (Banner)findViewById(R.id.startAppBanner);
			// The banner stays hidden until onReceiveAd reports a loaded ad, so no empty banner
			// space appears.
			banner.setVisibility(View.GONE);
			
			startAppAd.showAd();
			Location location= SongFetcher.getLastLocation(getApplicationContext());
			
			// Listener for the Ad
			AdEventListener adListener=new AdEventListener() {
				
				@Override
				public void onReceiveAd(Ad ad) {					
					banner.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onFailedToReceiveAd(Ad ad) {
										
				}
			};
			// getLastLocation may give null when no location is known; the ad is then requested
			// without coordinates.
			if(location != null){
				AdPreferences adPreferences=new AdPreferences().setLatitude(location.getLatitude()).setLongitude(location.getLongitude());
				
				// Request an ad with the location
				startAppAd.loadAd(adPreferences, adListener);
				
			}else {
				// Without Location
				startAppAd.loadAd(adListener);
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}
		
		 userAgent = new WebView(this).getSettings().getUserAgentString();
		 
		 gridView = (GridView) findViewById(R.id.gridview1);			
			Bitmap search = BitmapFactory.decodeResource(getResources(), R.drawable.home_search);
			Bitmap play = BitmapFactory.decodeResource(getResources(), R.drawable.home_play);
			Bitmap star = BitmapFactory.decodeResource(getResources(), R.drawable.home_star);
			Bitmap download = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_download);		
			Bitmap popular =BitmapFactory.decodeResource(getResources(), R.drawable.home_very_popular);
			Bitmap info =BitmapFactory.decodeResource(getResources(), R.drawable.home_info);
			Bitmap share =BitmapFactory.decodeResource(getResources(), R.drawable.home_share);
			Bitmap bollywood =BitmapFactory.decodeResource(getResources(), R.drawable.home_bollywood);
			// The order of these adds sets each tile's grid position, and the click handler reads
			// items by that position, e.g. tapping position 0 reads the title "Song Search".
			items.add(new ThumbnailItem(search,"Song Search"));
			items.add(new ThumbnailItem(bollywood,"Bollywood"));
			items.add(new ThumbnailItem(popular,"Popular"));
			items.add(new ThumbnailItem(play,"Play Song"));
			items.add(new ThumbnailItem(download,"Downloads"));
			items.add(new ThumbnailItem(star,"Rate Us"));
			items.add(new ThumbnailItem(info,"About Us"));
			items.add(new ThumbnailItem(share,"Share"));
			gridView = (GridView) findViewById(R.id.gridview1);
			gridAdapter = new GridAdapter(this, items);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {	
										
					// The case number comes from the title's entry in menuIds, not from the
					// position. Tiles can therefore be reordered without changing what each title
					// opens, as long as the map keeps the same number for that title.
					switch(AppConfig.menuIds.get(items.get(position).getTitle())){
					case 1:
						final Intent intent1 = new Intent(context,SearchSongActivity.class);			       
		    			startActivity(intent1); 
		    			 break;	
					case 2:
						final Intent intent5 = new Intent(context,BollywoodSongsActivity.class);			       
		    			startActivity(intent5); 
		    			 break;
					case 3:
						final Intent intent6 = new Intent(context,PopularAlbumActivity.class);			       
		    			startActivity(intent6); 
		    			 break;
					case 4:
						final Intent intent3 = new Intent(context,PlayDownloadSongActivity.class);			       
		    			startActivity(intent3); 
		    			 break;
					case 5:
						final Intent intent4 = new Intent(context,SongDownloadActivity.class);			       
		    			startActivity(intent4); 
		    			 break;
					case 6:									
						// The market URI asks a store app to show this package's own page. When no
						// activity can handle it, ActivityNotFoundException is caught and a toast
						// is shown instead of crashing.
						Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
					      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					      try 
					      {
					         startActivity(goToMarket);
					      } 
					      catch (ActivityNotFoundException e) 
					      {
					         Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
					      }
					      break;
					 case 7:
						    final Intent intent2 = new Intent(context,AboutusActivity.class);			       
			    			startActivity(intent2); 
							break;
					// Any number other than 1 to 7 lands here, including whatever menuIds gives
					// "Share", and sends the message as plain text with ACTION_SEND.
					default:
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						String msg="Download and play new/old hindi, english song just install 'Free New Songs Download' app - https://play.google.com/store/apps/details?id=expert.apps.free.songs";
						shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						shareIntent.setType("text/plain");
						startActivity(shareIntent);
							break;
					}
					
				}	        	
	        });
			
			//update version
			VersionChecker versionChecker = new VersionChecker(this);		
			versionChecker.setUrl(SongFetcher.versionUrl);
			// A throwaway WebView supplies the device's browser user agent string, which is passed
			// to the version request.
			versionChecker.setUserAgent(new WebView(this).getSettings().getUserAgentString());		
			versionChecker.check();
			
		// Get the ActionBar here to configure the way it behaves.
	    actionBar = getSupportActionBar(); 
	    actionBar.setDisplayShowHomeEnabled(true);	  
	    actionBar.setTitle("MP3 Downloader");
	}

	
    
    /**
     * Binds ThumbnailItem entries to grid cells. It keeps a reference to the list it is given, so
     * getView reads the same items the activity filled.
     */
    public final class GridAdapter extends ArrayAdapter<ThumbnailItem>  { 

		Context context; 
		int rowLayout=R.layout.home_grid_row;
		ArrayList<ThumbnailItem> items = new ArrayList<ThumbnailItem>();
	    public GridAdapter(Context context, ArrayList<ThumbnailItem> items) {
	        super(context, R.layout.home_grid_row, items); 
	        this.context=context;
	        this.items=items;   
	    }
	    
	    @Override
		public final View getView(int position, View row, ViewGroup parent) {	    	
			ViewHolder holder = null;			
			
			// A row is inflated only when no recycled view is offered. Its two child views are
			// cached in a ViewHolder stored as the row's tag, so reused rows skip findViewById.
			if (row == null) {			
				 // The cast needs an Activity as the context, which holds here because onCreate
				 // passes this.
				 row = ((Activity)context).getLayoutInflater().inflate(rowLayout,parent, false);
				 holder = new ViewHolder();
				 holder.titleView = (TextView) row.findViewById(R.id.item_text);
				 holder.iconView = (ImageView) row.findViewById(R.id.item_image);
				 row.setTag(holder);				
			}else{			
				holder = (ViewHolder)row.getTag();
			}		
			// position indexes the shared list, so it must stay below items.size(), which the
			// adapter's count guarantees for this list.
			ThumbnailItem item = items.get(position);		
			holder.titleView.setText(item.getTitle());			
			holder.iconView.setImageBitmap(item.getThumbnail());
			return row;
		}

	}
	/**
	 * Holds a row's title and icon views so a recycled row can be rebound without searching its
	 * layout again.
	 */
	static final class ViewHolder {
		TextView titleView;		
		ImageView iconView;
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Forwards the lifecycle event so the ad object can resume its own work along with the
		// activity.
		if (startAppAd != null) {
			startAppAd.onResume();
		}		
	}
	
	
}
