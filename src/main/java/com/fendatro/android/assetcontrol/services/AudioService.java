/*
 * Plays short sine-wave beeps for RFID tag events on the worker thread of an IntentService. The
 * static helpers each send an intent carrying an action, plus a proximity extra for located tags.
 * onHandleIntent runs these intents one at a time and maps each action to a frequency and duration
 * for generateTone. Playback is gated by the shared flag Application.IS_AUDIO_STARTED:
 * ACTION_START sets it and stopAction clears it. One static AudioTrack is shared across tones and
 * across both threads.
 */
package com.fendatro.android.assetcontrol.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fendatro.android.assetcontrol.core.Application;

import java.util.Arrays;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioService extends IntentService {
    private static final String ACTION_START = "com.fendatro.android.rfidmobile.services.action.START";

    private static final String ACTION_PLAY_NEW_TAG = "com.fendatro.android.rfidmobile.services.action.PLAY_NEW_TAG";
    private static final String ACTION_PLAY_WRONG_LOCATED_TAG = "com.fendatro.android.rfidmobile.services.action.PLAY_WRONG_LOCATED_TAG";
    private static final String ACTION_PLAY_WELL_LOCATED_TAG = "com.fendatro.android.rfidmobile.services.action.PLAY_WELL_LOCATED_TAG";
    private static final String ACTION_PLAY_TAG_FOUND = "com.fendatro.android.rfidmobile.services.action.PLAY_TAG_FOUND";
    private static final String ACTION_PLAY_TAG_LOCATED = "com.fendatro.android.rfidmobile.services.action.PLAY_TAG_LOCATED";

    /**
     * Static so that the static stopAction can reach it and one track is reused across tones; it
     * is touched from both the worker thread and the caller of stopAction, under the class lock.
     */
    private static AudioTrack audioTrack;

    public AudioService() {
        super("AudioService");
    }

    /**
     * Starts this service and enables audio playback. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startAction(Context context) {
        // startService queues intents in order, so a start sent before play requests is handled
        // before them.
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
    }

    public static void playNewTag(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_PLAY_NEW_TAG);
        context.startService(intent);
    }

    public static void playWrongLocatedTag(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_PLAY_WRONG_LOCATED_TAG);
        context.startService(intent);
    }

    public static void playWellLocatedTag(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_PLAY_WELL_LOCATED_TAG);
        context.startService(intent);
    }

    public static void playTagFoundAction(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_PLAY_TAG_FOUND);
        context.startService(intent);
    }

    /**
     * The proximity value is read back under the same "proximity" key when the intent is handled.
     */
    public static void playTagLocatedAction(Context context, double proximity) {
        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(ACTION_PLAY_TAG_LOCATED);
        intent.putExtra("proximity", proximity);
        context.startService(intent);
    }

    /**
     * This locks the class, the same lock as generateTone, so a stop never interleaves with a tone
     * being written. The track is stopped but not released, so the next tone sees it is not
     * playing and builds a new one.
     */
    public static synchronized void stopAction() {
        Application.IS_AUDIO_STARTED = false;
        try {
            if (audioTrack != null) {
                audioTrack.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // While the flag is false, only ACTION_START passes, so play requests sent before
            // start or after stopAction are dropped silently.
            if (action != null && (Application.IS_AUDIO_STARTED || action.equals(ACTION_START))) {
                switch (action) {
                    case ACTION_START:
                        handleActionStart();
                        break;
                    case ACTION_PLAY_NEW_TAG:
                        handleActionPlayNewTag();
                        break;
                    case ACTION_PLAY_WRONG_LOCATED_TAG:
                        handleActionPlayWrongLocatedTag();
                        break;
                    case ACTION_PLAY_WELL_LOCATED_TAG:
                        handleActionPlayWellLocatedTag();
                        break;
                    case ACTION_PLAY_TAG_FOUND:
                        handleActionPlayTagFound();
                        break;
                    case ACTION_PLAY_TAG_LOCATED:
                        // A missing extra defaults to 0, which gives a 600 Hz tone.
                        double proximity = intent.getDoubleExtra("proximity", 0);
                        handleActionPlayTagLocated(proximity);
                        break;
                }
            }
        }
    }

    private void handleActionStart() {
        Application.IS_AUDIO_STARTED = true;
    }

    private void handleActionPlayNewTag() {
        play(2000, 100);
    }

    private void handleActionPlayWrongLocatedTag() {
        play(500, 100);
    }

    private void handleActionPlayWellLocatedTag() {
        play(800, 100);
    }

    private void handleActionPlayTagFound() {
        play(1400, 100);
    }

    public void handleActionPlayTagLocated(double proximity) {
        // Pitch rises 10 Hz per unit of proximity; for example, proximity 20 gives 600 + 200 = 800
        // Hz, played for 50 ms.
        play(600.0 + 10 * proximity, 50);
    }

    private void play(double freqOfTone, int duration) {
        play(freqOfTone, duration, 1);
    }

    /**
     * Exceptions from tone generation or the AudioTrack are printed and swallowed, so one failed
     * beep does not stop later intents.
     */
    private void play(double freqOfTone, int duration, float vol) {
        try {
            generateTone(freqOfTone, duration, vol);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static synchronized void generateTone(double freqOfTone, int duration, float vol) {
        // 88200 is 44100 frames per second times two interleaved stereo channels; 100 ms gives
        // 8820 shorts and 50 ms gives 4410.
        int numSamples = (int) (duration / 1000.0 * 88200.0);
        // The count is kept even so every left/right pair is complete; for example, 25 ms gives
        // 2205, which is trimmed to 2204.
        numSamples = (numSamples % 2 == 0) ? numSamples : numSamples - 1;


        double sample[] = new double[numSamples];

        short generatedSnd[] = new short[numSamples];
        double dfreqOfTone = freqOfTone;

        for (int i = 0; i < numSamples; ++i) // Fill the sample array
        {
            // i / 2 is integer division, so both channels of a frame get the same value; one
            // period spans 44100 / freq frames.
            sample[i] = Math.sin(2 * Math.PI * (i / 2) / (44100.0 / dfreqOfTone)); // Sine wave
            // Scaling by Short.MAX_VALUE uses the full 16-bit range; the vol argument is applied
            // later through setStereoVolume, not here.
            generatedSnd[i] = (short) (sample[i] * Short.MAX_VALUE);  // Higher amplitude increases volume
        }

        for (int i = 0; i < numSamples; i += 2) {
            generatedSnd[i + 1] = generatedSnd[i];
        }

        // The gap of silence is a quarter of the tone's length; for example, 8820 shorts give 2205
        // shorts of silence.
        int silenceLength = numSamples / 4;
        short generatedSilence[] = new short[silenceLength];
        Arrays.fill(generatedSilence, (short) 0);

        // A new track is built when none exists, when it failed to initialize, or when it is not
        // playing, such as after stopAction. The old track is released first.
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED ||
                audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            if (audioTrack != null) {
                audioTrack.release();
            }
            // The buffer size is in bytes, and two bytes per 16-bit sample make it hold exactly
            // one tone.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, numSamples * 2, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(vol, vol);     // Set the volume
            audioTrack.write(generatedSnd, 0, generatedSnd.length);     // Load the track
            audioTrack.play();                              // Play the track
        } else {
            // The track is still playing, so the tone is appended after a gap of silence instead
            // of building a new track, which separates it from the previous beep.
            audioTrack.flush();
            audioTrack.write(generatedSilence, 0, generatedSilence.length);     // Load the track
            audioTrack.write(generatedSnd, 0, generatedSnd.length);     // Load the track
        }
    }
}
