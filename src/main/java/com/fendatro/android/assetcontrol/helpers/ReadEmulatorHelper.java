/*
 * Simulates reader input for an activity by replaying lines from ReadEmulator.txt in the app's
 * files directory. Each emulate method starts a new thread, so listener callbacks arrive off the
 * UI thread. readEmulatorFile loads the usable lines. sendEpcsAndBarcodes first delivers every
 * EPC-shaped line, then every other line as a barcode, depending on which listener interfaces the
 * activity implements.
 */
package com.fendatro.android.assetcontrol.helpers;

import com.fendatro.android.assetcontrol.activities.BaseReceiverActivity;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ReadEmulatorHelper {

    public static void emulateReadsWithTriggers(BaseReceiverActivity activity) {

        Thread thread = new Thread(() -> {

            try {
                // Press, wait 500 ms, replay, wait 400 ms, release; an activity without
                // TriggerListener still receives the reads.
                if (activity instanceof TriggerListener) {
                    ((TriggerListener) activity).onTriggerPressed();
                    Thread.sleep(500);
                }

                sendEpcsAndBarcodes(activity);

                if (activity instanceof TriggerListener) {
                    Thread.sleep(400);
                    ((TriggerListener) activity).onTriggerReleased();
                }

            } catch (InterruptedException e) {
                // An interrupted sleep ends the replay early, and a pending trigger release is
                // then not sent.
                e.printStackTrace();
            }
        });

        thread.start();
    }

    public static void emulateReadsWithoutTriggers(BaseReceiverActivity activity) {
        Thread thread = new Thread(() -> {

            try {
                sendEpcsAndBarcodes(activity);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        thread.start();
    }

    private static void sendEpcsAndBarcodes(BaseReceiverActivity activity)
            throws InterruptedException {

        List<String> values = readEmulatorFile(activity);

        if (activity instanceof EpcListener) {

            for(String s : values) {
                // A line counts as an EPC when it has exactly 24 characters and no "B:" prefix;
                // "-30" is passed with every EPC.
                if (s.length() == 24 && !s.startsWith("B:")) {
                    ((EpcListener) activity).onEpcListened(s, "-30");
                    Thread.sleep(100);
                }
            }
        }

        if (activity instanceof BarcodeListener ) {

            for(String s : values) {
                // Skips lines already sent as EPCs, so a 24-character line starting with "B:"
                // still goes out as a barcode; "B:12345" is delivered as "12345".
                if (s.length() == 24 && !s.startsWith("B:")) continue;
                if (s.startsWith("B:")) s = s.substring(2);

                ((BarcodeListener) activity).onBarcodeListened(s, 3);
                Thread.sleep(100);
            }
        }
    }

    private static List<String> readEmulatorFile(BaseReceiverActivity activity)
    {
        List<String> values = new ArrayList<>();
        try {

            File file = new File(activity.getFilesDir(), "ReadEmulator.txt");

            if (file.exists()) {
                try (FileInputStream inputStream = new FileInputStream(file);
                     BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream))) {

                    for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
                        String trimmed = s.trim();
                        // Blank lines and lines starting with "--" are dropped; a missing file or
                        // read error returns what was collected so far, possibly nothing.
                        if (!trimmed.startsWith("--") && trimmed.length() > 0) {
                            values.add(trimmed);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }
}
