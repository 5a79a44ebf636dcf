/*
 * Rewrite target for AgentTest: applyAsInt calls inner, which gives nested calls, and inner throws
 * on negative input.
 */
package oracle.agent.instrument.monitor.dms;

import java.util.function.IntUnaryOperator;

public class Worker implements IntUnaryOperator {
   public int applyAsInt(int n) {
      return inner(n) + 1;
   }

   public int inner(int n) {
      if (n < 0)
         throw new IllegalArgumentException();
      return n;
   }
}
