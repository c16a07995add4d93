/*
 * Exercises DBTools, the stream store, inside a Robolectric application context. The single test
 * covers ids handed out on insert, lookup by id and by name, the row counts that update reports,
 * and a full wipe that makes numbering start over.
 */
package com.jaltevo.twitchcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBToolsTest {

	/**
	 * Builds the map that insertStream and updateStream take; a null streamId leaves the choice of
	 * id to the store.
	 */
	static HashMap<String, String> stream(String streamId, String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("streamId", streamId);
		map.put("name", name);
		return map;
	}

	@Test
	public void storeKeepsNamesByIdAndRestartsIdsWhenEmptied() {
		DBTools db = new DBTools(RuntimeEnvironment.getApplication());
		// An empty store reports 0 as its highest id.
		assertEquals(0, db.highestStreamId());
		db.insertStream(stream(null, "alpha"));
		db.insertStream(stream(null, "beta"));
		db.insertStream(stream(null, "gamma"));
		db.deleteStream("beta");
		// The three inserts got ids 1, 2 and 3; deleting "beta" (id 2) still leaves 3 as the
		// highest, so ids are not closed up or reused.
		assertEquals(3, db.highestStreamId());
		assertNull(db.getStreamInfo("2").get("name"));
		assertNull(db.getStreamId("beta"));
		assertEquals("3", db.getStreamId("gamma"));

		// updateStream returns the number of rows it changed: 1 for the existing id 3, and 0 for
		// id 9, which no row has.
		assertEquals(1, db.updateStream(stream("3", "delta")));
		assertEquals("delta", db.getStreamInfo("3").get("name"));
		assertEquals(0, db.updateStream(stream("9", "omega")));

		// After delete empties the store, the highest id falls back to 0 and the next insert gets
		// id 1 again.
		db.delete();
		assertEquals(0, db.highestStreamId());
		db.insertStream(stream(null, "alpha"));
		assertEquals("1", db.getStreamId("alpha"));
	}
}
