/*
 * Gates outgoing requests around token refresh: submit runs a request at once, or queues it while
 * the gate is paused. When the configured refresh time passes, submit pauses the gate itself and
 * calls the refresh listener; resume or resumeAuthCheck then release the queue. A watchdog ends
 * any pause left open longer than the timeout by blocking the gate and cancelling queued work.
 * Callers pair each started request with finish, so pause can learn when in-flight work has
 * drained.
 */
package com.calvotor.app.http;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** 控制 refresh 独占期，并限制任意 token 过期后的应用内请求。 */
public final class HttpRequestGate {
    public static final HttpRequestGate INSTANCE = new HttpRequestGate();
    /**
     * One daemon thread shared by all gates, so pending watchdogs never keep the process alive.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "AuthHttpGate");
        thread.setDaemon(true);
        return thread;
    });

    private final long timeoutMs;
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    private final List<Runnable> idleListeners = new ArrayList<>();
    private String token = "";
    private long expiresAt;
    private long refreshAt;
    private boolean invalid;
    private Runnable refreshRequired;
    private int active;
    private boolean paused;
    private boolean authWaiting;
    private boolean blocked;
    /**
     * Bumped by each pause and resume, so a watchdog from an older pause sees a mismatch and does
     * nothing.
     */
    private long pauseGeneration;

    HttpRequestGate(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public HttpRequestGate() {
        this(185_000);
    }

    public synchronized void configureAuth(
            String tokenValue, long expiresValue, long refreshAtValue, boolean invalidValue, Runnable listener) {
        token = tokenValue == null ? "" : tokenValue;
        expiresAt = expiresValue;
        refreshAt = refreshAtValue;
        invalid = invalidValue;
        refreshRequired = listener;
    }

    public synchronized boolean canStart(String tokenValue) {
        if (blocked) return false;
        // With no token or no expiry configured, auth is not tracked and the request may start;
        // otherwise it needs the current token, not marked invalid and not yet expired.
        if (tokenValue == null || tokenValue.isEmpty() || expiresAt == 0) return true;
        return tokenValue.equals(token) && !invalid && System.currentTimeMillis() < expiresAt;
    }

    private void beginPause() {
        paused = true;
        long generation = ++pauseGeneration;
        WATCHDOG.schedule(() -> {
            synchronized (this) {
                if (paused && generation == pauseGeneration) {
                    blocked = true;
                    authWaiting = false;
                    paused = false;
                    // Each queued cancel hook runs, then the queue drains through submit with
                    // blocked set.
                    for (Pending request : pending) request.cancel.run();
                    flushPending();
                }
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void submit(Runnable request) { submit(request, () -> {}); }

    public synchronized void submit(Runnable request, Runnable cancel) {
        // Auto refresh triggers only once the current time reaches refreshAt with a live token and
        // a listener, and never while already paused or blocked.
        boolean waitForAuth = !paused && !blocked && !invalid && !token.isEmpty() && expiresAt > 0
                && System.currentTimeMillis() >= refreshAt
                && refreshRequired != null;
        if (waitForAuth) {
            beginPause();
            authWaiting = true;
        }
        // The triggering request is queued as well, before the listener runs, so it waits for the
        // refreshed token.
        if (paused) pending.add(new Pending(request, cancel));
        else {
            active++;
            if (blocked) {
                cancel.run();
            }
            request.run();
        }
        // The listener runs while this gate's lock is still held.
        if (waitForAuth) refreshRequired.run();
    }

    public synchronized void finish() {
        // Listeners are copied and cleared before running, so one added during a listener waits
        // for the next idle point.
        if (--active == 0) {
            List<Runnable> listeners = new ArrayList<>(idleListeners);
            idleListeners.clear();
            for (Runnable listener : listeners) listener.run();
        }
    }

    public synchronized void pause(Runnable idle) {
        if (!paused) beginPause();
        // An explicit pause clears authWaiting, so resumeAuthCheck no longer ends it and only
        // resume does.
        authWaiting = false;
        if (active == 0) idle.run();
        else idleListeners.add(idle);
    }

    public synchronized void resume() {
        pauseGeneration++;
        authWaiting = false;
        blocked = false;
        paused = false;
        flushPending();
    }

    public synchronized void resumeAuthCheck() {
        if (authWaiting) resume();
    }

    private void flushPending() {
        // Rechecks paused on each pass, because a resubmitted request can start a new refresh
        // pause and leave the rest queued.
        while (!paused && !pending.isEmpty()) {
            Pending request = pending.remove();
            submit(request.request, request.cancel);
        }
    }

    private static final class Pending {
        final Runnable request;
        final Runnable cancel;

        Pending(Runnable request, Runnable cancel) {
            this.request = request;
            this.cancel = cancel;
        }
    }
}
