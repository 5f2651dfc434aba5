package com.fendatro.android.assetcontrol.exceptions;

import com.android.volley.RequestQueue;

/**
 * Thrown when one page of a download fails. It carries the queue the page belonged to, so the
 * catcher can cancel the rest of that download.
 */
public class SyncDownloadException extends Exception {

    private final RequestQueue queue;

    public SyncDownloadException(RequestQueue queue, String message) {
        super(message);
        this.queue = queue;
    }

    public RequestQueue getQueue() {
        return queue;
    }
}
