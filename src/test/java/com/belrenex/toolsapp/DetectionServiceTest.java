/*
 * Runs DetectionService's recording thread for real against a ShadowAudioRecord source. The source
 * fills every read with the current level and counts the reads. Each hear call holds a level for
 * at least five reads, then idles the main looper so that queued "Clap" broadcasts reach the
 * counting receiver. Quiet, loud, quiet, loud must give two claps, and a loud level after destroy
 * must give none.
 */
package com.belrenex.toolsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** DetectionService started as the clap screen starts it, hearing what the microphone source gives. */
@RunWith(RobolectricTestRunner.class)
public class DetectionServiceTest {

    /**
     * These lie on either side of the service's CLAP_THRESHOLD of 20000.
     */
    private static final short QUIET = 500;
    private static final short LOUD = 30000;

    /**
     * volatile because the service's recording thread reads it while the test thread changes it.
     */
    private volatile short level = QUIET;
    private final AtomicInteger reads = new AtomicInteger();
    private final AtomicInteger claps = new AtomicInteger();

    @Test
    public void aClapIsBroadcastOnceAndStoppingEndsTheListening() throws InterruptedException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, level);
                reads.incrementAndGet();
                try {
                    // Sleeping 1 ms per read paces the recording thread so it does not spin.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reporting the full size means every sample in the buffer holds the level.
                return size;
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                claps.incrementAndGet();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("Clap"));
        // startCommand runs onStartCommand with the "start" extra, which opens the shadowed
        // recorder and starts the thread.
        ServiceController<DetectionService> service = Robolectric.buildService(DetectionService.class,
                new Intent(app, DetectionService.class).putExtra("action", "start")).create().startCommand(0, 1);

        hear(QUIET);
        assertEquals(0, claps.get());
        hear(LOUD);
        assertEquals(1, claps.get());
        hear(QUIET);
        // The sound must drop back to quiet before the next loud stretch counts as a second clap.
        hear(LOUD);
        assertEquals(2, claps.get());

        hear(QUIET);
        service.destroy();
        // 100 ms lets the thread see the cleared flag and leave its loop. The following 100 ms of
        // loud sound, then idling, would deliver any broadcast it still made.
        Thread.sleep(100);
        level = LOUD;
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, claps.get());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Holds the sound for several reads of the service, then delivers what it broadcast. */
    private void hear(short sound) throws InterruptedException {
        level = sound;
        // A read under way when the level changes may return the old level, so the test waits for
        // five more reads, up to 500 × 10 ms = 5 s.
        int until = reads.get() + 5;
        for (int i = 0; i < 500 && reads.get() < until; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
