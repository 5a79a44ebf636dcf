package oracle.agent.instrument.monitor;

/**
 * Attributes that every agent's configuration bean shows over JMX.
 */
public interface BaseAgentMBean {
   /**
    * The patterns can only be read here; level and monitor switch can be set.
    */
   public String getIncludePattern();
   public String getExcludePattern();
   public Integer getLevel();
   public void setLevel(Integer level);
   public Boolean getStartMonitor();
   public void setStartMonitor(Boolean startMonitor);
}
