/*
 * Exposes the agent's settings over JMX as an MXBean. The getters and setters read and write
 * FlowRecorder's static startMonitor and level directly, so a change reaches every thread on its
 * next enter or exit. The include and exclude patterns are read-only here and are filled in by
 * Transformer's constructor. cleanUp destroys the generated root noun and reports a failure as
 * stack trace text instead of throwing.
 */
package oracle.agent.instrument.monitor.dms;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import oracle.dms.instrument.Noun;

public class AgentMBeanImpl extends StandardMBean implements AgentMBean {

   /**
    * Built during class initialization, so a malformed bean name fails loading of this class
    * through the RuntimeException from getObjectName.
    */
   public final static ObjectName objectName = getObjectName();
   protected static String includePattern;
   protected static String excludePattern;

   public AgentMBeanImpl() {
      // The true flag registers the interface as an MXBean rather than a plain standard MBean.
      super(AgentMBean.class, true);
   }

   public String getIncludePattern() {
      return includePattern;
   }

   public String getExcludePattern() {
      return excludePattern;
   }

   public Integer getLevel() {
      return FlowRecorder.level;
   }

   public Boolean getStartMonitor() {
      return FlowRecorder.startMonitor;
   }

   public void setLevel(Integer level) {
      // Any negative value, such as FlowRecorder's default of -1, removes the depth limit.
      FlowRecorder.level = level;
   }

   public void setStartMonitor(Boolean startMonitor) {
      // Passing null makes FlowRecorder re-read the oim.startmonitor system property on the next
      // enter.
      FlowRecorder.startMonitor = startMonitor;
   }

   public String cleanUp() {
      try {
         // Same root path that startDMS builds every per-class noun under.
         Noun root = Noun.create("/" + FlowRecorder.rootNounName);
         root.destroy();
         return "Successfully removed generated Metrics";
      } catch (Exception e) {
         // The JMX caller gets the failure as text rather than an exception.
         return getTrace(e);
      } 
   }

   private static ObjectName getObjectName() {
      try {
         return new ObjectName(beanName);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private String getTrace(Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw, true));
      return sw.toString();
   }
}
