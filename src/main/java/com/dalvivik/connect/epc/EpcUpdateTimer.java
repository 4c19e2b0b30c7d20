/*
 * Runs one Runnable repeatedly on this Timer and lets its schedule be replaced while keeping the
 * same Runnable. scheduleAtFixedRate must be called first, because change and fire use the task
 * and the TimerTask it stores.
 */
package com.dalvivik.connect.epc;

import java.util.Timer;
import java.util.TimerTask;

public class EpcUpdateTimer extends Timer {

    private Runnable task;
    private TimerTask timerTask;


    public void scheduleAtFixedRate(final Runnable task, long delay, long period) {
        this.task = task;
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                EpcUpdateTimer.this.task.run();
            }
        };

        scheduleAtFixedRate(this.timerTask, delay, period);
    }

    /**
     * A cancelled TimerTask can't be scheduled again, so a fresh wrapper is built around the
     * stored Runnable.
     */
    public void change(long delay, long period) {
        this.timerTask.cancel();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                EpcUpdateTimer.this.task.run();
            }
        };

        scheduleAtFixedRate(this.timerTask, delay, period);
    }

    public void fire() {
        task.run();
    }

}
