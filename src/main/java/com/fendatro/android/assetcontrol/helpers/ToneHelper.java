/*
 * Plays short sine-wave beeps for tag found, tag located and error events. Each request picks a
 * frequency and duration. A new thread then releases the previous AudioTrack and replaces it with
 * a freshly generated static track, so a new beep cuts off one still playing.
 */
package com.fendatro.android.assetcontrol.helpers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneHelper {

    private static AudioTrack audioTrack;

    public static void playTagFoundSound() {

        play(1440, 100);
    }

    public static void playTagLocatedSound(double distance) {

        // Pitch rises with distance: 700 Hz at 0, 750 Hz at 5.
        double frequency = 700 + distance * 10;

        play(frequency, 50);
    }

    public static void playErrorSound() {

        play(1700, 800);
    }

    private static void play(double frequency, int duration) {

        play(frequency, duration, 1);
    }

    private static void play(double frequency, int duration, float gain) {

        // The tone is built and started off the caller's thread, one thread at a time.
        Thread thread = new Thread(() -> {

            synchronized (ToneHelper.class) {
                try {
                    if (audioTrack != null) {
                        audioTrack.release();
                    }

                    audioTrack = generateTone(frequency, duration, gain);

                    audioTrack.play();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Builds a static stereo 16-bit sine tone at 44.1 kHz.
     */
    private static AudioTrack generateTone(double freqHz, int durationMs, float gain) {

        // Two interleaved channels, so the sample count is kept even
        int sampleCount = (int) (durationMs / 1000.0 * 88200.0) & ~1;

        // 88200 is 44100 frames per second times two channels: 100 ms gives 8820 samples, 4410
        // frames, and the 17640-byte buffer passed to AudioTrack.
        short[] samples = new short[sampleCount];

        for (int i = 0; i < samples.length; i += 2) {
            // i / 2 is the frame index and 44100 / freqHz the period in frames; 0x7FFF scales to
            // full 16-bit amplitude, and both channels get the same sample.
            short sample = (short)(Math.sin(2 * Math.PI * (i / 2)/(44100.0 / freqHz)) * 0x7FFF);
            samples[i + 0] = sample;
            samples[i + 1] = sample;
        }

        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, samples.length * 2,
                AudioTrack.MODE_STATIC);

        audioTrack.setStereoVolume(gain, gain);
        audioTrack.write(samples, 0, samples.length);

        return audioTrack;
    }
}
