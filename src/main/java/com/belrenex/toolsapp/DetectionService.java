/*
 * Listens to the microphone on a thread of its own and raises a local "Clap" broadcast each time
 * the sound turns loud. onStartCommand starts the recording at most once, using the recording flag
 * as a guard. onDestroy only clears that flag. The thread checks the flag after every read, then
 * stops and releases the AudioRecord itself. The recorder and the sample buffer are used only by
 * that thread once it starts.
 */
package com.belrenex.toolsapp;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records the microphone while started with action "start" and sends the local broadcast "Clap"
 * when it hears one. A clap is a read whose peak reaches CLAP_THRESHOLD right after a read that
 * stayed below it, so a steady loud sound counts once. stopService ends the recording.
 */
public class DetectionService extends Service {

    private static final int SAMPLE_RATE = 44100;
    /**
     * Peak amplitude of a clap, out of 32767.
     */
    private static final int CLAP_THRESHOLD = 20000;

    private volatile boolean recording;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The !recording guard keeps a second "start" from opening a second AudioRecord while one
        // is still running.
        if (intent != null && "start".equals(intent.getStringExtra("action")) && !recording) {
            startRecording();
        }
        // START_NOT_STICKY means Android does not recreate the service after its process is
        // killed, so listening resumes only when it is started again.
        return START_NOT_STICKY;
    }

    private void startRecording() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Without RECORD_AUDIO the recorder is not initialised: there is nothing to listen to.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            stopSelf();
            return;
        }
        audioRecord.startRecording();
        // This is set before the thread starts, so its loop does not end at once.
        recording = true;
        // getMinBufferSize counts bytes, and each 16-bit sample takes two of them; for example,
        // 3584 bytes gives 1792 shorts per read.
        final short[] buffer = new short[bufferSize / 2];
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loud = false;
                while (recording) {
                    // A blocking read; a negative error code skips the loop, so the peak stays 0
                    // and the read counts as quiet.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    int peak = 0;
                    for (int i = 0; i < read; i++) {
                        peak = Math.max(peak, Math.abs(buffer[i]));
                    }
                    boolean wasLoud = loud;
                    loud = peak >= CLAP_THRESHOLD;
                    // Only a rise from quiet to loud counts: peaks of 500, 30000, 30000, 500,
                    // 30000 give two broadcasts. The recording check drops a clap read after
                    // onDestroy.
                    if (loud && !wasLoud && recording) {
                        LocalBroadcastManager.getInstance(DetectionService.this).sendBroadcast(new Intent("Clap"));
                    }
                }
                // Stopped and released here, not in onDestroy, so no read is left running on it.
                audioRecord.stop();
                audioRecord.release();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // This only signals the thread; the recorder is released once the current read returns.
        recording = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
