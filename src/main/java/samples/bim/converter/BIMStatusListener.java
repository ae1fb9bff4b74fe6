/*
 * Logs the start, progress and end of a task, prefixing start messages with the listener's name.
 * The start time recorded on the start event is what the progress and end messages measure elapsed
 * time against.
 */
package samples.bim.converter;

import com.luciad.util.Z;
import com.luciad.util.bg;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

class BIMStatusListener implements Z {
  private final String name;
  /**
   * Starting at -1 makes the first progress update log even at 0%.
   */
  private final AtomicInteger previousPercentage = new AtomicInteger(-1);
  Long start;

  BIMStatusListener(String name) {
    this.name = name;
  }

  private Supplier<String> message(bg status) {
    return () -> name + " " + status.getMessage();
  }
  
  @Override
  public void statusChanged(bg status) {
    // Task started: remember the start time.
    if (status.getID() == 1) {
      this.start = System.currentTimeMillis();
      BIMConverter.LOGGER.f(message(status));
    }
    if (status.getID() == 0) {
      BIMConverter.LOGGER.f(status::getMessage);
    }
    // Progress update: log only when the whole percentage changes.
    if (status.getID() == 3) {
      double progress = status.dHg() ? 0.0 : status.getProgress();
      // The cast truncates toward zero, so a progress of 0.456 gives 45.
      int percentage = (int) (progress * 100);
      if (previousPercentage.getAndSet(percentage) != percentage) {
        long elapsed = System.currentTimeMillis() - start;
        // Remaining time extrapolates linearly: 20 s elapsed at 0.25 gives 80 s total, so 60 s
        // remaining.
        BIMConverter.LOGGER.debug("Progress :" + percentage + "% in " + elapsed / 1000L + " s, " +
                                  "remaining " + (progress > 0 ? ((long) (elapsed / progress) - elapsed) / 1000L + " s" : "unknown"));
      }
    }
    // Task finished.
    if (status.getID() == 2) {
      BIMConverter.LOGGER.f(() -> status.getMessage() + " done (took " +
                                            (System.currentTimeMillis() - start) / 1000L + "s)");
    }
  }
}
