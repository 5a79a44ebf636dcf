/*
 * Java agent entry point that registers a Transformer with the JVM, whether loaded at startup or
 * attached later.
 */
package oracle.agent.instrument.monitor.dms;

import java.lang.instrument.Instrumentation;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyAgent {

   private static final Logger logger = Logger.getLogger(MyAgent.class.getName());

   /**
    * The argument string becomes the include pattern when not blank.
    */
   public static void premain(String args, Instrumentation instrumentation) {
      try {
         instrumentation.addTransformer(new Transformer(args));
      } catch (Throwable t) {
         // Catching Throwable also traps class-loading errors, so the JVM keeps running without
         // instrumentation.
         logger.log(Level.SEVERE, "Failed to apply agent, javassist.jar could be missing from classpath of agent jar.");
      }
   }

   public static void agentmain(String args, Instrumentation instrumentation) {
      premain(args, instrumentation);
   }
}
