/*
 * Main screen: lists saved profiles, shows the current profile's settings, and starts an upload
 * when launched with a share intent. Tapping a profile loads it into the default preferences,
 * long-pressing asks to delete it, and the button opens the settings screen. On return, onResume
 * saves the edited preferences as a profile and redraws the list and summary. A shared stream or
 * text is sent by an UploadFileToPhp on a background thread, which calls doUploadStart,
 * doUpdateProgress, doToast and doUploadComplete through runOnUiThread; doUploadComplete then
 * closes the activity.
 */
package my.lan.zooty.upwithphp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class UpWithPhpActivity extends Activity {
	String Tag = "UpWithPhpActivity";
	/**
	 * Progress dialog of the running upload. It is null before doUploadStart and after
	 * doUploadComplete, which is why doUpdateProgress checks it.
	 */
	ProgressWithoutNumbers pd = null;
	/**
	 * Kept so that the dialog's Cancel button can interrupt the upload.
	 */
	Thread uploadThread = null;
	List<String> ProfileNames;
	ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off HTTP keep-alive for HttpURLConnection connections in this process, so each
        // upload opens a fresh connection.
        System.setProperty("http.keepAlive", "false");

        setContentView(R.layout.main);

        Profiles perm = new Profiles(this);

        ProfileNames = perm.getAllProfiles();

        ListView plist = (ListView)findViewById(R.id.profile_list);
		plist.setTextFilterEnabled(false);

        adapter = new ArrayAdapter<String>(this, R.layout.list_profiles, ProfileNames);

        plist.setAdapter(adapter);
        plist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast expects each row view to be a TextView whose text is the profile name.
				String pname = ((TextView) view).getText().toString();
				switchToProfile(pname);
			}
        });

        plist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String pname = ((TextView) view).getText().toString();
                doRemoveProfile(pname);
        		// Returning true consumes the long press, so it does not also count as a click.
        		return true;
        	}
        });

        Button configBtn = (Button)findViewById(R.id.config_button);
        configBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updatePhpPrefs();
            }
        });

        Log.i(Tag, "In onCreate");

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
			Log.i(Tag, "saw action send");
			// This loop only logs each extra's key and type, plus the value when it is a String.
			for (String key: extras.keySet()) {
				String typeName = extras.get(key).getClass().getName();
				Log.i(Tag, "intent has extra " + key + " type " + typeName);
				if (typeName.compareTo("java.lang.String") == 0) {
					String keyVal = extras.getString(key);
					Log.i(Tag, "   string value is " + keyVal);
				}
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String url = prefs.getString(PREF_UPLOAD_HOST_EDIT_KEY, "");
			String formData = prefs.getString(PREF_FORM_DATA_KEY, getResources().getString(R.string.form_data_default));

			// A stream takes priority over text when both are present. With neither, no upload
			// starts and the activity stays open.
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Log.i(Tag, "saw extra stream");
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				Log.i(Tag, "got uri: " + uri);
				boolean downcase = prefs.getBoolean(PREF_DOWNCASE_FILE_NAME_KEY, true);
				uploadThread = new Thread(new UploadFileToPhp(this, url, downcase, uri, null, formData));
				uploadThread.start();
			}
			else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				Log.i(Tag, "saw extra text");
				String textVal = extras.getString(Intent.EXTRA_TEXT);
				// Shared text has no file name to downcase; the uploader names it from the current
				// time.
				uploadThread = new Thread(new UploadFileToPhp(this, url, false, null,  textVal, formData));
				uploadThread.start();
			}
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		Log.i(Tag, "In onResume");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Profiles perm = new Profiles(this);
		// Saving before updateProfileInfo makes the list include any profile name just entered on
		// the settings screen. This runs on every resume, including the first one after onCreate.
		perm.saveProfile(prefs);
		Log.i(Tag, "In onResume, profile saved");
		updateProfileInfo(prefs);
	}

    void updatePhpPrefs() {
		Intent launchPreferencesIntent = new Intent().setClass(this, UpWithPhpPrefsActivity.class);
		startActivity(launchPreferencesIntent);
    }

	void doUploadStart(int totalUpdates, String uploadName) {
		Log.i(Tag, "calling ProgressWithoutNumbers.show");
		pd = new ProgressWithoutNumbers(this);
		pd.setMessage(uploadName);
		pd.setTitle(getResources().getString(R.string.msg_uploading));

		// Zero means the size is unknown, so a spinner is shown. Otherwise the bar counts the
		// progress steps that the uploader computed.
		if (totalUpdates == 0) {
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setIndeterminate(true);
		}
		else {
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(totalUpdates);
			pd.setProgress(0);
			pd.setIndeterminate(false);
		}
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (uploadThread != null) {
					Log.i(Tag, "calling uploadThread.interrupt()");
					// The upload thread notices the interrupt before its next read and ends with a
					// cancellation toast.
					uploadThread.interrupt();
				}
			}
		});
		pd.show();
		Log.i(Tag, "called ProgressWithoutNumbers.show");
	}

	void doUpdateProgress() {
		if (pd != null) {
			pd.incrementProgressBy(1);
		}
	}

	void doUploadComplete() {
		if (pd != null) {
			Log.i(Tag, "calling ProgressWithoutNumbers.dismiss");
			pd.dismiss();
			pd = null;
		}
		// Called after every upload attempt, whether it succeeded or not, so the activity closes
		// once the upload thread is done.
		finish();
	}

	void doToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	void switchToProfile(String profile_name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Profiles perm = new Profiles(this);

		perm.loadProfile(prefs, profile_name);

		updateProfileInfo(prefs);
	}

	void doRemoveProfile(final String profile_name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An unset name falls back to the default profile name string, which matches what
		// updateProfileInfo displays.
		String cur_profile = prefs.getString(PREF_PROFILE_NAME_KEY, getResources().getString(R.string.profile_name_default_value));

		// The profile currently loaded in the preferences cannot be deleted; this dialog only
		// informs the user.
		if (cur_profile.equals(profile_name)) {
			String msg = "Cannot delete current profile " + profile_name;
			new AlertDialog.Builder(this)
			.setTitle("Delete Error")
			.setMessage(msg)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
		else {
			String msg = "Really delete profile " + profile_name + "?";
			new AlertDialog.Builder(this)
			.setTitle("Delete Profile")
			.setMessage(msg)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// profile_name is final so that this listener can capture it. removeProfile
					// refreshes the list after the delete.
					removeProfile(profile_name);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			  .show();
		}
	}

	void removeProfile(String profile_name) {
		Profiles perm = new Profiles(this);

		perm.removeProfile(profile_name);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		updateProfileInfo(prefs);
	}

	void updateProfileInfo(SharedPreferences prefs) {

		// The list is rebuilt from a fresh query and a new adapter rather than updated in place.
		adapter.clear();
		Profiles perm = new Profiles(this);
        ProfileNames = perm.getAllProfiles();
        adapter = new ArrayAdapter<String>(this, R.layout.list_profiles, ProfileNames);

        ListView plist = (ListView)findViewById(R.id.profile_list);
        plist.setAdapter(adapter);

		// The summary reads: header and profile name, then the upload URL (or the no-host text
		// when it is empty), then the downcase or keep-case note, a blank line, and the footer.
		String url = prefs.getString(PREF_UPLOAD_HOST_EDIT_KEY, "");
		boolean downcase = prefs.getBoolean(PREF_DOWNCASE_FILE_NAME_KEY, true);
		String msg = getResources().getString(R.string.msg_header);

		msg = msg + " " + prefs.getString(PREF_PROFILE_NAME_KEY, getResources().getString(R.string.profile_name_default_value));
		msg = msg + "\n";
		if ("".equals(url)) {
			url = getResources().getString(R.string.msg_no_host);
		}
		String dc;
		if (downcase) {
			dc = getResources().getString(R.string.downcase_name_checkbox_summary);
		}
		else {
			dc = getResources().getString(R.string.msg_keep_case);
		}
		msg = msg + getResources().getString(R.string.msg_upload_to) + " " + url + "\n" + dc + "\n\n";
		msg = msg + getResources().getString(R.string.msg_footer);

		((TextView) findViewById(R.id.msg_area)).setText(msg);
	}

    /**
     * Preference keys shared by Profiles, which copies these four values, and by the upload setup
     * in onCreate.
     */
    protected final static String PREF_UPLOAD_HOST_EDIT_KEY = "upload_host_edit_key";
    protected final static String PREF_DOWNCASE_FILE_NAME_KEY = "downcase_name_checkbox_key";
    protected final static String PREF_FORM_DATA_KEY = "form_data_edit_key";
    protected final static String PREF_PROFILE_NAME_KEY = "profile_name_edit_key";
}
