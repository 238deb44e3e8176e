/*
 * Self-rescheduling check that runs every 30 seconds on the main thread and clears speed and
 * address when no GPS update arrived in between.
 */
package app.monitor;

import app.util.AppUtils;

public final class PeriodicCheckTask implements Runnable {
  public final GpsListener monitor;

  public PeriodicCheckTask(GpsListener monitor) { this.monitor = monitor; }

  @Override public void run() {
    if (monitor.fixCount == monitor.updateCount) {
      monitor.broadcastNoSpeed();
      monitor.broadcastNoAddress();
    }
    // The counter wraps above 90 before the snapshot is taken, so the next comparison starts from
    // zero.
    if (monitor.updateCount > 90) monitor.updateCount = 0;

    monitor.fixCount = monitor.updateCount;
    AppUtils.postOnMainThreadDelayed(this, 30000);
  }
}
