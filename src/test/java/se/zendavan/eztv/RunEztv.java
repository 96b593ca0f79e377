package se.zendavan.eztv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import stub.WebServer;

/**
 * The app's start outside Android, with Robolectric as its host; left out of the test run and run
 * as README says. It serves -Ddir with the stand-in, saves -Dpref.KEY=VALUE as settings, starts what
 * answers the launcher's intent (or VIEW of -Duri), taps the rows -Dtap=N,N, picks the options item
 * -Dmenu, then pauses and prints what each step shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunEztv {
	private int m_toasts = 0;

	@Test
	public void run() throws Exception {
		WebServer.start(new File(System.getProperty("dir")));
		for (String key : System.getProperties().stringPropertyNames())
			if (key.startsWith("pref."))
				AppTest.prefs(key.substring(5), System.getProperty(key));
		String uri = System.getProperty("uri");
		ActivityController<? extends Activity> controller = AppTest.start(uri == null ? AppTest.launcher() : AppTest.view(uri));
		Activity activity = controller.get();
		print(activity, "start");

		for (String row : System.getProperty("tap", "").split(",")) {
			if (!row.isEmpty()) {
				AppTest.tap((ListActivity) activity, Integer.parseInt(row));
				print(activity, "tap " + row);
			}
		}
		String menu = System.getProperty("menu");
		if (menu != null) {
			AppTest.click(activity, activity.getResources().getIdentifier(menu, "id", activity.getPackageName()));
			print(activity, "menu " + menu);
		}

		controller.pause();
		for (File marks : activity.getFilesDir().listFiles())
			System.out.println("marks " + marks.getName() + ": " + Files.readString(marks.toPath()).replace('\n', ' '));
	}

	private void print(Activity activity, String step) {
		System.out.println("== " + step + ": " + activity.getTitle() + (activity.isFinishing() ? " (finished)" : ""));
		if (activity instanceof ListActivity && ((ListActivity) activity).getListAdapter() != null)
			for (String row : AppTest.rows((ListActivity) activity))
				System.out.println(row);
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; m_toasts < toasts.size(); m_toasts++)
			System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(m_toasts)), "text"));
		for (String started; (started = AppTest.started(activity)) != null; )
			System.out.println("started: " + started);
	}
}
