/*
 * Starts the example in a separate JVM in source-file mode. The agent jar is given either as
 * -javaagent or loaded through the attach API before any order is priced. The test then turns
 * monitoring on over JMX and reads the child's combined output for recorder lines. The first order
 * is priced while monitoring is still off, so only the second order may be counted.
 */
package oracle.agent.instrument.monitor.dms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;

import com.sun.tools.attach.VirtualMachine;

/**
 * Runs the example on the built jars, started with -javaagent or attached to, and switched on over JMX.
 */
class AgentIT {

   private static final String agentJar = new File("target/agent.jar").getAbsolutePath();
   /**
    * Passed as the agent argument; it matches the internal names of Checkout and PriceList, but
    * not example/Shop.
    */
   private static final String pattern = "example/(Checkout|PriceList)";

   @Test
   void recordsWhenStartedWithTheJvm() throws Exception {
      run(false);
   }

   @Test
   void recordsClassesLoadedAfterAttach() throws Exception {
      run(true);
   }

   private void run(boolean attach) throws Exception {
      List<String> command = new ArrayList<>(
            List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/agent-dms.jar", "example/Shop.java"));
      // Index 1 puts the option right after the java executable, ahead of the class path and
      // source file.
      if (!attach)
         command.add(1, "-javaagent:" + agentJar + "=" + pattern);
      File output = File.createTempFile("example", ".log");
      output.deleteOnExit();
      // Standard error goes into the same file, so java.util.logging lines from the child land
      // next to the order replies.
      Process example = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
      // Auto-flush sends each order to the child as soon as it is printed.
      PrintStream input = new PrintStream(example.getOutputStream(), true);
      try {
         // The prompt shows the child is up; Checkout and PriceList have not been loaded yet, so
         // in attach mode the agent still sees them load.
         await(output, "Type an order");
         // Attached in both modes, because JMX is reached through the local management agent that
         // this handle starts.
         VirtualMachine vm = VirtualMachine.attach(String.valueOf(example.pid()));
         if (attach)
            vm.loadAgent(agentJar, pattern);
         // Priced while monitoring is off; that is why the later lines expect count=1 and not 2.
         input.println("2 apple");
         await(output, "2 x apple = 60");
         try (JMXConnector jmx = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()))) {
            jmx.getMBeanServerConnection().setAttribute(new ObjectName(AgentMBean.beanName),
                  new Attribute("StartMonitor", true));
         }
         vm.detach();
         input.println("3 pear");
         // The trailing space stops count=1 from matching count=10; await does not check the order
         // of the two lines.
         await(output, "/AgentGenerated/example/PriceList/price count=1 ");
         await(output, "/AgentGenerated/example/Checkout/total count=1 ");
      } finally {
         example.destroy();
      }
   }

   /**
    * Polls every 100 ms up to 300 times, about 30 seconds, then asserts once more with the whole
    * output in the message.
    */
   private static void await(File output, String expected) throws Exception {
      for (int i = 0; i < 300 && !Files.readString(output.toPath()).contains(expected); i++)
         Thread.sleep(100);
      String seen = Files.readString(output.toPath());
      assertTrue(seen.contains(expected), expected + " not in:\n" + seen);
   }
}
