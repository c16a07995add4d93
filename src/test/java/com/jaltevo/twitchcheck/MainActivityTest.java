/*
 * Drives MainActivity under Robolectric through the same taps a user makes. Helpers seed DBTools
 * before the activity is built, find rows as TableRow children of tableLayoutMain, and act on
 * whichever AlertDialog was shown last. Refreshes run against a local HTTP server named through
 * the twitch.api system property. A paused executor runs the background task at a chosen point,
 * and the main looper is then idled so its results reach the views before any assertion. The tests
 * cover add, edit and delete checks, the status a refresh writes, connectivity, opening a live
 * stream, and recreation.
 */
package com.jaltevo.twitchcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import streamapi.StreamApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Writes only a name, so the store picks the id; rows appear only if this runs before the
	 * activity is built, as start does.
	 */
	static void save(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		new DBTools(RuntimeEnvironment.getApplication()).insertStream(map);
	}

	static TableRow tableRow(MainActivity activity, int index) {
		return (TableRow) ((TableLayout) activity.findViewById(R.id.tableLayoutMain)).getChildAt(index);
	}

	static int rows(MainActivity activity) {
		return ((TableLayout) activity.findViewById(R.id.tableLayoutMain)).getChildCount();
	}

	/**
	 * Each row's first virtual child is a RelativeLayout holding the name and time TextViews; the
	 * casts fail if the row layout differs.
	 */
	static String text(MainActivity activity, int index, int id) {
		RelativeLayout row = (RelativeLayout) tableRow(activity, index).getVirtualChildAt(0);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String name(MainActivity activity, int index) {
		return text(activity, index, R.id.textViewName);
	}

	static String status(MainActivity activity, int index) {
		return text(activity, index, R.id.textViewTime);
	}

	/**
	 * Always the newest dialog, so helpers act on the one the last tap opened; the cast fails for
	 * any other dialog type.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs the work the button handler posted, so callers can assert on rows and toasts
		// right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the open add or edit dialog with the name and presses its Create or Edit button. */
	static void enter(String name) {
		((EditText) dialog().findViewById(R.id.editTextName)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The add image opens the empty dialog that enter fills.
	 */
	static void add(MainActivity activity, String name) {
		activity.findViewById(R.id.imageViewAddStream).performClick();
		enter(name);
	}

	/** Taps reload with the stream API stand-in answering, and runs the refresh to its end. */
	static void refresh(MainActivity activity, String live, int viewers) throws IOException {
		StreamApiServer api = new StreamApiServer();
		api.setLive(live, viewers);
		// Set before the tap so the refresh sends its requests to this server's port.
		System.setProperty("twitch.api", api.baseUrl());
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTask background work waits in this executor until runAll, so it runs on the test
		// thread at a known point.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity.findViewById(R.id.imageViewReload).performClick();
		executor.runAll();
		// Delivers the results the background work posted to the main thread, which write each
		// row's status.
		shadowOf(Looper.getMainLooper()).idle();
		// The server stops only after all requests are answered, since runAll has already finished
		// them.
		api.stop();
	}

	static MainActivity start(String... names) {
		for (String name : names) {
			save(name);
		}
		// setup takes the activity through create, start and resume, so rows match the saved
		// order.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsButtonsAndOneRowPerSavedStream() {
		MainActivity activity = start("alpha", "beta");
		assertNotNull(activity.getSupportActionBar());
		assertNotNull(activity.findViewById(R.id.imageViewAddStream));
		assertNotNull(activity.findViewById(R.id.imageViewReload));
		assertEquals(2, rows(activity));
		assertEquals("alpha", name(activity, 0));
		assertEquals("beta", name(activity, 1));
		// A row that has never been refreshed shows "Try refresh".
		assertEquals("Try refresh", status(activity, 1));
	}

	@Test
	public void addSavesNewNamesAndRejectsSpacesEmptyAndDuplicates() {
		MainActivity activity = start();
		add(activity, "alpha");
		add(activity, "beta");
		assertEquals(2, rows(activity));
		assertEquals("beta", name(activity, 1));
		assertEquals("Try refresh", status(activity, 1));

		add(activity, "a b");
		assertEquals("No Spaces Allowed", ShadowToast.getTextOfLatestToast());
		// The test expects an empty name to be turned away with the same toast as a duplicate.
		add(activity, "");
		assertEquals("Already exists", ShadowToast.getTextOfLatestToast());
		// Clearing the toast makes the next assertion come from the duplicate check alone, not
		// from the empty-name case.
		ShadowToast.reset();
		add(activity, "alpha");
		assertEquals("Already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(activity));
	}

	@Test
	public void editRenamesAndRejectsEmptyOrAnotherRowsName() {
		MainActivity activity = start("alpha", "beta");
		// A long press opens the Edit dialog already filled with that row's name.
		tableRow(activity, 0).performLongClick();
		assertEquals("Edit Stream", ((TextView) dialog().findViewById(R.id.textViewHeader)).getText().toString());
		assertEquals("alpha", ((EditText) dialog().findViewById(R.id.editTextName)).getText().toString());
		enter("gamma");
		assertEquals("gamma", name(activity, 0));

		tableRow(activity, 0).performLongClick();
		enter("gamma");
		// Renaming a row to its current name is accepted without a toast; none has been shown
		// earlier in this test.
		assertNull(ShadowToast.getTextOfLatestToast());
		tableRow(activity, 0).performLongClick();
		enter("beta");
		assertEquals("Try different name", ShadowToast.getTextOfLatestToast());
		// The reset lets the empty-name edit prove it raises its own toast.
		ShadowToast.reset();
		tableRow(activity, 1).performLongClick();
		enter("");
		assertEquals("Try different name", ShadowToast.getTextOfLatestToast());
		// Both rejected edits leave the names as they were.
		assertEquals("gamma", name(activity, 0));
		assertEquals("beta", name(activity, 1));
	}

	@Test
	public void deleteRemovesTheRowAndItsStatus() throws Exception {
		MainActivity activity = start("alpha", "beta");
		// Giving "beta" a live status first shows that the row re-added after the delete starts
		// again at "Try refresh".
		refresh(activity, "beta", 7);
		tableRow(activity, 1).performLongClick();
		// The negative button of the edit dialog deletes the row.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, rows(activity));
		assertEquals("alpha", name(activity, 0));
		add(activity, "beta");
		assertEquals("Try refresh", status(activity, 1));

		// Deleting the last row while the refresh still waits for the first row's answer.
		ServerSocket api = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A backlog of 1 lets the app connect, but nothing ever answers, so the refresh stays
		// stuck on its first request.
		System.setProperty("twitch.api", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + api.getLocalPort());
		// A real thread lets the background task block while this thread goes on to delete a row.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		activity.findViewById(R.id.imageViewReload).performClick();
		// accept blocks until the request arrives, so the delete below happens while the refresh
		// is in flight.
		Socket request = api.accept();
		tableRow(activity, 1).performLongClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		// Closing both sockets makes the pending request fail, so the task can end and the
		// executor can stop within the 10 second wait.
		api.close();
		request.close();
		executor.shutdown();
		executor.awaitTermination(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// The failed refresh neither brings back the deleted row nor leaves reload disabled.
		assertEquals(1, rows(activity));
		assertTrue(activity.findViewById(R.id.imageViewReload).isClickable());
	}

	@Test
	public void refreshShowsViewersOrOfflineAndKeepsThemAfterAnAdd() throws IOException {
		MainActivity activity = start("live", "gone");
		// Only "live" is marked live with 42 viewers; "gone" gets a null stream and shows
		// "Offline".
		refresh(activity, "live", 42);
		assertEquals("Viewers : 42", status(activity, 0));
		assertEquals("Offline", status(activity, 1));
		// Once the refresh is done, both buttons accept taps again and reload has no animation
		// left.
		assertTrue(activity.findViewById(R.id.imageViewAddStream).isClickable());
		assertTrue(activity.findViewById(R.id.imageViewReload).isClickable());
		assertNull(activity.findViewById(R.id.imageViewReload).getAnimation());

		// Adding a row keeps the statuses already shown; only the new row says "Try refresh".
		add(activity, "third");
		assertEquals("Viewers : 42", status(activity, 0));
		assertEquals("Offline", status(activity, 1));
		assertEquals("Try refresh", status(activity, 2));
	}

	@Test
	public void refreshRunsOnWifiAloneAndSaysWhenThereIsNoConnection() throws IOException {
		MainActivity activity = start("live");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without a mobile radio has no mobile network info.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// A connected Wi-Fi network alone is enough for the refresh to run.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		refresh(activity, "live", 42);
		assertEquals("Viewers : 42", status(activity, 0));

		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With Wi-Fi down as well, the refresh shows a toast and sends nothing, so the row keeps
		// 42, not 7, and reload stays usable.
		refresh(activity, "live", 7);
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("Viewers : 42", status(activity, 0));
		assertTrue(activity.findViewById(R.id.imageViewReload).isClickable());
	}

	@Test
	public void aLiveRowOpensTheBrowserOrTheStreamApp() throws IOException {
		MainActivity activity = start("live", "gone");
		refresh(activity, "live", 42);
		// An offline row opens no dialog when tapped.
		tableRow(activity, 1).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// With no stream app installed, confirming opens the web page of the stream through
		// ACTION_VIEW.
		tableRow(activity, 0).performClick();
		assertEquals("Watch live?", ((TextView) dialog().findViewById(R.id.textViewHeader)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.twitch.tv/live", browser.getDataString());

		ComponentName app = new ComponentName("tv.twitch.android.app", "tv.twitch.android.app.Launcher");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, launcher);
		tableRow(activity, 0).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("twitch://stream/live", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void recreationKeepsEachRowsStatus() throws IOException {
		save("live");
		save("gone");
		// Keeping the controller lets the same activity be destroyed and rebuilt below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		refresh(controller.get(), "live", 42);
		// The rebuilt activity still shows the statuses the refresh set before recreation.
		MainActivity recreated = controller.recreate().get();
		assertEquals("Viewers : 42", status(recreated, 0));
		assertEquals("Offline", status(recreated, 1));
	}
}
