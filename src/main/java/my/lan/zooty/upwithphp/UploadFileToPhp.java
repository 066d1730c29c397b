/*
 * Sends one file or piece of text to a server as a multipart/form-data POST and reports progress
 * to UpWithPhpActivity. The constructor runs on the caller's thread and picks the source: a real
 * file path behind the content URI, else a stream from the content resolver, else the given text.
 * It sets initOK if one of these was found. run is meant for a background thread: it writes the
 * multipart body, reads and logs the response, and then posts doUploadComplete whether or not
 * anything was sent. Errors at either stage become toasts posted to the UI thread.
 */
package my.lan.zooty.upwithphp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.IllegalFormatException;

public class UploadFileToPhp implements Runnable {

	URL connectURL;
	Uri contentUri;
	UpWithPhpActivity myAct;
	String fileName;
	String responseString;
	String Tag = "UploadFileToPhp";
	InputStream ins = null;
	/**
	 * Size in bytes when known from a file or text. 0 means unknown, which gives a spinner instead
	 * of a progress bar.
	 */
	long knownFileSize = 0;
	byte[] contentBytes = null;
	String genFileSuffix = "dat";
	ContentResolver cr;
	String formData;
	/**
	 * Name sent to the server, taken from the file, from the URI's last path segment, or from a
	 * generated timestamp.
	 */
	String myname;
	boolean downcase;
	/**
	 * True only once a stream or text bytes exist; otherwise run sends nothing.
	 */
	boolean initOK = false;
	final int bufferSize = 4096;

	UploadFileToPhp(UpWithPhpActivity myAct, String urlString, boolean downcase, Uri contentUri, String contentText, String formData) {
		Log.i(Tag, "In UploadFileToPhp constructor, uri: " + contentUri);
		this.myAct = myAct;
		this.formData = formData;
		cr = this.myAct.getContentResolver();
		try {
			connectURL = new URL(urlString);
		} catch(Exception ex) {
			String msg = myAct.getResources().getString(R.string.msg_bad_upload_url) + "\"" + urlString + "\"";
			ToastInUi(msg);
			// Leaves initOK false, so run skips the upload and just closes the activity.
			return;
		}
		this.contentUri = contentUri;
		this.downcase = downcase;

		if (this.contentUri != null) {
			fileName = parseUriToFilename(this.contentUri);
			if (fileName != null) {
				Log.i(Tag, "file name found: " + fileName);
				File myfile = new File(fileName);
				if (myfile.exists()) {
					// Knowing the size lets run compute a determinate progress bar.
					knownFileSize = myfile.length();
					Log.i(Tag, "file size is " + knownFileSize);
				}
				else {
					String msg = myAct.getResources().getString(R.string.msg_no_file) + "\"" + fileName + "\"";
					ToastInUi(msg);
					fileName = null;
				}
			}

			if (fileName == null) {
				try {
					Log.i(Tag, "No file, trying open via content resolver");
					String uriPath = this.contentUri.getPath();
					// A file: URI that points into the app's own data directory is refused here,
					// as parseUriToFilename refuses such paths, and ends in the can't-open toast.
					if ("file".equalsIgnoreCase(this.contentUri.getScheme())
							&& uriPath != null && isInAppDataDir(uriPath)) {
						throw new FileNotFoundException(uriPath);
					}
					ins = cr.openInputStream(this.contentUri);
					// Content opened this way has no known size, so knownFileSize stays 0 and
					// progress shows a spinner.
					myname = this.contentUri.getLastPathSegment();
					if (downcase && myname != null) {
						myname = myname.toLowerCase();
					}
				}
				catch (FileNotFoundException e)
				{
					String msg = myAct.getResources().getString(R.string.msg_no_open) + "\"" + this.contentUri + "\"";
					ToastInUi(msg);
					ins = null;
					e.printStackTrace();
				}
			}
			else {
				File myfile = new File(fileName);
				myname = myfile.getName();
				if (downcase) {
					myname = myname.toLowerCase();
				}
				try {
					ins = new FileInputStream(fileName);
				} catch (FileNotFoundException e) {
					String msg = myAct.getResources().getString(R.string.msg_no_file)+ "\"" + fileName + "\"";
					ToastInUi(msg);
					ins = null;
					e.printStackTrace();
				}
			}
		}
		// Text is used only if no stream was opened. getBytes uses the platform default charset.
		if (ins == null && contentText != null) {
			contentBytes = contentText.getBytes();
			knownFileSize = contentBytes.length;
			genFileSuffix = "txt";
		}
		if (myname == null) {
			Log.i(Tag, "Generating filename");
			Time now = new Time();
			now.setToNow();
			// For example, this gives 'UpWithPhp-' followed by the local date and time fields,
			// ending in '.txt' for text, or '.dat' when a stream was opened without a last path
			// segment.
			myname = now.format("UpWithPhp-%Y-%m-%d-%H-%M-%S.") + genFileSuffix;
		}
		initOK = ((ins != null) || contentBytes != null);
	}

    public void run() {
		Log.i(Tag, "In UploadFileToPhp run()");
    	String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	String boundary = "*****14cac5ad-6280-4a5c-b012-bdfcc73883ac*****";

    	if (initOK) {
			HttpURLConnection conn = null;
    		try {
				Log.e(Tag, "Starting to upload file");

				conn = (HttpURLConnection) connectURL.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				// A chunk length of 0 selects the default chunk size, so the body is streamed
				// without knowing its length in advance.
				conn.setChunkedStreamingMode(0);

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				// The body has one part: opening boundary, the part headers, a blank line, the
				// data, then CRLF and the closing boundary with a trailing '--'.
				dos.writeBytes(twoHyphens + boundary + lineEnd);

				Log.i(Tag, "formData is " + formData);
				// formData is a format string whose first %s receives the file name. A stray
				// format specifier in the stored preference is reported as a failed upload.
				String hdr = String.format(formData, myname);
				Log.i(Tag, "formatted header is " + hdr);
				dos.writeBytes("Content-Disposition: form-data; " + hdr + lineEnd);
				dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
				dos.writeBytes(lineEnd);
				Log.e(Tag, "Headers are written");

				int bufferPerUpdate = 0;
				int totalUpdates = 0;
				if (knownFileSize > 0) {
					// Aims for about 10000 progress steps. For a 40 MB file: 40000000/10000 =
					// 4000 bytes, /4096 ≈ 0.98, rounds to 1 buffer per update; totalUpdates ≈
					// 40000000/4096 ≈ 9766. Small files are clamped to 1 buffer per update.
					bufferPerUpdate = (int) (((double) knownFileSize / 10000) / bufferSize + 0.5);
					if (bufferPerUpdate <= 0) {
						bufferPerUpdate = 1;
					}
					// For a 100000-byte file: 100000/10000/4096 + 0.5 rounds down to 0 and is
					// clamped to 1, then totalUpdates = 100000/4096 + 0.5, which gives 24.
					totalUpdates = (int) ((double) knownFileSize / (bufferPerUpdate * bufferSize) + 0.5);
				}
				final int tot = totalUpdates;

				// The dialog is created on the UI thread. tot is a final copy so that the runnable
				// can capture it.
				myAct.runOnUiThread(new Runnable() {
					public void run() {
						myAct.doUploadStart(tot, myname);
					}
				});
				Log.e(Tag, "Progress dialog started.");

				if (ins != null) {
					byte[] buffer = new byte[bufferSize];
					int bufferCount = 0;

					// read file and write it into form...
					// case: upload file, up to the end of the stream, since available() may be 0
					// for a pipe before the end
					while (true) {

						int wanted = bufferSize;
						int available = ins.available();

						// Asks for at most one buffer, or less when fewer bytes are reported
						// available. When 0 bytes are available it still asks for a full buffer,
						// and read blocks until data arrives or the stream ends.
						if (available > 0 && available < wanted) {
							wanted = available;
						}
						// Checking before each read lets the dialog's Cancel button stop the
						// upload between buffers. interrupted() also clears the flag.
						if (Thread.interrupted()) {
							Log.i(Tag, "Noticed thread interrupted.");
							throw new InterruptedException();
						}
						wanted = ins.read(buffer, 0, wanted);
						if (wanted < 0) {
							break;
						}
						dos.write(buffer, 0, wanted);
						if (bufferPerUpdate > 0) {
							bufferCount += 1;
							// Progress advances once per bufferPerUpdate reads, so it is counted
							// by reads rather than by bytes.
							if (bufferCount == bufferPerUpdate) {
								bufferCount = 0;
								myAct.runOnUiThread(new Runnable() {
									public void run() {
										myAct.doUpdateProgress();
									}
								});
							}
						}
					}
				} else if (contentBytes != null) {
					// case: upload text
					dos.write(contentBytes, 0, contentBytes.length);
				}

				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				Log.e(Tag, "File is written");
				dos.flush();
				dos.close();

				// Reading the response completes the exchange. An HTTP error status makes
				// getInputStream throw an IOException, which becomes a toast below.
				InputStream is = conn.getInputStream();
				int ch;
				StringBuffer b = new StringBuffer();
				while ((ch = is.read()) != -1) {
					b.append((char) ch);
				}
				String s = b.toString();
				Log.i("Response", s);
			}

			catch (MalformedURLException ex) {
				 String msg = myAct.getResources().getString(R.string.msg_bad_upload_url) + "\"" + ex.getMessage() + "\"";
				ToastInUi(msg);
				Log.e(Tag, "error: " + ex.getMessage(), ex);
			}

			catch (IOException | IllegalFormatException ioe) {
				String msg = myAct.getResources().getString(R.string.msg_io_err) + "\"" + ioe.getMessage() + "\"";
				ToastInUi(msg);
				Log.e(Tag, "error: " + ioe.getMessage(), ioe);
			}

			catch (InterruptedException intex) {
				String msg = myAct.getResources().getString(R.string.msg_interrupted);
				ToastInUi(msg);
				Log.e(Tag, "interrupted: " + intex.getMessage(), intex);
			}

			// The connection, with its streams, and the file or content stream are released
			// whether the upload succeeded or not.
			finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (ins != null) {
					try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Posted in every case, including when initOK was false, so the activity always finishes
		// after run.
		myAct.runOnUiThread(new Runnable() {
			public void run() {
				myAct.doUploadComplete();
			}
		});
	}

	/**
	 * Tries the MediaStore DATA column first, then falls back to the URI path of a file: URI, or of
	 * another URI where that path is a file. Returns null for paths inside the app's data directory.
	 */
	public String parseUriToFilename(Uri uri) {
		String filePath = null;
		String uriPath = uri.getPath();
		String[] projection = {MediaStore.MediaColumns.DATA};

		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		Cursor cursor = myAct.managedQuery(uri, projection, null, null, null);

		if(cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// Providers without a DATA column return -1 here and fall through to the URI path.
			if (column_index >= 0 && cursor.moveToFirst()) {
				filePath = cursor.getString(column_index);
			}
		}

		if (filePath == null) {
			if (uriPath != null
					&& ("file".equalsIgnoreCase(uri.getScheme()) || new File(uriPath).exists())) {
				filePath = uriPath;
			}
			else {
				filePath = null;
			}
		}
		// Whichever source supplied the path, a path inside the app's data directory is dropped.
		if (filePath != null && isInAppDataDir(filePath)) {
			filePath = null;
		}
		return(filePath);
	}

	/**
	 * Canonical paths resolve '..' and symlinks before the comparison, and the separator suffix
	 * keeps a sibling such as dataDir + '2' from matching. If either path can't be resolved, it is
	 * treated as inside the directory, so callers reject it.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			String dataDir = new File(myAct.getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Usable from the constructor on the UI thread and from run on the worker thread, since the
	 * toast is always posted to the UI thread.
	 */
	void ToastInUi(final String msg) {
		myAct.runOnUiThread(new Runnable() {
			public void run() {
				myAct.doToast(msg);
			}
		});
	}
}
