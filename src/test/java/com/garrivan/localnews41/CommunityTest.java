/*
 * Drives the Community screens end to end: sign-up, log-in, attaching media, sending, resetting
 * the form and logging out. Each test opens the screen with openCommunity and then clicks its
 * buttons. Service failures are made with KickappsService.setOffline, and loss of the phone's
 * network with network(false). Attaching goes through MediaBrowser, which copies the picked file
 * into the app's files directory before KickappsController receives it. UserInformation is a
 * process-wide singleton, so it is reset after each test. Background work posts to the UI thread,
 * so the tests wait with await, or by idling the main looper, before they check toasts and
 * dialogs.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.garrivan.localnews41.kickapps.KickappsActivity;
import com.garrivan.localnews41.kickapps.LoginActivity;
import com.garrivan.localnews41.kickapps.MediaBrowser;
import com.garrivan.localnews41.kickapps.RegistrationActivity;
import com.garrivan.localnews41.kickapps.UserInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.KickappsService;

/** J17: the Community (Kickapps) screens against the Kickapps stand-in; members and sites in stubs/data/kickapps.xml. */
public class CommunityTest extends AppHarness {

	@Before
	public void namedNetworks() {
		// A phone's networks carry their type names (Reachability reads them); Robolectric's leave them null.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Runs before each test, because the connectivity service hands out its own NetworkInfo
		// objects and the names set here must be on them.
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			// getNetworkTypeName turns each network's type number into the name a real phone would
			// report.
			ReflectionHelpers.setField(network, "mTypeName", ConnectivityManager.getNetworkTypeName(network.getType()));
		}
	}

	@After
	public void forgetUser() {
		// The signed-in user lives as long as the app's process
		ReflectionHelpers.setStaticField(UserInformation.class, "sInstance", null);
	}

	@Test
	public void signUpLogInAttachSendResetAndLogOut() throws Exception {
		// The screen's title and its welcome text come from the station's data.
		KickappsActivity community = openCommunity();
		assertEquals("Community", community.getTitle().toString());
		assertTrue(text(community, R.id.client_message).startsWith("Share your photos and videos of Springfield"));

		community.findViewById(R.id.signupbutton).performClick();
		RegistrationActivity signUp = next(community);
		// Email, user name, password and a matching confirmation, all valid.
		fill(signUp, R.id.registeremailbox, "jo@springfield.example", R.id.registerusernamebox, "jo_reporter",
				R.id.registerpasswordbox, "secret1", R.id.registerconfirmpasswordbox, "secret1");
		// A gender and the terms checkbox must be set too; the registration test shows that
		// leaving the checkbox unchecked is refused with a toast.
		signUp.findViewById(R.id.radio_female).performClick();
		signUp.findViewById(R.id.checkbox).performClick();
		signUp.findViewById(R.id.registerbutton).performClick();
		// Registration runs in the background, and the activity finishes only when it succeeds.
		await(signUp::isFinishing);
		assertEquals(signUp.getString(R.string.kickapps_registration_success), ShadowToast.getTextOfLatestToast());

		// With no network, Log In says so and closes without signing in
		network(false);
		// Keeps the newest dialog so that 850 can show that no progress dialog opened while the
		// phone was offline.
		AlertDialog signingUp = ShadowAlertDialog.getLatestAlertDialog();
		community.findViewById(R.id.logininitialbutton).performClick();
		// Without a network, the Log In screen finishes as soon as it is created.
		assertTrue(next(community).isFinishing());
		assertEquals(community.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
		assertSame(signingUp, ShadowAlertDialog.getLatestAlertDialog());
		network(true);

		// Log In signs the new member in at once
		community.findViewById(R.id.logininitialbutton).performClick();
		LoginActivity login = next(community);
		// Log In signs in with the member just registered and finishes without any typing.
		await(login::isFinishing);
		assertEquals("Logged in as jo_reporter", text(community, R.id.label));
		Spinner categories = (Spinner) community.findViewById(R.id.spinner);
		// The upload categories load in the background, and the feed has four of them.
		await(() -> categories.getAdapter().getCount() == 4);
		assertEquals("Weather", categories.getAdapter().getItem(1));

		categories.setSelection(1);
		fill(community, R.id.descriptionbox, "Ice on the river", R.id.locationbox, "Riverside Park");
		// The service drops out while attaching and sending: the categories stay and Send tells of the failure
		KickappsService.setOffline(true);
		// The picked photo is copied to kickapps_media.jpg and handed to KickappsController as
		// type 2222, which the upload records as "photo".
		File photo = pickPhoto(community);
		community.findViewById(R.id.send).performClick();
		AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
		// Waits until a new dialog has replaced the sending progress dialog or that dialog has
		// closed, whichever comes first.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != sending || !sending.isShowing());
		// Brings the service back before the assertions, so the retry below reaches it.
		KickappsService.setOffline(false);
		assertFalse(sending.isShowing());
		assertEquals(community.getString(R.string.kickapps_media_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A failed send keeps both the categories and the attachment, so Send stays enabled for a
		// retry.
		assertEquals(4, categories.getAdapter().getCount());
		assertTrue(community.findViewById(R.id.send).isEnabled());
		community.findViewById(R.id.send).performClick();
		await(() -> community.getString(R.string.media_uploaded).equals(ShadowToast.getTextOfLatestToast()));
		List<KickappsService.Upload> uploads = KickappsService.uploads();
		// Uploads accumulate in KickappsService, so the newest one is the one just sent.
		KickappsService.Upload upload = uploads.get(uploads.size() - 1);
		assertEquals(List.of("photo", "jo_reporter", "Ice on the river", "Riverside Park", "Weather"),
				List.of(upload.type, upload.user, upload.description, upload.location, upload.category));
		// The uploaded bytes match the PNG that pickPhoto wrote, which shows that MediaBrowser's
		// copy kept the gallery file unchanged.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), upload.media);

		community.findViewById(R.id.reset).performClick();
		// Reset asks for confirmation first; confirming clears the form, and with no media
		// attached, Send is disabled.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", text(community, R.id.descriptionbox));
		assertFalse(community.findViewById(R.id.send).isEnabled());

		community.findViewById(R.id.logout).performClick();
		// Logging out brings back the logged-out layout with its Log In button.
		assertNotNull(community.findViewById(R.id.logininitialbutton));
	}

	@Test
	public void noServiceOrWrongPasswordShowsLoginErrorAndStaysLoggedOut() {
		KickappsActivity community = openCommunity();
		community.findViewById(R.id.logininitialbutton).performClick();
		LoginActivity login = next(community);
		fill(login, R.id.usernamebox, "springfan", R.id.passwordbox, "riverside");
		KickappsService.setOffline(true);
		login.findViewById(R.id.loginbutton).performClick();
		AlertDialog loggingIn = ShadowAlertDialog.getLatestAlertDialog();
		// Waits for the progress dialog to close, which happens when the failed request returns.
		await(() -> !loggingIn.isShowing());
		KickappsService.setOffline(false);
		assertEquals(login.getString(R.string.kickapps_login_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A failed log-in leaves the Log In screen open so the user can try again.
		assertFalse(login.isFinishing());

		// This attempt reaches the service with a different password and is refused.
		fill(login, R.id.usernamebox, "springfan", R.id.passwordbox, "riverbank");
		login.findViewById(R.id.loginbutton).performClick();
		// Waits until the result dialog has replaced the progress dialog.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(login.getString(R.string.kickapps_login_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(login.isFinishing());
		assertFalse(UserInformation.getInstance().isAuthenticated());
	}

	@Test
	public void registrationChecksTheFormThenFailsWithNoServiceOrATakenName() {
		KickappsActivity community = openCommunity();
		community.findViewById(R.id.signupbutton).performClick();
		RegistrationActivity signUp = next(community);
		List<String> messages = new ArrayList<String>();
		// The email has no '@', and the confirmation differs from the password; each click shows a
		// toast for only the first rule that fails.
		fill(signUp, R.id.registeremailbox, "fan-at-springfield", R.id.registerusernamebox, "springfan",
				R.id.registerpasswordbox, "riverside", R.id.registerconfirmpasswordbox, "riverbank");
		signUp.findViewById(R.id.registerbutton).performClick();
		messages.add(ShadowToast.getTextOfLatestToast());
		// With the email fixed, the next failure is the password confirmation.
		fill(signUp, R.id.registeremailbox, "fan2@springfield.example");
		signUp.findViewById(R.id.registerbutton).performClick();
		messages.add(ShadowToast.getTextOfLatestToast());
		fill(signUp, R.id.registerconfirmpasswordbox, "riverside");
		// With the passwords matching and a gender chosen, only the unchecked terms box is left to
		// fail.
		signUp.findViewById(R.id.radio_male).performClick();
		signUp.findViewById(R.id.registerbutton).performClick();
		messages.add(ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(signUp.getString(R.string.kickapps_email_validation),
				signUp.getString(R.string.kickapps_password_confirm_validation),
				signUp.getString(R.string.kickapps_terms_checked_validation)), messages);

		signUp.findViewById(R.id.checkbox).performClick();
		KickappsService.setOffline(true);
		// The form now passes every check, so the failure here comes from the service being
		// offline.
		signUp.findViewById(R.id.registerbutton).performClick();
		AlertDialog registering = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> !registering.isShowing());
		KickappsService.setOffline(false);
		assertEquals(signUp.getString(R.string.kickapps_registration_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(signUp.isFinishing());
		// With the service back, the request gets through, and the service refuses the name as
		// already taken.
		signUp.findViewById(R.id.registerbutton).performClick();
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(signUp.getString(R.string.kickapps_registration_error), shadowOf(error).getTitle());
		assertEquals("The user name springfan is already taken", shadowOf(error).getMessage());
		assertFalse(signUp.isFinishing());
	}

	@Test
	public void uploadWithATokenTheServiceNoLongerKnowsIsRefused() throws Exception {
		// A session left from an earlier run: the user and the photo are kept, the token has expired
		UserInformation user = UserInformation.getInstance();
		// Fills UserInformation before the screen opens, so Community starts signed in with a
		// photo already attached.
		user.setUsername("springfan");
		user.setRestToken("5f0e6a0c4c1b4a8e9d2b7c3a1e0f9d8c");
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kickapps_media.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		user.setMediaPath(photo.getPath());
		user.setMediaType("photo");
		// Counts the stored uploads first, so the test can show that the refused send stored
		// nothing.
		int before = KickappsService.uploads().size();

		KickappsActivity community = openCommunity();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// On opening, the screen checks the token with the service and shows the service's refusal
		// as a toast.
		assertEquals("Invalid token for site 52341", ShadowToast.getTextOfLatestToast());
		community.findViewById(R.id.send).performClick();
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(community.getString(R.string.kickapps_media_error), shadowOf(error).getTitle());
		// The error dialog shows the status line of the refused upload.
		assertEquals("HTTP/1.1 401 Unauthorized", shadowOf(error).getMessage());
		assertEquals(before, KickappsService.uploads().size());
	}

	/** Starts the app and opens Community from the More tab. */
	private static KickappsActivity openCommunity() {
		LocalNewsActivity main = launch();
		// Tab 4 of the main screen is More.
		main.getTabHost().setCurrentTab(4);
		LSNActivity more = currentTab(main);
		// Waits only until the list view exists; tapRow then reads whatever rows its adapter
		// already has.
		await(() -> more.findViewById(R.id.categoryList) != null);
		tapRow((ListView) more.findViewById(R.id.categoryList), "Community");
		return next(more);
	}

	/** Attaches a photo as the gallery returns it: a PNG file the test writes. */
	private static File pickPhoto(Activity community) throws Exception {
		community.findViewById(R.id.attach).performClick();
		MediaBrowser browser = next(community);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		Intent gallery = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "river.png");
		// A real 64 by 48 PNG, so the upload carries real image bytes to compare at the end.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result carries a data Uri, so MediaBrowserActivity copies this file rather than the
		// capture file, then finishes.
		shadowOf(browser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return photo;
	}

	/** Connects or disconnects the phone's networks, as Reachability sees them. */
	private static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			// Changes the same NetworkInfo objects that the app's connectivity checks read.
			shadowOf(network).setConnectionStatus(connected);
		}
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the UI thread before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the fields: id, text, id, text... */
	private static void fill(Activity activity, Object... idsAndTexts) {
		// Arguments come in pairs of an Integer id and a String; an odd count ends in an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}
}
