/*
 * Runs Worker's class bytes through the transformer in this JVM and defines the result in a child
 * loader. A handler on the PhaseEvent logger captures each line it logs. Tests share static state:
 * FlowRecorder's startMonitor and level fields, the /AgentGenerated noun tree and the captured
 * list. reset clears all of these before each test.
 */
package oracle.agent.instrument.monitor.dms;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dms.instrument.Noun;

class AgentTest {

   /**
    * Worker's dotted class name with slashes, placed under /AgentGenerated.
    */
   private static final String worker = "/AgentGenerated/oracle/agent/instrument/monitor/dms/Worker/";
   private static final Logger dms = Logger.getLogger("oracle.dms.instrument.PhaseEvent");
   private static final List<String> recorded = new ArrayList<>();

   static {
      dms.addHandler(new StreamHandler() {
         public void publish(LogRecord record) {
            // The total time varies between runs, so it is cut off, which leaves for example
            // ".../Worker/inner count=1".
            recorded.add(record.getMessage().replaceAll(" total=.*", ""));
         }
      });
   }

   @BeforeEach
   void reset() {
      FlowRecorder.startMonitor = false;
      FlowRecorder.level = -1;
      // Destroying the root drops every noun under it, so each test's counts restart at 1.
      Noun.create("/AgentGenerated").destroy();
      recorded.clear();
   }

   /**
    * With a null loader the pool uses only the system class path; the bytes are always Worker's,
    * whatever name is passed.
    */
   private static byte[] transform(Transformer transformer, String className) throws Exception {
      return transformer.transform(null, className, null, null,
            Worker.class.getResourceAsStream("Worker.class").readAllBytes());
   }

   private static IntUnaryOperator rewrittenWorker() throws Exception {
      byte[] bytes = transform(new Transformer("dms/Worker"), Worker.class.getName().replace(".", "/"));
      // A child loader can define the rewritten Worker under its own name beside the unmodified
      // one; IntUnaryOperator comes from the parent, so the cast works.
      return (IntUnaryOperator) new ClassLoader(AgentTest.class.getClassLoader()) {
         Class<?> define() {
            return defineClass(null, bytes, 0, bytes.length);
         }
      }.define().getDeclaredConstructor().newInstance();
   }

   @Test
   void recordsPickedClassOnlyWhileMonitorIsOn() throws Exception {
      IntUnaryOperator w = rewrittenWorker();
      assertEquals(3, w.applyAsInt(2));
      assertEquals(List.of(), recorded);
      FlowRecorder.startMonitor = true;
      assertEquals(3, w.applyAsInt(2));
      // inner exits first, so its line comes before applyAsInt's.
      assertEquals(List.of(worker + "inner count=1", worker + "applyAsInt count=1"), recorded);
   }

   @Test
   void registeredBeanShowsPatternsAndTakesSettings() throws Exception {
      // Called for its side effect: a successful rewrite registers the bean if nothing has
      // registered it yet.
      rewrittenWorker();
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName bean = new ObjectName(AgentMBean.beanName);
      assertEquals("dms/Worker", server.getAttribute(bean, "IncludePattern"));
      assertEquals(AgentMBeanImpl.excludePattern, server.getAttribute(bean, "ExcludePattern"));
      server.setAttribute(bean, new Attribute("Level", 2));
      server.setAttribute(bean, new Attribute("StartMonitor", true));
      // The attribute writes are expected to land in FlowRecorder's static fields.
      assertEquals(2, FlowRecorder.level);
      assertEquals(true, FlowRecorder.startMonitor);
   }

   @Test
   void cleanUpRemovesRecordedMetrics() throws Exception {
      IntUnaryOperator w = rewrittenWorker();
      FlowRecorder.startMonitor = true;
      // Level 0 limits recording to the outermost call, so inner never shows up here.
      FlowRecorder.level = 0;
      w.applyAsInt(1);
      assertEquals("Successfully removed generated Metrics", new AgentMBeanImpl().cleanUp());
      w.applyAsInt(1);
      assertEquals(List.of(worker + "applyAsInt count=1", worker + "applyAsInt count=1"), recorded);
   }

   @Test
   void blankArgumentKeepsDefaultPatterns() throws Exception {
      Transformer t = new Transformer(" ");
      for (String picked : new String[] { "oracle/iam/identity/UserManager", "Thor/API/Security/Login" })
         assertNotNull(transform(t, picked), picked);
      for (String left : new String[] { "oracle/iam/platform/config/Setup", "oracle/iam/identity/UserEJB",
            "oracle/iam/identity/UserManager$1", "oracle/iam/identity/vo/User", "Thor/API/Operations/tcUser" })
         assertNull(transform(t, left), left);
   }

   @Test
   void capturedEntryPointRecordsUntilItReturns() {
      FlowRecorder.startMonitor = true;
      FlowRecorder.enter("a.B", "entry");
      FlowRecorder.startMonitor = false;
      FlowRecorder.enter("a.B", "nested");
      FlowRecorder.exit("a.B", "nested");
      FlowRecorder.exit("a.B", "entry");
      FlowRecorder.enter("a.B", "after");
      FlowRecorder.exit("a.B", "after");
      // Once the entry was captured with monitoring on, the nested call is still recorded after
      // monitoring is turned off; "after" is not recorded.
      assertEquals(List.of("/AgentGenerated/a/B/nested count=1", "/AgentGenerated/a/B/entry count=1"), recorded);
   }

   @Test
   void levelLimitsDepthAndAThrowKeepsItPaired() throws Exception {
      IntUnaryOperator w = rewrittenWorker();
      FlowRecorder.startMonitor = true;
      FlowRecorder.level = 0;
      // inner throws, but exit is inserted as a finally block, so the failed call still counts
      // once and the next call counts 2.
      assertThrows(IllegalArgumentException.class, () -> w.applyAsInt(-1));
      w.applyAsInt(1);
      assertEquals(List.of(worker + "applyAsInt count=1", worker + "applyAsInt count=2"), recorded);
   }
}
