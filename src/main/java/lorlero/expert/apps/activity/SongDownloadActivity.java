/*
 * Shows one song passed in through intent extras, starts SongDownloadingService for it when the
 * button is pressed, and lists download rows whose progress arrives as local broadcasts. onCreate
 * sets static fields on the service, builds the save name from the title, timeSuffix and the URL's
 * extension, and registers progressReceiver; onDestroy unregisters it. When extras are present,
 * each button press adds a DownloadEntry row and passes the new row count to the service. The
 * receiver either updates one row or resizes and refreshes the whole list from arrays. Each row's
 * cancel icon calls SongDownloadingService.cancelDownload with that row's position.
 */
package lorlero.expert.apps.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import lorlero.expert.apps.cache.SongFetcher;
import lorlero.expert.apps.provider.DownloadNotifier;
import lorlero.expert.apps.provider.SongDownloadingService;

public class SongDownloadActivity extends ActionBarActivity {

	/**
	 * Used when no songUrl is given, or its path's last part has no '.'. Otherwise it is replaced
	 * by that part's suffix from its last '.'.
	 */
	String extension = ".mp3";
	private ListView listView;
	/**
	 * songTitle cut to 25 characters plus "..", used both as the shown text and as the source of
	 * fileBaseName.
	 */
	String displayTitle;
	String songTitle;
	/**
	 * displayTitle with every '.' and ' ' removed, or "" when there is no title, so the save name
	 * is then only the time suffix and extension.
	 */
	String fileBaseName;
	private AdView adView;
	/**
	 * Lets unregisterProgressReceiver act only while progressReceiver is registered.
	 */
	private boolean receiverRegistered;
	String songUrl;
	private TextView progressText;
	private Context context;
	/**
	 * Both context and activity point at this screen so anonymous classes and DownloadAdapter can
	 * reach it; activity must be set before the adapter is built.
	 */
	private SongDownloadActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song_download);
		context = this;
		activity = this;

		// The ad bar stays hidden unless an ad loads, and hides again if loading fails.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.adbar);
		layout.setVisibility(View.GONE);

		/*
		 * Initialize Ads
		 */
		try {
			// Ads are built only when Play services are usable, and any exception just logs and
			// leaves the bar hidden.
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						layout.setVisibility(View.VISIBLE);
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						layout.setVisibility(View.GONE);
						super.onAdFailedToLoad(errorCode);
					}
				});
				layout.addView(adView);

				AdRequest adRequest = new AdRequest.Builder()
						.build();
				adView.loadAd(adRequest);
			}
		} catch (Exception e) {
			System.err.println("Issue with google play service" + e.getMessage());
		}

		// When there are no extras the download section is hidden and the button does nothing.
		final Bundle extras = getIntent().getExtras();

		// These static service fields are set before any download can be started from this screen.
		// They hold the application's context, which outlives this screen.
		SongDownloadingService.notifier = new DownloadNotifier(getApplicationContext());
		SongDownloadingService.appContext = getApplicationContext();

		final Button button = (Button) findViewById(R.id.downloadBtn);
		final TextView aboutText = (TextView) findViewById(R.id.txtabout0);
		final LinearLayout songDownloadLayout = (LinearLayout) findViewById(R.id.songDownload);

		listView = (ListView) findViewById(R.id.list);
		// DownloadAdapter's constructor reads the activity field, so this must run after it is
		// assigned.
		adapter = new DownloadAdapter();
		listView.setAdapter(adapter);
		progressText = (TextView) findViewById(R.id.downloadProgress);

		if (extras != null) {

			displayTitle = songTitle = extras.getString("songTitle");
			songUrl = extras.getString("songUrl");

			String urlFileName = songUrl != null ? Uri.parse(songUrl).getLastPathSegment() : null;
			if (urlFileName != null && urlFileName.contains(".")) {
				// The extension includes the dot and leaves out any query, e.g. ".../song.mp3?id=1"
				// gives ".mp3".
				extension = urlFileName.substring(urlFileName.lastIndexOf("."));
			}

			// For example, a 30-character title becomes its first 25 characters plus "..", 27 in
			// all.
			if (songTitle != null && songTitle.length() > 25) {
				displayTitle = songTitle.substring(0, 25) + "..";
			}

			// For example, "My Song.v2" becomes "MySongv2".
			fileBaseName = displayTitle != null ? displayTitle.replace(".", "").replace(" ", "").trim() : "";

			aboutText.setText(displayTitle);

		} else {
			songDownloadLayout.setVisibility(View.GONE);
		}

		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (extras != null) {
					progressText.setVisibility(View.GONE);
					adapter.add(new DownloadEntry());
					adapter.notifyDataSetChanged();

					// Only start the download when external storage is available.
					if (SongFetcher.isExternalStorageMounted()) {

						Intent service = new Intent(context, SongDownloadingService.class);

						service.putExtra("url", extras.getString("songUrl"));
						// For example, "MySong" + "2345" + ".mp3" gives "MySong2345.mp3".
						service.putExtra("songSaveName", fileBaseName + timeSuffix() + extension);
						// The row count includes the row just added, so the first press sends 1
						// and the second sends 2.
						service.putExtra("files", adapter.getCount());
						startService(service);
						songDownloadLayout.setVisibility(View.GONE);
					} else {
						Toast.makeText(context, "There is no external SD card available", Toast.LENGTH_LONG).show();
					}

				}
			}

		});

		unregisterProgressReceiver();

		final IntentFilter filter = new IntentFilter();
		filter.addAction(SongDownloadingService.PROGRESS_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);
		receiverRegistered = true;
	}

	/**
	 * Takes the last four digits of the current time in milliseconds as a string, so leading zeros
	 * are kept: 1700000012345 gives "2345".
	 */
	public static String timeSuffix() {
		String systemTime = System.currentTimeMillis() + "";
		return systemTime.substring(systemTime.length() - 4);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.songdownload, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean handled = true;
		int selectedItemId = item.getItemId();
		// The first three known items open a screen; the market link shows a toast when no app can
		// open it, and unknown items go to the superclass.
		switch (selectedItemId) {
		case R.id.play_song_item:
			Intent playSongsIntent = new Intent(context, PlayDownloadSongActivity.class);
			startActivity(playSongsIntent);
			break;
		case R.id.rate_app_item:
			Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(rateIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "Couldn't launch the market", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.aboutus_menu_item:
			Intent aboutIntent = new Intent(context, AboutusActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.search:
			Intent searchIntent = new Intent(context, SearchSongActivity.class);
			startActivity(searchIntent);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops broadcasts from reaching this destroyed screen; the ad view exists only if Play
		// services were available in onCreate.
		unregisterProgressReceiver();
		if (adView != null) {
			adView.destroy();
		}
	}

	private void unregisterProgressReceiver() {
		if (receiverRegistered) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Takes two broadcast shapes. With "oneshot" the extras are parallel arrays covering every
	 * download. Without it there is a single update, dropped when "position" is missing or is a row
	 * that this screen doesn't hold yet (the next full list brings it).
	 */
	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(SongDownloadingService.PROGRESS_ACTION)) {

				if (intent.getBooleanExtra("oneshot", false)) {
					final int[] progress = intent.getIntArrayExtra("progress");
					final int[] position = intent.getIntArrayExtra("position");
					final String[] songNameArr = intent.getStringArrayExtra("songName");
					updateProgressList(position, progress, songNameArr);
				} else {
					// A missing progress value defaults to -1, which updateRow shows as failed.
					final int progress = intent.getIntExtra("progress", -1);
					final int position = intent.getIntExtra("position", -1);
					final String songName = intent.getStringExtra("songName");
					if (position == -1 || position >= adapter.getCount())
						return;
					updateProgress(position, progress, songName);
				}
			}
			// The placeholder text is hidden once any row exists.
			if (adapter.getCount() != 0) {
				progressText.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Progress codes drive the status: -1 shows "Failed" and -100 "Cancel" in red, 100 shows
	 * "Complete", and these three hide the cancel icon; any other value only sets the bar and
	 * percent text.
	 */
	private void updateRow(final DownloadEntry entry, final View row) {
		final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
		final TextView percentView = (TextView) row.findViewById(R.id.textView);
		final TextView txtSongName = (TextView) row.findViewById(R.id.txtSongName);
		final TextView taskstatus = (TextView) row.findViewById(R.id.taskstatus);
		final ImageView downloadCancelImage = (ImageView) row.findViewById(R.id.downloadCancelImage);
		progressBar.setProgress(entry.progress);
		percentView.setText(entry.toString());
		txtSongName.setText(entry.songName);
		switch (entry.progress) {
		case -1:
			taskstatus.setTextColor(Color.parseColor("#f22503"));
			percentView.setTextColor(Color.parseColor("#f22503"));
			taskstatus.setText("Failed");
			downloadCancelImage.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			break;
		case -100:
			taskstatus.setTextColor(Color.parseColor("#f22503"));
			percentView.setTextColor(Color.parseColor("#f22503"));
			taskstatus.setText("Cancel");
			downloadCancelImage.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			break;
		case 100:
			downloadCancelImage.setVisibility(View.GONE);
			taskstatus.setText("Complete");
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * The value is first stored in the adapter's entry, capped at 100, so getView draws it
	 * correctly later; only a visible row is redrawn now. index must be below the adapter's count.
	 * For example, with rows 3 to 7 visible, index 5 is child 2.
	 */
	protected final void updateProgress(final int index, final int progressValue, final String songName) {

		final int first = listView.getFirstVisiblePosition();
		final int last = listView.getLastVisiblePosition();

		adapter.getItem(index).progress = progressValue > 100 ? 100 : progressValue;
		adapter.getItem(index).songName = songName;

		if (index < first || index > last) {
			// just update the data in the adapter
			return;
		}
		final View view = listView.getChildAt(index - first);
		updateRow(adapter.getItem(index), view);
	}

	/**
	 * Brings the row count to index.length, then updates each listed position; progressValue and
	 * songName must be at least as long as index. Starting from 0 rows with three positions, each
	 * pass adds one row, so the count is 3 by the last update.
	 */
	protected final void updateProgressList(final int[] index, final int[] progressValue, final String[] songName) {

		for (int i = 0; i < index.length; i++) {
			if (adapter.getCount() < index.length) {
				progressText.setVisibility(View.GONE);
				adapter.add(new DownloadEntry());
				adapter.notifyDataSetChanged();
			} else if (adapter.getCount() > index.length) {
				// Rows are removed from the end, so those left keep their positions.
				for (int j = adapter.getCount() - 1; j >= index.length; j--) {
					adapter.remove(adapter.getItem(j));
				}
				adapter.notifyDataSetChanged();
			}
			// Runs after the resizing above, so the row count is already adjusted when the entry
			// is fetched.
			updateProgress(index[i], progressValue[i], songName[i]);
		}
	}

	private DownloadAdapter adapter;

	// progress entry
	public static final class DownloadEntry {
		/**
		 * 0 to 100 while downloading, with -1 for failed and -100 for cancelled as read by
		 * updateRow.
		 */
		int progress;
		String songName;

		@Override
		public final String toString() {
			return progress + " %";
		}
	}

	/**
	 * Inflates a new row on every call without reusing convertView, and fills it from the entry,
	 * so DownloadEntry holds all row state.
	 */
	private final class DownloadAdapter extends ArrayAdapter<DownloadEntry> {

		private final LayoutInflater inflater;

		public DownloadAdapter() {
			// The resource id is 0 because getView inflates its own layout.
			super(activity, 0);
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent) {
			final View output = inflater.inflate(R.layout.list_download, parent, false);

			ImageView downloadCancelImage = (ImageView) output.findViewById(R.id.downloadCancelImage);

			downloadCancelImage.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The position is captured when the row is drawn and sent to the service as
					// the download's index.
					SongDownloadingService.cancelDownload(position);
				}

			});

			updateRow(getItem(position), output);
			return output;
		}
	}
}
