/*
 * Declares the JMX interface and object name for the agent, adding a cleanup operation.
 */
package oracle.agent.instrument.monitor.dms;

import oracle.agent.instrument.monitor.BaseAgentMBean;

public interface AgentMBean extends BaseAgentMBean {
   public final static String beanName = "oracle.iam:type=Agent,name=DMSConfigure";
   public String cleanUp();
}
