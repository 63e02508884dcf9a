/*
 * Drives the app's real activities under Robolectric. open builds and sets up each screen, and
 * next takes the intent a click started from the shadow and opens it, so a test follows the user's
 * path. setUp resets the static settings, makes RINGTONE the default ringtone, registers media for
 * both URIs and records every MediaPlayer that is created. tearDown destroys every screen that was
 * opened, so a later test's clap reaches only its own screens. A clap is the local "Clap"
 * broadcast that DetectionService sends, followed by idling the main looper so that receivers run.
 */
package com.belrenex.toolsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app's screens, opened from the launcher activity as the user moves through them. */
@RunWith(RobolectricTestRunner.class)
public class ClapPhoneFinderTest {

    /**
     * RINGTONE is set as the system default ringtone; CHOSEN is what the ringtone picker returns
     * in settingsDecideWhatTheAlarmDoes.
     */
    private static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/1");
    private static final Uri CHOSEN = Uri.parse("content://media/internal/audio/media/2");
    /**
     * This is the order in which the clap screen asks for the permissions; the permission test
     * compares whole arrays.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Filled by the create listener in creation order; its size is the number of alarms that
     * started a sound.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Every controller built by open, destroyed in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // These statics survive between tests in one JVM, so every test starts from the same
        // settings.
        JPMainClapActivity.audio = true;
        JPMainClapActivity.vibration = true;
        JPMainClapActivity.showInNotificationBar = true;
        JPSecondActivity.alarmActivated = false;
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, RINGTONE);
        for (Uri uri : new Uri[] {RINGTONE, CHOSEN}) {
            // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay.
            // ShadowMediaPlayer throws on setDataSource for a source that has no registered info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // As on a device: a released player throws when it is used again.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
    }

    /** Closes what the test opened, so that no screen of it takes a later test's clap. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Skips screens the test already destroyed, as
            // aClosedClapScreenLeavesTheClapToTheOpenOne does.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        opened.clear();
    }

    @Test
    public void launcherOpensTheMainScreenWhoseButtonsAndMenuOpenTheOthers() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent comes from the manifest's launcher entry, so this checks which
        // activity is the entry point.
        assertEquals(JPMainClapActivity.class.getName(), launch.getComponent().getClassName());
        JPMainClapActivity main = open(JPMainClapActivity.class, launch).get();
        assertEquals("Clap Phone Finder!", main.getTitle().toString());
        // On first opening, the sound is the system default ringtone and the volume is 13.
        assertEquals(RINGTONE, JPMainClapActivity.audioFilePath);
        assertEquals(13, JPMainClapActivity.audioVolume);

        main.findViewById(R.id.works).performClick();
        JPWorksActivity works = next(main, JPWorksActivity.class);
        // The banner AdView is added as the first child of r_layout2.
        assertTrue(((ViewGroup) works.findViewById(R.id.r_layout2)).getChildAt(0) instanceof AdView);
        works.findViewById(R.id.closebtn).performClick();
        next(works, JPMainClapActivity.class);
        // The close button and back each start the main screen, so next is called once for each.
        works.onBackPressed();
        assertTrue(works.isFinishing());
        next(works, JPMainClapActivity.class);

        main.findViewById(R.id.claptophone).performClick();
        JPSecondActivity clap = next(main, JPSecondActivity.class);
        clap.onBackPressed();
        assertTrue(clap.isFinishing());
        next(clap, JPMainClapActivity.class);

        // The menu is built and clicked by clickMenuItem rather than through a real action bar.
        clickMenuItem(main, R.id.settings);
        next(main, JPSettingsActivity.class);
    }

    @Test
    public void startListeningPostsTheNotificationStartsDetectionAndShowsTheListeningViews() {
        JPSecondActivity clap = openClapScreen().get();
        clap.findViewById(R.id.startListeningButton).performClick();

        assertEquals("Listening for a clap", notificationText());
        // Robolectric only records the started intent; DetectionService itself does not run here.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DetectionService.class.getName(), service.getComponent().getClassName());
        assertEquals("start", service.getStringExtra("action"));
        assertTrue(clap.findViewById(R.id.listenImageView).isShown());
        assertTrue(clap.findViewById(R.id.stopListeningButton).isShown());
        assertFalse(clap.findViewById(R.id.startListeningButton).isShown());
    }

    @Test
    public void aClapRaisesOneAlarmWithTheSettingsChosen() {
        JPSecondActivity clap = openClapScreen().get();
        clap.findViewById(R.id.startListeningButton).performClick();
        clap();

        assertTrue(shadowOf(vibrator).isVibrating());
        // Starts at once, vibrates for 500 ms, then pauses for 1000 ms.
        assertArrayEquals(new long[] {0, 500, 1000}, shadowOf(vibrator).getPattern());
        // One clap gives one player, looping the default ringtone at the default volume of 13.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        assertEquals(DataSource.toDataSource(app, RINGTONE), shadowOf(players.get(0)).getDataSource());
        assertEquals(13, musicVolume(clap));
        assertEquals("Clap detected!", text(clap, R.id.statusTextView));
        assertEquals("Stop alarm", text(clap, R.id.stopListeningButton));
        assertTrue(clap.findViewById(R.id.stopListeningButton).isShown());
        assertEquals("Stop alarm", notificationText());

        clap();
        // A second clap while the alarm rings creates no new player.
        assertEquals(1, players.size());
    }

    @Test
    public void comingBackToTheRingingScreenStopsTheAlarmAndRestoresTheVolume() {
        ActivityController<JPSecondActivity> controller = openClapScreen();
        JPSecondActivity clap = controller.get();
        // Set to 5 before the alarm so the test can see that the volume is restored to it.
        audioManager(clap).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        clap.findViewById(R.id.startListeningButton).performClick();
        clap();
        shadowOf(app).clearStartedServices();

        // Pausing and resuming is how the user returns to the screen while it rings.
        controller.pause().resume();

        assertEquals(5, musicVolume(clap));
        assertFalse(shadowOf(vibrator).isVibrating());
        // isReallyPlaying reads the shadow's state instead of calling the player itself.
        assertFalse(shadowOf(players.get(0)).isReallyPlaying());
        assertEquals("Found!", text(clap, R.id.statusTextView));
        assertNull(notification());
        assertEquals(DetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(clap.findViewById(R.id.startListeningButton).isShown());
        assertFalse(clap.findViewById(R.id.stopListeningButton).isShown());
        assertFalse(JPSecondActivity.alarmActivated);
    }

    @Test
    public void aClosedClapScreenLeavesTheClapToTheOpenOne() {
        ActivityController<JPSecondActivity> closed = openClapScreen();
        closed.get().onBackPressed();
        // This screen is fully destroyed first, so the clap must reach the second screen's
        // receiver.
        closed.pause().stop().destroy();
        JPSecondActivity open = openClapScreen().get();
        open.findViewById(R.id.startListeningButton).performClick();
        clap();
        assertEquals("Clap detected!", text(open, R.id.statusTextView));
    }

    @Test
    public void settingsDecideWhatTheAlarmDoes() {
        JPSecondActivity clap = openClapScreen().get();
        clickMenuItem(clap, R.id.settings);
        // The clap screen stays alive while settings is open, so changes made in settings apply to
        // its next alarm.
        JPSettingsActivity settings = next(clap, JPSettingsActivity.class);

        settings.findViewById(R.id.chooseSoundFileButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // receiveResult delivers onActivityResult with CHOSEN as the picked ringtone.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, CHOSEN));
        ((SeekBar) settings.findViewById(R.id.soundVolumeSeekBar)).setProgress(7);
        clap.findViewById(R.id.startListeningButton).performClick();
        clap();
        assertEquals(DataSource.toDataSource(app, CHOSEN), shadowOf(players.get(0)).getDataSource());
        assertEquals(7, musicVolume(clap));
        clap.findViewById(R.id.stopListeningButton).performClick();

        settings.findViewById(R.id.enableSoundCheckbox).performClick();
        settings.findViewById(R.id.enableVibrationCheckbox).performClick();
        clap.findViewById(R.id.startListeningButton).performClick();
        clap();
        // Still one player, from the first alarm: with sound off, the second alarm creates none.
        assertEquals(1, players.size());
        assertFalse(shadowOf(vibrator).isVibrating());
        clap.findViewById(R.id.stopListeningButton).performClick();
        assertEquals("Found!", text(clap, R.id.statusTextView));

        settings.findViewById(R.id.showNotificationsCheckbox).performClick();
        clap.findViewById(R.id.startListeningButton).performClick();
        // With notifications off, starting to listen posts no notification.
        assertNull(notification());
        settings.findViewById(R.id.showNotificationsCheckbox).performClick();
        // Turning notifications back on posts "Not listening" at once.
        assertEquals("Not listening", notificationText());

        clickMenuItem(settings, R.id.main);
        next(settings, JPMainClapActivity.class);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void startAsksForTheMissingPermissionsAndRunsAgainOnceAllAreGranted() {
        JPSecondActivity clap = openClapScreen().get();
        clap.findViewById(R.id.startListeningButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(clap).getLastRequestedPermission();
        // Robolectric grants no permissions by default, so all three are asked for under request
        // code 123.
        assertEquals(123, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // The system grants the microphone only: running permissionAlert again asks for the rest.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        clap.onRequestPermissionsResult(123, PERMISSIONS, new int[] {granted, denied, denied});
        // A partial grant does not run the start again, so the last request still holds all three
        // permissions.
        assertEquals(PERMISSIONS.length, shadowOf(clap).getLastRequestedPermission().requestedPermissions.length);
        clap.onRequestPermissionsResult(123, PERMISSIONS, new int[] {granted, granted, granted});
        // Once every result is granted, the start runs again and asks only for the two still
        // missing, because the shadow holds only RECORD_AUDIO.
        assertArrayEquals(new String[] {PERMISSIONS[1], PERMISSIONS[2]},
                shadowOf(clap).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(PERMISSIONS);
        JPSecondActivity allowed = openClapScreen().get();
        allowed.findViewById(R.id.startListeningButton).performClick();
        // With every permission held, starting asks for nothing.
        assertNull(shadowOf(allowed).getLastRequestedPermission());
    }

    /**
     * Opens the main screen and follows its clap button, as a user would.
     */
    private ActivityController<JPSecondActivity> openClapScreen() {
        JPMainClapActivity main = open(JPMainClapActivity.class, null).get();
        main.findViewById(R.id.claptophone).performClick();
        return open(JPSecondActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller;
    }

    private <T extends Activity> T next(Activity from, Class<T> expected) {
        // Takes the intent the screen started last, checks its target class and opens it with that
        // intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent).get();
    }

    private static void clickMenuItem(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity's own onCreateOptionsMenu fills the RoboMenu. With no listener set on the
        // item, click passes it to the activity's onOptionsItemSelected.
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(id)).click();
    }

    private void clap() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Clap"));
        // sendBroadcast posts delivery to the main looper, so idling it runs the receivers before
        // the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AudioManager audioManager(Activity activity) {
        return (AudioManager) activity.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private static int musicVolume(Activity activity) {
        return audioManager(activity).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private Notification notification() {
        // The app posts its notification under id 0.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private String notificationText() {
        // Throws when nothing is posted; tests use notification() to check for absence.
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
