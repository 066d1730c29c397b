package my.lan.zooty.upwithphp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): Android's part under Robolectric. With no properties it opens
 * the app as the launcher does and prints its main screen. With -Durl=... (stored as the settings
 * screen stores it) and -Dfile=PATH or -Dtext=..., it also does a sharing app's part: starts the
 * app with ACTION_SEND, waits for the upload and prints the toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws InterruptedException {
		// Turns off CloseGuard's reports of unclosed resources so they stay out of the printed
		// output.
		dalvik.system.CloseGuard.setEnabled(false);
		// Robolectric's clock starts at 1970; a device's shows the real time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		String url = System.getProperty("url");
		if (url != null) {
			// Written with commit() before the activity is built, so it reads the URL as it
			// starts.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, url).commit();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("file") != null) {
			intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(System.getProperty("file")).getAbsoluteFile()));
		} else if (System.getProperty("text") != null) {
			intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));
		}
		UpWithPhpActivity act = Robolectric.buildActivity(UpWithPhpActivity.class, intent).setup().get();
		// A non-null upload thread means the activity took a share. Join it, then idle the main
		// looper so the toasts the thread posted are shown before they are printed.
		if (act.uploadThread != null) {
			act.uploadThread.join();
			shadowOf(Looper.getMainLooper()).idle();
			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
			}
			System.out.println("Upload thread done; activity finished: " + act.isFinishing());
			return;
		}
		// With no share, print the main screen's header and profile list instead.
		System.out.println(((TextView) act.findViewById(R.id.msg_area)).getText());
		ListView list = (ListView) act.findViewById(R.id.profile_list);
		System.out.println("Profiles:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  [" + list.getItemAtPosition(i) + "]");
		}
	}
}
