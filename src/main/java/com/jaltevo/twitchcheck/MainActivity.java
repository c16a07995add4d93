/*
 * Shows the saved stream names as rows of a table and lets the user add, rename or delete them
 * through dialogs. The reload button fetches each stream's viewer count over HTTP. display()
 * rebuilds the table from DBTools by scanning ids 1 to highestStreamId(), and takes each row's
 * status text from the Bundle data, which maps a name to its last shown status. RefreshTask reads
 * the names from the rows on a background thread and posts each result to the UI thread;
 * afterwards it copies every row's status back into data. onSaveInstanceState stores the same
 * mapping, so onRestoreInstanceState can redraw the rows.
 */
package com.jaltevo.twitchcheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pollfish.constants.Position;
import com.pollfish.main.PollFish;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	/**
	 * Maps each stream name to its status text. It is replaced by the restored bundle, loses an
	 * entry when that stream is deleted, and is refilled after each refresh.
	 */
	Bundle data = new Bundle();
	public HttpResponse response;
	boolean wasUsed=false;
	/**
	 * Built with this activity as context while fields initialise. SQLiteOpenHelper opens the
	 * database only on the first getReadableDatabase or getWritableDatabase call.
	 */
	DBTools dbTools = new DBTools(this);
	final Context mContext=this;


	@Override
	public void onStart()
	{
		super.onStart();
		// The analytics session is started here and ended in onStop, so it spans the time the
		// activity is visible.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	public void onResume(){
		super.onResume();

		PollFish.init(this,"YOUR_POLLFISH_API_KEY", Position.MIDDLE_LEFT, 3);
	     
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Replaces data before redrawing, so rows first drawn in onCreate with an empty bundle now
		// show their saved statuses.
		data=savedInstanceState;
		display();
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// At this point data is the empty field Bundle, so every row shows "Try refresh" until a
		// restore or a refresh.
		display();

		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);



		final ImageView newStream = (ImageView)findViewById(R.id.imageViewAddStream);
		final ImageView checkOnline = (ImageView)findViewById(R.id.imageViewReload);
		checkOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons stay disabled while RefreshTask runs; its stopAnimation makes them
				// clickable again and clears the rotation.
				newStream.setClickable(false);
				checkOnline.setClickable(false);
				// Spins the icon about its own centre, one turn per 1000 ms, repeating until
				// clearAnimation is called.
				RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,  Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(Animation.INFINITE);
				anim.setDuration(1000);

				// Start animating the image
				checkOnline.startAnimation(anim);
				new RefreshTask().execute();
			}
		});
		newStream.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater li = LayoutInflater.from(mContext);
				final View promptsView = li.inflate(R.layout.add_stream, null);

				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

				// set the add_stream layout as the dialog view
				alertDialogBuilder.setView(promptsView);

				alertDialogBuilder.setCancelable(true)
				.setPositiveButton("Create",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						EditText name = (EditText) promptsView.findViewById(R.id.editTextName);
						HashMap<String, String> input = new HashMap<String, String>();
						String nameTask = String.valueOf(name.getText());
						boolean alreadyExists=false;

						//Test if already existing name....
						int times =dbTools.highestStreamId();
						// Scans every id up to the last one, skipping ids whose lookup gives a
						// null name. For example, with rows 1 "a" and 3 "b", times is 3 and h=2 is
						// skipped.
						for(int h=1;h<times+1;h++){
							String testName = dbTools.getStreamInfo(String.valueOf(h)).get("name");
							if(testName!=null){
								Log.i("DEBUG","TESTNAME :"+testName+" COMPARING TO :"+nameTask);
								if(testName.equals(nameTask)){
									alreadyExists=true;
									Log.i("DEBUG","ALREADY EXISTS");
								}
							}
						}
						// A name with a space is rejected first. An empty name and a duplicate
						// name both get the "Already exists" toast.
						if(nameTask.contains(" ")){
							Toast.makeText(MainActivity.this, "No Spaces Allowed", Toast.LENGTH_SHORT).show();
						}else{

							boolean nameTest = nameTask.isEmpty();
							Log.i("DEBUG", "NAMETEST "+nameTest+" ALREADYEXISTS :"+alreadyExists);
							if(nameTest||alreadyExists){
								Toast.makeText(getApplicationContext(), "Already exists",
										Toast.LENGTH_SHORT).show();
							}else{	
								Log.i("DEBUG","NAME TASK :"+nameTask);
								input.put("name", nameTask);

								dbTools.insertStream(input);



							}





						}
						// The table is rebuilt on every path, including rejected input.
						display();

					}
				})

				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
			}
		});


	}
    
	/**
	 * Clears the table and adds one row for each id that still has a name. Each row is stretched
	 * to the screen width and gets two handlers: a long click opens the edit/delete dialog, and a
	 * click opens the stream when it shows a viewer count.
	 */
	private void display(){
		int highestId = dbTools.highestStreamId();

		TableLayout tl = (TableLayout)findViewById(R.id.tableLayoutMain);
		tl.removeAllViews();
		LayoutInflater inflater =LayoutInflater.from(this);
		Log.i("DEBUG", "NUMBER OF :"+highestId);
		for(int x=1;x<highestId+1;x++){


			final TableRow tr = new TableRow(this);
			RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.stream_row,null);

			final TextView twName = (TextView) rl.findViewById(R.id.textViewName);
			final TextView tvViewers = (TextView) rl.findViewById(R.id.textViewTime);
			final String name = dbTools.getStreamInfo(String.valueOf(x)).get("name");
			if(name!=null){
				twName.setText(name);
				// If data is null, the status keeps the text set in the row layout.
				if(data!=null){
					String viewersText = data.getString(name);

					if(viewersText!=null){
						tvViewers.setText(viewersText);
					}else{
						// A name with no saved status shows "Try refresh", which the click handler
						// treats as not live.
						tvViewers.setText("Try refresh");
					}} 
				Display disp = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				rl.setMinimumWidth(size.x);
				tr.addView(rl);
				tr.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						// The name is read back from the row's own text view, which display()
						// filled with the stored name.
						RelativeLayout layout1 =  (RelativeLayout)tr.getVirtualChildAt(0);
						TextView textName = (TextView)layout1.findViewById(R.id.textViewName);
						final String name= textName.getText().toString();
						// Id of the stream being edited, skipped in the duplicate check
						final int editedId = Integer.valueOf(dbTools.getStreamId(name));

						LayoutInflater li = LayoutInflater.from(mContext);
						final View promptsView = li.inflate(R.layout.add_stream, null);

						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

						// set the add_stream layout as the dialog view
						alertDialogBuilder.setView(promptsView);

						final EditText editTextName = (EditText) promptsView.findViewById(R.id.editTextName);
						TextView tvHeader = (TextView)promptsView.findViewById(R.id.textViewHeader);
						tvHeader.setText("Edit Stream");

						vibrator.vibrate(50);
						editTextName.setText(name);
						alertDialogBuilder.setCancelable(true)
						.setPositiveButton("Edit",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								boolean alreadyExists=false;
								Log.i("DEBUG", "M ="+editedId);
								//Test if already existing name....
								int times =dbTools.highestStreamId();
								for(int h=1;h<times+1;h++){
									// The edited row is skipped, so saving it under its current
									// name is not treated as a duplicate.
									if(h!=editedId){
										Log.i("DEBUG", "H != M , H ="+h+" M ="+editedId);
										String testName = dbTools.getStreamInfo(String.valueOf(h)).get("name");
										if(testName!=null){
											String newName = String.valueOf(editTextName.getText());
											if(testName.equals(newName)){
												alreadyExists=true;
												Log.i("DEBUG","ALREADY EXISTS");
											}
										}
									}
								}
								boolean nameTest = String.valueOf(editTextName.getText()).isEmpty();

								// An empty or duplicate name only shows a toast, and the row is
								// left unchanged.
								if(nameTest||alreadyExists){
									Toast.makeText(getApplicationContext(), "Try different name",
											Toast.LENGTH_SHORT).show();
								}else{	



									// The id is looked up again by the old name, and updateStream
									// reads it from the "streamId" key.
									String streamId = dbTools.getStreamId(name);

									HashMap<String, String> map = new HashMap<String, String>();
									map.put("streamId", streamId);
									map.put("name", editTextName.getText().toString());

									dbTools.updateStream(map);



								}
								display();
							}
						})

						.setNegativeButton("Delete",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Deletes the row from the database, drops its saved status from
								// data, and then rebuilds the table.
								dbTools.deleteStream(name);
								data.remove(name);
								display();
								dialog.cancel();
							}



						});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						// show it
						alertDialog.show();






						// Returning false leaves the long press unconsumed, so the row's click
						// listener can also fire when the finger is lifted.
						return false;
					}


				});
				tr.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String testString = tvViewers.getText().toString();
						// Only a row painted "Viewers : n" by a refresh offers to open the stream.
						// The statuses "Offline" and "Try refresh" do nothing.
						if(!testString.equals("Offline")&&!testString.equals("Try refresh")){
							LayoutInflater li = LayoutInflater.from(mContext);
							final View promptsView = li.inflate(R.layout.ask_dialog, null);
							TextView tvHeader = (TextView)promptsView.findViewById(R.id.textViewHeader);
							// The prompt is the layout's header text followed by the stream name
							// and a question mark.
							tvHeader.setText(tvHeader.getText().toString()+name+"?");
							final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

							// set the ask_dialog layout as the dialog view
							alertDialogBuilder.setView(promptsView);
							alertDialogBuilder.setCancelable(true)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									if (appInstalledOrNot("tv.twitch.android.app")) {
										Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("tv.twitch.android.app");
										LaunchIntent.setData(Uri.parse("twitch://stream/"+name));
										startActivity(LaunchIntent);
										System.out.println("App already installed on your phone");
									} else {
										System.out.println("App is not installed on your phone");
										String url = "http://www.twitch.tv/"+name;
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(url));
										startActivity(i);
									}
								}
							})

							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
							// show it
							alertDialog.show();	
						}
					}

				});
				tl.addView(tr);
			}
		}


	}
	/**
	 * Returns true when either Wi-Fi or the mobile network is connected. A device without one of
	 * them has no info for it.
	 */
	public static boolean CheckInternet(Context context) { //This method checks for a WiFi or mobile connection


		final ConnectivityManager connec =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); //retrieve a reference to an instance of ConnectivityManager. Use the instance to check WiFi status.

		// Only the Wi-Fi and mobile network types are checked, so a connection of any other type
		// counts as offline here.
		NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI); //Check for Wifi network info
		NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //Check for 3G network info

		if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) { //Connected if either Wifi or 3G is connected
			return true;
		}else {
			return false;
		}


	}


	private void writeToast(){
		// Called from doInBackground, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {

			// Using Toast to display a message
			public void run() {
				Toast.makeText(getApplicationContext(), "No internet connection",
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	private boolean appInstalledOrNot(String uri) {
		PackageManager packageManager = getPackageManager();
		boolean app_installed = false;
		try {
			// The app counts as installed when its package info can be read. NameNotFoundException
			// means it is absent.
			packageManager.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed ;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves each row's name and status in the same shape as data, so display() can read them
		// back after a restore.
		TableLayout tl =(TableLayout)findViewById(R.id.tableLayoutMain);
		int number=tl.getChildCount();
		for(int x=0;x<number;x++){
			TableRow tr2 =  (TableRow) tl.getChildAt(x);
			// Each child is assumed to be a TableRow wrapping the RelativeLayout that display()
			// added.
			RelativeLayout l = (RelativeLayout)tr2.getVirtualChildAt(0);
			TextView viewers= (TextView)l.findViewById(R.id.textViewTime);
			TextView names = (TextView)l.findViewById(R.id.textViewName);
			String name = names.getText().toString();
			String views = viewers.getText().toString();
			Log.i("DEBUG", "SAVING BUNDLE - NAME :"+name+" VIEWS :"+views);
			outState.putString(name, views);
		}




		super.onSaveInstanceState(outState); //save the instance variables of the base class in the bundle
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated here; returning true still lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();


		//noinspection SimplifiableIfStatement
		if (id == R.id.support) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Holds the last "stream" object parsed by RefreshTask; it is written from the background
	 * thread.
	 */
	public JSONObject stream;

	/**
	 * Runs on a worker thread and sends one GET per table row. A successful parse of
	 * stream.viewers paints "Viewers : n". An SSL peer verification failure paints "Try refresh"
	 * and shows a toast, and any other exception, including a body without a "stream" object,
	 * paints "Offline". Every change to a view is posted to the UI thread.
	 */
	class RefreshTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object[] objects) {
			TableLayout tl = (TableLayout)findViewById(R.id.tableLayoutMain);
			// The row count is taken once, before any request is sent.
			int rowCount= tl.getChildCount();
			boolean internetConnection = CheckInternet(getApplicationContext());

			if(internetConnection){
				// One client serves every row and is shut down after the loop.
				HttpClient client = new DefaultHttpClient();

				for(int x=0;x<rowCount;x++){

					final TableRow tr = (TableRow) tl.getChildAt(x);
					// A stream deleted meanwhile leaves the rebuilt table with fewer rows.
					if(tr==null){
						break;
					}
					final RelativeLayout rl = (RelativeLayout)tr.getVirtualChildAt(0);
					final TextView tvName = (TextView)rl.findViewById(R.id.textViewName);
					final String name = tvName.getText().toString();
					final TextView tvViewers = (TextView)rl.findViewById(R.id.textViewTime);

					// Sends one GET per listed name, to the API base in the system property twitch.api.
					String url = System.getProperty("twitch.api", "https://api.twitch.tv")+"/kraken/streams/"+name;
					HttpGet request = new HttpGet(url);


					try {


						Log.i("DEBUG", "BEFORE HTTPRESPONSE "+ url);
						response = client.execute(request);
						Log.i("DEBUG", "Sending 'GET' request to URL : " + url);
						Log.i("DBUG", "Response Code : " + response.getStatusLine().getStatusCode());
						Log.i("DEBUG", "BEFORE BUFFERED READER");
						BufferedReader rd = new BufferedReader(
								new InputStreamReader(response.getEntity().getContent()));

						StringBuffer result = new StringBuffer();
						String line = "";
						// Reads the whole response body into one string before it is parsed as
						// JSON.
						while ((line = rd.readLine()) != null) {
							result.append(line);
						}
						Log.i("DEBUG", "FFS :"+ result.toString());
						//parse
						JSONObject jObject = new JSONObject(result.toString());
						stream = jObject.getJSONObject("stream");
						String viewers = stream.getString("viewers");

						paintViewers( viewers, tvViewers, name);
					} catch (Exception e) {
						Log.i("DEBUG", " ERROR :"+ e);
						// Code 0 asks the user to retry; any other code marks the stream offline.
						if(e instanceof SSLPeerUnverifiedException) {
							paintErrorStuff(tvViewers, 0);
						}else{
							paintErrorStuff(tvViewers, 1);
						}



					}
				}
				client.getConnectionManager().shutdown();
			}else{
				writeToast();

			}
			// Runs after both branches, so the buttons are re-enabled and an ad is requested even
			// when there was no connection.
			stopAnimation();

			AdBuddiz.showAd(MainActivity.this);
			Log.i("DEBUG", "SHOWING ADVERTISEMENT");


			return null;


		}
		// Runs on the UI thread after the posted row updates, so the painted statuses are saved.
		@Override
		protected void onPostExecute(Object result) {
			saveData(data);
			wasUsed=true;
		}
		/**
		 * Overwrites data's entry for each name currently in the table. Entries for names no
		 * longer shown stay unless the delete handler removed them.
		 */
		private void saveData(Bundle data){

			TableLayout tl =(TableLayout)findViewById(R.id.tableLayoutMain);
			int number=tl.getChildCount();
			for(int x=0;x<number;x++){

				TableRow tr2 =  (TableRow) tl.getChildAt(x);
				RelativeLayout l = (RelativeLayout)tr2.getVirtualChildAt(0);
				TextView viewers= (TextView)l.findViewById(R.id.textViewTime);
				TextView names = (TextView)l.findViewById(R.id.textViewName);
				String name = names.getText().toString();
				String views = viewers.getText().toString();
				Log.i("DEBUG", "SAVING BUNDLE - NAME :"+name+" VIEWS :"+views);
				data.putString(name, views);

			}
		}
		private void stopAnimation(){
			runOnUiThread(new Runnable() {

				public void run() {
					ImageView reload = (ImageView)findViewById(R.id.imageViewReload);
					ImageView newStream = (ImageView)findViewById(R.id.imageViewAddStream);
					newStream.setClickable(true);
					reload.setClickable(true);
					reload.clearAnimation();


				}
			});
		}
		/**
		 * x equal to 0 paints "Try refresh" and shows a toast; any other value paints "Offline".
		 */
		private void paintErrorStuff(final TextView tvViewers, final int x){
			runOnUiThread(new Runnable() {

				// Using Toast to display a message
				public void run() {
					if(x!=0){
						tvViewers.setText("Offline");
					}else{
						tvViewers.setText("Try refresh");
						Toast.makeText(getApplicationContext(), "Please,try again", Toast.LENGTH_SHORT).show();
					}


				}
			});


		}
		private void paintViewers(final String viewers, final TextView tvViewers,final String name) {
			runOnUiThread(new Runnable() {

				public void run() {
					// The "Viewers : " prefix keeps this text distinct from "Offline" and "Try
					// refresh", which is what the row click handler checks.
					tvViewers.setText("Viewers : "+viewers);


				}
			});


		}

	}
}
