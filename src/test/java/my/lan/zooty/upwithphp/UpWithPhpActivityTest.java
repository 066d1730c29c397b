/*
 * Drives the main activity and the settings screen under Robolectric and checks what the main
 * screen's header and profile list show. Settings are written either through the settings screen's
 * preference widgets or straight into the default shared preferences. After a change the main
 * activity is paused and resumed so that it reads them again. The profile test depends on its
 * order of steps: "home" is stored before the first start, and "work" is stored before the resume.
 */
package my.lan.zooty.upwithphp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpWithPhpActivityTest {

	/**
	 * This is the store that both screens use, so a test can set or check values here without
	 * going through any UI.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The header is checked by prefix, so the lines after the ones under test do not affect the
	 * result.
	 */
	static String header(UpWithPhpActivity act) {
		return ((TextView) act.findViewById(R.id.msg_area)).getText().toString();
	}

	@Test
	public void mainScreenShowsProfileHostCaseAndFooter() {
		// Starts with empty preferences, so the expected header shows the default profile, no host
		// and lower-casing switched on.
		UpWithPhpActivity act = Robolectric.buildActivity(UpWithPhpActivity.class).setup().get();
		String msg = header(act);
		assertTrue(msg, msg.startsWith("Profile: Default\nUpload to: (no host set: press Configure)\n"
				+ "File names are lower-cased\n\nShare a file"));
	}

	@Test
	public void settingsAreReadBackByTheMainScreen() {
		ActivityController<UpWithPhpActivity> main = Robolectric.buildActivity(UpWithPhpActivity.class).setup();
		// The Configure button must start the settings activity, and the intent it started is
		// reused to build that activity.
		main.get().findViewById(R.id.config_button).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(UpWithPhpPrefsActivity.class.getName(), started.getComponent().getClassName());

		UpWithPhpPrefsActivity settings = Robolectric.buildActivity(UpWithPhpPrefsActivity.class, started).setup().get();
		((EditTextPreference) settings.findPreference(UpWithPhpActivity.PREF_PROFILE_NAME_KEY)).setText("home");
		((EditTextPreference) settings.findPreference(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY)).setText("http://h/up.php");
		((CheckBoxPreference) settings.findPreference(UpWithPhpActivity.PREF_DOWNCASE_FILE_NAME_KEY)).setChecked(false);
		// Only the three edited preferences change; the form-data line keeps its default, with %s
		// where the file name goes.
		assertEquals("name=\"uploadedfile\"; filename=\"%s\"",
				prefs().getString(UpWithPhpActivity.PREF_FORM_DATA_KEY, null));

		// Pausing and then resuming makes the main screen build its header again from the edited
		// preferences.
		main.pause().resume();
		assertTrue(header(main.get()), header(main.get()).startsWith(
				"Profile: home\nUpload to: http://h/up.php\nFile names keep their case\n"));
	}

	@Test
	public void profilesAreSavedLoadedAndDeletedButNotTheCurrentOne() {
		prefs().edit().putString(UpWithPhpActivity.PREF_PROFILE_NAME_KEY, "home")
				.putString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, "http://h/up.php").commit();
		ActivityController<UpWithPhpActivity> main = Robolectric.buildActivity(UpWithPhpActivity.class).setup();
		prefs().edit().putString(UpWithPhpActivity.PREF_PROFILE_NAME_KEY, "work")
				.putString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, "http://w/up.php").commit();
		// The count of 2 below depends on the activity listing "home" from its first start and
		// "work" after this resume.
		main.pause().resume();
		UpWithPhpActivity act = main.get();
		ListView list = (ListView) act.findViewById(R.id.profile_list);
		assertEquals(2, list.getCount());

		// Tapping row 0 loads "home" back into the current settings, which the preference and
		// header checks confirm.
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("http://h/up.php", prefs().getString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, null));
		assertTrue(header(act).startsWith("Profile: home\nUpload to: http://h/up.php\n"));

		list = (ListView) act.findViewById(R.id.profile_list);
		// Row 0 is now the current profile, so a long press must give the "Delete Error" dialog
		// instead of deleting it.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete Error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Row 1 ("work") is no longer current, so confirming deletes it; idling the main looper
		// runs pending main-thread work before the list is read again.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) act.findViewById(R.id.profile_list);
		assertEquals(1, list.getCount());
		assertEquals("home", list.getItemAtPosition(0));
		assertFalse(new Profiles(act).getAllProfiles().contains("work"));
	}

	/**
	 * Builds a new row view from the adapter to pass to the click handlers, instead of relying on
	 * the list's child views.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
