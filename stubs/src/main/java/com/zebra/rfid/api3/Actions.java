// Stand-in for the Zebra RFID reader SDK (com.zebra.rfid.api3), written from the app's calls in
// DeviceZebraBase; it is not the vendor's code and has only the members the app uses.
package com.zebra.rfid.api3;

import java.util.ArrayDeque;

/**
 * What the reader does with the tags in its field: inventory, tag access, and the reads it has
 * reported and not yet handed over.
 */
public class Actions {

    /** Reads kept for {@link #getReadTags}; older ones are dropped past this. */
    private static final int READ_BUFFER = 1000;

    public final Inventory Inventory;
    public final TagAccess TagAccess;
    public final PreFilters PreFilters;

    private final ArrayDeque<TagData> readTags = new ArrayDeque<>();

    Actions(RFIDReader reader) {
        Inventory = new Inventory(reader);
        TagAccess = new TagAccess(reader);
        PreFilters = new PreFilters(reader);
    }

    /**
     * Hands over up to {@code maxTags} reads reported since the last call, oldest first, and forgets
     * them.
     */
    public TagData[] getReadTags(int maxTags) {
        synchronized (readTags) {
            TagData[] tags = new TagData[Math.min(maxTags, readTags.size())];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = readTags.poll();
            }
            return tags;
        }
    }

    void report(TagData tag) {
        synchronized (readTags) {
            readTags.add(tag);
            while (readTags.size() > READ_BUFFER) {
                readTags.poll();
            }
        }
    }

    /**
     * Inventory: once performed, the reader reads every tag in the field each round, on its own
     * thread, until stopped. Each read is kept for getReadTags and announced with eventReadNotify.
     */
    public static class Inventory {

        /** Pause between two rounds over the field. */
        private static final long ROUND_MS = 50;

        private final RFIDReader reader;
        private volatile Thread thread;

        Inventory(RFIDReader reader) {
            this.reader = reader;
        }

        /**
         * Starts the inventory; does nothing if it is running already.
         */
        public synchronized void perform() throws InvalidUsageException, OperationFailureException {
            reader.requireConnected();
            if (thread == null) {
                thread = new Thread(this::run, "rfid-inventory");
                thread.setDaemon(true);
                thread.start();
            }
        }

        /**
         * Stops the inventory and the access read that went with it. When this returns no further
         * read is reported.
         */
        public void stop() throws InvalidUsageException, OperationFailureException {
            halt();
        }

        void halt() {
            Thread running;
            synchronized (this) {
                running = thread;
                thread = null;
            }
            // A listener may stop the inventory from the inventory thread itself.
            if (running != null && running != Thread.currentThread()) {
                boolean interrupted = false;
                while (running.isAlive()) {
                    try {
                        running.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            reader.Actions.TagAccess.endRead();
        }

        private void run() {
            while (thread == Thread.currentThread()) {
                for (Handheld.Tag tag : Handheld.tagsInField()) {
                    if (thread != Thread.currentThread()) {
                        return;
                    }
                    reader.Actions.report(reader.Actions.TagAccess.read(tag));
                    reader.Events.notifyRead();
                }
                try {
                    Thread.sleep(ROUND_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Pre-filters on the inventory. The app adds none, so there is nothing to filter by.
     */
    public static class PreFilters {

        private final RFIDReader reader;

        PreFilters(RFIDReader reader) {
            this.reader = reader;
        }

        public void deleteAll() throws InvalidUsageException, OperationFailureException {
            reader.requireConnected();
        }
    }
}
