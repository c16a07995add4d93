package com.jaltevo.twitchcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void save(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		new DBTools(RuntimeEnvironment.getApplication()).insertStream(map);
	}

	static String row(MainActivity activity, int index, int id) {
		TableLayout table = (TableLayout) activity.findViewById(R.id.tableLayoutMain);
		RelativeLayout row = (RelativeLayout) ((TableRow) table.getChildAt(index)).getVirtualChildAt(0);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsButtonsAndOneRowPerSavedStream() {
		save("alpha");
		save("beta");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.getSupportActionBar());
		assertNotNull(activity.findViewById(R.id.imageViewAddStream));
		assertNotNull(activity.findViewById(R.id.imageViewReload));
		assertEquals(2, ((TableLayout) activity.findViewById(R.id.tableLayoutMain)).getChildCount());
		assertEquals("alpha", row(activity, 0, R.id.textViewName));
		assertEquals("beta", row(activity, 1, R.id.textViewName));
		assertEquals("Try refresh", row(activity, 1, R.id.textViewTime));
	}
}
