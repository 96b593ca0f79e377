package se.zendavan.eztv;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;

import java.util.Arrays;

import org.junit.Test;

public class FeedTest extends AppTest {
	@Test
	public void launcherListsTheRssFeedUnderItsDates() throws Exception {
		ListActivity eztv = (ListActivity) start(launcher()).get();

		assertEquals(eztv.getString(R.string.app_name) + " " + eztv.getString(R.string.hdr_feed), eztv.getTitle());
		assertEquals(Arrays.asList("# 2016-03-06", "- Show One S01E02", "- Other Show S02E01",
				"# 2016-03-05", "- Show One S01E01"), rows(eztv));
	}
}
