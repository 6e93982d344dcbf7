/*
 * Checks how Messages picks a text: the launching intent's extra with the same key, else the
 * activity's getDefaultMessages, else null or the key itself depending on strict mode. Texts is a
 * minimal DdcActivity with one default, and open launches it with a given intent and returns its
 * Messages. Other tests go through real screens: the mail composer launched by the MailComposer
 * plugin, and CaptureMedia in legacy mode, where an optional text that is empty or absent hides
 * its view.
 */
package com.jalrilia.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrilia.mobile.DdcActivity;
import com.jalrilia.mobile.camera.CameraDevice;
import com.jalrilia.mobile.camera.CaptureMedia;
import com.jalrilia.mobile.mail.ComposeMail;

import ford.direct.mobile.Page;
import ford.direct.mobile.R;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Texts of the project's activities: the launching intent's text, else the activity's default.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/** An activity with one default text, as ComposeMail has many. */
	public static class Texts extends DdcActivity {
		@Override
		protected Map<String, String> getDefaultMessages() {
			return Collections.singletonMap("limit", "Limit of {0} MB");
		}

		/**
		 * Exposes the protected getMessages to the tests in this class.
		 */
		Messages messages() {
			return getMessages();
		}
	}

	private static Messages open(final Intent intent) {
		return Robolectric.buildActivity(Texts.class, intent).setup().get().messages();
	}

	private static String text(final android.app.Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void composerShowsThePageTextsAndTheDefaultsWhereThePageGaveNone() throws Exception {
		final Page page = Page.open();
		// The page gives only the to label, so every other text must fall back to a default.
		page.exec("MailComposer", "show", "[{\"toLabel\": \"Para\", \"to\": \"a@b.com\"}]");
		final Intent request = shadowOf(page.activity).getNextStartedActivityForResult().intent;
		// Texts the page left out travel as empty extras, not as absent ones.
		assertEquals("", request.getStringExtra(ComposeMail.EXTRA_I18N_SUBJECT));

		final ComposeMail composer = Robolectric.buildActivity(ComposeMail.class, request).setup().get();

		assertEquals("Para", text(composer, R.id.to_label));
		// The empty subject text counts as none, so the default shows.
		assertEquals("Subject", text(composer, R.id.subject_label));
	}

	@Test
	public void parametersFillTheIntentTextOrTheDefault() {
		final Intent intent = new Intent().putExtra("limit", "Max {0} MB ({1})");
		// {0} and {1} are filled by position from the array.
		assertEquals("Max 5 MB (short)", open(intent).getMessageWithParameters("limit", new String[] { "5", "short" }));
		// An empty intent text falls back to the default, which is then filled in the same way.
		assertEquals("Limit of 5 MB", open(new Intent().putExtra("limit", "")).getMessageWithParameters("limit", new String[] { "5" }));
	}

	@Test
	public void aKeyWithoutTextIsNullInStrictModeAndTheKeyOtherwise() {
		// With strict mode left unset, a key with neither an intent text nor a default gives null.
		assertNull(open(new Intent()).getMessage("missing"));
		assertNull(open(new Intent()).getMessageWithParameters("missing", new String[] { "5" }));
		final Intent lenient = new Intent().putExtra(DdcActivity.EXTRA_I18N_STRICT_MODE, false);
		assertEquals("missing", open(lenient).getMessage("missing"));
	}

	@Test
	public void setTextKeepsTheViewsOwnTextWhenARequiredKeyHasNone() {
		final TextView view = new TextView(RuntimeEnvironment.getApplication());
		view.setText("Layout");

		open(new Intent()).setText(view, "missing");

		assertEquals("Layout", view.getText().toString());
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void legacyCameraShowsItsOptionalTextsOnlyWhenGiven() {
		CameraDevice.install();
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureMedia.class)
			.putExtra(CaptureMedia.EXTRA_LEGACY_CAMERA_MODE, true).putExtra(CaptureMedia.EXTRA_I18N_TITLE, "Front")
			.putExtra(CaptureMedia.EXTRA_I18N_OVERLAY_TEXT, "").putExtra(CaptureMedia.EXTRA_I18N_ACCEPT_PICTURE, "Use");

		final CaptureMedia camera = Robolectric.buildActivity(CaptureMedia.class, intent).setup().get();

		assertEquals("Front", text(camera, R.id.title));
		// The overlay text, given as empty, is hidden just like the label, which was not given at
		// all.
		assertEquals(View.GONE, camera.findViewById(R.id.overlay_text).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.label).getVisibility());
		assertEquals("Use", text(camera, R.id.accept_picture));
	}

	@Test
	public void staticMessageTakesTheActivityIntentTextElseTheStringResource() {
		final Texts activity = Robolectric.buildActivity(Texts.class, new Intent().putExtra("more", "{0} others")).setup().get();
		// The key is in the activity's intent, so its text wins over the string resource.
		assertEquals("3 others", Messages.getMessageWithParameters(activity, "more", R.string.message_summary, 3));
		// There is no intent text for this key, so the resource's text is formatted with 3.
		assertEquals("+3 more", Messages.getMessageWithParameters(activity, "other", R.string.message_summary, 3));
		// The application is not an activity and has no launching intent, so only the resource
		// remains.
		assertEquals("+3 more", Messages.getMessageWithParameters(RuntimeEnvironment.getApplication(), "more", R.string.message_summary, 3));
	}
}
