/*
 * Runs stored uploads as a JobScheduler job on a worker thread. onStartJob registers a Run with
 * BackgroundUploads, then loads and drains the queue until the Run's stopped flag is set. The
 * result goes back to the scheduler on the main thread. onStopJob acts only when the stop's
 * generation extra matches the active Run.
 */
package com.seldano.background;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundUploadJob extends JobService {
    private volatile Run running;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        var run = new Run(parameters);
        // When BackgroundUploads refuses the run, the job ends at once and asks the scheduler to
        // reschedule it.
        if (!BackgroundUploads.beginJob(run)) {
            jobFinished(parameters, true);
            return true;
        }
        running = run;
        new Thread(() -> {
            var completed = false;
            try {
                run.queue = BackgroundUploads.stored(this);
                // A null stored queue gives false, so no reschedule; otherwise drain's result
                // becomes jobFinished's reschedule flag.
                completed = run.queue != null && run.queue.drain(run.stopped);
            } catch (Exception ignored) {
                // A failed run asks the scheduler to reschedule the job.
                completed = true;
            } finally {
                var queue = run.queue;
                if (queue != null) queue.close();
                // Cleared only if no newer Run has replaced this one in the meantime.
                if (running == run) running = null;
                var handler = new Handler(Looper.getMainLooper());
                var result = completed;
                handler.post(() -> {
                    // A stopped job skips jobFinished, because onStopJob already returned true to
                    // reschedule it.
                    if (!run.stopped.get()) jobFinished(run.params, result);
                    // Posted again so that finishedJob runs after jobFinished, on a later turn of
                    // the main loop.
                    handler.post(() -> {
                        try { BackgroundUploads.finishedJob(this, run, run.generation); }
                        catch (Exception ignored) {}
                    });
                });
            }
        }, "kahera-product-uploads").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        var active = running;
        // A stop for a different generation leaves the active Run untouched; a missing extra
        // counts as 0.
        if (active == null || active.generation != parameters.getExtras().getLong("generation", 0L)) return true;
        active.stopped.set(true);
        BackgroundUploads.stopJob(active);
        var queue = active.queue;
        if (queue != null) queue.cancelNetwork();
        return true;
    }

    private static final class Run {
        final JobParameters params;
        final long generation;

        final AtomicBoolean stopped = new AtomicBoolean();
        /**
         * Volatile because the worker thread sets it while onStopJob reads it on the main thread.
         */
        volatile BackgroundUploads queue;

        Run(JobParameters parameters) {
            params = parameters;
            generation = parameters.getExtras().getLong("generation", 0L);
        }
    }
}
