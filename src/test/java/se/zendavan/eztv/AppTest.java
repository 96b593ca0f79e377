package se.zendavan.eztv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.WebServer;

/**
 * Starts the app as Android does, against the stand-in in stubs/ serving the test feeds; posts go
 * to the folder GOT. RunEztv uses the static helpers too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File FEEDS = new File("target/test-classes/stub");
	static final File GOT = new File(FEEDS, "got");
	static final String POST = "http://127.0.0.1/got/";

	@Before
	public void serve() throws Exception {
		WebServer.start(FEEDS);
		delete(GOT);
		GOT.mkdirs();
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Saves settings as Preferences would: "true" and "false" as check boxes, others as text. */
	static void prefs(String... keyValues) {
		SharedPreferences.Editor editor =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			String value = keyValues[i + 1];
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(keyValues[i], Boolean.parseBoolean(value));
			else
				editor.putString(keyValues[i], value);
		}
		editor.commit();
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	static Intent view(String uri) {
		Uri data = Uri.parse(uri);
		return new Intent(Intent.ACTION_VIEW).setDataAndType(data,
				"magnet".equals(data.getScheme()) ? null : "application/x-bittorrent");
	}

	/** Resolves the intent through the manifest, starts the activity that answers and waits for its tasks. */
	static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's rows: "# " marks a date row, "* " a fetched row and "- " any other. */
	static List<String> rows(ListActivity activity) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TorrentItem ti = (TorrentItem) adapter.getItem(i);
			rows.add((ti.isLabelOnly() ? "# " : ti.isFetched() ? "* " : "- ") + ti);
		}
		return rows;
	}

	/** The class of the next activity that the activity started, or null. */
	static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	static void click(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	static void tap(ListActivity activity, int row) {
		activity.getListView().performItemClick(null, row, row);
		idle();
	}
}
