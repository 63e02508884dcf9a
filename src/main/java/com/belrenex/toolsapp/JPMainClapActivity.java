/*
 * Main screen of a clap-triggered phone finder: on creation it initializes OneSignal, requests ad
 * unit ids over the network when Global reports a connection, records the default ringtone and a
 * playback volume two steps below the music stream maximum, and wires two buttons that open other
 * activities. Alarm state lives in static fields (listening, alarmActivated, vibrator,
 * mediaPlayer, previousAudioVolume) shared by the inner listener and receiver classes and the
 * static notification helper. StartListeningClickListener saves the current music volume, posts
 * notification id 0 and starts DetectionService with action "start". ClapReceiver, on a "Clap"
 * broadcast, sets alarmActivated, vibrates, loops the ringtone and replaces that notification, and
 * StopListeningClickListener undoes these steps, restoring the saved volume. onResume clicks the
 * stop button whenever alarmActivated is still set.
 */
package com.belrenex.toolsapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.onesignal.OneSignal;

import easypermissions.AfterPermissionGranted;
import easypermissions.EasyPermissions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JPMainClapActivity extends AppCompatActivity {

    /**
     * Same object as this; the inner classes use it to build intents and pending intents pointing
     * back at this activity.
     */
    private final Context context = this;

    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static and assigned only in onCreate, so the static clearNotification works only after an
     * instance has been created.
     */
    private static NotificationManager notificationManager;
    private LinearLayout adView;
    private LinearLayout nativeAdContainer;

    /**
     * Toggles read by ClapReceiver: vibration gates the vibrate pattern and audio gates ringtone
     * playback.
     */
    static boolean vibration = true;
    static boolean audio = true;
    static Uri audioFilePath;
    /**
     * Starting value only; onCreate replaces it with the stream maximum minus two.
     */
    static int audioVolume = 3;
    static boolean listening;
    static int previousAudioVolume;
    private static Vibrator vibrator;
    static boolean alarmActivated;
    private static MediaPlayer mediaPlayer;
    static boolean showInNotificationBar = true;
    private SharedPreferences.Editor ed;
    SharedPreferences mAudiopath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jpactivity_clapmain);

        // Notifications arriving while the app is in front are shown as system notifications, and
        // the device unsubscribes if the user disables notifications.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        setTitle("Clap Phone Finder!");
        if (Global.isNetworkAvailable(getApplication())) {
            getAds();
        }

        // Can be null when no default ringtone is set; ClapReceiver then skips creating a
        // MediaPlayer.
        audioFilePath = RingtoneManager.getActualDefaultRingtoneUri(context,
                RingtoneManager.TYPE_RINGTONE);
        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        audioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, a device whose music stream maximum is 15 gets an alarm volume of 13.
        audioVolume = audioVolume - 2;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        TextView mainTextView = (TextView) findViewById(R.id.mainTextView);


        Button works = (Button) findViewById(R.id.works);
        Button clapToPhone = (Button) findViewById(R.id.claptophone);
        works.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(JPMainClapActivity.this, JPWorksActivity.class);
                // CLEAR_TOP removes any activities above an existing instance of the target, so
                // repeated taps do not stack copies.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        clapToPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(JPMainClapActivity.this, JPSecondActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });


    }

    /**
     * Filled from the ad config response; full() reads interstitialAdUnitId when it builds each
     * interstitial.
     */
    public static String bannerAdUnitId, interstitialAdUnitId;

    /**
     * POSTs the app name, parses the reply as JSON and acts only when "status" equals "success"
     * ignoring case; network errors and JSON parse failures just print a stack trace, leaving the
     * ad id fields as they were (null if never set).
     */
    public void getAds() {
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://ads-config.example/allappmanage/technograph/getTechnoGraphAppData",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Response Fans", " : " + response);
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String status = jsonObj.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                JSONArray jsonArray = jsonObj.getJSONArray("data");
                                // Each entry overwrites bannerAdUnitId and interstitialAdUnitId
                                // and calls full(), so one interstitial loads per entry and the
                                // last entry's ids remain in the fields.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    bannerAdUnitId = jsonObject.getString("banner_id");
                                    interstitialAdUnitId = jsonObject.getString("industrial_id");

                                    full();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The server picks which ad ids to return from this app name.
                params.put("appname", "clap_To_find1");
                return params;
            }


        };
        // First attempt may wait 20000 ms before timing out; retry count and backoff use Volley's
        // defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued through Global's shared request queue under the tag "sharedpreference".
        Global.getInstance().addToRequestQueue(stringRequest, "sharedpreference");
    }

    /**
     * Loads an interstitial with the unit id in interstitialAdUnitId, only when a network is
     * available.
     */
    public void full() {
        if (Global.isNetworkAvailable(getApplication())) {
            // A new InterstitialAd is made per call, so each data entry in the response loads its
            // own ad.
            final InterstitialAd interstitialAd = new InterstitialAd(JPMainClapActivity.this);
            // set the ad unit ID
            interstitialAd.setAdUnitId(interstitialAdUnitId);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // Prepare an Interstitial Ad Listener
            interstitialAd.setAdListener(new AdListener() {
                // Shows the ad as soon as it finishes loading, without waiting for any user
                // action.
                public void onAdLoaded() {
                    interstitialAd.show();
                }
            });

            // Load ad
            interstitialAd.loadAd(adRequest);
        }
    }


    /**
     * Holds the screen's views given at construction and switches them into the alarm state when a
     * clap is reported.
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

        @SuppressLint("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarmActivated check makes repeated "Clap" broadcasts do nothing until the stop
            // listener clears the flag; a "Stop" action takes no action here.
            if (intent.getAction().equals("Clap") && !alarmActivated) {
                listening = false;
                alarmActivated = true;
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is
                // released at the end of this method, after the notification is posted.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wakeLock.acquire();
                if (vibration) {
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern is no delay, 500 ms on, 1000 ms off; repeat index 0 loops it until
                    // the stop listener calls vibrator.cancel().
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

                if (audio) {
                    AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                    // Forces normal ringer mode and sets music volume to audioVolume without
                    // showing UI; the stop listener later restores previousAudioVolume.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioVolume, 0);
                    if (audioFilePath != null)
                        mediaPlayer = MediaPlayer.create(context, audioFilePath);
                    // MediaPlayer.create can return null for an unplayable URI, so playback starts
                    // only when a player exists.
                    if (mediaPlayer != null) {
                        // Loops until the stop listener stops, releases and nulls the player.
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                    }
                }
                Intent newIntent = new Intent(context, JPMainClapActivity.class);
                // REORDER_TO_FRONT brings an existing instance of this activity forward rather
                // than starting a new one.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle("Clap! Phone Finder")
                        .setContentText(getString(R.string.stopAlarm))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pIntent)
                        .setOngoing(true)
                        .setAutoCancel(true);
                Notification notification = builder.build();
                // Uses id 0, the same as the listening notification, so it replaces that one with
                // the stop-alarm text.
                notificationManager.notify(0, notification);
                wakeLock.release();
            }
            else if (intent.getAction().equals("Stop")){

            }
        }
    }

    /**
     * Puts the screen into listening mode: saves the music volume, optionally shows the listening
     * notification and starts DetectionService.
     */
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
            // Requests any missing permissions through EasyPermissions; the remaining steps of
            // this click run in the same call without waiting for the user's answer.
            permissionAlert();

            // Stays disabled until the stop listener re-enables it, so further taps do nothing
            // while listening.
            startListeningButton.setEnabled(false);
            listening = true;
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            // Saved before ClapReceiver can change the music volume, so the stop listener can put
            // it back.
            previousAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (showInNotificationBar) {
                Intent newIntent = new Intent(context, JPMainClapActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, newIntent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle("Clap! Phone Finder")
                        .setContentText(getString(R.string.listening))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pIntent)
                        .setOngoing(true)
                        .setAutoCancel(true);
                Notification notification = builder.build();
                notificationManager.notify(0, notification);
            }
            // The "action" extra tells DetectionService to start; the stop listener ends it with
            // stopService.
            Intent intent = new Intent(JPMainClapActivity.this, DetectionService.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "start");
            intent.putExtras(bundle);
            startService(intent);
            mainTextView.setVisibility(View.GONE);
            statusTextView.setVisibility(View.GONE);
            startListeningButton.setVisibility(View.GONE);
            // Re-enabled here because the stop listener disables it when tapped.
            stopListeningButton.setEnabled(true);
            stopListeningButton.setVisibility(View.VISIBLE);
            listenImageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Ends listening or a running alarm and returns the screen to its idle layout.
     */
    class StopListeningClickListener implements View.OnClickListener {
        private final Button stopListeningButton;
        private final TextView statusTextView;
        private final TextView mainTextView;
        private final Button startListeningButton;
        private final ImageView listenImageView;

        StopListeningClickListener(Button stopListeningButton, TextView statusTextView, TextView mainTextView,
                                   Button startListeningButton, ImageView listenImageView) {
            this.stopListeningButton = stopListeningButton;
            this.statusTextView = statusTextView;
            this.mainTextView = mainTextView;
            this.startListeningButton = startListeningButton;
            this.listenImageView = listenImageView;
        }

        @Override
        public void onClick(View view) {
            stopListeningButton.setEnabled(false);

            notificationManager.cancel(0);
            AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
            // Restores the value saved on start; if start never ran, previousAudioVolume is still
            // 0 and the music stream is muted.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousAudioVolume, 0);
            clearNotification();
            stopService(new Intent(JPMainClapActivity.this, DetectionService.class));
            // The found message, vibration cancel and player release apply only when a clap
            // actually triggered the alarm; otherwise only the layout is reset.
            if (alarmActivated) {
                statusTextView.setText(getString(R.string.found));
                statusTextView.setTextColor(Color.RED);
                statusTextView.setTextSize(40);
            }
            if (vibrator != null && alarmActivated) {
                vibrator.cancel();
            }
            if (mediaPlayer != null && alarmActivated) {
                mediaPlayer.stop();
                mediaPlayer.release();
                // Nulled so a later alarm creates a fresh player instead of touching a released
                // one.
                mediaPlayer = null;
            }
            mainTextView.setVisibility(View.VISIBLE);
            startListeningButton.setText(getString(R.string.startListening));
            startListeningButton.setVisibility(View.VISIBLE);
            startListeningButton.setEnabled(true);
            stopListeningButton.setVisibility(View.GONE);
            listenImageView.setVisibility(View.GONE);
            stopListeningButton.setText(getString(R.string.stopListening));
            // Cleared last so the next "Clap" broadcast passes ClapReceiver's guard again.
            alarmActivated = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The listener opens JPSettingsActivity and returns true, which consumes the click before
        // onOptionsItemSelected is reached.
        MenuItem item = menu.findItem(R.id.settings);
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(getApplicationContext(), JPSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // Returning true makes the menu visible.
        return true;
    }

    /**
     * Opens JPSettingsActivity using this activity as the launching context.
     */
    class SettingsMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            Intent intent = new Intent(JPMainClapActivity.this, JPSettingsActivity.class);
            startActivity(intent);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Consumes the settings selection without further action; other items go to the default
        // handling.
        if (id == R.id.settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While an alarm is active, resuming the screen runs the stop button's click listener as
        // if the user had tapped it.
        if (alarmActivated) {
            Button stopButton = (Button) findViewById(R.id.stopListeningButton);
            stopButton.performClick();
        }
    }

    /**
     * Cancels notification id 0, the id used by both the listening and the alarm notifications.
     */
    public static void clearNotification() {
        notificationManager.cancel(0);
    }

    public static void addNotification() {
        if (showInNotificationBar) {

        }
    }

    /**
     * Request code linking the permission request to the annotated permissionAlert method.
     */
    private static final int RC_AUDIO_STORAGE_PERM = 123;

    /**
     * EasyPermissions calls this method again once every permission for request code 123 has been
     * granted.
     */
    @AfterPermissionGranted(RC_AUDIO_STORAGE_PERM)
    public void permissionAlert() {
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Asks only when at least one of the three permissions is missing; otherwise nothing
        // happens.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "This app needs access to your storage so you can save photos.",
                    RC_AUDIO_STORAGE_PERM, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which invokes the method annotated with this
        // request code when all permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
