/*
 * Times instrumented method calls as DMS phase events while tracking call depth per thread. Each
 * enter must be matched by an exit on the same thread: enter raises the depth and may push a start
 * token, exit lowers it and may pop that token to stop the event. When startMonitor is on, the
 * first recorded call's depth becomes the entry point, and deeper calls keep recording after
 * monitoring is switched off until the entry point returns. The static level and startMonitor
 * settings are shared by all threads.
 */
package oracle.agent.instrument.monitor.dms;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.PhaseEvent;

public class FlowRecorder {

   protected static final String rootNounName = "AgentGenerated";
   protected static final String rootNounPath = "/" + rootNounName + "/";
   private static final Logger logger = Logger.getLogger(FlowRecorder.class.getName());

   public static final String STARTMONITOR = "oim.startmonitor";
   protected static Boolean startMonitor = Boolean.FALSE;
   /**
    * Deepest offset below the entry point that is recorded, where 0 records only the entry point
    * itself.
    */
   protected static Integer  level = -1;

   /**
    * One Recorder per thread, so the depths and tokens of concurrent calls never mix.
    */
   protected static final ThreadLocal<Recorder> counter = new ThreadLocal<Recorder>() {
      @Override protected Recorder initialValue() {
         return new Recorder();
      }
   };

   public FlowRecorder() {}

   public static void enter(String className, String name) {
      // The default is FALSE, so this branch only runs after the MBean sets null.
      if (null == startMonitor)
         startMonitor = Boolean.getBoolean(STARTMONITOR);
      Recorder thisCounter = counter.get();
      // Example with level 1: if monitoring is on at depth 2, that call becomes the entry point
      // (offset 0) and is recorded, a call at depth 3 (offset 1) is recorded, and one at depth 4
      // (offset 2) is skipped because 1 < 2.
      try {
         // record only below a captured entry point, or when monitoring is switched on
         if (-1 != thisCounter.startMonitorLevel && !thisCounter.startMonitorLevel.equals(thisCounter.level)
               || startMonitor) {
            // capturing entry point
            if (-1 == thisCounter.startMonitorLevel)
               thisCounter.startMonitorLevel = thisCounter.level;

            // include only certain levels below the entry point according to setting
            if (0 <= level && level < thisCounter.level - thisCounter.startMonitorLevel)
               return;
            startDMS(className, name, thisCounter);
         }
      }
      finally {
         // Runs even after the early return, so depth always rises here and falls in exit.
         thisCounter.level++;
      }
   }

   public static void exit(String className, String name) {
      Recorder thisCounter = counter.get();
      // Decrementing first restores the depth value that the matching enter tested.
      thisCounter.level--;

      // Same depth filter as enter, so skipped calls are also not stopped.
      if (-1 == thisCounter.startMonitorLevel)
         return; // no need to produce AgentGenerated metrics

      // include only certain levels below the entry point according to setting
      if (0 <= level && level < thisCounter.level - thisCounter.startMonitorLevel)
         return;

      // clean up if entry point goes out of scope
      if (thisCounter.startMonitorLevel.equals(thisCounter.level) && !startMonitor)
         thisCounter.startMonitorLevel = -1;

      // Reached when the entry point itself returns too, after the reset above, so its own event
      // still stops.
      stopDMS(className, name, thisCounter);
   }

   private static void startDMS(String className, String name, Recorder thisCounter) {
      try {
         // Class name dots become slashes, nesting one noun per package under /AgentGenerated/.
         PhaseEvent pe = PhaseEvent.create(Noun.create(rootNounPath + className.replace(".", "/"), className), name,
               "Method processing details");
         // Metrics are derived only when the event is not yet initialized.
         if (!pe.isInitialized())
            pe.deriveMetric(511);
         // The start token is kept so stopDMS can end this same event.
         thisCounter.token.push(pe.start());
      } catch (Exception e) {
         // keeps the stack paired with this call's exit
         thisCounter.token.push(null);
         logger.log(Level.SEVERE, "Failed to startDMS for " + className + "." + name);
      } 
   }

   /**
    * The empty check covers exits that have no matching start on the stack.
    */
   private static void stopDMS(String className, String name, Recorder thisCounter) {
      // Pop first; a null token means startDMS failed.
      Long token = thisCounter.token.empty() ? null : thisCounter.token.pop();
      try {
         // Rebuilds the event from the same path and name used in startDMS.
         PhaseEvent pe = PhaseEvent.create(Noun.create(rootNounPath + className.replace(".", "/"), className), name,
               "Method processing details");
         if(null != token)
            pe.stop(token);
      } catch (Exception e) {
         logger.log(Level.SEVERE, "Failed to stopDMS for " + className + "." + name);
      } 
   }

   public static class Recorder {
      /**
       * Start tokens of calls still open on this thread, innermost on top.
       */
      private Stack<Long>   token;
      private Integer       level;
      /**
       * Depth of the captured entry point, or -1 when none is captured.
       */
      private Integer       startMonitorLevel;
      public Recorder() {
         initialize();
      }
      public void initialize() {
         this.token = new Stack<Long>();
         this.level = 0;
         this.startMonitorLevel = -1;
      }
   }
}
