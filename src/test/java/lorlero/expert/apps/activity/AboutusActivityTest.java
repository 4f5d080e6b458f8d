/*
 * Builds the About screen and checks its title, the list in its text, and the mail the contact
 * button prepares.
 */
package lorlero.expert.apps.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.widget.TextView;

import expert.apps.free.songs.R;

import lorlero.expert.apps.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutusActivityTest extends AppTestCase {

	@Test
	public void showsListAndContactsByMail() {
		AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
		assertEquals("About Us", about.getActionBar().getTitle());
		// Android 7 and later draw each list item with a bullet; ListItemTagHandler's "*" serves older ones.
		Spanned text = (Spanned) ((TextView) about.findViewById(R.id.aboutText)).getText();
		BulletSpan[] items = text.getSpans(0, text.length(), BulletSpan.class);
		assertEquals(4, items.length);
		// The span covers the item's line including surrounding whitespace, hence trim.
		assertEquals("set a song as your ringtone", text.subSequence(text.getSpanStart(items[3]), text.getSpanEnd(items[3])).toString().trim());

		about.findViewById(R.id.contactButton).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the mail intent in EXTRA_INTENT. The mail's recipients, subject and
		// body come from string resources.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Free New Songs Download", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello,", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
