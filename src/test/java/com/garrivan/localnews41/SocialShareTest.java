/*
 * Tests the Twitter and Facebook share screens as a user reaches them from a story's Share dialog.
 * The share helper launches the app, opens the story, taps Send and picks item 1 for Twitter or
 * item 2 for Facebook, then returns the started screen. The signIn helper taps the login button,
 * waits for the PIN dialog, fetches the page whose URL was handed to the browser, takes the digits
 * inside <code> and types them in. TwitterServer.statuses lists what was posted, so a test can
 * check the last entry or the absence of one.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.localnews41.news.ArticleShareFBActivity;
import com.garrivan.localnews41.news.ArticleShareTwitterActivity;
import com.telvarix.android.ui.EditTextDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.TwitterServer;

/** J6 (share a story on Twitter) and J7 (share it on Facebook), opened as a story's Share menu opens them. */
public class SocialShareTest extends AppHarness {

	@Test
	public void twitterSignsInWithPinTweetsTheStoryAndSignsOut() throws Exception {
		ArticleShareTwitterActivity share = share(ArticleShareTwitterActivity.class, "Library extends weekend hours");
		TextView label = (TextView) share.findViewById(R.id.label);
		TextView tweet = (TextView) share.findViewById(R.id.tweetMessage);
		assertEquals("Not logged in", label.getText().toString());
		// The tweet box stays hidden until the user is signed in.
		assertEquals(View.INVISIBLE, tweet.getVisibility());

		signIn(share);
		assertEquals("Logged in as " + TwitterServer.SCREEN_NAME, label.getText().toString());
		String text = tweet.getText().toString();
		assertTrue(text, text.startsWith("Library extends weekend hours"));
		// The counter shows the current length against the 140 limit, as "n of 140".
		assertEquals(text.length() + " of 140", ((TextView) share.findViewById(R.id.tweetLength)).getText().toString());
		share.findViewById(R.id.tweetButton).performClick();
		AlertDialog updated = alert();
		assertEquals("Your Twitter status was updated.", shadowOf(updated).getMessage().toString());
		List<String> statuses = TwitterServer.statuses();
		// The status posted last is exactly the text in the box.
		assertEquals(text, statuses.get(statuses.size() - 1));
		// Confirming the update alert closes the share screen.
		updated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ArticleShareTwitterActivity tweeted = share;
		await(() -> tweeted.isFinishing());

		// the sign-in is kept for the next share; the same button signs out
		share = Robolectric.buildActivity(ArticleShareTwitterActivity.class, share.getIntent()).setup().get();
		// A fresh activity built from the same intent still shows the signed-in user, so the
		// sign-in outlives the activity.
		label = (TextView) share.findViewById(R.id.label);
		assertEquals("Logged in as " + TwitterServer.SCREEN_NAME, label.getText().toString());
		// While signed in, the login button signs out and hides the tweet button again.
		share.findViewById(R.id.loginButton).performClick();
		assertEquals("Not logged in", label.getText().toString());
		assertEquals(View.INVISIBLE, share.findViewById(R.id.tweetButton).getVisibility());
	}

	@Test
	public void tweetOverTheLimitIsRefusedWithTwitterError() throws Exception {
		ArticleShareTwitterActivity share = share(ArticleShareTwitterActivity.class, "Snow plows ready for first storm");
		signIn(share);
		EditText tweet = (EditText) share.findViewById(R.id.tweetMessage);
		// The appended text pushes the tweet past 140 characters. The counter still shows the real
		// length, but sending is refused.
		tweet.append(" - salt trucks, plows and graders will work in twelve-hour shifts on every main road and bus route "
				+ "until the storm has passed.");
		assertEquals(tweet.length() + " of 140", ((TextView) share.findViewById(R.id.tweetLength)).getText().toString());
		assertTrue(tweet.length() > 140);
		share.findViewById(R.id.tweetButton).performClick();
		AlertDialog refused = alert();
		assertEquals("Twitter Error", shadowOf(refused).getTitle().toString());
		assertEquals("Status is over 140 characters.", shadowOf(refused).getMessage().toString());
		// The refused text never reaches the server's list of statuses.
		assertFalse(TwitterServer.statuses().contains(tweet.getText().toString()));
	}

	@Test
	public void facebookLogsInAndPublishesTheStory() {
		// a story without a picture opens the share screen without one
		ArticleShareFBActivity share = share(ArticleShareFBActivity.class, "Snow plows ready for first storm");
		assertNull(((ImageView) share.findViewById(R.id.icon)).getDrawable());
		TextView label = (TextView) share.findViewById(R.id.label);
		final View publish = share.findViewById(R.id.publishButton);
		assertEquals("Not logged in", label.getText().toString());
		assertEquals(View.INVISIBLE, publish.getVisibility());

		share.findViewById(R.id.login).performClick();
		// Login finishes asynchronously, and the publish button only becomes visible once it has.
		await(() -> publish.getVisibility() == View.VISIBLE);
		assertEquals("Logged in as Stand-in User", label.getText().toString());
		assertEquals("Snow plows ready for first storm", ((TextView) share.findViewById(R.id.title)).getText().toString());
		publish.performClick();
		AlertDialog published = alert();
		assertEquals("Your story was published.", shadowOf(published).getMessage().toString());
		// Confirming the published alert closes the share screen.
		published.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> share.isFinishing());
	}

	/** Opens the News tab's story with that title and picks Twitter or Facebook in its Share menu. */
	private static <T extends Activity> T share(Class<T> screen, String title) {
		// The story row is found on the News tab's first list by its title.
		LSNActivity news = currentTab(launch());
		tapRow((ListView) news.findViewById(R.id.categoryList), title);
		Activity story = next(news);
		story.findViewById(R.id.send).performClick();
		// In the story's Share dialog, item 1 is Twitter and item 2 is Facebook.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(screen == ArticleShareTwitterActivity.class ? 1 : 2);
		return screen.cast(next(story));
	}

	/** Signs in as a user does: reads the PIN on the page the browser opened and types it into the PIN dialog. */
	private static void signIn(final ArticleShareTwitterActivity share) throws Exception {
		share.findViewById(R.id.loginButton).performClick();
		// The PIN dialog appears only after the browser has been sent to the sign-in page.
		await(() -> ShadowDialog.getLatestDialog() instanceof EditTextDialog);
		String page;
		// The started intent's data is the page the app opened in the browser, and the test reads
		// that page over HTTP.
		try (InputStream in = new URL(shadowOf(share).getNextStartedActivity().getDataString()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The PIN is the run of digits inside a <code> element. If there is none, the assertion
		// fails and shows the page text.
		Matcher pin = Pattern.compile("<code>(\\d+)</code>").matcher(page);
		assertTrue(page, pin.find());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(pin.group(1));
		dialog.findViewById(R.id.okay).performClick();
		final TextView label = (TextView) share.findViewById(R.id.label);
		await(() -> label.getText().toString().startsWith("Logged in as"));
	}

	private static AlertDialog alert() {
		// The dialog must also be showing: a dialog that exists but is not shown does not count.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
