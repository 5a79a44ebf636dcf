/*
 * Stand-in for Oracle DMS's PhaseEvent, which no registry serves and a real server provides
 * itself: counts each start/stop pair and its time, and logs one line per stop.
 */
package oracle.dms.instrument;

import java.util.logging.Logger;

public class PhaseEvent {

   private static final Logger logger = Logger.getLogger(PhaseEvent.class.getName());

   private final String path;
   private boolean      initialized;
   private long         count;
   private long         totalNanos;

   private PhaseEvent(String path) {
      this.path = path;
   }

   public static PhaseEvent create(Noun noun, String name, String description) {
      return noun.events.computeIfAbsent(name, n -> new PhaseEvent(noun.path + "/" + n));
   }

   public boolean isInitialized() {
      return initialized;
   }

   /**
    * Whatever metrics are asked for, the stand-in keeps count and total time.
    */
   public void deriveMetric(int metrics) {
      initialized = true;
   }

   public long start() {
      return System.nanoTime();
   }

   public synchronized void stop(long token) {
      count++;
      totalNanos += System.nanoTime() - token;
      logger.info(String.format("%s count=%d total=%.3f ms", path, count, totalNanos / 1e6));
   }
}
