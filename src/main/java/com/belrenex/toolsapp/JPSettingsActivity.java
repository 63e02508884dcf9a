/*
 * Settings screen that edits JPMainClapActivity's static settings for audio, vibration, volume,
 * sound URI and the notification flag. onCreate sets the checkboxes and seek bar from those
 * fields, then attaches listeners that write each change back as soon as it happens, with no
 * separate save step. The sound chooser opens the system ringtone picker, and onActivityResult
 * stores the picked URI. Switching notifications on or off posts or clears notification id 0 at
 * once. An interstitial ad loads when a network is available.
 */
package com.belrenex.toolsapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class JPSettingsActivity extends AppCompatActivity {
	private Context context = this;
	private SharedPreferences mAudiopath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jpactivity_settings);
		setTitle("Clap Phone Finder! Settings");

		/**
		 * Layouts and their components
		 */
		final TextView soundAndVibrationTextView = (TextView) findViewById(R.id.enableSoundVibrationTextView);
		final CheckBox enableAudioCheckbox = (CheckBox) findViewById(R.id.enableSoundCheckbox);
		final CheckBox enableVibrationCheckbox = (CheckBox) findViewById(R.id.enableVibrationCheckbox);
		final TextView soundSettingsTextView = (TextView) findViewById(R.id.soundSettingsTextView);
		final TextView soundVolumeTextView = (TextView) findViewById(R.id.soundVolumeTextView);
		final SeekBar soundVolumeSeekBar = (SeekBar) findViewById(R.id.soundVolumeSeekBar);
		final Button chooseSoundFileButton = (Button) findViewById(R.id.chooseSoundFileButton);
		final TextView notificationSettingsTextView = (TextView) findViewById(R.id.notificationSettingsTextView);
		final CheckBox showNotificationsCheckbox = (CheckBox) findViewById(R.id.showNotificationsCheckbox);

		/**
		 * Set the text properties for the layouts and components
		 */
		soundAndVibrationTextView.setTextColor(Color.RED);
		soundAndVibrationTextView.setTextSize(30);
		enableAudioCheckbox.setTextSize(20);
		enableVibrationCheckbox.setTextSize(20);
		soundSettingsTextView.setTextColor(Color.RED);
		soundSettingsTextView.setTextSize(30);
		soundVolumeTextView.setTextSize(20);
		chooseSoundFileButton.setTextColor((Color.WHITE));
		chooseSoundFileButton.setTextSize(20);
		notificationSettingsTextView.setTextColor(Color.RED);
		notificationSettingsTextView.setTextSize(30);
		showNotificationsCheckbox.setTextSize(20);

		/**
		 * Initialise the values that we display on these settings based on user's current settings
		 */
		if (JPMainClapActivity.audio) {
			enableAudioCheckbox.setChecked(true);
		} else {
			enableAudioCheckbox.setChecked(false);
		}
		if (JPMainClapActivity.vibration) {
			enableVibrationCheckbox.setChecked(true);
		} else {
			enableVibrationCheckbox.setChecked(false);
		}
		// The progress is set before VolumeChangeListener is attached, so this initial value does
		// not pass through the listener.
		soundVolumeSeekBar.setProgress(JPMainClapActivity.audioVolume);
		if (JPMainClapActivity.showInNotificationBar) {
			showNotificationsCheckbox.setChecked(true);
		} else {
			showNotificationsCheckbox.setChecked(false);
		}

		enableAudioCheckbox.setOnClickListener(new AudioClickListener(enableAudioCheckbox));

		enableVibrationCheckbox.setOnClickListener(new VibrationClickListener(enableVibrationCheckbox));

		soundVolumeSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener());

		chooseSoundFileButton.setOnClickListener(new ChooseSoundClickListener());

		showNotificationsCheckbox.setOnClickListener(new ShowNotificationsClickListener(showNotificationsCheckbox));


		// Prepare the Interstitial Ad Before Loading
		if (Global.isNetworkAvailable(getApplication()))
		{
			// Shown as soon as it loads, over the settings controls.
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

	}

	/**
	 * Receives the sound chosen in the ringtone picker opened by ChooseSoundClickListener
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The request code is not checked; the ringtone picker is the only activity this screen
		// starts for a result.
		if (resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A cancelled picker or a null pick leaves the current sound unchanged.
			if (uri != null) {
				JPMainClapActivity.audioFilePath = uri;
			}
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
		getMenuInflater().inflate(R.menu.settings, menu);
		MenuItem mainItem = menu.findItem(R.id.main);
		if (mainItem != null) {
			// The item listener opens the main screen. onOptionsItemSelected only consumes this
			// item's id.
			mainItem.setOnMenuItemClickListener(new JPSettingsActivity.MainMenuItemClickListener());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.main) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class MainMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			// Opens the main screen and finishes this one, so back does not return to the
			// settings.
			startActivity(new Intent(JPSettingsActivity.this, JPMainClapActivity.class));
			finish();
			return true;
		}

	}

	/**
	 * When user hits the back button, close the settings screen
	 */
	@Override
	public void onBackPressed() {
		// Finishes without starting another activity, so the screen below, such as
		// JPSecondActivity, comes back.
		finish();
	}

	/**
	 * When the user checks the audio box, audio is enabled
	 */
	class AudioClickListener implements View.OnClickListener {

		private final CheckBox enableAudioCheckbox;

		AudioClickListener(CheckBox enableAudioCheckbox) {
			this.enableAudioCheckbox = enableAudioCheckbox;
		}

		@Override
		public void onClick(View view) {
			// isChecked already holds the new state when the click listener runs, so the flag
			// follows the checkbox.
			if (enableAudioCheckbox.isChecked()) {
				JPMainClapActivity.audio = true;
			} else {
				JPMainClapActivity.audio = false;
			}
		}
	}

	/**
	 * When user checks the vibration box, vibration is enabled
	 */
	class VibrationClickListener implements View.OnClickListener {

		private final CheckBox enableVibrationCheckbox;

		VibrationClickListener(CheckBox enableVibrationCheckbox) {
			this.enableVibrationCheckbox = enableVibrationCheckbox;
		}

		@Override
		public void onClick(View view) {
			if (enableVibrationCheckbox.isChecked()) {
				JPMainClapActivity.vibration = true;
			} else {
				JPMainClapActivity.vibration = false;
			}
		}
	}

	/**
	 * As user scrolls the volume bar, set the audio volume
	 */
	class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Every change is stored, whether from the user or not. ClapReceiver uses this value
			// directly as the music stream volume.
			JPMainClapActivity.audioVolume = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

	}

	/**
	 * Prompt the user to choose a particular alarm sound
	 */
	class ChooseSoundClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The picker offers ringtones only, without a silent entry. Its result returns to
			// onActivityResult with request code 0.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Called when the check box for show notifications is clicked
	 */
	class ShowNotificationsClickListener implements View.OnClickListener {

		private final CheckBox showNotificationsCheckbox;

		ShowNotificationsClickListener(CheckBox showNotificationsCheckbox) {
			this.showNotificationsCheckbox = showNotificationsCheckbox;
		}

		@Override
		public void onClick(View view) {
			if (showNotificationsCheckbox.isChecked()) {
				JPMainClapActivity.showInNotificationBar = true;
				// Posts a "Not listening" ongoing notification at once with id 0, replacing any
				// other id 0 notification from this app.
				Intent notificationIntent = new Intent(context, JPMainClapActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, 0);

				// Sets an ongoing notification
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentTitle("Clap! Phone Finder")
						.setContentText("Not listening")
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentIntent(pending)
						.setOngoing(true)
						.setAutoCancel(true);
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify(0, builder.build());
			} else {
				JPMainClapActivity.showInNotificationBar = false;
				// Clears the notification through JPMainClapActivity's method.
				JPMainClapActivity.clearNotification();
			}
		}
	}

}
