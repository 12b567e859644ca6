/*
 * Exercises the story-sharing form through its UI. The first test reaches the form from the More
 * tab, types into it key by key and attaches a gallery photo. It sends the story to ShareDrop
 * while the drop is locked, then again once unlocked, and unpacks the uploaded zip to check its
 * XML and image. The second test opens the form from a feed intent and checks which fields enable
 * Send and Reset, and what a confirmed Reset clears. The PhotoShare singleton holds the story
 * between screens and runs, so clearStory empties it before each test.
 */
package com.garrivan.localnews41.photoshare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.AppHarness;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNewsActivity;
import com.garrivan.localnews41.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShareDrop;
import standin.StandIns;

/** J16 (photo share) and the rules of its form. */
public class PhotoShareTest extends AppHarness {

	@Before
	public void clearStory() {
		// the story and the e-mail address live in the app's preferences, kept from run to run as on a phone
		PhotoShare.getInstance().reset();
		// Blanking the address matters to the second test, which expects Reset disabled until
		// something is typed. An address kept from the first test would enable Reset at once.
		PhotoShare.getInstance().setEmail("");
	}

	@Test
	public void storyWithPhotoSentFromMoreTabArrivesZippedOnFtpDrop() throws Exception {
		LocalNewsActivity main = launch();
		main.getTabHost().setCurrentTabByTag("More");
		final LSNActivity more = currentTab(main);
		// The More tab's list may not exist right after the tab switch, so the test waits for it
		// before tapping.
		await(() -> more.findViewById(R.id.categoryList) != null);
		tapRow((ListView) more.findViewById(R.id.categoryList), "PhotoShare");
		PhotoShareActivity form = next(more);
		type(form, R.id.email_address, "ann@example.com");
		type(form, R.id.story_title, "Ice on the river");
		// The angle brackets and the ampersand check that the text comes back unchanged through
		// the XML in the upload.
		type(form, R.id.story_text, "The river froze <early> & fast.");
		byte[] png = attachPhoto(form);
		assertNotNull(((ImageView) form.findViewById(R.id.image_background)).getDrawable());

		// A locked drop refuses the story: it is not published, and the form keeps it to send again
		ShareDrop.setLocked(true);
		form.findViewById(R.id.send).performClick();
		// next() takes the screen that Send starts. The outcome then arrives as a toast, so the
		// test waits for one.
		next(form);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		ShareDrop.setLocked(false);
		assertEquals(form.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
		// Clearing the toast makes the next await wait for the second send's own toast instead of
		// seeing this one.
		ShadowToast.reset();

		form.findViewById(R.id.send).performClick();
		next(form);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(form.getString(R.string.story_published), ShadowToast.getTextOfLatestToast());
		// The upload is named after the story's UUID. Inside it, the XML names the photo entry by
		// that UUID too, and that entry's bytes must equal the attached file.
		String uuid = PhotoShare.getInstance().getUUIDString();
		Map<String, byte[]> zip = unzip(ShareDrop.uploads().get("photoshare-" + uuid + ".zip"));
		// parseText would throw on an unescaped < or &, so reading the raw title and text back
		// proves they survived the round trip.
		Document xml = DocumentHelper.parseText(new String(zip.get("photoshare.xml"), UTF_8));
		assertEquals("Ice on the river", xml.valueOf("/xml/story/title"));
		assertEquals("ann@example.com", xml.valueOf("/xml/story/email"));
		assertEquals("The river froze <early> & fast.", xml.valueOf("/xml/story/text"));
		assertEquals(uuid + ".jpg", xml.valueOf("/xml/story/image"));
		assertArrayEquals(png, zip.get(uuid + ".jpg"));
	}

	@Test
	public void sendNeedsTitleAndStoryAndResetAsksThenClearsStoryAndMedia() throws Exception {
		LocalNewsActivity main = launch();
		Intent link = Activities.createPhotoShareActivityWithFeed(main,
				"http://android.newsfeed.example/wap/service/apps/?feed=share", "android.newsfeed.example");
		// The form is built straight from an intent, not through the tabs, to check it as a feed
		// opens it.
		PhotoShareActivity form = Robolectric.buildActivity(PhotoShareActivity.class, link).setup().get();
		assertEquals("Share Your Story", form.getTitle());
		// Reset enables once any field has content, even only the address. Send needs both title
		// and text, so a title alone leaves it disabled.
		assertFalse(form.findViewById(R.id.reset).isEnabled());
		type(form, R.id.email_address, "ann@example.com");
		assertTrue(form.findViewById(R.id.reset).isEnabled());
		type(form, R.id.story_title, "Ice");
		assertFalse(form.findViewById(R.id.send).isEnabled());
		type(form, R.id.story_text, "Froze.");
		assertTrue(form.findViewById(R.id.send).isEnabled());
		attachPhoto(form);
		File photo = new File(PhotoShare.getInstance().getPhoto());
		assertTrue(photo.exists());

		form.findViewById(R.id.reset).performClick();
		// Declining the confirmation leaves everything as typed.
		answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Ice", ((EditText) form.findViewById(R.id.story_title)).getText().toString());
		form.findViewById(R.id.reset).performClick();
		assertEquals(form.getString(R.string.story_reset), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// Confirming clears title and text, deletes the photo file and drops it from PhotoShare,
		// which disables Send again.
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", ((EditText) form.findViewById(R.id.story_title)).getText().toString());
		assertEquals("", ((EditText) form.findViewById(R.id.story_text)).getText().toString());
		assertFalse(photo.exists());
		assertFalse(PhotoShare.getInstance().hasPhoto());
		assertFalse(form.findViewById(R.id.send).isEnabled());
		// the reporter's e-mail address stays for the next story
		assertEquals("ann@example.com", ((EditText) form.findViewById(R.id.email_address)).getText().toString());
	}

	/** Types into a field key by key, as on a phone's keyboard. */
	private static void type(Activity form, int id, String text) {
		EditText field = (EditText) form.findViewById(id);
		// The field is focused first so the key events reach it as keyboard input would.
		field.requestFocus();
		// getEvents turns each character into the key presses that type it, shift included for
		// capitals and symbols. The form's key and text listeners therefore run as they do for
		// real typing.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(key);
		}
	}

	/** Attach, Gallery, and the gallery answers with a PNG file; returns the PNG. */
	private static byte[] attachPhoto(Activity form) throws IOException {
		form.findViewById(R.id.attach).performClick();
		MediaBrowserActivity browser = next(form);
		// The neutral button of the dialog that opens is the Gallery choice.
		answerLatestDialog(DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		File file = new File(browser.getCacheDir(), "river.png");
		// The PNG is written into the browser's cache directory and handed back as a file URI with
		// RESULT_OK, as a gallery answer would be.
		Files.write(file.toPath(), StandIns.png("river", 40, 30));
		shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return Files.readAllBytes(file.toPath());
	}

	private static void answerLatestDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs whatever the click posted to the main thread, so the following assertions
		// see the dialog's effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// On a ZipInputStream, readAllBytes stops at the end of the current entry, so each map
		// value holds one entry. A repeated name keeps the last one read.
		for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
			entries.put(entry.getName(), in.readAllBytes());
		}
		return entries;
	}
}
