package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fendatro.android.assetcontrol.core.UnitOfWork;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * State shared by the managers that talk to the server: the sync preferences, the session, the
 * repositories, one request queue per manager and the progress counters their polls read.
 */
public class BaseSyncManager {

    private static final String PREFS_NAME = "SYNC_PREFS";

    /**
     * Syncs move pages of up to 1000 rows, so a request may take longer than Volley's default
     * 2.5 s. Requests are not retried, so a slow POST is not sent twice.
     */
    private static final int REQUEST_TIMEOUT_MS = 60000;

    protected Context context;
    protected SharedPreferences preferences;
    protected AccountManager accountManager;
    protected UnitOfWork unitOfWork;

    /**
     * URLs the server has already answered. A retried sync skips them, and the managers clear the
     * set once a whole sync is done.
     */
    protected Collection<String> urlsCompleted = Collections.synchronizedSet(new HashSet<>());

    /**
     * Pages in the current step and pages done. The polls run on the main thread while the saves
     * run on a worker, hence volatile.
     */
    protected volatile int progressMax;
    protected volatile int progressCompleted;

    /**
     * Set when a failed request cancels its queue; the polls report the error and reset it.
     */
    protected volatile boolean requestCancel;

    private RequestQueue queue;

    public BaseSyncManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.accountManager = new AccountManager(context);
        this.unitOfWork = new UnitOfWork(context);
    }

    /**
     * The queue is made on first use, so managers that never sync start no network threads.
     */
    protected RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    /**
     * Gives a request the sync timeout, no retry and no response cache, and returns the same
     * request so it can be queued in the same expression.
     */
    protected <T extends Request<?>> T prepareRequest(T request) {
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        return request;
    }

    /**
     * Drops every request still waiting in the queue and flags the running sync as cancelled.
     */
    protected void cancelQueue(RequestQueue queue) {
        requestCancel = true;
        queue.cancelAll(request -> true);
    }

    protected int getProgress() {
        return progressCompleted;
    }
}
