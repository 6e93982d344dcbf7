/*
 * Exercises the ComposeMail activity end to end: MailComposer.show starts it for a result, the
 * test builds it from that intent, and deliverResult hands its outcome back to the plugin.
 * RecordingWebView keeps every URL the message WebView loads, in order. play rescans those URLs
 * for executeAndSendResult requests and answers each one once, through the page's android
 * interface, from the answers map. Tests fill answers before clicking, reach each dialog through
 * awaitDialog, and check the message file written, the dialogs shown and what reaches the Cordova
 * call.
 */
package com.jalrilia.mobile.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ford.direct.mobile.Page;
import ford.direct.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * ComposeMail as the page opens it through MailComposer.show. The WebView runs no script here, so
 * the test plays mail-composer.html: it reads the javascript: calls ComposeMail makes and answers
 * executeAndSendResult requests through the window.android object, as the page's script does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeMailTest.RecordingWebView.class)
public class ComposeMailTest {
	/**
	 * Group 1 is the page function to run, group 2 the request id the answer must carry back.
	 */
	private static final Pattern REQUEST = Pattern.compile("javascript:executeAndSendResult\\(\"(\\w+)\", \"(js-req-\\d+)\"\\)");
	/**
	 * Groups: 1 file name, 2 content, 3 content type, 4 encoding, 5 length.
	 */
	private static final Pattern ADD_ATTACHMENT = Pattern
			.compile("javascript:addAttachment\\(\"(.*)\", \"(.*)\", \"(.*)\", \"(.*)\", (\\d+)\\)");

	/**
	 * Keeps every URL a WebView loads, so the test sees each javascript: call in order.
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Copy-on-write, so play can iterate the list while new loads are added without
		 * ConcurrentModificationException.
		 */
		final List<String> urls = new CopyOnWriteArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(final String url) {
			urls.add(url);
			// Still calls the base shadow, so its own record of loaded URLs stays current.
			super.loadUrl(url);
		}
	}

	/* What the page answers, by function name */
	private final Map<String, String> answers = new HashMap<String, String>();
	/* Request ids answered */
	private final List<String> answered = new ArrayList<String>();
	private Page page;
	private Page.Call call;
	private ShadowActivity.IntentForResult request;
	private ComposeMail mail;
	private WebView body;

	@Before
	public void setUp() throws Exception {
		final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();

		// Reports 1 GiB (1 << 30 bytes) of free memory before the page opens.
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setMemoryInfo(memory);
		page = Page.open();
	}

	/* Calls MailComposer.show as the page does, starts the intent it built and loads the message page */
	private void show(final String options) throws Exception {
		// The option string is a JavaScript object literal; wrapping it in brackets makes it
		// Cordova's one-element argument list.
		call = page.exec("MailComposer", "show", "[" + options + "]");
		request = shadowOf(page.activity).getNextStartedActivityForResult();
		// setup takes the composer through create, start and resume with the intent the plugin
		// built.
		mail = Robolectric.buildActivity(ComposeMail.class, request.intent).setup().get();
		body = mail.findViewById(R.id.message);
		// The first load must be the wrapper page; every later URL is a javascript: call.
		assertEquals(ComposeMail.MESSAGE_WRAPPER_URL, calls().get(0));
		// Reporting progress 100 marks the page loaded, after which the composer makes its setup
		// calls such as setMessageBody.
		shadowOf(body).getWebChromeClient().onProgressChanged(body, 100);
	}

	private List<String> calls() {
		return ((RecordingWebView) Shadow.extract(body)).urls;
	}

	/* Runs the looper and answers the page's requests until done */
	private void play(final BooleanSupplier done) throws InterruptedException {
		// The object the composer registered as window.android; send(id, value) is how the page
		// hands back a result.
		final ComposeMail.JavascriptResponseCallback android = (ComposeMail.JavascriptResponseCallback) shadowOf(body)
				.getJavascriptInterface("android");
		// A 30-second cap makes a composer that never finishes fail the test instead of hanging
		// it.
		final long end = System.currentTimeMillis() + 30000;

		while (!done.getAsBoolean()) {
			assertTrue("the composer did not finish its work in time", System.currentTimeMillis() < end);
			Page.idle();
			for (final String url : calls()) {
				final Matcher matcher = REQUEST.matcher(url);

				// Each pass rescans the whole list, so answered keeps a request from being
				// answered twice; a function with no entry in answers is answered with null.
				if (matcher.matches() && !answered.contains(matcher.group(2))) {
					answered.add(matcher.group(2));
					android.send(matcher.group(2), answers.get(matcher.group(1)));
					// a collection between the answer and its reading keeps the answer
					System.gc();
				}
			}
			// Gives other threads time between looper runs.
			Thread.sleep(10);
		}
	}

	/**
	 * Only the latest dialog is checked and a dismissed one counts as not showing, which is why
	 * callers dismiss each dialog before awaiting the next.
	 */
	private static boolean isDialogShowing() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		return (dialog != null) && dialog.isShowing();
	}

	/* Clicks the view and plays the page until a dialog shows (the one before is closed), and returns it */
	private AlertDialog awaitDialog(final View click) throws InterruptedException {
		click.performClick();
		play(ComposeMailTest::isDialogShowing);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/* Picks the image from the media library through the attachments dialog */
	private void pickFromLibrary(final File image) throws InterruptedException {
		// Item 0 of the attachments dialog picks from the library, and the dialog must close once
		// it is clicked.
		shadowOf(awaitDialog(mail.findViewById(R.id.attachments))).clickOnItem(0);
		Page.idle();
		assertFalse(isDialogShowing());
		final ShadowActivity.IntentForResult library = shadowOf(mail).getNextStartedActivityForResult();

		assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
		// Answers the library request with a file URI, as a picker returning RESULT_OK does.
		shadowOf(mail).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
	}

	private File writeImage(final int width, final int height) throws Exception {
		// Always the same name in the files directory, so a later call overwrites the earlier
		// image.
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		bitmap.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(file)) {
			// JPEG at quality 90; the byte size depends on the encoder, the pixel size does not.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/* Hands the composer's result to the plugin as Cordova does and returns the plugin's answer */
	private PluginResult deliverResult() throws InterruptedException {
		// The composer must have called finish before its result is passed on.
		assertTrue(mail.isFinishing());
		shadowOf(page.activity).receiveResult(request.intent, shadowOf(mail).getResultCode(),
				shadowOf(mail).getResultIntent());
		Page.idle();
		// show's call already holds one result, as the size check of 1 in the validation test
		// shows; the composer's outcome adds the second.
		assertEquals(2, call.results.size());
		return call.results.get(1);
	}

	@Test
	public void sendWritesTheMessageAndMailComposerAnswersItsUri() throws Exception {
		show("{to: 'ben@example.com', tos: ['ann@example.com', 'ben@example.com'], cc: 'cy@example.com; di@example.com',"
				+ " subject: 'Your quote', messageBody: '<p>Hello</p>', signature: '<p>Dan</p>'}");
		// The argument is quoted as a JavaScript string, with the slash in </p> escaped.
		assertTrue(calls().contains("javascript:setMessageBody(\"<p>Hello<\\/p>\")"));
		// the page reports its load done once more: the signature is not inserted again
		shadowOf(body).getWebChromeClient().onProgressChanged(body, 100);
		// Still exactly one insertSignature after the second load report.
		assertEquals(1, Collections.frequency(calls(), "javascript:insertSignature(\"<p>Dan<\\/p>\")"));

		answers.put("getMessageBody", "<p>Hello</p><p>Dan</p>");
		answers.put("isTotalSizeOfAttachmentsWithinLimit", "true");
		answers.put("getAttachments", "[{\"name\": \"a.txt\", \"contentType\": \"text/plain\","
				+ " \"contentEncoding\": \"base64\", \"content\": \"YWJjZA==\", \"contentLength\": 8}]");

		// the message file cannot be written: the composer says so and stays open with the message
		final File cache = mail.getCacheDir();
		// Replacing the cache directory with a plain file makes writing the message fail, which
		// brings up the failure dialog.
		FileUtils.deleteDirectory(cache);
		assertTrue(cache.createNewFile());
		assertEquals("Unable to Send", shadowOf(awaitDialog(mail.findViewById(R.id.send))).getTitle());
		assertFalse(mail.isFinishing());
		// Turns the file back into a directory so the next send can write.
		assertTrue(cache.delete() && cache.mkdir());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		mail.findViewById(R.id.send).performClick();
		// This time the composer asks the page for the body, the size check and the attachments,
		// writes the message and finishes.
		play(mail::isFinishing);

		final PluginResult result = deliverResult();
		final String uri = new JSONObject(result.getMessage()).getString("uri");
		// The answer's uri is a file URI whose path holds the message as JSON.
		final JsonNode message = new ObjectMapper().readTree(new File(Uri.parse(uri).getPath()));

		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(shadowOf(mail).getResultIntent().getData().toString(), uri);
		// recipient is just the to value, even though tos lists a second address.
		assertEquals("ben@example.com", message.get("recipient").asText());
		// The semicolon-separated cc comes back joined by a comma and a space.
		assertEquals("cy@example.com, di@example.com", message.get("cc").asText());
		assertEquals("Your quote", message.get("subject").asText());
		assertEquals("<p>Hello</p><p>Dan</p>", message.get("body").asText());
		assertEquals("a.txt", message.get("attachments").get(0).get("name").asText());
		assertEquals("YWJjZA==", message.get("attachments").get(0).get("content").asText());
	}

	@Test
	public void backThenDiscardAnswersCanceled() throws Exception {
		show("{to: 'ann@example.com', subject: 'Hi', discardTitle: 'Discard?'}");

		// Back asks first, titled with discardTitle: the negative button keeps the composer open,
		// the positive one ends it.
		mail.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Discard?", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Page.idle();
		assertFalse(mail.isFinishing());

		mail.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Page.idle();

		final PluginResult result = deliverResult();

		// A discarded message reaches the page as an ERROR result with the message Canceled.
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("Canceled", result.getStrMessage());
	}

	@Test
	public void invalidToAndCcEmptyBodyAndOverLimitAttachmentShowTheirDialogsAndSendNothing() throws Exception {
		show("{to: 'ann@example.com', cc: 'not an address', subject: 'Hi', attachmentsLimit: 1000,"
				+ " invalidEmailTitle: 'Invalid address', toValidationErrorMsg: 'Check To', ccValidationErrorMsg: 'Check Cc',"
				+ " emptyBodyTitle: 'Empty', attachmentsLimitTitle: 'Too large'}");
		final View send = mail.findViewById(R.id.send);
		final TextView to = mail.findViewById(R.id.to_manual);

		// A bad To is reported before Cc is checked, with toValidationErrorMsg as the dialog
		// message.
		to.setText("ann at example");
		AlertDialog dialog = awaitDialog(send);
		assertEquals("Check To", shadowOf(dialog).getMessage());
		dialog.dismiss();
		to.setText("ann@example.com");

		dialog = awaitDialog(send);
		assertEquals("Invalid address", shadowOf(dialog).getTitle());
		assertEquals("Check Cc", shadowOf(dialog).getMessage());
		dialog.dismiss();

		((TextView) mail.findViewById(R.id.cc)).setText("cy@example.com");
		// A body holding only an empty paragraph with a line break counts as empty.
		answers.put("getMessageBody", "<p><br></p>");
		dialog = awaitDialog(send);
		assertEquals("Empty", shadowOf(dialog).getTitle());
		dialog.dismiss();

		// A picture larger than the limit once resized is refused before it reaches the page
		pickFromLibrary(writeImage(800, 600));
		// Nothing is clicked here: the refusal comes once the picked image has been processed, so
		// the page is played until the dialog shows.
		play(ComposeMailTest::isDialogShowing);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Too large", shadowOf(dialog).getTitle());
		dialog.dismiss();

		// The page reports attachments over the limit
		answers.put("getMessageBody", "<p>Hi</p>");
		answers.put("isTotalSizeOfAttachmentsWithinLimit", "false");
		dialog = awaitDialog(send);
		assertEquals("Too large", shadowOf(dialog).getTitle());

		// None of the refused attempts may have added an attachment to the page.
		for (final String url : calls()) {
			assertFalse(url, url.startsWith("javascript:addAttachment("));
		}
		assertFalse(mail.isFinishing());
		// Only show's own result is there: nothing was sent or canceled.
		assertEquals(1, call.results.size());
	}

	@Test
	public void templateFillsSubjectAndBody() throws Exception {
		show("{to: 'ann@example.com', templates: '[{\"name\": \"Welcome\", \"type\": \"template\", \"typeLabel\": \"Mine\","
				+ " \"subject\": \"Welcome aboard\", \"body\": \"<p>Glad to meet you</p>\"},"
				+ " {\"name\": \"Dan\", \"type\": \"signature\", \"typeLabel\": \"Signatures\", \"body\": \"<p>Dan</p>\"}]'}");
		final View templates = mail.findViewById(R.id.templates);

		assertEquals(View.VISIBLE, templates.getVisibility());

		// Groups are expanded: Mine (0), Welcome (1), Signatures (2), Dan (3)
		awaitDialog(templates);
		// With every group expanded, headers and rows share one run of flat positions.
		final ExpandableListView list = mail.getTemplateDialogController().getView();
		// Position 1 is the template row: it fills the subject field and inserts the body into the
		// page.
		list.performItemClick(null, 1, 0);
		assertEquals("Welcome aboard", ((TextView) mail.findViewById(R.id.subject)).getText().toString());
		assertTrue(calls().contains("javascript:insertTemplate(\"<p>Glad to meet you<\\/p>\")"));

		awaitDialog(templates);
		// Position 3 is the signature row, inserted through insertSignature rather than
		// insertTemplate.
		list.performItemClick(null, 3, 0);
		assertTrue(calls().contains("javascript:insertSignature(\"<p>Dan<\\/p>\")"));
	}

	@Test
	public void libraryImageIsResizedAndAttachedAsBase64() throws Exception {
		show("{to: 'ann@example.com', subject: 'Hi', attachmentImageMaxWidth: 640, attachmentImageMaxHeight: 480}");

		pickFromLibrary(writeImage(2048, 1536));
		// The image work can take several looper passes, so the page is played until an
		// addAttachment call appears.
		play(() -> calls().stream().anyMatch(url -> url.startsWith("javascript:addAttachment(")));

		Matcher matcher = null;
		// Keeps the last addAttachment call, the one for this image.
		for (final String url : calls()) {
			if (url.startsWith("javascript:addAttachment(")) {
				matcher = ADD_ATTACHMENT.matcher(url);
			}
		}
		assertTrue(matcher.matches());

		// Group 1 is the file's name inside the composer's workspace directory, escaped as in a
		// JavaScript string.
		final File written = new File(new File(mail.getTempDir(), ComposeMail.DIRECTORY_WORKSPACE),
				StringEscapeUtils.unescapeEcmaScript(matcher.group(1)));
		final BitmapFactory.Options bounds = new BitmapFactory.Options();

		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(written.getPath(), bounds);
		// 2048x1536 scaled by 640/2048 gives exactly 640x480, since both keep the 4:3 ratio.
		assertEquals(640, bounds.outWidth);
		assertEquals(480, bounds.outHeight);
		assertEquals("image/jpeg", StringEscapeUtils.unescapeEcmaScript(matcher.group(3)));
		assertEquals("base64", matcher.group(4));
		// The length argument counts base64 characters, not decoded bytes.
		assertEquals(matcher.group(2).length(), Integer.parseInt(matcher.group(5)));
		// The content must be the written file's bytes in base64.
		assertArrayEquals(Files.readAllBytes(written.toPath()), Base64.getDecoder().decode(matcher.group(2)));
	}
}
