/*
 * Fills the about text from an HTML string resource and sends mail to the app's address when the
 * contact button is pressed. The action bar title is then set in code.
 */
package lorlero.expert.apps.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import expert.apps.free.songs.R;

import lorlero.expert.apps.cache.ListItemTagHandler;
import lorlero.expert.apps.cache.SongFetcher;

/**
 * Shows the about text and lets the user write to the app's address.
 */
public class AboutusActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		TextView aboutText = (TextView) findViewById(R.id.aboutText);
		// The null image getter loads no images. ListItemTagHandler is given the tags Html doesn't
		// handle itself; AboutusActivityTest counts four list items in the result.
		aboutText.setText(Html.fromHtml(getString(R.string.about_text), null, new ListItemTagHandler()));
		findViewById(R.id.contactButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recipients go as a one-element array. AboutusActivityTest shows the press
				// opening a chooser around an ACTION_SEND mail.
				SongFetcher.shareByEmail(AboutusActivity.this, new String[] { getString(R.string.about_email) },
						getString(R.string.about_email_title), getString(R.string.about_email_subject),
						getString(R.string.about_email_body));
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle("About Us");
	}
}
