/*
 * Each test shares a file, text or content URI through an ACTION_SEND intent and lets the activity
 * upload it to a local HTTP server. It then checks the multipart bodies the server received, the
 * toasts shown and the progress dialog. Bodies are decoded as ISO-8859-1 so that each byte maps to
 * one char, which lets binary content be compared as strings. Tests wait on the activity's upload
 * thread and then idle the main looper, so that toasts and finishing sent back to the main thread
 * have happened before the asserts.
 */
package my.lan.zooty.upwithphp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Uploads, cancels and error reports: shares reach UpWithPhpActivity as Android hands them on, and go to a test server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String url;
	/**
	 * Server threads append to this list while the test thread reads it, so it is synchronized.
	 */
	final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * With a count of 0, await returns at once, so requests pass straight through; the cancel test
	 * swaps in a count of 1 to stall the handler.
	 */
	CountDownLatch hold = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, and the URL below is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up.php", exchange -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				return;
			}
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// Daemon threads keep a handler that is still stalled from holding the JVM open after the
		// tests.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up.php";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Stores the URL the way the settings screen does, then starts the activity the way a sharing
	 * app would; a String value goes in as a text extra and anything else as a Parcelable such as
	 * a Uri.
	 */
	UpWithPhpActivity start(String uploadUrl, String extra, Object value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, uploadUrl).commit();
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (value instanceof String) {
			intent.putExtra(extra, (String) value);
		} else {
			intent.putExtra(extra, (Parcelable) value);
		}
		return Robolectric.buildActivity(UpWithPhpActivity.class, intent).setup().get();
	}

	/** Shares as another app does and waits until the upload is over. */
	UpWithPhpActivity share(String uploadUrl, String extra, Object value) throws InterruptedException {
		UpWithPhpActivity act = start(uploadUrl, extra, value);
		// The join has a time limit so that a hung upload fails the test instead of blocking it;
		// the activity must finish after every upload, including failed ones.
		act.uploadThread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
		return act;
	}

	/**
	 * Joins each toast's text with a newline after it, so an empty result means no toast was
	 * shown.
	 */
	static String toasts() {
		StringBuilder all = new StringBuilder();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			all.append(ReflectionHelpers.getField(shadowOf(toast), "text").toString()).append('\n');
		}
		return all.toString();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Returns the one part's Content-Disposition parameters and its body. */
	static String[] part(String body) {
		// 32 is the length of "Content-Disposition: form-data; ", so the header index lands on the
		// first parameter.
		int header = body.indexOf("Content-Disposition: form-data; ") + 32;
		int start = body.indexOf("\r\n\r\n") + 4;
		int end = body.lastIndexOf("\r\n--*****");
		// The first and last "\r\n--*****" must be the same one: the closing boundary, so the
		// content holds no boundary line.
		assertEquals(body.indexOf("\r\n--*****"), end);
		return new String[] {body.substring(header, body.indexOf("\r\n", header)), body.substring(start, end)};
	}

	ProgressDialog lastProgress() {
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void sharedFileIsPostedWithItsNameLowerCasedOrKeptAndABar() throws Exception {
		File file = tmp.newFile("My Photo.JPG");
		// Bytes 0 to 9999 cast to byte go through every byte value, and ISO-8859-1 keeps each one
		// as a single char.
		byte[] bytes = new byte[10000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(file.toPath(), bytes);
		share(url, Intent.EXTRA_STREAM, Uri.fromFile(file));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(UpWithPhpActivity.PREF_DOWNCASE_FILE_NAME_KEY, false).commit();
		share(url, Intent.EXTRA_STREAM, Uri.fromFile(file));

		assertEquals("", toasts());
		assertEquals(2, bodies.size());
		assertEquals("name=\"uploadedfile\"; filename=\"my photo.jpg\"", part(bodies.get(0))[0]);
		assertEquals(new String(bytes, ISO_8859_1), part(bodies.get(0))[1]);
		assertEquals("name=\"uploadedfile\"; filename=\"My Photo.JPG\"", part(bodies.get(1))[0]);
		assertFalse(lastProgress().isIndeterminate());
		// The bar counts groups of buffers rather than bytes, so this 10000-byte file gives a
		// maximum of 2.
		assertEquals(2, lastProgress().getMax());
	}

	@Test
	public void sharedTextIsPostedUnderAGeneratedName() throws Exception {
		share(url, Intent.EXTRA_TEXT, "Hello,\nPHP");
		assertEquals("", toasts());
		String[] part = part(bodies.get(0));
		// The generated name is "UpWithPhp-", then 19 digits or dashes, then ".txt".
		assertTrue(part[0], part[0].matches("name=\"uploadedfile\"; filename=\"UpWithPhp-[-0-9]{19}\\.txt\""));
		assertEquals("Hello,\nPHP", part[1]);
	}

	@Test
	public void contentOfUnknownSizeIsPostedUnderItsLastSegmentWithASpinner() throws Exception {
		// A content URI with no known size must give an indeterminate spinner, and its name comes
		// from the last path segment, lower-cased.
		Uri uri = Uri.parse("content://my.docs/files/Report.PDF");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream("%PDF".getBytes(ISO_8859_1)));
		share(url, Intent.EXTRA_STREAM, uri);
		assertEquals("name=\"uploadedfile\"; filename=\"report.pdf\"", part(bodies.get(0))[0]);
		assertEquals("%PDF", part(bodies.get(0))[1]);
		assertTrue(lastProgress().isIndeterminate());

		// A provider with no DATA column for the file, handing it on through a pipe.
		Robolectric.setupContentProvider(NoDataColumn.class, "my.pipes");
		Pipe pipe = Pipe.open();
		pipe.sink().write(ByteBuffer.wrap("%PDF".getBytes(ISO_8859_1)));
		pipe.sink().close();
		uri = Uri.parse("content://my.pipes/Report.PDF");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, Channels.newInputStream(pipe.source()));
		share(url, Intent.EXTRA_STREAM, uri);
		assertEquals("%PDF", part(bodies.get(1))[1]);
	}

	/** Answers as a file provider does when asked for a column it doesn't have: one row, no columns. */
	public static class NoDataColumn extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[0]);
			cursor.addRow(new Object[0]);
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void errorsAreToastedAndTheActivityStillFinishes() throws Exception {
		share("", Intent.EXTRA_TEXT, "text");
		// An empty upload URL gives the bad-URL message followed by the URL in quotes.
		assertTrue(toasts(), toasts().startsWith(text(R.string.msg_bad_upload_url) + "\"\""));

		ShadowToast.reset();
		share(url, Intent.EXTRA_STREAM, Uri.fromFile(new File(tmp.getRoot(), "missing.txt")));
		assertTrue(toasts(), toasts().startsWith(text(R.string.msg_no_file)));

		ShadowToast.reset();
		// A file in the app's own data directory must be refused; the body count of 0 below shows
		// that none of the first three shares reached the server.
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "secret.txt");
		Files.write(own.toPath(), "secret".getBytes(ISO_8859_1));
		share(url, Intent.EXTRA_STREAM, Uri.fromFile(own));
		assertTrue(toasts(), toasts().startsWith(text(R.string.msg_no_open)));
		assertEquals(0, bodies.size());

		ShadowToast.reset();
		int closedPort;
		// Binding port 0 and then closing the socket gives a port that nothing listens on, so the
		// connection fails with the I/O error message.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		share("http://127.0.0.1:" + closedPort + "/up.php", Intent.EXTRA_TEXT, "text");
		assertTrue(toasts(), toasts().startsWith(text(R.string.msg_io_err)));

		ShadowToast.reset();
		// A form-data line with a stray "%" after the %s must also end with the I/O error message.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(UpWithPhpActivity.PREF_FORM_DATA_KEY, "name=\"uploadedfile\"; filename=\"%s\"; size=\"100%\"").commit();
		share(url, Intent.EXTRA_TEXT, "text");
		assertTrue(toasts(), toasts().startsWith(text(R.string.msg_io_err)));
	}

	@Test
	public void cancelInterruptsTheUpload() throws Exception {
		// The server stalls until countDown, and the 64 MiB file (64 << 20 bytes) keeps the upload
		// running while the test presses Cancel.
		hold = new CountDownLatch(1);
		File big = tmp.newFile("big.bin");
		Files.write(big.toPath(), new byte[64 << 20]);
		UpWithPhpActivity act = start(url, Intent.EXTRA_STREAM, Uri.fromFile(big));
		// Polls for up to 2000 × 10 ms until the progress dialog exists, idling the main looper so
		// that its creation can run.
		for (int i = 0; i < 2000 && act.pd == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		act.pd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The server is released only after the cancel, so the only toast expected is the
		// interrupted message.
		hold.countDown();
		act.uploadThread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.msg_interrupted) + "\n", toasts());
		assertTrue(act.isFinishing());
	}
}
