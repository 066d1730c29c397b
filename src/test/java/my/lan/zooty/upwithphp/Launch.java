package my.lan.zooty.upwithphp;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): Android's part under Robolectric. Opens the app as the launcher
 * does and prints its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		dalvik.system.CloseGuard.setEnabled(false);
		UpWithPhpActivity act = Robolectric.buildActivity(UpWithPhpActivity.class).setup().get();
		System.out.println(((TextView) act.findViewById(R.id.msg_area)).getText());
		ListView list = (ListView) act.findViewById(R.id.profile_list);
		System.out.println("Profiles:");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  [" + list.getItemAtPosition(i) + "]");
		}
	}
}
