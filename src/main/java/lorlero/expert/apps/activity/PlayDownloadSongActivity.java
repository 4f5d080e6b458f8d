/*
 * Lists the downloaded songs, which LoadSongsTask loads off the UI thread into SongAdapter, and
 * lets a long press on a row play, delete or set that song as the ringtone through a chooser
 * dialog. onCreate builds the screen, adds a banner ad only when Google Play services report
 * success, and starts the first load; a successful delete reloads the list through loadSongs. The
 * selectedSong field carries the pressed row from the long-press handler into each dialog action
 * and into prepareSong, which plays by title through the static SongPlayer. Opening the screen
 * releases that player, and so does dismissing the play dialog by any means.
 */
package lorlero.expert.apps.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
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

import java.io.File;
import java.util.ArrayList;

import lorlero.expert.apps.cache.AppConfig;
import lorlero.expert.apps.cache.BackgroundTask;
import lorlero.expert.apps.cache.SongFetcher;
import lorlero.expert.apps.provider.PlaybackCallbacks;
import lorlero.expert.apps.provider.SongPlayer;
import lorlero.expert.apps.rss.RssItem;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class PlayDownloadSongActivity extends ActionBarActivity implements
		OnItemLongClickListener {
	/**
	 * Filled by the background load. onPreExecute clears it before each run, so it holds only the
	 * latest load's result.
	 */
	private ArrayList<RssItem> songs;
	Context context;
	PlayDownloadSongActivity hostActivity;
	private View loadingView;
	/**
	 * The current load, or null once it has been cancelled through cancelLoad or
	 * onSaveInstanceState. loadSongs reads its status so that two loads never run at once.
	 */
	private LoadSongsTask loadTask;
	private SongAdapter songAdapter;
	AdView adView;
	private String userAgent;
	private ActionBar actionBar;
	/**
	 * Set on each long press and read later by the dialog click handlers, so a later long press
	 * replaces the song those handlers act on.
	 */
	RssItem selectedSong;
	boolean enabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_song_play);
		context = this;
		hostActivity = this;
		songs = new ArrayList<>();

		// The ad bar starts hidden and is shown only from onAdLoaded. A failed load or missing
		// Play services leaves no empty strip on screen.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.adbar);
		layout.setVisibility(View.GONE);
		// Any exception from the Play services check or the ad setup is caught and printed, so the
		// screen still opens without an ad.
		try {
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
				adView.setAdListener(new AdListener() {
					@Override
					public final void onAdLoaded() {
						layout.setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}

					@Override
					public final void onAdFailedToLoad(int errorCode) {
						layout.setVisibility(View.GONE);
						super.onAdFailedToLoad(errorCode);
					}
				});
				layout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			System.err.println("Issue with google play service"
					+ e.getMessage());
		}
		userAgent = new WebView(this).getSettings().getUserAgentString();
		// A ViewStub can be inflated only once, so the progress panel is kept in loadingView and
		// later shown or hidden rather than inflated again.
		this.loadingView = ((ViewStub) findViewById(R.id.stub_add)).inflate();
		this.loadingView.setVisibility(View.GONE);

		this.songAdapter = new SongAdapter();
		ListView listView = (ListView) findViewById(R.id.listRssItems);
		listView.setAdapter(songAdapter);
		listView.setOnItemLongClickListener(this);
		// The adapter is attached to the list before the load starts, so rows published by the
		// task appear as they arrive.
		loadSongs();
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle("Play Song");
		actionBar.setSubtitle("Downloaded");
		// SongPlayer is used through static calls. Releasing it here stops any player still held
		// in that shared state when this screen opens.
		SongPlayer.releasePlayer();
	}

	/**
	 * Starts a new load only when none exists or the last one has FINISHED. If a delete triggers
	 * this while a load is still running or pending, no reload happens and the running load's
	 * result stands.
	 */
	final void loadSongs() {

		if (this.loadTask == null
				|| this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
			this.loadTask = (LoadSongsTask) new LoadSongsTask().execute();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The load is cancelled only when the activity is really finishing. On a configuration
		// change the task is left as it is.
		if (isFinishing() && this.loadTask != null
				&& this.loadTask.getStatus() != BackgroundTask.Status.FINISHED) {
			this.loadTask.cancel();
			outState.putBoolean("listfiles.progress", true);
			this.loadTask = null;
		}
	}

	public final Object onRetainCustomNonConfigurationInstance() {
		return this.songAdapter;
	}

	/**
	 * Acts only on a RUNNING task. A task that has not started yet is neither cancelled nor
	 * cleared.
	 */
	final void cancelLoad() {
		if (this.loadTask == null
				|| this.loadTask.getStatus() != BackgroundTask.Status.RUNNING) {
			return;
		}
		this.loadTask.cancel();
		this.loadTask = null;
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
		String market_url;
		switch (item.getItemId()) {
		case R.id.aboutus_menu_item:
			Intent intent = new Intent(this, AboutusActivity.class);
			startActivity(intent);
			return true;
		case R.id.download:
			Intent intent1 = new Intent(this, SongDownloadActivity.class);
			startActivity(intent1);
			return true;
		case R.id.rate_app_item:
			// Opens the store page for this package. If no app handles market links, the toast is
			// shown in place of the crash that ActivityNotFoundException would cause.
			market_url = "market://details?id=" + context.getPackageName();
			Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
			try {
				startActivity(intent2);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "Couldn't launch the market",Toast.LENGTH_LONG).show();

			}
			return true;
		case R.id.search:
			Intent intent3 = new Intent(this, SearchSongActivity.class);
			startActivity(intent3);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	protected void onDestroy() {
		// The ad view is destroyed and the load cancelled before super.onDestroy, while both still
		// belong to a live activity.
		if(adView!=null){
			adView.destroy();	
		}
	
		cancelLoad();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(adView!=null){
			adView.pause();}
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null){
			adView.resume();}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	final class LoadSongsTask extends BackgroundTask implements PlaybackCallbacks.SongReadyListener {
		ArrayList<RssItem> cachedSongs = null;

		@Override
		public final Object doInBackground(Object... params) {
			// The task passes itself to the fetcher as its SongReadyListener, so songs reported
			// one at a time reach onSongReady and then the adapter.
			songs = SongFetcher.listDownloadedSongs(this);
			return songs;
		}

		@Override
		public final void onProgressUpdate(Object... progress) {
			// Each published batch arrives as an RssItem array built in onSongReady, which is why
			// the varargs are cast back to that type.
			for (RssItem song : (RssItem[])progress) {
				songAdapter.add(song);
			}
		}

		@Override
		public final void onPostExecute() {
			try {
				// An empty adapter after the load shows the no-files message. The adapter is
				// checked rather than the songs list because the adapter holds what the user sees.
				if (songAdapter.getCount() == 0) {
					findViewById(R.id.nofilemsg).setVisibility(View.VISIBLE);
				}
				loadingView.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public final void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			((ProgressBar) loadingView.findViewById(R.id.progress)).setIndeterminate(true);
			((TextView) findViewById(R.id.label_import)).setText(R.string.loadingNews);
			loadingView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					cancelLoad();
				}
			});
			// Both the adapter and the list are emptied before a run, so a reload after a delete
			// does not show the rows twice.
			songAdapter.clear();
			songs.clear();
		}

		@Override
		public final void onCancelled() {
			loadingView.setVisibility(View.GONE);
		}

		@Override
		public final void onSongReady(RssItem song) {
			// Null songs, and songs that arrive after cancellation, are dropped, so a cancelled
			// load adds no more rows.
			if (song != null) {
				if (!isCancelled()) {
					publishProgress(new RssItem[] { song });
				}
			}
		}
	}
	/**
	 * Returning true consumes the long press so that no click also fires. Each press builds a new
	 * chooser dialog bound to the song at that position.
	 */
	public boolean onItemLongClick(AdapterView<?> parent,	View view, int position, long id) {
		selectedSong = songAdapter.getItem(position);
		final Dialog dialog = new Dialog(context);
		dialog.setTitle("Choose Operation");
		dialog.setContentView(R.layout.customdialog_songoperation);
		TextView playop = (TextView) dialog.findViewById(R.id.playops);
		TextView deleteop = (TextView) dialog.findViewById(R.id.deleteops);
		TextView ringtoneop = (TextView) dialog.findViewById(R.id.ringtoneops);
		deleteop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The file is looked up by the song title. The list is reloaded only when the
				// delete reports success.
				if (SongFetcher.deleteDownloadedFile(selectedSong.getTitle())) {
					loadSongs();
					showToast("Song deleted :" + selectedSong.getTitle());
				} else {
					showToast("Sorry Could not delete song : "
							+ selectedSong.getTitle());
				}
			}
		});
		playop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				final Dialog dialog1 = new Dialog(context);
				dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog1.setContentView(R.layout.customdialog_play);
				TextView text = (TextView) dialog1.findViewById(R.id.dialogtext);
				text.setText(selectedSong.getTitle());
				final ImageView image = (ImageView) dialog1.findViewById(R.id.dialogImage);
				final ImageView imageStop = (ImageView) dialog1.findViewById(R.id.dialogStopImage);
				image.setImageResource(R.drawable.ic_action_play);
				Button dialogButton = (Button) dialog1.findViewById(R.id.dialogButtonCancel);
				final ProgressBar progressBar = (ProgressBar)dialog1.findViewById(R.id.progressBar1);
				// Playback starts as soon as the dialog is built. The play image restarts it
				// through prepareSong after the stop image has released the player.
				prepareSong(image, imageStop, progressBar);
				// Any dismissal, including the back key, releases the player, so audio never
				// outlives the dialog.
				dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SongPlayer.releasePlayer();
					}
				});
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						prepareSong(image, imageStop, progressBar);
					}
				});

				imageStop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						imageStop.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
						SongPlayer.releasePlayer();
					}
				});
				dialogButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog1.dismiss();
						SongPlayer.releasePlayer();
					}
				});

				dialog1.show();
			}
		});
		ringtoneop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				String songName = selectedSong.getTitle();
				// The file path is the music directory plus the title, so a title such as "a.mp3"
				// gives musicDir + "/a.mp3".
				String path = AppConfig.musicDir + "/" + songName;
				File sdCard = new File(path);
				Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdCard.getAbsolutePath());
				// The media entry is written only when the content URI chosen for the path has a
				// path part.
				if (uri.getPath() != null) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.MediaColumns.DATA,sdCard.getAbsolutePath());
					values.put(MediaStore.MediaColumns.TITLE, "ringfromsong");
					values.put(MediaStore.MediaColumns.MIME_TYPE,"audio/mp3");
					values.put(MediaStore.MediaColumns.SIZE,Long.valueOf(sdCard.length()));
					values.put(MediaStore.Audio.Media.ARTIST,getString(R.string.app_name));
					values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
					values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
					values.put(MediaStore.Audio.Media.IS_ALARM, false);
					values.put(MediaStore.Audio.Media.IS_MUSIC, false);
					// Remove any existing media entry for this file before inserting it again
					getContentResolver().delete(uri,MediaStore.MediaColumns.DATA + "=?", new String[] { sdCard.getAbsolutePath() });
					Uri newUri = getContentResolver().insert(uri, values);
					try {
						// Writing the system ringtone setting can throw, for example when the app
						// lacks permission to change settings. Any Throwable is caught and
						// reported by a toast instead of closing the screen.
						RingtoneManager.setActualDefaultRingtoneUri(PlayDownloadSongActivity.this,RingtoneManager.TYPE_RINGTONE, newUri);
						showToast("Song[" + songName+ "] is set as ringtone successfully ");

					} catch (Throwable t) {
						t.printStackTrace();
						showToast("Sorry...Could not set song [" + songName+ "] as default Ringtone");
					}
				}
			}
		});
		dialog.show();
		return true;
	}
	private void prepareSong(final ImageView image,final ImageView imageStop,final ProgressBar progressBar) {
		try{
			// If playUrl throws, the progress bar is hidden again and a toast says so. The play image
			// stays visible, because it is hidden only after playUrl returns.
			progressBar.setVisibility(ProgressBar.VISIBLE);
			SongPlayer.playUrl(selectedSong.getTitle(),context,imageStop,progressBar);
			image.setVisibility(View.GONE);
		}catch(Exception e) {
			System.out.println("prepare() failed");
			progressBar.setVisibility(View.GONE);
			showToast("Sorry Could not play song : " + selectedSong.getTitle());
		}
	}
	private final class SongAdapter extends ArrayAdapter<RssItem> {
		private final LayoutInflater inflater;

		public SongAdapter() {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the ArrayAdapter default view.
			super(hostActivity, 0);
			this.inflater = LayoutInflater.from(hostActivity);
		}

		public final View getView(int position, View view, ViewGroup parent) {
			View convertView = view;
			try {
				// Recycled rows are reused and only fresh ones are inflated. A null item leaves
				// the recycled row's old text in place.
				if (convertView == null) {
					convertView = this.inflater.inflate(R.layout.list_play_download_song, parent, false);
				}
				RssItem song = getItem(position);
				TextView text = (TextView) convertView.findViewById(R.id.txtTitle);
				TextView seq = (TextView) convertView.findViewById(R.id.txtNo);
				if (song != null) {
					text.setText(song.getTitle());
					// Appending an empty string turns the sequence number into text before it is
					// shown.
					seq.setText(song.getSeqNo()+"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	/**
	 * All messages on this screen use this long toast, centered so the open dialogs do not hide
	 * it.
	 */
	final void showToast(String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
