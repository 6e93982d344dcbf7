/*
 * Runs or waits on work until a caller-supplied condition holds or a deadline passes. waitFor
 * blocks the calling thread and polls the condition every 100 ms. executeUpon does not block: it
 * hands a DelayedConditionalTask to an Android Handler, which rechecks the condition and posts the
 * task there. Both turn the duration into an absolute wall-clock end time when they are called.
 */
package com.jalrilia.mobile.util;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Delay {

    /**
     * Poll interval in milliseconds, used both for blocking sleeps and for Handler re-posting.
     */
    private static final long SLEEP_DURATION = 100;

    private static final Log log = LogFactory.getLog(Delay.class);

    public static void executeUpon(Runnable task, Condition condition, long duration, TimeUnit timeUnit, boolean signalOnTimeOut) {
        executeUpon(task, condition, duration, timeUnit, signalOnTimeOut, log);
    }

    public static void executeUpon(Runnable task, Condition condition, long duration, TimeUnit timeUnit, boolean signalOnTimeOut, Log log) {
        long durationInMillis = timeUnit.toMillis(duration);
        long endTime = (System.currentTimeMillis() + durationInMillis);
        // The no-argument Handler binds to the calling thread's Looper, so executeUpon must be
        // called on a Looper thread; the rechecks and the task both run on that thread.
        DelayedConditionalTask delayedTask = new DelayedConditionalTask(new Handler(), condition, endTime, task, signalOnTimeOut,
                log);
        // The first check runs synchronously. Even an already-met condition only posts the task
        // rather than running it inline.
        delayedTask.run();
    }

    public static boolean waitFor(long duration, TimeUnit timeUnit, Condition condition) {
        return waitFor(duration, timeUnit, condition, log);
    }

    public static boolean waitFor(long duration, TimeUnit timeUnit, Condition condition, Log log) {
        boolean conditionMet = false;
        boolean durationTimedOut = false;
        long durationInMillis = timeUnit.toMillis(duration);
        long endTime = (System.currentTimeMillis() + durationInMillis);

        // A do-while checks the condition at least once, even for a zero duration. With 0 ms and
        // an unmet condition, the loop sleeps once, times out and returns false.
        do {
            if (condition.isMet()) {
                conditionMet = true;
            } else {
                log.debug(String.format("Waiting on condition: %s", condition.getName()));

                try {
                    Thread.sleep(SLEEP_DURATION);
                } catch (InterruptedException e) {
                    log.warn(String.format("Interrupted while waiting on condition: %s", condition.getName()));
                    // Restoring the interrupt flag lets the loop test end the wait early. The
                    // result is false, with no timeout warning unless the deadline has also
                    // passed.
                    Thread.currentThread().interrupt();
                }

                // The deadline is tested only after a sleep, so a wait can overrun by up to one
                // interval. For 250 ms, the checks fall near 0, 100, 200 and 300 ms.
                durationTimedOut = (System.currentTimeMillis() >= endTime);
            }
        } while (!(conditionMet || durationTimedOut || Thread.currentThread().isInterrupted()));

        if (!conditionMet && durationTimedOut) {
            log.warn(String.format("Timed out after waiting: %s %s on condition: %s", duration, timeUnit, condition.getName()));
        }

        return conditionMet;
    }

    public interface Condition {

        public String getName();

        public boolean isMet();

    }

    /**
     * Each run checks once, then either posts the task, re-posts itself 100 ms later, or stops
     * after logging a timeout.
     */
    protected static class DelayedConditionalTask implements Runnable {

        private Condition condition;

        private long endTime;

        private boolean executeOnTimeout;

        private Handler handler;

        private Log log;

        private Runnable runnable;

        protected DelayedConditionalTask(Handler handler, Condition condition, long endTime, Runnable runnable, boolean executeOnTimeout,
                Log log) {
            setHandler(handler);
            setCondition(condition);
            setEndTime(endTime);
            setRunnable(runnable);
            setExecuteOnTimeout(executeOnTimeout);
            setLog(log);
        }

        protected Condition getCondition() {
            return condition;
        }

        protected long getEndTime() {
            return endTime;
        }

        protected Handler getHandler() {
            return handler;
        }

        protected Log getLog() {
            return log;
        }

        protected Runnable getRunnable() {
            return runnable;
        }

        protected boolean isExecuteOnTimeout() {
            return executeOnTimeout;
        }

        @Override
        public void run() {
            Condition condition = getCondition();
            boolean conditionMet = condition.isMet();
            boolean timedOut = (System.currentTimeMillis() >= getEndTime());

            // A condition met at or after the deadline still posts the task. On timeout,
            // executeOnTimeout posts the task anyway; otherwise nothing runs.
            if (conditionMet || (timedOut && isExecuteOnTimeout())) {
                log.info(String.format("Posting runnable for execution on condition: %s (condition met: %s, timed out: %s, execute on timeout: %s)",
                        condition.getName(), conditionMet, timedOut, executeOnTimeout));
                getHandler().post(getRunnable());
            } else {
                if (!timedOut) {
                    log.debug(String.format("Delaying runnable execution on condition: %s", condition.getName()));
                    getHandler().postDelayed(this, SLEEP_DURATION);
                } else {
                    log.warn(String.format("Timed out after waiting on condition: %s", condition.getName()));
                }
            }
        }

        protected void setCondition(Condition condition) {
            this.condition = condition;
        }

        protected void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        protected void setExecuteOnTimeout(boolean executeOnTimeout) {
            this.executeOnTimeout = executeOnTimeout;
        }

        protected void setHandler(Handler handler) {
            this.handler = handler;
        }

        protected void setLog(Log log) {
            this.log = log;
        }

        protected void setRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

    }

}
