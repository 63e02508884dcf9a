/*
 * Runs the clap finder screen. A start click asks for microphone and storage permissions, saves
 * the current music volume, may post an ongoing notification, and starts DetectionService with the
 * "action" extra set to "start". The service reports back through local broadcasts. On a "Clap"
 * broadcast, ClapReceiver wakes the screen, vibrates and loops the chosen sound according to
 * JPMainClapActivity's static settings, then switches the views to the alarm state. The stop
 * click, or onResume while the alarm is on, stops the service, silences the alarm, restores the
 * saved volume and resets the views. Static flags, player, vibrator and notification manager carry
 * this state between the listeners, the receiver and later instances.
 */
package com.belrenex.toolsapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import easypermissions.AfterPermissionGranted;
import easypermissions.EasyPermissions;

public class JPSecondActivity extends AppCompatActivity{
	private static final int RC_AUDIO_STORAGE_PERM = 123;
	private Context context = this;
	/**
	 * Set true by each start click and false when a clap raises the alarm.
	 */
	static boolean listening = false;
	/**
	 * True from the first handled clap until the stop listener clears it. While true, further
	 * claps are ignored and onResume stops the alarm.
	 */
	static boolean alarmActivated = false;

	static boolean audio = true;
	static boolean vibration = true;
	static int audioVolume = 3;
	/**
	 * Music stream volume captured at each start click and written back by the stop listener, so
	 * the alarm volume does not remain after the alarm ends.
	 */
	static int previousAudioVolume;

	static boolean showInNotificationBar = true;

	static Uri audioFilePath;
	/**
	 * Static, so a player started by one activity instance can be stopped by a later one. It is
	 * null before the first sounding alarm and after each stop.
	 */
	private static MediaPlayer mediaPlayer;
	private static Vibrator vibrator;
	/**
	 * Assigned in every onCreate and used by the static clearNotification, so that method needs an
	 * onCreate to have run first. The listening and alarm notifications share id 0.
	 */
	private static NotificationManager notificationManager;
	private BroadcastReceiver broadcastReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private LinearLayout adView;
	private LinearLayout nativeAdContainer;

	SharedPreferences mAudiopath;
	private SharedPreferences.Editor ed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.jpactivity_clapsecond);
		setTitle("Clap Phone Finder!");


		// The banner is added to r_layout1 only when a network is available; otherwise the layout
		// stays empty.
		if (Global.isNetworkAvailable(getApplication())){
			LinearLayout r_layout = (LinearLayout) findViewById(R.id.r_layout1);
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(JPMainClapActivity.bannerAdUnitId);

			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

			AdRequest adRequest = builder.build();
			adView.loadAd(adRequest);

			r_layout.addView(adView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// These defaults go into this class's own static fields, while ClapReceiver and the
		// settings screen read and write the fields of JPMainClapActivity.
		audioFilePath = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		// Two steps below the music stream maximum; with a maximum of 15, for example, the value
		// becomes 13.
		audioVolume = ((AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC)-2;

		// Local broadcasts stay inside the app process, so only in-app senders such as
		// DetectionService reach ClapReceiver.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		final Button startListeningButton = (Button) findViewById(R.id.startListeningButton);
		final Button stopListeningButton = (Button) findViewById(R.id.stopListeningButton);
		final TextView mainTextView = (TextView) findViewById(R.id.mainTextView);
		final TextView statusTextView = (TextView) findViewById(R.id.statusTextView);
		final ImageView listenImageView = (ImageView) findViewById(R.id.listenImageView);

		mainTextView.setText(getString(R.string.app_name));
		statusTextView.setText("");
		// Idle state: the listening image and the stop button stay hidden until a start click.
		listenImageView.setVisibility(View.GONE);
		stopListeningButton.setVisibility(View.GONE);

		/**
		 * Called when the user presses the start button to start listening for the clap
		 */
		startListeningButton.setOnClickListener(new StartListeningClickListener(startListeningButton, mainTextView, statusTextView, stopListeningButton, listenImageView));

		/**
		 * Called when the user presses the stop button to stop/deactivate the alarm
		 */
		stopListeningButton.setOnClickListener(new StopListeningClickListener(stopListeningButton, statusTextView, mainTextView, startListeningButton, listenImageView));

		// The receiver gets the same view objects as the listeners, so its alarm state and the
		// stop listener's reset act on the same views.
		broadcastReceiver = new ClapReceiver(stopListeningButton, statusTextView, startListeningButton, listenImageView);

		/**
		 * Intent filter for intents broadcasted from DetectionService to here
		 */
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Clap");
		intentFilter.addAction("Stop");
		// Registered here and unregistered in onDestroy, so broadcasts reach only an activity
		// instance that has not yet been destroyed.
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);





		// Prepare the Interstitial Ad Before Loading
		if (Global.isNetworkAvailable(getApplication()))
		{
			final InterstitialAd interstitialAd = new InterstitialAd(this);

			interstitialAd.setAdUnitId(JPMainClapActivity.interstitialAdUnitId);

			// Create ad request.
			AdRequest adRequest2 = new AdRequest.Builder().build();

			interstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {
					// The interstitial is shown as soon as it finishes loading, over whatever this
					// screen shows at that moment.
					interstitialAd.show();
				}

				;
			});
			// Begin loading your interstitial.
			interstitialAd.loadAd(adRequest2);

		}

	}


	/**
	 * Creates and inflates the activity menu
	 *
	 * @param menu the menu
	 * @return if the menu was successfully inflated
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem settings = menu.findItem(R.id.settings);
		if (settings != null) {
			// Because this item listener opens the settings screen and returns true,
			// onOptionsItemSelected is not reached for this item.
			settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {    // called when the settings menu button is clicked
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent settingsActivityIntent = new Intent(getApplicationContext(), JPSettingsActivity.class);
					startActivity(settingsActivityIntent);
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without action; the item listener set in
		// onCreateOptionsMenu does the work.
		if (id == R.id.settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class SettingsMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			// Opens the settings screen, the same action as the inline listener in
			// onCreateOptionsMenu.
			Intent settingsActivityIntent = new Intent(JPSecondActivity.this, JPSettingsActivity.class);
			startActivity(settingsActivityIntent);
			return true;
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops the receiver from touching the views of a destroyed activity.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back to the screen while the alarm sounds, for example through the alarm
		// notification, runs the stop listener and silences the alarm.
		if (alarmActivated) {
			final Button stopListeningButton = (Button) findViewById(R.id.stopListeningButton);
			stopListeningButton.performClick();
		}
	}

	/**
	 * Receives intents from DetectionService
	 */
	class ClapReceiver extends BroadcastReceiver {

		private final Button stopListeningButton;
		private final TextView statusTextView;
		private final Button startListeningButton;
		private final ImageView listenImageView;

		ClapReceiver(Button stopListeningButton, TextView statusTextView, Button startListeningButton, ImageView listenImageView) {
			this.stopListeningButton = stopListeningButton;
			this.statusTextView = statusTextView;
			this.startListeningButton = startListeningButton;
			this.listenImageView = listenImageView;
		}

		/**
		 * Called when DetectionService has just detected a clap
		 *
		 * @param context Context of this activity
		 * @param intent The intent that indicates a clap was heard
		 */
		@SuppressLint("WrongConstant")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The two action strings match those added to the intent filter in onCreate.
			if (intent.getAction().equals("Clap")) {	//	Called when a "Clap" was heard
				// This check is skipped while alarmActivated is set, so later claps do not restart a
				// running alarm.
				if(!alarmActivated) {
					JPSecondActivity.listening = false;    // no longer listening for the Second clap, so set to false
					JPSecondActivity.alarmActivated = true;    // Clap has been heard, so the alarm is activated

					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					// The screen-bright lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when
					// the clap arrives. It is released at the end of this branch, so it covers
					// only the alarm setup.
					PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
					wl.acquire();
					// For when the user has checked the vibration box in settings, vibrate the phone continuously
					if (JPMainClapActivity.vibration) {
						vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						// Wait 0 ms, vibrate 500 ms, pause 1000 ms. Repeat index 0 loops the whole
						// pattern until the stop listener calls vibrator.cancel.
						long[] pattern = {0, 500, 1000};

						vibrator.vibrate(pattern, 0);
					}

					stopListeningButton.setText(getString(R.string.stopAlarm));
					statusTextView.setText(getString(R.string.clapDetected));
					statusTextView.setTextColor(Color.RED);
					statusTextView.setTextSize(40);
					statusTextView.setVisibility(View.VISIBLE);
					startListeningButton.setVisibility(View.GONE);
					stopListeningButton.setVisibility(View.VISIBLE);
					listenImageView.setVisibility(View.GONE);

					// When the user has checked the audio box in settings, play the ringtone through the speaker at the specified volume
					if (JPMainClapActivity.audio) {
						AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
						// Forces normal ringer mode and sets the music stream to the chosen
						// volume. The stop listener later restores previousAudioVolume.
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, JPMainClapActivity.audioVolume, 0);

						if (JPMainClapActivity.audioFilePath != null) {
							// MediaPlayer.create returns null when the URI cannot be prepared.
							// When no path is set, mediaPlayer keeps its earlier value, which the
							// stop listener leaves at null.
							mediaPlayer = MediaPlayer.create(context, JPMainClapActivity.audioFilePath);
						}

						if (mediaPlayer != null) {
							// Loops until the stop listener stops and releases the player.
							mediaPlayer.setLooping(true);
							mediaPlayer.start();
						}
					}

					// The app has been activated, so the alarm is now sounding and the notification bar should reflect this
					Intent notificationIntent = new Intent(context, JPSecondActivity.class);
					// REORDER_TO_FRONT brings an existing instance forward instead of stacking a
					// new one; its onResume then stops the alarm.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, 0);

					// Sets an ongoing notification
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setContentTitle("Clap! Phone Finder")
							.setContentText(getString(R.string.stopAlarm))
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pending)
							.setOngoing(true)
							.setAutoCancel(true);

					// Id 0 replaces the listening notification posted by the start click.
					notificationManager.notify(0, builder.build());
					wl.release();
				}
			} else if (intent.getAction().equals("Stop")) {
			}
		}

	}

	/**
	 * Cancels the shared id 0, which removes either the listening or the alarm notification.
	 */
	public static void clearNotification() {
		notificationManager.cancel(0);
	}

	public static void addNotification() {
		boolean showInNotificationBar = JPSecondActivity.showInNotificationBar;
	}

	@Override
	public void onBackPressed() {

		// The interstitial load starts before the activity finishes, and the listener shows the ad
		// whenever the load completes.
		if (Global.isNetworkAvailable(getApplication()))
		{
			//          InterstitialAd Ad Start
			final InterstitialAd interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(JPMainClapActivity.interstitialAdUnitId);

			// Create ad request.
			AdRequest adRequest2 = new AdRequest.Builder().build();

			interstitialAd.setAdListener(new AdListener() {
				public void onAdLoaded() {
					interstitialAd.show();
				};
			});

			// Begin loading your interstitial.

			interstitialAd.loadAd(adRequest2);

		}
//        InterstitialAd Ad End


		super.onBackPressed();
		Intent intent = new Intent(this, JPMainClapActivity.class);
		// CLEAR_TOP returns to an existing JPMainClapActivity in the task and closes the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	class StartListeningClickListener implements View.OnClickListener {

		private final Button startListeningButton;
		private final TextView mainTextView;
		private final TextView statusTextView;
		private final Button stopListeningButton;
		private final ImageView listenImageView;

		StartListeningClickListener(Button startListeningButton, TextView mainTextView, TextView statusTextView, Button stopListeningButton, ImageView listenImageView) {
			this.startListeningButton = startListeningButton;
			this.mainTextView = mainTextView;
			this.statusTextView = statusTextView;
			this.stopListeningButton = stopListeningButton;
			this.listenImageView = listenImageView;
		}

		@SuppressLint("WrongConstant")
		@Override
		public void onClick(View view) {
			// The permission dialog is asynchronous; the rest of this method runs without waiting
			// for the answer.
			JPSecondActivity.this.permissionAlert();
			// Stays disabled until the stop listener enables it again.
			startListeningButton.setEnabled(false);
			listening = true;

			previousAudioVolume = ((AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

			// Reads JPMainClapActivity's notification flag, not the one in this class.
			if (JPMainClapActivity.showInNotificationBar) {
				Intent notificationIntent = new Intent(context, JPMainClapActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, 0);

				// Sets an ongoing notification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentTitle("Clap! Phone Finder")
						.setContentText(getString(R.string.listening))
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentIntent(pending)
						.setOngoing(true)
						.setAutoCancel(true);

				notificationManager.notify(0, builder.build());
			}

			Intent intent = new Intent(JPSecondActivity.this, DetectionService.class);
			Bundle bundle = new Bundle();
			// The "start" action extra goes to DetectionService; stopping is done with stopService
			// in the stop listener.
			bundle.putString("action", "start");
			intent.putExtras(bundle);
			startService(intent);

			mainTextView.setVisibility(View.GONE);
			statusTextView.setVisibility(View.GONE);
			startListeningButton.setVisibility(View.GONE);
			stopListeningButton.setEnabled(true);
			stopListeningButton.setVisibility(View.VISIBLE);
			listenImageView.setVisibility(View.VISIBLE);
		}

	}

	@AfterPermissionGranted(RC_AUDIO_STORAGE_PERM)
	public void permissionAlert() {
		// A request is made only when at least one of the three permissions is missing.
		String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		if (!EasyPermissions.hasPermissions(this, perms)) {
			// Ask for the missing permissions
			EasyPermissions.requestPermissions(this, "This app needs access to your storage so you can save photos.",
					RC_AUDIO_STORAGE_PERM, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the result to EasyPermissions, which runs permissionAlert again when all
		// permissions are granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,JPSecondActivity.this);
	}

	/**
	 * Called when the user presses the stop button to stop/deactivate the alarm
	 */
	class StopListeningClickListener implements View.OnClickListener {

		private final Button stopListeningButton;
		private final TextView statusTextView;
		private final TextView mainTextView;
		private final Button startListeningButton;
		private final ImageView listenImageView;

		StopListeningClickListener(Button stopListeningButton, TextView statusTextView, TextView mainTextView, Button startListeningButton, ImageView listenImageView) {
			this.stopListeningButton = stopListeningButton;
			this.statusTextView = statusTextView;
			this.mainTextView = mainTextView;
			this.startListeningButton = startListeningButton;
			this.listenImageView = listenImageView;
		}

		@Override
		public void onClick(View view) {
			// Disabled until the next start click enables it again.
			stopListeningButton.setEnabled(false);
			notificationManager.cancel(0);

			AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(AUDIO_SERVICE);
			// Restores the volume saved when listening started.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousAudioVolume, 0);

			clearNotification();
			stopService(new Intent(JPSecondActivity.this, DetectionService.class));

			// "Found" is shown only when a clap had raised the alarm. A stop while only listening
			// leaves the status text as the start click left it.
			if (alarmActivated) {
				statusTextView.setText(getString(R.string.found));
				statusTextView.setTextColor(Color.RED);
				statusTextView.setTextSize(40);
			}

			// The vibrator is cancelled only when an alarm is active, because it is assigned only
			// when a clap is handled with vibration on.
			if (vibrator != null && alarmActivated) {
				vibrator.cancel();
			}
			if (mediaPlayer != null && alarmActivated) {
				mediaPlayer.stop();
				// A released player cannot be used again. The next clap with sound creates a new one.
				mediaPlayer.release();
				mediaPlayer = null;
			}

			mainTextView.setVisibility(View.VISIBLE);
			startListeningButton.setText(getString(R.string.startListening));
			startListeningButton.setVisibility(View.VISIBLE);
			startListeningButton.setEnabled(true);
			stopListeningButton.setVisibility(View.GONE);
			listenImageView.setVisibility(View.GONE);
			// Restores the stop label, which ClapReceiver changes to the stop-alarm text.
			stopListeningButton.setText(getString(R.string.stopListening));
			// Cleared last, so the alarm checks above still see the alarm state.
			alarmActivated = false;
		}

	}


}
